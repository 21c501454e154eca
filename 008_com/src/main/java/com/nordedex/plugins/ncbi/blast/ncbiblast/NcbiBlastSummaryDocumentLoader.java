/*
 * Picks how NCBI BLAST result XML for a given BLAST program is turned into hit documents.
 * getBlastElementHandler inspects the query document's sequence: a short string containing a
 * digit, '.' or '_' is treated as an accession or gi number and handled by a wrapper that forwards
 * every call to a BlastImportElementHandler. Any other query gets an inline handler that builds
 * one NcbiBlastHitDocument per hit against the query sequence, optionally adding annotations to
 * each. The program given at construction is passed to both kinds of handler.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastServiceElementHandler;
import com.nordedex.plugins.ncbi.blast.BlastSummaryDocumentLoader;
import com.nordedex.plugins.ncbi.blast.BugAtNcbisEndException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport.BlastImportElementHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.XmlRetriever;

import java.util.List;

import org.jdom.Element;

public class NcbiBlastSummaryDocumentLoader extends BlastSummaryDocumentLoader {
    private final BlastProgram program;

    /**
     * Uses XmlRetriever.remoteRetriever; the public constructor lets callers supply a different
     * retriever.
     */
    NcbiBlastSummaryDocumentLoader(BlastProgram program) {
        this(program, XmlRetriever.remoteRetriever);
    }

    public NcbiBlastSummaryDocumentLoader(BlastProgram program, XmlRetriever remoteRetriever) {
        super(3, remoteRetriever, "download");
        this.program = program;
    }

    @Override
    public String getIOExceptionMessage(String blastId) {
        return "Failed to connect to NCBI server";
    }

    /**
     * Returns false for null or anything longer than 15 characters; otherwise true as soon as one
     * character is a digit, '.' or '_'. For example "AB123456" is true through '1', "ACGTACGT" is
     * false, and a 20-digit string is false on length alone.
     */
    static boolean isGidNumberOrAccession(String blastSearchQuery) {
        if(blastSearchQuery == null || blastSearchQuery.length() > 15) {
            return false;
        }
        String testString = "0123456789._";
        for (char curChar : blastSearchQuery.toCharArray()) {
            if (testString.indexOf(curChar) >= 0) {
                return true;
            }
        }
        return false;
    }



    BlastServiceElementHandler getBlastElementHandler(RetrieveCallback selectedCallback, int selectedResultIndex, final AnnotatedPluginDocument queryDocumentAnnotated, final String blastDatabaseName, int annotationCutoff, final boolean getHitAnnos) throws DatabaseServiceException {
        // Uses the document overload, which tests the query's sequence string, so a short sequence
        // holding a digit takes the accession path.
        if (isGidNumberOrAccession(queryDocumentAnnotated)) {
            return new BlastServiceAccessionElementHandler(selectedCallback, blastDatabaseName, annotationCutoff, selectedResultIndex);
        }
        return new BlastServiceElementHandler(selectedCallback, selectedResultIndex, annotationCutoff, "Download") {
            // Created for each handler and used only when getHitAnnos is true.
            AnnotationAndFieldAddingCallback annotationAndFieldAddingCallback = new AnnotationAndFieldAddingCallback();

            // Resolved when the handler is constructed, so an unavailable query document throws
            // DatabaseServiceException from getBlastElementHandler itself rather than during hit
            // parsing.
            SequenceDocument sequenceDocument = (SequenceDocument)queryDocumentAnnotated.getDocumentOrThrow(DatabaseServiceException.class);

            @Override
            public AbstractBlastHitDocument createDocument(Element hitElement, int databaseRecords, int iterationNumber) throws BugAtNcbisEndException {
                NcbiBlastHitDocument doc = new NcbiBlastHitDocument(hitElement, queryDocumentAnnotated, sequenceDocument, blastDatabaseName, databaseRecords, program, iterationNumber);
                // Annotations are added before the document is returned, so the caller receives it
                // already filled in.
                if (getHitAnnos) {
                    annotationAndFieldAddingCallback.retrieveDocument(doc);
                }
                return doc;
            }
        };
    }


    //handles queries that are accession or gi numbers by delegating to a BlastImportElementHandler
    private class BlastServiceAccessionElementHandler extends BlastServiceElementHandler {

        /**
         * Built in the constructor; the three overrides below forward to it, so element selection,
         * element handling and document creation on this path all come from the import handler.
         */
        private final BlastImportElementHandler importElementHandler;

        public BlastServiceAccessionElementHandler(RetrieveCallback selectedCallback, String blastDatabaseName, int annotationCutoff, int selectedResultIndex) throws DatabaseServiceException {
            super(selectedCallback, annotationCutoff, selectedResultIndex, "Download");
            importElementHandler = new BlastImportElementHandler(selectedCallback, blastDatabaseName, program);
        }

        @Override
        protected List<String> elementsToHandle() {
            return importElementHandler.elementsToHandle();
        }

        @Override
        public void handleElement(Element element) {
            importElementHandler.handleElement(element);
        }

        @Override
        public AbstractBlastHitDocument createDocument(Element hitElement, int hit, int i) throws BugAtNcbisEndException {
            return importElementHandler.createDocument(hitElement, hit, i);
        }
    }

    private static boolean isGidNumberOrAccession(AnnotatedPluginDocument queryDocument) {
        SequenceDocument sequenceDocument = (SequenceDocument) queryDocument.getDocumentOrNull();
        // A document that cannot be loaded counts as not an accession, sending the query down the
        // ordinary sequence path.
        if(sequenceDocument == null) {
            return false;
        }
        return isGidNumberOrAccession(sequenceDocument.getSequenceString());
    }
}
