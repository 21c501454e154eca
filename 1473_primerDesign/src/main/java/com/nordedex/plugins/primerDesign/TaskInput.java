/*
 * Builds the Swing panel where the user chooses a primer design or primer testing task, and turns
 * those choices into option values before a run. The constructor first reconciles the three DO_*
 * check boxes with PRIMER_TASK. It then builds either a two-tab design layout ("Design New" /
 * "Design with Existing") or a radio-button testing layout, depending on options.isTestTask().
 * Listeners on the radio buttons, check boxes and tab pane enable or disable the document choosers
 * and fire actionChangedListeners. Before a run, setActionKeyAndSaveTab copies the chosen oligos'
 * sequences into the PRIMER_*_INPUT options, and getNonTargetSequences returns the same chosen
 * documents wrapped as SequenceSource.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.components.ToolbarTabbedPane;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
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
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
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
 * Holds references to option objects and choosers that the caller creates; the panel lays out
 * their components and reads their values. It does not own the values.
 */
@SuppressWarnings({"InstanceVariableMayNotBeInitialized"})
class TaskInput extends JPanel {

    // Stores the last chosen tab under the key "taskType". The key is handed to ToolbarTabbedPane
    // and written by setActionKeyAndSaveTab.
    private static final Preferences PREFS = Preferences.userNodeForPackage(TaskInput.class);
    // These indices match the order in which setupDesignPanels adds the tabs: designNew first,
    // useExisting second.
    private static final int designNewIndex = 0;
    private static final int designWithExistingIndex = 1;

    private GeneiousActionOptions designNew = new NordedexActionOptions("Design New",
            "Design a pair of primers with or without a probe", IconUtilities.getIcons("primers16.png", "primers24.png"),
            null, null, false, false, null, false, 0.1);
    private GeneiousActionOptions useExisting = new GeneiousActionOptions("Design with Existing",
            "Design probes or primers to match existing primers",
            IconUtilities.getIcons("primer16.png"));
    // For every chooser, only the first selected document is ever read.
    private DocumentSelectionOption possiblePartners;
    private DocumentSelectionOption existingLeftPrimers;
    private DocumentSelectionOption existingRightPrimers;
    private DocumentSelectionOption existingProbes;
    private DocumentSelectionOption primerSet;
    // Laid out only by setupTestingPanel, in the order the list gives.
    private List<Options.BooleanOption> typesOfPrimersInTheSet;
    private Options.BooleanOption testPrimersAsPairs;

    // Created only in design mode and null in testing mode, so every use below is guarded by an
    // isTestTask() check first.
    private ToolbarTabbedPane pane;
    // In testing mode this panel is the whole content; in design mode it becomes the second tab.
    private OptionsPanel pickPrimerPanel = new OptionsPanel();
    // Assigned by setupComboBoxesAndCheckBoxes, which must run before either panel builder because
    // both lay out these options' components and their listeners read them.
    Options.BooleanOption designLeft;
    Options.BooleanOption designRight;
    Options.BooleanOption designProbe;
    // partnerButton and probeButton are set only in design mode; normalTestButton and
    // testPrimerSetsButton only in testing mode. The other pair stays null.
    private JRadioButton partnerButton;
    private JRadioButton probeButton;
    private JRadioButton normalTestButton;
    private JRadioButton testPrimerSetsButton;

    private Primer3Options options;

