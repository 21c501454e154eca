/*
 * Builds the dialog for the realign operation from three parts: a column range pre-filled from the
 * current selection, an optional warning about that selection, and one option page per candidate
 * alignment operation that accepts the document. RangeSelection computes the initial range and
 * warning. buildAlignmentOptions collects the candidate aligners, attaches their own options and
 * locks settings that concern row order or direction. RealignOperation later reads the range, the
 * chosen aligner and that aligner's options through the package-level getters. These resolve the
 * choice from the page chooser or, when there is a single aligner, from the only child page.
 */
package com.nordedex.plugins.realignregion;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.RangeOption;
import com.nordedex.options.RangeValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;

import org.virion.jam.util.SimpleListener;

public class RealignOptions extends Options {

    /**
     * Start and end of the columns to realign, 1-based and inclusive.
     */
    private final RangeOption range;
    /**
     * Null when RangeSelection produced no warning.
     */
    private final LabelOption warningLabel;
    /**
     * Holds one child page per candidate aligner, keyed by that operation's unique id.
     */
    private final Options alignmentOptions;

    RealignOptions(AnnotatedPluginDocument annotatedDocument, SequenceSelection sequenceSelection) throws DocumentOperationException {
        RangeSelection rangeSelection = new RangeSelection(annotatedDocument, sequenceSelection);
        this.range = addCustomOption(rangeSelection.getRangeOption());
        if(rangeSelection.getWarning() == null) {
            warningLabel = null;
        } else {
            warningLabel = addLabel(rangeSelection.getWarning());
            warningLabel.setIcon(IconUtilities.getIcons("warning16.png").getIcon16());
            // The warning describes the initial selection, so it is hidden as soon as the user
            // edits the range.
            range.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    ((JLabel) (warningLabel.getComponent())).setVisible(false);
                }
            });
        }
        alignmentOptions = buildAlignmentOptions(annotatedDocument);
        addChildOptions("alignmentOptions", "", null, alignmentOptions);
    }

    /**
     * Derives the initial range and an optional warning from the selection in the alignment.
     */
    private static class RangeSelection {
        private final RangeOption rangeOption;
        private final String warning;

        RangeSelection(AnnotatedPluginDocument annotatedDocument,
                    SequenceSelection sequenceSelection) throws DocumentOperationException {
            SequenceAlignmentDocument document = (SequenceAlignmentDocument) annotatedDocument.getDocument();
            String documentType = describeSequenceType(document);
            int documentLength = document.getSequence(0).getSequenceLength();

            // Defaults to the whole alignment, 1 to the width of row 0. This default is kept when
            // nothing, or more than one region, is selected.
            RangeValue rangeLimit = new RangeValue(1, documentLength);
            RangeValue selectedRange = rangeLimit;
            if (sequenceSelection.getIntervals().size() == 0) {
                warning = null;
            } else if(!isSingleRegion(sequenceSelection)) {
                warning =
                    "More than one region is seleted.  " +
                    "The section to realign must be specified manually";
            } else {
                // A single region is still realigned in all rows, so the user is warned when only
                // some rows were selected.
                if(sequenceSelection.getSelectedSequenceCount() < document.getNumberOfSequences()) {
                    warning =
                        "Although the selected region does not include all sequences, " +
                        "the selected region will be realigned in all sequences.";
                } else {
                    warning = null;
                }
                Interval interval = sequenceSelection.getIntervals().get(0).getResidueInterval();
                // Converts the 0-based interval with exclusive end into the 1-based inclusive
                // range: min 19 and max-exclusive 40 give 20 to 40.
                selectedRange = new RangeValue(interval.getMin() + 1, interval.getMaxExclusive());
            }
            rangeOption =
                    new RangeOption("range", "Realign " + documentType + " ", " to ", "", rangeLimit, selectedRange, false);
            // Turned off whenever any interval is selected, including the multiple-region case
            // where the range stays at the full width.
            if (!sequenceSelection.getIntervals().isEmpty()) {
                rangeOption.setRestorePreferenceApplies(false);
            }
        }

        /**
         * Treats the selection as one region when it is empty, or when each interval's residue
         * interval is the same object as the first. The comparison uses != rather than value
         * equality.
         */
        private boolean isSingleRegion(SequenceSelection sequenceSelection) {
            List<SequenceSelection.SelectionInterval> intervals = sequenceSelection.getIntervals();
            if(intervals.isEmpty()) {
                return true;
            }
            Interval firstInterval = intervals.get(0).getResidueInterval();
            for (int i = 1; i < intervals.size(); i++) {
                if (intervals.get(i).getResidueInterval() != firstInterval) {
                    return false;
                }
            }
            return true;
        }

        RangeOption getRangeOption() {
            return rangeOption;
        }

        String getWarning() {
            return warning;
        }
    }

    /**
     * Gives the unit word used in the range label and in the result description.
     */
    static String describeSequenceType(SequenceAlignmentDocument document) {
        return SequenceUtilities.getAlphabet(document.getSequence(0)) ==
                SequenceDocument.Alphabet.NUCLEOTIDE ? "bases" : "residues";
    }

    /**
     * Assembles the aligner pages. It throws when no candidate exists, adds a heading divider when
     * there is exactly one, and adds a combo box page chooser when there are two or more.
     */
    private Options buildAlignmentOptions(AnnotatedPluginDocument annotatedDocument)
            throws DocumentOperationException {
        Options alignmentOptions = new Options(RealignOptions.class);
        // The operation returned for the Alignment category is skipped below, as is this plugin's
        // own operation. That leaves only other operations of that category whose selection
        // signatures accept this document.
        DocumentOperation clearOperation =
                PluginUtilities.getCategoryOperation(GeneiousActionOptions.Category.Alignment);

        List<DocumentOperation> matchingOperations = new ArrayList<DocumentOperation>();
        for (DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
            if (operation instanceof RealignOperation) {
                continue;
            }
            if (clearOperation == operation) {
                continue;
            }
            if(operation.getActionOptions().getCategory() == GeneiousActionOptions.Category.Alignment
                    && DocumentSelectionSignature.matches(operation.getSelectionSignatures(),
                    Collections.singletonList(annotatedDocument))) {
                matchingOperations.add(operation);
            }
        }

        if(matchingOperations.isEmpty()) {
            throw new DocumentOperationException("Could not find any alignment plugins for region alignment");
        }

        if(matchingOperations.size() == 1) {
            alignmentOptions.addDivider(matchingOperations.get(0).getActionOptions().getName() + " Alignment Options");
        }

        List<String> pageOrder = new ArrayList<String>();
        for (DocumentOperation alignmentOperation : matchingOperations) {
            GeneiousActionOptions actionOptions = alignmentOperation.getActionOptions();
            String name = actionOptions.getName();
            pageOrder.add(alignmentOperation.getUniqueId());
            // An operation without options still gets an empty page, so it has a child key that
            // the getters can resolve.
            Options operationOptions = alignmentOperation.getOptions(annotatedDocument);
            if (operationOptions == null) {
                 //to denote that there are no options
                operationOptions = new Options(alignmentOperation.getClass());
            }
            applyOperationSpecificTweaks(annotatedDocument, operationOptions, alignmentOperation.getUniqueId());
            alignmentOptions.addChildOptions(alignmentOperation.getUniqueId(),
                            name, actionOptions.getDescription(), operationOptions);
        }

        if(matchingOperations.size() >= 2) {
            // The chooser switches among the child pages added above, and its value is read back
            // as the selected operation id.
            alignmentOptions.addChildOptionsPageChooser("region_operation", "Region alignment options:",
                    new ArrayList<String>(), Options.PageChooserType.COMBO_BOX, false);
            // Resize the dialog to fit the newly chosen page
            alignmentOptions.getChildOptionsPageChooser().addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    JRootPane rootPane = getPanel().getRootPane();
                    // Only a panel hosted in a JDialog is re-packed; otherwise the change is
                    // ignored.
                    if(rootPane != null && rootPane.getParent() instanceof JDialog) {
                        ((JDialog) rootPane.getParent()).pack();
                    }
                }
            });
        }
        return alignmentOptions;
    }

    /**
     * Picks a tweak by prefix of the operation id, and the first matching prefix wins. Each tweak
     * locks an option of that aligner concerning row order or direction, which RealignOperation's
     * verifyUnchangedSequences would otherwise reject. Options that are absent are left alone.
     */
    private void applyOperationSpecificTweaks(AnnotatedPluginDocument annotatedDocument,
                                              Options operationOptions, String operationId)
                                                            throws DocumentOperationException {
        if(operationId.startsWith("Geneious_")) {
            disableDirectionOption(operationOptions);
        } else if (operationId.startsWith("MUSCLE_")) {
            disableStableOption(operationOptions);
        } else if(operationId.startsWith("Clustal_Alignment_")) {
            disableOutputOrderOption(annotatedDocument, operationOptions);
        } else if(operationId.startsWith(
                            "com.nordedex.plugins.translationalign.TranslationAlignmentOperation")) {
            // The translation operation nests its own aligner pages, either under an
            // alignmentOptions child or directly. Each nested page is tweaked recursively, with
            // its key used as the operation id.
            Options eachChoice = operationOptions.getChildOptions().containsKey("alignmentOptions") ? (Options)operationOptions.getChildOptions().get("alignmentOptions") : operationOptions;
            for (Map.Entry<String, Options> stringOptionsEntry: eachChoice.getChildOptions().entrySet()) {
                applyOperationSpecificTweaks(annotatedDocument, stringOptionsEntry.getValue(),
                        stringOptionsEntry.getKey());
            }
        } else if(operationId.startsWith("MAFFT")) {
            disablePreserveOrder(operationOptions);
        }
    }

    private static void disablePreserveOrder(Options operationOptions) {
        Option option = operationOptions.getOption("preserveOrder");
        if(option != null) {
            option.setEnabled(false);
            // While disabled, the option takes true as its value.
            option.setDisabledValue(true);
        }
    }

    private static void disableOutputOrderOption(AnnotatedPluginDocument annotatedDocument,
                                                 Options operationOptions) throws DocumentOperationException {
        SequenceAlignmentDocument document = (SequenceAlignmentDocument) annotatedDocument.getDocument();
        // The option name depends on alphabet and row count. A document with three or more rows
        // looks up the PROTEIN_multiple form first, then the NUCLEOTIDE_multiple form; two rows
        // use pairwise instead.
        Option enableOption =
                operationOptions.getOption("programOptions.PROTEIN_" +
                        (document.getNumberOfSequences() > 2 ? "multiple" : "pairwise") + "_PRESERVE_OUTORDER");
        if(enableOption == null) {
            enableOption =
                operationOptions.getOption("programOptions.NUCLEOTIDE_" +
                        (document.getNumberOfSequences() > 2 ? "multiple" : "pairwise") + "_PRESERVE_OUTORDER");
        }
        if(enableOption != null) {
            enableOption.setEnabled(false);
            enableOption.setDisabledValue(true);
        }
    }

    private static void disableStableOption(Options operationOptions) {
        Option stableOption = operationOptions.getOption("-stable");
        if(stableOption != null) {
            stableOption.setEnabled(false);
            // While disabled, the option takes the stable choice, labelled as preserving sequence
            // order.
            stableOption.setDisabledValue(
                    new OptionValue("stable", "Preserve sequence order",
                            "Sequences in the resulting alignment will be in the same order as those selected."));
        }
    }

    private static void disableDirectionOption(Options operationOptions) {
        Option directionOption = operationOptions.getOption("determineDirection");
        if(directionOption != null) {
            // The option is only disabled; no disabled value is set for it.
            directionOption.setEnabled(false);
        }
    }

    /**
     * Resolves the chosen aligner in two steps. The key is the page chooser's value when two or
     * more aligners exist, otherwise the key of the only child page. Then the registered operation
     * with that unique id is returned, or the last match if several share it.
     */
    DocumentOperation getSelectedOperation() {
        String debug = alignmentOptions.getChildOptionsPageChooser() != null ? alignmentOptions.getChildOptionsPageChooser().getValue().toString() : alignmentOptions.getChildOptions().keySet().iterator().next();
        assert debug != null;
        DocumentOperation op = null;
        for (DocumentOperation any : PluginUtilities.getDocumentOperations()) {
            if (debug.equals(any.getUniqueId())) {
                op = any;
            }
        }
        assert op != null;
        return op;
    }

    Options getSelectedOperationOptions() {
        String debug = alignmentOptions.getChildOptionsPageChooser() != null ? alignmentOptions.getChildOptionsPageChooser().getValue().toString() : alignmentOptions.getChildOptions().keySet().iterator().next();
        assert debug != null;
        DocumentOperation op = null;
        for (DocumentOperation any : PluginUtilities.getDocumentOperations()) {
            if (debug.equals(any.getUniqueId())) {
                op = any;
            }
        }
        assert op != null;
        // Returns the page under the same key that getSelectedOperation computes, so the two
        // getters agree on the aligner and its options.
        return alignmentOptions.getChildOptions().get(debug);
    }

    /**
     * RealignOperation uses this range both for extraction and for the result description.
     */
    RangeValue getRangeValue() {
        return (RangeValue) range.getValue();
    }

    void setRangeValue(RangeValue rangeValue) {
        range.setValue(rangeValue);
    }
}
