/*
 * Multi-region specification whose product rows are each bounded by a From annotation and a To
 * annotation. The first constructor supplies the annotation lists and a FromAndToRegionOptions
 * factory for each row; the Element constructor restores saved state.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.List;

import org.jdom.Element;

class ExtractionByFromAndToAnnotationsOptions extends MultipleRegionsOptions<FromAndToRegionOptions> {
    public ExtractionByFromAndToAnnotationsOptions(List<String> annotationNames, List<String> annotationTypes) {
        super(ExtractionByFromAndToAnnotationsOptions.class, annotationNames, annotationTypes, FromAndToRegionOptions::new);
    }

    public ExtractionByFromAndToAnnotationsOptions(Element element) throws XMLSerializationException {
        super(element);
    }
}
