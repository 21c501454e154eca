package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Helpers for naming alignments made from other documents.
 */
public class SequenceAlignmentUtilities {

    private SequenceAlignmentUtilities() {
    }

    /**
     * @return the name to build a new alignment's name on: the name of the alignment or sequence list it was made from
     */
    public static String getAlignmentName(AnnotatedPluginDocument document) {
        return document.getName();
    }

    /**
     * Checks that documents to be aligned together can be: no document is given twice and no two of their
     * sequences (the sequences of alignments and sequence lists included) share a name.
     *
     * @throws DocumentOperationException naming the repeated document or sequence name
     */
    public static void checkForDuplicateNamesAndDocuments(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        Set<AnnotatedPluginDocument> seenDocuments = Collections.newSetFromMap(new IdentityHashMap<AnnotatedPluginDocument, Boolean>());
        Set<String> names = new HashSet<String>();
        for (AnnotatedPluginDocument document : documents) {
            if (!seenDocuments.add(document)) {
                throw new DocumentOperationException("The document \"" + document.getName() + "\" is selected more than once.");
            }
            for (SequenceDocument sequence : getSequences(document.getDocument())) {
                if (!names.add(sequence.getName())) {
                    throw new DocumentOperationException("More than one sequence is named \"" + sequence.getName() + "\". Please rename the sequences so that each has a different name.");
                }
            }
        }
    }

    private static List<SequenceDocument> getSequences(PluginDocument document) {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        if (document instanceof SequenceAlignmentDocument) {
            sequences.addAll(((SequenceAlignmentDocument) document).getSequences());
        } else if (document instanceof SequenceListDocument) {
            sequences.addAll(((SequenceListDocument) document).getNucleotideSequences());
            sequences.addAll(((SequenceListDocument) document).getAminoAcidSequences());
        } else if (document instanceof SequenceDocument) {
            sequences.add((SequenceDocument) document);
        }
        return sequences;
    }
}
