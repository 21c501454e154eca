/*
 * Immutable value key: equals and hashCode compare all three indices, and the with methods return
 * new instances instead of changing this one. It has two serialized forms that read back into
 * equal positions: the colon-separated text of toString and fromString, and an XML element with
 * three integer attributes written by toElement and read by the Element constructor.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import org.jdom.Element;

/**
 * Identifies an annotation by its sequence, track and annotation indices.
 */
public class AnnotationPosition {
    private final int sequenceIndex;
    private final int trackIndex;
    private final int annotationIndex;

    public AnnotationPosition(int sequenceIndex, int trackIndex, int annotationIndex) {
        this.sequenceIndex = sequenceIndex;
        this.trackIndex = trackIndex;
        this.annotationIndex = annotationIndex;
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public int getAnnotationIndex() {
        return annotationIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnnotationPosition that = (AnnotationPosition) o;

        if (annotationIndex != that.annotationIndex) return false;
        if (sequenceIndex != that.sequenceIndex) return false;
        if (trackIndex != that.trackIndex) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash; (1, 2, 3) gives 31 * (31 * 1 + 2) + 3 = 1026.
        int result = sequenceIndex;
        result = 31 * result + trackIndex;
        result = 31 * result + annotationIndex;
        return result;
    }

    @Override
    public String toString() {
        // The leading "" makes this string concatenation rather than integer addition, giving text
        // such as 1:2:3.
        return "" + sequenceIndex + ":" + trackIndex + ":" + annotationIndex;
    }

    /**
     * Parses the form written by toString, sequence:track:annotation.
     */
    public static AnnotationPosition fromString(String value) {
        // Fewer than three parts throws ArrayIndexOutOfBoundsException, non-numeric parts throw
        // NumberFormatException, and any parts after the third are ignored.
        String[] parts = value.split(":");
        return new AnnotationPosition(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    public AnnotationPosition withAnnotationIndex(int newIndex) {
        return new AnnotationPosition(sequenceIndex, trackIndex, newIndex);

    }


    public AnnotationPosition withTrackIndex(int newIndex) {
        return new AnnotationPosition(sequenceIndex, newIndex, annotationIndex);
    }

    public AnnotationPosition(Element element) {
        this(
                parseAttribute(element, "sequenceIndex"),
                parseAttribute(element, "trackIndex"),
                parseAttribute(element, "annotationIndex")
        );
    }

    private static int parseAttribute(Element element, String attribute) {
        // A missing attribute comes back from JDOM as null, and Integer.parseInt then throws
        // NumberFormatException.
        return Integer.parseInt(element.getAttributeValue(attribute));
    }

    /**
     * Attribute names match those read by the Element constructor, so the element can be parsed
     * back.
     */
    public Element toElement(String tagName) {
        Element result = new Element(tagName);
        result.setAttribute("annotationIndex", annotationIndex + "");
        result.setAttribute("sequenceIndex", sequenceIndex + "");
        result.setAttribute("trackIndex", trackIndex + "");
        return result;
    }
}
