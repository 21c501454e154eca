/*
 * Collects construct-set rows. Each row's sequence JSON is parsed with the row's set, material and
 * registration IDs applied as notes, and every resulting document is grouped by set ID as a
 * nucleotide sequence.
 */
package com.nordedex.plugins.luma.retrieval;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.luma.LumaUploader;
import com.nordedex.plugins.luma.LumaUtilities;
import com.nordedex.plugins.luma.models.SequenceSetResults;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.util.List;

/**
 * Generic over the row type, so one collector serves any SequenceSetResults subtype.
 */
public class SequenceSetsRetriever<V extends SequenceSetResults> extends AbstractSequenceCollector<V> {

    public SequenceSetsRetriever(RetrieveCallback callback, String searchCriteria) {
        super(callback, searchCriteria);
    }

    @Override
    public void handleResult(SqlQueryResult<? extends V> result) {
        // An empty page adds nothing; null rows are skipped.
        if (result.getData().isEmpty()) {
            return;
        }
        for (SequenceSetResults data : result.getData()) {
            if (data == null) {
                continue;
            }

            String sequenceJson = data.getSequenceJSON();
            String materialID = data.getMaterialID();
                        String registrationID = data.getRegistrationID();
            String setId = data.getSetID();
            String setName = data.getSetName();
            addSequences(setId, setName, sequenceJson, materialID, registrationID);
        }
    }

    /**
     * Reads no type column and sets no primary region. An amino-acid document aborts the page with
     * IllegalStateException, while documents already added from earlier rows stay in their groups.
     */
    private void addSequences(String setId, String setName, String sequenceJson, String materialID, String registrationID) {
        LumaUploader uploader = new LumaUploader().withSetId(setId).withMaterialId(materialID).withRegistrationId(registrationID);
        final List<SequenceDocument> sequenceDocuments = LumaUtilities.parseSequences(sequenceJson,
                uploader);
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            if (sequenceDocument instanceof AminoAcidSequenceDocument) {
                throw new IllegalStateException("The construct returned from Luma is not a nucleotide document.");
            } else {
                addNucleotideDocument(setId, setName, (NucleotideSequenceDocument) sequenceDocument);
            }
        }
    }
}
