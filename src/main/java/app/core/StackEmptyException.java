package app.core;

/**
 * An unchecked exception raised by the stack operations.
 */
public final class StackEmptyException extends RuntimeException {}
