/*
 * A one-method interface for receiving text, so a lambda can implement it.
 */
package app.ui;

public interface TextSink {
	public void accept(String text);
}
