/*
 * Builds the FASTA export settings from the documents being exported and answers the exporter's
 * questions about them. The constructor first collects "Editing History" insertion and replacement
 * intervals for every sequence into editIntervals. It adds the opposite-case option only when some
 * interval was found. The end-gap and all-gap choices are added only when the first document is an
 * alignment, and the all-gap choice only when some aligned sequence holds no letter, '?' or '*'.
 * Each query method returns false when its option was never added, and createPanel lays out only
 * the options that exist.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * @see FastaExporter
 */
public class FastaExporterOptions extends Options {
    /**
     * Defaults to the first value, upper case, through the private addRadioOption. The static
     * caseOptionValues list is filled when the class loads, before this instance initializer runs,
     * so declaring it further down is fine.
     */
    private final RadioOption caseOption = addRadioOption("exportedSequenceCase", "Export sequence in:", caseOptionValues);
    /**
     * Null when no sequence had an editing interval; editsInDifferentCase and createPanel check
     * for that.
     */
    private final BooleanOption editsInOppositeCaseOption;
    private final Option allGapsLabel;
    private final RadioOption allGapsOption;
    private final RadioOption endGapsOption;
    
    /**
     * Holds one interval list per sequence, in document order, with each alignment's sequences
     * expanded in place. A list can be empty. The exporter reads entries from it by position.
     */
    List<List<SequenceAnnotationInterval>> editIntervals;
    
    private static List<OptionValue> caseOptionValues = Arrays.asList(new OptionValue("uppercase", "Upper case"), new OptionValue("lowercase", "Lower case"));
    private static List<OptionValue> endGapOptionValues = Arrays.asList(new OptionValue("missingEndsAsGaps", "gaps (-)"), new OptionValue("missingEndsAsN", "Ns"));
    private static List<OptionValue> allGapOptionValues = Arrays.asList(new OptionValue("remove", "Remove them completely"), new OptionValue("gaps", "Export them as a sequence made entirely of gaps"));

    /**
     * The documents array must not be empty, because documents[0] is read below.
     */
    public FastaExporterOptions(Class exporterClass, AnnotatedPluginDocument[] documents) {
        super(exporterClass);
        editIntervals = extractEditingAnnotationIntervalsFromDocuments(documents);
        if(containsIntervals(editIntervals)) {
            editsInOppositeCaseOption = addBooleanOption("exportInsertionsAndReplacementsInOppositeCase", "Use different character case for any regions annotated by \"Editing History\" annotations", false);
        }
        else {
            editsInOppositeCaseOption = null;
        }

        // Only the first document decides whether the alignment-specific options appear; the other
        // documents are not checked for this.
        PluginDocument sequenceDocumentOrNull = documents[0].getDocumentOrNull();
        if(sequenceDocumentOrNull instanceof SequenceAlignmentDocument) {
            endGapsOption = addRadioOption("exportMissingEndAs", "Export missing ends of alignment as:", endGapOptionValues);
            if(hasSequencesMadeEntirelyOfGaps((SequenceAlignmentDocument)sequenceDocumentOrNull)) {
                allGapsLabel = addLabel("One or more sequences in this alignment are made entirely of gaps.  How do you want to treat them?");
                allGapsOption = addRadioOption("allGaps", "", allGapOptionValues);
            }
            else {
                allGapsLabel = null;
                allGapsOption = null;
            }
        }
        else {
            allGapsLabel= null;
            allGapsOption = null;
            endGapsOption = null;
        }
    }

    /**
     * Every radio option built here starts on its first value and is laid out horizontally. So the
     * case defaults to upper case, missing ends default to gaps, and all-gap sequences default to
     * being removed.
     */
    private RadioOption addRadioOption(final String variableName, final String prompt, final List<OptionValue> optionValues) {
        return addRadioOption(variableName, prompt, optionValues, optionValues.get(0), Alignment.HORIZONTAL_ALIGN);
    }

