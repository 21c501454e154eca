/*
 * Collects region rows from every page into documents grouped by set name and region name, and
 * hands them to the retrieve callback only when finish runs. accept parses each row's sequence
 * JSON, marks the primary region, checks the parsed kind against the row's sequence_type and files
 * the result into the amino-acid or the nucleotide map; finish then turns each group into one
 * sequence document or one sequence list document. Nothing reaches the callback before finish, so
 * every page must be accepted first.
 */
package com.nordedex.plugins.luma.retrieval;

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
import com.nordedex.plugins.luma.LumaUtilities;
import com.nordedex.plugins.luma.SequenceRequest;
import com.nordedex.plugins.luma.models.Regions;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class RegionDocumentCollector implements ResultConsumer<SequenceSetsRegionResults> {
    /**
     * Set name to region name to sequences. Keys are names, not ids, so two sets with the same
     * name share groups.
     */
    private final Map<String, Map<String, List<AminoAcidSequenceDocument>>> aminoAcidDocuments = new HashMap<>();
    private final Map<String, Map<String, List<NucleotideSequenceDocument>>> nucleotideDocuments = new HashMap<>();

    private final RetrieveCallback callback;

    public RegionDocumentCollector(RetrieveCallback callback) {
        this.callback = callback;
    }

    /**
     * A type mismatch throws IllegalStateException, which BaseQuery.execute wraps in another
     * IllegalStateException.
     */
    @Override
    public void accept(SqlQueryResult<? extends SequenceSetsRegionResults> result) {
        if(result.getData().isEmpty()) return;
        for (SequenceSetsRegionResults setsRegionResults : result.getData()) {
            String setId = setsRegionResults.setId;
            Regions region = setsRegionResults.regions;
            String regionName = region.regionName;
            String setName = setsRegionResults.setName;
            String regionId = region.regionId;
            String json = region.sequenceJson;
            List<String> proteinIds = region.proteinIds;
            String sequenceType = region.sequenceType;
            String primaryMaterialId = region.primaryMaterialId;
            // One row's JSON may parse into several documents; each is tagged with the row's
            // region id, set id, protein ids and material id.
            List<SequenceDocument> parsedDocuments = LumaUtilities.parseSequences(json, new SequenceRequest()
                    .withRegistrationId(regionId)
                    .withSetId(setId)
                    .withProteinIds(proteinIds)
                    .withMaterialId(primaryMaterialId)
            );
            for (SequenceDocument parsedDocument : parsedDocuments) {
                // Every parsed document gets the row's region name and material id as its primary
                // region before it is filed.
                LumaUtilities.setPrimaryRegion(parsedDocument, regionName, primaryMaterialId);
                // Amino-acid documents need sequence_type AminoAcid; anything else is treated as
                // nucleotide and needs Nucleotide, so a nucleotide parse with sequence_type
                // AminoAcid throws in the else branch.
                if(parsedDocument instanceof AminoAcidSequenceDocument) {
                    if(!("AminoAcid").equals(sequenceType)) {
                        Logs.warning("The sequence_json(sequence_id = " + regionId + ") is AminoAcid, " +
                                "it does not match the expected type: " + sequenceType);
                        throw new IllegalStateException("The type of sequence_json does not matched with the sequence_type column");
                    }
                    addAminoAcidDocument(setName,regionName, (AminoAcidSequenceDocument) parsedDocument);
                } else {
                    if(!("Nucleotide").equals(sequenceType)) {
                        Logs.warning("The sequence_json(sequence_id = " + regionId + ") is Nucleotide, " +
                                "it does not match the expected type: " + sequenceType);
                        throw new IllegalStateException("The type of sequence_json does not matched with the sequence_type column");
                    }
                    addNucleotideDocument(setName,regionName, (NucleotideSequenceDocument) parsedDocument);
                }
            }
        }
    }

    // A single sequence per set and region becomes its own document; several become a sequence list.
    @Override
    public void finish() {
        // HashMap iteration gives no fixed order of sets or regions, but every amino-acid group is
        // emitted before any nucleotide group.
        for (Map.Entry<String, Map<String, List<AminoAcidSequenceDocument>>> setEntry : aminoAcidDocuments.entrySet()) {
            for (Map.Entry<String, List<AminoAcidSequenceDocument>> regionNameEntry : setEntry.getValue().entrySet()) {
                List<AminoAcidSequenceDocument> sequences = regionNameEntry.getValue();
                if(sequences.size() == 1) {
                    // The cast assumes parsing yields DefaultAminoAcidSequence; the sequence is
                    // renamed from set and region, e.g. set S1 and region R give S1 - R.
                    DefaultAminoAcidSequence sequence = (DefaultAminoAcidSequence) sequences.getFirst();
                    sequence.setName(setEntry.getKey() + " - " + regionNameEntry.getKey() );
                    AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    // Only single-sequence documents get the sequence's request applied; list
                    // documents skip this step.
                    SequenceRequest.forSequence(sequence).applyTo(document);
                    callback.add(document, Collections.emptyMap());
                } else {
                    // Amino-acid list documents are not renamed here.
                    AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(
                            DefaultSequenceListDocument.forAminoAcidSequences(sequences)
                    );
                    callback.add(document, Collections.emptyMap());
                }
            }
        }
        for (Map.Entry<String, Map<String, List<NucleotideSequenceDocument>>> setEntry : nucleotideDocuments.entrySet()) {
            for (Map.Entry<String, List<NucleotideSequenceDocument>> regionNameEntry : setEntry.getValue().entrySet()) {
                List<NucleotideSequenceDocument> sequences = regionNameEntry.getValue();
                if(sequences.size() == 1) {
                    // Same steps as the amino-acid branch, with a cast to
                    // DefaultNucleotideSequence.
                    DefaultNucleotideSequence sequence = (DefaultNucleotideSequence) sequences.getFirst();
                    sequence.setName(setEntry.getKey() + " - " + regionNameEntry.getKey() );
                    AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    SequenceRequest.forSequence(sequence).applyTo(document);
                    callback.add(document, Collections.emptyMap());
                } else {
                    AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(
                            DefaultSequenceListDocument.forNucleotideSequences(sequences)
                    );
                    // Nucleotide lists are named without spaces: S1 and R give S1-R.
                    document.setName(setEntry.getKey() + "-" + regionNameEntry.getKey());
                    callback.add(document, Collections.emptyMap());
                }
            }
        }
    }

    /**
     * Both adders lock the collector, so pages filed from different threads do not interleave
     * their map updates; the inner map and list are created on first use.
     */
    synchronized void addAminoAcidDocument(String setName, String regionName, AminoAcidSequenceDocument document) {
        aminoAcidDocuments.computeIfAbsent(setName, k -> new HashMap<>())
                .computeIfAbsent(regionName, k -> new ArrayList<>())
                .add(document);
    }

    synchronized void addNucleotideDocument(String setName, String regionName, NucleotideSequenceDocument document) {
        nucleotideDocuments.computeIfAbsent(setName, k -> new HashMap<>())
                .computeIfAbsent(regionName, k -> new ArrayList<>())
                .add(document);
    }
}
