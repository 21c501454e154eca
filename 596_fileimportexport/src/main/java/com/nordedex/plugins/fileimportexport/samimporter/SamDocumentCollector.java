/*
 * Collects the reference documents found during a SAM import so their names can be matched to the
 * reference names the import needs. The loader calls acceptDocument for each candidate document.
 * It reports any name match to the callback, drops documents it has already seen and adds new ones
 * to a ReferencedSequenceList. commitDocuments later passes that whole list to the callback.
 * getMissingNames gives the unresolved names from the name set, less the import names matched so
 * far.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.annotationimporter.DocumentCollector;
import com.nordedex.fileimportexport.annotationimporter.ReferenceNameSet;
import com.nordedex.fileimportexport.annotationimporter.SequenceSink;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

class SamDocumentCollector extends DocumentCollector {

    private final SamImportJob.ImportCallback sink;
    /**
     * Grows with each newly accepted document and is passed whole to the callback in
     * commitDocuments.
     */
    private ReferencedSequenceList documentTracker = new ReferencedSequenceList();
    private final ReferenceNameSet nameSource;

    SamDocumentCollector(ReferenceNameSet nameSource, SamImportJob.ImportCallback sink) {
        this.sink = sink;
        this.nameSource = nameSource;
    }

    /**
     * Duplicate checks use the documents' equals and hashCode; a repeated document is rejected
     * only after its name match has been reported.
     */
    private final Set<AnnotatedPluginDocument> seenDocuments = new HashSet<AnnotatedPluginDocument>();

    @Override
    public SequenceSink createSink(boolean keepOrder, boolean exact, ReferenceNameSet nameSource) {
        // The name set given at construction wins over the caller's; the argument is used only
        // when this collector was built with null.
        return super.createSink(keepOrder, exact, this.nameSource != null ? this.nameSource : nameSource);
    }

    @Override
    protected boolean acceptDocument(final AnnotatedPluginDocument document, boolean strict, boolean debug) throws DocumentImportException {

        if(!nameMap.isEmpty()) {
            String name = getName(document);
            // Reverse lookup over the inherited nameMap: the first entry whose value equals the
            // document's name gives the import-side key, so when several keys share that value,
            // iteration order decides.
            Optional<Map.Entry<String, String>> match = nameMap.entrySet().stream().filter(entry -> entry.getValue().equals(name)).findFirst();
            if(match.isPresent()) {
                String importName = match.get().getKey();
                matchedKeys.add(importName);
                sink.onReferenceMatched(importName, name);
            }
        }

        if(seenDocuments.contains(document)) {
            return false;
        }

        try {
            seenDocuments.add(document);

            documentTracker.addReferenceDocument(document);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        return true;
    }

    /**
     * Import names matched by acceptDocument; getMissingNames removes them from the unresolved
     * names.
     */
    private List<String> matchedKeys = new ArrayList<String>();
    @Override
    public List<String> getMissingNames() {
        Set<String> allNames;
        if(nameSource == null) {
            allNames = Collections.emptySet();
        } else {
            allNames = nameSource.getUnresolvedNames();
        }

        allNames.removeAll(matchedKeys);
        
        return new ArrayList<String>(allNames);
    }

    @Override
    protected void commitDocuments() throws DocumentImportException, IOException {
        sink.importSequences(documentTracker, false);
    }
}
