/*
 * Runs a SequenceListExtractor and collects the resulting documents across calls. extract skips
 * empty extractors. Otherwise runExtraction builds the sequence list, adds history from the source
 * documents to each built document, and maps each plugin document to its annotated document. The
 * results are merged into an ordered set, so a document returned twice is kept once. When the
 * build yields exactly one DefaultSequenceListDocument, its current name becomes its description
 * and applyName, which subclasses override, renames it.
 */
package com.nordedex.plugins.sequenceviewer.extraction.output.task;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.alignment.ExtractionTask;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DocumentExtractionTask {

    protected final String name;
    protected final boolean useSingleName;
    private final ExtractionOptions options;

    public DocumentExtractionTask(boolean useSingleName, ExtractionOptions options, String name) {
        this.useSingleName = useSingleName;
        this.options = options;
        this.name = name;
    }

    /**
     * Insertion-ordered and free of duplicates; getDocuments hands out a copy, so callers cannot
     * change it.
     */
    private final Set<AnnotatedPluginDocument> documents = new LinkedHashSet<AnnotatedPluginDocument>();

    public void extract(SequenceListExtractor extractor, ProgressListener progress, List<AnnotatedPluginDocument> sourceDocuments) throws DocumentOperationException {
        // A size of zero means nothing was added, so no list is built and the collected documents
        // stay as they are.
        if(extractor.size() == 0) {
            return;
        }
        Collection<AnnotatedPluginDocument> newDocuments = runExtraction(extractor, progress, sourceDocuments, options.getExtractType()).values();
        documents.addAll(newDocuments);
    }

    protected void applyName(boolean isList, AnnotatedPluginDocument document, ExtractionOptions options) throws DocumentOperationException {
        document.setName(name);
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return new ArrayList<AnnotatedPluginDocument>(documents);
    }


    /**
     * The base task has no separate result list; ReferencedAlignmentExtraction overrides this.
     */
    public List<AnnotatedPluginDocument> getResultDocuments() {
        return null;
    }

    protected Map<PluginDocument,AnnotatedPluginDocument> runExtraction(SequenceListExtractor extractor, ProgressListener progressListener, List<AnnotatedPluginDocument> sourceDocuments, ExtractType extractType) throws DocumentOperationException {
        // Progress is split into two subtasks: building the list, then naming the single list
        // document.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        compositeProgressListener.beginSubtask();
        Map<PluginDocument,AnnotatedPluginDocument> documentMap = new LinkedHashMap<PluginDocument, AnnotatedPluginDocument>();
        // Keyed by the underlying plugin document; a repeated key overwrites its earlier entry.
        for(AnnotatedPluginDocument doc :  extractor.buildSequenceList(compositeProgressListener)) {
            ExtractionTask.addHistory(sourceDocuments, doc, extractType);
            documentMap.put(doc.getDocument(), doc);
        }
        // Cancellation is checked only after the build, so history has already been added to the
        // built documents.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Several documents, or a single document that is not a DefaultSequenceListDocument, are
        // returned unchanged and unnamed.
        if(documentMap.size() > 1 || !(documentMap.keySet().iterator().next() instanceof DefaultSequenceListDocument)) {
            return documentMap;
        }
        compositeProgressListener.beginSubtask();
        AnnotatedPluginDocument list = documentMap.values().iterator().next();
        // The description is set before applyName replaces the name, so the list's original name
        // survives as its description.
        list.setFieldValue(DocumentField.DESCRIPTION_FIELD, list.getName());
        applyName(true, list, options);
        return documentMap;
    }

    protected ExtractionOptions getOptions() {
        return options;
    }

    /**
     * Add the document to the open documents
     * @param document the document to add
     * @return the added document, or {@code null} if it could not be added
     */
    public AnnotatedPluginDocument copyDocument(AnnotatedPluginDocument document) {
        return SequenceViewerManager.addAndReturnGenerated(document, false);
    }

    /**
     * Add the document to the open documents
     * @param document the document to add
     * @return the added document
     * @throws DocumentOperationException if the document could not be added
     */
    public AnnotatedPluginDocument copyDocumentOrThrow(AnnotatedPluginDocument document) throws DocumentOperationException {
        AnnotatedPluginDocument addedDocument = copyDocument(document);
        // A null from copyDocument is reported as a cancellation, not as a separate error.
        if(addedDocument == null) {
            throw new DocumentOperationException.Canceled();
        }
        return addedDocument;
    }
}
