/*
 * Plain mutable holder pairing a key string with a value string.
 */
package app.core;

public final class KeyValue {
	public String key, value;
}
