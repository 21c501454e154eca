/*
 * Collects existing documents offered as reference sources, each at most once, and hands them to
 * the import callback as one batch when importCollected is called. When a document's source name
 * appears as a value in nameMappings, the matching key is remembered and sent to the callback as a
 * one-entry reference mapping. Those keys are then left out of getUnmatchedNames.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.annotationimporter.AbstractSequenceSource;
import com.nordedex.fileimportexport.annotationimporter.SequenceSink;
import com.nordedex.fileimportexport.annotationimporter.SourceNames;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

class DocumentImportSession extends AbstractSequenceSource {
    private final ReadImporter.ImportCallback callback;
    private DocumentSequenceList collector = new DocumentSequenceList();
    private final SourceNames sourceNames;

    DocumentImportSession(SourceNames sourceNames, ReadImporter.ImportCallback callback) {
        this.callback = callback;
        this.sourceNames = sourceNames;
    }

    private final Set<AnnotatedPluginDocument> seenDocuments = new HashSet<AnnotatedPluginDocument>();

    /**
     * Source names given to the constructor take priority; acceptedSourceNames is used only when
     * they are null.
     */
    @Override
    public SequenceSink createSink(boolean addNewSequences, boolean alwaysUseSourceNames, SourceNames acceptedSourceNames) {
        //if we already have good source names, ignore the ones passed in
        return super.createSink(addNewSequences, alwaysUseSourceNames, sourceNames != null ? sourceNames : acceptedSourceNames);
    }

    protected boolean acceptDocument(AnnotatedPluginDocument doc, boolean notUsed, boolean matchedName) throws DocumentImportException {
        // The mapping is reported before the duplicate check, so a document offered again still
        // triggers addReferenceMappings; only the first entry whose value equals the source name
        // is used.
        if(!nameMappings.isEmpty()) {
            final String sourceName = getSourceName(doc);
            final Optional<Map.Entry<String, String>> first = nameMappings.entrySet().stream().filter(v -> v.getValue().equals(sourceName)).findFirst();
            if(first.isPresent()) {
                final String newName = first.get().getKey();
                matchedKeys.add(newName);
                final Map<String, String> map = new HashMap<String, String>();
                map.put(newName, sourceName);
                callback.addReferenceMappings(map);
            }
        }
        // A document already collected is rejected with false instead of being added twice.
        if(seenDocuments.contains(doc)) {
            return false;
        }
        try {
            seenDocuments.add(doc);
            collector.addDocument(doc);
        } catch (DocumentOperationException e) {
            // The collector's DocumentOperationException is rethrown as DocumentImportException
            // with the same message and cause.
            throw new DocumentImportException(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Keys of nameMappings that matched an accepted document, subtracted from the missing names.
     */
    private List<String> matchedKeys = new ArrayList<String>();

    @Override
    public List<String> getUnmatchedNames() {
        // Without sourceNames the result is empty; otherwise it is the missing names minus the
        // matched keys, returned as a new list.
        final List<String> list = sourceNames != null ? sourceNames.getMissingNames() : Collections.<String>emptyList();
        list.removeAll(matchedKeys);
        return new ArrayList<String>(list);
    }

    protected void importCollected() throws DocumentImportException, IOException {
        // The whole collected batch goes to the callback with addToContigs false.
        callback.importSequences(collector, false);
    }
}
