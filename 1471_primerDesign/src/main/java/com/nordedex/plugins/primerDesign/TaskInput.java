/*
 * Builds the Swing panel where the user chooses a primer-design task, and turns that choice into
 * settings on a Primer3Options object. The constructor takes the boolean options DO_LEFT_PRIMER,
 * DO_RIGHT_PRIMER and DO_PROBE from the options and links them to the existing-oligo combo boxes.
 * It then builds one of two views, chosen by options.isTesting(): a two-tab design view or a
 * single testing view. Every listener re-syncs which controls are enabled and fires
 * actionChangedListeners. Before a run, callers use setActionKeyAndSaveTab to copy the chosen
 * existing oligos into the options, and getNonTargetSequences to learn which documents serve as
 * existing oligos. The pane and the design radio buttons exist only in design mode, so methods
 * that touch them check isTesting first.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.components.ToolbarTabbedPane;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * The BorderLayout holds an optional consensus note at NORTH and the task controls at CENTER.
 */
class TaskInput extends JPanel {
    /**
     * The ToolbarTabbedPane receives this node together with taskTypePref. setActionKeyAndSaveTab
     * writes the chosen tab's button name under the same "taskType" key.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(TaskInput.class);
    private static final String taskTypePref = "taskType";
    /**
     * These indices must match the order in which setupDesignPanels adds designNew and then
     * useExisting to the toolbar items.
     */
    private static final int designNewIndex = 0;
    private static final int designWithExistingIndex = 1;
    private GeneiousActionOptions designNew = new NordedexActionOptions("Design New", "Design a pair of primers with or without a probe",
            IconUtilities.getIcons("primers16.png", "primers24.png"), null, null, false, false, null, false, 0.1);

    private GeneiousActionOptions useExisting = new GeneiousActionOptions("Design with Existing", "Design probes or primers to match existing primers",
            IconUtilities.getIcons("primer16.png"));

    /**
     * Each combo holds ExistingOligoOptionValue entries; NONE_SELECTED_OPTION_VALUE marks that
     * nothing is chosen.
     */
    private Options.ComboBoxOption<ExistingOligoOptionValue> possiblePartners;
    private Options.ComboBoxOption<ExistingOligoOptionValue> existingLeftPrimers;
    private Options.ComboBoxOption<ExistingOligoOptionValue> existingRightPrimers;
    private Options.ComboBoxOption<ExistingOligoOptionValue> existingProbes;

    private ToolbarTabbedPane pane;
    private OptionsPanel pickPrimerPanel = new OptionsPanel();

    private boolean testInvalid;

    /**
     * These are assigned in setupComboBoxesAndCheckBoxes; both the design and the testing views
     * reuse their components.
     */
    Options.BooleanOption designLeft;
    Options.BooleanOption designRight;
    Options.BooleanOption designProbe;

    /**
     * partnerButton and probeButton are set only by setupDesignPanels, and normalTestButton only
     * by setupTestingPanel, so in each mode the other field stays null.
     */
    private JRadioButton partnerButton;
    private JRadioButton probeButton;
    private JRadioButton normalTestButton;
    private Primer3Options options;

    /**
     * The combo fields must be assigned before setupComboBoxesAndCheckBoxes, because it loops over
     * them and its listener reads them. That method must also run before either view is built,
     * since both views add designLeft, designRight and designProbe components.
     */
    public TaskInput(Primer3Options options, boolean isConsensus, Options.RadioOption taskType, Options.RadioOption testSelection,
                     final Options.ComboBoxOption<ExistingOligoOptionValue> possiblePartners, Options.ComboBoxOption<ExistingOligoOptionValue> existingLeftPrimers,
                     Options.ComboBoxOption<ExistingOligoOptionValue> existingRightPrimers, Options.ComboBoxOption<ExistingOligoOptionValue> existingProbes)
    {
        setLayout(new BorderLayout());
        this.options = options;
        this.possiblePartners = possiblePartners;
        this.existingLeftPrimers = existingLeftPrimers;
        this.existingRightPrimers = existingRightPrimers;
        this.existingProbes = existingProbes;
        setupComboBoxesAndCheckBoxes(options);

        if (isConsensus) {
            GTextArea text = new GTextArea("NOTE: Designing primers against consensus. Adjust Maximum Degeneracy to specify similarity required for primer binding.\n");
            text.setEditable(false);
            // The JLabel is used only to borrow the default label font, so the read-only wrapped
            // text area reads like a label.
            JLabel label = new JLabel("font");
            text.setFont(label.getFont());
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setOpaque(false);
            add(text, BorderLayout.NORTH);
        }

        if(!options.isTesting()) {
            setupDesignPanels(taskType);
        } else {
            setupTestingPanel(testSelection);
        }
        setupToolTips();
    }

