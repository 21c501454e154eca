/*
 * Builds and checks the settings for a primer and probe design run over a list of wrapped
 * sequences, and converts them to and from the line-based key=value text used by the design
 * engine. The constructor scans the sequences, then creates option groups in a fixed order
 * (regions, task, ambiguity, hidden engine defaults). It then adds child option sets for penalty
 * weights, advanced primer and probe input and Tm settings, and fills the existing-oligo pickers.
 * The dialog later calls createPanel and createAdvancedPanel, which set guiMode and taskInput;
 * verifyOptionsAreValid and toString(String[]) read that shared state. After a run, getOligos and
 * getExplainInfo read engine output by filling the markers in the output key templates.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.primerDesign.advancedinput.AdvancedPrimerInput;
import com.nordedex.plugins.primerDesign.advancedinput.AdvancedProbeInput;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.virion.jam.util.SimpleListener;

/**
 * Option names not in the sequence or global lists of toString(String[]) are written as engine
 * keys, so renaming such a constant changes the emitted text.
 */
public class Primer3Options extends Options {
    private List<SequenceDocumentWrapper> selectedSequences;
    private Class preferenceClass;
    /**
     * Upper bound for region, target and product size options; first set in loadAllOptions and
     * recomputed by setMaximumIndex during validation, each with its own rules.
     */
    private int maxAllowedToIndex;

    /**
     * Null until findExcludedSequences runs during validation in the dialog; getExcludedSequences
     * returns an empty list until then.
     */
    private List<SequenceDocumentWrapper> excluded;
    private SequenceDocumentWrapper forwardPrimerDoc;
    private SequenceDocumentWrapper reversePrimerDoc;
    private SequenceDocumentWrapper probeDoc;
    private final SequenceAnnotationGenerator.SelectionRange selectionRange;
    private LabelOption warningOption;
    /**
     * Set true only by createPanel; it turns on the task selector and excluded-sequence steps in
     * verifyOptionsAreValid.
     */
    private boolean guiMode = false;

    /**
     * True once any selected sequence is longer than 150 bases; decides whether region inputs are
     * shown and whether region and product size keys are emitted.
     */
    private boolean isTargetSelected = false;
    private boolean onAlignments = false;
    private boolean workingWithCircular = false;
    private boolean testing;

    private IntegerOption outputCountOption;
    private BooleanOption targetEnable, inversePCR;
    private RadioOption useExistingTasks, testTasks;
    /**
     * Created in createPanel unless the gateway flag is set; createAdvancedPanel and
     * getNonTargetSequences check it for null.
     */
    private TaskInput taskInput;

    /**
     * Keyed by option name and handed to RegionsInput to lay out.
     */
    private HashMap<String, Option> regionsInputOptions = new HashMap<String, Option>();
    private HashMap<String, Option> ambiguityOptions = new HashMap<String, Option>();
    /**
     * Each entry is a {minimum, maximum} pair compared at the end of verifyOptionsAreValid.
     */
    private ArrayList<Option[]> minMaxOptOptions = new ArrayList<Option[]>();
    /**
     * Upper end written for the product size range when the product size minimum option is
     * disabled.
     */
    private static final String MAX_VALUE = "1000000";

    private final AdvancedPrimerInput advancedPrimerInput;
    private final AdvancedProbeInput advancedProbeInput;

    private final BooleanOption gatewayOption;

    /**
     * When true, no task selector is built and verifyOptionsAreValid skips the task step.
     */
    boolean isForGateway() {
        return (Boolean)gatewayOption.getValue();
    }

    /**
     * No selection range and not testing, so setRegionOptionsUsingSelectionRange switches the
     * target region off.
     */
    public Primer3Options(Class preferenceClass, List<SequenceDocumentWrapper> selectedSequences) throws DocumentOperationException {
        this(preferenceClass, null, selectedSequences, false);
    }

