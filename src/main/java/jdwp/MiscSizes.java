package jdwp;

/**
 * Implemented by the classes that handle JDWP values and ids.
 */
public interface MiscSizes {
}
