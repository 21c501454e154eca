package com.nordedex.plugins.sequenceviewer.extraction.task;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.alignment.ExtractedNameGenerator;

/**
 * Where the results of one batch of extractions go, and the unique names given to them.
 */
public class ExtractionResultStore extends ExtractedNameGenerator {
    private final WritableDatabaseService service;

    public ExtractionResultStore(WritableDatabaseService service) {
        super(service);
        this.service = service;
    }

    /** @return the database the results are saved in */
    public WritableDatabaseService getService() {
        return service;
    }

    /** Same as {@link #createExtractedName}. */
    public String createExtractionName(boolean multiExtraction, String defaultName, ExtractType extractType, boolean defaultNameProvided, Boolean createUniqueName) throws DocumentOperationException {
        return createExtractedName(multiExtraction, defaultName, extractType, defaultNameProvided, createUniqueName);
    }
}
