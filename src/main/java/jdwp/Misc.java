package jdwp;

/**
 * Implemented by the classes that handle JDWP packets.
 */
public interface Misc {
}
