/*
 * Builds the page for running BLAST on the NCBI website: a query input chooser with a manual query
 * field, a hidden warning that shows when the selected query residues exceed 1500, and radio
 * buttons for five BLAST programs. Listeners on the input choice and on the manual query text
 * recompute the warning on a background thread and hand the visibility change to invokeNowOrLater.
 * Listeners on the input choice and on the manual alphabet enable only the programs that match the
 * query's alphabet. getQuerySequences and isQueryTooLong read the current selection.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.common.help.HelpLinks;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions.QueryInputMethodOptions;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Provides options for Perform BLAST via the NCBI website.  Will check if the query is too big to paste into the NCBI
 * website and display a warning if so.
 *
 */
public class SearchViaWebsiteOptions extends Options {
    private final QueryInputMethodOptions queryInputOptions;

    /**
     * Limit on the summed residue count of all selected queries; isQueryTooLong is true only when
     * the total is strictly greater, so exactly 1500 residues shows no warning.
     */
    private static final int MAX_QUERY_LENGTH = 1500;

    private final String tooLongMessage = "<html><b>Your query is too long for Geneious to send to the NCBI website.</b>" +
            "<br>Geneious can open the correct NCBI service, but you will need to export your query to the website manually." +
            "<br>For information on how to do this, see Details.</html>";

    /**
     * The link target comes from HelpLinks using SequenceSearchOptions.HELP_ARTICLE_ID.
     */
    private final String helpMessage = "<html>To enter your query sequence into the NCBI website, you can copy/paste the sequence directly into" +
            " the Query Sequence field, or you can export your query in FASTA format and upload it to the website." +
            "<br><br>For details on how to export and upload your query, see this " +
            "<a href=" + HelpLinks.getInstance().getArticleUrl(SequenceSearchOptions.HELP_ARTICLE_ID) + ">knowledge base article.</a></html>";



    @SuppressWarnings("unchecked")
    public SearchViaWebsiteOptions(List<AnnotatedPluginDocument> documentList, SequenceSelection sequenceSelection) throws DocumentOperationException {
        ManualQueryOptions manualQueryOptions = new ManualQueryOptions();
        queryInputOptions = QueryInputMethodOptions.create(
                sequenceSelection,
                documentList,
                manualQueryOptions,
                false,
                false);
        queryInputOptions.reset();

        String warningLabelName = "ncbiAlertPanel";
        // An anonymous Options whose only content is the alert panel, so its visibility can be
        // switched by looking it up under this name in getChildOptions.
        addChildOptions(warningLabelName, "", null, new Options() {
            @Override
            protected JPanel createPanel() {
                return createWarningPanel();
            }
        });

        // This divider is shown and hidden together with the warning.
        Option dividerLabel = addDivider("");

        SimpleListener warningVisibilitySetter = () -> updateWarningVisibility(warningLabelName, dividerLabel);
        queryInputOptions.addSelectionListener(warningVisibilitySetter);
        manualQueryOptions.addQueryChangeListener(warningVisibilitySetter);
        // Called once so the warning starts in the state that fits the initial query.
        updateWarningVisibility(warningLabelName, dividerLabel);

        addLabel("<html><b>Query Sequences:</b></html>", false, true);
        addChildOptions("queryInputMethod", "", null, queryInputOptions);
        addChildOptions("manualQuery", "", null, manualQueryOptions);
        queryInputOptions.bindManualVisibility(manualQueryOptions);
        addDivider("");

        addLabel("<html><b>Settings:</b></html>", false, true);
        final OptionValue[] nucleotide = new OptionValue[] {
                new OptionValue("blastn", "<html>blastn <i>(nucleotide > nucleotide database)</i></html>", "", true),
                new OptionValue("blastx", "<html>blastx <i>(translated nucleotide > protein database)</i></html>", "", true),
                new OptionValue("tblastx", "<html>tblastx <i>(translated nucleotide > translated nucleotide database)</i></html>", "", true)};
        final OptionValue[] protein = new OptionValue[] {
                new OptionValue("blastp", "<html>blastp <i>(protein > protein database)</i></html>", "", true),
                new OptionValue("tblastn", "<html>tblastn <i>(protein > translated nucleotide database)</i></html>", "", true)};
        final List<OptionValue> options = Stream.concat(Arrays.stream(nucleotide),
                                                        Arrays.stream(protein))
                .collect(Collectors.toList());
        // The starting program follows the initial query: blastn for a nucleotide query, otherwise
        // blastp.
        boolean isNucleotide = queryInputOptions.getQueryType().getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;
        addRadioOption("NCBISearchType", "", options, isNucleotide ? nucleotide[0] : protein[0], Alignment.VERTICAL_ALIGN);
        setEnabledOptions(isNucleotide ? nucleotide : protein, options);

        // The default value is chosen only at construction; this listener changes only which
        // values are enabled.
        SimpleListener selectionToAlgorithm = () -> setEnabledOptions(queryInputOptions.getQueryType().getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE ? nucleotide : protein, options);
        queryInputOptions.addSelectionListener(selectionToAlgorithm);
        manualQueryOptions.addAlphabetChangeListener(selectionToAlgorithm);
    }

    /**
     * Leaves a value enabled only if it appears in the given array and disables every other one;
     * with the protein array, blastp and tblastn stay enabled while blastn, blastx and tblastx are
     * disabled.
     */
    private static void setEnabledOptions(OptionValue[] nucleotide, List<OptionValue> options) {
        List<OptionValue> selected = Arrays.asList(nucleotide);
        options.forEach(v -> v.setEnabled(true));
        options.forEach(v -> v.setEnabled(selected.contains(v)));
    }

    public List<SequenceDocument> getQuerySequences() throws DocumentOperationException {
        return queryInputOptions.getSelectedDocuments(false, false).getSequences();
    }

    public boolean isQueryTooLong() throws DocumentOperationException {
        // Example: selected queries of 900 and 700 residues total 1600, which is over 1500.
        int seqTotal = queryInputOptions.countSelectedResidues(false);
        return seqTotal > MAX_QUERY_LENGTH;
    }

    private void updateWarningVisibility(String warningLabelName, Option dividerLabel) {
        // While tests run no thread is started and the visibility is left as it is.
        if(!TestGeneious.isRunningTest()) {

            // The residue count runs on a new thread and only the visibility change goes through
            // invokeNowOrLater, so the listener returns without waiting for the count.
            new Thread(() -> {
                boolean tooLong = false;

                try {
                    tooLong = isQueryTooLong();
                } catch (DocumentOperationException e) {
                    // A failed count is rethrown unchecked inside the thread, so no visibility
                    // change is applied for that run.
                    throw new RuntimeException(e);
                }

                // The lambda below needs an effectively final copy of the result.
                boolean finalTooLong = tooLong;
                ThreadUtilities.invokeNowOrLater(() -> {
                    Options warningLabelOptions = (Options) getChildOptions().get(warningLabelName);
                    warningLabelOptions.setVisible(finalTooLong);
                    dividerLabel.setVisible(finalTooLong);
                });


            }).start();
        }
    }

    /**
     * The too-long text is the alert's headline and the help text with the article link is its
     * details.
     */
    private JPanel createWarningPanel() {
        AlertPanel alert = new AlertPanel();
        alert.showAlert(tooLongMessage, helpMessage, AlertPanel.AlertLevel.WARNING);
        return alert;
    }


}
