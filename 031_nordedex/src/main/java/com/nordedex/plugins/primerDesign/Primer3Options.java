/*
 * Collects every Primer3 input parameter for designing or testing primers and probes as named
 * options, and turns them into Primer3 input text and back. The constructor sorts the selected
 * sequences by length: anything longer than MAX_OLIGO_LENGTH counts as a template. It takes the
 * shortest template as the upper bound for region indices, then registers the region, task,
 * ambiguity, objective-weight and fixed options in an order the later loaders depend on.
 * createPanel and createAdvancedPanel build the Swing views and switch on guiMode, which lets
 * verifyOptionsAreValid consult the task panel. toString(String[]) writes KEY=value records ended
 * by "=" lines; fromString, getOptionValue and getExplainInfo read such keys back.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.primerDesign.advancedinput.AdvancedPrimerInput;
import com.nordedex.plugins.primerDesign.advancedinput.AdvancedProbeInput;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/** @noinspection NonSerializableFieldInSerializableClass*/
public class Primer3Options extends Options {
    /**
     * Values of the three input-oligo options, saved by verifyOptionsAreValid before it blanks
     * them. Keys are option names, so repeated validations overwrite entries rather than add new
     * ones.
     */
    private HashMap<String, String> tagsMap = new HashMap<String, String>();

    /**
     * Every sequence the user selected, templates and short oligos alike; code tells them apart by
     * comparing length with MAX_OLIGO_LENGTH.
     */
    private List<PrimerTemplate> selectedSequences;
    /** @noinspection NonSerializableFieldInSerializableClass*/
    private Class preferenceClass;
    /**
     * Shortest template length, used as the upper bound of every region index option. It is
     * computed in loadAllOptions before those options are created; later setMaximumIndex calls
     * change only what getMaxAllowedToIndex reports.
     */
    private int maxAllowedToIndex;
    /**
     * Stays null until findExcludedSequences runs during a GUI validation; getExcludedSequences
     * turns that null into an empty list.
     */
    private List<PrimerTemplate> excluded;
    private PrimerTemplate forwardPrimerDoc;
    private PrimerTemplate reversePrimerDoc;
    private PrimerTemplate probeDoc;
    /**
     * Null when built through the two-argument constructor; setRegionOptionsUsingSelectionRange
     * reads it to prefill the region bounds.
     */
    private final SequenceAnnotationGenerator.SelectionRange selectionRange;
    /**
     * Assigned only when createPanel runs without a selection range, so RegionsInput may receive
     * null here.
     */
    private LabelOption warningOption;
    /**
     * Switched on by createPanel. verifyOptionsAreValid touches taskInput only while this is set,
     * because taskInput exists only after a panel is built.
     */
    private boolean guiMode = false;
    /**
     * True as soon as one selected sequence is longer than MAX_OLIGO_LENGTH; gates the regions
     * panel, the advanced panel and the region keys in toString(String[]).
     */
    private boolean isTargetSelected = false;
    private boolean onAlignments = false;
    /**
     * True when at least one template longer than MAX_OLIGO_LENGTH is circular. The included and
     * target From/To pairs are then left out of the min-not-above-max check, so From may exceed To
     * for those regions.
     */
    private boolean workingWithCircular = false;
    /**
     * Fixed at construction. It selects the test task type in toString, forces a single output,
     * and disables the output count and inverse PCR options.
     */
    private boolean testing;
    /**
     * Created in loadRegionsInputOptions and read in loadTaskInputOptions, so the region options
     * must load first.
     */
    private IntegerOption outputCountOption;
    /**
     * Created in loadRegionsInputOptions; loadAmbiguityOptions and the constructor attach
     * dependents to it, so both must run afterwards.
     */
    private BooleanOption targetEnable;
    private BooleanOption inversePCR;
    /**
     * The three radio groups, one per task family, created in loadTaskInputOptions and handed to
     * TaskInput, which reads and drives them.
     */
    private RadioOption designNewTasks;
    private RadioOption useExistingTasks;
    private RadioOption testTasks;
    private TaskInput taskInput;
    /**
     * Each map is keyed by option name and handed to the panel that lays out those options; they
     * are filled during loadAllOptions.
     */
    private HashMap<String, Option> regionsInputOptions = new HashMap<String, Option>();
    private HashMap<String, Option> objectiveProbeOptions = new HashMap<String, Option>();
    private HashMap<String, Option> objectivePrimerOptions = new HashMap<String, Option>();
    private HashMap<String, Option> ambiguityOptions = new HashMap<String, Option>();
    /**
     * Pairs stored as {minimum, maximum}. verifyOptionsAreValid rejects any pair whose enabled
     * minimum is numerically above its maximum.
     */
    private ArrayList<Option[]> minMaxOptOptions = new ArrayList<Option[]>();
    /**
     * Open upper bound written for the product size range whenever the product size option is
     * disabled.
     */
    private static final String MAX_VALUE = "1000000";
    private final AdvancedPrimerInput advancedPrimerInput;
    private final AdvancedProbeInput advancedProbeInput;
    /**
     * When ticked, the task panel is left out, and the change listener pins the output count to 1
     * and the design task to a primer pair.
     */
    private final BooleanOption gatewayOption;


    /**
     * Current value of the gateway checkbox; read by the panel builders and by validation to skip
     * the task panel.
     */
    boolean isForGateway() {
        return gatewayOption.getValue();
    }    

    /**
     * Convenience form with no selection range and testing switched off.
     */
    public Primer3Options(Class preferenceClass, List<PrimerTemplate> selectedSequences) {
        this(preferenceClass, null, selectedSequences, false);
    }

