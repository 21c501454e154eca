/*
 * Builds reverse-complemented copies of single nucleotide sequences, sequence lists and nucleotide
 * alignments, giving one new document per handled input. Each branch calls
 * SequenceExtractionUtilities to do the reversal and then names the result "Reverse Complement of"
 * plus the source name. Inputs of any other kind, and alignments whose first sequence is not
 * nucleotide, are skipped without error, so the output can be shorter than the input or empty.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Generates a reverse complement of each sequence
 */
public class ReverseComplementOperation {
    private static Class getPluginClass() {
        return ReverseComplementOperation.class;
    }

    public static List<AnnotatedPluginDocument> reverseComplement(final List<AnnotatedPluginDocument> documents, Options options, ProgressListener progressListener) throws DocumentOperationException {
        List<AnnotatedPluginDocument> newDocuments = new ArrayList<AnnotatedPluginDocument>();

        for (AnnotatedPluginDocument annotatedDoc : documents) {
            PluginDocument doc = annotatedDoc.getDocument();

            // Only nucleotide sequences enter this branch. An amino-acid sequence document falls
            // through to the checks below.
            if (doc instanceof NucleotideSequenceDocument) {
                // a single nucleotide sequence
                NucleotideSequenceDocument sequence = (NucleotideSequenceDocument)doc;
                DefaultSequenceDocument rc = SequenceExtractionUtilities.reverseComplement(sequence);
                rc.setName("Reverse Complement of " + sequence.getName());
                newDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(rc));
            }
            else if (doc instanceof SequenceListDocument) {
                // a list of sequences
                SequenceListDocument seqList = (SequenceListDocument)doc;

                List<DefaultSequenceDocument> newSequences = new ArrayList<DefaultSequenceDocument>();

                // get the reverse complements for each nucleotide sequence in the list
                for (NucleotideSequenceDocument sequence : seqList.getNucleotideSequences()) {
                    DefaultSequenceDocument rc = SequenceExtractionUtilities.reverseComplement(sequence);
                    rc.setName("Reverse Complement of " + sequence.getName());
                    newSequences.add(rc);
                }

                // ProgressListener.EMPTY is passed, so building the list reports nothing to the
                // caller's listener.
                DefaultSequenceListDocument newSeqList = DefaultSequenceListDocument.forBothSequenceTypes(newSequences, ProgressListener.EMPTY);
                newDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(newSeqList));
            }
            else if (doc instanceof SequenceAlignmentDocument) {
                // an entire alignment document
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc;
                // The alphabet is judged from the first sequence alone. An alignment whose first
                // sequence is not nucleotide adds nothing to the output.
                if (alignment.getSequence(0) instanceof NucleotideSequenceDocument) {
                    SequenceAlignmentDocument rc = SequenceExtractionUtilities.reverseComplement(alignment);
                    AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(rc);
                    // Unlike the other branches, the name is set on the wrapping annotated
                    // document rather than on the reversed document itself.
                    newDoc.setName("Reverse Complement of " + alignment.getName());
                    newDocuments.add(newDoc);
                }
            }
        }

        // Output order follows input order, with skipped inputs simply absent.
        return newDocuments;
    }
}
