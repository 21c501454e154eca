/*
 * Turns region rows into sequence documents and publishes them grouped by set name and region
 * type. onResult parses each row's sequence JSON with region, set and protein metadata, checks the
 * parsed kind against the row's sequence type, and files the document in the amino acid or
 * nucleotide map. finish runs after the last page and adds one document per group to the retrieve
 * callback, either a single sequence or a sequence list.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaDocuments;
import com.nordedex.plugins.luma.models.Regions;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SequenceDocumentCollector implements ResultHandler<SequenceSetsRegionResults> {
    /**
     * Keyed by set name, then by region type name; each list keeps documents in the order they
     * arrived.
     */
    private final Map<String /*setName*/, Map<String /* type*/, List<AminoAcidSequenceDocument>>> aminoAcidDocuments = new HashMap<>();
    private final Map<String /*setName*/, Map<String /* type*/, List<NucleotideSequenceDocument>>> nucleotideDocuments = new HashMap<>();
    private final RetrieveCallback callback;

    public SequenceDocumentCollector(RetrieveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(SqlQueryResult<? extends SequenceSetsRegionResults> result) {
        if (result.getData().isEmpty()) {
            return;
        }
        // Rows are read through the setId, setName and regions aliases and the struct keys that
        // RegionSearchQuery builds.
        result.getData().forEach(data -> {
            String setId = data.setId;
            Regions regions = data.regions;
            String setName = data.setName;

            String regionId = regions.regionId;
            String sequenceJson = regions.sequenceJson;
            List<String> proteinIds = regions.proteinIds;
            String sequenceType = regions.sequenceType;

            LumaDocuments.MetadataBuilder metadata = LumaDocuments.MetadataBuilder
                    .create()
                    .setSequenceId(regionId)
                    .setDesignSetId(setId)
                    .setProteinIds(proteinIds);

            // One row's JSON can yield several documents, and each one is checked and filed
            // separately.
            List<SequenceDocument> sequenceDocuments = LumaDocuments.parseSequences(
                    sequenceJson,
                    metadata);
            for(SequenceDocument document : sequenceDocuments) {
                if (document instanceof AminoAcidSequenceDocument) {
                    // A mismatch between the parsed document and the sequence_type column is
                    // logged and aborts the page with IllegalStateException, which SearchQuery
                    // wraps again.
                    if (!"AminoAcid".equals(sequenceType)) {
                        Logs.warning("The sequence_json(sequence_id = " + regionId + ") is AminoAcid, it does not match the expected type: " + sequenceType);
                        throw new IllegalStateException("The type of sequence_json does not matched with the sequence_type column");
                    }
                    addAminoAcidDocument(
                            setName,
                            regions.regionName,
                            (AminoAcidSequenceDocument) document);
                } else {
                    if (!"Nucleotide".equals(sequenceType)) {
                        Logs.warning("The sequence_json(sequence_id = " + regionId + ") is Nucleotide, it does not match the expected type: " + sequenceType);
                        throw new IllegalStateException("The type of sequence_json does not matched with the sequence_type column");
                    }
                    addNucleotideDocument(setName,
                            regions.regionName,
                            (NucleotideSequenceDocument) document);
                }
            }

        });

    }

    @Override
    public void finish() {
        // HashMap iteration order is unspecified, so groups reach the callback in no fixed order,
        // though all amino acid groups come before any nucleotide group.
        for(var entry : aminoAcidDocuments.entrySet()) {
            for(var entry2 : entry.getValue().entrySet()) {
                var docs = entry2.getValue();
                // A single document is renamed and added as it is, e.g. set Alpha with type VH
                // gives Alpha - VH; the cast assumes the parser returned a
                // DefaultAminoAcidSequence.
                if(docs.size() == 1) {
                    ((DefaultAminoAcidSequence) docs.getFirst()).setName(entry.getKey() + " - " + entry2.getKey());
                    callback.add(docs.get(0), Collections.emptyMap());
                } else {
                    // Several documents are wrapped in one sequence list whose name has no spaces,
                    // e.g. Alpha-VH.
                    AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forAminoAcidSequences(docs));
                    doc.setName(entry.getKey() + "-" + entry2.getKey());
                    callback.add(doc, Collections.emptyMap());
                }
            }
        }

        for(var entry : nucleotideDocuments.entrySet()) {
            for(var entry2 : entry.getValue().entrySet()) {
                var docs = entry2.getValue();
                // Same naming as the amino acid case; the cast needs a DefaultNucleotideSequence.
                if(docs.size() == 1) {
                    ((DefaultNucleotideSequence) docs.getFirst()).setName(entry.getKey() + " - " + entry2.getKey());
                    callback.add(docs.get(0), Collections.emptyMap());
                } else {
                    AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(docs));
                    doc.setName(entry.getKey() + "-" + entry2.getKey());
                    callback.add(doc, Collections.emptyMap());
                }
            }
        }
    }

    /**
     * Synchronized so concurrent onResult calls cannot corrupt the HashMaps; computeIfAbsent
     * creates the inner map and list on the first use of a set or type.
     */
    synchronized void addAminoAcidDocument(String setName, String type, AminoAcidSequenceDocument document) {
        aminoAcidDocuments
                .computeIfAbsent(setName, s -> new HashMap<>())
                .computeIfAbsent(type, s -> new ArrayList<>()).add(document);
    }

    /**
     * Mirrors addAminoAcidDocument for the nucleotide map, under the same lock.
     */
    synchronized void addNucleotideDocument(String setName, String type, NucleotideSequenceDocument document) {
        nucleotideDocuments
                .computeIfAbsent(setName, s -> new HashMap<>())
                .computeIfAbsent(type, s -> new ArrayList<>()).add(document);
    }
}
