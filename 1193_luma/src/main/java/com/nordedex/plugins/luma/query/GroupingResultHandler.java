/*
 * Converts pages of set-region rows into Geneious documents and passes them to the retrieve
 * callback. handleResults translates each row's sequence JSON with ProductTranslator and annotates
 * each result with its region name. It drops documents the error helper rejects and routes the
 * rest by alphabet to the two add methods. Those methods share currentSetId, currentSetName and
 * the two group maps, and a row from a different set first flushes everything gathered for the
 * previous set. finish must be called after the last page, because the final set is only emitted
 * there.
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
import com.nordedex.plugins.luma.ImportRequestBuilder;
import com.nordedex.plugins.luma.ProductTranslator;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handler for set region results that groups the sequences of the current set
 * by region name.
 *
 * <p>The incoming rows are expected to be ordered by {@code setId}. When the set
 * changes, each region name group becomes one output document per alphabet: a
 * single sequence is added on its own, several sequences become a sequence list.
 */
public class GroupingResultHandler implements QueryResultHandler<SequenceSetsRegionResults> {
    /**
     * Set whose groups are being collected; it is null before the first row and after each flush,
     * which makes the next row start a new set.
     */
    private String currentSetId;
    private String currentSetName;
    // sequences of the current set, grouped by region name
    private final Map<String, List<AminoAcidSequenceDocument>> aminoAcidGroups = new LinkedHashMap<>();
    /**
     * LinkedHashMap keeps region names in first-seen order, so documents are emitted in the order
     * the query returned the regions.
     */
    private final Map<String, List<NucleotideSequenceDocument>> nucleotideGroups = new LinkedHashMap<>();
    /**
     * Every set ID flushed so far, kept only outside a distribution; inside a distribution it
     * stays null, so it is only read behind that same check.
     */
    private List<String> registeredSetIds;
    private final LumaErrorHandler helper;
    private final RetrieveCallback callback;

