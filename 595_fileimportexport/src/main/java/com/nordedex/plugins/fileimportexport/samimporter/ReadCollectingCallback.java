/*
 * Buffers what an annotation import produces so that it can be replayed later. Each incoming read
 * list goes into a forward or reverse list according to its disoriented flag, and reference name
 * mappings are kept in a map. SamImporter then replays the lists into the AlignmentBuilder of
 * every file in a group. finishImport does nothing, and the accessors return the live lists and
 * map.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ReadCollectingCallback implements ReadImporter.ImportCallback {


    private final List<ReferencedSequenceList> forwardReads;
    private final List<ReferencedSequenceList> reverseReads;

    private Map<String, String> referenceMappings;

    ReadCollectingCallback() {
        forwardReads = new ArrayList<ReferencedSequenceList>();
        reverseReads = new ArrayList<ReferencedSequenceList>();
        referenceMappings = new HashMap<String, String>();
    }

    @Override
    public void importSequences(ReferencedSequenceList sequenceList, boolean disoriented)
            throws DocumentImportException, IOException {
        if(disoriented) {
            this.reverseReads.add(sequenceList);
        }
        else {
            this.forwardReads.add(sequenceList);
        }
    }

    @Override
    public void addReferenceMappings(Map<String, String> referenceNames) throws DocumentImportException {
        // Mappings are accepted only while no forward read list has been stored, and later calls
        // throw IllegalStateException. Repeated keys overwrite earlier values through putAll.
        if(!forwardReads.isEmpty()) {
            throw new IllegalStateException("Sequence name replacement should occur before sequences added");
        }
        this.referenceMappings.putAll(referenceNames);
    }

    @Override
    public void finishImport() throws DocumentImportException {
    }

    List<ReferencedSequenceList> forwardReads() {
        return forwardReads;
    }

    List<ReferencedSequenceList> reverseReads() {
        return reverseReads;
    }

    Map<String, String> referenceMappings() {
        return  this.referenceMappings;
    }
}
