/*
 * Builds the display name for a single-annotation extraction. generateName ignores the history
 * flag and picks a source name: the parent document's name when the annotation sits on sequence
 * index -1, otherwise that row's name. It then hands the annotation, the effective extract type
 * and that source name to the shared nameFor.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

class AnnotationNamer extends ExtractionNamer<AnnotationOptionData> {

    public AnnotationNamer(AnnotationOptionData annotationOptionData) throws DocumentOperationException{
        super(annotationOptionData);
    }

    @Override
    protected String generateName(AnnotationOptionData extractionOptionData, boolean asHistory) {
        return annotationName(extractionOptionData);
    }

    protected String annotationName(AnnotationOptionData extractionOptionData){
        String sourceName;

        if (extractionOptionData.getSequenceIndex() == -1){
            sourceName = extractionOptionData.getManager().getRootDocument().getName();
        }else{
            sourceName = extractionOptionData.getManager().sequenceNames.getName(extractionOptionData.getSequenceIndex());
        }
        return nameFor(extractionOptionData.getAnnotation(), extractionOptionData.getEffectiveExtractType(), sourceName);
    }
}
