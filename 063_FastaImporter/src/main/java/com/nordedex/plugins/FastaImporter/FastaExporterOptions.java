/*
 * Builds the user's FASTA export settings and answers the exporter's questions about them. The
 * constructor inspects the documents being exported. It offers the opposite-case option only if
 * some sequence has "Editing History" insertion or replacement intervals. It offers the end-gap
 * and all-gap choices only when a single alignment is exported. Options that were not offered stay
 * null, and the getters then report defaults: no opposite case, no end-gap character, keep all-gap
 * sequences. FastaExporter also calls collectSequenceIntervals at export time and relies on its
 * nucleotide-then-protein order for its offsets.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.Component;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

public class FastaExporterOptions extends Options {
    /**
     * Defaults to true; read through isWrapLines to choose 80-character lines.
     */
    private final BooleanOption wrapLines = addBooleanOption("wrap", "Wrap sequence lines every 80 chars", true);

    /**
     * Its first value, "uppercase", is the default, and isUpperCaseExport tests for it.
     */
    private final RadioOption<OptionValue> caseOption;
    /**
     * Null unless some exported sequence has editing-history intervals.
     */
    private final BooleanOption insertionCaseOption;
    private final Option<String, ? extends JComponent> gapWarningLabel;

    /**
     * Null unless endGapOption exists and the alignment holds an all-gap sequence, checked only
     * below a million sequences.
     */
    private final RadioOption<OptionValue> allGapsOption;
    private final RadioOption<EndGapCharValue> endGapOption;
    private static List<OptionValue> caseValues = Arrays.asList(
            new OptionValue("uppercase", "Upper case"),
            new OptionValue("lowercase", "Lower case"));

    /**
     * "-" is listed first and is the default, which padWithEndGaps treats as no change; the second
     * choice fills with "X" for protein and "N" otherwise.
     */
    private static List<EndGapCharValue> createEndGapValues(boolean isAminoAcid) {
        return Arrays.asList(
                new EndGapCharValue("missingEndsAsGaps", "gaps (-)", "-"),
                new EndGapCharValue("missingEndsAsN", isAminoAcid ? "Xs" : "Ns", isAminoAcid ? "X" : "N"));
    }

    /**
     * Radio value that also carries the character used to fill missing alignment ends.
     */
    static class EndGapCharValue extends OptionValue {
        private final String gapCharacter;

        public EndGapCharValue(String value, String label, String gapCharacter) {
            super(value, label);
            this.gapCharacter = gapCharacter;
        }

        String getGapCharacter() {
            return gapCharacter;
        }
    }

    /**
     * The first entry, "remove", is the default, and isRemoveAllGaps compares against it by
     * reference.
     */
    private static List<OptionValue> allGapsValues = Arrays.asList(
            new OptionValue("remove", "Remove them completely"),
            new OptionValue("gaps", "Export them as a sequence made entirely of gaps"));

    /**
     * Creates a set of options for exporting fasta files
     *
     * @param exports the set of documents that will be exported with these options
     * @throws IOException if the sequences of the documents cannot be loaded
     */
    public FastaExporterOptions(AnnotatedPluginDocument[] exports) throws IOException {
        super(FastaExporter.class);
        wrapLines.setDescription("Some programs, such as BCFtools, cannot cope with FASTA files with lines of arbitrary length");
        caseOption = addRadioOption("exportedSequenceCase", "Export sequence in:", caseValues, caseValues.get(0), Alignment.HORIZONTAL_ALIGN);
        // Every exported sequence's intervals are gathered only to decide whether to offer the
        // option; with more than 10000 sequences of one alphabet the list comes back empty and the
        // option is not offered.
        boolean hasInsertionsOrReplacements = hasAnyIntervals(collectSequenceIntervals(exports));
        if(hasInsertionsOrReplacements) {
            insertionCaseOption = addBooleanOption("exportInsertionsAndReplacementsInOppositeCase", "Use different character case for any regions annotated by \"Editing History\" annotations", false);
        } else {
            insertionCaseOption = null;
        }

        // Only the first document is examined; end-gap options also need it to be the only
        // document and an alignment.
        final PluginDocument firstDocument = exports[0].getDocumentOrNull();
        boolean showEndGapOptions = exports.length <= 1 && DocumentType.isAlignment(firstDocument);
        if(showEndGapOptions) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)firstDocument;
            // The alphabet of sequence 0 decides between N and X for the whole alignment.
            List<EndGapCharValue> charValues = createEndGapValues(SequenceUtilities.getAlphabet(alignment.getSequence(0)) == SequenceDocument.Alphabet.PROTEIN);
            endGapOption = addRadioOption("exportMissingEndAs", "Export missing ends of alignment as:", charValues, charValues.get(0), Alignment.HORIZONTAL_ALIGN);
            if(alignment.getNumberOfSequences() < 1000000 && containsEmptySequence(alignment)) { // skip the check for huge alignments to avoid performance hits
                gapWarningLabel = addLabel("One or more sequences in this alignment are made entirely of gaps.  How do you want to treat them?");
                allGapsOption = addRadioOption("allGaps", "", allGapsValues, allGapsValues.get(0), Alignment.HORIZONTAL_ALIGN);
            } else {
                gapWarningLabel = null;
                allGapsOption = null;
            }
        } else {
            gapWarningLabel = null;
            allGapsOption = null;
            endGapOption = null;
        }
    }

    boolean isWrapLines() {
        return wrapLines.getValue();
    }

    void setWrapLines(boolean wrap) {
        wrapLines.setValue(wrap);
    }

    /**
     * Stops at the first sequence with no internal residues.
     */
    private static boolean containsEmptySequence(SequenceAlignmentDocument alignment) {
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if(isEmptySequence(alignment.getSequence(i).getCharSequence())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when nothing lies between the leading and trailing gaps.
     */
    static boolean isEmptySequence(SequenceCharSequence sequence) {
        return sequence.getInternalSequenceLength() == 0;
    }

    /**
     * Returns one interval list per sequence: first every nucleotide sequence of the exports, then
     * every protein sequence, each list holding that sequence's editing-history intervals. If
     * either alphabet has more than 10000 sequences, it returns an empty list instead. A
     * DocumentOperationException is rethrown as an IOException carrying only its message.
     */
    static List<List<SequenceAnnotationInterval>> collectSequenceIntervals(AnnotatedPluginDocument[] exports) throws IOException {
        try {
            List<AnnotatedPluginDocument> exportList = Arrays.asList(exports);
            long numberOfSequences = SequenceUtilities.getNumberOfSequences(exportList, SequenceDocument.Alphabet.NUCLEOTIDE);
            numberOfSequences = Math.max(numberOfSequences, SequenceUtilities.getNumberOfSequences(exportList, SequenceDocument.Alphabet.PROTEIN));
            if(numberOfSequences > 10000) {
                return Collections.emptyList();
            }
            return CollectionUtilities.concatenate(
                    collectIntervalsPerDocument(SequenceUtilities.getSequences(exports, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY)),
                    collectIntervalsPerDocument(SequenceUtilities.getSequences(exports, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY)));
        } catch (DocumentOperationException e) {
            throw new IOException(e.getMessage());
        }

    }

    private static List<List<SequenceAnnotationInterval>> collectIntervalsPerDocument(List<? extends SequenceDocument> documents) {
        List<List<SequenceAnnotationInterval>> out = new ArrayList<List<SequenceAnnotationInterval>>();
        for (SequenceDocument document : documents) {
            out.add(flattenIntervals(document.getSequenceAnnotations()));
        }
        return out;
    }

    /**
     * Insertion intervals come before replacement intervals, unsorted; applyCaseToIntervals sorts
     * them later.
     */
    static List<SequenceAnnotationInterval> flattenIntervals(List<SequenceAnnotation> allAnnotations) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annotation : getEditingHistoryAnnotations(allAnnotations)) {
            intervals.addAll(annotation.getIntervals());
        }
        return intervals;
    }

    private static List<SequenceAnnotation> getEditingHistoryAnnotations(List<SequenceAnnotation> allAnnotations) {
        return CollectionUtilities.concatenate(
                SequenceUtilities.getAnnotationsOfType(allAnnotations, "Editing History Insertion"),
                SequenceUtilities.getAnnotationsOfType(allAnnotations, "Editing History Replacement"));
    }

    /**
     * True if at least one sequence has at least one interval.
     */
    private static boolean hasAnyIntervals(List<List<SequenceAnnotationInterval>> documentIntervals) {
        return !CollectionUtilities.concatenate(documentIntervals).isEmpty();
    }

    /**
     * False whenever the option was not offered.
     */
    public boolean isOppositeCaseForEdits() {
        return insertionCaseOption != null && insertionCaseOption.getValue();
    }

    public boolean isUpperCaseExport() {
        return caseOption.getValue().equals(caseValues.get(0));
    }

    /**
     * Null unless a single alignment is exported, and padWithEndGaps leaves gaps unchanged for
     * null.
     */
    public String getEndGapChar() {
        return endGapOption == null ? null : endGapOption.getValue().getGapCharacter();
    }

    boolean isRemoveAllGaps() {
        return allGapsOption != null && allGapsOption.getValue() == allGapsValues.get(0);
    }

    /**
     * Lays out the wrap checkbox and the case section, then the end-gap section only when it was
     * created. The gap warning and the all-gap choice are created together, so they are shown
     * together.
     */
    @Override
    protected JPanel createPanel() {
        OptionsPanel optionsPanel = new OptionsPanel(true, true);
        optionsPanel.addTwoComponents(new JLabel(""), wrapLines.getComponent(), true, true);
        optionsPanel.addDividerWithLabel("Character case");
        optionsPanel.addSpanningComponent(createRadioPanel(caseOption));
        if(insertionCaseOption != null) {
            optionsPanel.addSpanningComponent(insertionCaseOption.getComponent());
        }

        if(endGapOption != null) {
            optionsPanel.addDividerWithLabel("Export of alignment ends");
            optionsPanel.addSpanningComponent(createRadioPanel(endGapOption));
            if(allGapsOption != null) {
                optionsPanel.addSpanningComponent(gapWarningLabel.getComponent());
                optionsPanel.addSpanningComponent(allGapsOption.getComponent());
            }
        }

        return optionsPanel;
    }

    /**
     * Puts the label and the first two radio buttons on one line; every radio option here has
     * exactly two values.
     */
    private static JPanel createRadioPanel(RadioOption<? extends OptionValue> radioOption) {
        JPanel panel = new JPanel(new FlowLayout());
        panel.add(new JLabel(radioOption.getLabel()));
        panel.add((Component) radioOption.getRadioButtons().get(0));
        panel.add((Component) radioOption.getRadioButtons().get(1));
        return panel;
    }

}
