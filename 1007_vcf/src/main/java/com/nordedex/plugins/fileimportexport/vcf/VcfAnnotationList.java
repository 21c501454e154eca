/*
 * Holds the annotations that a VcfParser produces for one source name, in a multimap filled once
 * by the constructor. The reader factory calls getMaxIndex on each list and uses the result to
 * update a length, so only one annotation's end position counts per list.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.core.AnnotationList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

class VcfAnnotationList extends AnnotationList<SequenceAnnotation> {
    /**
     * A list-backed multimap keeps several annotations under one key, including equal ones, in
     * insertion order within that key.
     */
    private final Multimap<String, SequenceAnnotation> annotations = ArrayListMultimap.create();

    private final String sourceName;
    private final VcfParser parser;

    public Multimap<String, SequenceAnnotation> getAnnotations() {
        return annotations;
    }

    /**
     * @return the maximum index of the first annotation in this list, or -1 if the list is empty
     */
    public int getMaxIndex() {
        // The loop returns on its first pass, and Guava's ArrayListMultimap does not keep its keys
        // in insertion order, so which annotation counts depends on key order.
        for (SequenceAnnotation annotation : getAnnotations().values()) {
            return annotation.getInterval().getMaximumIndex();
        }
        return -1;
    }

    public VcfParser getParser() {
        return parser;
    }

    VcfAnnotationList(VcfParser parser, String sourceName) throws DocumentImportException {
        this.sourceName = sourceName;
        this.parser = parser;
        // Any DocumentImportException from parse leaves the constructor, so no list is created for
        // a source that fails to parse.
        annotations.putAll(parser.parse(sourceName));
    }

    public String getSourceName() {
        return sourceName;
    }
}
