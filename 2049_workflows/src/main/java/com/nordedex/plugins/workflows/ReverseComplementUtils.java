/*
 * Builds reverse-complemented versions of nucleotide documents. A single sequence, a sequence list
 * or a nucleotide alignment each yields one new annotated document, named with the prefix "Reverse
 * Complement of ". Documents of any other type are skipped.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class ReverseComplementUtils {

    private static Class thisClass() {
        return ReverseComplementUtils.class;
    }

    /**
     * Results keep the order of the input, one result per matching document, so the list can be
     * shorter than docs and is empty for empty input.
     */
    public static List<AnnotatedPluginDocument> reverseComplementDocuments(List<AnnotatedPluginDocument> docs, Options options, ProgressListener progressListener) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();

        for(AnnotatedPluginDocument apd : docs) {
            PluginDocument plugin = apd.getDocument();

            if(plugin instanceof NucleotideSequenceDocument) {
                NucleotideSequenceDocument seq = (NucleotideSequenceDocument)plugin;
                // The reversed sequence is a new document, and its name is set on that document
                // before it is wrapped.
                DefaultSequenceDocument oppoSeq = SequenceExtractionUtilities.reverseComplement(seq);
                oppoSeq.setName("Reverse Complement of " + seq.getName());
                results.add(DocumentUtilities.createAnnotatedPluginDocument(oppoSeq));
            } else if(plugin instanceof SequenceListDocument) {
                SequenceListDocument seqList = (SequenceListDocument)plugin;
                List<SequenceDocument> oppoSeqs = new ArrayList<SequenceDocument>();
                // Only the list's nucleotide members are reversed, and they are gathered into a
                // single new list document rather than one result per member.
                for(NucleotideSequenceDocument seq : seqList.getNucleotideSequences()) {
                    DefaultSequenceDocument oppoSeq = SequenceExtractionUtilities.reverseComplement(seq);
                    oppoSeq.setName("Reverse Complement of " + seq.getName());
                    oppoSeqs.add(oppoSeq);
                }
                results.add(DocumentUtilities.createAnnotatedPluginDocument(
                        DefaultSequenceListDocument.forBothSequenceTypes(oppoSeqs, ProgressListener.EMPTY)));
            } else if (plugin instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)plugin;
                // Whether the alignment counts as nucleotide is decided by its first sequence
                // alone; otherwise the alignment yields nothing.
                if (alignment.getSequence(0) instanceof NucleotideSequenceDocument) {
                    AnnotatedPluginDocument oppoAlignment = DocumentUtilities.createAnnotatedPluginDocument(
                            SequenceExtractionUtilities.reverseComplement(alignment));
                    // Here the name is set on the annotated wrapper, because the reversed
                    // alignment is wrapped before it is named.
                    oppoAlignment.setName("Reverse Complement of " + alignment.getName());
                    results.add(oppoAlignment);
                }
            }
        }

        return results;
    }
}
