/*
 * Builds documents from region rows grouped by set id, keeping each set's sequences apart by
 * region name. handleResults turns each row's sequence JSON into sequence documents, tags them,
 * drops ones that fail conversion, type or validity checks, and buffers the rest under the row's
 * region name. A change of set id flushes the buffered set; finishedHandling flushes the last one
 * and must be called after the final batch. A region holding one sequence is emitted as that
 * sequence with metadata lifted onto it, while a region with several becomes a list document.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.LumaDocumentMetadata;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.models.Regions;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SequenceSetsAnyRegionHandler implements SequenceResultHandler<SequenceSetsRegionResults> {

    private String currentSetId;
    private String currentSetName;
    /**
     * Keyed by region name; insertion order fixes the order in which the region documents of a set
     * reach the callback.
     */
    private final Map<String, List<AminoAcidSequenceDocument>> currentAminoAcidDocuments = new LinkedHashMap<>();
    private final Map<String, List<NucleotideSequenceDocument>> currentNucleotideDocuments = new LinkedHashMap<>();
    /**
     * Null in distribution builds; only used for the duplicate-set assertion.
     */
    private List<String> allSetIds;
    private final QueryResultErrorReporter errorReporter;
    private final RetrieveCallback callback;

    public SequenceSetsAnyRegionHandler(RetrieveCallback callback, QueryResultErrorAggregator errorAggregator) {
        this.errorReporter = new QueryResultErrorReporter(errorAggregator);
        this.callback = callback;
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            allSetIds = new ArrayList<>();
        }
    }

    @Override
    public void handleResults(SqlQueryResult<? extends SequenceSetsRegionResults> results) throws IOException {
        // An empty page leaves the open set untouched, so a set whose rows span pages keeps
        // buffering.
        if (results.getData().isEmpty()) {
            return;
        }

        for (SequenceSetsRegionResults result : results.getData()) {
            String setId = result.setId;
            Regions region = result.regions;
            String regionName = region.regionName;
            String setName = result.setName;
            String sequenceId = region.regionId;
            String sequenceJson = region.sequenceJson;
            List<String> proteinIds = region.proteinIds;
            String sequenceType = region.sequenceType;
            String primaryMaterialId = region.primaryMaterialId;

            // The metadata travels with each converted sequence so it can be lifted back out when
            // a single-sequence region is emitted.
            LumaDocumentMetadata metadata = new LumaDocumentMetadata()
                    .withRegistrationId(sequenceId)
                    .withDesignSetId(setId)
                    .withProteinIds(proteinIds)
                    .withMaterialId(primaryMaterialId)
                    .withSetName(setName);

            List<SequenceDocument> sequenceDocuments;
            try {
                // A failed conversion is recorded and the whole row is skipped; the open set and
                // its buffers stay as they were.
                sequenceDocuments = LumaUtils.convertSequenceJsonToSequenceDocuments(sequenceJson, metadata);
            } catch (DocumentImportException e) {
                errorReporter.recordSequenceJsonConversionFailure(setName, primaryMaterialId, sequenceId, e);
                continue;
            }

            for (SequenceDocument sequenceDocument : sequenceDocuments) {
                // Tagging happens before the checks, so documents that are later skipped were
                // still tagged.
                LumaUtils.identifyAndTagPrimaryAnnotationWithMaterialId(sequenceDocument, regionName, primaryMaterialId);
                // A sequence whose kind differs from the row's declared sequenceType is recorded
                // and left out.
                if (errorReporter.recordIfDeclaredTypeMismatch(sequenceDocument, sequenceType, sequenceId)) {
                    continue;
                }
                if (!errorReporter.isDocumentValid(sequenceDocument)){
                    continue;
                }
                // Anything that is not an amino acid document is cast to a nucleotide document, so
                // the conversion must only yield those two kinds.
                if (sequenceDocument instanceof AminoAcidSequenceDocument) {
                    addAminoAcidSequence(setId, setName, regionName, (AminoAcidSequenceDocument) sequenceDocument);
                } else {
                    addNucleotideSequence(setId, setName, regionName, (NucleotideSequenceDocument) sequenceDocument);
                }
            }
        }
    }

    @Override
    public void finishedHandling() {
        saveCurrentSet();
        // Flushes the last open set; the assertion then checks no set id was flushed twice, which
        // split rows of a set would cause.
        assert PrivateApiUtilities.isRunningFromADistribution() || allSetIds.size() == new HashSet<>(allSetIds).size();
    }

    private boolean newSetId(String setId) {
        return currentSetId == null || !currentSetId.equals(setId);
    }

    private void saveCurrentSet() {
        if (currentSetId == null) {
            // No data to save
            return;
        }

        // Add the amino acid sequences saved for currentSetId, one document per region
        if (!currentAminoAcidDocuments.isEmpty()) {
            // Each region becomes its own document; for set "Alpha" with regions "Heavy" and
            // "Light" the names are "Alpha - Heavy" and "Alpha - Light".
            for (Map.Entry<String, List<AminoAcidSequenceDocument>> group : currentAminoAcidDocuments.entrySet()) {
                List<AminoAcidSequenceDocument> aminoAcidSequenceDocumentList = group.getValue();
                if (aminoAcidSequenceDocumentList.size() == 1) {
                    // The cast requires the converted sequence to be the default implementation;
                    // the sequence itself is renamed rather than wrapped.
                    DefaultAminoAcidSequence sequence = (DefaultAminoAcidSequence) aminoAcidSequenceDocumentList.getFirst();
                    sequence.setName(currentSetName + " - " + group.getKey());
                    // Metadata is read from the sequence and applied to the new annotated
                    // document, so it is visible at document level.
                    LumaDocumentMetadata lifted = LumaDocumentMetadata.liftFromSequence(sequence);
                    AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    lifted.applyTo(apd);
                    callback.add(apd, Collections.emptyMap());
                } else {
                    // Several sequences in one region are wrapped in a list document, which gets a
                    // name but no lifted metadata.
                    AnnotatedPluginDocument aminoAcidAnnotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(
                            DefaultSequenceListDocument.forAminoAcidSequences(aminoAcidSequenceDocumentList)
                    );
                    aminoAcidAnnotatedPluginDocument.setName(currentSetName + " - " + group.getKey());
                    callback.add(aminoAcidAnnotatedPluginDocument, Collections.emptyMap());
                }
            }
        }

        // Add the nucleotide sequences saved for currentSetId, one document per region
        if (!currentNucleotideDocuments.isEmpty()) {
            for (Map.Entry<String, List<NucleotideSequenceDocument>> group : currentNucleotideDocuments.entrySet()) {
                List<NucleotideSequenceDocument> nucleotideSequenceDocumentList = group.getValue();
                if (nucleotideSequenceDocumentList.size() == 1) {
                    // Same single-sequence path as the amino acid branch, with the cast requiring
                    // the default nucleotide implementation.
                    DefaultNucleotideSequence sequence = (DefaultNucleotideSequence)nucleotideSequenceDocumentList.getFirst();
                    sequence.setName(currentSetName + " - " + group.getKey());
                    LumaDocumentMetadata lifted = LumaDocumentMetadata.liftFromSequence(sequence);
                    AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    lifted.applyTo(apd);
                    callback.add(apd, Collections.emptyMap());
                } else {
                    AnnotatedPluginDocument nucleotideAnnotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(
                            DefaultSequenceListDocument.forNucleotideSequences(nucleotideSequenceDocumentList)
                    );
                    nucleotideAnnotatedPluginDocument.setName(currentSetName + " - " + group.getKey());
                    callback.add(nucleotideAnnotatedPluginDocument, Collections.emptyMap());
                }
            }
        }

        // Block of code for testing and debugging
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            allSetIds.add(currentSetId);
        }

        // Clearing both maps drops the region keys too, so the next set starts with no regions.
        currentSetId = null;
        currentSetName = null;
        currentAminoAcidDocuments.clear();
        currentNucleotideDocuments.clear();
    }

    /**
     * The type argument is the region name and picks the group within the open set.
     */
    private void addAminoAcidSequence(String setId, String setName, String type, AminoAcidSequenceDocument aminoAcidSequenceDocument) {
        if (newSetId(setId)) {
            saveCurrentSet();
            currentSetId = setId;
            currentSetName = setName;
        }
        // The first sequence of a region creates its list; later ones of the same set and region
        // join it.
        List<AminoAcidSequenceDocument> group = currentAminoAcidDocuments.computeIfAbsent(type, k -> new ArrayList<>());
        group.add(aminoAcidSequenceDocument);
    }

    private void addNucleotideSequence(String setId, String setName, String type, NucleotideSequenceDocument nucleotideSequenceDocument) {
        if (newSetId(setId)) {
            saveCurrentSet();
            currentSetId = setId;
            currentSetName = setName;
        }
        List<NucleotideSequenceDocument> group = currentNucleotideDocuments.computeIfAbsent(type, k -> new ArrayList<>());
        group.add(nucleotideSequenceDocument);
    }
}
