package com.nordedex.importers;

/**
 * Turns the quality characters of a read, as read from a file, into the quality values of its graph.
 */
public class QualityGraphFactory {
    private final QualityConverter converter;

    public QualityGraphFactory(QualityConverter converter) {
        this.converter = converter;
    }

    /**
     * @param sequenceName the read the qualities belong to, named when a quality is out of range
     * @param rawQualities the quality characters of the file, one per position
     * @return the converted quality values, one per position
     * @throws IllegalArgumentException if a value converts to a negative quality
     */
    public int[] createGraph(String sequenceName, int[] rawQualities) {
        int[] qualities = new int[rawQualities.length];
        for (int i = 0; i < rawQualities.length; i++) {
            qualities[i] = converter.convert(rawQualities[i]);
            if (qualities[i] < 0) {
                throw new IllegalArgumentException("Invalid quality '" + (char) rawQualities[i] + "' at position " + (i + 1) + " of " + sequenceName);
            }
        }
        return qualities;
    }
}
