/*
 * Runs a question wizard that picks a de novo assembler or a mapper, shown as dialog options. The
 * history list holds the path walked through a tree of WizardNode questions, and its last entry is
 * the node on screen. A choice button in NodeDisplayPanel appends the chosen child, and Go back
 * removes the last entry. Both then call refreshPanels, which updates the question view, the
 * answered-question list, the still-reachable suggestions and the enabled state of Go back and OK.
 * On OK at a leaf, the suggestion goes to the SuggestionHandler, after its plugin is installed
 * when no installed assembler matches.
 */
package com.nordedex.plugins.alignment.assembly.wizard;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.alignment.assembly.AssemblyOperation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class WizardOptions extends Options {
    /**
     * Gets the chosen SuggestionNode from the OK action, either directly or from the install
     * listener once the plugin install reports a change.
     */
    final SuggestionHandler onSuggestion;
    private PossibilitiesPanel possibilitiesPanel;
    private AnswersPanel answersPanel;
    private NodeDisplayPanel nodePanel;
    private JButton goBackButton;

    /**
     * Index 0 is always the root given to the constructor. Go back is enabled only while more than
     * one node is held, so the list never becomes empty and currentNode() always has an entry.
     */
    private final List<WizardNode> history;
    private final AssemblyOperation.AssemblyType assemblyType;

    public interface SuggestionHandler {
        void apply(SuggestionNode suggestionNode);
    }

    public WizardOptions(WizardNode questions, AssemblyOperation.AssemblyType assemblyType, SuggestionHandler onSuggestion) {
        super(WizardOptions.class);
        this.onSuggestion = onSuggestion;
        history = new ArrayList<>();
        history.add(questions);
        this.assemblyType = assemblyType;
    }

    @Override
    protected JPanel createPanel() {
        WizardNode currentNode = currentNode();
        answersPanel = new AnswersPanel();
        // Labels come from every leaf under the root, so the panel lists all suggestions at the
        // start and later refreshes only mark which ones stay reachable.
        possibilitiesPanel = new PossibilitiesPanel(getLeafLabels(currentNode));
        nodePanel = new NodeDisplayPanel(currentNode);


        GPanel mainPanel = new GPanel();
        mainPanel.setLayout(new BorderLayout());



        GPanel optionsPanel = new GPanel();
        optionsPanel.setLayout(new BorderLayout());
        optionsPanel.setBorder(new EmptyBorder(10, 10, 0, 0));

        GPanel mainOptionPanel = new GPanel();
        mainOptionPanel.setLayout(new BoxLayout(mainOptionPanel, BoxLayout.Y_AXIS));
        mainOptionPanel.setPreferredSize(new Dimension(250, 400));

        GPanel titlePanel = new GPanel();
        titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
        titlePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        titlePanel.add(new GLabel(assemblyType == AssemblyOperation.AssemblyType.DENOVO ?
                "<html><strong>Assembler options</strong></html>":
                "<html><strong>Mapper options</strong></html>"));
        mainOptionPanel.add(titlePanel);

        mainOptionPanel.add(answersPanel);
        mainOptionPanel.add(possibilitiesPanel);

        optionsPanel.add(mainOptionPanel, BorderLayout.NORTH);
        mainPanel.add(optionsPanel, BorderLayout.WEST);



        JPanel treePanel = new JPanel();
        treePanel.setBackground(UI.General.getPanelContentBackgroundColor());
        treePanel.setLayout(new BoxLayout(treePanel, BoxLayout.Y_AXIS));
        treePanel.setBorder(new EmptyBorder(10, 10, 5, 10));
        // The panel fires this after it has already moved to the clicked child, so getCurrent()
        // returns the node to append. refreshPanels then hands that same node back to setNode,
        // which skips the rebuild.
        nodePanel.addListener(() -> {
            history.add(nodePanel.getCurrent());
            refreshPanels();
        });
        treePanel.add(nodePanel);

        GPanel bottomButtonPanel = new GPanel(new FlowLayout(FlowLayout.LEADING));
        goBackButton = new GButton("Go back");
        bottomButtonPanel.add(goBackButton);
        treePanel.add(bottomButtonPanel);

        // Removing the last entry makes its parent current again. setNode gets a different node
        // here, so the question and buttons are rebuilt.
        goBackButton.addActionListener(e -> {
            history.remove(history.size() - 1);
            refreshPanels();
        });
        goBackButton.setEnabled(false);
        mainPanel.add(treePanel);



        return mainPanel;
    }

    public Component getExtraLeftButtonPanelComponent() {
        if (assemblyType == AssemblyOperation.AssemblyType.DENOVO) {
            return GTextPane.createHtmlPane(String.format("<a href=\"%s\">Learn more</a> about these assemblers", com.nordedex.geneious.common.links.HelpLinks.getInstance().getUrl("ASSEMBLER_DECISION_TREE")));
        }
        else {
            return GTextPane.createHtmlPane(String.format("<a href=\"%s\">Learn more</a> about these mappers", com.nordedex.geneious.common.links.HelpLinks.getInstance().getUrl("MAPPER_DECISION_TREE")));
        }
    }

    /**
     * Call after every change to history. OK is enabled only once the current node has no
     * children.
     */
    private void refreshPanels() {
        WizardNode currentNode = currentNode();
        nodePanel.setNode(currentNode);
        possibilitiesPanel.setPossible(getLeafLabels(currentNode));
        answersPanel.setAnswers(getAnswerLabels(history));
        goBackButton.setEnabled(history.size() > 1);
        okAction.setEnabled(isReadyToSubmit());
    }

    /**
     * Collects labels depth first, in the order of each getChildren() map, and a SuggestionNode
     * adds its main assembler and then its alternatives. For example, a root whose two answers
     * lead to leaves suggesting [A, B] and [C] yields [A, B, C]. A label reached through several
     * leaves appears more than once.
     */
    private static List<String> getLeafLabels(WizardNode node) {
        List<String> possibilities = new ArrayList<>();
        if(node.getChildren().isEmpty()) {
            if(node instanceof SuggestionNode) {
                SuggestionNode suggestionNode = (SuggestionNode) node;
                possibilities.add(suggestionNode.assembler.value);
                for (SuggestionNode.SuggestedAssembler assembler : suggestionNode.alternatives) {
                    possibilities.add(assembler.value);
                }
            }
            else {
                assert false;
            }
        }
        else {
            for (Map.Entry<WizardNode.Answer, WizardNode> child : node.getChildren().entrySet()) {
                possibilities.addAll(getLeafLabels(child.getValue()));
            }
        }
        return possibilities;
    }

    private boolean isReadyToSubmit() {
        return !hasPendingQuestion();
    }


    /**
     * True only when the current node is a SuggestionNode whose assembler's unique id matches an
     * installed assembler.
     */
    final boolean isInstalledSuggestion() {
        return currentNode() instanceof SuggestionNode && ((SuggestionNode)currentNode()).hasInstalledAssembler();
    }

    final boolean hasPendingQuestion() {
        return !currentNode().getChildren().isEmpty();
    }

    /**
     * Returns false after the message while a question is still open, and true once the suggestion
     * has been applied or its install has been started.
     */
    private final Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {

        @Override
        public boolean performed(GDialog dialog) {
            if(hasPendingQuestion()) {
                Dialogs.showMessageDialog("Please answer the questions so we can come up with a suggestion.");
                return false;
            }

            if(isInstalledSuggestion()) {
                SuggestionNode suggestion = currentSuggestion();
                onSuggestion.apply(suggestion);
            }
            else {
                // The listener looks up the current suggestion when the install reports a change,
                // not when the install starts.
                PrivateApiUtilities.installPlugin(currentSuggestion().assembler.pluginId, new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        SuggestionNode suggestion = currentSuggestion();
                        onSuggestion.apply(suggestion);
                    }
                }, dialog.getOwner(), false);
            }
            return true;
        }
    };

    public Dialogs.DialogOptions getDialogOptions() {
        // Sets the starting state, which is disabled when the root still has a question.
        okAction.setEnabled(isReadyToSubmit());
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL},
                assemblyType == AssemblyOperation.AssemblyType.DENOVO ? "Which assembler should I use?" :
                        "Which mapper should I use", null);
        dialogOptions.setMaxWidth(500);
        return dialogOptions;
    }

    private WizardNode currentNode() {
        return history.get(history.size() - 1);
    }

    /**
     * Returns the answer key whose child equals the given node. Consecutive history entries are
     * parent and child, so reaching the throw means history holds two unlinked nodes.
     */
    private static WizardNode.Answer findChoiceBetween(WizardNode parent, WizardNode child) {
        if(parent == null) return null;
        for (Map.Entry<WizardNode.Answer, WizardNode> stringChoiceNodeEntry : parent.getChildren().entrySet()) {
            if(stringChoiceNodeEntry.getValue().equals(child)) return stringChoiceNodeEntry.getKey();
        }
        throw new IllegalStateException("Something broke!  Teleported from " + parent + " to " + child);
    }

    /**
     * Pairs each history entry with the one before it, so a history of n nodes gives n-1 labels.
     * For [root, a, b] it returns the labels of the answers root to a and a to b, and the root
     * alone gives an empty list.
     */
    private static List<String> getAnswerLabels(List<WizardNode> history) {
        List<String> answers = new ArrayList<String>();
        WizardNode previous = null;
        for (WizardNode current : history) {
            if(previous != null) {
                answers.add(findChoiceBetween(previous, current).label);
            }
            previous = current;
        }
        return answers;
    }

    /**
     * Null when the current node is not a SuggestionNode.
     */
    final SuggestionNode currentSuggestion() {
        WizardNode wizardNode = currentNode();
        if(wizardNode instanceof SuggestionNode) return (SuggestionNode)wizardNode;
        else return null;
    }

}