    public TaskInput(Primer3Options options,
                     Options.RadioOption radioOption,
                     Options.RadioOption testRadioOption,
                     DocumentSelectionOption possiblePartners,
                     DocumentSelectionOption existingLeftPrimers,
                     DocumentSelectionOption existingRightPrimers,
                     DocumentSelectionOption existingProbes,
                     DocumentSelectionOption primerSet,
                     List<Options.BooleanOption> typesOfPrimersInTheSet,
                     Options.BooleanOption testPrimersAsPairs) {
        setLayout(new BorderLayout());
        this.options = options;

        this.possiblePartners = possiblePartners;
        this.existingLeftPrimers = existingLeftPrimers;
        this.existingRightPrimers = existingRightPrimers;
        this.existingProbes = existingProbes;
        this.primerSet = primerSet;
        this.typesOfPrimersInTheSet = typesOfPrimersInTheSet;
        this.testPrimersAsPairs = testPrimersAsPairs;

        // Must come before the panel setup: the layout code and the listeners that fire
        // immediately dereference designLeft, designRight and designProbe.
        setupComboBoxesAndCheckBoxes(options);

        if (!options.isTestTask()) {
            setupDesignPanels(radioOption);
        } else {
            setupTestingPanel(testRadioOption);
        }
        setupToolTips();
    }

