/*
 * Collects the sequence lists handed over by the SAM import in memory, keeping paired and unpaired
 * lists apart, and records at most one reference name replacement. The replacement must arrive
 * before any unpaired list is added, and a second one is rejected. finish does nothing.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class SequenceCollector implements SamImportJob.ImportCallback {

    private final List<SequenceDocumentList> sequences = new ArrayList<SequenceDocumentList>();
    private final List<SequenceDocumentList> pairedSequences = new ArrayList<SequenceDocumentList>();

    @Override
    public void importSequences(SequenceDocumentList created, boolean paired) throws DocumentImportException, IOException {
        if(paired) {
            pairedSequences.add(created);
        }
        else {
            sequences.add(created);
        }
    }

    /**
     * The matched name and its new name; null until onReferenceMatched is called.
     */
    private Map.Entry<String, String> nameReplacement = null;

    @Override
    public void onReferenceMatched(String originalName, String newName) {
        // Only unpaired lists are checked, so paired lists added earlier do not block the
        // replacement.
        if(!sequences.isEmpty()) {
            throw new IllegalStateException("Sequence name replacement should occur before sequences added");
        }
        if(nameReplacement != null) {
            throw new IllegalStateException("Already set name from file");
        }
        nameReplacement = new AbstractMap.SimpleEntry<String, String>(originalName, newName);
    }

    @Override
    public void finish() throws DocumentImportException {
        // Don't need to do anything
    }

    /**
     * Returns the live list rather than a copy.
     */
    List<SequenceDocumentList> getSequences() {
        return sequences;
    }

    List<SequenceDocumentList> getPairedSequences() {
        return pairedSequences;
    }

    Map.Entry<String, String> getNameReplacement() {
        return nameReplacement;
    }
}