    /**
     * Order matters. The template flags must be set before loadAllOptions, the objective maps must
     * be filled before the advanced inputs are built around them, and targetEnable must exist
     * before its dependent is attached.
     */
    public Primer3Options(Class preferenceClass, SequenceAnnotationGenerator.SelectionRange selectionRange, List<PrimerTemplate> selectedSequences, boolean testing) {
        super(preferenceClass);
        this.testing = testing;
        this.selectedSequences = selectedSequences;
        this.preferenceClass = preferenceClass;
        this.selectionRange = selectionRange;
        // Only sequences longer than MAX_OLIGO_LENGTH can set either flag; for example, a circular
        // 120-base sequence sets neither.
        for (PrimerTemplate sequence : selectedSequences) {
            if(sequence.getLength() > MAX_OLIGO_LENGTH) {
                if (sequence.getSequence().isCircular()) {
                    workingWithCircular = true;
                }
                isTargetSelected = true;
            }
        }

        gatewayOption = addBooleanOption("forGateway", "", false);
        // Each change also becomes the new default, so the forced single output and primer-pair
        // task persist as defaults too.
        gatewayOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                gatewayOption.setDefaultValue(gatewayOption.getValue());
                outputCountOption.setValue(1);
                outputCountOption.setDefaultValue(1);
                designNewTasks.setValue(new OptionValue(PAIR, PAIR));
                designNewTasks.setDefaultValue(new OptionValue(PAIR, PAIR));

            }
        });
        gatewayOption.setValue(false);

        // The dialog edits saltConcOptions in place. Every value is snapshot beforehand and
        // written back when showOptionsDialog returns false. The field is assigned later in this
        // constructor and read only when the action fires.
        saltConcentrationAction = new AbstractAction("Salt Concentration Settings") {
            public void actionPerformed(ActionEvent e) {
                Map<String, Object> oldValues = new HashMap<String, Object>();
                for(Option option : saltConcOptions.getOptions()) {
                    oldValues.put(option.getName(), option.getValue());
                }
                if(!Dialogs.showOptionsDialog(saltConcOptions, "Salt Concentration Settings", false)) {
                    for (Map.Entry<String, Object> entry : oldValues.entrySet()) {
                        saltConcOptions.setValue(entry.getKey(), entry.getValue());
                    }
                }
            }
        };
        // Fills objectivePrimerOptions and objectiveProbeOptions, which the two advanced input
        // panels below receive.
        loadAllOptions();
        advancedPrimerInput = new AdvancedPrimerInput(this, objectivePrimerOptions);
        advancedProbeInput = new AdvancedProbeInput(this, objectiveProbeOptions);
        // The allow-primers-inside-target option is enabled only while the target region checkbox
        // is ticked.
        targetEnable.addDependent(advancedPrimerInput.getAllowInsideOption(), true);

        saltConcOptions = new SaltConcentrationOptions(preferenceClass);
        // Nested as child options; toString(String[]) writes each of them, whether enabled or not.
        addChildOptions("saltConcentration", "", null, saltConcOptions);
    }

    public boolean isTesting() {
        return testing;
    }

    /**
     * Holds the last selection range text, so setRegionOptionsUsingSelectionRange can detect a
     * changed selection.
     */
    private void loadAllOptions() {
        addStringOption(PREV_SELECTION, "", "");
        // Shortest template length: with lengths 80, 500 and 1200 the 80 is skipped and the bound
        // becomes 500. With no template it stays Integer.MAX_VALUE, which leaves the region
        // options unbounded.
        maxAllowedToIndex = Integer.MAX_VALUE;
        for (PrimerTemplate sequence : selectedSequences) {
            int length = sequence.getLength();
            if(length <= MAX_OLIGO_LENGTH)continue;
            if (length < maxAllowedToIndex) {
                maxAllowedToIndex = length;
            }
        }
        // The region loader must come first, since it creates outputCountOption and targetEnable
        // for the task and ambiguity loaders.
        loadRegionsInputOptions();
        loadTaskInputOptions();
        loadAmbiguityOptions();
        loadAdvancedProbeOptions();
        loadAdvancedPrimerOptions();
        loadNonUserVisibleOptions();
    }

    /**
     * Returns null when the options are usable, otherwise a message for the user; each check
     * returns on the first problem it finds.
     */
    public String verifyOptionsAreValid() {
        // The task panel writes the chosen action key and may reject the input; it exists only
        // once a panel was built, and only when not in gateway mode.
        if(guiMode) {
            try {
                if(!isForGateway())taskInput.setActionKeyAndSaveTab(this);
            } catch(InvalidInputException e) {
                return e.getMessage();
            }
            findExcludedSequences();
        }
        // Index fields are recomputed, then the region values are parsed as integers whether or
        // not their checkboxes are ticked.
        setMaximumIndex();
        int includeFrom = Integer.parseInt(getValueAsString(Primer3Options.INCLUDE + Primer3Options.FROM));
        int targetFrom = Integer.parseInt(getValueAsString(Primer3Options.TARGET + Primer3Options.FROM));
        int productFrom = Integer.parseInt(getValueAsString(Primer3Options.PRODUCT_SIZE + Primer3Options.FROM));
        int includeTo = Integer.parseInt(getValueAsString(Primer3Options.INCLUDE + Primer3Options.TO));
        int targetTo = Integer.parseInt(getValueAsString(Primer3Options.TARGET + Primer3Options.TO));
        int productTo = Integer.parseInt(getValueAsString(Primer3Options.PRODUCT_SIZE + Primer3Options.TO));

        // The target only has to sit within the included region when both the included and target
        // regions are enabled.
        boolean wantsTarget = (Boolean) getValue(Primer3Options.INCLUDE + Primer3Options.ENABLE) && (Boolean) getValue(Primer3Options.TARGET + Primer3Options.ENABLE);
        // For example, include 100-500 with target 50-200 counts as outside because 50 is below
        // 100.
        boolean targetOutsideInclude = !(targetFrom >= includeFrom && targetTo <= includeTo);
        // Equal bounds also fail, since primers need room around the target inside the included
        // region.
        boolean targetSameAsInclude = targetFrom == includeFrom && targetTo == includeTo;

        // Skipped entirely when the advanced input allows primers inside the target.
        if(wantsTarget && !(Boolean)advancedPrimerInput.getAllowInsideOption().getValue() && (targetOutsideInclude || targetSameAsInclude)) {
            String solutionPart = "\n\nPrimers are designed around the target, so you need to specify a target region that is within the bounds " +
                    "of the included region.\n\nAlternatively you can find an option to allow primers to be designed inside the target under \"More Options\".";
            if(targetSameAsInclude) {
                return "The specified \"Target Region\" is the same as the \"Included Region\"." + solutionPart;
            } else {
                return "The specified \"Target Region\" is outside the \"Included Region\"." + solutionPart;
            }
        }
        // The maximum product size must cover the target length: for target 200-399 (length 200),
        // a maximum product of 150 is rejected.
        if((Boolean)getValue(Primer3Options.TARGET+Primer3Options.ENABLE) && (Boolean)getValue(Primer3Options.PRODUCT_SIZE +Primer3Options.ENABLE)) {
            if(productTo < (targetTo - targetFrom + 1)) {
                return "The specified maximum product size is less than the length of the target region. Primers will not be able to surround the target.";
            }
        }
        // The minimum product size must fit the included region: for include 1-300 (length 300), a
        // minimum product of 400 is rejected.
        if((Boolean)getValue(Primer3Options.INCLUDE+Primer3Options.ENABLE) && (Boolean)getValue(Primer3Options.PRODUCT_SIZE +Primer3Options.ENABLE)) {
            if(productFrom > (includeTo - includeFrom + 1)) {
                return "The specified minimum product size is greater than the length of the included region. No acceptable primer pairs can be found.";
            }
        }
        // Outside testing, a product can never be shorter than one primer, so the minimum product
        // size must reach the maximum primer size.
        if(!testing && (Boolean)getValue(PRODUCT_SIZE+ENABLE)) {
            if(productFrom < advancedPrimerInput.getMaxSize()) {
                return "The minimum product size is less than the maximum primer size.  No acceptable primers can be found.";
            }
        }
        // Primer checks run before probe checks; the first non-null message is returned.
        String primerError = advancedPrimerInput.verifyOptionsAreValid();
        if(primerError != null)return primerError;

        String probeError = advancedProbeInput.verifyOptionsAreValid();
        if(probeError != null)return probeError;

        // The bounds are parsed from their string forms, so integer and double options compare
        // alike; only the minimum's enabled state is consulted.
        for(Option[] minOptionMax : minMaxOptOptions) {
            Option min = minOptionMax[0];
            Option max = minOptionMax[1];
            if (min.isEnabled()) {
                double minVal = Double.parseDouble(min.getValue().toString());
                double maxVal = Double.parseDouble(max.getValue().toString());
                if(minVal > maxVal) {
                    return min.getLabel() + " is greater than " + max.getLabel();
                }
            }
        }
        //stash the input oligos and clear them; restoreUnsavedOptions puts them back
        for(String name : new String[]{LEFT_INPUT, RIGHT_INPUT, PROBE_INPUT}) {
            // This runs only after every check has passed, so a failed validation leaves the input
            // oligos in place.
            tagsMap.put(name, getValueAsString(name));
            setValue(name, "");
        }
        return null;
    }

    /**
     * Puts back what the last successful validation saved; if none has run, the map is empty and
     * nothing changes.
     */
    public void restoreUnsavedOptions() {
        for(Map.Entry<String, String> entry : tagsMap.entrySet()) {
            setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Unlike loadAllOptions, short sequences are skipped only when some template exists. With only
     * oligos of 20 and 25 bases the bound becomes 20, and an empty selection gives 0.
     */
    public void setMaximumIndex() {
        maxAllowedToIndex = Integer.MAX_VALUE;
        for (PrimerTemplate sequence : selectedSequences) {
            int length = sequence.getLength();
            if(length <= MAX_OLIGO_LENGTH && isTargetSelected())continue;
            if (length < maxAllowedToIndex) {
                maxAllowedToIndex = length;
            }
        }
        if(maxAllowedToIndex == Integer.MAX_VALUE) {
            maxAllowedToIndex = 0;
        }
    }

    /**
     * The selection range has to be applied before the region panel reads the region options, and
     * guiMode switches validation over to panel-driven input.
     */
    protected JPanel createPanel() {
        setRegionOptionsUsingSelectionRange();
        guiMode = true;
        OptionsPanel panel = new OptionsPanel(true, false);
        panel.setLayout(new BorderLayout());
        // TaskInput shares the three radio groups and the onAlignments flag, so onAlignment must
        // be called before this.
        if(!isForGateway())taskInput = new TaskInput(this, selectedSequences, onAlignments, useExistingTasks, designNewTasks, testTasks);
        final JPanel regionsPanel;
        // Without a template there are no regions to edit, and an empty panel takes their place.
        if (isTargetSelected) {
            regionsPanel = new RegionsInput(this, regionsInputOptions, warningOption);
            // In testing, the regions panel is told whether the task is single every time the task
            // changes, and once right away to match the current state.
            if(testing && !isForGateway()) {
                final SimpleListener modifyRegionsListener = new SimpleListener() {
                    public void objectChanged() {
                        ((RegionsInput)regionsPanel).taskChanged(taskInput.isSingle());
                    }
                };
                taskInput.actionChangedListeners.add(modifyRegionsListener);
                modifyRegionsListener.objectChanged();
            }
        } else {
            regionsPanel = new OptionsPanel();
        }
        if(!isForGateway())panel.add(taskInput, BorderLayout.NORTH);
        panel.add(regionsPanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Returns null when no template is selected. The tabbed layout exists only when createPanel
     * already built taskInput; otherwise only the primer options are shown.
     */
    protected JPanel createAdvancedPanel() {
        if (!isTargetSelected) {
            return null;
        }
        if(taskInput != null) {
            final JTabbedPane tabs = new JTabbedPane();
            tabs.add("Primer", advancedPrimerInput);
            tabs.add("DNA Probe", advancedProbeInput);
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new AmbiguityPanel(this, ambiguityOptions), BorderLayout.NORTH);
            panel.add(tabs, BorderLayout.SOUTH);
            // Enables each tab according to the current task; if the selected tab became disabled
            // it switches to the other one. If that one is disabled too, its content is hidden.
            // For a probe-only task, tab 0 is disabled and the selection moves to tab 1.
            final SimpleListener advancedListener = new SimpleListener() {
                public void objectChanged() {
                    tabs.setEnabledAt(0, taskInput.isPrimerDesign());
                    tabs.setEnabledAt(1, taskInput.isProbeDesign());
                    int sel = tabs.getSelectedIndex();
                    if(!tabs.isEnabledAt(sel)) {
                        tabs.setSelectedIndex(sel == 0 ? 1 : 0);
                    }
                    sel = tabs.getSelectedIndex();
                    if(!tabs.isEnabledAt(sel)) {
                        Component component = tabs.getComponentAt(sel);
                        component.setVisible(false);
                    } else {
                        Component component = tabs.getComponentAt(sel);
                        component.setVisible(true);
                    }
                }
            };
            taskInput.actionChangedListeners.add(advancedListener);
            // Run once so the tabs match the task that is already selected.
            advancedListener.objectChanged();
            // In testing inversePCR is disabled, so its state is forwarded to the task panel only
            // when designing, on every change and once immediately.
            if(!testing) {
                inversePCR.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        taskInput.inverseToggled(inversePCR.getValue());
                    }
                });
                taskInput.inverseToggled(inversePCR.getValue());
            }
            return panel;
        }
        OptionsPanel panel = new OptionsPanel(true, false);
        panel.addDividerWithLabel("Primer Options");
        panel.addSpanningComponent(advancedPrimerInput);
        return panel;
    }

    /**
     * Fired after every setEnabled call, so listeners see the new state.
     */
    private SimpleListenerManager enablednessListeners = new SimpleListenerManager();

    public void addEnablednessListener(SimpleListener listener){
        this.enablednessListeners.add(listener);
    }

    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        enablednessListeners.fire();
    }

    /**
     * Length threshold separating oligos (at most 150) from templates; it also caps the mismatch
     * count option and the number of ambiguous bases accepted.
     */
    public static final int MAX_OLIGO_LENGTH = 150;
    public static final int MAX_NN_MODEL_LENGTH = 36;

    //the next to relate to whether or not to do the left or right primers
    //so for example, if they have selected a single left primer, then DO_RIGHT = 0
    public static final String DO_LEFT = "DO_LEFT_PRIMER";
    public static final String DO_RIGHT = "DO_RIGHT_PRIMER";

    //next refer to radio buttons
    public static final String SINGLE = "Design a single primer";
    /**
     * These display labels double as the radio option values, and listeners compare them as
     * strings, so any change to the text must keep those comparisons in step.
     */
    public static final String PAIR = "Design a pair of primers";
    public static final String PAIR_WITH_PROBE = "Design primer pair with probe";
    /**
     * DESIGN_NEW, USE_EXISTING and TEST name the three radio group options, not task values.
     */
    public static final String DESIGN_NEW = "DESIGN_NEW";
    public static final String PARTNER = "Design a primer to match an existing one";
    public static final String PROBE = "Design a probe for a pair of primers";
    public static final String USE_EXISTING = "USE_EXISTING";
    public static final String NORMAL_TEST = "Test primers and probes on selected sequences";   //take selected primers and probes and test them
    public static final String TEST_ALL = "Test all possible pairs of selected primers on all selected non-primer sequences";
    public static final String TEST = "TEST";

    /**
     * Option name under which the last applied selection range text is stored.
     */
    public static final String PREV_SELECTION = "PREVIOUS_SELECTION";

    /**
     * Suffixes appended to a base key: INCLUDE + FROM names the option "INCLUDED_REGION_FROM".
     */
    public static final String ENABLE = "_ENABLE";
    public static final String FROM = "_FROM";
    public static final String TO = "_TO";

    /**
     * Keys below are written into the Primer3 input as they stand, apart from the region bases,
     * which toString(String[]) assembles from their FROM/TO options.
     */
    public static final String SEQUENCE = "SEQUENCE";
    public static final String EXCLUDE = "EXCLUDED_REGION";
    public static final String INCLUDE = "INCLUDED_REGION";
    public static final String PROBE_EXCLUDE = "PRIMER_INTERNAL_OLIGO_EXCLUDED_REGION";
    public static final String LEFT_INPUT = "PRIMER_LEFT_INPUT";
    public static final String RIGHT_INPUT = "PRIMER_RIGHT_INPUT";
    public static final String PROBE_INPUT = "PRIMER_INTERNAL_OLIGO_INPUT";
    public static final String TARGET = "TARGET";
    public static final String PRIMER_COUNT = "PRIMER_NUM_RETURN";
    public static final String OPTIMAL_PRODUCT_SIZE = "PRIMER_PRODUCT_OPT_SIZE";
    public static final String PRODUCT_SIZE = "PRIMER_PRODUCT_SIZE_RANGE";
    public static final String MAX_END_STABILITY = "PRIMER_MAX_END_STABILITY";
    public static final String MAX_PAIR_MISPRIMING = "PRIMER_PAIR_MAX_MISPRIMING";
    public static final String MAX_MISPRIMING = "PRIMER_MAX_MISPRIMING";
    /**
     * ACTION_KEY holds one of the five ACTION_ values that follow; the radio listeners and the
     * task panel set it.
     */
    public static final String ACTION_KEY = "PRIMER_TASK";
    public static final String ACTION_PRIMERS = "pick_pcr_primers";
    public static final String ACTION_PRIMERS_AND_PROBES = "pick_pcr_primers_and_hyb_probe";
    public static final String ACTION_PROBES = "pick_hyb_probe_only";
    public static final String ACTION_LEFT_PRIMERS = "pick_left_only";
    public static final String ACTION_RIGHT_PRIMERS = "pick_right_only";

    //output key templates: & is replaced by the oligo type, # by the output number
    protected static final String TYPE_MARKER = "&";
    protected static final String TYPE_LEFT = "_LEFT";
    protected static final String TYPE_RIGHT = "_RIGHT";
    protected static final String TYPE_PROBE = "_INTERNAL_OLIGO";
    protected static final String TYPE_PAIR = "_PAIR";
    protected static final String NUMBER_MARKER = "#";
    /**
     * Filled by getOptionValue: PENALTY with "_LEFT" and output 2 becomes "PRIMER_LEFT_PENALTY_2";
     * with output 0 it becomes "PRIMER_LEFT_PENALTY".
     */
    public static final String PENALTY = "PRIMER&_PENALTY#";
    public static final String OLIGO_SEQUENCE = "PRIMER&#_SEQUENCE";
    /**
     * POSITION with "_RIGHT" and output 1 becomes "PRIMER_RIGHT_1".
     */
    public static final String POSITION = "PRIMER&#";
    public static final String MELTING_POINT = "PRIMER&#_TM";
    public static final String GC_PERCENT = "PRIMER&#_GC_PERCENT";
    public static final String SELF_COMPL_ANY = "PRIMER&#_SELF_ANY";
    public static final String SELF_COMPL_END = "PRIMER&#_SELF_END";
    public static final String END_STABILITY = "PRIMER&#_END_STABILITY";

    public static final String PAIR_COMPL_ANY = "PRIMER_PAIR#_COMPL_ANY";
    public static final String PAIR_COMPL_END = "PRIMER_PAIR#_COMPL_END";
    /**
     * PAIR_PRODUCT_SIZE and PAIR_PRODUCT_LENGTH expand to the same key.
     */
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
    public static final String TASK_TEST = "taskTest";
    public static final String TASK_TYPE = "taskType";
    public static final String TASK_DESIGN = "taskDesign";
    public static final String DEGENERACY = "MAXIMUM_DEGENERACY";
    public static final String NUM_NON_EXACT = "MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES";
    public static final String LIMIT_MISMATCHES = "LIMIT_MISMATCH_REGION";
    public static final String MISMATCHES_FROM = "MISMATCHES_FROM_PERCENT";
    public static final String MISMATCHES_TO = "MISMATCHES_TO_PERCENT";
    public static final String TEST_ALL_PRIMERS = "TEST_ALL_COMBINATIONS_OF_SELECTED_PRIMERS";

    /**
     * Only the count comes from the options argument; each PrimerOligo is built from this object.
     * In testing there is no limit and collection stops at the first invalid oligo.
     */
    public PrimerOligo[] getOligos(String primerExplainer, Primer3Options options) {
        int indice = Integer.MAX_VALUE;
        // When designing, the limit is PRIMER_COUNT if the count option is enabled, otherwise 1.
        if(!options.isTesting()) {
            String count = "1";
            if(options.usingNumPrimers()) {
                count = options.getValueAsString(PRIMER_COUNT);
            }
            indice = Integer.parseInt(count);
        }
        List<PrimerOligo> oligos = new ArrayList<PrimerOligo>();
        boolean done = false;
        // Indices start at 0, and the count stops at the first invalid one: with a limit of 5
        // where index 3 is invalid, three oligos are returned.
        for(int index = 0; !done && index < indice;index++) {
            PrimerOligo out = new PrimerOligo(primerExplainer, index, this);
            if(out.isValid()) {
                oligos.add(out);
            } else {
                done = true;
            }
        }
        return oligos.toArray(new PrimerOligo[oligos.size()]);
    }

    /**
     * Builds an HTML summary of the explain information, headed by the given sequence.
     *
     * @param sequence the sequence shown as the heading, shortened to 50 characters
     * @param forPrimer bool as to whether or not to output forward primer specific info
     * @param revPrimer bool as to whether or not to output reverse primer specific info;
     *                  primer pair info is output when both this and forPrimer are set
     * @param probe bool as to whether or not to output probe specific info
     * @return string about explain info
     */
    public String getExplainInfo(String sequence, boolean forPrimer, boolean revPrimer, boolean probe) {
        if(sequence.length() > 50) {
            sequence = sequence.substring(0, 50)+"...";
        }
        // Each non-empty section goes on its own line under the bold heading.
        StringBuilder sb = new StringBuilder("<b>").append(sequence).append("</b>:\n");
        if(forPrimer) {
            String primerExplainer = getExplainInfo(TYPE_LEFT);
            if(primerExplainer.length() > 0)sb.append(primerExplainer).append("\n");
        }
        if(revPrimer) {
            String primerExplainer = getExplainInfo(TYPE_RIGHT);
            if(primerExplainer.length() > 0)sb.append(primerExplainer).append("\n");
        }
        // Pair statistics appear only when both the forward and reverse sections were requested.
        if(forPrimer && revPrimer) {
            String primerExplainer = getExplainInfo(TYPE_PAIR);
            if(primerExplainer.length() > 0)sb.append(primerExplainer).append("\n");
        }
        if(probe) {
            String primerExplainer = getExplainInfo(TYPE_PROBE);
            if(primerExplainer.length() > 0)sb.append(primerExplainer).append("\n");
        }
        return sb.toString();
    }

    /**
     * Reads the explain text for one oligo type at output 0 (no number suffix), for example
     * "PRIMER_LEFT_EXPLAIN", and turns it into a titled summary of failure percentages.
     */
    private String getExplainInfo(String type) {
        String value = getOptionValue(type, EXPLAIN, 0);
        String[] splitted = value.split(",");
        // Stays -1 when no part starts with "considered"; the search runs on untrimmed parts.
        int total = -1;
        for(String part : splitted) {
            if(part.startsWith("considered")) {
                total = parseNumberFromExplain(part.trim());
                break;
            }
        }
        final String title;
        if(type.equals(TYPE_LEFT))title = "<b>Forward Primer: </b>";
        else if(type.equals(TYPE_RIGHT))title = "<b>Reverse Primer: </b>";
        else if(type.equals(TYPE_PROBE))title = "<b>DNA Probe: </b>";
        else title = "<b>Primer Pair: </b>";
        StringBuilder sb = new StringBuilder();
        sb.append(title);
        // Without a total, the raw text is shown under the title, or an empty string if there is
        // none, so the caller drops the section.
        if(total == -1) {
            if(value.length() == 0)return "";
            else return sb.append(value).toString();
        }
        // Zero candidates would make every percentage a division by zero, so a fixed phrase is
        // returned instead.
        if(total == 0) {
            return sb.append("None Considered").toString();
        }
        boolean hasOutput = false;
        for(String part : splitted) {
            part = part.trim();
            // The total and the accepted count are not failure reasons, so they are left out of
            // the list.
            if(part.startsWith("considered") || part.startsWith("ok"))continue;
            hasOutput = true;
            // Each part is expected as words followed by a count; the words before the last space
            // become the reason.
            String problem = part.substring(0, part.lastIndexOf(" "));
            int mistakes = parseNumberFromExplain(part);
            // A reason without a trailing integer count stops the summary with an exception naming
            // that part.
            if(mistakes == -1) throw new RuntimeException("Invalid explain info: " + part);
            // Two raw phrases are replaced with wording shown to the user.
            if(problem.equals("no target")) problem = "Doesn't surround target";
            if(problem.equals("too many Ns")) problem = "Degeneracy too high";
            // Share of the considered candidates: 50 failures out of 200 gives Math.round(25.0)
            // and "25%".
            String perc = ""+Math.round(((double)mistakes) / total * 100) + "%";
            sb.append(problem).append(" ").append(perc);
            sb.append(", ");
        }
        // When only the total and "ok" appeared, nothing remains to report and the caller omits
        // the section.
        if(!hasOutput) {
            return "";
        }
        String out = sb.toString();
        //chop the last comma
        return out.substring(0, out.length()-2);
    }

    /**
     * Builds Primer3 input text: shared options once, then one record per non-empty sequence
     * holding SEQUENCE and the sequence-specific options. Names in the first list go only into
     * those records; names in the second list are never written as keys.
     */
    public String toString(String[] seqs) {
        List<String> sequenceSpecificGroups = new ArrayList<String>();
        List<String> interactionAffecting = new ArrayList<String>(); //options which aren't enabled but affect task chosen option
        sequenceSpecificGroups.add(TARGET + FROM);
        sequenceSpecificGroups.add(TARGET + TO);
        sequenceSpecificGroups.add(EXCLUDE);
        sequenceSpecificGroups.add(INCLUDE + FROM);
        sequenceSpecificGroups.add(INCLUDE + TO);
        sequenceSpecificGroups.add(PROBE_EXCLUDE);
        sequenceSpecificGroups.add(LEFT_INPUT);
        sequenceSpecificGroups.add(RIGHT_INPUT);
        sequenceSpecificGroups.add(PROBE_INPUT);

        // Degeneracy reaches the output only through PRIMER_NUM_NS_ACCEPTED below, and the radio
        // group names and the selection marker are not Primer3 keys.
        interactionAffecting.add(NUM_NON_EXACT);
        interactionAffecting.add(DEGENERACY);
        interactionAffecting.add(DO_LEFT);
        interactionAffecting.add(DO_RIGHT);
        interactionAffecting.add(PAIR);
        interactionAffecting.add(PAIR_WITH_PROBE);
        interactionAffecting.add(DESIGN_NEW);
        interactionAffecting.add(PARTNER);
        interactionAffecting.add(PROBE);
        interactionAffecting.add(USE_EXISTING);
        interactionAffecting.add(NORMAL_TEST);
        interactionAffecting.add(NORMAL_TEST);
        interactionAffecting.add(TEST);
        interactionAffecting.add(PREV_SELECTION);

        // The first line tells the reader whether this is a test or a design run.
        StringBuffer out = new StringBuffer(TASK_TYPE).append("=").append(testing ? TASK_TEST : TASK_DESIGN).append("\n");
        // In testing, primer size limits come from the input oligos, and these options are changed
        // as a side effect. With left 20 and right 24, both sides on, the maximum and optimum
        // become 24 and the minimum 20.
        if(isTesting()) {
            int longest = Math.max(getValueAsString(LEFT_INPUT).length(),
                    getValueAsString(RIGHT_INPUT).length());
            getOption("PRIMER_MAX_SIZE").setDisabledValue(longest);
            getOption("PRIMER_OPT_SIZE").setValue(longest);
            int min = longest;
            // DO_LEFT and DO_RIGHT are string options, so they are compared with "1", not with a
            // number.
            if(getValue(DO_LEFT).equals("1")) min = Math.min(getValueAsString(LEFT_INPUT).length(), min);
            if(getValue(DO_RIGHT).equals("1")) min = Math.min(getValueAsString(RIGHT_INPUT).length(), min);
            getOption("PRIMER_MIN_SIZE").setDisabledValue(min);
        }
        // getOptions is walked in registration order, which sets the order of lines in the output.
        for(Option option : getOptions()) {
            //we add sequence specific options later, along with some other options that depend on the action chosed, which is set later
            if(sequenceSpecificGroups.contains(option.getName()) || interactionAffecting.contains(option.getName()))continue;
            boolean optionEnabled = option.isEnabled();
            // A disabled option is skipped unless an advanced input lists it as valid when
            // disabled.
            if(!optionEnabled) {
                // A disabled product size still emits an open range from the maximum primer size:
                // a maximum of 27 gives "PRIMER_PRODUCT_SIZE_RANGE=27-1000000".
                if(option.getName().equals(PRODUCT_SIZE + FROM)) {
                    int maxSize = (Integer)getValue("PRIMER_MAX_SIZE");
                    out.append(PRODUCT_SIZE).append("=").append(maxSize).append("-").append(MAX_VALUE).append("\n");
                }
                if(!advancedPrimerInput.getValidWhenDisabled().contains(option) && !advancedProbeInput.getValidWhenDisabled().contains(option)) {
                    continue;
                }
            }
            // Numeric values are compared through their string forms, so integer and double
            // options share one zero test.
            if(option instanceof IntegerOption || option instanceof DoubleOption) {
                // With a template, the minimum product size is first raised to the maximum primer
                // size, and the whole range is written from this FROM entry.
                if(option.getName().equals(PRODUCT_SIZE+FROM)) {
                    if(isTargetSelected()) {
                        int maxSize = (Integer)getValue("PRIMER_MAX_SIZE");
                        if(((Integer)option.getValue() < maxSize)) {
                            option.setValue(maxSize);
                        }
                        out.append(PRODUCT_SIZE).append("=").append(RegionFormatter.format(PRODUCT_SIZE, this, 0)).append("\n");
                    }
                } else if(option.getName().equals(PRODUCT_SIZE+TO)) {
                    //we deal with this above
                } else if(option.getName().equals(OPTIMAL_PRODUCT_SIZE)) {
                    if(isTargetSelected()) {
                        out.append(option.getName()).append("=").append(option.getValue()).append("\n");
                    }
                } else if(option.getName().equals(PRIMER_COUNT)) {
                    // Designing writes the count only when it is non-zero; testing always requests
                    // exactly one result.
                    if(!testing && Double.parseDouble(""+option.getValue()) != 0) {
                        out.append(option.getName()).append("=").append(option.getValue()).append("\n");
                    } else if(testing){
                        out.append(option.getName()).append("=1\n");
                    }
                } else if(Double.parseDouble(""+option.getValue()) != 0) { //some objective function coefficients are not necessary
                    out.append(option.getName()).append("=").append(option.getValue()).append("\n");
                }
            } else if(option instanceof StringOption){
                // Empty strings are left out, so unset inputs produce no key at all.
                if(!option.getValue().equals("")) {
                    out.append(option.getName()).append("=").append(option.getValue()).append("\n");
                }
            } else if(option instanceof BooleanOption) {
                // Booleans are written as 1 or 0.
                out.append(option.getName()).append("=").append((Boolean)((BooleanOption)option).getValue() ? "1" : "0").append("\n");
            }
        }
        for(Option option : saltConcOptions.getOptions()) {
            out.append(option.getName()).append("=").append(option.getValue().toString()).append("\n");
        }
        //hardcode this
        int num_ns = Math.min(MAX_OLIGO_LENGTH, (int)(Math.log(getMaxDegeneracy()) / Math.log(2)));
        out.append("PRIMER_NUM_NS_ACCEPTED=").append(num_ns).append("\n");
        out.append("PRIMER_INTERNAL_OLIGO_NUM_NS=").append(num_ns).append("\n");
        for(String seq : seqs) {
            // Empty sequences produce no record at all.
            if(seq.equals( "" )) continue;
            out.append("SEQUENCE=").append(seq).append("\n");
            for (Option option : getOptions()) { //take one set of options at a time
                // Per record, only enabled sequence-specific options are written; included and
                // target regions are formatted against this sequence's length.
                if(sequenceSpecificGroups.contains(option.getName()) && option.isEnabled() && !interactionAffecting.contains(option.getName())) {
                    //then output option
                    if (option instanceof IntegerOption || option instanceof DoubleOption) {
                        // Each region is written once from its FROM entry, and only when a
                        // template exists; the TO entries add nothing.
                        if(option.getName().equals(INCLUDE+FROM)) {
                            if(isTargetSelected()) {
                                out.append(INCLUDE).append("=").append(RegionFormatter.format(INCLUDE, this, seq.length())).append("\n");
                            }
                        } else if(option.getName().equals(TARGET + FROM)) {
                            if(isTargetSelected()) {
                                out.append(TARGET).append("=").append(RegionFormatter.format(TARGET, this, seq.length())).append("\n");
                            }
                        } else if(option.getName().equals(INCLUDE + TO)) {
                                //we deal with this above
                        } else if(option.getName().equals(TARGET + TO)) {
                                //we deal with this above
                        } else {
                            if (Double.parseDouble("" + option.getValue()) != 0) { //some objective function coefficients are not necessary
                                out.append(option.getName()).append("=").append(option.getValue()).append("\n");
                            }
                        }
                    } else if (option instanceof StringOption) {
                        if (!option.getValue().equals("")) {
                            out.append(option.getName()).append("=").append(option.getValue()).append("\n");
                        }
                    }
                }
            }
            // A lone "=" ends each record; fromString skips these separator lines.
            out.append("=\n");
        }
        return out.toString(); 
    }
    /**
     * Lists every option with its raw value, disabled ones included, with none of the filtering or
     * formatting done by toString(String[]).
     */
    public String toString() {
        StringBuffer out = new StringBuffer(TASK_TYPE).append("=").append(testing ? TASK_TEST : TASK_DESIGN).append("\n");
        for(Option option : getOptions()) {
            out.append(option.getName()).append("=").append(option.getValue()).append("\n");
        }
        return out.toString();
    }

    /**
     * Extracts the number at the end of one part of the explain output
     * @param part
     * @return the int of the number, -1 if there is none.
     */
    private int parseNumberFromExplain(String part) {
        // Rejects input containing a comma, since only one part of the explain text may be passed
        // in.
        if(part.contains(",")) {
            throw new IllegalArgumentException("can only parse one part of explain output");
        }
        // The last space-separated token is the count: "ok 10" gives 10, and a bare word gives -1.
        String[] stuff = (part.split(" "));
        // Only a string made entirely of spaces splits into no tokens; that case also gives -1.
        if(stuff.length > 0) {
            try {
                return Integer.parseInt(stuff[stuff.length-1]);
            } catch(NumberFormatException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }



    /**
     * Empty until the task panel exists. Otherwise the panel's list is extended with every
     * selected sequence of at most MAX_OLIGO_LENGTH bases that it does not already contain.
     */
    public List<PrimerTemplate> getNonTargetSequences() {
        if(taskInput == null)return new ArrayList<PrimerTemplate>();
        List<PrimerTemplate> out = taskInput.getNonTargetSequences();
        for(PrimerTemplate seq : selectedSequences) {
            if(!(seq.getLength() > MAX_OLIGO_LENGTH)) {
                if(!out.contains(seq)) {
                   out.add(seq);
                }
            }
        }
        return out;
    }

    /**
     * Given a Primer3 option name template, this method fills in the
     * prefix and output number and returns the value of the resulting option
     *
     * @param prefix
     * @param ending
     * @param outputNumber  looks up explain info, so don't want to add in the _n bit. set this to 0 to disable
     * @return the value
     */
    public String getOptionValue(String prefix, String ending, int outputNumber) {
        // Output 0 means the base key without a number suffix; -1 is rejected with an exception.
        if(outputNumber == -1)throw new RuntimeException("output number not found: " + outputNumber);
        String insert = outputNumber == 0 ? "" : "_" + outputNumber;
        // Both markers are plain characters in a regular expression, and the type prefixes contain
        // no replacement escapes, so each marker is replaced literally.
        return getValueAsString( ending.replaceAll(Primer3Options.TYPE_MARKER, prefix).replaceAll(Primer3Options.NUMBER_MARKER, insert) );
    }

    /**
     * Parses KEY=value lines into options: blank lines and "=" separators are skipped, and a line
     * without "=" raises an IOException. Because separators are skipped, later records overwrite
     * values set by earlier ones.
     */
    public void fromString(String options) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(options));
        String currentLine = reader.readLine();
        while(currentLine != null) {
            if(currentLine.trim().length() == 0) {
                currentLine = reader.readLine();
                continue;
            }
            String[] lineArray;
            // Trimmed "=" lines are the record ends written by toString(String[]).
            if(currentLine.trim().equals("=")) {
                currentLine = reader.readLine();
                continue;
            }
            // split drops trailing empty strings, so "KEY=" yields one element and is handled as
            // an empty value.
            if(currentLine.contains("=")) {
                lineArray = currentLine.split("=");
            } else {
                throw new IOException("Invalid line in primer options (doesnt contain '='):\n"+currentLine);
            }
            try {
                // An unknown key with no value becomes a new integer option set to 0.
                if(lineArray.length == 1) {
                    if(!setValue(lineArray[0], 0)) {
                        addIntegerOption(lineArray[0], "", 0).restoreDefault();
                    }
                } else if(lineArray.length == 2) {
                    // An unknown key with a value is first added as an integer option. A
                    // non-numeric value such as "60.5" fails the parse and falls through to the
                    // string branch.
                    if(!setValue(lineArray[0], lineArray[1])) {
                        addIntegerOption(lineArray[0], "", Integer.parseInt(lineArray[1])).restoreDefault();
                    }
                } else {
                    throw new IOException("More than one '=' on line: " + currentLine);
                }
            } catch(NumberFormatException e) {
                // For a known key setValue succeeds again here; an unknown key becomes a string
                // option holding the text.
                if(lineArray.length == 1) {
                    if(!setValue(lineArray[0], "")) {
                        addStringOption(lineArray[0], "", "").restoreDefault();
                    }
                } else if(lineArray.length == 2) {
                    // Two "=" signs on one line raise an IOException, which the catch clause does
                    // not intercept.
                    if(!setValue(lineArray[0], lineArray[1])) {
                        addStringOption(lineArray[0], "", lineArray[1]).restoreDefault();
                    }
                } else {
                    throw new IOException("More than one '=' on line: " + currentLine);
                }
            }
            currentLine = reader.readLine(); 
        }
    }



    public boolean usingGUI() {
        return guiMode;
    }

    /**
     * Finds the sequences excluded from the primerDesign task(s)
     */
    protected void findExcludedSequences() {
        // Stores a fresh list copied from getNonTargetSequences.
        List<PrimerTemplate> temp = new ArrayList<PrimerTemplate>();
        temp.addAll(getNonTargetSequences());
        excluded = temp;
    }

    /**
     * Get all the sequences that are excluded from the primerDesign tasks
     *
     * @return a list of sequences excluded.
     * @throws DocumentOperationException
     */
    public List<PrimerTemplate> getExcludedSequences() throws DocumentOperationException {
        // Callers get an empty list, never null, before any GUI validation.
        if(excluded == null)return new ArrayList<PrimerTemplate>();
        return excluded;
    }

    /**
     * Return the list of selected sequences
     *
     * @return list of selectedSequences
     */
    public List<PrimerTemplate> getSelectedSequences() {
        return selectedSequences;
    }


    /**
     * Fixed Primer3 settings that no panel map lists. As StringOptions, text such as "0.0" passes
     * the non-empty test of toString(String[]) rather than the zero test used for numeric options.
     */
    private void loadNonUserVisibleOptions() {
        addBooleanOption("PRIMER_TM_SANTALUCIA", "Use improved method for calculating melting temperature", true).
                setDescription( "Use updated method from SantaLucia JR 1998 to calculate melting temperature (Recommended)" );
        addBooleanOption("PRIMER_SALT_CORRECTIONS", "Use improved method for salt correction", true).
                setDescription( "Use updated method for salt correction from SantaLucia JR 1998 (Recommended)" );
        // Index base 1 matches the region options, whose values start at 1.
        addStringOption("PRIMER_FIRST_BASE_INDEX", "", "1");
        addStringOption("PRIMER_PICK_ANYWAY", "", "0");//TODO: maybe user visible?
        addStringOption("PRIMER_LIBERAL_BASE", "", "1");
        // Asks Primer3 for the explain text that getExplainInfo turns into summaries.
        addStringOption("PRIMER_EXPLAIN_FLAG", "", "1");

        addStringOption("PRIMER_MAX_MISPRIMING", "", "12.00");
        addStringOption("PRIMER_PAIR_MAX_MISPRIMING", "", "24.00");
        addStringOption("PRIMER_OUTSIDE_PENALTY", "", "0.0");
        addStringOption("PRIMER_DNA_CONC", "", "50.0");
        addStringOption("PRIMER_LIB_AMBIGUITY_CODES_CONSENSUS", "", "1"); // this considers ambiguity of primer/template to calculate
        addStringOption("PRIMER_MIN_QUALITY", "", "0");
        addStringOption("PRIMER_MIN_END_QUALITY", "", "0");
        addStringOption("PRIMER_QUALITY_RANGE_MIN", "", "0");
        addStringOption("PRIMER_QUALITY_RANGE_MAX", "", "100");
        addStringOption("PRIMER_WT_REP_SIM", "", "0.0");
        addStringOption("PRIMER_WT_SEQ_QUAL", "", "0.0");
        addStringOption("PRIMER_WT_END_QUAL", "", "0.0");
        addStringOption("PRIMER_WT_POS_PENALTY", "", "0.0");
        addStringOption("PRIMER_PAIR_WT_REP_SIM", "", "0.0");


        addStringOption("PRIMER_INTERNAL_OLIGO_MISHYB_LIBRARY", "", "");
        addStringOption("PRIMER_INTERNAL_OLIGO_MAX_MISHYB", "", "12.00");
        addStringOption("PRIMER_INTERNAL_OLIGO_MIN_QUALITY", "", "0");
        addStringOption("PRIMER_INTERNAL_OLIGO_SALT_CONC", "", "50.0");
        addStringOption("PRIMER_INTERNAL_OLIGO_DNA_CONC", "", "50.0");
        addStringOption("PRIMER_IO_WT_REP_SIM", "", "0.0");
        addStringOption("PRIMER_IO_WT_SEQ_QUAL", "", "0.0");
    }
    /**
     * Must run after loadRegionsInputOptions, because inverse PCR attaches to targetEnable.
     */
    private void loadAmbiguityOptions() {
        IntegerOption degeneracy = addIntegerOption(DEGENERACY, "", 1, 1, Integer.MAX_VALUE);
        degeneracy.setDescription(OptionHelp.getDescription(DEGENERACY));
        ambiguityOptions.put(DEGENERACY, degeneracy);
        // Mismatch count ranges from 1 to MAX_OLIGO_LENGTH and is editable only while its checkbox
        // is ticked.
        IntegerOption nonExact = addIntegerOption(NUM_NON_EXACT, "", 1, 1, MAX_OLIGO_LENGTH);
        nonExact.setDescription(OptionHelp.getDescription(NUM_NON_EXACT));
        ambiguityOptions.put(NUM_NON_EXACT, nonExact);
        BooleanOption degeneracyEnable = addBooleanOption(DEGENERACY+ENABLE, "Maximum degeneracy:", false);
        ambiguityOptions.put(degeneracyEnable.getName(), degeneracyEnable);
        degeneracyEnable.setDescription(OptionHelp.getDescription(degeneracyEnable.getName()));
        degeneracyEnable.addDependent(degeneracy, true);
        BooleanOption nonExactEnable = addBooleanOption(NUM_NON_EXACT+ENABLE, "Maximum mismatches:", false);
        nonExactEnable.setDescription(OptionHelp.getDescription(nonExactEnable.getName()));
        ambiguityOptions.put(nonExactEnable.getName(), nonExactEnable);
        nonExactEnable.addDependent(nonExact, true);

        // Mismatch window defaults to 40-60 percent, editable only while the limit checkbox is
        // ticked.
        IntegerOption mismatchesFrom = addIntegerOption(MISMATCHES_FROM, "", 40, 1, 100);
        ambiguityOptions.put(MISMATCHES_FROM, mismatchesFrom);
        IntegerOption mismatchesTo = addIntegerOption(MISMATCHES_TO, "", 60, 1, 100);
        ambiguityOptions.put(MISMATCHES_TO, mismatchesTo);
        BooleanOption limitMismatches = addBooleanOption(LIMIT_MISMATCHES, "Only allow mismatches in the region between ", false);
        ambiguityOptions.put(LIMIT_MISMATCHES, limitMismatches);
        limitMismatches.addDependent(mismatchesFrom, true);
        limitMismatches.addDependent(mismatchesTo, true);
        
        // The target checkbox is registered as a dependent that is active while inverse PCR is
        // off.
        inversePCR = addBooleanOption(INVERSE, "Inverse PCR", false);
        ambiguityOptions.put(inversePCR.getName(), inversePCR);
        inversePCR.addDependent(targetEnable, false);

        // Ticking inverse PCR while a target is enabled clears the target; it runs once at load so
        // the two never start both on.
        final SimpleListener doDepsListener = new SimpleListener() {
            public void objectChanged() {
                if(Primer3Options.this.targetEnable.getValue()) {
                    if(inversePCR.getValue()) {
                        Primer3Options.this.targetEnable.setValue(!inversePCR.getValue());
                    }
                }
            }
        };
        inversePCR.addChangeListener(doDepsListener);
        // In testing inverse PCR cannot be changed.
        inversePCR.setEnabled(!testing);
        doDepsListener.objectChanged();
    }

    /**
     * Penalty weights for primers and pairs: temperature, size and the pair's primer penalty
     * default to 1.0 and the rest to 0. Zero weights are left out of the Primer3 input.
     */
    private void loadAdvancedPrimerOptions() {
        DoubleOption oligoWtTmLT = addDoubleOption("PRIMER_WT_TM_LT", "", 1.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_WT_TM_LT", oligoWtTmLT);
        DoubleOption oligoWtTmGT = addDoubleOption("PRIMER_WT_TM_GT", "", 1.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_WT_TM_GT", oligoWtTmGT);
        DoubleOption oligoWtSizeLT = addDoubleOption("PRIMER_WT_SIZE_LT", "", 1.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_WT_SIZE_LT", oligoWtSizeLT);
        DoubleOption oligoWtSizeGT = addDoubleOption("PRIMER_WT_SIZE_GT", "", 1.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_WT_SIZE_GT", oligoWtSizeGT);
        DoubleOption oligoWtGCLT = addDoubleOption("PRIMER_WT_GC_PERCENT_LT", "", 0.0, 0.0, 100.0);
        objectivePrimerOptions.put("PRIMER_WT_GC_PERCENT_LT", oligoWtGCLT);
        DoubleOption oligoWtGCGT = addDoubleOption("PRIMER_WT_GC_PERCENT_GT", "", 0.0, 0.0, 100.0);
        objectivePrimerOptions.put("PRIMER_WT_GC_PERCENT_GT", oligoWtGCGT);
        DoubleOption oligoWtSelfCompAny = addDoubleOption("PRIMER_WT_COMPL_ANY", "", 0.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_WT_COMPL_ANY", oligoWtSelfCompAny);
        DoubleOption oligoWtSelfCompEnd = addDoubleOption("PRIMER_WT_COMPL_END", "", 0.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_WT_COMPL_END", oligoWtSelfCompEnd);
        DoubleOption oligoWtEndStability = addDoubleOption("PRIMER_WT_END_STABILITY", "", 0.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_WT_END_STABILITY", oligoWtEndStability);
        DoubleOption WtProductSizeLT = addDoubleOption("PRIMER_PAIR_WT_PRODUCT_SIZE_LT", "", 0.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_PAIR_WT_PRODUCT_SIZE_LT", WtProductSizeLT);
        DoubleOption WtProductSizeGT = addDoubleOption("PRIMER_PAIR_WT_PRODUCT_SIZE_GT", "", 0.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_PAIR_WT_PRODUCT_SIZE_GT", WtProductSizeGT);
        DoubleOption pairWtProductTMGT = addDoubleOption("PRIMER_PAIR_WT_PRODUCT_TM_GT", "", 0.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_PAIR_WT_PRODUCT_TM_GT", pairWtProductTMGT);
        DoubleOption pairWtProductTMLT = addDoubleOption("PRIMER_PAIR_WT_PRODUCT_TM_LT", "", 0.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_PAIR_WT_PRODUCT_TM_LT", pairWtProductTMLT);
        DoubleOption pairWtSelfAny = addDoubleOption("PRIMER_PAIR_WT_COMPL_ANY", "", 0.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_PAIR_WT_COMPL_ANY", pairWtSelfAny);
        DoubleOption pairWtSelfEnd = addDoubleOption("PRIMER_PAIR_WT_COMPL_END", "", 0.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_PAIR_WT_COMPL_END", pairWtSelfEnd);
        DoubleOption pairWtDiffTM = addDoubleOption("PRIMER_PAIR_WT_DIFF_TM", "", 0.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_PAIR_WT_DIFF_TM", pairWtDiffTM);
        DoubleOption pairWtPrimerPenalty = addDoubleOption("PRIMER_PAIR_WT_PR_PENALTY", "", 1.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_PAIR_WT_PR_PENALTY", pairWtPrimerPenalty);
        DoubleOption pairWtIOPenalty = addDoubleOption("PRIMER_PAIR_WT_IO_PENALTY", "", 0.0, 0.0, Double.MAX_VALUE);
        objectivePrimerOptions.put("PRIMER_PAIR_WT_IO_PENALTY", pairWtIOPenalty);
        // Every map value is a DoubleOption, so the array conversion holds.
        for(DoubleOption option : objectivePrimerOptions.values().toArray(new DoubleOption[]{})) {
            option.setDescription(OptionHelp.getDescription(option.getName()));
        }
    }

    /**
     * Penalty weights for the probe; only temperature and size default to 1.0.
     */
    private void loadAdvancedProbeOptions() {
        DoubleOption ioWtTmLT = addDoubleOption("PRIMER_IO_WT_TM_LT", "", 1.0, 0.0, Double.MAX_VALUE);
        objectiveProbeOptions.put("PRIMER_IO_WT_TM_LT", ioWtTmLT);
        DoubleOption ioWtTmGT = addDoubleOption("PRIMER_IO_WT_TM_GT", "", 1.0, 0.0, Double.MAX_VALUE);
        objectiveProbeOptions.put("PRIMER_IO_WT_TM_GT", ioWtTmGT);
        DoubleOption ioWTSizeLT = addDoubleOption("PRIMER_IO_WT_SIZE_LT", "", 1.0, 0.0, Double.MAX_VALUE);
        objectiveProbeOptions.put("PRIMER_IO_WT_SIZE_LT", ioWTSizeLT);
        DoubleOption ioWTSizeGT = addDoubleOption("PRIMER_IO_WT_SIZE_GT", "", 1.0, 0.0, Double.MAX_VALUE);
        objectiveProbeOptions.put("PRIMER_IO_WT_SIZE_GT", ioWTSizeGT);
        DoubleOption ioWtGCLT = addDoubleOption("PRIMER_IO_WT_GC_PERCENT_LT", "", 0.0, 0.0, 100.0);
        objectiveProbeOptions.put("PRIMER_IO_WT_GC_PERCENT_LT", ioWtGCLT);
        DoubleOption ioWtGCGT = addDoubleOption("PRIMER_IO_WT_GC_PERCENT_GT", "", 0.0, 0.0, 100.0);
        objectiveProbeOptions.put("PRIMER_IO_WT_GC_PERCENT_GT", ioWtGCGT);
        DoubleOption ioWTSelfCompl = addDoubleOption("PRIMER_IO_WT_COMPL_ANY", "", 0.0, 0.0, Double.MAX_VALUE);
        objectiveProbeOptions.put("PRIMER_IO_WT_COMPL_ANY", ioWTSelfCompl);

        for(DoubleOption option : objectiveProbeOptions.values().toArray(new DoubleOption[]{})) {
            option.setDescription(OptionHelp.getDescription(option.getName()));
        }
    }

    /**
     * Task state sits in string options so toString can emit it. DO_LEFT and DO_RIGHT default to
     * "1", meaning both primers are picked.
     */
    private void loadTaskInputOptions() {

        // Default action is picking a PCR primer pair, matching the default pair radio choice.
        addStringOption(ACTION_KEY, "", ACTION_PRIMERS);
        //next tasks options are set depending on the task selected
        addStringOption(DO_LEFT, "", "1");
        addStringOption(DO_RIGHT, "", "1");
        addStringOption(LEFT_INPUT, "", "");
        addStringOption(RIGHT_INPUT, "", "");
        addStringOption(PROBE_INPUT, "", "");
        addBooleanOption( TEST_ALL_PRIMERS, "Test All Selected Primers", false);
        OptionValue single = new OptionValue(SINGLE,SINGLE);
        OptionValue pair = new OptionValue(PAIR,PAIR);
        OptionValue pairProbe = new OptionValue(PAIR_WITH_PROBE, PAIR_WITH_PROBE);
        designNewTasks = addRadioOption(DESIGN_NEW, "", new OptionValue[]{single, pair, pairProbe}, pair, Alignment.VERTICAL_ALIGN);
        // Keeps ACTION_KEY in step with the design radio; choosing a single primer leaves the key
        // as it was.
        designNewTasks.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(designingPair()) {
                    setValue(ACTION_KEY, ACTION_PRIMERS);
                } else if(designNewTasks.getValue().toString().equals(PAIR_WITH_PROBE)) {
                    setValue(ACTION_KEY, ACTION_PRIMERS_AND_PROBES);
                }
            }
        });
        OptionValue pairPartner = new OptionValue(PARTNER,PARTNER);
        OptionValue probe = new OptionValue(PROBE, PROBE);
        useExistingTasks = addRadioOption(USE_EXISTING, "", new OptionValue[]{pairPartner, probe}, pairPartner, Alignment.VERTICAL_ALIGN);
        // Matching an existing primer maps to primer picking, and designing a probe maps to the
        // combined primers-and-probe action.
        useExistingTasks.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(useExistingTasks.getValue().toString().equals(PARTNER)) {
                    setValue(ACTION_KEY, ACTION_PRIMERS);
                } else if(useExistingTasks.getValue().toString().equals(PROBE)) {
                    setValue(ACTION_KEY, ACTION_PRIMERS_AND_PROBES);
                }
            }
        });
        OptionValue normalTest = new OptionValue(NORMAL_TEST, NORMAL_TEST);
        OptionValue testAllPairs = new OptionValue(TEST_ALL, TEST_ALL);
        testTasks = addRadioOption(TEST, "", new OptionValue[]{normalTest, testAllPairs},normalTest, Alignment.VERTICAL_ALIGN);
        // TEST_ALL_PRIMERS mirrors whether the test radio is on test-all; run once so both agree
        // from the start.
        final SimpleListener testTasksListener = new SimpleListener() {
            public void objectChanged() {
                setValue(TEST_ALL_PRIMERS, getValueAsString(TEST).equals(TEST_ALL));
            }
        };
        testTasks.addChangeListener(testTasksListener);
        testTasksListener.objectChanged();
        // Disabling the count in testing makes usingNumPrimers false.
        outputCountOption.setEnabled(!testing);

    }

    /**
     * Also true before the radio group exists.
     */
    private boolean designingPair(){
        return designNewTasks == null || designNewTasks.getValue().toString().equals(PAIR);
    }

    /**
     * Bounds come from maxAllowedToIndex, so it must already hold the shortest template length.
     * With a shortest template of 600, the included and target maximums default to 600.
     */
    private void loadRegionsInputOptions() {
        IntegerOption include_from = addIntegerOption(INCLUDE + FROM, "Included region minimum", 1, 1, maxAllowedToIndex);
        IntegerOption include_to = addIntegerOption(INCLUDE + TO, "Included region maximum", maxAllowedToIndex, 1, maxAllowedToIndex);
        include_from.setDescription(OptionHelp.getDescription(include_from.getName()));
        include_to.setDescription(OptionHelp.getDescription(include_to.getName()));
        regionsInputOptions.put(include_from.getName(), include_from);
        regionsInputOptions.put(include_to.getName(), include_to);
        // Included and target pairs join the min/max check only for linear templates; the product
        // size pair is always checked.
        if(!workingWithCircular)minMaxOptOptions.add(new Option[]{include_from, include_to});

        IntegerOption target_from = addIntegerOption(TARGET + FROM, "Target region minimum", 1, 1, maxAllowedToIndex);
        IntegerOption target_to = addIntegerOption(TARGET + TO, "Target region maximum", maxAllowedToIndex, 1, maxAllowedToIndex);
        target_from.setDescription(OptionHelp.getDescription(target_from.getName()));
        target_to.setDescription(OptionHelp.getDescription(target_to.getName()));
        regionsInputOptions.put(target_from.getName(), target_from);
        regionsInputOptions.put(target_to.getName(), target_to);
        if(!workingWithCircular)minMaxOptOptions.add(new Option[]{target_from, target_to});

        addStringOption(EXCLUDE, "Excluded Regions", "", null).setVisible(false);

        //define product size range
        int min_size = 100;
        int max_size = 1000;
        // Product size defaults to 100-1000, clipped to the shortest template: 600 gives 100-600.
        if(min_size > maxAllowedToIndex) {
            min_size = maxAllowedToIndex;
        }
        if(max_size > maxAllowedToIndex) {
            max_size = maxAllowedToIndex;
        }
        IntegerOption product_from = addIntegerOption(PRODUCT_SIZE + FROM, "Product size minimum", min_size, 1, maxAllowedToIndex);
        IntegerOption product_to = addIntegerOption(PRODUCT_SIZE + TO, "Product size maximum", max_size, 1, maxAllowedToIndex);
        product_from.setDescription(OptionHelp.getDescription(product_from.getName()));
        product_to.setDescription(OptionHelp.getDescription(product_to.getName()));
        regionsInputOptions.put(product_from.getName(), product_from);
        regionsInputOptions.put(product_to.getName(), product_to);
        minMaxOptOptions.add(new Option[]{product_from, product_to});

        // Optimal product size starts at 1 and is written only when its checkbox is ticked.
        IntegerOption optimal_product = addIntegerOption(OPTIMAL_PRODUCT_SIZE, "", 1, 1, maxAllowedToIndex);
        optimal_product.setDescription(OptionHelp.getDescription(OPTIMAL_PRODUCT_SIZE));
        regionsInputOptions.put(optimal_product.getName(), optimal_product);
        // Defaults to five results per run, with no upper limit.
        outputCountOption = addIntegerOption(PRIMER_COUNT, "", 5, 1, Integer.MAX_VALUE);
        outputCountOption.setDescription(OptionHelp.getDescription(PRIMER_COUNT));
        regionsInputOptions.put(outputCountOption.getName(), outputCountOption);

        /**
         * define enable check boxes
         */
        BooleanOption includeEnable = addBooleanOption(INCLUDE + ENABLE, "Included Region:", false);
        includeEnable.setDescription("Tick to enable the ability to specify a range that your primers must be inside");
        regionsInputOptions.put(includeEnable.getName(), includeEnable);
        // Each checkbox enables its range options only while ticked; product size starts ticked,
        // and the included, target and optimal size start unticked.
        includeEnable.addDependent(include_from, true);
        includeEnable.addDependent(include_to, true);
        targetEnable = addBooleanOption(TARGET + ENABLE, "Target Region:", false);
        targetEnable.setDescription("Tick to enable the ability to specify a target range where your primers must surround");
        regionsInputOptions.put(targetEnable.getName(), targetEnable);
        targetEnable.addDependent(target_from, true);
        targetEnable.addDependent(target_to, true);
        BooleanOption productEnable = addBooleanOption(PRODUCT_SIZE + ENABLE, "Product Size Between:", true);
        productEnable.setDescription("Tick to enable the ability to specify the size of your product");
        regionsInputOptions.put(productEnable.getName(), productEnable);
        productEnable.addDependent(product_from, true);
        productEnable.addDependent(product_to, true);
        BooleanOption optimalProductEnable = addBooleanOption(OPTIMAL_PRODUCT_SIZE + ENABLE, "Optimal Product Size:", false);
        optimalProductEnable.setDescription("Tick to enable the ability to specify an optimal product size");
        regionsInputOptions.put(optimalProductEnable.getName(), optimalProductEnable);
        optimalProductEnable.addDependent(optimal_product, true);

        //option for testing checkbox
        addBooleanOption(TEST_PAIR, "Test the two selected primers against each other", false);
    }

    /**
     * Store the forward primer, reverse primer and probe documents chosen by callers; the class
     * only keeps and returns them.
     */
    public void setForwardPrimerDoc(PrimerTemplate forwardPrimerDoc) {
        this.forwardPrimerDoc = forwardPrimerDoc;
    }
    public void setReversePrimerDoc(PrimerTemplate reversePrimerDoc) {
        this.reversePrimerDoc = reversePrimerDoc;
    }
    public void setProbeDoc(PrimerTemplate probeDoc) {
        this.probeDoc = probeDoc;
    }
    public PrimerTemplate getForwardPrimerDoc() {
        return forwardPrimerDoc;
    }
    public PrimerTemplate getReversePrimerDoc() {
        return reversePrimerDoc;
    }
    public PrimerTemplate getProbeDoc() {
        return probeDoc;
    }

    /**
     * Value from loadAllOptions, or from the latest setMaximumIndex call.
     */
    public int getMaxAllowedToIndex() {
        return maxAllowedToIndex;
    }

    /**
     * 1 while degeneracy is unticked, which gives zero ambiguous bases in the Primer3 input.
     */
    public int getMaxDegeneracy() {
        if((Boolean)getValue(DEGENERACY + ENABLE)) {
            return Integer.parseInt(getValueAsString(DEGENERACY));
        }
        return 1;
    }

    public boolean isTargetSelected() {
        return isTargetSelected;
    }

    /**
     * True only in testing with the test-all radio choice selected.
     */
    public boolean isTestingAllPrimers() {
        return testing && getValueAsString(TEST).equals(TEST_ALL);
    }

    /**
     * False in testing, because the count option is disabled at load.
     */
    public boolean usingNumPrimers() {
        return outputCountOption.isEnabled();
    }

    /**
     * Read by createPanel when it builds TaskInput, so it must be called first.
     */
    public void onAlignment() {
        onAlignments = true;
    }

    public Class getPreferenceClass() {
        return preferenceClass;
    }

    /**
     * Selection residues are zero-based and region options one-based, hence the +1. The region is
     * refilled only when the selection differs from the stored one, so reopening with the same
     * selection keeps the user's edits.
     */
    private void setRegionOptionsUsingSelectionRange() {
        if (selectionRange != null && !selectionRange.toString().equals(getValueAsString(PREV_SELECTION))) {
            targetEnable.setValue(true);
            setValue(INCLUDE + FROM, selectionRange.getFirstSelectedResidue() + 1);
            setValue(TARGET + FROM, selectionRange.getFirstSelectedResidue() + 1);
            if (selectionRange.getLastSelectedResidue() > getMaxAllowedToIndex()) {
                // When the last residue lies beyond the bound, the bound is subtracted: bound 1000
                // and last residue 1049 give 50.
                setValue(INCLUDE + TO, selectionRange.getLastSelectedResidue() - getMaxAllowedToIndex() + 1);
                setValue(TARGET + TO, selectionRange.getLastSelectedResidue() - getMaxAllowedToIndex() + 1);
            } else {
                setValue(INCLUDE + TO, selectionRange.getLastSelectedResidue() + 1);
                setValue(TARGET + TO, selectionRange.getLastSelectedResidue() + 1);
            }

        } else if(selectionRange == null) {
            // With no selection, the target is unticked and a warning label is added; ticking or
            // unticking the target hides the label.
            targetEnable.setValue(false);
            warningOption = (LabelOption) addLabel("Target not specified. Primers will be designed anywhere in included region");
            warningOption.setIcon(IconUtilities.getIcons("warning16.png").getOriginalIcon());
            targetEnable.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    ((JLabel)warningOption.getComponent()).setVisible(false);
                }
            });
        }
        // Records the applied selection, or an empty string, for the comparison above.
        setValue(PREV_SELECTION, selectionRange != null ? selectionRange.toString() : "");
    }

    /**
     * Sets the enabled state on the component and then, depth first, on every descendant.
     */
    private static void enableRecursively(Component comp, boolean enabled) {
        comp.setEnabled(enabled);
        if(comp instanceof Container) {
            Component[] components = ((Container)comp).getComponents();
            for(Component c : components) {
                enableRecursively(c, enabled);
            }
        }
    }
    /**
     * Built in the constructor around saltConcOptions, which is assigned there after the action.
     */
    private Action saltConcentrationAction;
    private Options saltConcOptions;

    /**
     * Exposes the dialog action so a panel can offer the salt concentration settings.
     */
    public Action getSaltConcentrationAction(){
        return saltConcentrationAction;
    }
}
