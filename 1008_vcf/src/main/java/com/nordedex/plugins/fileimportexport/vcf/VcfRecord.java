/*
 * Holds one VCF line together with its parser and the annotations parsed from it, so the line can
 * be stored raw and reparsed later.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.core.AnnotationRecord;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

class VcfRecord extends AnnotationRecord<SequenceAnnotation> {

    private final Multimap<String, SequenceAnnotation> annotations = ArrayListMultimap.create();
    private final String line;

    private final VcfParser parser;

    VcfRecord(VcfParser parser, String line) throws DocumentImportException{
        this.line = line;
        this.parser = parser;
        // Parsing happens eagerly, so a malformed line fails while the record is being built.
        this.annotations.putAll(parser.parseLine(line));
    }

    public Multimap<String, SequenceAnnotation> getAnnotations() {
        return annotations;
    }

    public int getMaxIndex() {
        // Returns the maximum index of the first annotation in the multimap's iteration order, or
        // -1 when the line produced none.
        for (SequenceAnnotation ann : getAnnotations().values()) {
            return ann.getInterval().getMaximumIndex();
        }
        return -1;

    }

    public VcfParser getParser() {
        return parser;
    }

    public String getLine() {
        return line;
    }
}
