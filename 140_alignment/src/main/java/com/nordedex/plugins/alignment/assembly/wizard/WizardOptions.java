/*
 * Drives a question-and-answer dialog that steers the user toward an assembler or a mapper by
 * walking a tree of Wizard nodes. A history list starts with the root question. The node display
 * panel appends a node each time it reports a change, and the Go back button removes the last one.
 * After every change, refresh rebuilds the display, the list of options still reachable, and the
 * answers given so far. Those answers are recovered by finding, for each consecutive pair in
 * history, the parent's choice that leads to the child. OK is enabled only when the current node
 * has no choices, and it passes the current question to the SuggestionAction only if that question
 * is terminal.
 */
package com.nordedex.plugins.alignment.assembly.wizard;

import com.nordedex.geneious.common.urls.UrlRegistry;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WizardOptions extends Options {

    private PossibilitiesPanel possibilitiesPanel;
    private AnswersPanel answersPanel;
    private NodeDisplayPanel nodeDisplayPanel;
    private JButton goBackButton;
    /**
     * Callback that receives the chosen terminal question when OK is pressed on a selectable node.
     */
    final SuggestionAction suggestionAction;

    public interface SuggestionAction {
        /**
         * Invoked when the dialog is closed.
         *
         * @param terminalNode The terminal node representing the assembly type to use
         */
        void apply(WizardQuestion terminalNode);
    }

    /**
     * Path from the root to the current step, whose last element is always the current step. Go
     * back is enabled only while this holds more than one node, so the root is never removed.
     */
    private final List<Wizard> history;

    /**
     * Selects between assembler and mapper wording in the label, the dialog title and the help
     * link.
     */
    private final AssemblyOperation.AssemblyType assemblyType;

    public WizardOptions(Wizard questions, AssemblyOperation.AssemblyType assemblyType, SuggestionAction action) {
        super(WizardOptions.class);
        suggestionAction = action;
        history = new ArrayList<Wizard>();
        history.add(questions);
        this.assemblyType = assemblyType;
    }

    @Override
    protected JPanel createPanel() {
        Wizard current = currentStep();
        answersPanel = new AnswersPanel();
        // The left-hand list starts out showing every option reachable from the current step.
        possibilitiesPanel = new PossibilitiesPanel(collectPossibilities(current));
        nodeDisplayPanel = new NodeDisplayPanel(current);

        //this is the overall background panel.
        GPanel mainPanel = new GPanel();
        mainPanel.setLayout(new BorderLayout());

        GPanel leftPanel = new GPanel();
        leftPanel.setLayout(new BorderLayout());
        leftPanel.setBorder(new EmptyBorder(10, 10, 0, 0));

        GPanel optionPanel = new GPanel();
        optionPanel.setLayout(new BoxLayout(optionPanel, BoxLayout.Y_AXIS));
        optionPanel.setPreferredSize(new Dimension(250, 400));

        GPanel westPanel = new GPanel();
        westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.X_AXIS));
        westPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        String leftLabelText = assemblyType == AssemblyOperation.AssemblyType.DENOVO? "<html><strong>Assembler options</strong></html>" : "<html><strong>Mapper options</strong></html>";
        westPanel.add(new GLabel(leftLabelText));

        optionPanel.add(westPanel);
        optionPanel.add(answersPanel);
        optionPanel.add(possibilitiesPanel);
        leftPanel.add(optionPanel, BorderLayout.NORTH);
        mainPanel.add(leftPanel, BorderLayout.WEST);

        JPanel rightPanel = new JPanel();
        rightPanel.setBackground(UI.General.getPanelContentBackgroundColor());
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        rightPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
        // Treats the display panel's current node as the next step. Each change therefore adds one
        // level to history, and describeAnswers relies on this when it looks up the choice leading
        // from the previous node.
        nodeDisplayPanel.addListener(new NodeDisplayPanel.DescriptionsChangedListener() {
            @Override
            public void descriptionChanged() {
                history.add(nodeDisplayPanel.getCurrent());
                refresh();
            }
        });
        rightPanel.add(nodeDisplayPanel);

        GPanel actionsPanel = new GPanel(new FlowLayout(FlowLayout.LEADING));
        goBackButton = new GButton("Go back");
        actionsPanel.add(goBackButton);
        rightPanel.add(actionsPanel);

        goBackButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Drops the latest step. The button is disabled whenever only the root remains, so
                // history cannot become empty here.
                history.remove(history.size() - 1);
                refresh();
            }
        });
        // Starts disabled because history holds only the root at this point.
        goBackButton.setEnabled(false);

        mainPanel.add(rightPanel);

        return mainPanel;
    }

    public Component getExtraLeftButtonPanelComponent() {
        if(assemblyType == AssemblyOperation.AssemblyType.DENOVO) {
            return GTextPane.createHtmlPane(String.format("<a href=\"%s\">Learn more</a> about these assemblers", UrlRegistry.getInstance().getUrl("ASSEMBLER_DECISION_TREE")));
        } else {
            return GTextPane.createHtmlPane(String.format("<a href=\"%s\">Learn more</a> about these mappers", UrlRegistry.getInstance().getUrl("MAPPER_DECISION_TREE")));
        }
    }

    /**
     * Brings the three panels, the Go back button and the OK action in line with the last history
     * entry. It uses the panel fields, so createPanel must have run first.
     */
    private void refresh() {
        Wizard current = currentStep();
        nodeDisplayPanel.setNode(current);
        possibilitiesPanel.setPossible(collectPossibilities(current));
        answersPanel.setAnswers(describeAnswers(history));
        goBackButton.setEnabled(history.size() > 1);
        okAction.setEnabled(isAtLeaf());
    }

    /**
     * Depth-first walk over the tree. A childless node adds its label and then each answer text,
     * while a node with choices adds its children's results in the map's iteration order. For
     * example, a node with two leaf children, each holding one label and two answers, yields six
     * strings.
     */
    private static List<String> collectPossibilities(Wizard node) {
        List<String> possible = new ArrayList<String>();
        if (node.getChoices().isEmpty()) {
            if (node instanceof WizardQuestion) {
                WizardQuestion end = (WizardQuestion) node;
                possible.add(end.label.text);
                for (WizardQuestion.WizardAnswer val : end.answers) {
                    possible.add(val.text);
                }
            }
            else {
                // Childless nodes are expected to be WizardQuestions; when assertions are
                // disabled, any other such node adds nothing.
                assert false;
            }
        } else {
            for (Map.Entry<Wizard.WizardChoice, Wizard> entry : node.getChoices().entrySet()) {
                possible.addAll(collectPossibilities(entry.getValue()));
            }
        }

        return possible;
    }

    private boolean isAtLeaf() {
        return !hasChildren();
    }

    /**
     * This is stricter than isAtLeaf: a leaf that is not terminal still enables OK, but pressing
     * OK then does nothing.
     */
    final boolean isSelectableAssembly() {
        return (currentStep() instanceof WizardQuestion) && ((WizardQuestion) currentStep()).isTerminal();
    }

    final boolean hasChildren() {
        return !currentStep().getChoices().isEmpty();
    }

    private final Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
        public void actionPerformed(ActionEvent event) {
            if(isSelectableAssembly()) {
                suggestionAction.apply(currentQuestion());
            }
        }
    };

    public Dialogs.DialogOptions getDialogOptions() {
        // Sets the OK state before the dialog is shown, since refresh runs only after the first
        // navigation.
        okAction.setEnabled(isAtLeaf());
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(
                new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL},
                assemblyType == AssemblyOperation.AssemblyType.DENOVO? "Which assembler should I use?" : "Which mapper should I use",
                null
        );
        options.setMaxWidth(500);
        return options;
    }

    private Wizard currentStep() {
        return history.get(history.size() - 1);
    }

    /**
     * Returns the key whose value equals node, or null for a null parent. If node is not a child
     * of parent, it throws, because the two history steps are not parent and child.
     */
    private static Wizard.WizardChoice findChoiceLeadingTo(Wizard parent, Wizard node) {
        if (parent == null) {
            return null;
        }
        for (Map.Entry<Wizard.WizardChoice, Wizard> entry : parent.getChoices().entrySet()) {
            if (entry.getValue().equals(node)) {
                return entry.getKey();
            }
        }
        throw new IllegalStateException("Something broke!  Teleported from " + parent + " to " + node);

    }

    /**
     * The first node is skipped because last is still null. History [root, a, b] yields the
     * answers for root to a and a to b, which is two strings, one fewer than the history size.
     */
    private static List<String> describeAnswers(List<Wizard> history) {
        List<String> result = new ArrayList<String>();
        Wizard last = null;
        for (Wizard node : history) {
            if (last != null) {
                result.add(findChoiceLeadingTo(last, node).answer);
            }
            last = node;
        }
        return result;
    }

    /**
     * Returns null when the current step is not a WizardQuestion.
     */
    final WizardQuestion currentQuestion() {
        Wizard node = currentStep();
        if(node instanceof WizardQuestion) {
            return (WizardQuestion)node;
        }
        return null;
    }
}
