/*
 * Multi-region specification whose product rows each run from a chosen annotation to the next stop
 * codon. The first constructor passes the annotation lists and a factory so each row is built from
 * the same candidates; the Element constructor restores saved state.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.List;

import org.jdom.Element;

class ExtractionByAnnotationToStopCodonOptions extends MultipleRegionsOptions<AnnotationToStopCodonProductOptions> {
    public ExtractionByAnnotationToStopCodonOptions(List<String> annotationNames, List<String> annotationTypes) {
        super(ExtractionByAnnotationToStopCodonOptions.class, annotationNames, annotationTypes, AnnotationToStopCodonProductOptions::new);
    }

    public ExtractionByAnnotationToStopCodonOptions(Element element) throws XMLSerializationException {
        super(element);
    }
}
