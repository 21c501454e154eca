/*
 * Holds the metadata that both flat-file parsers produce: name, description, date, sequence type
 * and feature annotations. Every field is final. The annotation list is copied into an
 * unmodifiable list at construction, so later changes to the caller's list don't reach it, and the
 * iterator returned by getAnnotations cannot remove items. date can be null when a GenBank LOCUS
 * line has none.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class MetaData {
    private final String name;
    private final String description;
    private final Date date;
    private final SequenceType sequenceType;
    private final List<SequenceAnnotation> annotations;

    public MetaData(String name, String description, Date date, SequenceType sequenceType, List<SequenceAnnotation> annotations) {
        this.name = name;
        this.description = description;
        this.date = date;
        this.sequenceType = sequenceType;
        this.annotations = Collections.unmodifiableList(new ArrayList<SequenceAnnotation>(annotations));
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getDate() {
        return date;
    }

    public SequenceType getSequenceType() {
        return sequenceType;
    }

    public Iterator<SequenceAnnotation> getAnnotations() {
        return annotations.iterator();
    }
}
