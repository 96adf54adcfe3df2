package com.privevel.debug;

/**
 * Thrown when the program has ended: the debug thread then ends without error.
 */
public class NormalTerminationException extends RuntimeException {
}
