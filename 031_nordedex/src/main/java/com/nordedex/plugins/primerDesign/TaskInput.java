/*
 * Builds the Swing panel where the user picks what a primer run should do, and turns that choice
 * into Primer3Options values. The constructor first collects candidate oligos from the templates:
 * short whole sequences, and short single-interval binding annotations. It loads them into four
 * combo boxes, then lays out either a two-tab chooser for design mode or a check-box panel for
 * testing mode, depending on options.isTesting(). Each radio, check box and tab change fires
 * actionChangedListeners so outside code can react. When the dialog is accepted,
 * setActionKeyAndSaveTab writes PRIMER_TASK, the DO primer flags and the chosen oligo inputs and
 * documents into the options. getNonTargetSequences returns the documents behind the chosen
 * existing oligos.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.components.GCheckBox;
import com.nordedex.components.ToolbarTabbedPane;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

class TaskInput extends JPanel {
    /**
     * Preference node handed to the tab pane together with the key "taskType";
     * setActionKeyAndSaveTab writes the chosen tab's name under that same key.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(TaskInput.class);

    /**
     * Tab descriptors for the two design tasks; the order they are added in setupDesignPanels
     * makes them tab 0 and tab 1. They share names with the constructor's RadioOption parameters,
     * so setupDesignPanels reaches them through this.
     */
    private GeneiousActionOptions designNew = new NordedexActionOptions("Design New", "Design a pair of primers with or without a probe", IconUtilities.getIcons("primer16.png", "primer24.png"),
            null, null, false, false, null, false, 0.1);
    private GeneiousActionOptions useExisting = new GeneiousActionOptions("Design with Existing", "Design probes or primers to match existing primers", IconUtilities.getIcons("primerSingle16.png"));
    /**
     * Check boxes are laid out only in the testing panel. There, their selection drives
     * isLeftDesign, isRightDesign and isProbeDesign, and each one enables its matching combo box.
     */
    private JCheckBox leftPrimerChk = new GCheckBox("Forward Primer:", false, false);
    private JCheckBox rightPrimerChk = new GCheckBox("Reverse Primer:", false, false);
    private JCheckBox probeChk = new GCheckBox("DNA Probe:", false, false);

    /**
     * All four combos are built from the same candidate array from getExistingOligos, or from one
     * placeholder whose sequence is empty and whose document and annotation are null.
     */
    private GComboBox possiblePartners;
    private GComboBox existingLeftPrimers;
    private GComboBox existingRightPrimers;
    private GComboBox existingProbes;
    private ToolbarTabbedPane pane;
    private JPanel pickPrimerPanel;
    /**
     * Tab positions matching the order tabs are added in setupDesignPanels; isProbeDesign and
     * isExistingForward compare the pane's selected index against them.
     */
    private static final int designNewIndex = 0;
    private static final int designWithExistingIndex = 1;
    /**
     * True when no candidate oligo was found or no templates were given; setActionKeyAndSaveTab
     * refuses to run a test in that state.
     */
    private boolean testInvalid;
    /**
     * Radio buttons are taken from the RadioOption objects passed in, not created here, and their
     * choice is read back through option values such as DESIGN_NEW, USE_EXISTING and TEST. Buttons
     * of the mode whose setup method did not run stay null.
     */
    private JRadioButton singleButton;
    private JRadioButton pairButton;
    private JRadioButton pairWithProbeButton;
    private JRadioButton partnerButton;
    private JRadioButton probeButton;
    private JRadioButton normalTestButton;
    private JRadioButton testAllButton;
    /**
     * Whether getExistingOligos found at least one candidate; when false, the existing-oligo tab
     * is passed to the pane as disabled.
     */
    private boolean existingOligoSelected;
    /**
     * Kept for the query methods, which branch on isTesting and read option strings after
     * construction.
     */
    private Primer3Options options;

    public TaskInput(Primer3Options options, List<PrimerTemplate> seqs, boolean allowsNonSelected, Options.RadioOption useExisting,
                     Options.RadioOption designNew, Options.RadioOption testOptions) {
        setLayout(new BorderLayout());
        pickPrimerPanel = new JPanel();

        // Combos must exist before either panel setup, because both add them to layouts and attach
        // listeners that enable or disable them. This call reads the options parameter, since the
        // field is only assigned on the next line.
        setupComboBoxesAndCheckBoxes(seqs, options);
        this.options = options;

        if(allowsNonSelected) {
            GTextArea textArea = new GTextArea("NOTE: Attempting to design primers to match all sequences. Adjust Maximum Degeneracy to specify similarity required for primer binding.\n");
            textArea.setEditable(false);
            // Borrows a label's font so the read-only text area looks like ordinary label text.
            textArea.setFont(new JLabel("font").getFont());
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setOpaque(false);
            add(textArea, BorderLayout.NORTH);
        }

        // Only one of the two layouts is built; the pane and radios of the other mode stay null,
        // which is why later methods check isTesting before touching them.
        if(!options.isTesting()) {
            setupDesignPanels(useExisting, designNew, seqs.size());
        } else {
            setupTestingPanel(testOptions);
        }
        // Runs last because it reads the options field assigned above.
        setupToolTips();
    }

    /**
     * Lays out the testing choice: the normal-test radio, then the check-box and combo rows below
     * it, then the test-all radio. The two radios come from the TEST option in list order, normal
     * first.
     */
    private void setupTestingPanel(Options.RadioOption testOptions) {
        normalTestButton = testOptions.getRadioButtons().get(0);
        testAllButton = testOptions.getRadioButtons().get(1);

        pickPrimerPanel.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        pickPrimerPanel.add(Box.createHorizontalGlue(), gridBagConstraints);

        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = 2;

        pickPrimerPanel.add(normalTestButton, gridBagConstraints);
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridwidth = 1;
        pickPrimerPanel.add(Box.createHorizontalGlue());

        // The per-oligo check boxes and combos are enabled only while the normal test is selected;
        // getNonTargetSequences ignores disabled check boxes, so test-all contributes no documents
        // from them.
        ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                actionChangedListeners.fire();
                leftPrimerChk.setEnabled(normalTestButton.isSelected());
                rightPrimerChk.setEnabled(normalTestButton.isSelected());
                probeChk.setEnabled(normalTestButton.isSelected());
                existingLeftPrimers.setEnabled(normalTestButton.isSelected());
                existingRightPrimers.setEnabled(normalTestButton.isSelected());
                existingProbes.setEnabled(normalTestButton.isSelected());
            }
        };
        normalTestButton.addChangeListener(listener);
        // Invoked once by hand so the enabled state matches the initial radio selection before any
        // change event arrives.
        listener.stateChanged(null);

        OptionsPanel optionsPanel = new OptionsPanel();
        // The three check-box and combo rows go into one OptionsPanel, centered below the
        // normal-test radio and spanning rows 1 to 3.
        setupPanel(optionsPanel, leftPrimerChk, rightPrimerChk, probeChk, existingLeftPrimers, existingRightPrimers, existingProbes);
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        pickPrimerPanel.add(optionsPanel, gridBagConstraints);


        // Test-all goes on row 4, after the three oligo rows.
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        pickPrimerPanel.add(testAllButton, gridBagConstraints);
        add(pickPrimerPanel, BorderLayout.CENTER);
    }

    /**
     * Builds the two tab bodies and wraps them in a ToolbarTabbedPane. The design-new body holds
     * three grouped radios. The existing body holds the partner radio with its combo, and the
     * probe radio with forward and reverse combos.
     */
    private void setupDesignPanels(Options.RadioOption useExisting, Options.RadioOption designNew, int numOptionalSeqs) {
        JPanel designNewPanel = new JPanel();
        final JLabel label = new JLabel("Existing:");
        final JLabel label1 = new JLabel("Forward:");
        final JLabel label2 = new JLabel("Reverse:");

        // Indexes 0, 1 and 2 of DESIGN_NEW become singleButton, pairButton and
        // pairWithProbeButton; their listeners only forward the change.
        singleButton = designNew.getRadioButtons().get(0);
        singleButton.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                actionChangedListeners.fire();
            }
        });
        pairButton = designNew.getRadioButtons().get(1);
        pairButton.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                actionChangedListeners.fire();
            }
        });

        pairWithProbeButton = designNew.getRadioButtons().get(2);
        pairWithProbeButton.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                actionChangedListeners.fire();
            }
        });

        // The partner combo and its label are usable only while the partner radio is selected;
        // calling the listener once sets that state up front.
        partnerButton = useExisting.getRadioButtons().get(0);
        ChangeListener listener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                actionChangedListeners.fire();
                possiblePartners.setEnabled(partnerButton.isSelected());
                label.setEnabled(partnerButton.isSelected());
            }
        };
        partnerButton.addChangeListener(listener);
        listener.stateChanged(null);

        // Same pattern for the probe radio: the forward and reverse combos are enabled only while
        // it is selected. This runs after setupComboBoxesAndCheckBoxes, so it overrides the
        // enabled state the check-box listener set earlier.
        probeButton = useExisting.getRadioButtons().get(1);
        ChangeListener probeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                actionChangedListeners.fire();
                existingLeftPrimers.setEnabled(probeButton.isSelected());
                existingRightPrimers.setEnabled(probeButton.isSelected());
                label1.setEnabled(probeButton.isSelected());
                label2.setEnabled(probeButton.isSelected());
            }
        };
        probeButton.addChangeListener(probeListener);
        probeListener.stateChanged(null);


        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.ipadx = 2;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        gridBagConstraints.weighty = 1.0;

        // Grouping makes the three design-new radios mutually exclusive; buttonGroup below does
        // the same for the two existing-oligo radios.
        ButtonGroup group1 = new ButtonGroup();
        group1.add(singleButton);
        group1.add(pairButton);
        group1.add(pairWithProbeButton);

        designNewPanel.setLayout(new GridBagLayout());
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // Glue in the first and last columns keeps the radios centered horizontally.
        designNewPanel.add(Box.createHorizontalGlue(), gridBagConstraints);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        designNewPanel.add(singleButton, gridBagConstraints);
        gridBagConstraints.gridy = 1;
        designNewPanel.add(pairButton, gridBagConstraints);
        gridBagConstraints.gridy = 2;
        designNewPanel.add(pairWithProbeButton, gridBagConstraints);
        gridBagConstraints.gridx = 2;
        designNewPanel.add(Box.createHorizontalGlue(), gridBagConstraints);

        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(partnerButton);
        buttonGroup.add(probeButton);

        pickPrimerPanel.setLayout(new BorderLayout());
        pickPrimerPanel.setLayout(new GridBagLayout());

        // Grid of the existing tab: column 1 holds radios spanning two columns, column 2 labels,
        // column 3 combos. Rows 0 and 1 are the partner choice, rows 3 to 5 the probe choice.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        pickPrimerPanel.add(Box.createHorizontalGlue(), gridBagConstraints);

        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridx = 1;
        pickPrimerPanel.add(partnerButton, gridBagConstraints);

        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridwidth = 1;
        pickPrimerPanel.add(label, gridBagConstraints);

        gridBagConstraints.gridx = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        pickPrimerPanel.add(possiblePartners, gridBagConstraints);

        gridBagConstraints.gridx = 4;
        pickPrimerPanel.add(Box.createHorizontalGlue(), gridBagConstraints);

        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        pickPrimerPanel.add(probeButton, gridBagConstraints);

        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridwidth = 1;
        pickPrimerPanel.add(label1, gridBagConstraints);

        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 3;
        pickPrimerPanel.add(existingLeftPrimers, gridBagConstraints);

        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridx = 2;
        pickPrimerPanel.add(label2, gridBagConstraints);

        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 3;
        pickPrimerPanel.add(existingRightPrimers, gridBagConstraints);

        // Tabs and components are paired by list position, so designNew must stay first to match
        // designNewIndex.
        List<GeneiousActionOptions> tabs = new ArrayList<GeneiousActionOptions>();
        List<GeneiousActionOptions> disabledValues = new ArrayList<GeneiousActionOptions>();
        tabs.add(this.designNew);
        tabs.add(this.useExisting);

        List<Component> components = new ArrayList<Component>();

        // With no candidate oligo the existing tab is disabled, since its combos would only show
        // the placeholder.
        if(!existingOligoSelected) {
            disabledValues.add(this.useExisting);
        }
        components.add(designNewPanel);
        components.add(pickPrimerPanel);

        pane = new ToolbarTabbedPane(tabs, components, "Select Task:", PREFS, "taskType", disabledValues);

        // Tab bodies differ in height, so on a tab change the enclosing dialog, if there is one,
        // is re-packed to fit the new body.
        pane.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                actionChangedListeners.fire();
                Window window = SwingUtilities.getWindowAncestor(pane);
                if(window instanceof JDialog) {
                    ((JDialog)window).pack();
                }
            }
        });
        add(pane, BorderLayout.CENTER);

    }

    /**
     * Fills the combos from getExistingOligos and preselects likely forward, reverse and probe
     * entries. It then sizes the check boxes and checks them according to the current PRIMER_TASK.
     */
    private void setupComboBoxesAndCheckBoxes(List<PrimerTemplate> seqs, Options options) {
        OligoChoice[] existingOligos = getExistingOligos(seqs);
        existingOligoSelected = existingOligos.length!=0;
        // With no candidates, each combo gets one placeholder entry with an empty sequence and
        // null document and annotation.
        if(!existingOligoSelected) {
            existingOligos = new OligoChoice[1];
            existingOligos[0] = new OligoChoice("No existing primers.", "", null, null);
        }
        possiblePartners = new GComboBox(existingOligos);
        existingLeftPrimers = new GComboBox(existingOligos);
        existingRightPrimers = new GComboBox(existingOligos);
        existingProbes = new GComboBox(existingOligos);

        testInvalid = (!existingOligoSelected || seqs.size()==0);
        boolean rightFound = false;
        boolean leftFound = false;
        boolean probeFound = false;
        // Each combo preselects the first entry whose display text contains its keyword, ignoring
        // case, and the found flags skip later matches. The text includes the document name, so a
        // template named "forward set" makes its whole-sequence entry the forward choice.
        for(OligoChoice oligo : existingOligos) {
            if(oligo.toString().toLowerCase().contains("forward") && !leftFound) {
                leftFound = true;
                existingLeftPrimers.setSelectedItem(oligo);
            }
            if(oligo.toString().toLowerCase().contains("reverse") && !rightFound) {
                rightFound = true;
                existingRightPrimers.setSelectedItem(oligo);
            }
            if(oligo.toString().toLowerCase().contains("probe") && !probeFound) {
                probeFound = true;
                existingProbes.setSelectedItem(oligo);
            }
        }
        // A fixed prototype string gives all four combos the same width regardless of entry
        // length.
        possiblePartners.setPrototypeDisplayValue("No primers or probes selected");
        existingLeftPrimers.setPrototypeDisplayValue("No primers or probes selected");
        existingRightPrimers.setPrototypeDisplayValue("No primers or probes selected");
        existingProbes.setPrototypeDisplayValue("No primers or probes selected");
        // Check boxes keep their natural width but take the combo height, so each lines up with
        // the combo beside it in setupPanel's rows.
        Dimension size = new Dimension((int)rightPrimerChk.getPreferredSize().getWidth(), (int)existingRightPrimers.getPreferredSize().getHeight());
        leftPrimerChk.setPreferredSize(size);
        rightPrimerChk.setPreferredSize(size);
        probeChk.setPreferredSize(size);

        String task = options.getValueAsString("PRIMER_TASK");

        // Left is checked only for tasks that pick a left primer, and only when DO_LEFT_PRIMER is
        // "1". For example, pick_left_only with DO_LEFT_PRIMER 1 checks left only. The probe box
        // needs no flag and is checked for the two probe tasks.
        boolean shouldLeftDesignBeSelected = (task.equals("pick_pcr_primers") || task.equals("pick_pcr_primers_and_hyb_probe") || task.equals("pick_left_only")) &&
                options.getValueAsString("DO_LEFT_PRIMER").equals("1");
        leftPrimerChk.setSelected(shouldLeftDesignBeSelected);
        boolean shouldRightDesignBeSelected = (task.equals("pick_pcr_primers") || task.equals("pick_pcr_primers_and_hyb_probe") || task.equals("pick_right_only")) &&
                options.getValueAsString("DO_RIGHT_PRIMER").equals("1");
        rightPrimerChk.setSelected(shouldRightDesignBeSelected);
        boolean shouldProbeDesignBeSelected = task.equals("pick_pcr_primers_and_hyb_probe") || task.equals("pick_hyb_probe_only");
        probeChk.setSelected(shouldProbeDesignBeSelected);

        // Each check box enables its own combo; invoking the listener once applies this to the
        // initial check states.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                existingLeftPrimers.setEnabled(leftPrimerChk.isSelected());
                existingRightPrimers.setEnabled(rightPrimerChk.isSelected());
                existingProbes.setEnabled(probeChk.isSelected());
                actionChangedListeners.fire();
            }
        };
        leftPrimerChk.addActionListener(actionListener);
        rightPrimerChk.addActionListener(actionListener);
        probeChk.addActionListener(actionListener);
        actionListener.actionPerformed(null);
    }

    /**
     * True if either primer direction is designed; outside testing both directions count as
     * designed, so there it is always true.
     */
    public boolean isPrimerDesign() {
        return isLeftDesign() || isRightDesign();
    }

    /**
     * Outside testing both directions report true, so the result there is always false. In
     * testing, only left checked gives true, while left and right together, or a checked probe,
     * give false.
     */
    public boolean isSingle() {
        return !(isRightDesign() && isLeftDesign()) && !isProbeDesign();
    }

    /**
     * Only the testing check boxes can turn a direction off; in design mode both isRightDesign and
     * isLeftDesign report true.
     */
    private boolean isRightDesign() {
        if (options.isTesting()) {
            return rightPrimerChk.isSelected();
        }
        return true;
    }

    private boolean isLeftDesign() {
        if (options.isTesting()) {
            return leftPrimerChk.isSelected();
        }
        return true;
    }

    /**
     * In testing the probe check box decides. Otherwise the current tab's option string is
     * compared with its exact display text, so renaming those choices changes this result.
     */
    public boolean isProbeDesign() {
        if (options.isTesting()) {
            return probeChk.isSelected();
        }
        if(pane.getSelectedIndex() == designNewIndex) {
            return options.getValueAsString("DESIGN_NEW").equals("Design primer pair with probe");
        } else { //pane.getSelectedIndex() == designWithExistingIndex
            return options.getValueAsString("USE_EXISTING").equals("Design a probe for a pair of primers");
        }
    }

    /**
     * Writes the user's choice into options before a run: first the chosen existing oligos, then
     * the DO flags and PRIMER_TASK, and in design mode the selected tab name to PREFS. Throws
     * InvalidInputException for an invalid test selection or when nothing is chosen to design.
     */
    public void setActionKeyAndSaveTab(Primer3Options options) throws InvalidInputException {
        String taskName;

        if(options.isTesting() && testInvalid) {
            throw new InvalidInputException("The current selection is not valid for testing.\n\nPlease select different sequences or choose another task");
        }
        // Testing every pair needs no chosen oligo, so only the task is set, and the method
        // returns before any tab is saved.
        if(options.isTesting() && options.getValueAsString("TEST").equals("Test all possible pairs of selected primers on all selected non-primer sequences")) {
            options.setValue("PRIMER_TASK", "pick_pcr_primers");
            return;
        }
        OligoChoice leftSelected;
        OligoChoice rightSelected;
        OligoChoice probeSelected;

        // Existing oligos are copied only in testing or on the existing tab; on the design-new tab
        // nothing is taken from the combos.
        if(options.isTesting() || pane.getSelectedIndex() != designNewIndex ) {
            if(isLeftDesign()) {
                leftSelected = null;
                // The forward input comes from the forward combo when testing or when designing a
                // probe for a pair. When matching one existing primer, the partner combo is used
                // only if isExistingForward says the partner is forward. The reverse block below
                // mirrors this with that test negated.
                if(options.isTesting() || options.getValueAsString("USE_EXISTING").equals("Design a probe for a pair of primers")) {
                    leftSelected = (OligoChoice) existingLeftPrimers.getSelectedItem();
                } else if(isExistingForward() && options.getValueAsString("USE_EXISTING").equals("Design a primer to match an existing one")) {
                    leftSelected = (OligoChoice) possiblePartners.getSelectedItem();
                }
                if(leftSelected != null) {
                    String sequence = leftSelected.getSequence();
                    // The document is passed on even when the sequence is null; PRIMER_LEFT_INPUT
                    // is set only for a non-null sequence.
                    options.setForwardPrimerDoc(leftSelected.getDocument());
                    if(sequence != null) {
                        options.setValue("PRIMER_LEFT_INPUT", sequence);
                    }
                }
            }
            if(isRightDesign()) {
                rightSelected = null;
                if(options.isTesting() || options.getValueAsString("USE_EXISTING").equals("Design a probe for a pair of primers")) {
                    rightSelected = (OligoChoice) existingRightPrimers.getSelectedItem();
                } else if(!isExistingForward() && options.getValueAsString("USE_EXISTING").equals("Design a primer to match an existing one")) {
                    rightSelected = (OligoChoice) possiblePartners.getSelectedItem();
                }
                if(rightSelected != null) {
                    String sequence = rightSelected.getSequence();
                    options.setReversePrimerDoc(rightSelected.getDocument());
                    if(sequence != null) {
                        options.setValue("PRIMER_RIGHT_INPUT", sequence);
                    }
                }
            }
            if(isProbeDesign()) {
                probeSelected = null;
                // A probe oligo is taken from its combo only in testing; in design mode
                // probeSelected stays null, so no probe input is set.
                if(options.isTesting()) {
                    probeSelected = (OligoChoice) existingProbes.getSelectedItem();
                }
                if(probeSelected != null) {
                    String sequence = probeSelected.getSequence();
                    options.setProbeDoc(probeSelected.getDocument());
                    if(sequence != null) {
                        options.setValue("PRIMER_INTERNAL_OLIGO_INPUT", sequence);
                    }
                }
            }
        }

        // The DO flags are only ever set to "1" here, never cleared.
        if(isLeftDesign()) {
            options.setValue("DO_LEFT_PRIMER", "1");
        }
        if(isRightDesign()) {
            options.setValue("DO_RIGHT_PRIMER", "1");
        }
        // Example: testing with only reverse checked gives isPrimerDesign true, no probe and
        // isLeftDesign false, so pick_right_only. In design mode both directions are true, so the
        // result is pick_pcr_primers, or pick_pcr_primers_and_hyb_probe with a probe.
        if(isPrimerDesign()) {
            if(isProbeDesign()) {
                taskName = "pick_pcr_primers_and_hyb_probe";
            } else {
                if(!isLeftDesign()) {
                    taskName = "pick_right_only";
                } else if(!isRightDesign()) {
                    taskName = "pick_left_only";
                } else {
                    taskName = "pick_pcr_primers";
                }
            }
        } else if(isProbeDesign()) {
            taskName = "pick_hyb_probe_only";
        } else {
            // Reached only in testing with all three boxes unchecked, since outside testing
            // isPrimerDesign is always true.
            throw new InvalidInputException("At least one of Forward Primer, Reverse Primer or DNA Probe must be selected");
        }
        // Testing has no pane, so the tab is only remembered in design mode.
        if(!options.isTesting()) {
            PREFS.put("taskType", pane.getSelectedButton().getName());
        }
        options.setValue("PRIMER_TASK", taskName);
    }

    /**
     * The design-new tab yields no documents. On the existing tab, a choice backed by an
     * annotation is skipped, and only whole-sequence choices add their document. In testing, each
     * enabled and checked box adds its combo's document once; duplicates are filtered with
     * List.contains, which uses PrimerTemplate's equals.
     */
    public List<PrimerTemplate> getNonTargetSequences() {
        List<PrimerTemplate> doc = new ArrayList<PrimerTemplate>();
        if(!options.isTesting()) {
            if(pane.getSelectedIndex() == designNewIndex) {
                return doc;
            }
            // With the partner radio only its combo matters; otherwise the probe radio is selected
            // and both primer combos matter.
            if(partnerButton.isSelected()) {
                OligoChoice selectedItem = (OligoChoice)possiblePartners.getSelectedItem();
                if(selectedItem.getAnnotation() == null) {
                    doc.add(selectedItem.getDocument());
                }
            } else {
                OligoChoice leftSelected = (OligoChoice)existingLeftPrimers.getSelectedItem();
                OligoChoice rightSelected = (OligoChoice)existingRightPrimers.getSelectedItem();
                if(leftSelected.getAnnotation() == null) {
                    doc.add(leftSelected.getDocument());
                }
                if(rightSelected.getAnnotation() == null) {
                    doc.add(rightSelected.getDocument());
                }
            }
        } else {
            PrimerTemplate left = ((OligoChoice)existingLeftPrimers.getSelectedItem()).getDocument();
            PrimerTemplate right = ((OligoChoice)existingRightPrimers.getSelectedItem()).getDocument();
            PrimerTemplate probe = ((OligoChoice)existingProbes.getSelectedItem()).getDocument();

            if(left != null && leftPrimerChk.isEnabled() && leftPrimerChk.isSelected()) {
                doc.add(left);
            }
            if(right != null &&
                        !doc.contains(right) &&
                        rightPrimerChk.isEnabled() && rightPrimerChk.isSelected()) {
                doc.add(right);
            }
            if(probe != null &&
                        !doc.contains(probe) &&
                        probeChk.isEnabled() && probeChk.isSelected()) {
                doc.add(probe);
            }
        }
        return doc;
    }

    /**
     * All three combos get the same text, which differs only by mode.
     */
    private void setupToolTips() {
        String toolTipLeft, toolTipRight, toolTipProbe;
        if (options.isTesting()) {
            toolTipLeft = "Choose primer/DNA probe to test";
            toolTipRight = "Choose primer/DNA probe to test";
            toolTipProbe = "Choose primer/DNA probe to test";
        } else {
            toolTipLeft = "Design new primer/DNA probe or use an existing selected one";
            toolTipRight = "Design new primer/DNA probe or use an existing selected one";
            toolTipProbe = "Design new primer/DNA probe or use an existing selected one";
        }
        existingLeftPrimers.setToolTipText(toolTipLeft);
        existingRightPrimers.setToolTipText(toolTipRight);
        existingProbes.setToolTipText(toolTipProbe);
    }

    /**
     * Each template of at most 150 bases becomes a whole-sequence entry. So does each primer or
     * probe binding annotation that has one interval of at most 150 bases and does not span the
     * full sequence; that entry holds the bases the annotation covers.
     */
    private OligoChoice[] getExistingOligos(List<PrimerTemplate> seqs) {

        List<OligoChoice> oligos = new ArrayList<OligoChoice>();
        for (PrimerTemplate doc : seqs) {
            String sequence = doc.getSequence();
            // Whole-sequence entries are inserted at index 0, so they come first, in reverse
            // template order, ahead of all annotation entries, which are appended.
            if (sequence.length() <= 150) {
                // Add the sequence itself
                String name = doc.getName() + " (Length: " + sequence.length() + ")";
                oligos.add(0, new OligoChoice(name, sequence, doc, null));
            }
            List<SequenceAnnotation> annotations = doc.getAnnotations();
            for (SequenceAnnotation annotation : annotations) {
                // Annotations without intervals have no position to extract, so they are skipped
                // before the first interval is read.
                if (annotation.getIntervals().isEmpty()) {
                    continue;
                }
                int start = annotation.getIntervals().get(0).getFrom();
                int end = annotation.getIntervals().get(0).getTo();
                // Length counts both ends inclusively in either direction: from 10 to 29, or from
                // 29 to 10, both give 20.
                int length = Math.abs(start - end) + 1;
                // Skip annotations covering the whole sequence
                if (length != sequence.length() &&
                        (annotation.getType().equals("primer_bind") || annotation.getType().equals("primer_bind_reverse") || annotation.getType().equals("DNA probe bind")) && annotation.getIntervals().size() == 1 && length <= 150) {
                    String seqString;
                    String name = annotation.getName() + " from " + doc.getName() + " (Length: " + length + ")";
                    boolean reverse = false;
                    // A backwards interval marks a reverse-strand site: the bounds are swapped for
                    // slicing, and the slice is reverse-complemented afterwards.
                    if (start > end) {
                        int t = start;
                        start = end;
                        end = t;
                        reverse = true;
                    }
                    // On a linear sequence an interval outside 1 to length cannot be sliced, so
                    // the annotation is dropped.
                    if (!doc.getSequenceDocument().isCircular()) {
                        if (start < 1 || end > sequence.length()) {
                            continue;
                        }
                    }
                    // Positions are 1-based and inclusive, and an end past the length wraps onto
                    // the start of a circular sequence. For length 100 and bases 95 to 105,
                    // substring(94) gives 6 bases and substring(0, 5) gives 5, for 11.
                    if (end > sequence.length()) {  // if circular...
                        seqString = sequence.substring(start - 1) + sequence.substring(0, end - sequence.length());
                    } else {
                        seqString = sequence.substring(start - 1, end);
                    }
                    if (reverse) {
                        seqString = jebl.evolution.sequences.Utils.reverseComplement(seqString);
                    }

                    OligoChoice oligoChoice = new OligoChoice(name, seqString, doc, annotation);
                    oligos.add(oligoChoice);
                }
            }
        }
        return oligos.toArray(new OligoChoice[0]);
    }

    /**
     * Builds three rows, each its own GridBag panel with a centered check box followed by a combo
     * that takes the rest of the row, added to the OptionsPanel as spanning components.
     */
    private void setupPanel(OptionsPanel optionsPanel, JCheckBox leftChkBox, JCheckBox rightChkBox, JCheckBox probeChkBox, JComboBox left, JComboBox right, JComboBox probe) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.ipadx = 2;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        gridBagConstraints.weighty = 1.0;

        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.gridwidth = 1;
        JPanel panel = new GPanel(new GridBagLayout());
        panel.add(leftChkBox, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(left, gridBagConstraints);
        optionsPanel.addSpanningComponent(panel);

        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.gridwidth = 1;
        panel = new GPanel(new GridBagLayout());
        panel.add(rightChkBox, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(right, gridBagConstraints);
        optionsPanel.addSpanningComponent(panel);

        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.gridwidth = 1;
        panel = new GPanel(new GridBagLayout());
        panel.add(probeChkBox, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(probe, gridBagConstraints);
        optionsPanel.addSpanningComponent(panel);
    }

    /**
     * Decides whether the chosen partner counts as forward. An annotation entry is forward exactly
     * when its type is primer_bind. A whole-sequence entry counts as forward when its document has
     * at least one primer_bind_reverse annotation. Testing and the design-new tab give true.
     */
    private boolean isExistingForward() {
        if(options.isTesting()) {
            return true;
        }
        if(pane.getSelectedIndex() == designWithExistingIndex) {
            OligoChoice selectedItem = (OligoChoice)possiblePartners.getSelectedItem();
            if(selectedItem.getAnnotation() != null) {
                return selectedItem.getAnnotation().getType().equals("primer_bind");
            } else {
                return !SequenceUtilities.getAnnotationsOfType(selectedItem.getDocument().getAnnotations(), "primer_bind_reverse").isEmpty();
            }
        }
        return true;
    }

    /**
     * Field initializers run before the constructor body, so this manager already exists when
     * listeners fire during construction.
     */
    public SimpleListenerManager actionChangedListeners = new SimpleListenerManager();

    /**
     * Disables both probe radios when inverseOligoSelected is true, and moves a selection off a
     * disabled button to partnerButton or pairButton. It uses the design-mode radios, so it only
     * applies to panels built outside testing.
     */
    public void inverseToggled(Boolean inverseOligoSelected) {
        probeButton.setEnabled(!inverseOligoSelected);
        pairWithProbeButton.setEnabled(!inverseOligoSelected);

        if(!probeButton.isEnabled() && probeButton.isSelected()) {
            partnerButton.setSelected(true);
        }
        if(!pairWithProbeButton.isEnabled() && pairWithProbeButton.isSelected()) {
            pairButton.setSelected(true);
        }
    }


    /**
     * One combo entry: a display name, the bases used as input, the template it came from, and the
     * binding annotation, or null for a whole-sequence entry. getNonTargetSequences and
     * isExistingForward tell the two kinds apart by that null.
     */
    private static class OligoChoice {
        private String displayName;
        private String sequence;
        private PrimerTemplate document;

        private final SequenceAnnotation annotation;
        private String prefix = "";

        public OligoChoice(String displayName, String sequence, PrimerTemplate document, SequenceAnnotation annotation) {
            this.displayName = displayName;
            this.sequence = sequence;
            this.document = document;
            this.annotation = annotation;
        }

        public String getSequence() {
            return sequence;
        }

        /**
         * The combo shows this text, and the keyword preselection in setupComboBoxesAndCheckBoxes
         * searches it.
         */
        @Override
        public String toString() {
            return prefix + displayName;
        }

        public PrimerTemplate getDocument() {
            return document;
        }

        public SequenceAnnotation getAnnotation() {
            return annotation;
        }
    }
}
