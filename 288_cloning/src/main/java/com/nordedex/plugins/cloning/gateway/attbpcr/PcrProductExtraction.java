package com.nordedex.plugins.cloning.gateway.attbpcr;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOperation;

import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Runs Extract PCR Product on one document and returns its results, or null when there are none.
 */
class PcrProductExtraction {

    private final AnnotatedPluginDocument document;
    private final Options options;

    PcrProductExtraction(AnnotatedPluginDocument document, Options options) {
        this.document = document;
        this.options = options;
    }

    List<AnnotatedPluginDocument> performExtraction() throws DocumentOperationException {
        DocumentOperation extractPcrOp = new ExtractPcrProductOperation(null);
        List<AnnotatedPluginDocument> results = extractPcrOp.performOperation(Collections.singletonList(document), ProgressListener.EMPTY, options);

        return results.size() == 0 ? null : results;
    }
}
