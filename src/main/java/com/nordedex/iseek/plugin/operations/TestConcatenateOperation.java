/*
 * Abstract test operation that accepts exactly two nucleotide sequences and produces two new
 * sequences from their concatenation plus a text option. Subclasses supply the unique id through
 * the constructor. setShouldFail makes concatenateDocuments throw instead of returning results,
 * which lets failure handling be exercised. TestOptions carries the appended text and can be
 * rebuilt from saved XML.
 */
package com.nordedex.iseek.plugin.operations;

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

public abstract class TestConcatenateOperation extends DocumentOperation {
    public static final String extraBase = "G";
    protected TestConcatenateOperation(String id) {
        this.uniqueId = id;
    }

    private String uniqueId;

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Test concatenate").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    @Override
    public String getHelp() {
        return "sorry, can't help";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A minimum and maximum of 2 mean the operation is offered only when exactly two
        // nucleotide sequence documents are selected.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, 2)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new TestOptions();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new TestOptions();
    }

    @Override
    public Options getOptions(Element optionsElement, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParentDocuments) {
        Options options = new TestOptions();
        // Starts from a fresh TestOptions and then loads the saved values from the XML element
        // into it.
        options.valuesFromXML(optionsElement);
        return options;
    }

    private boolean shouldFail = false;
    public void setShouldFail(boolean shouldFail) {
        this.shouldFail = shouldFail;
    }


    /**
     * Joins the residues of the first input, then the second, then the option text. For example,
     * AC and GT with the default text A give out1 = ACGTA and out2 = ACGTAG. Only the first two
     * inputs are read. The failure check runs after both sequences are built, so a failing run
     * still reads and casts its inputs.
     */
    List<AnnotatedPluginDocument> concatenateDocuments(AnnotatedPluginDocument[] inputDocuments, Options options) throws DocumentOperationException {
        String s = "" + ((SequenceDocument)inputDocuments[0].getDocument()).getCharSequence();
        s += ((SequenceDocument)inputDocuments[1].getDocument()).getCharSequence();

        String text = ((TestOptions)options).getText();
        s += text;

        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence("out1", s);
        DefaultNucleotideSequence sequence2 = new DefaultNucleotideSequence("out2", s + extraBase);
        if(shouldFail) {
            throw new DocumentOperationException("Can't do it");
        }
        return Arrays.asList(DocumentUtilities.createAnnotatedPluginDocument(sequence), DocumentUtilities.createAnnotatedPluginDocument(sequence2));
    }

    public static class TestOptions extends Options {
        /**
         * The default text A is what concatenateDocuments appends when the user leaves the option
         * unchanged.
         */
        public StringOption textOption = this.addStringOption("text", "text to append", "A");
        public BooleanOption createActiveLinksOption = this.addBooleanOption("createActiveLinks", "Create active links", false);

        public TestOptions() {
        }

        public String getText() {
            return textOption.getValue();
        }
    }

    @Override
    public String getUniqueId() { return uniqueId;}
}