    /**
     * A letter, '?' or '*' counts as a residue; any other character, including '-', counts as a
     * gap.
     */
    private static Pattern notAGap = Pattern.compile("[a-zA-Z\\?\\*]");
    private static boolean hasSequencesMadeEntirelyOfGaps(SequenceAlignmentDocument sequenceAlignmentDocument) {
        for(SequenceDocument seq : sequenceAlignmentDocument.getSequences()) {
            if(madeEntirelyOfGaps(seq.getCharSequence())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when no residue character is found anywhere. For example "--A-" gives false and "----"
     * gives true, and an empty sequence also gives true.
     */
    static boolean madeEntirelyOfGaps(CharSequence charSequence) {
        return !notAGap.matcher(charSequence).find();
    }

    /**
     * Documents whose content loads as null, or that are neither a sequence nor an alignment, add
     * no entry.
     */
    private List<List<SequenceAnnotationInterval>> extractEditingAnnotationIntervalsFromDocuments(AnnotatedPluginDocument[] documents) {
        List<List<SequenceAnnotationInterval>> editIntervals = new ArrayList<List<SequenceAnnotationInterval>>();
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            PluginDocument doc = annotatedDocument.getDocumentOrNull();
            if (doc instanceof SequenceDocument) {
                editIntervals.add(extractInsertionsAndReplacementIntervals(((SequenceDocument)doc).getSequenceAnnotations()));
            }
            else if (doc instanceof SequenceAlignmentDocument) {
                for (SequenceDocument sequenceDocument : ((SequenceAlignmentDocument)doc).getSequences()) {
                    editIntervals.add(extractInsertionsAndReplacementIntervals(sequenceDocument.getSequenceAnnotations()));
                }
            }
        }
        return editIntervals;
    }

    /**
     * Joins the intervals of every matching annotation into one flat list with no sorting; the
     * exporter sorts them by start index before use.
     */
    static List<SequenceAnnotationInterval> extractInsertionsAndReplacementIntervals(List<SequenceAnnotation> sequenceAnnotations) {
        List<SequenceAnnotationInterval> insertionAndReplacementIntervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotation annotation : getInsertionAndReplacementAnnotations(sequenceAnnotations)) {
            insertionAndReplacementIntervals.addAll(annotation.getIntervals());
        }
        return insertionAndReplacementIntervals;
    }

    private static List<SequenceAnnotation> getInsertionAndReplacementAnnotations(List<SequenceAnnotation> sequenceAnnotations) {
        return Maps.list(SequenceUtilities.getAnnotationsOfType(sequenceAnnotations, "Editing History Insertion"),
                         SequenceUtilities.getAnnotationsOfType(sequenceAnnotations, "Editing History Replacement"));
    }

    private static boolean containsIntervals(List<List<SequenceAnnotationInterval>> listOfIntervalLists) {
        return !Maps.list(listOfIntervalLists).isEmpty();
    }

    /**
     * False whenever the option was never created, so the exporter then passes no intervals.
     */
    public boolean editsInDifferentCase() {
        return editsInOppositeCaseOption != null && editsInOppositeCaseOption.getValue();
    }

    public boolean exportInUppercase() {
        return caseOption.getValue().equals(caseOptionValues.get(0));
    }

    /**
     * Only an alignment export can answer true, because endGapsOption exists only for alignments.
     */
    public boolean exportMissingEndsAsNs() {
        return endGapsOption != null && endGapsOption.getValue() == endGapOptionValues.get(1);
    }

    /**
     * Package-private, so the exporter can drop sequences made entirely of gaps.
     */
    boolean removeAllGapSequences() {
        return allGapsOption != null && allGapsOption.getValue() == allGapOptionValues.get(0);
    }

    @Override
    protected JPanel createPanel() {
        // Shows the case choice always, and the alignment-end section only when endGapsOption
        // exists. The all-gap label and choice appear only within that section.
        OptionsPanel panel = new OptionsPanel(true, true);
        panel.addDividerWithLabel("Character case");
        panel.addSpanningComponent(getRadioPanel(caseOption));
        if(editsInOppositeCaseOption != null) {
            panel.addSpanningComponent(editsInOppositeCaseOption.getComponent());
        }

        if(endGapsOption != null) {
            panel.addDividerWithLabel("Export of alignment ends");
            panel.addSpanningComponent(getRadioPanel(endGapsOption));
            if(allGapsOption != null) {
                panel.addSpanningComponent(allGapsLabel.getComponent());
                panel.addSpanningComponent(allGapsOption.getComponent());
            }
        }

        return panel;
    }

    /**
     * Places the option's label and its first two radio buttons in one row. Every radio option
     * built in this class has exactly two values.
     */
    private JPanel getRadioPanel(RadioOption caseOption) {
        JPanel panel = new JPanel(new FlowLayout());
        panel.add(new JLabel(caseOption.getLabel()));
        panel.add((JComponent) caseOption.getRadioButtons().get(0));
        panel.add((JComponent) caseOption.getRadioButtons().get(1));
        return panel;
    }
}