    public Primer3Options(Class preferenceClass, SequenceAnnotationGenerator.SelectionRange selectionRange,
                          List<SequenceDocumentWrapper> selectedSequences, boolean testing) throws DocumentOperationException {
        super(preferenceClass);

        this.testing = testing;
        this.selectedSequences = selectedSequences;
        this.preferenceClass = preferenceClass;
        this.selectionRange = selectionRange;

        // A sequence counts as a target only if longer than 150 bases, matching MAX_OLIGO_LENGTH;
        // shorter ones are treated as oligos. workingWithCircular is set only by a circular
        // target, so a circular 120-base sequence leaves it false.
        for(SequenceDocumentWrapper wrapper : selectedSequences) {
            int len = wrapper.getSequenceLength();
            if (len > 150) {
                if (wrapper.getSequenceDocument().isCircular()) workingWithCircular = true;
                isTargetSelected = true;
            }
        }

        gatewayOption = addBooleanOption("forGateway", "", false);
        // Gateway mode forces one result, both primers and no probe, and makes the current flag
        // value its default as well.
        gatewayOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                gatewayOption.setDefaultValue(gatewayOption.getValue());
                outputCountOption.setValue(1);
                outputCountOption.setDefaultValue(1);

                setValue(DO_LEFT, true);
                setValue(DO_RIGHT, true);
                setValue(DO_PROBE, false);
            }
        });
        gatewayOption.setValue(false);

        // The Tm dialog edits the child settings directly; their values are copied first and
        // written back on cancel, so a cancelled dialog leaves them unchanged. saltConcOptions is
        // read when the button is clicked, after the constructor has assigned it.
        saltConcentrationAction = new AbstractAction("Tm Calculation Settings") {
            public void actionPerformed(ActionEvent e) {
                Map<String, Object> oldValues = new HashMap<String, Object>();
                for (Option o : saltConcOptions.getOptions()) {
                    oldValues.put(o.getName(), o.getValue());
                }
                if (!Dialogs.showOptionsDialog(saltConcOptions, "Tm Calculation Settings", false)) {
                    for (Map.Entry<String, Object> entry: oldValues.entrySet()) {
                        saltConcOptions.setValue(entry.getKey(), entry.getValue());
                     }
                }
            }
        };

        // Must run before the code below: it creates targetEnable, used a few statements later,
        // and outputCountOption, which the gateway listener sets.
        loadAllOptions();

        ObjectivePrimerInput objPrimerInput = new ObjectivePrimerInput();
        addChildOptions(PRIMER_PENALTY, null, null, objPrimerInput);
        ObjectiveProbeInput objProbeInput = new ObjectiveProbeInput();
        addChildOptions(PROBE_PENALTY, null, null, objProbeInput);

        // The same button lists go to the advanced inputs and are toggled by setEnabled, so
        // buttons added here follow the options' enabled state.
        primerButtons.add(new ObjectiveButton("Primer", objPrimerInput));
        primerButtons.add(new JButton(getSaltConcentrationAction()));
        advancedPrimerInput = new AdvancedPrimerInput(this, primerButtons, isTesting());
        addChildOptions(PRIMER_ADVANCED, null, null, advancedPrimerInput);

        probeButtons.add(new ObjectiveButton("DNA Probe", objProbeInput));
        probeButtons.add(new JButton(getSaltConcentrationAction()));
        advancedProbeInput = new AdvancedProbeInput(probeButtons, isTesting());
        addChildOptions(PROBE_ADVANCED, null, null, advancedProbeInput);

        targetEnable.addDependent(advancedPrimerInput.getAllowInsideOption(), true);

        saltConcOptions = new SaltConcentrationOptions(preferenceClass);
        addChildOptions(SALT_CONCENTRATION_CHILD_CODE, "", null, saltConcOptions);

        // Comes last because it reads the selection and the shared oligo cache and may register a
        // listener on that cache.
        setUpExistingPrimersOptions(selectedSequences);
    }

    /**
     * A forward primer is wanted when its box is ticked or when forward primer text was entered,
     * so supplied sequences count even with the box clear; doRight and doProbe follow the same
     * rule.
     */
    public boolean doLeft() {
        return (Boolean)getValue(Primer3Options.DO_LEFT) || !getValue(Primer3Options.LEFT_INPUT).equals("");
    }

    public boolean doRight() {
        return (Boolean)getValue(Primer3Options.DO_RIGHT) || !getValue(Primer3Options.RIGHT_INPUT).equals("");
    }

    public boolean doProbe() {
        return (Boolean)getValue(Primer3Options.DO_PROBE) || !getValue(Primer3Options.PROBE_INPUT).equals("");
    }

    /*
    Existing Primers Options
    */
    private ComboBoxOption<ExistingOligoOptionValue> possiblePartners, existingLeftPrimers, existingRightPrimers,
            existingProbes;

    /**
     * All four pickers share one list: oligos from the selection first, then cached oligos sorted
     * by name, or a still-searching placeholder if the cache is not ready. Each picker defaults to
     * the first selected oligo whose display text contains "forward", "reverse" or "probe" in any
     * case, else to the first entry. Example: an annotation shown as "Forward1 from seqA" becomes
     * the forward default.
     */
    private void setUpExistingPrimersOptions(List<SequenceDocumentWrapper> selectedSequences) throws DocumentOperationException
    {
        List<ExistingOligoOptionValue> options = new ArrayList<ExistingOligoOptionValue>();

        // first loaded oligos
        final List<ExistingOligoOptionValue> oligos = getSelectedOligos(selectedSequences);
        options.addAll(oligos);

        ExistingOligoOptionValue left = null, right = null, probe = null;

        // Defaults come only from the selection, because this loop runs before cached oligos are
        // added.
        for (ExistingOligoOptionValue v : options) {
            if (left == null && v.toString().toLowerCase().contains("forward")) {
                left = v;
            }
            if (right == null && v.toString().toLowerCase().contains("reverse")) {
                right = v;
            }
            if (probe == null && v.toString().toLowerCase().contains("probe")) {
                probe = v;
            }
        }

        // then any others we can retrieve
        final DocumentSearchCache oligoDocumentCache = ExistingOligoCache.getOligoDocumentCache();
        List<ExistingOligoOptionValue> otherOligos = ExistingOligoCache.getExistingOligoOptions();

        // A null list means the cache is still searching; the placeholder keeps the list
        // non-empty, so NONE_SELECTED_OPTION_VALUE appears only when the search finished with
        // nothing and no oligo was selected.
        if (otherOligos == null) {
            // not done searching yet, so add a placeholder and repopulate when done
            options.add(ExistingOligoOptionValue.STILL_SEARCHING);
        } else {
            sortExistingPrimerValues(otherOligos);
            options.addAll(otherOligos);
        }
        if (options.isEmpty()) {
            options.add(ExistingOligoOptionValue.NONE_SELECTED_OPTION_VALUE);
        }

        possiblePartners = addComboBoxOption("possiblePartners", "Existing:", options, options.get(0));
        existingLeftPrimers = addComboBoxOption("leftPrimers", "Forward Primer:", options,
                left == null ? options.get(0) : left);
        existingRightPrimers = addComboBoxOption("rightPrimers", "Reverse Primer:", options,
                right == null ? options.get(0) : right);
        existingProbes = addComboBoxOption("existingProbes", "DNA Probe:", options,
                probe == null ? options.get(0) : probe);
        // The listener rebuilds the lists from the selected oligos plus the finished search, using
        // NO_EXISTING if both are empty; it changes only the possible values, not the defaults
        // chosen above.
        if (otherOligos == null) {
            // Sign up to load the rest when it's done
            primerDatabaseChangeListener = new SimpleListener() {
                public void objectChanged() {
                    List<ExistingOligoOptionValue> newOptions = new ArrayList<ExistingOligoOptionValue>(oligos);
                    List<ExistingOligoOptionValue> newOtherOligos = ExistingOligoCache.getExistingOligoOptions();
                    sortExistingPrimerValues(newOtherOligos);
                    newOptions.addAll(newOtherOligos);
                    if (newOptions.isEmpty()) {
                        newOptions.add(ExistingOligoOptionValue.NO_EXISTING);
                    }
                    possiblePartners.setPossibleValues(newOptions);
                    existingLeftPrimers.setPossibleValues(newOptions);
                    existingRightPrimers.setPossibleValues(newOptions);
                    existingProbes.setPossibleValues(newOptions);
                }
            };
            oligoDocumentCache.addDocumentsUpdatedListener(primerDatabaseChangeListener);
        }
    }

    /**
     * Returns true if there are no existing primers to choose from.
     */
    boolean noPrimersAvailable() {
        // Either sentinel counts: one comes from an empty list at setup, the other from an empty
        // list after the search finishes.
        return existingLeftPrimers.getValue() == ExistingOligoOptionValue.NONE_SELECTED_OPTION_VALUE
                || existingLeftPrimers.getValue() == ExistingOligoOptionValue.NO_EXISTING;
    }

    /**
     * Sorts in place by lower-cased name, so ordering ignores case, e.g. "alpha" before "Beta".
     */
    private static void sortExistingPrimerValues(List<ExistingOligoOptionValue> otherOligos) {
        Collections.sort(otherOligos, new Comparator<ExistingOligoOptionValue>() {
            public int compare(ExistingOligoOptionValue o1, ExistingOligoOptionValue o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });
    }

    /**
     * Returns a list of option values for the oligos in the sequences provided: short sequences as a whole and
     * annotations that don't cover the whole sequence.
     *
     * @param selectedSequences - sequences in which to look for oligos
     */
    private List<ExistingOligoOptionValue> getSelectedOligos(List<SequenceDocumentWrapper> selectedSequences) {
        // Whole short sequences (150 bases or less) are inserted at the front, so they precede
        // annotation entries and appear in reverse selection order, while annotation entries are
        // appended in order. An annotation is skipped when it has no intervals or its first
        // interval spans the whole sequence, e.g. a 500-base interval on a 500-base sequence.
        List<ExistingOligoOptionValue> tempSelectedOligos = new NullIgnoringList<ExistingOligoOptionValue>(new ExistingOligoOptionValue[0]);
        for (SequenceDocumentWrapper selectedSequence : selectedSequences) {
            String sequenceString = selectedSequence.getSequenceString();
            if (sequenceString.length() <= Primer3Options.MAX_OLIGO_LENGTH) {
                // then we can look at the whole thing
                tempSelectedOligos.add(0, ExistingOligoOptionValue.create(selectedSequence.getName(), selectedSequence, null));
            }
            for (SequenceAnnotation annotation : selectedSequence.getSequenceAnnotations()) {
                if (annotation.getIntervals().isEmpty() || annotation.getIntervals().get(0).getLength() == sequenceString.length()) {
                    continue;
                }
                tempSelectedOligos.add(ExistingOligoOptionValue.create(annotation.getName() + " from " + selectedSequence.getName(), selectedSequence, annotation));
            }
        }
        return tempSelectedOligos;
    }

    /*
     end of existing primers options
     */

    public boolean isTesting() {
        return testing;
    }

    /*
     All Options needed by Options Interface defined here
     */
    private void loadAllOptions() {
        addStringOption(Primer3Options.PREV_SELECTION, "", "");

        // This first bound ignores sequences of 150 bases or less and keeps Integer.MAX_VALUE when
        // none is longer; lengths 40, 800 and 1200 give 800, while lengths 30 and 40 leave the
        // maximum.
        maxAllowedToIndex = Integer.MAX_VALUE;

        for (SequenceDocumentWrapper wrapper : selectedSequences) {
            int len = wrapper.getSequenceLength();
            if (len > Primer3Options.MAX_OLIGO_LENGTH && len < maxAllowedToIndex) {
                maxAllowedToIndex = len;
            }
        }

        // Order matters: the region loader creates outputCountOption and targetEnable, which the
        // task and ambiguity loaders use.
        loadRegionsInputOptions();
        loadTaskInputOptions();
        loadAmbiguityOptions();
        loadNonUserVisibleOptions();
    }

    /**
     * Returns the first problem as a message, or null when every check passes. In the dialog it
     * first lets the task selector set the task key and recomputes the excluded sequences; then it
     * checks the task combination, regions and product sizes, the advanced inputs, and last each
     * enabled min/max pair.
     */
    public String verifyOptionsAreValid() {
        if(guiMode) {
            try {
                if(!isForGateway()) {
                    taskInput.setActionKeyAndSaveTab(this);
                }
            } catch(InvalidInputException e) {
                return e.getMessage();
            }
            findExcludedSequences();
        }

        // The XOR is true when exactly one primer is ticked: forward on, reverse off, probe on is
        // rejected, while both primers with a probe pass.
        if ((Boolean)getValue(DO_PROBE) && ((Boolean)getValue(DO_RIGHT) ^ (Boolean)getValue(DO_LEFT))) {
            return "Cannot design a probe and a single primer.  Either design a single primer or a pair with a probe.";
        }

        // Bounds are refreshed before the region values are read; each value is parsed as an int
        // from its string form.
        setMaximumIndex();
        int incFrom = Integer.parseInt(getValueAsString("INCLUDED_REGION_FROM"));
        int targFrom = Integer.parseInt(getValueAsString("TARGET_FROM"));
        int prodFrom = Integer.parseInt(getValueAsString("PRIMER_PRODUCT_SIZE_RANGE_FROM"));

        int incTo = Integer.parseInt(getValueAsString("INCLUDED_REGION_TO"));
        int targTo = Integer.parseInt(getValueAsString("TARGET_TO"));
        int prodTo = Integer.parseInt(getValueAsString("PRIMER_PRODUCT_SIZE_RANGE_TO"));

        // Containment is checked only when both included and target regions are enabled and
        // primers may not sit inside the target. Example: included 1-500 with target 400-600 is
        // outside; included and target both 1-500 count as the same region.
        boolean limitTarget = (Boolean)getValue(INCLUDE + ENABLE) && (Boolean)getValue(TARGET + ENABLE);
        boolean outsideRegion = !(targFrom >= incFrom && targTo <= incTo);
        boolean sameAsRegion = (targFrom == incFrom && targTo == incTo);

        if(limitTarget && !(Boolean)advancedPrimerInput.getAllowInsideOption().getValue() &&
                (outsideRegion ||sameAsRegion)) {
            String msg = "\n\nPrimers are designed around the target, so you need to specify a target region that " +
                    "is within the bounds of the included region." +
                    "\n\nAlternatively you can find an option to allow primers to be " +
                    "designed inside the target under \"More Options\".";
            boolean equalRegions = targFrom == incFrom && targTo == incTo;

            if(equalRegions) {
                return "The specified \"Target Region\" is the same as the \"Included Region\"." + msg;
            } else {
                return "The specified \"Target Region\" is outside the \"Included Region\"." + msg;
            }
        } else if ((Boolean) getValue(TARGET + ENABLE) && (Boolean) getValue(PRODUCT_SIZE + ENABLE) && (prodTo < targTo - targFrom + 1)) {
            return "The specified maximum product size is less than the length of the target region. Primers will not be able to surround the target.";
        } else if ((Boolean) getValue(INCLUDE + ENABLE) && (Boolean) getValue(PRODUCT_SIZE + ENABLE) && (prodFrom > incTo - incFrom + 1)) {
            return "The specified minimum product size is greater than the length of the included region. No acceptable primer pairs can be found.";
        } else if (!testing && (Boolean) getValue(PRODUCT_SIZE + ENABLE) && (prodFrom < advancedPrimerInput.getMaxSize())) {
            return "The minimum product size is less than the maximum primer size.  No acceptable primers can be found.";
        }
        String primerMsg = advancedPrimerInput.verifyOptionsAreValid();
        if (primerMsg != null) return primerMsg;

        String probeMsg = advancedProbeInput.verifyOptionsAreValid();
        if (probeMsg != null) return probeMsg;

        // Only the minimum option's enabled state is checked, and values compare as doubles;
        // product size 1000 to 100 yields "Product size minimum is greater than Product size
        // maximum".
        for (Option[] pair : minMaxOptOptions) {
            if (pair[0].isEnabled() &&
                    Double.parseDouble(pair[0].getValue().toString()) > Double.parseDouble(pair[1].getValue().toString())) {
                return pair[0].getLabel() + " is greater than " + pair[1].getLabel();
            }
        }
        return null;
    }

    /**
     * Takes the shortest counted sequence: those longer than 150 bases when a target is selected,
     * all of them otherwise. Lengths 40, 800 and 1200 give 800; lengths 30 and 40 without a target
     * give 30. A target means some sequence exceeds 150, so the 0 fallback applies only to an
     * empty list.
     */
    public void setMaximumIndex() {
        maxAllowedToIndex = Integer.MAX_VALUE;
        for (SequenceDocumentWrapper wrapper : selectedSequences) {
            int len = wrapper.getSequenceLength();
            if ((len > Primer3Options.MAX_OLIGO_LENGTH || !isTargetSelected()) && len < maxAllowedToIndex) {
                maxAllowedToIndex = len;
            }
        }
        if (maxAllowedToIndex == Integer.MAX_VALUE) maxAllowedToIndex = 0;
    }

    //GUI
    private List<AbstractButton> primerButtons = new ArrayList<AbstractButton>();
    private List<AbstractButton> probeButtons = new ArrayList<AbstractButton>();

    @Override
    protected JPanel createPanel()
    {
        // Runs first because it also adds the warning label that RegionsInput receives below.
        setRegionOptionsUsingSelectionRange();

        // From now on verifyOptionsAreValid also runs the task selector and excluded-sequence
        // steps.
        guiMode = true;
        OptionsPanel optionsPanel = new OptionsPanel(true, false);
        optionsPanel.setLayout(new BorderLayout());

        if(!isForGateway()) {
            taskInput = new TaskInput(this, onAlignments, useExistingTasks, testTasks,
                    possiblePartners, existingLeftPrimers, existingRightPrimers, existingProbes);
        }

        OptionsPanel inputPanel;
        // Region inputs appear only with a target-length sequence; otherwise the centre holds an
        // empty panel.
        if (isTargetSelected) {
            inputPanel = new RegionsInput(this, regionsInputOptions, warningOption);

            // In testing the regions panel tracks whether the task is single; calling the listener
            // once puts it in step from the start.
            if(testing && !isForGateway()) {
                final OptionsPanel regionsPanel = inputPanel;
                SimpleListener listener = new SimpleListener() {
                    public void objectChanged() {
                        ((RegionsInput)regionsPanel).taskChanged(taskInput.isSingle());
                    }
                };
                taskInput.actionChangedListeners.add(listener);
                listener.objectChanged();
            }

        } else {
            inputPanel = new OptionsPanel();
        }

        if(!isForGateway()) {
            optionsPanel.add(taskInput, BorderLayout.NORTH);
        }

        optionsPanel.add(inputPanel, BorderLayout.CENTER);
        return optionsPanel;
    }

    private SimpleListener primerDatabaseChangeListener;
    private Action saltConcentrationAction;

    protected JPanel createAdvancedPanel()
    {
        // No advanced panel without a target-length sequence. With a task selector it shows
        // ambiguity options above primer and probe tabs; without one, only the primer options.
        if (!isTargetSelected) return null;

        if (taskInput != null) {
            final JTabbedPane existingPrimerTabs = new JTabbedPane();
            existingPrimerTabs.add("Primer", advancedPrimerInput.getPanel());
            existingPrimerTabs.add("DNA Probe", advancedProbeInput.getPanel());

            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new AmbiguityPanel(this, ambiguityOptions), BorderLayout.NORTH);
            panel.add(existingPrimerTabs, BorderLayout.SOUTH);

            // Tabs follow the task: a disabled selected tab switches to the other, and if that is
            // disabled too, as when neither primer nor probe design is chosen, the selected tab's
            // content is hidden. Called once so the initial state matches.
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    existingPrimerTabs.setEnabledAt(0, taskInput.isPrimerDesign());
                    existingPrimerTabs.setEnabledAt(1, taskInput.isProbeDesign());

                    int index = existingPrimerTabs.getSelectedIndex();
                    if (!existingPrimerTabs.isEnabledAt(index)) existingPrimerTabs.setSelectedIndex(index == 0 ? 1 : 0);
                    index = existingPrimerTabs.getSelectedIndex();

                    if (!existingPrimerTabs.isEnabledAt(index)) {
                        existingPrimerTabs.getComponentAt(index).setVisible(false);
                    } else {
                        existingPrimerTabs.getComponentAt(index).setVisible(true);
                    }
                }
            };
            taskInput.actionChangedListeners.add(listener);
            
            listener.objectChanged();

            // Inverse PCR changes are forwarded to the task selector and the current value is
            // pushed once; skipped in testing, where the inverse option is disabled.
            if (!testing) {
                inversePCR.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        taskInput.inverseToggled((Boolean)inversePCR.getValue());
                    }
                });

                taskInput.inverseToggled((Boolean)inversePCR.getValue());
            }

            return panel;
        }

        // otherwise, just the primer options
        OptionsPanel panel = new OptionsPanel(true, false);
        panel.addDividerWithLabel("Primer Options");
        panel.addSpanningComponent(advancedPrimerInput.getPanel());
        return panel;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The objective and Tm buttons are plain Swing buttons, not options, so they are enabled
        // alongside by hand.
        super.setEnabled(enabled);

        for (AbstractButton button : primerButtons) {
            button.setEnabled(enabled);
        }

        for (AbstractButton button : probeButtons) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Sequences up to this length are handled as oligos in most checks here; it also caps the
     * mismatch count option and the N count in toString(String[]).
     */
    public static final int MAX_OLIGO_LENGTH = 150;
    public static final int MAX_NN_MODEL_LENGTH = 36;

    /*
   All the static fields needed by Options implementation
    */
    public static final String DO_LEFT = "DO_LEFT_PRIMER";
    public static final String DO_RIGHT = "DO_RIGHT_PRIMER";
    public static final String DO_PROBE = "DO_PROBE";

    public static final String PARTNER = "Design a primer to match an existing one";
    public static final String PROBE ="Design a probe for a pair of primers";
    public static final String USE_EXISTING = "USE_EXISTING";

    public static final String NORMAL_TEST = "Test primers and probes on selected sequences";
    public static final String TEST_ALL = "Test all possible pairs of primers on all selected non-primer sequences";
    public static final String TEST = "TEST";

    public static final String PREV_SELECTION = "PREVIOUS_SELECTION";

    public static final String ENABLE = "_ENABLE";
    public static final String FROM = "_FROM";
    public static final String TO = "_TO";

    public static final String SEQUENCE = "SEQUENCE";
    public static final String EXCLUDE = "EXCLUDED_REGION";
    public static final String INCLUDE = "INCLUDED_REGION";
    public static final String PROBE_EXCLUDE = "PRIMER_INTERNAL_OLIGO_EXCLUDED_REGION";
    public static final String LEFT_INPUT = "PRIMER_LEFT_INPUT", RIGHT_INPUT = "PRIMER_RIGHT_INPUT", PROBE_INPUT = "PRIMER_INTERNAL_OLIGO_INPUT";
    public static final String TARGET = "TARGET";
    public static final String PRIMER_COUNT = "PRIMER_NUM_RETURN";
    public static final String OPTIMAL_PRODUCT_SIZE = "PRIMER_PRODUCT_OPT_SIZE";
    public static final String PRODUCT_SIZE = "PRIMER_PRODUCT_SIZE_RANGE";
    public static final String MAX_END_STABILITY = "PRIMER_MAX_END_STABILITY";
    public static final String MAX_PAIR_MISPRIMING = "PRIMER_PAIR_MAX_MISPRIMING";
    public static final String MAX_MISPRIMING = "PRIMER_MAX_MISPRIMING";

    public static final String ACTION_KEY = "PRIMER_TASK";

    public static final String ACTION_PRIMERS = "pick_pcr_primers";
    public static final String ACTION_PRIMERS_AND_PROBES = "pick_pcr_primers_and_hyb_probe";
    public static final String ACTION_PROBES = "pick_hyb_probe_only";
    public static final String ACTION_LEFT_PRIMERS= "pick_left_only";
    public static final String ACTION_RIGHT_PRIMERS = "pick_right_only";

    //output chars
    protected static final String TYPE_MARKER = "&";

    /**
     * These replace the type marker; TYPE_LEFT turns "PRIMER&#_TM" into "PRIMER_LEFT#_TM".
     */
    protected static final String TYPE_LEFT = "_LEFT";
    protected static final String TYPE_RIGHT = "_RIGHT";
    protected static final String TYPE_PROBE = "_INTERNAL_OLIGO";
    protected static final String TYPE_PAIR = "_PAIR";

    protected static final String NUMBER_MARKER = "#";

    // Output keys: & is replaced by the oligo type, # by the result index ("" for 0, "_n" otherwise)

    public static final String PENALTY = "PRIMER&_PENALTY#";
    public static final String OLIGO_SEQUENCE = "PRIMER&#_SEQUENCE";
    public static final String POSITION = "PRIMER&#";
    public static final String MELTING_POINT = "PRIMER&#_TM";
    public static final String GC_PERCENT = "PRIMER&#_GC_PERCENT";
    public static final String SELF_COMPL_ANY = "PRIMER&#_SELF_ANY";
    public static final String SELF_COMPL_END = "PRIMER&#_SELF_END";
    public static final String END_STABILITY = "PRIMER&#_END_STABILITY";

    // PRIMER_PAIR#
    public static final String PAIR_COMPL_ANY = "PRIMER_PAIR#_COMPL_ANY";
    public static final String PAIR_COMPL_END = "PRIMER_PAIR#_COMPL_END";
    public static final String PAIR_PRODUCT_SIZE = "PRIMER_PRODUCT_SIZE#";

    public static final String EXPLAIN = "PRIMER&_EXPLAIN";
    public static final String MISPRIMING_SCORE = "PRIMER&#_MISPRIMING_SCORE";
    public static final String PAIR_MISPRIMING_SCORE = "PRIMER_PAIR#_MISPRIMING_SCORE";
    public static final String TEMPLATE_MISPRIMING_SCORE = "PRIMER&#_TEMPLATE_MISPRIMING";
    public static final String PAIR_TEMPLATE_MISPRIMING_SCORE = "PRIMER_PAIR#_TEMPLATE_MISPRIMING";

    public static final String PAIR_PRODUCT_LENGTH = "PRIMER_PRODUCT_SIZE#";

    public static final String PRIMER_SEQUENCE = "PRIMER&#_SEQUENCE";
    public static final String INVERSE = "INVERSE_PRIMERS";
    public static final String TEST_PAIR = "TEST_PAIR_ON_GENERATED_SEQUENCE";

    public static final String SALT_CONCENTRATION_CHILD_CODE = "saltConcentration";
    public static final String PRIMER_PENALTY = "primerPenaltyWeights";
    public static final String PROBE_PENALTY = "probePenaltyWeights";
    public static final String PRIMER_ADVANCED = "primerAdvanced";
    public static final String PROBE_ADVANCED = "probeAdvanced";
    private Options saltConcOptions;

    public static final String TASK_TEST = "taskTest";
    public static final String TASK_TYPE = "taskType";
    public static final String TASK_DESIGN = "taskDesign";

    //misc
    public static final String DEGENERACY = "MAXIMUM_DEGENERACY";
    public static final String NUM_NON_EXACT = "MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES";

    public static final String LIMIT_MISMATCHES = "LIMIT_MISMATCH_REGION";
    public static final String MISMATCHES_FROM = "MISMATCHES_FROM_PERCENT";
    public static final String MISMATCHES_TO = "MISMATCHES_TO_PERCENT";

    public static final String TEST_ALL_PRIMERS = "TEST_ALL_COMBINATIONS_OF_SELECTED_PRIMERS";

    /**
     * Hidden engine parameters with fixed defaults; as non-empty string options they are copied
     * into the output of toString(String[]), while the empty mishybridization library entry is
     * left out.
     */
    private void loadNonUserVisibleOptions() {
        addStringOption("PRIMER_FIRST_BASE_INDEX","", "1");
        addStringOption("PRIMER_PICK_ANYWAY", "", "0");
        addStringOption("PRIMER_LIBERAL_BASE", "", "1");
        addStringOption("PRIMER_EXPLAIN_FLAG", "", "1");
        addStringOption("PRIMER_MAX_MISPRIMING", "", "12.00");
        addStringOption("PRIMER_PAIR_MAX_MISPRIMING", "", "24.00");
        addStringOption("PRIMER_OUTSIDE_PENALTY", "", "0.0");
        addStringOption("PRIMER_DNA_CONC", "", "50.0");
        addStringOption("PRIMER_LIB_AMBIGUITY_CODES_CONSENSUS", "", "1");
        addStringOption("PRIMER_MIN_QUALITY", "", "0");
        addStringOption("PRIMER_MIN_END_QUALITY", "", "0");
        addStringOption("PRIMER_QUALITY_RANGE_MIN", "", "0");
        addStringOption("PRIMER_QUALITY_RANGE_MAX", "", "100");
        addStringOption("PRIMER_WT_REP_SIM", "", "0.0");
        addStringOption("PRIMER_WT_SEQ_QUAL", "", "0.0");
        addStringOption("PRIMER_WT_END_QUAL", "", "0.0");
        addStringOption("PRIMER_WT_POS_PENALTY", "", "0.0");
        addStringOption("PRIMER_PAIR_WT_REP_SIM", "", "0.0");

        //probe
        addStringOption("PRIMER_INTERNAL_OLIGO_MISHYB_LIBRARY", "", "");
        addStringOption("PRIMER_INTERNAL_OLIGO_MAX_MISHYB", "", "12.00");
        addStringOption("PRIMER_INTERNAL_OLIGO_MIN_QUALITY", "", "0");
        addStringOption("PRIMER_INTERNAL_OLIGO_SALT_CONC", "", "50.0");
        addStringOption("PRIMER_INTERNAL_OLIGO_DNA_CONC", "", "50.0");
        addStringOption("PRIMER_IO_WT_REP_SIM", "", "0.0");
        addStringOption("PRIMER_IO_WT_SEQ_QUAL", "", "0.0");
    }

    private void loadAmbiguityOptions() {
        // Degeneracy 1 is the lowest value and gives 0 accepted Ns in toString(String[]).
        IntegerOption degen = addIntegerOption(DEGENERACY,"",1,1,Integer.MAX_VALUE);
        degen.setDescription(PrimerOptionDescriptions.getDescription(DEGENERACY));
        ambiguityOptions.put(DEGENERACY, degen);

        IntegerOption numNonExact = addIntegerOption(NUM_NON_EXACT,"", 1, 1, MAX_OLIGO_LENGTH);
        numNonExact.setDescription(PrimerOptionDescriptions.getDescription(NUM_NON_EXACT));
        ambiguityOptions.put(NUM_NON_EXACT, numNonExact);

        BooleanOption degeneracyEnable = addBooleanOption(DEGENERACY + ENABLE, "Maximum degeneracy:", false);
        ambiguityOptions.put(degeneracyEnable.getName(), degeneracyEnable);
        degeneracyEnable.setDescription(PrimerOptionDescriptions.getDescription(degeneracyEnable.getName()));
        degeneracyEnable.addDependent(degen, true);

        BooleanOption numNonExactEnable = addBooleanOption(NUM_NON_EXACT + ENABLE, "Maximum mismatches:", false);
        numNonExactEnable.setDescription(PrimerOptionDescriptions.getDescription(numNonExactEnable.getName()));
        ambiguityOptions.put(numNonExactEnable.getName(), numNonExactEnable);
        numNonExactEnable.addDependent(numNonExact, true);

        // Percent bounds default to 40 and 60, each limited to 1 to 100, and follow the
        // mismatch-region box below.
        IntegerOption fromOption = addIntegerOption(MISMATCHES_FROM, "", 40, 1, 100);
        ambiguityOptions.put(MISMATCHES_FROM, fromOption);
        IntegerOption toOption = addIntegerOption(MISMATCHES_TO, "", 60, 1, 100);
        ambiguityOptions.put(MISMATCHES_TO, toOption);
        BooleanOption mismatchOption = addBooleanOption(LIMIT_MISMATCHES, "Only allow mismatches in the region between ", false);
        ambiguityOptions.put(LIMIT_MISMATCHES, mismatchOption);
        mismatchOption.addDependent(fromOption, true);
        mismatchOption.addDependent(toOption, true);

        inversePCR = addBooleanOption(INVERSE, "Inverse PCR", false);
        inversePCR.setDisabledValue(false);
        ambiguityOptions.put(inversePCR.getName(), inversePCR);

        //inverse PCR requires not using a target region
        inversePCR.addDependent(targetEnable, false);
        // Switching inverse PCR on while a target is enabled switches the target off; the listener
        // runs once so restored preferences with both on are reconciled.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                if (((Boolean)targetEnable.getValue()) && ((Boolean)inversePCR.getValue())) {
                    targetEnable.setValue(!(Boolean)inversePCR.getValue());
                    }
            }
        };
        inversePCR.addChangeListener(listener);
        // Disabled in testing; createAdvancedPanel also skips its listener then.
        inversePCR.setEnabled(!testing);
        listener.objectChanged();
    }

    private void loadTaskInputOptions() {
        // Defaults to plain PCR primer design; the task selector overwrites it during validation
        // in the dialog.
        addStringOption(ACTION_KEY, "", ACTION_PRIMERS);

        // Entered oligo sequences are excluded from restoring defaults or preferences, so those
        // actions leave them alone.
        String[] textOptionNames = {LEFT_INPUT, RIGHT_INPUT, PROBE_INPUT};
        for (String textOptionName : textOptionNames) {
            StringOption o = addStringOption(textOptionName, "", "");
            o.setRestoreDefaultApplies(false);
            o.setRestorePreferenceApplies(false);
        }

        addBooleanOption(Primer3Options.TEST_ALL_PRIMERS, "Test All Selected Primers", false);
        addBooleanOption(Primer3Options.DO_LEFT, "Forward Primer", true);
        addBooleanOption(Primer3Options.DO_RIGHT, "Reverse Primer", true);
        addBooleanOption(Primer3Options.DO_PROBE, "DNA Probe", false);

        OptionValue[] useExistingOpVals = new OptionValue[] {
                new OptionValue(Primer3Options.PARTNER, Primer3Options.PARTNER),
                new OptionValue(Primer3Options.PROBE, Primer3Options.PROBE)
        };
        useExistingTasks = addRadioOption(USE_EXISTING, "", useExistingOpVals, useExistingOpVals[0], Alignment.VERTICAL_ALIGN);

        OptionValue[] tests = new OptionValue[] {
                new OptionValue(Primer3Options.NORMAL_TEST, Primer3Options.NORMAL_TEST),
                new OptionValue(Primer3Options.TEST_ALL, Primer3Options.TEST_ALL),
        };
        testTasks = addRadioOption(TEST, "", tests, tests[0], Alignment.VERTICAL_ALIGN);

        // Keeps the hidden test-all flag in step with the test radio choice; run once to sync the
        // initial value.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                setValue(TEST_ALL_PRIMERS, getValueAsString(TEST).equals(TEST_ALL));
            }
        };
        testTasks.addChangeListener(listener);
        listener.objectChanged();

        // Testing disables the result count, so usingNumPrimers returns false there.
        outputCountOption.setEnabled(!testing);
    }

    private void loadRegionsInputOptions() {
        // Region bounds run from 1 to maxAllowedToIndex, with the maximum defaulting to that
        // bound; an 800-base shortest target gives 1 to 800.
        IntegerOption incFrom = addIntegerOption(INCLUDE + FROM,"Included region minimum",1,1,maxAllowedToIndex);
        IntegerOption incTo = addIntegerOption(INCLUDE + TO,"Included region maximum",maxAllowedToIndex,1,maxAllowedToIndex);

        incFrom.setDescription(PrimerOptionDescriptions.getDescription(incFrom.getName()));
        incTo.setDescription(PrimerOptionDescriptions.getDescription(incTo.getName()));

        regionsInputOptions.put(incFrom.getName(), incFrom);
        regionsInputOptions.put(incTo.getName(), incTo);

        // Pairs are registered for the min/max check only for linear targets, so a from above to
        // passes on circular ones.
        if (!workingWithCircular) {
            minMaxOptOptions.add(new Option[] {incFrom, incTo});
        }

        IntegerOption targetFrom = addIntegerOption(TARGET + FROM,"Target region minimum",1, 1, maxAllowedToIndex);
        IntegerOption targetTo = addIntegerOption(TARGET + TO,"Target region maximum",maxAllowedToIndex, 1, maxAllowedToIndex);

        targetFrom.setDescription(PrimerOptionDescriptions.getDescription(targetFrom.getName()));
        targetTo.setDescription(PrimerOptionDescriptions.getDescription(targetTo.getName()));

        regionsInputOptions.put(targetFrom.getName(), targetFrom);
        regionsInputOptions.put(targetTo.getName(), targetTo);

        if (!workingWithCircular) {
            minMaxOptOptions.add(new Option[] {targetFrom, targetTo});
        }

        StringOption excludeOption = addStringOption(EXCLUDE, "Excluded Regions", "", null);
        excludeOption.setVisible(false);
        // Defaults of 100 to 1000 are clamped to the bound: a bound of 600 gives 100-600, a bound
        // of 80 gives 80-80.
        int sizeFrom = 100;
        int sizeTo = 1000;
        if(sizeFrom > maxAllowedToIndex) {
            sizeFrom = maxAllowedToIndex;
        }
        if(sizeTo > maxAllowedToIndex) {
            sizeTo = maxAllowedToIndex;
        }
        IntegerOption prodFrom = addIntegerOption(PRODUCT_SIZE + FROM, "Product size minimum", sizeFrom, 1, maxAllowedToIndex);
        IntegerOption prodTo = addIntegerOption(PRODUCT_SIZE + TO,"Product size maximum", sizeTo, 1, maxAllowedToIndex);

        prodFrom.setDescription(PrimerOptionDescriptions.getDescription(prodFrom.getName()));
        prodTo.setDescription(PrimerOptionDescriptions.getDescription(prodTo.getName()));

        regionsInputOptions.put(prodFrom.getName(), prodFrom);
        regionsInputOptions.put(prodTo.getName(), prodTo);
        // The product size pair is checked whether or not a target is circular.
        minMaxOptOptions.add(new Option[] {prodFrom, prodTo});
        
        IntegerOption optProdSize = addIntegerOption(OPTIMAL_PRODUCT_SIZE,"", 1, 1, maxAllowedToIndex);
        optProdSize.setDescription(PrimerOptionDescriptions.getDescription(OPTIMAL_PRODUCT_SIZE));
        regionsInputOptions.put(optProdSize.getName(), optProdSize);

        // Number of results; created here, before the task loader or the gateway listener use it.
        outputCountOption = addIntegerOption(PRIMER_COUNT, "", 5, 1, Integer.MAX_VALUE);
        outputCountOption.setDescription(PrimerOptionDescriptions.getDescription(PRIMER_COUNT));
        regionsInputOptions.put(outputCountOption.getName(), outputCountOption);

        BooleanOption incRegionEnable = addBooleanOption(INCLUDE + ENABLE, "Included Region:", false);
        incRegionEnable.setDescription("Tick to enable the ability to specify a range that your primers must be inside");
        regionsInputOptions.put(incRegionEnable.getName(), incRegionEnable);

        incRegionEnable.addDependent(incFrom, true);
        incRegionEnable.addDependent(incTo, true);

        targetEnable = addBooleanOption(TARGET + ENABLE, "Target Region:", false);
        targetEnable.setDisabledValue(false);
        targetEnable.setDescription("Tick to enable the ability to specify a target range where your primers must surround");
        regionsInputOptions.put(targetEnable.getName(), targetEnable);

        targetEnable.addDependent(targetFrom, true);
        targetEnable.addDependent(targetTo, true);

        BooleanOption prodSizeEnable = addBooleanOption(PRODUCT_SIZE + ENABLE, "Product Size Between:", true);
        prodSizeEnable.setDescription("Tick to enable the ability to specify the size of your product");
        regionsInputOptions.put(prodSizeEnable.getName(), prodSizeEnable);

        prodSizeEnable.addDependent(prodFrom, true);
        prodSizeEnable.addDependent(prodTo, true);

        BooleanOption optProdSizeEnable = addBooleanOption(OPTIMAL_PRODUCT_SIZE + ENABLE,"Optimal Product Size:", false);
        optProdSizeEnable.setDescription("Tick to enable the ability to specify an optimal product size");
        regionsInputOptions.put(optProdSizeEnable.getName(), optProdSizeEnable);

        optProdSizeEnable.addDependent(optProdSize, true);

        //generated sequence testing path
        addBooleanOption(TEST_PAIR, "Test the two selected primers against each other", false);

    }

    public void setForwardPrimerDoc(SequenceDocumentWrapper forwardPrimerDoc) {
        this.forwardPrimerDoc = forwardPrimerDoc;
    }

    public void setReversePrimerDoc(SequenceDocumentWrapper reversePrimerDoc) {
        this.reversePrimerDoc = reversePrimerDoc;
    }

    public void setProbeDoc(SequenceDocumentWrapper probeDoc) {
        this.probeDoc = probeDoc;
    }

    public SequenceDocumentWrapper getForwardPrimerDoc() {
        return forwardPrimerDoc;
    }

    public SequenceDocumentWrapper getReversePrimerDoc() {
        return reversePrimerDoc;
    }

    public SequenceDocumentWrapper getProbeDoc() {
        return probeDoc;
    }

    public int getMaxAllowedToIndex() {
        return maxAllowedToIndex;
    }

    /**
     * Returns 1 when the box is off, which toString(String[]) turns into 0 accepted Ns.
     */
    public int getMaxDegeneracy() {
        return (Boolean)getValue(Primer3Options.DEGENERACY + ENABLE) ?
            Integer.parseInt(getValueAsString(Primer3Options.DEGENERACY)) : 1;
    }

    public boolean isTargetSelected() {
        return isTargetSelected;
    }

    /**
     * Needs both testing mode and the test-all radio choice; the hidden flag alone is not read.
     */
    public boolean isTestingAllPrimers() {
        return testing && (getValueAsString(Primer3Options.TEST).equals(Primer3Options.TEST_ALL));
    }

    /**
     * False in testing, since the count option is disabled there.
     */
    public boolean usingNumPrimers() {
        return outputCountOption.isEnabled();
    }

    /**
     * Must be called before createPanel, which passes the flag to TaskInput.
     */
    public void onAlignment() {
        onAlignments = true;
    }

    public Class getPreferenceClass() {
        return preferenceClass;
    }

    /*
     PRIMER OUTPUT MAPPING
     */

    /**
     * converts primer3 output into oligo output parsable by Geneious
     * @param out : oligo output, from primer3
     * @param o : the options
     */
    public PrimerAnnotation[] getOligos(String out, Primer3Options o) {
        // Outside testing the limit is PRIMER_COUNT when that option is enabled, else 1; testing
        // has no limit. Indexes from 0 are parsed by PrimerAnnotation until one is absent, so
        // count 5 with three results yields indexes 0 to 2. The o argument only supplies these
        // settings; parsing uses this object.
        int max = Integer.MAX_VALUE;
        if (!o.isTesting()) {
            String ct = "1";
            if (o.usingNumPrimers()) ct = o.getValueAsString(Primer3Options.PRIMER_COUNT);
            max = Integer.parseInt(ct);
        }
        List<PrimerAnnotation> oligos = new ArrayList<PrimerAnnotation>();

        // All three flags are cleared together, so the loop ends at the first absent index.
        boolean leftMore=true, rightMore=true, probeMore=true;
        for (int i=0;(leftMore || rightMore || probeMore) && i<max;i++) {
            PrimerAnnotation oligo = new PrimerAnnotation(out, i, this);
            if (oligo.isPresent()) {
                oligos.add(oligo);
            } else {
                leftMore = false; rightMore = false; probeMore = false;
            }
        }
        return oligos.toArray(new PrimerAnnotation[oligos.size()]);
    }

    /**
     * Builds bold-tagged text headed by the sequence name, cut to 50 characters plus "..."; each
     * requested type adds a line only if it has explanation text, and the pair line needs both
     * primers.
     */
    public String getExplainInfo(String sequenceName, boolean hasLeft, boolean hasRight, boolean hasProbe) {
        if (sequenceName.length() > 50) sequenceName = sequenceName.substring(0, 50) + "...";
        StringBuilder explain = new StringBuilder("<b>").append(sequenceName).append("</b>:\n");
        if (hasLeft) {
            String leftExplain = getExplainInfo(TYPE_LEFT);
            if (leftExplain.length()>0) explain.append(leftExplain).append("\n");
        }
        if (hasRight) {
            String rightExplain = getExplainInfo(TYPE_RIGHT);
            if (rightExplain.length() > 0) explain.append(rightExplain).append("\n");
        }
        if (hasLeft && hasRight) {
            String pairExplain = getExplainInfo(TYPE_PAIR);
            if (pairExplain.length() > 0) explain.append(pairExplain).append("\n");
        }
        if (hasProbe) {
            String probeExplain = getExplainInfo(TYPE_PROBE);
            if (probeExplain.length()>0) explain.append(probeExplain).append("\n");
        }
        return explain.toString();
    }

    /**
     * Reads the explain key for the type, e.g. "PRIMER_LEFT_EXPLAIN", and turns its counts into
     * percentages of the considered count. Example: "considered 200, too many Ns 50, ok 150" gives
     * "<b>Forward Primer: </b>Degeneracy too high 25%". Without a considered count the raw text is
     * returned, or "" when empty; zero considered gives "None Considered".
     */
    private String getExplainInfo(String type) {
        String toParse = getOptionValue(type, EXPLAIN, 0);
        String[] parts = toParse.split(",");
        int considered = -1;
        // Parts are not trimmed here, so only a part with no leading space, such as the first,
        // yields the count.
        for (String s : parts) {
            if (s.startsWith("considered")) {
                considered = parseNumberFromExplain(s.trim());
                break;
            }
        }
        String start;
        if (type.equals(TYPE_LEFT)) {
            start = "<b>Forward Primer: </b>";
        } else if (type.equals(TYPE_RIGHT)) {
            start = "<b>Reverse Primer: </b>";
        } else if (type.equals(TYPE_PROBE)) {
            start = "<b>DNA Probe: </b>";
        } else {
            start = "<b>Primer Pair: </b>";
        }
        StringBuilder middle = new StringBuilder();
        middle.append(start);
        if (considered == -1) {
            if (toParse.length() == 0) return "";
            middle.append(toParse);
            return middle.toString();
        } else if (considered == 0) {
            middle.append("None Considered");
            return middle.toString();
        } else {
            // Each part other than considered and ok becomes its name plus a rounded percent; the
            // name is the text before the last space, and two engine phrases are reworded. A part
            // whose last word is not a number throws, and if only considered and ok parts exist,
            // "" is returned.
            boolean needEdit = false;
            for (String s : parts) {
                s = s.trim();
                if (s.startsWith("considered") || s.startsWith("ok")) continue;
                needEdit = true;
                String name = s.substring(0, s.lastIndexOf(" "));
                int count = parseNumberFromExplain(s);
                if (count==-1) throw new RuntimeException("Invalid explain info: " + s);
                if (name.equals("no target")) name = "Doesn't surround target";
                if (name.equals("too many Ns")) name = "Degeneracy too high";
                String perc = Math.round(((double)count)/((double)considered)*100)+"%";
                middle.append(name).append(" ").append(perc);
                middle.append(", ");
            }
            if (!needEdit) return "";
            String result = middle.toString();
            // Drops the trailing ", " left after the last entry.
            return result.substring(0, result.length()-2);
        }
    }

    /**
     * turn options into string input for primer3
     */
    public String toString(String[] seqs) { //can pass in "" to just get all the non-sequence parameters

        // Region and oligo input keys are written once per sequence; the global list holds options
        // that are never written under their own names. Everything else, child options included,
        // goes into the shared header, then each non-empty sequence gets a SEQUENCE block.
        List<String> sequence = new ArrayList<String>();
        sequence.add(TARGET + FROM);
        sequence.add(TARGET + TO);
        sequence.add(EXCLUDE);
        sequence.add(Primer3Options.INCLUDE + FROM);
        sequence.add(Primer3Options.INCLUDE + TO);
        sequence.add(Primer3Options.PROBE_EXCLUDE);
        sequence.add(Primer3Options.LEFT_INPUT);
        sequence.add(Primer3Options.RIGHT_INPUT);
        sequence.add(Primer3Options.PROBE_INPUT);

        List<String> global = new ArrayList<String>();
        global.add(NUM_NON_EXACT);
        global.add(DEGENERACY);
        global.add(DO_LEFT);
        global.add(DO_RIGHT);
        global.add(DO_PROBE);
        global.add(USE_EXISTING);
        global.add(NORMAL_TEST);
        global.add(NORMAL_TEST);
        global.add(TEST);
        global.add(PREV_SELECTION);
        global.add(possiblePartners.getName());
        global.add(existingLeftPrimers.getName());
        global.add(existingRightPrimers.getName());
        global.add(existingProbes.getName());

        StringBuffer s = new StringBuffer(Primer3Options.TASK_TYPE).append("=").append(testing ? Primer3Options.TASK_TEST : Primer3Options.TASK_DESIGN).append("\n");

        // In testing, primer and probe sizes come from the supplied oligos: forward 20 bases and
        // reverse 22 give maximum and optimum 22 and minimum 20. These calls rewrite the options,
        // so producing the text changes them.
        if (isTesting()) {
            int addOnes = Math.max(getValueAsString(LEFT_INPUT).length(), getValueAsString(RIGHT_INPUT).length());
            advancedPrimerInput.getOption("PRIMER_MAX_SIZE").setDisabledValue(addOnes);
            advancedPrimerInput.getOption("PRIMER_OPT_SIZE").setValue(addOnes);

            if (doProbe()) {
                int probeLength = getValueAsString(PROBE_INPUT).length();
                advancedProbeInput.getOption("PRIMER_INTERNAL_OLIGO_MAX_SIZE").setDisabledValue(probeLength);
                advancedProbeInput.getOption("PRIMER_INTERNAL_OLIGO_MIN_SIZE").setDisabledValue(probeLength);
                advancedProbeInput.getOption("PRIMER_INTERNAL_OLIGO_OPT_SIZE").setValue(probeLength);
            }

            int lower = addOnes;
            if((Boolean)getValue(DO_LEFT)) lower = Math.min(getValueAsString(LEFT_INPUT).length(), lower);
            if((Boolean)getValue(DO_RIGHT)) lower = Math.min(getValueAsString(RIGHT_INPUT).length(), lower);

            advancedPrimerInput.getOption("PRIMER_MIN_SIZE").setDisabledValue(lower);
        }

        // Read after the testing adjustments, so it reflects them.
        int maxSize = (Integer)advancedPrimerInput.getValue("PRIMER_MAX_SIZE");

        for (Option o : gatherAllOptions()) {
            if (sequence.contains(o.getName()) || global.contains(o.getName())) continue;

            // A disabled option is skipped unless an advanced input lists it as valid when
            // disabled; a disabled product size minimum instead writes the range from the maximum
            // primer size to 1000000, e.g. "PRIMER_PRODUCT_SIZE_RANGE=27-1000000".
            if (!o.isEnabled()) {
                if (o.getName().equals(PRODUCT_SIZE + FROM)) {
                    s.append(PRODUCT_SIZE).append("=").append(maxSize).append("-").append(MAX_VALUE).append("\n");
                }
                if (!advancedPrimerInput.getValidWhenDisabled().contains(o) && !advancedProbeInput.getValidWhenDisabled().contains(o)) continue;
            }

            if (o instanceof IntegerOption || o instanceof DoubleOption) {

                // With a target, the product size minimum is raised to the maximum primer size
                // before the range is formatted, e.g. 20 with primers up to 27 becomes 27; the
                // maximum is written inside this range.
                if (o.getName().equals(PRODUCT_SIZE + FROM)) {
                    // the minimum product size is at least the maximum primer size
                    if (isTargetSelected()) {
                        if ((Integer)o.getValue() < maxSize) {
                            o.setValue(maxSize);
                        }

                        s.append(PRODUCT_SIZE).append("=").append(OligoMatcher.formatRegion(PRODUCT_SIZE, this, 0)).append("\n");
                    }
                } else if (o.getName().equals(PRODUCT_SIZE + TO)) { //we take care of this in the FROM section
                } else if (o.getName().equals(OPTIMAL_PRODUCT_SIZE)) {
                    if (isTargetSelected()) s.append(o.getName()).append("=").append(o.getValue()).append("\n");
                } else if (o.getName().equals(PRIMER_COUNT)) {
                    // Outside testing a non-zero count is written; in testing the count is written
                    // as 1. Other numeric options are written only when non-zero.
                    if (!testing && Double.parseDouble(""+o.getValue())!=0.0) s.append(o.getName()).append("=").append(o.getValue()).append("\n");
                    else if (testing) s.append(o.getName()).append("=1\n");
                } else if (Double.parseDouble(""+o.getValue())!=0.0) {
                    s.append(o.getName()).append("=").append(o.getValue()).append("\n");
                }
            } else if (o instanceof StringOption && !o.getValue().equals("")) {
                s.append(o.getName()).append("=").append(o.getValue()).append("\n");
            } else if (o instanceof BooleanOption) {
                // Booleans become 1 or 0, the enable boxes included.
                s.append(o.getName()).append("=").append(((Boolean)((BooleanOption)o).getValue()) ? "1" : "0").append("\n");
            }
        }
        // The N count is the whole part of log2 of the allowed degeneracy, capped at 150:
        // degeneracy 1 gives 0 and 6 gives 2.
        int degensize = Math.min(Primer3Options.MAX_OLIGO_LENGTH, (int)(Math.log(getMaxDegeneracy()) / Math.log(2)));
        s.append("PRIMER_NUM_NS_ACCEPTED=").append(degensize).append("\n");
        s.append("PRIMER_INTERNAL_OLIGO_NUM_NS=").append(degensize).append("\n");

        for (String seq : seqs) {
            if (seq.equals("")) continue;
            s.append("SEQUENCE=").append(seq).append("\n");
            // Only top-level options are scanned per sequence; included and target ranges are
            // formatted against the sequence length and written only with a target-length
            // sequence.
            for (Option o : getOptions()) {
                if (sequence.contains(o.getName()) && o.isEnabled()) {
                    if (global.contains(o.getName())) {
                        //do nothing; done globally
                    } else if (o instanceof IntegerOption || o instanceof DoubleOption) {
                        if (o.getName().equals(INCLUDE + FROM)) {
                            if (isTargetSelected()) s.append(INCLUDE).append("=").append(OligoMatcher.formatRegion(INCLUDE, this, seq.length())).append("\n");
                        } else if (o.getName().equals(TARGET + FROM)) {
                            if (isTargetSelected()) s.append(TARGET).append("=").append(OligoMatcher.formatRegion(TARGET, this, seq.length())).append("\n");
                        } else if (o.getName().equals(INCLUDE + TO) || o.getName().equals(TARGET + TO)) {
                        } else if (Double.parseDouble("" + o.getValue()) != 0.0) {
                            s.append(o.getName()).append("=").append(o.getValue()).append("\n");
                        }
                    } else if (o instanceof StringOption) {
                        if (!o.getValue().equals("")) s.append(o.getName()).append("=").append(o.getValue()).append("\n");
                    }
                }
            }
            // A lone "=" ends each sequence record; fromString skips such separators.
            s.append("=\n");
        }
        return s.toString();
    }

    /**
     * Depth-first: this object's options, then each child set's options recursively, in the order
     * the child map returns them.
     */
    private List<Option> gatherAllOptions() {
        List<Option> opts = new ArrayList<Option>();
        addAllChildOptions(opts, this);
        return opts;
    }

    private static void addAllChildOptions(List<Option> opts, Options options) {
        opts.addAll(options.getOptions());
        for (Options c : options.getChildOptions().values()) {
            addAllChildOptions(opts, c);
        }
    }

    @Override
    public String toString() {
        // Writes the task type and every top-level option unfiltered, with no child options and no
        // sequences, unlike toString(String[]).
        StringBuffer s = new StringBuffer(Primer3Options.TASK_TYPE).append("=").append(testing ? Primer3Options.TASK_TEST : Primer3Options.TASK_DESIGN).append("\n");
        for (Option o : getOptions()) {
            s.append(o.getName()).append("=").append(o.getValue()).append("\n");
        }
        return s.toString();
    }

    /**
     *
     * @param s : eg. considered 878
     * @return the number in the string
     */
    private int parseNumberFromExplain(String s) {
        // Takes the last space-separated word as the number: "considered 878" gives 878 and "ok"
        // gives -1. Text with a comma is rejected, so callers split first.
        if (s.contains(",")) throw new IllegalArgumentException("can only parse one part of explain output");
        String[] words = s.split(" ");
        if (words.length>0) {
            try {
                return Integer.parseInt(words[words.length-1]);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public List<SequenceDocumentWrapper> getNonTargetSequences() {
        // Empty without a task selector; otherwise the selector's list gains each selected
        // sequence of 150 bases or less not already in it.
        if (taskInput == null) return new ArrayList<SequenceDocumentWrapper>();
        List<SequenceDocumentWrapper> nonTargetSeqs = taskInput.getNonTargetSequences();
        for (SequenceDocumentWrapper wrapper : selectedSequences) {
            if (wrapper.getSequenceLength() <= Primer3Options.MAX_OLIGO_LENGTH && !nonTargetSeqs.contains(wrapper)) {
                nonTargetSeqs.add(wrapper);
            }
        }
        return nonTargetSeqs;
    }

    /**
     * Works for output begining with # which specifies indeces from 0 to n, or names that can be prefixed with
     * _LEFT, _RIGHT, etc for primer, probe, etc, in that case pass in 0 for # for this method.
     * @param context: "_LEFT", "_RIGHT", "_PAIR" etc, or "" if not relevant
     * @param optionName key containing the type and number markers
     * @param i index - pass in 0 if N/A
     */
    public String getOptionValue(String context, String optionName, int i) {
        // Fills the markers: "PRIMER&_PENALTY#" with context "_LEFT" and index 2 becomes
        // "PRIMER_LEFT_PENALTY_2", while index 0 adds no suffix, giving "PRIMER_LEFT_PENALTY".
        // Neither marker nor replacement holds regex-special characters, so replaceAll acts
        // literally.
        if (i==-1) throw new RuntimeException("output number not found: " + i); //shouldn't happen
        String index = i==0 ? "" : "_" + i;
        optionName = optionName.replaceAll(Primer3Options.TYPE_MARKER, context).replaceAll(Primer3Options.NUMBER_MARKER, index);
        return getValueAsString(optionName);
    }

    /*
    OPTION INPUT MAPPING
    */
    public void fromString(String text) throws IOException {
        // Reads key=value lines, skipping blank lines and lone "=" separators. Each value is set
        // on an existing option, or a new option is added: an integer option when the value parses
        // as an int, else a string option. Example: "FOO=abc" with no FOO option fails parseInt,
        // so a string option FOO holding "abc" is added.
        BufferedReader reader = new BufferedReader(new StringReader(text));
        String line = reader.readLine();

        while(line != null) {
            if(line.trim().length() == 0 || line.trim().equals("=")) {
                line = reader.readLine();
                continue;
            }
            if(!line.contains("=")) throw new IOException("Invalid line in primer options (doesnt contain '='):\n" + line);

            // split drops trailing empty strings, so "KEY=" gives one part and is set to 0, while
            // "A=B=C" gives three parts and throws.
            String[] parts = line.split("=");

            try {
                //int value
                if(parts.length == 1) {
                    if(!setValue(parts[0], 0)) {
                        addIntegerOption(parts[0], "", 0).restoreDefault();
                    }
                } else if(parts.length == 2) {
                    if(!setValue(parts[0], parts[1])) {
                        addIntegerOption(parts[0], "", Integer.parseInt(parts[1])).restoreDefault();
                    }
                } else {
                    throw new IOException("More than one '=' on line: " + line);
                }
            } catch(NumberFormatException e) {
                if(parts.length == 1) {
                    if(!setValue(parts[0], "")) {
                        addStringOption(parts[0], "", "").restoreDefault();
                    }
                } else if(parts.length == 2) {
                    if(!setValue(parts[0], parts[1])) {
                        addStringOption(parts[0], "", parts[1]).restoreDefault();
                    }
                } else {
                    throw new IOException("More than one '=' on line: " + line);
                }
            }
            line = reader.readLine();
        }
    }

    /**
     * True once createPanel has run.
     */
    public boolean usingGUI() {
        return guiMode;
    }

    /**
     * Copies the non-target sequences into a new list each time, so getExcludedSequences reflects
     * the last validation in the dialog.
     */
    protected void findExcludedSequences() {
        List<SequenceDocumentWrapper> excTemp = new ArrayList<SequenceDocumentWrapper>();
        excTemp.addAll(getNonTargetSequences());
        excluded = excTemp;
    }

    public List<SequenceDocumentWrapper> getExcludedSequences() throws DocumentOperationException {
        if (excluded == null) return new ArrayList<SequenceDocumentWrapper>();
        return excluded;
    }

    public List<SequenceDocumentWrapper> getSelectedSequences() {
        return selectedSequences;
    }

    /**
     * Only a selection different from the stored one overwrites the regions, so reopening with the
     * same selection keeps user edits. Residue indexes get 1 added: residues 9 to 49 give 10 to 50
     * for both included and target regions. With no selection the target box is switched off.
     */
    private void setRegionOptionsUsingSelectionRange() {
        if (selectionRange != null && !selectionRange.toString().equals(getValueAsString(PREV_SELECTION))) {
            targetEnable.setValue(true);
            setValue(INCLUDE + FROM, selectionRange.getFirstSelectedResidue() + 1);
            setValue(TARGET + FROM, selectionRange.getFirstSelectedResidue() + 1);
            if (selectionRange.getLastSelectedResidue() > getMaxAllowedToIndex()) {
                // selection extends beyond the maximum index
                setValue(INCLUDE + TO, selectionRange.getLastSelectedResidue() - getMaxAllowedToIndex() + 1);
                setValue(TARGET + TO, selectionRange.getLastSelectedResidue() - getMaxAllowedToIndex() + 1);
            } else {
                setValue(INCLUDE + TO, selectionRange.getLastSelectedResidue() + 1);
                setValue(TARGET + TO, selectionRange.getLastSelectedResidue() + 1);
            }
        } else if (selectionRange == null) {
            targetEnable.setValue(false);
        }
        // The warning label is added on each call and stored for RegionsInput.
        warningOption = addLabel("Target not specified. Primers will be designed anywhere in included region");
        warningOption.setIcon(IconUtilities.getIcons("warning16.png").getOriginalIcon());
        // Stores the selection text so the next call can tell whether it changed.
        setValue(PREV_SELECTION, selectionRange != null ? selectionRange.toString() : "");
    }

    /**
     * Shared by the primer and probe Tm buttons.
     */
    public Action getSaltConcentrationAction() {
        return saltConcentrationAction;
    }
}
