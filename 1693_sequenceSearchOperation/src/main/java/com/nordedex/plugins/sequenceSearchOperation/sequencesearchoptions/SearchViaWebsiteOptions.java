/*
 * Builds the options panel for sending a query to the NCBI BLAST website: query input controls, a
 * warning shown when the query is too long, and a radio choice of BLAST program.
 * QueryInputMethodOptions and ManualQueryOptions are linked, and change listeners on both do two
 * things. They recheck the query length on a background thread and apply the alert's visibility on
 * the UI thread. They also enable only the BLAST programs that match the query's alphabet. Callers
 * read the result through getQuerySequences and isQueryTooLong.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.common.e.b;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions.QueryInputMethodOptions;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class SearchViaWebsiteOptions extends Options {

    /**
     * The comparison is strictly greater-than, so a 1500-residue query passes and a 1501-residue
     * query triggers the alert.
     */
    private static final int MAX_QUERY_LENGTH = 1500;

    private final QueryInputMethodOptions queryInputMethod;

    private final String tooLongMessage = "<html><b>Your query is too long for Geneious to send to the NCBI website.</b><br>" +
            "Geneious can open the correct NCBI service, but you will need to export your query to the website manually.<br>" +
            "For information on how to do this, see Details.</html>";

    private final String websiteInstructions = "<html>To enter your query sequence into the NCBI website, you can copy/paste the sequence directly into the Query Sequence field, " +
            "or you can export your query in FASTA format and upload it to the website.<br><br>For details on how to export and upload your query, " +
            "see this <a href=" + b.i().d(SequenceSearchOptions.THROTTLING_ARTICLE_KEY) + ">knowledge base article.</a></html>";

    public SearchViaWebsiteOptions(List<AnnotatedPluginDocument> documentList, SequenceSelection sequenceSelection) throws DocumentOperationException {

        ManualQueryOptions manualQueryOptions = new ManualQueryOptions();
        queryInputMethod = QueryInputMethodOptions.create(sequenceSelection, documentList, manualQueryOptions, false, false);
        // Initialized before the alphabet check further down reads the query sequence.
        queryInputMethod.initialize();


        String webAlertPanelName = "ncbiAlertPanel";
        // The alert is a child Options whose panel is the AlertPanel. updateAlertVisibility looks
        // it up later by this name to show or hide it.
        addChildOptions(webAlertPanelName, "", null, new Options() {
            @Override
            protected JPanel createPanel() {
                return createAlertPanel();
            }
        });
        final Option dividerOption = addDivider("");
        // The same listener is attached to both sources, so switching input method or editing the
        // manual query both recheck the length.
        SimpleListener visibilityListener = () -> updateAlertVisibility(webAlertPanelName, dividerOption);
        queryInputMethod.addChangeListener(visibilityListener);
        manualQueryOptions.addChangeListener(visibilityListener);
        // Run once at construction so the alert matches the starting query before any change event
        // fires.
        updateAlertVisibility(webAlertPanelName, dividerOption);

        addLabel("<html><b>Query Sequences:</b></html>", false, true);
        addChildOptions("queryInputMethod", "", null, queryInputMethod);
        addChildOptions("manualQuery", "", null, manualQueryOptions);
        queryInputMethod.setManualQueryOptions(manualQueryOptions);

        addDivider("");

        addLabel("<html><b>Settings:</b></html>", false, true);

        OptionValue[] nucleotideSearches = new OptionValue[]{
                new OptionValue("blastn", "<html>blastn <i>(nucleotide > nucleotide database)</i></html>", "", true),
                new OptionValue("blastx", "<html>blastx <i>(translated nucleotide > protein database)</i></html>", "", true),
                new OptionValue("tblastx", "<html>tblastx <i>(translated nucleotide > translated nucleotide database)</i></html>", "", true)
        };

        OptionValue[] proteinSearches = new OptionValue[]{
                new OptionValue("blastp", "<html>blastp <i>(protein > protein database)</i></html>", "", true),
                new OptionValue("tblastn", "<html>tblastn <i>(protein > translated nucleotide database)</i></html>", "", true)
        };



        List<OptionValue> allOptions = Stream.concat(Arrays.stream(nucleotideSearches), Arrays.stream(proteinSearches))
                .collect(Collectors.toList());

        // Any alphabet other than NUCLEOTIDE is treated as protein. The default selection is
        // therefore blastn for nucleotide queries and blastp otherwise.
        boolean initiallyNucleotide = queryInputMethod.getQuerySequence().getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;
        addRadioOption("NCBISearchType", "", allOptions, initiallyNucleotide ? nucleotideSearches[0] : proteinSearches[0], Alignment.VERTICAL_ALIGN);

        enableOptionsForAlphabet(initiallyNucleotide ? nucleotideSearches : proteinSearches, allOptions);

        // Recomputes the enabled programs whenever the input method changes or the manual query's
        // alphabet changes.
        SimpleListener alphaChangeListener = () -> enableOptionsForAlphabet(queryInputMethod.getQuerySequence().getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE ? nucleotideSearches : proteinSearches,
                allOptions);
        queryInputMethod.addChangeListener(alphaChangeListener);
        manualQueryOptions.addAlphabetChangeListener(alphaChangeListener);


    }

    /**
     * First enables every option, then sets each one to whether it appears in enableOptions. For
     * example, a protein query leaves blastp and tblastn enabled and disables blastn, blastx and
     * tblastx.
     */
    private static void enableOptionsForAlphabet(OptionValue[] enableOptions, List<OptionValue> allOptions) {
        List<OptionValue> toEnable = Arrays.asList(enableOptions);
        allOptions.forEach(op -> op.setEnabled(true));
        allOptions.forEach(op -> op.setEnabled(toEnable.contains(op)));
    }

    public List<SequenceDocument> getQuerySequences() throws DocumentOperationException {
        return queryInputMethod.getQuery(false, false).getSequences();
    }

    public boolean isQueryTooLong() throws DocumentOperationException {
        // Compares the query length against MAX_QUERY_LENGTH.
        return queryInputMethod.getQueryLength(false) > MAX_QUERY_LENGTH;
    }

    private void updateAlertVisibility(String webAlertPanelName, Option dividerOption) {
        // The length check runs on a new thread. A DocumentOperationException is rethrown as
        // RuntimeException, which ends that thread without changing visibility.
        new Thread(() -> {
            boolean visible;
            try {
                visible = isQueryTooLong();
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e);
            }

            // Visibility changes are handed to ThreadUtilities.invokeNowOrLater so the Swing
            // components are updated from there.
            ThreadUtilities.invokeNowOrLater(() -> {
                getChildOptions().get(webAlertPanelName).setVisible(visible);
                dividerOption.setVisible(visible);
            });
        }).start();
    }

    private JPanel createAlertPanel() {
        AlertPanel alertPanel = new AlertPanel();
        // Shows the too-long warning with the website export instructions as its details text, at
        // WARNING level.
        alertPanel.showAlert(tooLongMessage, websiteInstructions, AlertPanel.AlertLevel.WARNING);
        return alertPanel;
    }
}
