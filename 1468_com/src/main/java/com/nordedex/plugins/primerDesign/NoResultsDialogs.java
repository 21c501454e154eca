/*
 * Reports why primer design or primer testing produced no results. The design-failure path
 * (showNoPrimersDialog, then showDesignFailure) builds an HTML message from a bold header and an
 * optional list of rejection reasons. That message is shown in an information dialog with the
 * debug output as its details, is thrown as an exception under a script, or is printed to standard
 * error under a test. The no-results paths turn maps from sequence index to exception into plain
 * text, grouping tuple failures by their reason, and either show that text in a scrollable text
 * area or hand it to a testing listener. The integer keys of those maps index into the supplied
 * list of sequence names.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.privateapi.SystemFlags;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.primer3io.DesignFailure;
import com.nordedex.plugins.primerDesign.testing.TestingAnnotationGenerator;
import com.nordedex.plugins.primerDesign.testing.TestingResultsListener;
import com.google.common.base.Function;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class NoResultsDialogs {

    /**
     * Every member is static, so the constructor does nothing.
     */
    NoResultsDialogs() {}

    /**
     * Nothing is shown when designFailure reports no failure; otherwise its invalid region count,
     * reasons and debug output are passed on with both flags unchanged.
     */
    public static void showNoPrimersDialog(boolean findingDimers, boolean filterReduction, DesignFailure designFailure) throws DocumentOperationException {
        if(designFailure.hasFailure()) {
            NoResultsDialogs.showDesignFailure(
                    findingDimers,
                    filterReduction,
                    designFailure.getInvalidRegionCount(),
                    designFailure.getReasons(),
                    designFailure.getDebugOutput()
            );
        }
    }

    /**
     * Shows the user a dialog summarising the failure.
     *
     * @param reasons The rejection reasons. See {@link #buildRejectionReasons(java.util.List)}
     * @param debugOutput The debug information shown as details of the dialog
     * @throws DocumentOperationException if the operation cannot continue and should be stopped
     */
    public static void showDesignFailure(final boolean findingDimers, boolean filterReduction, final int invalidRegionsAmount, List<String> reasons,
                                          final String debugOutput) throws DocumentOperationException
    {
        // The message is HTML: the bold header always comes first, followed by the reasons block
        // when there is one.
        StringBuilder errorMessage = new StringBuilder();

        errorMessage.append(buildFailureHeader(findingDimers, filterReduction, invalidRegionsAmount));

        if(!reasons.isEmpty()) {
            errorMessage.append(buildRejectionReasons(reasons));
        }

        // Three outcomes follow. Interactive use shows a dialog. A running script throws, even
        // when a test is also running, because the script flag is checked first. A test without a
        // script only prints the message.
        if(!SystemFlags.isRunningScript() && !TestGeneious.isRunningTest()) {

            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "No Primers", null, Dialogs.DialogIcon.INFORMATION);
            options.setMoreOptionsButtonText("Show Details", "Hide Details");

            // A null or empty debug output is passed as null rather than as an empty details
            // string.
            Dialogs.showMoreOptionsDialog(options, errorMessage.toString(), (debugOutput == null || debugOutput.isEmpty()) ? null : debugOutput);
        }
        else {
            if(SystemFlags.isRunningScript()) {
                // The exception text uses the plain reasons joined by commas plus the raw debug
                // output, not the HTML header built above.
                throw new DocumentOperationException(
                        "Design failed reasons: "+StringUtilities.join(", ", reasons)+": "+debugOutput
                );
            }
            else {
                System.err.println(errorMessage);
            }
        }

    }

    /**
     * For example, designPrimers=true, multipleSelections=true and invalidRegionsAmount=2 give
     * "<b>No suitable primer pairs were found in some of the selections.</b>". A count of 1 or 0
     * gives "in one of the selections" instead, and with multipleSelections false no selection
     * phrase is added.
     */
    private static String buildFailureHeader(boolean designPrimers, boolean multipleSelections, int invalidRegionsAmount) {
        StringBuilder failureHeader = new StringBuilder();
        failureHeader.append("<b>No suitable");

        if(designPrimers) {
            failureHeader.append(" primer pairs");
        }
        else {
            failureHeader.append(" binding sites");
        }

        failureHeader.append(" were found");

        if(multipleSelections) {
            if(invalidRegionsAmount > 1) {
                failureHeader.append(" in some of the selections");
            }
            else {
                failureHeader.append(" in one of the selections");
            }
        }

        failureHeader.append(".</b>");
        return failureHeader.toString();
    }

    /**
     * Each reason is preceded by a line break inside the coloured font block. For example,
     * ["a","b"] gives "<p>Candidates were rejected for the following reasons:<br><font
     * color=#B00000><br>a<br>b".
     */
    private static String buildRejectionReasons(List<String> reasons) {

        StringBuilder rejectionReasons = new StringBuilder();

        rejectionReasons.append("<p>Candidates were rejected for the following reasons:<br>" +
                                    "<font color=#B00000>");

        for (String reason : reasons) {
            rejectionReasons.append("<br>").append(reason);
        }

        return rejectionReasons.toString();
    }

    /**
     * An empty map shows nothing. The singular title is used only when exactly one sequence
     * failed.
     */
    public static void showNoResultsDialog(final Map<Integer,? extends Exception> invalidRegions, List<String> allSequenceNames, @Nullable TestingResultsListener testingListener) {
        if(invalidRegions.size() > 0) {
            Dialogs.DialogOptions options = createNoPrimersOptions();
            showResultsDialog(invalidRegions.size()==1 ? "Sequence had no results" : "Some sequences had no results.", describeExceptions(invalidRegions, allSequenceNames), options, testingListener);
        }
    }

    public static void showTupleNoResultsDialog(final Map<Integer,TestingAnnotationGenerator.TupleNotValidException> invalidRegions,
                                          List<String> allSequenceNames, @Nullable TestingResultsListener testingListener)
    {
        if(invalidRegions.size() > 0) {
            Dialogs.DialogOptions options = createNoPrimersOptions();
            showResultsDialog(invalidRegions.size()==1 ? "Sequence had no results" : "Some sequences had no results.",
                    describeTupleReasons(invalidRegions, allSequenceNames), options, testingListener);
        }
    }

    /**
     * The title and description are separated by a blank line, and the same combined text goes to
     * either the dialog or the listener.
     */
    private static void showResultsDialog(String title, String description, Dialogs.DialogOptions options, @Nullable final TestingResultsListener testingListener) {
        String message = title + "\n\n" + description;

        JTextArea textArea = new GTextArea();
        textArea.setText(message);
        textArea.setEditable(false);
        textArea.setOpaque(false);
        textArea.setFont(GuiUtilities.getStandardDialogFont());
        JScrollPane scrollLabel = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollLabel.getViewport().setOpaque(false);
        scrollLabel.setOpaque(false);
        scrollLabel.setBorder(null);
        // Width is fixed at 500, while the height follows the text area's preferred height so the
        // pane fits the whole message.
        scrollLabel.setPreferredSize(new Dimension(500,textArea.getPreferredSize().height));

        // Under a test the message goes only to the listener and is dropped when the listener is
        // null. Under a script the dialog is keyed as "primerTestingNoResultsForScripts" so it can
        // be suppressed.
        if (!TestGeneious.isRunningTest()) {
            if(SystemFlags.isRunningScript()) {
                final String message1 = "Don't show again";
                Dialogs.showDialogWithDontShowAgain(options, scrollLabel, "primerTestingNoResultsForScripts", message1);
            }
            else {
                Dialogs.showDialog(options, scrollLabel);
            }
        } else {
            if (testingListener != null) {
                testingListener.onMessage(message);
            }
        }
    }

    private static Dialogs.DialogOptions createNoPrimersOptions() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "No Primers", null, Dialogs.DialogIcon.INFORMATION);
        options.setMoreOptionsButtonText("Show Details", "Hide Details");
        return options;
    }

    /**
     * Each entry produces two lines: the sequence name found at the key's index, then the
     * exception message. A key outside allSequenceNames makes get throw IndexOutOfBoundsException.
     */
    private static String describeExceptions(Map<Integer,? extends Exception> invalidRegions, List<String> allSequenceNames) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Integer, ? extends Exception> entry: invalidRegions.entrySet()) {
            builder.append(allSequenceNames.get(entry.getKey())).append("\n");
            builder.append(entry.getValue().getMessage()).append("\n");
        }
        return builder.toString();
    }

    /**
     * For example, {0:R1, 2:R1, 5:R2} gives "R1 text (2 sequences):\nname0\nname2\n\nR2 text (1
     * sequences):\nname5\n\n". Reasons appear in the order they are first met in the map.
     */
    private static String describeTupleReasons(Map<Integer, TestingAnnotationGenerator.TupleNotValidException> invalidRegions, List<String> allSequenceNames) {
        Map<TestingAnnotationGenerator.TupleNotValidException.Reason, List<Integer>> reasons = groupByKey(invalidRegions, reasonExtractor);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<TestingAnnotationGenerator.TupleNotValidException.Reason, List<Integer>> entry : reasons.entrySet()) {
            TestingAnnotationGenerator.TupleNotValidException.Reason reason = entry.getKey();
            List<Integer> sequences = entry.getValue();
            builder.append(reason.reasonText);
            builder.append(" (").append(StringUtilities.commaFormat(sequences.size())).append(" sequences):\n");
            int i = 0;
            for (Integer sequence : sequences) {
                builder.append(allSequenceNames.get(sequence));
                // Newlines go only between names, so the last name in a group is followed directly
                // by the group's trailing blank line.
                if(i < sequences.size() -1) {
                    builder.append("\n");
                }
                i++;
            }
            builder.append("\n\n");
        }
        return builder.toString();
    }

    /**
     * Inverts the map, so each computed group value maps to the keys that produced it. The
     * LinkedHashMap keeps groups in the order first seen, and keys within a group follow the
     * iteration order of items.
     */
    private static <K,V,V2> Map<V2, List<K>> groupByKey(Map<K, V> items, Function<V, V2> keyGroupFunction) {
        Map<V2, List<K>> result = new LinkedHashMap<V2, List<K>>();
        for (Map.Entry<K, V> item: items.entrySet()) {
            V2 v2 = keyGroupFunction.apply(item.getValue());
            // The first key seen for a new group value creates that group's list; later keys are
            // appended to it.
            if (result.get(v2) == null) {
                result.put(v2, new ArrayList<K>());
            }
            result.get(v2).add(item.getKey());
        }
        return result;
    }

    /**
     * Supplies the grouping value used by describeTupleReasons, namely the exception's reason
     * field, so sequences that share a reason are listed together.
     */
    private static final Function<TestingAnnotationGenerator.TupleNotValidException,TestingAnnotationGenerator.TupleNotValidException.Reason> reasonExtractor = new Function<TestingAnnotationGenerator.TupleNotValidException, TestingAnnotationGenerator.TupleNotValidException.Reason>() {
        @Override
        public TestingAnnotationGenerator.TupleNotValidException.Reason apply(TestingAnnotationGenerator.TupleNotValidException input) {
            return input.reason;
        }
    };
}