    public GroupingResultHandler(RetrieveCallback callback, QueryOptions options) {
        helper = new LumaErrorHandler(options);
        this.callback = callback;
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            registeredSetIds = new ArrayList<>();
        }
    }

    /**
     * State lives in fields rather than in each call, so a set whose rows span two pages is still
     * merged into the same groups. An empty page returns before the loop and changes nothing.
     */
    @Override
    public void handleResults(SqlQueryResult<? extends SequenceSetsRegionResults> result) throws IOException {
        if(result.getData().isEmpty()) {
            return;
        }

        for(SequenceSetsRegionResults results : result.getData()) {
            String setId = results.setId;
            var regions = results.regions;

            String regionName = regions.regionName;
            String setName = results.setName;
            String regionId = regions.regionId;
            String json = regions.sequenceJson;
            List<String> regionProteinIds = regions.proteinIds;
            String sequenceType = regions.sequenceType;
            String regionMaterialId = regions.primaryMaterialId;

            ImportRequestBuilder builder = new ImportRequestBuilder()
                    .setRegistrationId(regionId)
                    .setSetId(setId)
                    .setProteinIds(regionProteinIds)
                    .setPrimaryMaterialId(regionMaterialId)
                    .setSetName(setName);

            List<SequenceDocument> importedDocuments;
            try {
                importedDocuments = ProductTranslator.translate(json, builder);
            }
            catch(DocumentImportException e) {
                // A row whose JSON fails to translate is reported with its set, material and
                // region IDs and then skipped; the rest of the page and the open set are
                // unaffected.
                helper.reportInvalidJson(setName, regionMaterialId, regionId, e);
                continue;
            }
            for(SequenceDocument doc : importedDocuments) {
                ProductTranslator.annotate(doc, regionName, regionMaterialId);
                // A document is kept only when checkSequenceType returns false and isValidDocument
                // returns true; every document that isn't amino acid is treated as nucleotide.
                if(!helper.checkSequenceType(doc, sequenceType, regionId) && helper.isValidDocument(doc)) {
                    if(doc instanceof AminoAcidSequenceDocument) {
                        addAminoAcidDocument(setId, setName, regionName, (AminoAcidSequenceDocument)doc);
                    }
                    else {
                        addNucleotideDocument(setId, setName, regionName, (NucleotideSequenceDocument)doc);
                    }
                }
            }
        }
    }

    /**
     * Flushes the last set, then, outside a distribution, asserts that no set ID was flushed
     * twice; a repeat means rows of one set were interleaved with another set's rows, which breaks
     * the ordering the flush relies on.
     */
    @Override
    public void finish() {
        flushCurrentGroups();
        assert PrivateApiUtilities.isRunningFromADistribution() || registeredSetIds.size() == new HashSet<>(registeredSetIds).size();
    }

    private boolean isNewSet(String setId) {
        return currentSetId == null || !currentSetId.equals(setId);
    }

    /**
     * Emits one document per region name for each alphabet, named after the set and the region.
     * For example, set 'S' with amino acid groups VH (two sequences) and VL (one sequence) adds a
     * list named 'S - VH' and a single sequence named 'S - VL'.
     */
    private void flushCurrentGroups() {
        if(currentSetId == null) return;

        if (!aminoAcidGroups.isEmpty()) {
            for (Map.Entry<String, List<AminoAcidSequenceDocument>> entry : aminoAcidGroups.entrySet()) {
                var sequences = entry.getValue();
                if (sequences.size() == 1) {
                    // A lone sequence is renamed and added on its own rather than wrapped in a
                    // list; the cast requires it to be a DefaultAminoAcidSequence.
                    DefaultAminoAcidSequence sequence = (DefaultAminoAcidSequence) sequences.getFirst();
                    sequence.setName(currentSetName + " - " + entry.getKey());
                    // Import details are read from the renamed sequence and applied to its
                    // annotated wrapper; the list branch below does not do this.
                    ImportRequestBuilder importRequestBuilder = ImportRequestBuilder.fromSequence(sequence);
                    AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    importRequestBuilder.applyTo(annotatedDoc);
                    callback.add(annotatedDoc, Collections.emptyMap());
                }
                else{
                    AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forAminoAcidSequences(sequences));
                    annotatedDoc.setName(currentSetName + " - " + entry.getKey());
                    callback.add(annotatedDoc, Collections.emptyMap());
                }
            }
        }
        if (!nucleotideGroups.isEmpty()) {
            for (Map.Entry<String, List<NucleotideSequenceDocument>> entry : nucleotideGroups.entrySet()) {
                var sequences = entry.getValue();
                if (sequences.size() == 1) {
                    DefaultNucleotideSequence sequence = (DefaultNucleotideSequence) sequences.getFirst();
                    sequence.setName(currentSetName + " - " + entry.getKey());
                    ImportRequestBuilder importRequestBuilder = ImportRequestBuilder.fromSequence(sequence);
                    AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    importRequestBuilder.applyTo(annotatedDoc);
                    callback.add(annotatedDoc, Collections.emptyMap());
                }
                else {
                    AnnotatedPluginDocument annotatedDoc = DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forNucleotideSequences(sequences));
                    annotatedDoc.setName(currentSetName + " - " + entry.getKey());
                    callback.add(annotatedDoc, Collections.emptyMap());
                }
            }
        }

        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            registeredSetIds.add(currentSetId);
        }
        // Reset so the next added document opens a new set, and clear the groups so none of them
        // leak into it.
        currentSetId = null;
        currentSetName = null;
        aminoAcidGroups.clear();
        nucleotideGroups.clear();
    }

    /**
     * The set check runs before the document is added, so a set change seen on an amino acid row
     * also flushes the previous set's nucleotide groups.
     */
    private void addAminoAcidDocument(String setId, String setName, String regionName, AminoAcidSequenceDocument doc) {
        if(isNewSet(setId)) {
            flushCurrentGroups();
            currentSetId = setId;
            currentSetName = setName;
        }

        // computeIfAbsent creates the region's list on its first document; later documents with
        // the same region name join that list.
        aminoAcidGroups.computeIfAbsent(regionName, key -> new ArrayList<>()).add(doc);
    }

    private void addNucleotideDocument(String setId, String setName, String regionName, NucleotideSequenceDocument doc) {
        if(isNewSet(setId)) {
            flushCurrentGroups();
            currentSetId = setId;
            currentSetName = setName;
        }

        nucleotideGroups.computeIfAbsent(regionName, key -> new ArrayList<>()).add(doc);
    }
}