    // Expects the radio option to supply at least two buttons: index 0 is the normal test, index 1
    // is testing against a primer set.
    private void setupTestingPanel(Options.RadioOption option) {
        normalTestButton = (JRadioButton)option.getRadioButtons().get(0);
        testPrimerSetsButton = (JRadioButton)option.getRadioButtons().get(1);

        pickPrimerPanel.addSpanningComponent(PrimerDesignPlugin.createSeparator(), true, 10);
        pickPrimerPanel.addSpanningComponent(normalTestButton, false, GridBagConstraints.WEST);
        // When the normal test is not selected, all three check boxes and choosers are disabled.
        // When it is selected, each chooser is enabled only if its check box is also ticked.
        ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                actionChangedListeners.fire();
                designLeft.setEnabled(normalTestButton.isSelected());
                designRight.setEnabled(normalTestButton.isSelected());
                designProbe.setEnabled(normalTestButton.isSelected());
                existingLeftPrimers.setEnabled(normalTestButton.isSelected() && (Boolean)designLeft.getValue());
                existingRightPrimers.setEnabled(normalTestButton.isSelected() && (Boolean)designRight.getValue());
                existingProbes.setEnabled(normalTestButton.isSelected() && (Boolean)designProbe.getValue());
            }
        };
        // A ChangeListener fires whenever this button's selection changes, so selecting the other
        // radio button also triggers it. Calling it once with null applies the initial state; the
        // event argument is ignored.
        normalTestButton.addChangeListener(listener);
        listener.stateChanged(null);

        OptionsPanel leftRightProbePanel = new OptionsPanel();

        // Builds one row each for left primer, right primer and probe: a check box followed by its
        // chooser.
        setupWhatToTestPanel(leftRightProbePanel, (JCheckBox)designLeft.getComponent(), (JCheckBox)designRight.getComponent(), (JCheckBox)designProbe.getComponent(),
                existingLeftPrimers.getComponent(),
                existingRightPrimers.getComponent(),
                existingProbes.getComponent());

        pickPrimerPanel.addSpanningComponent(leftRightProbePanel, false, 10); //indent
        // Groups the primer-set radio button with its settings below it, indented by a 15-pixel
        // strut: the type check boxes, the pairs option and the set chooser.
        Box primerPairBox = Box.createVerticalBox();

        Box primerSetBox1 = Box.createHorizontalBox();
        primerSetBox1.add(testPrimerSetsButton);
        primerSetBox1.add(Box.createGlue());
        primerPairBox.add(primerSetBox1);
        primerPairBox.add(Box.createVerticalStrut(8));

        Box primerSetBox2 = Box.createHorizontalBox();
        primerSetBox2.add(Box.createHorizontalStrut(15));
        Box valuableTypesOfPrimerIfThisIsSaved = Box.createVerticalBox();
        // Adds one check box per entry in typesOfPrimersInTheSet, stacked vertically, and places
        // testPrimersAsPairs at the bottom.
        for(Options.BooleanOption option2 : typesOfPrimersInTheSet) {
            valuableTypesOfPrimerIfThisIsSaved.add(option2.getComponent());    
        }
        valuableTypesOfPrimerIfThisIsSaved.add(testPrimersAsPairs.getComponent());
        primerSetBox2.add(valuableTypesOfPrimerIfThisIsSaved);
        primerSetBox2.add(Box.createHorizontalStrut(8));
        primerSetBox2.add(primerSet.getComponent());
        primerSetBox2.add(Box.createHorizontalStrut(10));
        primerPairBox.add(primerSetBox2);
        pickPrimerPanel.addSpanningComponent(primerPairBox, true, 10);
        add(pickPrimerPanel, BorderLayout.CENTER);

        // Adds 15 pixels of padding below the panel only.
        setBorder(new EmptyBorder(0,0,15,0));
    }

    // Builds the two design tabs. The first has the left, probe and right check boxes. The second
    // has a partner-or-probe radio pair, each with its choosers.
    private void setupDesignPanels(Options.RadioOption option) {
        final JLabel existingLabel = new JLabel("Existing:");
        final JLabel forwardLabel = new JLabel("Forward:");
        final JLabel reverseLabel = new JLabel("Reverse:");
        partnerButton = (JRadioButton)option.getRadioButtons().get(0);
        // The existing-primer chooser and its label are usable only while the partner option is
        // selected.
        ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                actionChangedListeners.fire();
                possiblePartners.setEnabled(partnerButton.isSelected());
                existingLabel.setEnabled(partnerButton.isSelected());
            }
        };
        partnerButton.addChangeListener(listener);
        // Applies the initial enabled state once, before any user action.
        listener.stateChanged(null);

        probeButton = (JRadioButton)option.getRadioButtons().get(1);
        // The forward and reverse choosers, and their labels, follow the probe button. In this
        // mode they hold the primers the probe must fit between.
        ChangeListener listener2 = new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                actionChangedListeners.fire();
                existingLeftPrimers.setEnabled(probeButton.isSelected());
                existingRightPrimers.setEnabled(probeButton.isSelected());
                forwardLabel.setEnabled(probeButton.isSelected());
                reverseLabel.setEnabled(probeButton.isSelected());
            }
        };
        probeButton.addChangeListener(listener2);
        listener2.stateChanged(null);

        //DESIGN NEW VERSION
        GPanel designPanel = new GPanel(new BorderLayout(5, 5));
        // The check boxes are added in the order left, probe, right, mirroring where each oligo
        // sits on the template.
        GPanel pickPrimerPanelFromDesign = new GPanel();
        pickPrimerPanelFromDesign.setBorder(new EmptyBorder(0,0,5,0));
        pickPrimerPanelFromDesign.add(designLeft.getComponent());
        pickPrimerPanelFromDesign.add(designProbe.getComponent());
        pickPrimerPanelFromDesign.add(designRight.getComponent());
        designPanel.add(pickPrimerPanelFromDesign, BorderLayout.CENTER);
        designPanel.add(PrimerDesignPlugin.createSeparator(), BorderLayout.NORTH);

        //USE EXISTING VERSION
        //Two Radio Buttons
        ButtonGroup group = new ButtonGroup();
        // The ButtonGroup makes the two buttons mutually exclusive. Selecting one deselects the
        // other, which fires both listeners above.
        group.add(partnerButton);
        group.add(probeButton);
        pickPrimerPanel.addSpanningComponent(PrimerDesignPlugin.createSeparator(), true, 10);
        //Reverse or Forward
        pickPrimerPanel.addSpanningComponent(partnerButton, false, GridBagConstraints.WEST);
        // Each addTwoComponents call puts a label beside its chooser on one row.
        pickPrimerPanel.addTwoComponents(existingLabel, possiblePartners.getComponent(), true, true);
        //where to design probe
        pickPrimerPanel.addSpanningComponent(probeButton, false, GridBagConstraints.WEST);
        pickPrimerPanel.addTwoComponents(forwardLabel, existingLeftPrimers.getComponent(), true, true);
        pickPrimerPanel.addTwoComponents(reverseLabel, existingRightPrimers.getComponent(), true, true);

        List<GeneiousActionOptions> tabNames = new ArrayList<GeneiousActionOptions>();
        // Passed to the pane empty; no tab descriptions are supplied.
        List<String> descriptions = new ArrayList<String>();
        tabNames.add(designNew);
        tabNames.add(useExisting);

        List<Component> tabs = new ArrayList<Component>();
        tabs.add(designPanel);
        tabs.add(pickPrimerPanel);

        // Receives PREFS and the same "taskType" key that setActionKeyAndSaveTab writes the chosen
        // tab's name under.
        pane = new ToolbarTabbedPane(tabNames, tabs, "Select Task:", PREFS, "taskType", descriptions);
        // On a tab switch, listeners are told the action changed. The enclosing dialog, if it is a
        // JDialog, is re-packed to the preferred size of the newly shown tab.
        pane.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                actionChangedListeners.fire();
                Window win = SwingUtilities.getWindowAncestor(pane);
                if (win instanceof JDialog) {
                    win.pack();
                }
            }
        });
        add(pane, BorderLayout.CENTER);
    }

    // Keeps a check box ticked only if PRIMER_TASK includes that oligo. For example,
    // "pick_left_only" with all three ticked leaves left true and right false. The probe ignores
    // its previous value: it becomes true for either probe task even if it was unticked.
    private void setupComboBoxesAndCheckBoxes(Options opts) {
        designLeft = (Options.BooleanOption)opts.getOption("DO_LEFT_PRIMER");
        designRight = (Options.BooleanOption)opts.getOption("DO_RIGHT_PRIMER");
        designProbe = (Options.BooleanOption)opts.getOption("DO_PROBE");

        String task = opts.getValueAsString("PRIMER_TASK");
        boolean shouldDesignLeft = (task.equals("pick_pcr_primers") || task.equals("pick_pcr_primers_and_hyb_probe") || task.equals("pick_left_only"))
                && (Boolean)designLeft.getValue();
        designLeft.setValue(shouldDesignLeft);

        boolean shouldDesignRight = (task.equals("pick_pcr_primers") || task.equals("pick_pcr_primers_and_hyb_probe") || task.equals("pick_right_only"))
                && (Boolean)designRight.getValue();
        designRight.setValue(shouldDesignRight);

        boolean shouldDesignProbe = (task.equals("pick_pcr_primers_and_hyb_probe") || task.equals("pick_hyb_probe_only"));
        designProbe.setValue(shouldDesignProbe);

        // Enables each chooser from its check box alone. In testing mode, the normalTestButton
        // listener also sets these, and whichever runs last decides.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                existingLeftPrimers.setEnabled((Boolean)designLeft.getValue());
                existingRightPrimers.setEnabled((Boolean)designRight.getValue());
                existingProbes.setEnabled((Boolean)designProbe.getValue());
                actionChangedListeners.fire();
            }
        };

        // Enable each existing-oligo chooser only when its check box is ticked
        designLeft.addChangeListener(listener);
        designRight.addChangeListener(listener);
        designProbe.addChangeListener(listener);
        // Runs once to sync the choosers; the existing* fields are assigned in the constructor
        // before this method is called.
        listener.objectChanged();
    }

    // Each row is its own GridBagLayout panel: the check box sits in one west-anchored cell and
    // the chooser fills the rest of the row, anchored east. The single gc is reused, so anchor and
    // gridwidth are reset before each row.
    private void setupWhatToTestPanel(OptionsPanel panel, JCheckBox leftCheckBox, JCheckBox rightCheckBox, JCheckBox probeCheckBox, JComponent leftPrimerComboBox, JComponent rightPrimerComboBox, JComponent probeComboBox) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.weightx = 1;
        gc.ipadx = 2;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(0, 2, 0, 2);
        gc.weighty = 1;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridwidth = 1;

        JPanel leftPrimerPanel = new GPanel(new GridBagLayout());
        leftPrimerPanel.add(leftCheckBox, gc);
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.anchor = GridBagConstraints.EAST;
        leftPrimerPanel.add(leftPrimerComboBox, gc);
        panel.addSpanningComponent(leftPrimerPanel);

        gc.anchor = GridBagConstraints.WEST;
        gc.gridwidth = 1;
        JPanel rightPrimerPanel = new GPanel(new GridBagLayout());
        rightPrimerPanel.add(rightCheckBox, gc);
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.anchor = GridBagConstraints.EAST;
        rightPrimerPanel.add(rightPrimerComboBox, gc);
        panel.addSpanningComponent(rightPrimerPanel);

        gc.anchor = GridBagConstraints.WEST;
        gc.gridwidth = 1;
        JPanel probePanel = new GPanel(new GridBagLayout());
        probePanel.add(probeCheckBox, gc);
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.anchor = GridBagConstraints.EAST;
        probePanel.add(probeComboBox, gc);
        panel.addSpanningComponent(probePanel);
    }

    // Field initializers run before the constructor body, so this manager already exists when
    // listeners fire during construction, despite its position in the file.
    public SimpleListenerManager actionChangedListeners = new SimpleListenerManager();

    // True if either primer check box is ticked, whatever tab is shown.
    public boolean isPrimerDesign() {
        return isLeftDesign() || isRightDesign();
    }

    // True when no probe is designed and at most one primer is. Left only gives true, left and
    // right gives false, and left with a probe gives false.
    public boolean isSingle() {
        return ((!isRightDesign() || !isLeftDesign()) && !isProbeDesign());
    }

    private boolean isRightDesign() {
        return (Boolean)designRight.getValue();
    }

    private boolean isLeftDesign() {
        return (Boolean)designLeft.getValue();
    }

    // In testing mode or on the Design New tab, reads the probe check box. On the existing tab,
    // reads the USE_EXISTING option text instead, so the check box is then ignored. Outside
    // testing mode, pane must be non-null.
    public boolean isProbeDesign() {
        if(options.isTestTask()) {
            return (Boolean)designProbe.getValue();
        }
        if(pane.getSelectedIndex() == designNewIndex) {
            return (Boolean)designProbe.getValue();
        } else {
            String action = options.getValueAsString("USE_EXISTING");
            return action.equals("Design a probe for a pair of primers");
        }
    }

    public void setActionKeyAndSaveTab(Primer3Options options) throws InvalidInputException, DocumentOperationException {

        // Searching saved primers needs no oligo input: only PRIMER_TASK is set before returning.
        // This skips the validation and the tab save below.
        if(options.isTestTask() && options.getValueAsString("TEST").equals("Search for saved primers that match the selected sequences")) {
            options.setValue("PRIMER_TASK", "pick_pcr_primers");
            return;
        } else if(options.isTestTask()) {
            // For a normal test, each ticked oligo type needs a chosen document; otherwise
            // setInput throws.
            if(isLeftDesign()) {
                setInput(options, existingLeftPrimers.getDocuments().size() > 0 ? (AnnotatedPluginDocument)existingLeftPrimers.getDocuments().get(0) : null, OligoType.FORWARD);
            }
            if(isRightDesign()) {
                setInput(options, existingRightPrimers.getDocuments().size() > 0 ? (AnnotatedPluginDocument)existingRightPrimers.getDocuments().get(0) : null, OligoType.REVERSE);
            }
            if(isProbeDesign()) {
                setInput(options, existingProbes.getDocuments().size() > 0 ? (AnnotatedPluginDocument)existingProbes.getDocuments().get(0) : null, OligoType.PROBE);
            }
        } else {
            // The Design New tab writes nothing here; only the tab save at the end applies to it.
            if(pane.getSelectedIndex() == designWithExistingIndex) {
                String action = options.getValueAsString("USE_EXISTING");
                // A probe between two existing primers needs both primers chosen. All three DO_*
                // flags are forced true.
                if(action.equals("Design a probe for a pair of primers")) {
                    setInput(options, existingLeftPrimers.getDocuments().size() > 0 ? (AnnotatedPluginDocument)existingLeftPrimers.getDocuments().get(0) : null, OligoType.FORWARD);
                    setInput(options, existingRightPrimers.getDocuments().size() > 0 ? (AnnotatedPluginDocument)existingRightPrimers.getDocuments().get(0) : null, OligoType.REVERSE);
                    options.setValue("DO_LEFT_PRIMER", true);
                    options.setValue("DO_RIGHT_PRIMER", true);
                    options.setValue("DO_PROBE", true);
                } else {
                    // Designing a partner for one existing primer: its orientation comes from
                    // isExistingForward, and probe design is switched off.
                    options.setValue("DO_LEFT_PRIMER", true);
                    options.setValue("DO_RIGHT_PRIMER", true);
                    if(isExistingForward()) {
                        setInput(options, possiblePartners.getDocuments().size() > 0 ? (AnnotatedPluginDocument)possiblePartners.getDocuments().get(0) : null, OligoType.FORWARD);
                    } else {
                        setInput(options, possiblePartners.getDocuments().size() > 0 ? (AnnotatedPluginDocument)possiblePartners.getDocuments().get(0) : null, OligoType.REVERSE);
                    }
                    options.setValue("DO_PROBE", false);

                }
            }
        }

        // In testing mode, fails if none of the three input keys holds a value. This happens, for
        // example, when no check box is ticked.
        if(options.isTestTask() && options.getValue("PRIMER_LEFT_INPUT") == null && options.getValue("PRIMER_RIGHT_INPUT") == null && options.getValue("PRIMER_INTERNAL_OLIGO_INPUT") == null) {
           throw new InvalidInputException("The current selection is not valid for testing.\n\nPlease select different sequences or choose another task");
        }
        // The tab name is saved only in design mode, and only after every check above has passed,
        // because a thrown exception ends the method first.
        if(!options.isTestTask()) {
            PREFS.put("taskType", pane.getSelectedButton().getName());
        }
    }

    // Chooses which input key and which document setter setInput uses.
    private static enum OligoType {FORWARD, REVERSE, PROBE};

    // Throws on a missing document. Otherwise it records the document on the options and writes
    // its sequence under the matching key. The document is recorded even when the sequence is
    // null, in which case the key is left unchanged.
    private void setInput(Primer3Options options, AnnotatedPluginDocument doc, OligoType type) throws InvalidInputException, DocumentOperationException {
        if(doc == null) {
            throw new InvalidInputException("Invalid selection, please select a valid primer");
        } else {
            String key;
            if(type == OligoType.FORWARD) {
                key = "PRIMER_LEFT_INPUT";
                options.setLeftPrimerDoc(new SequenceSource(doc));
            }
            else if(type == OligoType.REVERSE) {
                key = "PRIMER_RIGHT_INPUT";
                options.setRightPrimerDoc(new SequenceSource(doc));
            }
            else {
                key = "PRIMER_INTERNAL_OLIGO_INPUT";
                options.setProbeDoc(new SequenceSource(doc));
            }
            CharSequence input = getBindingSequence(doc);
            if(input != null) {
                options.setValue(key, input);
            }
        }
    }

    // Oligo documents supply their binding sequence; any other sequence document supplies all its
    // residues. A document that is not a SequenceDocument fails the cast.
    private static CharSequence getBindingSequence(AnnotatedPluginDocument doc) throws DocumentOperationException {
        SequenceDocument seqDoc = (SequenceDocument)doc.getDocument();
        if (seqDoc instanceof OligoSequenceDocument) {
            return ((OligoSequenceDocument)seqDoc).getBindingSequence();
        } else {
            return seqDoc.getCharSequence();
        }
    }

    // Returns the existing oligos the user chose, so callers get them alongside the design. Design
    // New returns an empty list, the partner option returns at most one, and the probe option
    // returns up to two.
    public List<DocumentWrapper> getNonTargetSequences() throws DocumentOperationException {
        List<DocumentWrapper> oligosToAdd = new ArrayList<DocumentWrapper>();
        if(!options.isTestTask()) {
            if(pane.getSelectedIndex() == designNewIndex) {
                return oligosToAdd;
            }
            if(partnerButton.isSelected()) {
                List<AnnotatedPluginDocument> docs = possiblePartners.getDocuments();
                if(docs.size() > 0) {
                    oligosToAdd.add(new SequenceSource(docs.get(0)));
                }
            } else {
                //selected probe
                AnnotatedPluginDocument leftDoc = existingLeftPrimers.getDocuments().size() > 0 ? (AnnotatedPluginDocument)existingLeftPrimers.getDocuments().get(0) : null;
                AnnotatedPluginDocument rightDoc = existingRightPrimers.getDocuments().size() > 0 ? (AnnotatedPluginDocument)existingRightPrimers.getDocuments().get(0) : null;
                if(leftDoc != null) {
                    oligosToAdd.add(new SequenceSource(leftDoc));
                }
                if(rightDoc != null) {
                    oligosToAdd.add(new SequenceSource(rightDoc));
                }
            }
        } else {
            // In testing mode a document counts only if its check box is both enabled and ticked.
            // Choosing the primer-set test disables every box, which yields an empty list.
            SequenceSource leftPrimerDoc = existingLeftPrimers.getDocuments().size() > 0 ? new SequenceSource((AnnotatedPluginDocument)existingLeftPrimers.getDocuments().get(0)) : null;
            SequenceSource rightPrimerDoc = existingRightPrimers.getDocuments().size() > 0 ? new SequenceSource((AnnotatedPluginDocument)existingRightPrimers.getDocuments().get(0)) : null;
            SequenceSource oligoPrimerDoc = existingProbes.getDocuments().size() > 0 ? new SequenceSource((AnnotatedPluginDocument)existingProbes.getDocuments().get(0)) : null;
            if(leftPrimerDoc != null  && designLeft.isEnabled() && (Boolean)designLeft.getValue()) {
                oligosToAdd.add(leftPrimerDoc);
            }
            // The contains checks skip a document already added, using SequenceSource equality,
            // for example when the same oligo is chosen as both left and right.
            if(rightPrimerDoc != null && !oligosToAdd.contains(rightPrimerDoc)  && designRight.isEnabled() && (Boolean)designRight.getValue()) {
                oligosToAdd.add(rightPrimerDoc);
            }
            if(oligoPrimerDoc != null && !oligosToAdd.contains(oligoPrimerDoc) && designProbe.isEnabled() && (Boolean)designProbe.getValue()) {
                oligosToAdd.add(oligoPrimerDoc);
            }
        }
        return oligosToAdd;
    }

    // The tooltip text depends on the mode. The chooser components are cast to JPanel so the text
    // can be set on them.
    private void setupToolTips() {
        String newTips;
        if(options.isTestTask()) {
            newTips = "Choose primer/DNA probe to test";
        } else {
            newTips = "Design new primer/DNA probe or use an existing selected one";
        }
        ((JPanel)existingLeftPrimers.getComponent()).setToolTipText(newTips);
        ((JPanel)existingRightPrimers.getComponent()).setToolTipText(newTips);
        ((JPanel)existingProbes.getComponent()).setToolTipText(newTips);
    }

    /*if the use existing entry is binding sequence, check whether it's forward or reverse
    otherwise check if there is primer_bind_reverse */
    private boolean isExistingForward() throws DocumentOperationException {
        // Always true except on the existing tab in design mode. With no chosen partner it returns
        // false. A lone or whole-length oligo annotation decides: "primer_bind" means forward, any
        // other type means reverse. Without such an annotation, the primer is forward unless a
        // "primer_bind_reverse" annotation exists.
        if(!options.isTestTask() && pane.getSelectedIndex() == designWithExistingIndex) {
            DocumentWrapper doc = possiblePartners.getDocuments().size() > 0 ? new SequenceSource((AnnotatedPluginDocument)possiblePartners.getDocuments().get(0)) : null;
            if(doc == null) {
                return false; //forward or reverse primer isn't used
            }
            SequenceAnnotation possibleAnnotation = getOligoAnnotationIfValid(doc);
            if(possibleAnnotation != null) {
                return possibleAnnotation.getType().equals("primer_bind");
            } else {
                return SequenceUtilities.getAnnotationsOfType(doc.getAnnotations(), "primer_bind_reverse").isEmpty();
            }
        } else {
            return true;
        }
    }

    /* Returns the oligo annotation if it is the ONLY primer_bind, primer_bind_reverse or DNA probe bind
    annotation, otherwise the last one covering the entire sequence, provided that:

    - All annotations covering the entire sequence have the same direction and type
    */
    private static SequenceAnnotation getOligoAnnotationIfValid(DocumentWrapper doc) {
        // Only each annotation's first interval is checked, with one-based indices. For a 20-base
        // sequence, two "primer_bind" annotations both spanning 1..20 in the same direction return
        // the later one. "primer_bind" and "primer_bind_reverse" both spanning 1..20 return null.
        // Annotations at 3..10 and 5..12 cover nothing whole, so the result is null.
        SequenceAnnotation possibleOligoAnnotation = null;
        List<SequenceAnnotation> possibleOligoAnnotations = new ArrayList<SequenceAnnotation>();
        possibleOligoAnnotations.addAll(SequenceUtilities.getAnnotationsOfType(doc.getAnnotations(), "primer_bind"));
        possibleOligoAnnotations.addAll(SequenceUtilities.getAnnotationsOfType(doc.getAnnotations(), "primer_bind_reverse"));
        possibleOligoAnnotations.addAll(SequenceUtilities.getAnnotationsOfType(doc.getAnnotations(), "DNA probe bind"));

        // A single candidate is returned whatever its extent; the whole-length rule applies only
        // when there are zero or several candidates.
        if(possibleOligoAnnotations.size() == 1) {
            return possibleOligoAnnotations.get(0);
        } else {
            for(SequenceAnnotation toCheck : possibleOligoAnnotations) {
                SequenceAnnotationInterval interval = toCheck.getIntervals().get(0);
                if(interval.getLength() == doc.getSequenceLength() && interval.getMinimumIndex() == 1 && interval.getMaximumIndex() == doc.getSequenceLength()) {
                    if(possibleOligoAnnotation == null) {
                        possibleOligoAnnotation = toCheck;
                    } else {
                        //another annotation covering the entire sequence exists. Check for compatibility
                        if(possibleOligoAnnotation.getType().equals(toCheck.getType()) && (interval.getDirection() == possibleOligoAnnotation.getIntervals().get(0).getDirection())) {
                            //compatible annotations
                            possibleOligoAnnotation = toCheck;
                        } else {
                            //incompatible annotation, both cover entire sequence
                            return null;
                        }
                    }
                }
            }
        }
        return possibleOligoAnnotation;
    }

    // Checking the box disables both probe controls. If the probe option was selected, selection
    // moves to the partner option so a disabled choice is not left active. Requires design mode,
    // where probeButton and partnerButton are assigned; a null argument fails on unboxing.
    public void inverseToggled(Boolean checked) {
        boolean enableProbe = !checked;
        probeButton.setEnabled(enableProbe);
        designProbe.setEnabled(enableProbe);
        if(!probeButton.isEnabled() && probeButton.isSelected()) {
            partnerButton.setSelected(true);
        }
    }
}
