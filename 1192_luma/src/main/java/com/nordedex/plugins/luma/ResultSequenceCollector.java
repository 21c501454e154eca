/*
 * Collects sequences imported from query result rows, grouped by set ID and split into protein and
 * nucleotide buckets, then hands one sequence list document per set and alphabet to the retrieve
 * callback. addSequencesFromResults can be called once per row, followed by a single call to
 * emitSequenceLists at the end. The two add methods are synchronized, but emitting is not, so
 * emitting should wait until adding has finished.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.models.Regions;
import com.nordedex.plugins.luma.models.SequencingResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultSequenceCollector {
    private RetrieveCallback callback;
    private String suffix;
    /**
     * Holds the set name recorded when either bucket first receives a sequence for a set ID, and
     * is used to name the emitted lists.
     */
    private Map<String, String> setNames = new HashMap<>();
    private Map<String, List<AminoAcidSequenceDocument>> aminoAcidSequencesBySet = new HashMap<>();
    private Map<String, List<NucleotideSequenceDocument>> nucleotideSequencesBySet = new HashMap<>();

    public ResultSequenceCollector(RetrieveCallback callback, String suffix) {
        this.callback = callback;
        this.suffix = suffix;
    }

    /**
     * A row with no regions adds nothing. Each imported sequence must match the row's sequenceType
     * exactly, case included: protein sequences need "AminoAcid" and every other sequence needs
     * "Nucleotide". On the first mismatch an IllegalStateException is thrown, and sequences
     * already added from the same JSON stay collected.
     */
    public void addSequencesFromResults(
            SequencingResults results
    ) {
        String setId = results.setId;
        String setName = results.setName;
        Regions regions = results.regions;
        if (regions == null) {
            return;
        }
        String sequenceId = regions.regionId;
        String sequenceJson = regions.sequenceJson;
        String expectedSequenceType = regions.sequenceType;
        for (SequenceDocument sd : LumaNoteUtilities.importSequences(
                sequenceJson, sequenceId, setName, setId
        )) {
            if (sd instanceof AminoAcidSequenceDocument) {
                if ("AminoAcid".equals(expectedSequenceType)) {
                    addAminoAcidSequence(setId, setName, (AminoAcidSequenceDocument) sd);
                } else {
                    Logs.warning("The sequence_json(sequence_id = " + sequenceId
                            + ") is AminoAcid, it does not match the expected type: " + expectedSequenceType);
                    throw new IllegalStateException(
                            "The type of sequence_json does not matched with the sequence_type column"
                    );
                }
            } else {
                if ("Nucleotide".equals(expectedSequenceType)) {
                    // Any non-protein document is cast as a nucleotide sequence here.
                    addNucleotideSequence(setId, setName, (NucleotideSequenceDocument) sd);
                } else {
                    Logs.warning("The sequence_json(sequence_id = " + sequenceId
                            + ") is Nucleotide, it does not match the expected type: " + expectedSequenceType);
                    throw new IllegalStateException(
                            "The type of sequence_json does not matched with the sequence_type column"
                    );
                }
            }
        }
    }

    /**
     * Emits all protein lists and then all nucleotide lists, with sets in HashMap order. Each list
     * is named "<set name> - <suffix>"; for example, set "Alpha" with suffix "Results" gives
     * "Alpha - Results". A set holding both kinds therefore produces two documents with the same
     * name.
     */
    public void emitSequenceLists() {
        for (Map.Entry<String, List<AminoAcidSequenceDocument>> e : aminoAcidSequencesBySet.entrySet()) {
            String setId = e.getKey();
            AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(
                    DefaultSequenceListDocument.forAminoAcidSequences(e.getValue())
            );
            // A null set name yields names such as "null - Results".
            doc.setName(setNames.get(setId) + " - " + suffix);
            callback.add(doc, Collections.emptyMap());
        }

        for (Map.Entry<String, List<NucleotideSequenceDocument>> e : nucleotideSequencesBySet.entrySet()) {
            String setId = e.getKey();
            AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(
                    DefaultSequenceListDocument.forNucleotideSequences(e.getValue())
            );
            doc.setName(setNames.get(setId) + " - " + suffix);
            callback.add(doc, Collections.emptyMap());
        }
    }

    /**
     * The first sequence for a set creates its list and records the set name. Later names for the
     * same set ID are ignored.
     */
    private synchronized void addAminoAcidSequence(
            String setId, String setName, AminoAcidSequenceDocument sd
    ) {
        List<AminoAcidSequenceDocument> sequenceDocuments = aminoAcidSequencesBySet.get(setId);
        if (sequenceDocuments == null) {
            sequenceDocuments = new ArrayList<>();
            aminoAcidSequencesBySet.put(setId, sequenceDocuments);
            setNames.put(setId, setName);
        }
        sequenceDocuments.add(sd);
    }

    private synchronized void addNucleotideSequence(
            String setId, String setName, NucleotideSequenceDocument sd
    ) {
        List<NucleotideSequenceDocument> sequenceDocuments = nucleotideSequencesBySet.get(setId);
        if (sequenceDocuments == null) {
            sequenceDocuments = new ArrayList<>();
            nucleotideSequencesBySet.put(setId, sequenceDocuments);
            setNames.put(setId, setName);
        }
        sequenceDocuments.add(sd);
    }
}
