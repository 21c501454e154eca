/*
 * Guava Function adapter that converts each SequenceAnnotation with
 * ConversionUtilities.toJsonSequenceAnnotation. JsonAnnotationsExporter uses it with
 * Lists.transform to build each document's annotation list.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAnnotation;
import com.google.common.base.Function;

public class JsonSequenceAnnotationsFunction implements Function<SequenceAnnotation, JsonSequenceAnnotation> {
    @Override
    public JsonSequenceAnnotation apply(SequenceAnnotation input) {
        return ConversionUtilities.toJsonSequenceAnnotation(input);
    }
}
