package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class to make a sequence with its annotations from a properly formatted base sequence.
 */
class SequenceBuilder {

    /**
     * Offset of the first character within the whole base sequence. It is used only to place the
     * built interval.
     */
    private int start;
    private StringBuilder text;
    private ArrayList<Integer> positions = new ArrayList<Integer>();

    /**
     * @param start where the base sequence begins
     * @param initial the start of the base sequence
     * @param initialIsAnnotation if the initial region is just before an annotation or area to remove
     */
    SequenceBuilder(int start, String initial, boolean initialIsAnnotation){
        this.start = start;
        this.text = new StringBuilder();
        append(initial, initialIsAnnotation);
    }

    /**
     * Copy constructor. It copies the text and the positions, so appending to the copy leaves the
     * original unchanged.
     */
    SequenceBuilder(SequenceBuilder other) {
        this.start = other.start;
        this.text = new StringBuilder();
        this.text.append(other.text.toString());
        this.positions = new ArrayList<Integer>(other.positions);
    }

    /**
     * appends a section of sequence.
     *
     * @param region the text of the region to add
     * @param isAnnotation if the region is just before an annotation or area to remove; otherwise its start position is recorded.
     */
    void append(String region, boolean isAnnotation){

        if (!isAnnotation){
            // Records the offset where this region starts, before the text is appended. For
            // example, after appending "ACG" as an annotation, the next non-annotation region is
            // recorded at 3.
            positions.add(text.length());
        }
        text.append(region);

    }

    public int length(){
        return text.length();
    }

    public List<Integer> getPositions() {
        return Collections.unmodifiableList(positions);
    }

    /**
     * constructs an <tt>AnnotatedSequence</tt> from the appended strings.
     *
     * @return the <tt>AnnotatedSequence</tt> representing the strings
     */
    AnnotatedSequence build(){
        String tempSeq = text.toString();
        // Converts the 0-based start into a 1-based inclusive interval. With start 10 and 5
        // characters, the interval is 11 to 15. Empty text gives an interval that ends before it
        // begins.
        return new AnnotatedSequence(tempSeq, new SequenceAnnotationInterval(start + 1, start + tempSeq.length()), positions);
    }

    public int size() {
        return text.length();
    }
}
