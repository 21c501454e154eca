/*
 * Test document operation that joins the residues of exactly two selected nucleotide sequences,
 * appends the text option, and builds two new sequence documents. Subclasses supply
 * performOperation and call concatenate. Options are either created with defaults or loaded from
 * XML. setShouldFail makes concatenate throw after both sequences are built, which lets tests
 * exercise the failure path.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

/**
 * An abstract super class for use in testing. It concatenates two sequences together and returns
 * a variety of things.
 */
abstract class TestConcatenateOperation extends DocumentOperation {
    /**
     * Appended only to the second output. With inputs ACG and TT and text A, the outputs are
     * ACGTTA and ACGTTAG.
     */
    public static final String SUFFIX = "G";
    private String uniqueId;
    /**
     * Read by concatenate and false by default, so runs succeed unless a test sets it.
     */
    private boolean shouldFail = false;

    protected TestConcatenateOperation(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Test concatenate").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    public String getHelp() {return "sorry, can't help";
    }

    /**
     * Minimum and maximum are both 2, so only a selection of exactly two nucleotide sequences
     * qualifies, matching the two indices concatenate reads.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, 2)
        };
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new TestOptions();
    }

    /**
     * The selected-document lists are not consulted; only the XML supplies the values.
     */
    public Options getOptions(Element optionsXML, List<AnnotatedPluginDocument> selectedDocuments, List<AnnotatedPluginDocument> sequencesWithActiveLinks) {
        Options options = new TestOptions();
        options.valuesFromXML(optionsXML);
        return options;
    }

    /**
     * Text defaults to A and createActiveLinks to false. The callback subclass reads
     * createActiveLinks directly through its public field.
     */
    public static class TestOptions extends Options {
        public Options.StringOption text;
        public Options.BooleanOption createActiveLinks;

        public TestOptions() {
            text = addStringOption("text", "text to append", "A");
            createActiveLinks = addBooleanOption("createActiveLinks", "Create active links", false);
        }

        public String getText() {
            return text.getValue();
        }
    }

    public void setShouldFail(boolean shouldFail) {
        this.shouldFail = shouldFail;
    }

    /**
     * Input order matters because documents[0] comes first. The empty-string prefix turns the
     * first CharSequence into a String. The options must be a TestOptions, or the cast throws
     * ClassCastException.
     */
    List<AnnotatedPluginDocument> concatenate(AnnotatedPluginDocument[] documents, Options options) throws DocumentOperationException {
        String seq1 = "" + ((SequenceDocument) documents[0].getDocument()).getCharSequence();
        String seq2 = seq1 + ((SequenceDocument) documents[1].getDocument()).getCharSequence();
        seq2 += ((TestOptions)options).getText();

        DefaultNucleotideSequence doc = new DefaultNucleotideSequence("out1", seq2);
        DefaultNucleotideSequence doc2 = new DefaultNucleotideSequence("out2", seq2 + SUFFIX);
        // The failure check comes after the outputs are built, so a failing run still reads both
        // inputs and the options first.
        if(shouldFail){
            throw new DocumentOperationException("Can't do it");
        }
        // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
        return Arrays.asList(
                DocumentUtilities.createAnnotatedPluginDocument(doc),
                DocumentUtilities.createAnnotatedPluginDocument(doc2)
        );
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }
}
