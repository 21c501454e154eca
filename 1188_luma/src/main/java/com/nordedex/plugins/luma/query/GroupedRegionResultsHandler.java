/*
 * Decodes each row's sequence JSON into documents tagged with set, region, material and protein
 * ids, and drops rows that fail to decode and sequences the ResultErrorReporter rejects. It
 * buffers the remaining sequences per region name within the current set. When the set id changes,
 * and again in finish, every region buffer of the previous set is emitted: a lone sequence goes
 * out as the sequence document itself with its metadata applied, and several go out as one list
 * document. Insertion-ordered maps emit protein groups first, then nucleotide groups, each in
 * first-seen order. As with AbstractResultHandler, a set's rows must arrive together.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.luma.LumaDocumentMetadata;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.models.Regions;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result handler for grouped region fetches.
 * Groups sequences by set and region name, emitting one document per region group
 * (named "&lt;set name&gt; - &lt;region name&gt;").
 */
public class GroupedRegionResultsHandler implements ResultHandler<SequenceSetsRegionResults> {
    private String currentSetId;
    private String currentSetName;
    /**
     * Keyed by region name. A name present in both maps yields two documents with the same name,
     * one per alphabet.
     */
    private final Map<String, SearchResultBuffer<AminoAcidSequenceDocument>>    aminoAcidBuffers    = new LinkedHashMap<>();
    private final Map<String, SearchResultBuffer<NucleotideSequenceDocument>>   nucleotideBuffers   = new LinkedHashMap<>();
    private final ResultErrorReporter resultFilter;
    private final RetrieveCallback callback;
    /**
     * Outside a distribution, this records each flushed set id for the duplicate assertion in
     * finish. Otherwise it is null, and every use is guarded by the same check.
     */
    private List<String> flushedSetIds;

