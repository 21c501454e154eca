/*
 * Holds the typed query text and a nucleotide/protein alphabet combo box, and turns that text into
 * sequence documents for a sequence search. Text containing '>' is parsed as FASTA through a
 * temporary file. Any other text is stripped of whitespace and '-' gaps, checked for invalid
 * residues and wrapped as a single document, which is handed to k when subsequenceOptions.a_4() is
 * true. A change listener on the text re-parses it without dialogs after every edit, sets the
 * alphabet combo from the result and passes the text length to subsequenceOptions. getQueryName
 * builds a short display label from the same text.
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
import com.nordedex.plugins.sequenceSearchOperation.k;

import java.awt.Component;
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
     * Raw text as typed; each reader trims it or strips whitespace itself, and getQueryDocuments
     * may overwrite it with the cleaned sequence.
     */
    private final MultipleLineStringOption queryOption;
    /**
     * Its value's a_3() supplies the SequenceType used for validation and '?' replacement, and its
     * a() supplies the search query type; the query-text listener overwrites the selection.
     */
    private final ComboBoxOption<SequenceTypeOptionValue> alphabetOption;
    private final SubsequenceOptions subsequenceOptions;

    ManualQueryOptions() {
        queryOption = addMultipleLineStringOption("manuallySpecifiedQuery", "", "", 6, true);
        queryOption.setFillHorizontalSpace(true);
        // Kept out of restore-defaults so resetting the dialog leaves the typed query in place;
        // the explicit empty value starts the field blank.
        queryOption.setRestoreDefaultApplies(false);
        queryOption.setValue("");
        // The first entry of this list becomes the default, so the list must not be empty.
        List<SequenceTypeOptionValue> alphabetOptions = SequenceTypeOptionValue.a_4();
        alphabetOption = addComboBoxOption("queryAlphabet", "", alphabetOptions, alphabetOptions.get(0));
        alphabetOption.setRestoreDefaultApplies(false);

        subsequenceOptions = new SubsequenceOptions();
        // Runs after each edit of the query text. It parses with getQueryDocuments(false), so the
        // type is guessed from the text and invalid input throws instead of opening a dialog; a
        // failed parse leaves the combo box unchanged.
        SimpleListener alphabetListener = new SimpleListener() {

            public void objectChanged() {
                try {
                    // A nucleotide result selects SequenceTypeOptionValue.a_4 and anything else
                    // selects b; only the first parsed document decides, so a FASTA block of mixed
                    // types follows its first record.
                    SequenceTypeOptionValue value = SequenceUtilities.getAlphabet(
                            (SequenceDocument) getQueryDocuments(false).get(0).getDocument()
                    ) == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceTypeOptionValue.a_4 :
                            SequenceTypeOptionValue.b;


                    alphabetOption.setValue(value);
                } catch (DocumentOperationException e) {
                    //ignore
                }
                // This sits outside the try, so it runs even when parsing failed; it receives the
                // raw untrimmed length, which counts whitespace, gaps and any FASTA header.
                subsequenceOptions.a(queryOption.getValue().length());
            }
        };
        queryOption.addChangeListener(alphabetListener);
        // Called once directly so the combo box and subsequenceOptions match the starting text
        // before any edit fires the listener.
        alphabetListener.objectChanged();
        addChildOptions("subsequence", null, null, subsequenceOptions);
    }

    @Override
    protected JPanel createPanel() {
        // The query field spans the full width; below it a horizontal box puts the subsequence
        // panel to the left of the alphabet combo, whose height updateSizes matches to it.
        OptionsPanel optionsPanel = new OptionsPanel();
        optionsPanel.addComponent(queryOption.getComponent(), true);
        Box panel = new Box(BoxLayout.LINE_AXIS);

        panel.add(subsequenceOptions.getPanel());
        panel.add(alphabetOption.getComponent());
        optionsPanel.addComponent(panel, true);
        return optionsPanel;
    }

    public MultipleLineStringOption getQueryOption() {
        return queryOption;
    }

    void addQueryChangeListener(SimpleListener queryListener) {
        queryOption.addChangeListener(queryListener);
    }

    void addAlphabetChangeListener(SimpleListener alphabetListener) {
        alphabetOption.addChangeListener(alphabetListener);
    }

    String getTrimmedQuery() {
        return queryOption.getValue().trim();
    }

    /**
     * Builds a label of at most ten characters plus '...'. For '>abcdefghijklmno' with no break
     * the header branch cuts to 'abcdefghij', which is exactly ten, so no '...' follows; for
     * '>seq1 ACGT' the break at index 4 gives 'seq1'.
     */
    public String getQueryName() {
        String queryText = getTrimmedQuery();
        if (queryText.startsWith(">") && queryText.length() > 1) {//Try to get name from FASTA if text starts with >
            queryText = queryText.substring(1);
            // Math.max takes the later of the first newline and the first space, so '>abc
            // def\nACGT' yields 'abc def'; the result is -1 only when neither occurs.
            int breakIndex = Math.max(queryText.indexOf('\n'), queryText.indexOf(' '));
            if (breakIndex == -1 && queryText.length() > 10) {
                queryText = queryText.substring(0, 10);
            } else if (breakIndex != -1) {
                queryText = queryText.substring(0, breakIndex);
            }
        }

        // The '?' replacement uses the combo box's alphabet and applies to header names as well as
        // to raw sequence text.
        queryText = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(alphabetOption.getValue().a_3(), queryText);

        // A raw sequence such as 'ACGTACGTACGTAA' (14 characters) becomes 'ACGTACGTAC...'.
        if (queryText.length() > 10) {
            queryText = queryText.substring(0, 10) + "...";
        }

        // When subsequenceOptions.a_4() is true, a suffix from k.a is appended after any '...'.
        if (subsequenceOptions.a_4()) {
            queryText += k.a(subsequenceOptions.a_3(), alphabetOption.getValue().a());
        }

        return queryText;
    }

    public DatabaseService.SequenceSearchQueryType getQueryType() {
        return alphabetOption.getValue().a();
    }

    /**
     *
     * @param calledFromNonGUIThread if true will pop up a dialog asking if you want to strip invalid characters if query
     *                                  is found to be invalid
     * @return the AnnotatedPluginDocument for the query
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if the query is invalid in some way.
     */
    public List<AnnotatedPluginDocument> getQueryDocuments(boolean calledFromNonGUIThread) throws DocumentOperationException {
        // With true the type comes from the combo box; with false it stays null, so it is guessed
        // from the text below or left to the FASTA importer.
        SequenceType sequenceType = calledFromNonGUIThread ? alphabetOption.getValue().a_3() : null;

        String trimmedQuery = getTrimmedQuery();
        // A '>' anywhere, not only at the start, sends the text down the FASTA path, which returns
        // without writing back to the field or applying the subsequence options.
        if(trimmedQuery.contains(">")) {
            return parseFastaQuery(trimmedQuery, calledFromNonGUIThread, sequenceType);
        }
        SequenceDocument query;
        // 'AC GT\n-AA' becomes 'ACGTAA': all whitespace and '-' gaps are removed before guessing
        // or validation.
        String sequencePart = trimmedQuery.replaceAll("\\s", "").replace("-", "");
        if(sequenceType == null) {
            sequenceType = Utils.guessSequenceType(sequencePart);
            if(sequenceType == null) {
                throw new DocumentOperationException("Failed to read query sequence, it contains characters that are not valid amino acids or nucleotides");
            }
        }
        String sequence = validateQuery(calledFromNonGUIThread, sequenceType, sequencePart);
        // Replaces the field's text with the cleaned sequence, so removed whitespace, gaps and
        // stripped characters disappear from what the user sees.
        queryOption.setValue(sequence);
        // Every type other than NUCLEOTIDE is built as an amino acid sequence.
        if(sequenceType == SequenceType.NUCLEOTIDE) {
            query = new DefaultNucleotideSequence("Query", "A query sequence entered manually", sequence, new Date());
        } else {
            query = new DefaultAminoAcidSequence("Query", "A query sequence entered manually", sequence, new Date());
        }

        AnnotatedPluginDocument document;
        // When subsequenceOptions.a_4() is true, the query and the interval from a_3() are handed
        // to k; otherwise the query document is wrapped as it is.
        if (subsequenceOptions.a_4()) {
            document = k.a(query, k.a(query, new Interval[]{subsequenceOptions.a_3()}), subsequenceOptions.a_3());
        } else {
            document = DocumentUtilities.createAnnotatedPluginDocument(query);
        }
        return Collections.singletonList(document);
    }

    /**
     * Validates the given string as a DNA or protein sequence, throwing exceptions or showing dialogs as
     * appropriate if it is not valid.
     *
     * @param calledFromNonGUIThread if true will pop up a dialog asking if you want to strip invalid characters if query
     *                                  is found to be invalid
     * @param sequenceType the type of sequence - either SequenceType.NUCLEOTIDE or SequenceType.AMINO_ACID
     * @param sequence the actual sequence string
     * @return the valid sequence - this may have had offending characters stripped out if the user chose to
     * @throws DocumentOperationException if the sequence isn't valid and calledFromNonGUIThread is false, or if the
     *                                    user cancels stripping the invalid characters
     */
    private static String validateQuery(boolean calledFromNonGUIThread, SequenceType sequenceType, String sequence) throws DocumentOperationException {
        // A null result means every residue is valid for the type; otherwise the returned
        // description goes into the message.
        String invalidString = SequenceUtilities.containsInvalidResidues(sequence, sequenceType, false, false);
        if(invalidString != null) {
            String errorMessage = "Input is invalid: " + invalidString;
            if(calledFromNonGUIThread) {
                String stripButton = "Strip Invalid Characters";
                String message = errorMessage + "\n\nWould you like to strip all invalid characters?";
                Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{stripButton, "Cancel"}, "Strip Invalid Characters?", null), message);
                // Only the strip button continues; Cancel or any other dialog result throws
                // Canceled.
                if(stripButton.equals(result)) {
                    StringBuilder sb = SequenceUtilities.removeInvalidResidues(sequence, sequenceType, false);
                    sequence = sb.toString();
                } else {
                    throw new DocumentOperationException.Canceled();
                }
            } else {
                throw new DocumentOperationException(errorMessage);
            }
        }
        return sequence;
    }

    /**
     * Assumes the option's component is a JScrollPane and focuses the text area inside its
     * viewport; a component of another type would throw ClassCastException.
     */
    void focusQueryField() {
        JScrollPane component = (JScrollPane) queryOption.getComponent();
        Component view = component.getViewport().getView();
        view.requestFocusInWindow();
    }

    void updateSizes() {
        // subsequenceOptions.a() runs before its a_5() is read for the combo box's height.
        subsequenceOptions.a();
        JComboBox alphabetComponent = (JComboBox) alphabetOption.getComponent();
        // Keeps the combo's preferred width but takes the height from a_5(); setting the maximum
        // size as well stops BoxLayout from stretching it beyond that.
        Dimension dimension = new Dimension((int) alphabetComponent.getPreferredSize().getWidth(), subsequenceOptions.a_5());
        alphabetComponent.setPreferredSize(dimension);
        alphabetComponent.setMaximumSize(dimension);
    }

    /**
     * jebl's FastaImporter reads from a file, so the text is first written to a temporary file; a
     * null sequenceType is passed to the importer unchanged.
     */
    static List<AnnotatedPluginDocument> parseFastaQuery(String text, boolean interactive, SequenceType sequenceType) throws DocumentOperationException {
        List<AnnotatedPluginDocument> toReturn;
        String exceptionMessage = null;
        try {
            File queriesFile = FileUtilities.createTempFile("query", ".FASTA", false);
            FileUtilities.writeTextToFile(queriesFile, text);
            FastaImporter importer = new FastaImporter(queriesFile, sequenceType);
            // Interactive callers let the importer ask the user about illegal characters;
            // otherwise the importer's default policy applies.
            if(interactive) {
                importer.setIllegalCharacterPolicy(IllegalCharacterPolicy.askUser);   
            }
            List<Sequence> sequences = importer.importSequences();
            toReturn = new ArrayList<AnnotatedPluginDocument>();
            for(Sequence seq : sequences) {
               // Each record becomes its own document, named by its FASTA taxon and typed as the
               // importer decided.
               toReturn.add(DocumentUtilities.createAnnotatedPluginDocument(SequenceUtilities.createSequenceDocument(seq.getSequenceType(), seq.getTaxon().getName(), "A query sequence imported from FASTA", seq.getString(), new Date())));
            }
        } catch (IOException e2) {
            toReturn = Collections.emptyList();
            exceptionMessage = e2.getMessage();
        } catch (ImportException e2) {
            toReturn = Collections.emptyList();
            exceptionMessage = e2.getMessage();
        }
        // An empty result, whether from an exception or from text that held no records, ends in
        // the same exception; the underlying message is appended only when there was one.
        if(toReturn.isEmpty()) {
            String message = "Failed to read FASTA format query, please remove any '>' characters from the query if it is not FASTA format.";
            if(exceptionMessage != null) {
                message += "\n\nDetails: " + exceptionMessage;
            }
            throw new DocumentOperationException(message);
        }
        return toReturn;
    }
}
