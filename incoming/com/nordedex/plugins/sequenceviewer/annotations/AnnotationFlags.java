package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * One flag per sequence for the kinds of edit made to it, such as annotation edits.
 */
public class AnnotationFlags extends ChangedSequenceSet {

    public AnnotationFlags(int count, boolean allowNullIndex) {
        super(count, allowNullIndex);
    }
}
