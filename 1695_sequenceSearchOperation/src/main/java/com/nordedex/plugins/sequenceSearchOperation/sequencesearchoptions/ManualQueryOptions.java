/*
 * Options panel for typing a search query by hand, as raw residues or FASTA text, with an alphabet
 * chooser and an optional subrange. Each change of the query text reruns a detector that parses
 * the text non-interactively, sets the alphabet from the first parsed sequence and passes the text
 * length to the subsequence options. getQueryDocuments turns the text into documents: FASTA text
 * goes to parseFastaQuery. Otherwise whitespace and '-' are removed, the type is guessed or taken
 * from the chooser, invalid residues are handled by validateQuery, and the cleaned text is written
 * back into the field. getDisplayName builds a short label from the same text.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceSearchOperation.SequenceSearchUtilities;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jebl.evolution.io.FastaImporter;
import jebl.evolution.io.IllegalCharacterPolicy;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;

import org.virion.jam.util.SimpleListener;

public class ManualQueryOptions extends Options {
    /**
     * Created by the field initializer, before the constructor body, so the constructor can
     * configure it and attach the detector.
     */
    private final MultipleLineStringOption queryOption = addMultipleLineStringOption("manuallySpecifiedQuery", "", "", 6, true);
    private final ComboBoxOption<SequenceTypeOptionValue> alphabetOption;
    private final SubsequenceOptions subsequenceOptions;

    public ManualQueryOptions() {
        queryOption.setFillHorizontalSpace(true);
        queryOption.setRestoreDefaultApplies(false);
        queryOption.setValue("");

        List<SequenceTypeOptionValue> alphabetOptionValues = SequenceTypeOptionValue.allValues();
        // The first of SequenceTypeOptionValue.allValues() is the initial alphabet until the
        // detector overrides it.
        alphabetOption = addComboBoxOption("queryAlphabet", "", alphabetOptionValues, alphabetOptionValues.get(0));
        alphabetOption.setRestoreDefaultApplies(false);

        subsequenceOptions = new SubsequenceOptions();

        SimpleListener alphabetDetector = new SimpleListener() {
            @Override
            public void objectChanged() {
                try {
                    // Parses without user interaction. A first sequence of nucleotide alphabet
                    // selects NUCLEOTIDE and any other alphabet selects AMINO_ACID; on a parse
                    // failure the current alphabet is kept.
                    final SequenceTypeOptionValue alphabet = SequenceUtilities.getAlphabet((SequenceDocument)getQueryDocuments(false).get(0).getDocument()) == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceTypeOptionValue.NUCLEOTIDE : SequenceTypeOptionValue.AMINO_ACID;
                    alphabetOption.setValue(alphabet);
                } catch (DocumentOperationException e) {
                    //  do not set the alphabet
                }

                // Passes the raw, untrimmed text length, so the subrange limits follow every edit.
                subsequenceOptions.setQueryLength(queryOption.getValue().length());
            }
        };
        queryOption.addChangeListener(alphabetDetector);
        // Run once at construction so the alphabet and query length start out matching the empty
        // text.
        alphabetDetector.objectChanged();

        addChildOptions("subsequence", null, null, subsequenceOptions);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.addComponent(queryOption.getComponent(), true);

        Box restrictionOptionsPanel = new Box(BoxLayout.LINE_AXIS);
        restrictionOptionsPanel.add(subsequenceOptions.getPanel());
        restrictionOptionsPanel.add(alphabetOption.getComponent());
        optionsPanel.addComponent(restrictionOptionsPanel, true);

        return optionsPanel;
    }

    public MultipleLineStringOption getQueryOption() {
        return queryOption;
    }

    void addQueryChangeListener(SimpleListener listener) {
        queryOption.addChangeListener(listener);

    }

    void addAlphabetChangeListener(SimpleListener queryListener) {
        alphabetOption.addChangeListener(queryListener);
    }

    String getTrimmedQuery() {
        return queryOption.getValue().trim();
    }

    /**
     * Example: ">seq1 description\nACGT" drops '>' and cuts at the later of the first newline
     * (index 16) and first space (index 4), giving "seq1 description". That is over 10 characters,
     * so it becomes "seq1 descr...".
     */
    public String getDisplayName() {
        String query = queryOption.getValue().trim();
        int maxNameLength = 10;

        if(query.startsWith(">") && query.length() > 1) {
            query = query.substring(1);
            int newlineIndex = Math.max(query.indexOf('\n'), query.indexOf(' '));
            // A FASTA header with no space or newline and under 10 characters is kept whole; a
            // longer one is cut to 10 characters here.
            if(newlineIndex == -1 && query.length() < maxNameLength) {
                //  don't change anything
            }
            else if(newlineIndex != -1) {
                query = query.substring(0, newlineIndex);
            }
            else {
                query = query.substring(0, maxNameLength);
            }
        }
        
        // Question marks become the alphabet's maximal ambiguity symbol before truncation.
        query = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(alphabetOption.getValue().getSequenceType(), query);

        if(query.length() > maxNameLength) {
            query = query.substring(0, maxNameLength) + "...";
        }
        // The range description is appended after truncation, so it is never cut off.
        if(subsequenceOptions.isRestricted()) {
            query += SequenceSearchUtilities.describeRange(subsequenceOptions.getInterval(), alphabetOption.getValue().getQueryType());
        }
        return query;
    }

    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return alphabetOption.getValue().getQueryType();
    }

    /**
     * Interactive calls read the type from the alphabet chooser and may show dialogs.
     * Non-interactive calls pass a null type, so it is guessed, and FASTA is imported with no
     * required alphabet.
     */
    public List<AnnotatedPluginDocument> getQueryDocuments(boolean isInteractive) throws DocumentOperationException {
        SequenceType sequenceType = isInteractive ?
                alphabetOption.getValue().getSequenceType() : null;
        String trimmedQueryText = getTrimmedQuery();
        // Any '>' anywhere in the text sends it to the FASTA parser, not only one at the start.
        if(trimmedQueryText.contains(">")) {
            return parseFastaQuery(trimmedQueryText, isInteractive, sequenceType);
        }

        // Example: "AC GT-\nA" becomes "ACGTA" before its type is guessed and its residues are
        // checked.
        String queryToValidate = trimmedQueryText.replaceAll("\\s", "").replace("-", "");
        if (sequenceType == null) {
            sequenceType = Utils.guessSequenceType(queryToValidate);
            if (sequenceType == null) {
                throw new DocumentOperationException(
                        "Failed to read query sequence, it contains characters that are not valid " +
                        "amino acids or nucleotides"
                );
            }
        }
        String validatedQuery = validateQuery(isInteractive, sequenceType, queryToValidate);
        // Writes the cleaned text back, so the field shows what was actually searched, including
        // residues stripped by validateQuery.
        queryOption.setValue(validatedQuery);

        // NUCLEOTIDE builds a nucleotide sequence; any other type builds an amino-acid sequence.
        SequenceDocument queryDocument = sequenceType == SequenceType.NUCLEOTIDE ?
                new DefaultNucleotideSequence("Query", "A query sequence entered manually", validatedQuery, new Date()) :
                new DefaultAminoAcidSequence("Query", "A query sequence entered manually", validatedQuery, new Date());

        AnnotatedPluginDocument queryAnnotatedDocument;
        // With a restricted subrange, the returned document is the extraction of that interval,
        // not the whole sequence.
        if(subsequenceOptions.isRestricted()) {
            queryAnnotatedDocument = SequenceSearchUtilities.createExtractionDocument(queryDocument, SequenceSearchUtilities.extractSequenceIntervals(queryDocument, new Interval[]{subsequenceOptions.getInterval()}), subsequenceOptions.getInterval());
        } else {
            queryAnnotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(queryDocument);
        }

        return Collections.singletonList(queryAnnotatedDocument);
    }

    /**
     * Returns the text unchanged when every residue is valid. Otherwise interactive calls offer to
     * strip invalid residues and throw Canceled on any other answer, while non-interactive calls
     * throw with the error text.
     */
    private static String validateQuery(boolean isInteractive, SequenceType sequenceType, String text) throws DocumentOperationException {
        String error = SequenceUtilities.containsInvalidResidues(text, sequenceType, false, false);
        if (error != null) {
            String message = "Input is invalid: " + error;
            if (isInteractive) {
                String stripInvalids = "Strip Invalid Characters";
                if (stripInvalids.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{stripInvalids, "Cancel"}, "Strip Invalid Characters?", null), message + "\n\nWould you like to strip all invalid characters?"))) {
                    return SequenceUtilities.removeInvalidResidues(text, sequenceType, false).toString();
                } else {
                    throw new DocumentOperationException.Canceled();
                }
            } else {
                throw new DocumentOperationException(message);
            }
        }
        return text;
    }

    /**
     * The query component is a scroll pane, so focus is given to the view inside its viewport.
     */
    void focusQueryField() {
        ((JScrollPane)queryOption.getComponent()).getViewport().getView().requestFocusInWindow();
    }

    /**
     * Gives the alphabet combo box the spinners' height while keeping its preferred width; setting
     * both preferred and maximum size stops the row from resizing it.
     */
    void updateAlphabetWidth() {
        subsequenceOptions.updateSpinnerSizes();

        @SuppressWarnings({"unchecked"})
        JComboBox alphabetCombo = (JComboBox)alphabetOption.getComponent();

        Dimension size = new Dimension((int)alphabetCombo.getPreferredSize().getWidth(), subsequenceOptions.getSpinnerHeight());
        alphabetCombo.setPreferredSize(size);
        alphabetCombo.setMaximumSize(size);
    }

    /**
     *
     * @param query the user's query
     * @param validate whether to ask the user about invalid characters while importing the query.
     * @param requiredAlphabet if not null, the sequence type the query is read as
     * @return the parsed documents
     * @throws DocumentOperationException if there was a problem parsing the document
     */
    static List<AnnotatedPluginDocument> parseFastaQuery(String query, boolean validate, final SequenceType requiredAlphabet) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documents;
        String underlyingErrorMessage = null;
        try {
            // The query is written to a temporary .FASTA file because the importer reads from a
            // file.
            File tmpFile = FileUtilities.createTempFile("query", ".FASTA", false);
            FileUtilities.writeTextToFile(tmpFile, query);
            FastaImporter fastaImporter = new FastaImporter(tmpFile, requiredAlphabet);
            if(validate) {
                // Only when validating does the importer ask the user about illegal characters.
                fastaImporter.setIllegalCharacterPolicy(IllegalCharacterPolicy.askUser);
            }
            List<jebl.evolution.sequences.Sequence> sequences = fastaImporter.importSequences();
            documents = new ArrayList<AnnotatedPluginDocument>();
            for (jebl.evolution.sequences.Sequence sequence : sequences) {
                documents.add(DocumentUtilities.createAnnotatedPluginDocument(SequenceUtilities.createSequenceDocument(sequence.getSequenceType(), sequence.getTaxon().getName(), "A query sequence imported from FASTA", sequence.getString(), new Date())));
            }
        } catch (IOException e) {
            underlyingErrorMessage = e.getMessage();
            documents = Collections.emptyList();
        } catch (ImportException e) {
            underlyingErrorMessage = e.getMessage();
            documents = Collections.emptyList();
        }

        // Both an import failure and text that yields no sequences end here with one error; the
        // underlying message is appended only when an exception occurred.
        if(documents.isEmpty()) {
            String errorMessage = "Failed to read FASTA format query, please remove any '>' characters from the query if it is not FASTA format.";
            if(underlyingErrorMessage != null) {
                errorMessage += "\n\nDetails: " + underlyingErrorMessage;
            }
            throw new DocumentOperationException(errorMessage);
        }

        return documents;
    }

}
