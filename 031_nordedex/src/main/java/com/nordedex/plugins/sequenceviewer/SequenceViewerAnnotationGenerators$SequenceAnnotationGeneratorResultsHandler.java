package com.nordedex.plugins.sequenceviewer;

import java.util.List;

public interface SequenceViewerAnnotationGenerators$SequenceAnnotationGeneratorResultsHandler {
    /**
     * @param results the outer list contains a list of annotations for each sequence on which this operation acted
     */
    void handleResults(List results);
}
