/*
 * Runs the concatenate action. getOptions builds the options with g.a from the loaded documents.
 * performOperation reads two flags when the options are ApdConcatenationOptions and picks the
 * target document type. It then calls t.a with the inputs' alphabet, asks the ConcatenationOptions
 * object for the single result document, and wraps that result as an annotated document. The
 * selection signatures accept two or more nucleotide or protein sequences or alignments.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.common.sequenceconcatenation.ApdConcatenationOptions;
import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions;
import com.nordedex.geneious.common.sequenceconcatenation.g;
import com.nordedex.geneious.common.sequenceconcatenation.t;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

class ConcatenationOperation extends DocumentOperation{

    /**
     * SequenceUtilities.getAlphabet can return null; that case is handled further down by trying
     * NUCLEOTIDE and then PROTEIN.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] inputDocuments, final ProgressListener progress, Options options) throws DocumentOperationException {
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(inputDocuments);
        boolean makeAlignment = false;
        boolean makeCircular = false;
        DocumentType type;
        // With ApdConcatenationOptions, the value of a() becomes makeCircular and b() chooses
        // between an alignment and a sequence-list type. Any other options object gives a single
        // sequence type with both flags false.
        if (options instanceof ApdConcatenationOptions) {
            makeCircular = ((ApdConcatenationOptions)options).a();
            makeAlignment = ((ApdConcatenationOptions)options).b();
            type = makeAlignment ? DocumentType.ALIGNMENT_TYPE : DocumentType.SEQUENCE_LIST_TYPE;
        }
        else {
            type = DocumentType.SEQUENCE_TYPE;
        }
        if(alphabet == null) {
            List<AnnotatedPluginDocument> docs = Arrays.asList(inputDocuments);
            // PROTEIN is passed to t.a only when the NUCLEOTIDE call returns false.
            if(!t.a(docs, SequenceDocument.Alphabet.NUCLEOTIDE, type, makeCircular)) {
                t.a(docs, SequenceDocument.Alphabet.PROTEIN, type, makeCircular);
            }
        }
        else {
            t.a(Arrays.asList(inputDocuments), alphabet, type, makeCircular);
        }

        // This cast throws ClassCastException if the options were not built as
        // ConcatenationOptions, so this method relies on receiving the object that getOptions
        // returned.
        ConcatenationOptions concatOptions = (ConcatenationOptions)options;
        PluginDocument resultDocument = concatOptions.a(progress);
        return createAnnotatedDocuments(resultDocument);
    }

    private static boolean isAlignmentSelection(AnnotatedPluginDocument[] inputDocuments) {
        // True when the selection holds one or more documents and all of them are
        // SequenceAlignmentDocuments.
        return new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE).matches(Arrays.asList(inputDocuments));
    }

    private static boolean isSequenceListSelection(AnnotatedPluginDocument[] inputDocuments) {
        // The same test as isAlignmentSelection, but for SequenceListDocument.
        return new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE).matches(Arrays.asList(inputDocuments));
    }

    List<AnnotatedPluginDocument> createAnnotatedDocuments(PluginDocument... resultDocument) {
        // Varargs, so a single result becomes a one-element list of annotated documents.
        return DocumentUtilities.createAnnotatedPluginDocuments(Arrays.asList(resultDocument));
    }

    public GeneiousActionOptions getActionOptions() {
        // Places the action under the Tools main menu with a Concatenate toolbar button, and marks
        // it as available only in the pro edition.
        return new GeneiousActionOptions("Concatenate Sequences or Alignments...",
                "Concatenate a set of sequences or sequence alignments into a single sequence or sequence alignment.",
                null, GeneiousActionOptions.Category.None
        ).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools
        ).setProOnly(true
        ).setToolbarName("Concatenate");
    }

    public String getHelp() {
        return "<html>Use <i>Concatenate Sequences or Alignments</i> to join two or more sequences, sequence lists, or alignment documents " +
                "of the same molecule type (nucleotide or protein) into a single result sequence, list, or alignment.</html>";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Each signature requires at least two documents of one molecule type and one kind,
        // sequence or alignment.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forProteinSequences(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinAlignments(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideAlignments(2, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        // Returning true makes the host load the selected documents before getOptions receives
        // them.
        return true;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The full selection is passed to g.a together with the flag true.
        return g.a(Arrays.asList(documents), true);
    }

    static SequenceDocument[] toSequenceDocuments(AnnotatedPluginDocument[] inputDocuments) throws DocumentOperationException {
        // The output keeps the input order and length; a document whose getDocument is not a
        // SequenceDocument throws ClassCastException.
        SequenceDocument[] result = new SequenceDocument[inputDocuments.length];
        for (int i = 0; i < inputDocuments.length; i++) {
            result[i] = (SequenceDocument)inputDocuments[i].getDocument();
        }
        return result;
    }
}
