/*
 * Builds one animator per chosen property of an element and records the element's current value as
 * the start. changeRange reads the values again as end values and attaches every animator to the
 * element over the given range. addItem must be called for each property before changeRange.
 */
package app.ui;

import app.svg.Animator;
import app.svg.Element;
import app.svg.ShapeParams;

import java.util.Vector;

/**
 * Holds animators created for properties of an element.
 *
 */
public final class ColorEntryList {

	private Element source;

	private Vector animators;

	public ColorEntryList(Element element) {
		source = element;
		animators = new Vector();
	}

	public final void addItem(int property, int index) {
		ShapeParams params = new ShapeParams();
		// Properties 8 to 11 are cast to Integer and kept in intArg1 and intArg2; any other
		// property is cast to Float and kept in x1 and y1.
		if (property >= 8 && property <= 11) {
			params.kind = 1;
			params.intArg1 = ((Integer) source.getProperty(property, index)).intValue();
		} else {
			params.kind = 0;
			params.x1 = ((Float) source.getProperty(property, index)).floatValue();
		}
		Animator animator = new Animator(params, property, index, 0, 0, 0);
		animators.addElement(animator);
	}

	public final void changeRange(int low, int high) {
		// Reversed bounds are swapped, and the value captured by addItem becomes the end instead.
		// For example, low 30 and high 10 become 10 to 30, and a start of 5.0 with a current value
		// of 8.0 gives x1 8.0 and y1 5.0.
		boolean reverse = high < low;
		if (reverse) {
			low = low ^ high;
			high = high ^ low;
			low = low ^ high;
		}
		for (int i = 0; i < animators.size(); i++) {
			Animator animator = (Animator) animators.elementAt(i);
			int property = animator.getProperty();
			int idx = animator.getIndex();
			ShapeParams params = animator.getTarget();
			if (property >= 8 && property <= 11) {
				if (reverse) {
					params.intArg2 = params.intArg1;
					params.intArg1 = ((Integer) source.getProperty(property, idx)).intValue();
				} else {
					params.intArg2 = ((Integer) source.getProperty(property, idx)).intValue();
				}
			} else {
				if (reverse) {
					params.y1 = params.x1;
					params.x1 = ((Float) source.getProperty(property, idx)).floatValue();
				} else {
					params.y1 = ((Float) source.getProperty(property, idx)).floatValue();
				}
			}
			animator.setRange(low, high);
			source.addAnimator(animator, true);
		}
	}

	public final Element getSource() {
		return source;
	}

}
