/*
 * Static helpers that report primer design outcomes. Each builds a message, HTML for breached
 * limits and no-primer results and plain text for per-sequence errors, then picks a delivery from
 * the runtime state. In the normal interface it shows a dialog. Under a script it throws or shows
 * a dialog with a don't-show-again option, and under tests it prints to standard error or calls a
 * FailureNotifier. Per-sequence errors are keyed by sequence index and turned into names through
 * sequenceNames.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.privateapi.RuntimeState;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.primer3io.ExplainSummary;
import com.nordedex.plugins.primerDesign.testing.FailureNotifier;
import com.nordedex.plugins.primerDesign.testing.TestingAnnotationGenerator;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * Provides utility methods to show various dialogs with design results.
 */
public class PrimerDialogs {

    /**
     * Only static helpers, so no instances are created.
     */
    private PrimerDialogs() {
    }

    public static void showBreachedLimitsDialog(Set<SequenceAnnotation> primersBreachedLimits, List<String> longestTandemRepeatAccessions) {
        // No dialog is shown when either list is empty, even if some primers breached limits.
        if (primersBreachedLimits.isEmpty() || longestTandemRepeatAccessions.isEmpty()) {
            return;
        }
        String message = "<html>" +
                "<strong>Some generated primers do not meet the characteristic constraints set in the options due to the primer containing an extension</strong>" +
                "<br><br>" +
                "Primers containing properties which do not meet the characteristic constraints:<br>" +
                "<ul>" +
                "<li>" +
                primersBreachedLimits.stream().map(SequenceAnnotation::getName).collect(Collectors.joining("</li>" + "<li>")) +
                "</li>" +
                "</ul>" +
                "</html>";

        // The accession list is shown only behind the Details button, as an HTML list.
        String more = "<ul>" +
                "<li>" +
                String.join("</li><li>", longestTandemRepeatAccessions) +
                "</li>" +
                "</ul>" +
                "<br><br>";

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Some Primers Breached Limits", null, Dialogs.DialogIcon.INFORMATION);
        options.setMoreOptionsButtonText("Details", "Hide Details");
        Dialogs.showMoreOptionsDialog(options, message, more);
    }

    public static void showDesignResult(boolean primerPairs, boolean multiSelection, ExplainSummary summary) throws DocumentOperationException {
        // Shows the no-primers dialog only when the summary reports it as accepted; otherwise
        // nothing is shown.
        if (summary.isAccepted()) {
            showNoPrimersDialog(primerPairs, multiSelection, summary.getCount(), summary.getReasonDescriptions(), summary.getSummary());
        }
    }