    private void setupTestingPanel(Options.RadioOption testSelection) {
        // This relies on testSelection's button order: index 0 tests chosen oligos, index 1 tests
        // all possible primer pairs.
        normalTestButton = (JRadioButton)testSelection.getRadioButtons().get(0);
        JRadioButton allTestingButton = (JRadioButton)testSelection.getRadioButtons().get(1);

        pickPrimerPanel.addSpanningComponent(PrimerDesignPlugin.createCitationPanel(), true, 10);
        pickPrimerPanel.addSpanningComponent(normalTestButton, false, GridBagConstraints.WEST);

        // While the "all pairs" option is selected, all three checkboxes and combos are disabled.
        // Each combo is enabled only when normal testing is selected and its own checkbox is
        // ticked.
        ChangeListener changeListener = new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                actionChangedListeners.fire();
                designLeft.setEnabled(normalTestButton.isSelected());
                designRight.setEnabled(normalTestButton.isSelected());
                designProbe.setEnabled(normalTestButton.isSelected());
                existingLeftPrimers.setEnabled(normalTestButton.isSelected() && (Boolean)designLeft.getValue());
                existingRightPrimers.setEnabled(normalTestButton.isSelected() && (Boolean)designRight.getValue());
                existingProbes.setEnabled(normalTestButton.isSelected() && (Boolean)designProbe.getValue());
            }
        };
        normalTestButton.addChangeListener(changeListener);
        // Called once with a null event to set the initial enabled state; the listener never reads
        // the event.
        changeListener.stateChanged(null);

        OptionsPanel panel = new OptionsPanel();
        // setupPanel lays out each checkbox on the same row as its combo.
        setupPanel(panel, (JCheckBox)designLeft.getComponent(), (JCheckBox)designRight.getComponent(),
                (JCheckBox)designProbe.getComponent(), existingLeftPrimers.getComponent(), existingRightPrimers.getComponent(), existingProbes.getComponent());

        pickPrimerPanel.addSpanningComponent(panel, false, 10);
        pickPrimerPanel.addSpanningComponent(allTestingButton, false, GridBagConstraints.WEST);

        add(pickPrimerPanel, BorderLayout.CENTER);
    }

    private void setupDesignPanels(Options.RadioOption taskType) {
        final JLabel existingLabel = new JLabel("Existing:");
        final JLabel forwardLabel = new JLabel("Forward:");
        final JLabel reverseLabel = new JLabel("Reverse:");
        // This relies on taskType's button order: index 0 designs a partner for one existing
        // primer, index 1 designs a probe for an existing pair.
        partnerButton = (JRadioButton)taskType.getRadioButtons().get(0);
        ChangeListener changeListener = new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                actionChangedListeners.fire();
                possiblePartners.setEnabled(partnerButton.isSelected());
                existingLabel.setEnabled(partnerButton.isSelected());
            }
        };
        partnerButton.addChangeListener(changeListener);
        // This call syncs the enabled state before the user interacts; the second listener below
        // is initialised the same way.
        changeListener.stateChanged(null);

        probeButton = (JRadioButton)taskType.getRadioButtons().get(1);
        changeListener = new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                actionChangedListeners.fire();
                // The forward and reverse combos are usable only while the probe-for-pair option
                // is selected. The partner combo is the mirror case handled above.
                existingLeftPrimers.setEnabled(probeButton.isSelected());
                existingRightPrimers.setEnabled(probeButton.isSelected());
                forwardLabel.setEnabled(probeButton.isSelected());
                reverseLabel.setEnabled(probeButton.isSelected());
            }
        };
        probeButton.addChangeListener(changeListener);
        changeListener.stateChanged(null);

        // This is the "Design New" tab: a citation panel above the left, probe and right
        // checkboxes.
        GPanel newPrimerPanel = new GPanel(new BorderLayout(5,5));
        GPanel checkboxes = new GPanel();
        checkboxes.setBorder(new EmptyBorder(0, 0, 5, 0));
        checkboxes.add(designLeft.getComponent());
        checkboxes.add(designProbe.getComponent());
        checkboxes.add(designRight.getComponent());
        newPrimerPanel.add(checkboxes, BorderLayout.CENTER);
        newPrimerPanel.add(PrimerDesignPlugin.createCitationPanel(), BorderLayout.NORTH);


        // The ButtonGroup makes the partner and probe options mutually exclusive within the
        // "Design with Existing" tab.
        ButtonGroup group = new ButtonGroup();
        group.add(partnerButton);
        group.add(probeButton);
        pickPrimerPanel.addSpanningComponent(PrimerDesignPlugin.createCitationPanel(), true, 10);
        pickPrimerPanel.addSpanningComponent(partnerButton, false, GridBagConstraints.WEST);
        pickPrimerPanel.addTwoComponents(existingLabel, possiblePartners.getComponent(), true, true);
        pickPrimerPanel.addSpanningComponent(probeButton, false, GridBagConstraints.WEST);
        pickPrimerPanel.addTwoComponents(forwardLabel, existingLeftPrimers.getComponent(), true, true);
        pickPrimerPanel.addTwoComponents(reverseLabel, existingRightPrimers.getComponent(), true, true);

        List<GeneiousActionOptions> items = new ArrayList<GeneiousActionOptions>();
        List<GeneiousActionOptions> disableItems = new ArrayList<GeneiousActionOptions>();
        items.add(designNew);
        items.add(useExisting);
        // The "Design with Existing" item is disabled when the left, right and probe combos all
        // hold the none-selected value. possiblePartners is not part of this check.
        if(isEmpty(existingLeftPrimers) && isEmpty(existingRightPrimers) && isEmpty(existingProbes)) {
            disableItems.add(useExisting);
        }

        List<Component> components = new ArrayList<Component>();
        components.add(newPrimerPanel);
        components.add(pickPrimerPanel);
        // The items and components lists are parallel, so item 0 shows newPrimerPanel and item 1
        // shows pickPrimerPanel.
        pane = new ToolbarTabbedPane(items, components, "Select Task:", PREFS, taskTypePref, disableItems);
        pane.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                actionChangedListeners.fire();
                // The two tabs differ in size, so an enclosing dialog is repacked on each switch.
                // With no window ancestor, getWindowAncestor yields null, the instanceof test
                // fails and nothing is packed.
                Window window = SwingUtilities.getWindowAncestor(pane);
                if(window instanceof JDialog) {
                    window.pack();
                }
            }
        });

        add(pane, BorderLayout.CENTER);
    }

    private static boolean isEmpty(Options.ComboBoxOption<ExistingOligoOptionValue> combo) {
        // This is a reference comparison against the shared sentinel instance, not an equals
        // check.
        return combo.getValue() == ExistingOligoOptionValue.NONE_SELECTED_OPTION_VALUE;
    }

    private void setupComboBoxesAndCheckBoxes(Options options) {
        for(Options.ComboBoxOption<ExistingOligoOptionValue> comboBoxOption : Arrays.asList(possiblePartners, existingLeftPrimers, existingRightPrimers, existingProbes)) {
            JComboBox comboBox = (JComboBox)comboBoxOption.getComponent();
            // A prototype value makes each JComboBox size itself from the sentinel's text rather
            // than from scanning every item.
            comboBox.setPrototypeDisplayValue(ExistingOligoOptionValue.NONE_SELECTED_OPTION_VALUE);
        }

        designLeft = (Options.BooleanOption)options.getOption("DO_LEFT_PRIMER");
        designRight = (Options.BooleanOption)options.getOption("DO_RIGHT_PRIMER");
        designProbe = (Options.BooleanOption)options.getOption("DO_PROBE");

        // This reconciles the checkboxes with PRIMER_TASK. Left and right can only be cleared
        // here, never set, while probe is set purely from the task. Example: "pick_left_only" with
        // both primer flags true leaves left true, clears right, and sets probe false.
        String choice = options.getValueAsString("PRIMER_TASK");
        boolean enabled = choice.equals("pick_pcr_primers") || choice.equals("pick_pcr_primers_and_hyb_probe") || choice.equals("pick_left_only");
        enabled = enabled && (Boolean)designLeft.getValue();
        designLeft.setValue(enabled);

        enabled = choice.equals("pick_pcr_primers") || choice.equals("pick_pcr_primers_and_hyb_probe") || choice.equals("pick_right_only");
        enabled = enabled && (Boolean)designRight.getValue();
        designRight.setValue(enabled);

        enabled = choice.equals("pick_pcr_primers_and_hyb_probe") || choice.equals("pick_hyb_probe_only");
        designProbe.setValue(enabled);

        // One listener serves all three checkboxes: each combo is enabled exactly when its
        // checkbox is ticked. The direct call below applies this state immediately.
        SimpleListener listener = new SimpleListener(){
            public void objectChanged(){
                existingLeftPrimers.setEnabled(((Boolean)designLeft.getValue()).booleanValue());
                existingRightPrimers.setEnabled(((Boolean)designRight.getValue()).booleanValue());
                existingProbes.setEnabled(((Boolean)designProbe.getValue()).booleanValue());
                actionChangedListeners.fire();
            }
        };
        designLeft.addChangeListener(listener);
        designRight.addChangeListener(listener);
        designProbe.addChangeListener(listener);
        listener.objectChanged();
    }
    /**
     * This builds three rows, each with a checkbox anchored WEST and a combo anchored EAST.
     * GridBagConstraints.REMAINDER ends the row after the combo.
     */
    private void setupPanel(OptionsPanel panel, JCheckBox left, JCheckBox right, JCheckBox probe, JComponent leftPrimers, JComponent rightPrimers, JComponent probes) {
        GridBagConstraints rightConstraints = new GridBagConstraints();
        rightConstraints.weightx = 1.0;
        rightConstraints.ipadx = 2;
        rightConstraints.fill = GridBagConstraints.NONE;
        rightConstraints.insets = new Insets(0,2,0,2);
        rightConstraints.weighty = 1.0;
        rightConstraints.anchor = GridBagConstraints.WEST;
        rightConstraints.gridwidth = 1;

        JPanel leftPanel = new GPanel(new GridBagLayout());
        leftPanel.add(left, rightConstraints);
        rightConstraints.gridwidth = GridBagConstraints.REMAINDER;
        rightConstraints.anchor = GridBagConstraints.EAST;
        leftPanel.add(leftPrimers, rightConstraints);
        panel.addSpanningComponent(leftPanel);

        // The shared constraints object is reset to WEST and width 1 before each new row.
        // GridBagLayout copies the constraints on add, so changing them afterwards does not affect
        // components already added.
        rightConstraints.anchor = GridBagConstraints.WEST;
        rightConstraints.gridwidth = 1;

        JPanel rightPanel = new GPanel(new GridBagLayout());
        rightPanel.add(right, rightConstraints);
        rightConstraints.gridwidth = GridBagConstraints.REMAINDER;
        rightConstraints.anchor = GridBagConstraints.EAST;
        rightPanel.add(rightPrimers, rightConstraints);
        panel.addSpanningComponent(rightPanel);

        rightConstraints.anchor = GridBagConstraints.WEST;
        rightConstraints.gridwidth = 1;

        JPanel probePanel = new GPanel(new GridBagLayout());
        probePanel.add(probe, rightConstraints);
        rightConstraints.gridwidth = GridBagConstraints.REMAINDER;
        rightConstraints.anchor = GridBagConstraints.EAST;
        probePanel.add(probes, rightConstraints);
        panel.addSpanningComponent(probePanel);
    }
    /**
     * This is fired by every control listener, so owners can re-check the task state. It is public
     * so they can register.
     */
    public SimpleListenerManager actionChangedListeners = new SimpleListenerManager();

    public boolean isDesignWithExisting() {
        // This returns false in testing mode, where pane stays null.
        return pane != null && pane.getSelectedIndex() == designWithExistingIndex;
    }

    public boolean isPrimerDesign() {
        return isLeftDesign() || isRightDesign();
    }

    public boolean isSingle() {
        // This is true only when the primers are not both selected and no probe is designed.
        // Example: left only gives true; left and right gives false; left and probe gives false.
        return !isRightDesign() || !isLeftDesign() ? !isProbeDesign() : false;
    }

    private boolean isRightDesign() {
        return (Boolean)designRight.getValue();
    }

    private boolean isLeftDesign() {
        return (Boolean)designLeft.getValue();
    }

    /**
     * In the "Design with Existing" tab, probe design is decided by the USE_EXISTING option value,
     * not by the checkbox.
     */
    public boolean isProbeDesign() {
        if(options.isTesting()) {
            return (Boolean) designProbe.getValue();
        }
        if(pane.getSelectedIndex() == designNewIndex) {
            return (Boolean) designProbe.getValue();
        } else {
            return options.getValueAsString("USE_EXISTING").equals("Design a probe for a pair of primers");
        }
    }

    /**
     * This method copies the chosen existing oligos into options and sets the DO_ flags for the
     * chosen tab. In the "Design New" tab it sets nothing here besides saving the tab.
     */
    public void setActionKeyAndSaveTab(Primer3Options options) throws InvalidInputException {
        // Testing all pairs only sets PRIMER_TASK and returns early. That skips both the input
        // check and the preference save below.
        if(options.isTesting() && options.getValueAsString("TEST").equals("Test all possible pairs of primers on all selected non-primer sequences")) {
            options.setValue("PRIMER_TASK", "pick_pcr_primers");
            return;
        }
        if(options.isTesting()) {
            // In testing mode, each ticked checkbox supplies its combo's oligo as the matching
            // Primer3 input.
            if(isLeftDesign()) setInput(options, (ExistingOligoOptionValue)existingLeftPrimers.getValue(), OligoType.FORWARD);
            if(isRightDesign()) setInput(options, (ExistingOligoOptionValue)existingRightPrimers.getValue(), OligoType.REVERSE);
            if(isProbeDesign()) setInput(options, (ExistingOligoOptionValue)existingProbes.getValue(), OligoType.PROBE);
        } else if(pane.getSelectedIndex() == designWithExistingIndex) {
            // Probe-for-pair mode fixes both primers as inputs and asks Primer3 for all three
            // oligos.
            if(options.getValueAsString("USE_EXISTING").equals("Design a probe for a pair of primers")) {
                setInput(options, (ExistingOligoOptionValue)existingLeftPrimers.getValue(), OligoType.FORWARD);
                setInput(options, (ExistingOligoOptionValue)existingRightPrimers.getValue(), OligoType.REVERSE);

                options.setValue("DO_LEFT_PRIMER", true);
                options.setValue("DO_RIGHT_PRIMER", true);
                options.setValue("DO_PROBE", true);
            } else {
                options.setValue("DO_LEFT_PRIMER", true);
                options.setValue("DO_RIGHT_PRIMER", true);
                // Partner mode feeds the single existing oligo as forward or reverse, as decided
                // by isExistingForward. Both primers are requested and no probe.
                if(isExistingForward()) {
                    setInput(options, (ExistingOligoOptionValue)possiblePartners.getValue(), OligoType.FORWARD);
                } else {
                    setInput(options, (ExistingOligoOptionValue)possiblePartners.getValue(), OligoType.REVERSE);
                }
                options.setValue("DO_PROBE", false);
            }
        }
        // Testing needs at least one of the three oligo inputs to be set by the steps above;
        // otherwise the input is rejected.
        if(options.isTesting() && options.getValue("PRIMER_LEFT_INPUT") == null && options.getValue("PRIMER_RIGHT_INPUT") == null &&
                options.getValue("PRIMER_INTERNAL_OLIGO_INPUT") == null)
        {
            throw new InvalidInputException("The current selection is not valid for testing.\n\nPlease select different sequences or choose another task");
        }
        if(!options.isTesting()){
            // Only design mode saves the tab choice, since testing mode has no pane.
            PREFS.put("taskType", pane.getSelectedButton().getName());
        }

    }

    private static enum OligoType { FORWARD, REVERSE, PROBE }

    /**
     * A null value is ignored. Otherwise the original document is always recorded, but the input
     * key is set only when the value has a non-null sequence. Example: a FORWARD value writes its
     * sequence to PRIMER_LEFT_INPUT.
     */
    private void setInput(Primer3Options options, ExistingOligoOptionValue value, OligoType type) {
        if(value != null) {
            String key;
            if(type == OligoType.FORWARD) {
                options.setForwardPrimerDoc(value.getOriginalSequence());
                key = "PRIMER_LEFT_INPUT";
            } else if(type == OligoType.REVERSE) {
                options.setReversePrimerDoc(value.getOriginalSequence());
                key = "PRIMER_RIGHT_INPUT";
            } else {
                options.setProbeDoc(value.getOriginalSequence());
                key = "PRIMER_INTERNAL_OLIGO_INPUT";
            }
            String sequence = value.getSequence();
            if(sequence != null) {
                options.setValue(key, sequence);
            }
        }
    }

    /**
     * This lists the documents used as existing oligos. The "Design New" tab returns an empty
     * list. A value that came from an annotation (non-null getOriginalAnnotation) is left out, so
     * only whole sequence documents are listed.
     */
    public List<SequenceDocumentWrapper> getNonTargetSequences() {
        List<SequenceDocumentWrapper> sequences = new ArrayList<SequenceDocumentWrapper>();
        if(!options.isTesting()) {
            if(pane.getSelectedIndex() == designNewIndex) {
                return sequences;
            }
            if(partnerButton.isSelected()) {
                ExistingOligoOptionValue value = possiblePartners.getValue();
                if(value.getOriginalAnnotation() == null) {
                    sequences.add(value.getOriginalSequence());
                }
            } else {
                ExistingOligoOptionValue leftValue = existingLeftPrimers.getValue();
                ExistingOligoOptionValue rightValue = existingRightPrimers.getValue();
                if(leftValue.getOriginalAnnotation() == null) {
                    sequences.add(leftValue.getOriginalSequence());
                }
                if(rightValue.getOriginalAnnotation() == null) {
                    sequences.add(rightValue.getOriginalSequence());
                }
            }
        } else {
            SequenceDocumentWrapper left = existingLeftPrimers.getValue().getOriginalSequence();
            SequenceDocumentWrapper right = existingRightPrimers.getValue().getOriginalSequence();
            SequenceDocumentWrapper probe = existingProbes.getValue().getOriginalSequence();
            // In testing mode, an oligo counts only if its checkbox is both enabled and ticked.
            // The contains checks stop a document chosen in more than one combo from being listed
            // twice.
            if(left != null && designLeft.isEnabled() && (Boolean)designLeft.getValue()) {
                sequences.add(left);
            }
            if(right != null && !sequences.contains(right) && designRight.isEnabled() && (Boolean)designRight.getValue()) {
                sequences.add(right);
            }
            if(probe != null && !sequences.contains(probe) && designProbe.isEnabled() && (Boolean)designProbe.getValue()) {
                sequences.add(probe);
            }
        }
        return sequences;
    }

    private void setupToolTips()
    {
        // The combo tooltip text depends on the mode: testing mode describes testing, design mode
        // describes design.
        String tip;
        if(options.isTesting()) {
            tip = "Choose primer/DNA probe to test";
        } else {
            tip = "Design new primer/DNA probe or use an existing selected one";
        }
        ((JComboBox)existingLeftPrimers.getComponent()).setToolTipText(tip);
        ((JComboBox)existingRightPrimers.getComponent()).setToolTipText(tip);
        ((JComboBox)existingProbes.getComponent()).setToolTipText(tip);
    }

    /**
     * Outside the "Design with Existing" tab this returns true by default. Otherwise the partner
     * counts as forward when its annotation has type "primer_bind". If it has no annotation, its
     * sequence must carry at least one "primer_bind" annotation. Any other case is treated as
     * reverse.
     */
    private boolean isExistingForward() {
        if(options.isTesting() || pane.getSelectedIndex() != designWithExistingIndex) {
            return true;
        }
        ExistingOligoOptionValue value = possiblePartners.getValue();
        if(value.getOriginalAnnotation() != null) {
            return value.getOriginalAnnotation().getType().equals("primer_bind");
        } else {
            return !SequenceUtilities.getAnnotationsOfType(value.getOriginalSequence().getSequenceAnnotations(), "primer_bind").isEmpty();
        }
    }

    /**
     * When value is true, the probe radio button and checkbox are disabled. If the probe option
     * was selected, selection moves to the partner option; the ButtonGroup then clears the probe
     * option and its listener disables the forward and reverse combos.
     */
    public void inverseToggled(Boolean value) {
        probeButton.setEnabled(!value);
        designProbe.setEnabled(!value);
        if(!probeButton.isEnabled() && probeButton.isSelected()) {
            partnerButton.setSelected(true);
        }
    }
}
