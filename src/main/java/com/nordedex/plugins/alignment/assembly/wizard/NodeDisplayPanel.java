/*
 * Shows the current wizard node: a large heading with the node's question, or a lead-in sentence
 * at a leaf. Below it comes either a grid of answer buttons or, for a SuggestionNode, text panes
 * with the suggestion and its alternatives. Clicking an answer moves the panel to that child,
 * rebuilds it and then notifies the listeners added through addListener. setNode lets the owner
 * move it from outside without notifying them.
 */
package com.nordedex.plugins.alignment.assembly.wizard;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

class NodeDisplayPanel extends GPanel {

    private WizardNode currentNode;

    private final GLabel textPane;
    private final GPanel buttonPanel;
    private final SimpleListenerManager listenerManager = new SimpleListenerManager();

    public NodeDisplayPanel(WizardNode currentNode) {
        this.currentNode = currentNode;
        int maxWidth = 500;
        // Uses one column with a preferred and maximum width of 500 pixels, rows capped at 300
        // pixels, and no outer insets.
        MigLayout layout = new MigLayout(new LC().insets("0").fill(), new AC().align("left").size(":" +maxWidth +":" +maxWidth), new AC().align("left").grow().size("::" + 300));
        setLayout(layout);

        GPanel titlePanel = new GPanel(new MigLayout());
        textPane = new GLabel();
        textPane.setFont(new Font(null, Font.PLAIN, 20));
        titlePanel.add(textPane);

        // The heading sits at the bottom of its row and the buttons at the top of theirs, so the
        // two stay together.
        add(titlePanel, new CC().wrap().alignY("bottom"));
        buttonPanel = new GPanel(new MigLayout());
        buttonPanel.setMaximumSize(new Dimension(maxWidth, 250));
        add(buttonPanel, new CC().wrap().alignY("top"));

        updateForCurrentChoice();
    }

    private void updateForCurrentChoice() {
        // Text
        Set<Map.Entry<WizardNode.Answer, WizardNode>> possibilities = currentNode.getChildren().entrySet();
        boolean hasQuestion = !possibilities.isEmpty();
        // A node without children is a leaf, so it gets a lead-in sentence instead of a question.
        textPane.setText(hasQuestion ? "<html>" + currentNode.question + "</html>" : "<html>We suggest you try...</html>");

        // Buttons
        buttonPanel.removeAll();
        if(currentNode instanceof SuggestionNode) {
            addFinalSuggestion();
        }
        else {
            addChoiceButtons(possibilities);
        }
        // Components were removed and added, so layout and painting are redone for a panel that
        // may already be visible.
        revalidate();
        repaint();
    }

    private void addFinalSuggestion() {
        String suggestion = ((SuggestionNode)currentNode).getSuggestionHtml();

        // show possible alternatives
        List<SuggestionNode.SuggestedAssembler> alternatives = ((SuggestionNode)currentNode).alternatives;
        // With alternatives X and Y the text reads "Alternatives to try: X, Y"; with none, a
        // general note is shown instead.
        String alternativesText = alternatives.isEmpty() ? "Note that we recommend comparing results from other assemblers" :
                "Alternatives to try: " + alternatives.stream().map(p -> p.value).collect(Collectors.joining(", "));
        String alternativesHtml = String.format("<span style=\"font-size:8px\"><b>%s</b></span>", alternativesText);


        GTextPane suggestionPane = createTextPane(suggestion);
        GTextPane alternativesPane = createTextPane(alternativesHtml);
        // The "!" sizes fix both panes at 450 pixels wide and the suggestion at 180 high, so the
        // length of the text does not change the layout.
        buttonPanel.add(suggestionPane, new CC().width("450!").height("180!").wrap());
        buttonPanel.add(alternativesPane, new CC().width("450!").minHeight("35"));
    }

    @Nonnull
    private GTextPane createTextPane(String html) {
        GTextPane suggestionPane = new GTextPane();
        suggestionPane.setEditable(false);
        suggestionPane.setOpaque(true);
        suggestionPane.setContentType("text/html");
        suggestionPane.setText(html);
        suggestionPane.addHyperlinkListener(new DefaultHyperlinkListener());
        suggestionPane.setBackground(UI.General.getPanelDarkColor());
        suggestionPane.setForeground(UI.General.getTextColor());
        suggestionPane.setMargin(new Insets(10, 10, 10, 10));
        return suggestionPane;
    }

    private void addChoiceButtons(Set<Map.Entry<WizardNode.Answer, WizardNode>> possibilities) {
        int numRows = calculateNumRows(possibilities);
        // Row length comes from the row count. For 5 answers, calculateNumRows gives 3 rows and
        // buttonsPerRow is ceil(5/3) = 2, so the buttons land as 2, 2 and 1.
        double buttonsPerRow = Math.ceil(possibilities.size() / (double) numRows);

        int col = 0;
        for (final Map.Entry<WizardNode.Answer, WizardNode> entry : possibilities) {
            col++;
            GButton button = new ChoiceButton(entry.getKey());
            // Updates before notifying, so a listener calling getCurrent() already sees the chosen
            // child.
            button.addActionListener(e -> {
                currentNode = entry.getValue();
                updateForCurrentChoice();
                listenerManager.objectChanged();
            });
            // col counts the buttons in the current row; the button that fills the row gets wrap
            // and the count restarts.
            if(col == buttonsPerRow) {
                col = 0;
                buttonPanel.add(button, new CC().wrap());
            }
            else {
                buttonPanel.add(button);
            }
        }
    }

    /**
     * Uses fixed rows for small counts: 1 or 2 answers share one row, 3 are stacked one per row,
     * and 4 make a 2 by 2 grid. Larger counts use ceil(n / 2) rows, for example 4 rows for 7
     * answers.
     */
    private static int calculateNumRows(Set<Map.Entry<WizardNode.Answer, WizardNode>> possibilities) {
        //TODO generalise
        int numRows;
        switch (possibilities.size()) {
            case 1:
            case 2:
                numRows = 1;
                break;
            case 3:
                numRows = 3;
                break;
            case 4:
                numRows = 2;
                break;
            default:
                numRows = (int) Math.ceil(possibilities.size() / 2.0);
        }
        return numRows;
    }

    void setNode(WizardNode newNode) {
        // The identity check skips the rebuild when the owner passes back the node already shown;
        // no listeners are notified here.
        if(currentNode != newNode) {
            currentNode = newNode;
            updateForCurrentChoice();
        }
    }

    public void addListener(SimpleListener listener) {
        listenerManager.add(listener);
    }

    public WizardNode getCurrent() {
        return currentNode;
    }
}
