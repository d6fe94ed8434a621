/*
 * Keeps a stack of ints in an array that starts empty and grows by 4096 slots when full. On pop it
 * shrinks by 4096 once 8192 or more slots above the top sit unused; top is -1 when empty.
 */
package app.core;

import java.util.EmptyStackException;

public final class IntStack {
	private int[] data;
	private int top;

	public IntStack() {
		clear();
	}

	public final void push(final int item) {
		if (top >= data.length - 1) {
			try {
				int[] resized = new int[data.length + 4096];
				System.arraycopy(data, 0, resized, 0, data.length);
				data = resized;
			} catch (OutOfMemoryError e) {
				throw new StackEmptyException();
			}
		}
		data[++top] = item;
	}

	public final int pop() {
		if (top < 0) throw new EmptyStackException();

		if (top + 8192 <= data.length - 1) {
			try {
				final int[] resized = new int[data.length - 4096];
				System.arraycopy(data, 0, resized, 0, resized.length);
				data = resized;
			} catch (OutOfMemoryError e) {}
		}
		return data[top--];
	}

	public final void clear() {
		data = new int[0];
		top = -1;
	}
}
