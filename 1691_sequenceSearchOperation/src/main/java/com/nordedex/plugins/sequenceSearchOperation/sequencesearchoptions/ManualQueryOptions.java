/*
 * Holds the text a user types as a BLAST query, together with an alphabet combo box and a
 * subsequence range, and turns that text into query documents. Text containing '>' is parsed as
 * FASTA through a temporary file. Any other text has its whitespace and hyphens removed, is typed,
 * is optionally validated and is wrapped as one nucleotide or amino acid sequence, cut to the
 * chosen range if one is set. A change listener on the query field re-parses the text without
 * prompting after each edit, so the alphabet combo and the subsequence length follow what was
 * typed. Code elsewhere in the package hooks further listeners onto the query and alphabet options
 * through the package-private adders.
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
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceSearchOperation.SearchQueryUtils;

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
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;

import org.virion.jam.util.SimpleListener;

public class ManualQueryOptions extends Options {


    /**
     * Child options for picking a range of the query; its sequence length is kept in step with the
     * query text by the listener built in the constructor.
     */
    private final SubsequenceOptions subsequenceOptions;
    private final MultipleLineStringOption queryOption;
    /**
     * Its value sets the sequence type for interactive parsing, the ambiguity symbol used in the
     * description and the search type returned by getQueryType.
     */
    private final ComboBoxOption<SequenceTypeOptionValue> alphabetOption;

    public ManualQueryOptions() {
        queryOption = addMultipleLineStringOption("manuallySpecifiedQuery", "", "", 6, true);
        queryOption.setFillHorizontalSpace(true);
        queryOption.setRestoreDefaultApplies(false);
        queryOption.setValue("");
        

        List<SequenceTypeOptionValue> options = SequenceTypeOptionValue.getValues();
        alphabetOption = addComboBoxOption("queryAlphabet", "", options, options.get(0));
        alphabetOption.setRestoreDefaultApplies(false);

        subsequenceOptions = new SubsequenceOptions();
        SimpleListener updateAlphabet = new SimpleListener() {
            public void objectChanged() {
                try {
                    // Parses without prompting but with validation, so bad input throws instead of
                    // opening a dialog; the catch below then leaves the combo on its previous
                    // alphabet.
                    List<AnnotatedPluginDocument> queryDocs = getQueryDocuments(false, true);
                    // Only the first parsed document decides: a nucleotide alphabet picks
                    // NUCLEOTIDE and any other alphabet picks PROTEIN, so a FASTA query with
                    // several records follows its first record.
                    SequenceTypeOptionValue newAlphabet =
                            SequenceUtilities.getAlphabet((SequenceDocument)queryDocs.get(0).getDocument())
                                    == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceTypeOptionValue.NUCLEOTIDE :
                                    SequenceTypeOptionValue.PROTEIN;
                    alphabetOption.setValue(newAlphabet);
                } catch (DocumentOperationException e1) {
                    // do nothing
                }
                // Runs whether or not parsing succeeded, and takes the length of the raw field
                // text as entered, before trimming or removing whitespace.
                subsequenceOptions.setSequenceLength(queryOption.getValue().length());
            }
        };
        queryOption.addChangeListener(updateAlphabet);
        // Called once here so the combo and the range match the field's starting value before any
        // edit happens.
        updateAlphabet.objectChanged();
        addChildOptions("subsequence", null, null, subsequenceOptions);
    }

    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel();
        // The query field fills the top row; the range panel and the alphabet combo share a
        // horizontal box beneath it.
        panel.addComponent(queryOption.getComponent(), true);
        Box southComponent = new Box(BoxLayout.LINE_AXIS);
        southComponent.add(subsequenceOptions.getPanel());
        southComponent.add(alphabetOption.getComponent());
        panel.addComponent(southComponent, true);
        return panel;
    }

    public MultipleLineStringOption getQueryOption() {
        return queryOption;
    }

    void addQueryChangeListener(SimpleListener listener) {
        queryOption.addChangeListener(listener);
    }

    void addAlphabetChangeListener(SimpleListener listener) {
        alphabetOption.addChangeListener(listener);
    }

    /**
     * The description and all parsing start from this trimmed text, so leading and trailing blank
     * lines never count.
     */
    String getTrimmedQuery() {
        return queryOption.getValue().trim();
    }

    /**
     * Builds a short label for the query, at most 10 characters plus "..." and an optional range
     * description.
     */
    public String getQueryDescription() {
        String query = getTrimmedQuery();
        final int maxLength = 10;
        if(query.startsWith(">") && query.length() > 1) {
            query = query.substring(1);
            // Math.max takes the later of the first newline and the first space, so ">abc
            // def\nACGT" gives "abc def"; a header with neither is cut to 10 characters.
            int endIndex = Math.max(query.indexOf('\n'), query.indexOf(' '));
            if(endIndex == -1 && query.length() > maxLength) {
                query = query.substring(0, maxLength);
            } else if(endIndex != -1) {
                query = query.substring(0, endIndex);
            }
        }
        query = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(alphabetOption.getValue().getSequenceType(), query);
        // Example: plain text "ACGTACGTACGTAA" has 14 characters and becomes "ACGTACGTAC...".
        if(query.length() > maxLength) {
            query = query.substring(0, maxLength) + "...";
        }
        if(subsequenceOptions.isSubsequenceSelected()) {
            query += SearchQueryUtils.describeRange(subsequenceOptions.getInterval(), alphabetOption.getValue().getQueryType());
        }
        return query;
    }


    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return alphabetOption.getValue().getQueryType();
    }

    /**
     * Parses the query text from the query field.  Will try guess the query type if it is not explicitly specified and
     * interactive is false.  If interactive is true, will present dialogs asking the user to clarify any issues with the
     * input.  If interactive is false, it will throw a DocumentOperationException with an error message rather than try
     * to strip invalid characters, or create sequences with different type or alphabet to what the user intended.
     *
     * @param interactive  When true, will present dialogs asking the user to clarify any issues with the input.  When
     *                     false it will throw a DocumentOperationException with an error message rather than try to
     *                     strip invalid characters, or create sequences with different type or alphabet to what the user
     *                     intended.
     * @param validate     Whether to validate the inputted residues
     * @return The query sequences
     * @throws DocumentOperationException if the input is not valid or the user cancels.
     */
    public List<AnnotatedPluginDocument> getQueryDocuments(boolean interactive, boolean validate) throws DocumentOperationException {
        // Non-interactive calls leave the type null so it is guessed from the text; interactive
        // calls take it from the alphabet combo.
        SequenceType type = interactive ? alphabetOption.getValue().getSequenceType() : null;
        String query = getTrimmedQuery();
        // A '>' anywhere in the text, not only at the start, sends the whole query to the FASTA
        // parser.
        if(query.contains(">")) {
            return parseFastaQuery(query, interactive, type);
        }
        else {
            // Whitespace and '-' gap characters are removed, so "AC GT\n-AC" becomes "ACGTAC".
            query = query.replaceAll("\\s", "");
            query = query.replace("-", "");

            if (type == null) {
                type = Utils.guessSequenceType(query);
                // guessSequenceType returns null when the text fits neither alphabet, which ends
                // parsing here with an error.
                if (type == null) {
                    throw new DocumentOperationException("Failed to read query sequence, it contains characters that are not valid amino acids or nucleotides");
                }
            }
            if (validate) {
                // May return a shorter query when the user chooses to strip invalid characters.
                query = validateResidues(interactive, type, query);
            }
            // The Runnable below needs a final copy; it writes the cleaned text back into the
            // field so the field shows the residues that were actually used.
            final String validQuery = query;
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    queryOption.setValue(validQuery);
                }
            });
            SequenceDocument querySequence;
            // Any type other than NUCLEOTIDE builds an amino acid sequence.
            if (type == SequenceType.NUCLEOTIDE) {
                querySequence = new DefaultNucleotideSequence("Query", "A query sequence entered manually", query, new Date());
            } else {
                querySequence = new DefaultAminoAcidSequence("Query", "A query sequence entered manually", query, new Date());
            }
            AnnotatedPluginDocument queryDocument;
            // With a range selected, the document is an extraction of that interval from the full
            // sequence rather than the whole sequence.
            if (subsequenceOptions.isSubsequenceSelected()) {
                queryDocument = SearchQueryUtils.createExtractionDocument(querySequence,
                        SearchQueryUtils.extractSequenceRange(querySequence, new Interval[] {subsequenceOptions.getInterval()}));
            } else {
                queryDocument = DocumentUtilities.createAnnotatedPluginDocument(querySequence);
            }
            return Collections.singletonList(queryDocument);
        }
    }

    /**
     * Returns the query unchanged when containsInvalidResidues reports nothing (null). Otherwise
     * non-interactive callers get an exception carrying the message, and interactive callers are
     * asked whether to strip; choosing Cancel or dismissing the dialog throws Canceled, while
     * stripping returns the query with every invalid residue removed.
     */
    private static String validateResidues(boolean interactive, SequenceType type, String query) throws DocumentOperationException {
        String invalidMessage = SequenceUtilities.containsInvalidResidues(query, type, false, false);
        if(invalidMessage != null) {
            invalidMessage = "Input is invalid: " + invalidMessage;
            if(interactive) {
                String stripInvalid = "Strip Invalid Characters";
                String userOption = Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {stripInvalid,
                        "Cancel"}, "Strip Invalid Characters?", null), invalidMessage + "\n\nWould you like to strip all invalid characters?");
                if(stripInvalid.equals(userOption)) {
                    query = SequenceUtilities.removeInvalidResidues(query, type, false).toString();
                } else {
                    throw new DocumentOperationException.Canceled();
                }

            } else {
                throw new DocumentOperationException(invalidMessage);
            }
        }
        return query;
    }

    /**
     * The option's component is a scroll pane, so focus goes to the view inside its viewport, the
     * text area itself.
     */
    void focusQueryField() {
        ((JScrollPane)queryOption.getComponent()).getViewport().getView().requestFocusInWindow();
    }

    /**
     * Matches the combo's height to the subsequence panel while keeping its preferred width;
     * refreshPanel runs first so the measured height is current, and the maximum size is set as
     * well because BoxLayout grows components up to their maximum size.
     */
    void resizeAlphabetCombo() {
        subsequenceOptions.refreshPanel();
        JComboBox alphabetCombo = (JComboBox)alphabetOption.getComponent();
        Dimension newDimension = new Dimension((int)alphabetCombo.getPreferredSize().getWidth(), subsequenceOptions.getPanelHeight());
        alphabetCombo.setPreferredSize(newDimension);
        alphabetCombo.setMaximumSize(newDimension);
    }

    /**
     * Parses a string as a fasta query.
     * If interactive is true, will present dialogs asking the user to clarify any issues with the
     * input.  If interactive is false, it will throw a DocumentOperationException with an error message rather than try
     * to strip invalid characters, or create sequences with different type or alphabet to what the user intended.
     *
     * @param query
     *         The fasta text to parse.
     * @return The fasta query.
     * @throws DocumentOperationException if something goes wrong
     */
    static List<AnnotatedPluginDocument> parseFastaQuery(String query, boolean interactive, SequenceType type)
            throws DocumentOperationException {
        List<AnnotatedPluginDocument> queries;
        String details = null;
        try {
            // The FASTA importer reads from a file, so the text is written to a temporary file
            // first.
            File queryFile = FileUtilities.createTempFile("query", ".FASTA", false);
            FileUtilities.writeTextToFile(queryFile, query);
            // The type is null here whenever the caller passed interactive as false.
            FastaImporter importer = new FastaImporter(queryFile, type);
            // Only interactive calls ask the user about illegal characters; otherwise the importer
            // keeps its default policy and shows no dialog.
            if (interactive) {  //prompt about invalid residues
                importer.setIllegalCharacterPolicy(IllegalCharacterPolicy.askUser);
            }
            List<Sequence> jeblSequences = importer.importSequences();
            queries = new ArrayList<AnnotatedPluginDocument>();
            for (Sequence jeblSeq : jeblSequences) {
                // Each record becomes its own document, named after its FASTA header and using the
                // sequence type the importer assigned.
                queries.add(DocumentUtilities.createAnnotatedPluginDocument(SequenceUtilities.createSequenceDocument(jeblSeq.getSequenceType(),
                        jeblSeq.getTaxon().getName(), "A query sequence imported from FASTA", jeblSeq.getString(), new Date())));
            }
        } catch (IOException e) {
            // Read failures become an empty list with the error text kept, so they reach the same
            // error below.
            queries = Collections.emptyList();
            details = e.getMessage();
        } catch (ImportException e) {
            queries = Collections.emptyList();
            details = e.getMessage();
        }

        // Also fires when the import succeeded but found no records; the message suggests removing
        // '>' because any '>' sends plain text down this path.
        if (queries.isEmpty()) {
            String message = "Failed to read FASTA format query, please remove any '>' characters from the query if it is not FASTA format.";
            if(details != null) {
                message += "\n\nDetails: "+details;
            }
            throw new DocumentOperationException(message);
        }
        return queries;
    }
}
