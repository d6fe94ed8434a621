/*
 * A pixel filter that combines each int in a pixel buffer with a fixed operand using bitwise OR,
 * XOR or AND, and streams its name, hidden flag, operation and operand.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LogicOperation extends Filter {
	/**
	 * Labels indexed by operation code: 0 OR, 1 XOR, 2 AND.
	 */
	public static final String[] OPERATIONS = { "OR", "XOR", "AND" };

	private int operation;
	private int operand;


	public LogicOperation() {
		operation = 0;
		operand = 0;
	}


	public void read(DataInputStream input) throws IOException {
		name = input.readUTF();
		hidden = input.readBoolean();

		operation = input.readUnsignedByte();
		operand = input.readInt();
	}

	public void write(DataOutputStream output) throws IOException {
		output.writeUTF(name);
		output.writeBoolean(hidden);

		output.writeByte(operation);
		output.writeInt(operand);
	}


	/**
	 * Modifies pixelData in place over its full length; the second array, width and height are not
	 * read. An operation code other than 0 to 2 leaves the pixels unchanged. Example: AND with
	 * 0x00FFFFFF turns 0xFF123456 into 0x00123456.
	 */
	public void apply(int[] pixelData, int[] unused, int width, int height) {
		if (hidden) {
			return;
		}
		else if (operation == 0) {
			for (int i=0; i<pixelData.length; i++) {
				pixelData[i] = pixelData[i] | operand;
			}
		}
		else if (operation == 1) {
			for (int i=0; i<pixelData.length; i++) {
				pixelData[i] = pixelData[i] ^ operand;
			}
		}
		else if (operation == 2) {
			for (int i=0; i<pixelData.length; i++) {
				pixelData[i] = pixelData[i] & operand;
			}
		}
	}


	public void setOperation(int value) {
		operation = value;
	}

	public void setOperand(int value) {
		operand = value;
	}


	public int getOperation() {
		return operation;
	}

	public int getOperand() {
		return operand;
	}

}
