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

	private Vector items;

	public ColorEntryList(Element element) {
		source = element;
		items = new Vector();
	}

	public final void addItem(int target, int index) {
		ShapeParams s = new ShapeParams();
		if (target >= 8 && target <= 11) {
			s.kind = 1;
			s.intArg1 = ((Integer) source.getProperty(target, index)).intValue();
		} else {
			s.kind = 0;
			s.x1 = ((Float) source.getProperty(target, index)).floatValue();
		}
		Animator a = new Animator(s, target, index, 0, 0, 0);
		items.addElement(a);
	}

	public final void changeRange(int low, int high) {
		boolean reverse = high < low;
		if (reverse) {
			low = low ^ high;
			high = high ^ low;
			low = low ^ high;
		}
		for (int i = 0; i < items.size(); i++) {
			Animator a = (Animator) items.elementAt(i);
			int p = a.getProperty();
			int idx = a.getIndex();
			ShapeParams s = a.getTarget();
			if (p >= 8 && p <= 11) {
				if (reverse) {
					s.intArg2 = s.intArg1;
					s.intArg1 = ((Integer) source.getProperty(p, idx)).intValue();
				} else {
					s.intArg2 = ((Integer) source.getProperty(p, idx)).intValue();
				}
			} else {
				if (reverse) {
					s.y1 = s.x1;
					s.x1 = ((Float) source.getProperty(p, idx)).floatValue();
				} else {
					s.y1 = ((Float) source.getProperty(p, idx)).floatValue();
				}
			}
			a.setRange(low, high);
			source.addAnimator(a, true);
		}
	}

	public final Element getSource() {
		return source;
	}

}