    public static void showNoPrimersDialog(boolean primerPairs, boolean multiSelection, int noPrimerCount, List<String> rejectionReasons, String consensus) throws DocumentOperationException {
        StringBuilder message = new StringBuilder();

        message.append(describeNoResults(primerPairs, multiSelection, noPrimerCount));

        if (!rejectionReasons.isEmpty()) {
            message.append(describeRejectionReasons(rejectionReasons));
        }

        // A script run throws with the reasons joined by commas and the consensus; a test run that
        // is not scripted prints to standard error; otherwise a dialog is shown.
        if (RuntimeState.isRunningFromScript() || TestGeneious.isRunningTest()) {
            if (RuntimeState.isRunningFromScript()) {
                throw new DocumentOperationException("Design failed reasons: " + StringUtilities.join(", ", rejectionReasons) + ": " + consensus);
            } else {
                System.err.println(message);
            }
        } else {
            // Failed or no results, pop up a message
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "No Primers", null, Dialogs.DialogIcon.INFORMATION);
            options.setMoreOptionsButtonText("Technical Details", "Hide Details");
            // A null or empty consensus is passed as null for the details text.
            Dialogs.showMoreOptionsDialog(options, message.toString(), consensus != null && !consensus.isEmpty() ? consensus : null);
        }
    }

    /**
     * For primerPairs false, multiSelection true and a count of 3, this gives "No suitable binding
     * sites were found in some of the selections." in bold; a count of 1 or 0 gives "in one of the
     * selections".
     */
    private static String describeNoResults(boolean primerPairs, boolean multiSelection, int noPrimerCount) {
        StringBuilder message = new StringBuilder();
        message.append("<b>No suitable");
        if (primerPairs) {
            message.append(" primer pairs");
        } else {
            message.append(" binding sites");
        }
        message.append(" were found");
        if (multiSelection) {
            if (noPrimerCount > 1) {
                message.append(" in some of the selections");
            } else {
                message.append(" in one of the selections");
            }
        }
        message.append(".</b>");
        return message.toString();
    }

    private static String describeRejectionReasons(List<String> rejectionReasons) {
        String rejectedColor = GuiUtilities.getColorAsHtml(Color.red.darker());
        // Each reason goes on its own line after a leading break, in dark red.
        StringBuilder message = new StringBuilder("<p>Candidates were rejected for the following reasons:<br><font color=" + rejectedColor + ">");
        for (String reason : rejectionReasons) {
            message.append("<br>").append(reason);
        }
        return message.toString();
    }

    public static void showNoResultsForExceptions(Map<Integer, ? extends Exception> sequenceExceptions, List<String> sequenceNames, @Nullable FailureNotifier failureNotifier) {
        // Nothing is shown for an empty map; the title is singular when exactly one sequence
        // failed.
        if (sequenceExceptions.size() > 0) {
            Dialogs.DialogOptions options = createNoPrimersOptions();
            showTextDialog(sequenceExceptions.size() == 1 ?
                            "Sequence had no results" :
                            "Some sequences had no results.",
                    describeExceptions(sequenceExceptions, sequenceNames),
                    options, failureNotifier
            );
        }
    }

    public static void showNoResultsForTupleErrors(Map<Integer, TestingAnnotationGenerator.TupleNotValidException> sequenceExceptions, List<String> sequenceNames, @Nullable FailureNotifier failureNotifier) {
        if (sequenceExceptions.size() > 0) {
            Dialogs.DialogOptions options = createNoPrimersOptions();
            showTextDialog(sequenceExceptions.size() == 1 ?
                            "Sequence had no results" :
                            "Some sequences had no results.",
                    describeTupleReasons(sequenceExceptions, sequenceNames),
                    options, failureNotifier
            );
        }
    }

    /**
     * Shows plain text in a read-only, transparent scroll area 500 pixels wide, as tall as the
     * text area prefers.
     */
    private static void showTextDialog(String title, String text, Dialogs.DialogOptions options, @Nullable FailureNotifier failureNotifier) {
        String message = title + "\n\n" + text;
        JTextArea textArea = new GTextArea();
        textArea.setText(message);
        textArea.setEditable(false);
        textArea.setOpaque(false);
        textArea.setFont(GuiUtilities.getStandardDialogFont());
        JScrollPane scrollPane = new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        scrollPane.setBorder(null);
        scrollPane.setPreferredSize(new Dimension(500, textArea.getPreferredSize().height));

        // A test run sends the message to the notifier if one is given and otherwise drops it; a
        // script gets a dialog tied to a don't-show-again key; a normal run gets a plain dialog.
        if (!TestGeneious.isRunningTest()) {
            if (RuntimeState.isRunningFromScript()) {
                // Script call
                Dialogs.showDialogWithDontShowAgain(options, scrollPane, "primerTestingNoResultsForScripts",
                        "Don't show again");
            } else {
                Dialogs.showDialog(options, scrollPane);
            }
        } else if (failureNotifier != null) {
            failureNotifier.notifyFailure(message);
        }
    }

    private static Dialogs.DialogOptions createNoPrimersOptions() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "No Primers", null, Dialogs.DialogIcon.INFORMATION);
        options.setMoreOptionsButtonText("Technical Details", "Hide Details");
        return options;
    }

    /**
     * Writes a name line followed by a message line for each failed sequence, in the map's
     * iteration order.
     */
    private static String describeExceptions(Map<Integer, ? extends Exception> sequenceExceptions, List<String> sequenceNames) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Integer, ? extends Exception> exceptionEntry : sequenceExceptions.entrySet()) {
            builder.append(sequenceNames.get(exceptionEntry.getKey())).append("\n");
            builder.append(exceptionEntry.getValue().getMessage()).append("\n");
        }
        return builder.toString();
    }

    private static String describeTupleReasons(Map<Integer, TestingAnnotationGenerator.TupleNotValidException> sequenceExceptions, List<String> sequenceNames) {
        // Groups the failing sequence indexes by their rejection reason, so each reason is listed
        // once.
        @SuppressWarnings("ConstantConditions") Map<TestingAnnotationGenerator.TupleNotValidException.Reason, List<Integer>> reasons = groupKeysByValue(sequenceExceptions, input -> input.reason);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<TestingAnnotationGenerator.TupleNotValidException.Reason, List<Integer>> exceptionEntry : reasons.entrySet()) {
            TestingAnnotationGenerator.TupleNotValidException.Reason reason = exceptionEntry.getKey();
            List<Integer> indexList = exceptionEntry.getValue();
            // For a reason shared by two sequences the heading reads "<reason text> (2
            // sequences):", followed by their names.
            builder.append(reason.reasonText)
                    .append(" (").append(StringUtilities.commaFormat(indexList.size())).append(" sequences):\n");

            int i = 0;
            for (Integer integer : indexList) {
                builder.append(sequenceNames.get(integer));
                // Names are separated by newlines with none after the last, and a blank line then
                // closes the group.
                if (i < indexList.size() - 1) {
                    builder.append("\n");
                }
                i++;
            }
            builder.append("\n\n");
        }
        return builder.toString();
    }

    /**
     * Inverts a map into groups of keys per classified value. The LinkedHashMap keeps groups in
     * the order their value first appears; for example {0→A, 1→B, 2→A} gives {A: [0, 2], B: [1]}.
     */
    private static <K, V, V2> Map<V2, List<K>> groupKeysByValue(Map<K, V> map, Function<V, V2> classifier) {
        Map<V2, List<K>> result = new LinkedHashMap<>();

        for (Map.Entry<K, V> entry : map.entrySet()) {
            V value = entry.getValue();
            V2 groupingCriteria = classifier.apply(value);
            // Creates the group on first sight of a value, so the following get never returns
            // null.
            result.computeIfAbsent(groupingCriteria, k -> new ArrayList<>());
            result.get(groupingCriteria).add(entry.getKey());
        }

        return result;
    }
}
