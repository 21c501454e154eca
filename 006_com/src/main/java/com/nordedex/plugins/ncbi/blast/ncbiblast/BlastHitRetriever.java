/*
 * Builds the retrievers that turn a BLAST result into hit documents for one search.
 * createDownloadRetriever picks one of two paths. When the search document's sequence string looks
 * like a short identifier, a SummaryHitRetriever hands hit XPaths, element handling and hit
 * creation to a BlastSummaryRetriever. Otherwise an anonymous HitCollectingRetriever builds one
 * NcbiBlastHitDocument per hit element. Both paths carry the BlastProgram given at construction,
 * and the second path can fetch annotations for each hit as it is created.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AbstractRetrievalLoop;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BugAtNcbisEndException;
import com.nordedex.plugins.ncbi.blast.HitCollectingRetriever;
import com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport.BlastSummaryRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomRetriever;

import java.util.List;

import org.jdom.Element;

public class BlastHitRetriever extends AbstractRetrievalLoop {
    private final BlastProgram program;

    /**
     * Package-level shortcut that uses JdomRetriever.ncbiRetriever as the retriever.
     */
    BlastHitRetriever(BlastProgram program) {
        this(program, JdomRetriever.ncbiRetriever);
    }

    public BlastHitRetriever(BlastProgram program, JdomRetriever retriever) {
        super(3, retriever, "download");
        this.program = program;
    }

    @Override
    public String buildQuery(String rid) {
        return "Failed to connect to NCBI server";
    }

    /**
     * Returns true only for a non-null string of at most 15 characters that contains a digit, '.'
     * or '_'. For example, "XY_123.1" (8 characters, has '_') gives true and "ACGTACGT" gives
     * false. Any 16-character string gives false, even if it is all digits.
     */
    static boolean containsNumericOrSeparator(String id) {
        // Length is checked before scanning, so a long sequence string returns false without any
        // character test.
        if(id == null || id.length() > 15) {
            return false;
        }

        //CHECKSTYLE:OFF
        String numbersAndSep = "0123456789._";
        //CHECKSTYLE:ON

        for(char c : id.toCharArray()) {
            if(numbersAndSep.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    HitCollectingRetriever createDownloadRetriever(
            RetrieveCallback callback, int selectedHit, AnnotatedPluginDocument searchDocument,
            String rid, int resultCount, boolean getAnnos) throws DatabaseServiceException {
        // The choice rests only on the sequence text of the search document, as tested by
        // hasIdentifierSequence.
        if(hasIdentifierSequence(searchDocument)) {
            return new SummaryHitRetriever(callback,  rid, resultCount, selectedHit, searchDocument);

        }
        // Each retriever made here owns one HitAnnotationCallback and reuses it for every hit it
        // creates; retrieveAnnotations is synchronized because that callback keeps the current hit
        // in a field.
        return new HitCollectingRetriever(callback, selectedHit, resultCount, "Download", searchDocument) {
            HitAnnotationCallback annotationCallback = new HitAnnotationCallback();
            @Override
            public AbstractBlastHitDocument createHitDocument(
                Element hitElement, int selectedHit, int hitNumber
            ) throws BugAtNcbisEndException {
                NcbiBlastHitDocument hit = new NcbiBlastHitDocument(hitElement, searchDocument, sequence,
                        rid, selectedHit, BlastHitRetriever.this.program, hitNumber);
                // Annotation fetching runs inside createHitDocument, so when getAnnos is set each
                // hit waits for its own lookup before it is returned.
                if(getAnnos) {
                    annotationCallback.retrieveAnnotations(hit);
                }
                return hit;
            }
        };
    }

    /**
     * Gives false when the document has no loaded contents; otherwise the contents must be a
     * SequenceDocument, or the cast throws ClassCastException.
     */
    private static boolean hasIdentifierSequence(AnnotatedPluginDocument doc) {
        SequenceDocument sequence = (SequenceDocument)doc.getDocumentOrNull();
        if(sequence == null) {
            return false;
        }
        return containsNumericOrSeparator(sequence.getSequenceString());
    }

    /**
     * Its three hooks all forward to one BlastSummaryRetriever built with the same callback,
     * request id and program, so hits are parsed and built by that importer instead of as
     * NcbiBlastHitDocument.
     */
    private class SummaryHitRetriever extends HitCollectingRetriever {
        private final BlastSummaryRetriever summaryImporter;

        public SummaryHitRetriever(
                RetrieveCallback callback, String rid, int selectedHit,
                int resultCount, AnnotatedPluginDocument searchDocument
        ) throws DatabaseServiceException {
            super(callback, selectedHit, resultCount, "Download", searchDocument);
            summaryImporter = new BlastSummaryRetriever(callback, rid, BlastHitRetriever.this.program);
        }

        @Override
        protected List<String> getHitXPaths() {
            return summaryImporter.getHitXPaths();
        }

        @Override
        public void handleElement(Element toHandle) {
            summaryImporter.handleElement(toHandle);
        }

        @Override
        public AbstractBlastHitDocument createHitDocument(
            Element hitElement, int selectedHit, int hitNumber
        ) throws BugAtNcbisEndException {
            return summaryImporter.createHitDocument(hitElement, selectedHit, hitNumber);
        }
    }
}