    public GroupedRegionResultsHandler(RetrieveCallback callback, ImportOptions options) {
        this.resultFilter = new ResultErrorReporter(options);
        this.callback = callback;
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            flushedSetIds = new ArrayList<>();
        }
    }

    @Override
    public void handleResults(SqlQueryResult<? extends SequenceSetsRegionResults> queryResult) throws IOException {
        // An empty page leaves the open set untouched, so its buffers keep filling from the next
        // page.
        if (queryResult.getData().isEmpty()) {
            return;
        }

        for (SequenceSetsRegionResults regionResults : queryResult.getData()) {
            String setId = regionResults.setId;
            Regions regions = regionResults.regions;
            String regionName = regions.regionName;

            String setName = regionResults.setName;
            String regionId = regions.regionId;
            var json = regions.sequenceJson;
            var proteinIds = regions.proteinIds;
            var declaredType = regions.sequenceType;
            var primaryMaterialId = regions.primaryMaterialId;

            // The same metadata is handed to importSequenceJson for every sequence decoded from
            // this row.
            var metadata = new LumaDocumentMetadata()
                    .withRegionId(regionId)
                    .withSetId(setId)
                    .withProteinIds(proteinIds)
                    .withMaterialId(primaryMaterialId)
                    .withSetName(setName);

            List<SequenceDocument> sequenceDocuments;
            try {
                sequenceDocuments = LumaUtils.importSequenceJson(json, metadata);
            } catch (DocumentImportException e) {
                // A row whose JSON cannot be decoded is reported and skipped, so the rest of the
                // page is still processed.
                resultFilter.reportInvalidJson(setName, primaryMaterialId, regionId, e);
                continue;
            }
            for (SequenceDocument sequenceDocument : sequenceDocuments) {
                LumaUtils.setPrimaryRegion(sequenceDocument, regionName, primaryMaterialId);
                // A sequence must pass both the declared-type check and isValid before it is
                // buffered. A rejected sequence is dropped, and the loop moves on to the next one.
                if (resultFilter.checkDeclaredType(sequenceDocument, declaredType, regionId)) {
                    continue;
                }
                if (!resultFilter.isValid(sequenceDocument)) {
                    continue;
                }
                // Any document that is not an amino acid sequence takes the nucleotide path, where
                // the cast requires it to be a NucleotideSequenceDocument.
                if (sequenceDocument instanceof AminoAcidSequenceDocument) {
                    addAminoAcidSequence(setId, setName, regionName, (AminoAcidSequenceDocument) sequenceDocument);
                } else {
                    addNucleotideSequence(setId, setName, regionName, (NucleotideSequenceDocument) sequenceDocument);
                }
            }
        }
    }

    @Override
    public void finish() {
        try {
            flush();
        } catch (IOException e) {
            // finish declares no checked exceptions, so a write failure is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        // Outside a distribution, each set must be flushed only once
        assert PrivateApiUtilities.isRunningFromADistribution() || flushedSetIds.size() == new HashSet<>(flushedSetIds).size();
    }

    private boolean isNewSet(String setId) {
        return currentSetId == null || !currentSetId.equals(setId);
    }

    private void flush() throws IOException {
        if (currentSetId == null) {
            return;
        }
        // For a given set, protein groups are emitted before nucleotide groups.
        flushBuffers(aminoAcidBuffers);
        flushBuffers(nucleotideBuffers);
        if (!PrivateApiUtilities.isRunningFromADistribution()) {
            flushedSetIds.add(currentSetId);
        }

        currentSetId = null;
        currentSetName = null;
        // The maps are final, so they are cleared rather than replaced; their buffers are
        // discarded with them.
        aminoAcidBuffers.clear();
        nucleotideBuffers.clear();
    }

    private void flushBuffers(Map<String, ? extends SearchResultBuffer<?>> buffers) throws IOException {
        for (Map.Entry<String, ? extends SearchResultBuffer<?>> entry : buffers.entrySet()) {
            // Example: set "Panel A" and region "CDR3" give "Panel A - CDR3". currentSetName is
            // still available here because flush resets it only after both flushBuffers calls.
            String key = currentSetName + " - " + entry.getKey();
            // getSingleDocument is non-null only while the buffer holds exactly one sequence. From
            // the second add onward, SearchResultBuffer moves everything into its on-disk builder
            // and clears the single slot.
            SequenceDocument sequenceDocument = ((SearchResultBuffer<?>) entry.getValue()).getSingleDocument();
            if (sequenceDocument != null) {
                // A single sequence is added as a document of its own, carrying its metadata
                DefaultSequenceDocument document = (DefaultSequenceDocument) sequenceDocument;
                document.setName(key);
                // Metadata is read from the sequence before wrapping and then applied to the new
                // annotated document.
                LumaDocumentMetadata metadata = LumaDocumentMetadata.fromDocument(document);
                AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
                metadata.applyTo(annotatedDocument);
                callback.add(annotatedDocument, Collections.emptyMap());
            } else {
                // Two or more sequences become one list document, and no LumaDocumentMetadata is
                // applied to it.
                AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(((SearchResultBuffer<?>) entry.getValue()).toResultDocument());
                document.setName(key);
                callback.add(document, Collections.emptyMap());
            }
        }
    }

    private void addAminoAcidSequence(String setId, String setName, String regionName, AminoAcidSequenceDocument doc) throws IOException {
        if (isNewSet(setId)) {
            flush();
            this.currentSetId = setId;
            this.currentSetName = setName;
        }
        // The region group is created on the first sequence with that name in the current set and
        // fills in arrival order.
        aminoAcidBuffers.computeIfAbsent(regionName, ignore -> new SearchResultBuffer<>(SequenceDocument.Alphabet.PROTEIN)).addDocument(doc);
    }

    private void addNucleotideSequence(String setId, String setName, String regionName, NucleotideSequenceDocument doc) throws IOException {
        if (isNewSet(setId)) {
            flush();
            this.currentSetId = setId;
            this.currentSetName = setName;
        }
        nucleotideBuffers.computeIfAbsent(regionName, ignore -> new SearchResultBuffer<>(SequenceDocument.Alphabet.NUCLEOTIDE)).addDocument(doc);
    }
}
