package brilato.event;

/**
 * Thrown when a module cannot start.
 */
public class InitializationException extends Exception {
}
