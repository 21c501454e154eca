/*
 * Collects and checks the settings for designing or testing primers and probes on sequence
 * documents or on an alignment, turns them into the key=value text given to primer3, and reads
 * primer3's key=value output back into options. The constructor builds the options in a fixed
 * order: region options, then task options, then degeneracy options, then defaults, then the child
 * option groups and the document selections. The order matters because each step reads fields set
 * by an earlier one. createPanel and createAdvancedPanel build the UI, and verifyOptionsAreValid
 * checks that the values agree with each other. buildPrimer3Input writes one record per sequence.
 * loadOptionsFromText stores the results, which explainFor, countDesignedPrimers and
 * hasExplainOutput later look up by names they build.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.primerDesign.advancedinput.AdvancedPrimerInput;
import com.nordedex.plugins.primerDesign.advancedinput.AdvancedProbeInput;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Options panel for Primer Design
 */
public class Primer3Options extends Options {

    /**
     * Input documents. They set the sequence-length bounds and hold the primer annotations that
     * are offered as existing partners.
     */
    private List<DocumentWrapper> documents;
    private Class documentClass;
    /**
     * Length of the longest non-oligo input sequence, or of the longest aligned sequence. It is at
     * least 1 and is the upper bound of every region and product-size option.
     */
    private int maxSequenceLength;

    /**
     * Snapshot of the task input's non-target sequences, replaced on each successful validation
     * while the panel exists.
     */
    private List<DocumentWrapper> nonTargetDocuments;

    private DocumentWrapper leftPrimerDoc;
    private DocumentWrapper rightPrimerDoc;
    private DocumentWrapper probeDoc;
    /**
     * Residue range selected in the viewer, with 0-based residues, or null. applyPreviousSelection
     * copies it into the region and target options.
     */
    private final SequenceAnnotationGenerator.SelectionRange selectionRange;

    /**
     * Set once createPanel has run. Until then taskInput is null, and validation skips the
     * task-input checks.
     */
    private boolean panelCreated = false;
    /**
     * True when at least one input is not an oligo, or when designing on an alignment. Region
     * options, the advanced panel and the product-size and region keys in the primer3 input all
     * depend on it.
     */
    private boolean sequenceInput = false;
    private boolean onAlignment = false;

    private AnnotatedPluginDocument alignmentDocument;
    /**
     * True if any non-oligo input sequence is circular. In that case the included and target
     * ranges are not checked for from <= to, since they may wrap.
     */
    private boolean circular = false;

    private boolean testTask;
    private Options.IntegerOption primerNumReturn;
    private Options.BooleanOption targetEnable;
    private Options.BooleanOption inversePrimers;
    private Options.RadioOption useExistingRadio;
    private Options.RadioOption<Options.OptionValue> testRadio;

    private TaskInput taskInput;

    /**
     * Region-related options, handed to RegionsInput to lay out.
     */
    private HashMap<String, Options.Option> regionOptions = new HashMap<String, Options.Option>();
    /**
     * Options handed to AmbiguityPanel for the advanced panel. MAXIMUM_DEGENERACY is left out when
     * designing on an alignment.
     */
    private HashMap<String, Options.Option> advancedOptions = new HashMap<String, Options.Option>();

    /**
     * Pairs of {minimum, maximum} options. verifyOptionsAreValid rejects a pair whose minimum
     * exceeds its maximum, but only while the minimum option is enabled.
     */
    private ArrayList<Options.Option[]> rangeChecks = new ArrayList<Option[]>();

    private final AdvancedPrimerInput primerInput;
    private final AdvancedProbeInput probeInput;
    private Action tmSettingsAction;
    /**
     * Buttons shown inside the advanced input panels. They are not Options, so setEnabled has to
     * toggle them explicitly.
     */
    private List<AbstractButton> primerButtons = new ArrayList<AbstractButton>();
    private List<AbstractButton> probeButtons = new ArrayList<AbstractButton>();


    private DocumentSelectionOption partnerSelection;
    private DocumentSelectionOption forwardPrimerSelection;
    private DocumentSelectionOption reversePrimerSelection;
    private DocumentSelectionOption probeSelection;
    /**
     * The "search saved primers" radio value. Request checks compare testRadio's value to it by
     * identity.
     */
    private OptionValue savedPrimersValue;
    private DocumentSelectionOption primerSetSelection;
    private BooleanOption searchForwardOption;
    private BooleanOption searchReverseOption;
    private BooleanOption searchProbeOption;
    private BooleanOption pairsOnlyOption;
    private SaltConcentrationOptions saltOptions;
    private DesignOnAlignmentOptions alignmentOptions;
    private BooleanOption degeneracyEnable;
    private IntegerOption degeneracyOption;
    private BooleanOption dimerizationOption;

    /**
     * Design-task constructor with no selection range and no alignment.
     */
    public Primer3Options(Class documentClass, List<DocumentWrapper> documents) throws DocumentOperationException {
        this(documentClass, null, documents, false, null);
    }

    public Primer3Options(Class documentClass, SequenceAnnotationGenerator.SelectionRange selectionRange, List<DocumentWrapper> documents, boolean testTask) throws DocumentOperationException {
        this(documentClass, selectionRange, documents, testTask, null);
    }
    /**
     * Passing a non-null alignment switches to alignment mode. sequenceInput and circular must be
     * known before addOptions, because addRegionOptions reads circular.
     */
    public Primer3Options(Class documentClass, SequenceAnnotationGenerator.SelectionRange selectionRange, List<DocumentWrapper> documents, boolean testTask, AnnotatedPluginDocument alignment) throws DocumentOperationException {
        super(documentClass);
        this.testTask = testTask;
        this.documents = documents;
        this.documentClass = documentClass;
        this.selectionRange = selectionRange;
        onAlignment = alignment != null;
        this.alignmentDocument = alignment;

        for(DocumentWrapper documentRecord : documents) {
            // Only non-oligo documents count as sequence input and can make the run circular;
            // oligo inputs are skipped.
            if(!OligoSequenceDocument.class.isAssignableFrom(documentRecord.getSource().getDocumentClass())) {
                if(documentRecord.getSequenceDocument().isCircular()) {
                    circular = true;
                }
                sequenceInput = true;
            }
        }

        if(onAlignment) {
            sequenceInput = true;
        }

        // Opens the salt-concentration options in a dialog. If the user cancels, every value is
        // put back from the snapshot taken before the dialog opened. saltOptions is assigned later
        // in this constructor, which works because the action only runs after construction.
        tmSettingsAction = new AbstractAction("Tm Calculation Settings") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Map<String, Object> oldValues = new HashMap<String, Object>();
                for(Option option : saltOptions.getOptions()) {
                    oldValues.put(option.getName(), option.getValue());
                }
                boolean confirmed = Dialogs.showOptionsDialog(saltOptions, "Tm Calculation Settings", false);
                if(!confirmed) {
                    for(Map.Entry<String, Object> entry : oldValues.entrySet()) {
                        saltOptions.setValue(entry.getKey(), entry.getValue());
                    }
                }
            }
        };

        // Must run before everything below: it creates targetEnable, testRadio, savedPrimersValue
        // and primerNumReturn, which the following lines dereference.
        addOptions(onAlignment);

        if(onAlignment) {
            // The aligned sequence count is passed so the alignment options can be set up for this
            // alignment.
            DesignOnAlignmentOptions alignmentOptions = new DesignOnAlignmentOptions(alignment, ((SequenceAlignmentDocument)this.alignmentDocument.getDocument()).getNumberOfSequences(), this);
            this.alignmentOptions = alignmentOptions;
            addChildOptions("consensus", null, null, alignmentOptions);
        }

        ObjectivePrimerInput objectivePrimerIO = new ObjectivePrimerInput();
        addChildOptions("primerPenaltyWeights", null, null, objectivePrimerIO);

        ObjectiveProbeInput objectiveProbeIO = new ObjectiveProbeInput();
        addChildOptions("probePenaltyWeights", null, null, objectiveProbeIO);

        // The Tm button is created only after tmSettingsAction is assigned above. Otherwise
        // getTmSettingsAction would return null.
        primerButtons.add(new ObjectiveButton("Primer", objectivePrimerIO));
        primerButtons.add(new JButton(getTmSettingsAction()));
        primerInput = new AdvancedPrimerInput(this, primerButtons, isTestTask());
        addChildOptions("primerAdvanced", null, null, primerInput);
        probeButtons.add(new ObjectiveButton("DNA Probe", objectiveProbeIO));
        probeButtons.add(new JButton(getTmSettingsAction()));
        probeInput = new AdvancedProbeInput(probeButtons, isTestTask());
        addChildOptions("probeAdvanced", null, null, probeInput);
        // The "inside target" advanced option is enabled only while a target region is enabled.
        targetEnable.addDependent(primerInput.getInsideTargetOption(),true);
        saltOptions = new SaltConcentrationOptions(documentClass);
        addChildOptions("saltConcentration", "", null, saltOptions);
        // The selections must exist before the search options below, since they use
        // savedPrimersValue, set during addOptions.
        createPartnerSelections(documents);
        searchForwardOption = addBooleanOption("searchForLeftInSet", "Search for Forward", true);
        // Each search checkbox is enabled only while the test radio is on "search saved primers".
        testRadio.addDependent(savedPrimersValue, searchForwardOption, false);
        searchReverseOption = addBooleanOption("searchForRightInSet", "Search for Reverse", false);
        testRadio.addDependent(savedPrimersValue, searchReverseOption, false);
        searchProbeOption = addBooleanOption("searchForProbeInSet", "Search for Probe", false);
        testRadio.addDependent(savedPrimersValue, searchProbeOption, false);
        pairsOnlyOption = addBooleanOption("testPrimersAsPairs", "Pairs Only", true);
        testRadio.addDependent(savedPrimersValue, pairsOnlyOption, false);
        pairsOnlyOption.setDescription("<html>Only find valid pairs of primers (with matching probe if selected).<br>If not selected, find all individual primers/probes that match.</html>");
        // When disabled, "Pairs Only" reads as false, so individual matches are searched.
        pairsOnlyOption.setDisabledValue(false);
        SimpleListener updatePairsOnlyEnabled = new SimpleListener() {
            public void objectChanged() {
                updatePairsOnlyEnabled();
            }
        };
        searchForwardOption.addChangeListener(updatePairsOnlyEnabled);
        searchReverseOption.addChangeListener(updatePairsOnlyEnabled);
        // Called once so the initial enabled state matches the default checkbox values.
        updatePairsOnlyEnabled.objectChanged();
    }

    /**
     * "Pairs Only" makes sense only when both forward and reverse primers are searched. For
     * example, with only forward ticked it is disabled.
     */
    private void updatePairsOnlyEnabled() {
        boolean enabled = (Boolean)searchForwardOption.getValue() && (Boolean)searchReverseOption.getValue();
        pairsOnlyOption.setEnabled(enabled);
    }

    SaltConcentrationOptions getSaltOptions() {
        return saltOptions;
    }

    boolean isOnAlignment() {
        return onAlignment;
    }

    /**
     * Throws IllegalStateException when not in alignment mode, since alignmentOptions is created
     * only then.
     */
    DesignOnAlignmentOptions getAlignmentOptions() throws DocumentOperationException {
        if (alignmentOptions == null) {
            throw new IllegalStateException("This method should only be called when designing primers on an alignment");
        }
        return alignmentOptions;
    }

    /**
     * In a test task, the forward primer counts as requested in two cases: when searching saved
     * primers with "Search for Forward" ticked, or, for the other test mode, when DO_LEFT_PRIMER
     * is ticked or forward text has been typed. A design task reads DO_LEFT_PRIMER only. && binds
     * tighter than ||, so the two test cases are alternatives.
     */
    public boolean isLeftPrimerRequested() {
        if(isTestTask()) {
            return testRadio.getValue() == savedPrimersValue && (Boolean)searchForwardOption.getValue()
                    || testRadio.getValue() != savedPrimersValue && ((Boolean) getValue("DO_LEFT_PRIMER") || !getValue("PRIMER_LEFT_INPUT").equals(""));
        }
        else { // design
            return (Boolean) getValue("DO_LEFT_PRIMER");
        }
    }

    /**
     * Same rule as isLeftPrimerRequested, applied to the reverse primer's search option,
     * DO_RIGHT_PRIMER and PRIMER_RIGHT_INPUT.
     */
    public boolean isRightPrimerRequested() {
        if(isTestTask()) {
            return testRadio.getValue() == savedPrimersValue && (Boolean)searchReverseOption.getValue()
                    || testRadio.getValue() != savedPrimersValue && ((Boolean) getValue("DO_RIGHT_PRIMER") || !getValue("PRIMER_RIGHT_INPUT").equals(""));
        }
        else { // design
            return (Boolean) getValue("DO_RIGHT_PRIMER");
        }
    }

    /**
     * Same rule as isLeftPrimerRequested, applied to the probe's search option, DO_PROBE and
     * PRIMER_INTERNAL_OLIGO_INPUT.
     */
    public boolean isProbeRequested() {
        if(isTestTask()) {
            return testRadio.getValue() == savedPrimersValue && (Boolean)searchProbeOption.getValue()
                    || testRadio.getValue() != savedPrimersValue && ((Boolean) getValue("DO_PROBE") || !getValue("PRIMER_INTERNAL_OLIGO_INPUT").equals(""));
        }
        else { // design
            return (Boolean) getValue("DO_PROBE");
        }
    }

    /**
     * @return true if the left or right primer inputs have been entered (not used when testing selected sequences)
     */
    public boolean hasTypedPrimerInput() {
        // Each input is checked for null before its length. In a test task the result is always
        // false.
        return !isTestTask() && (getValueAsString("PRIMER_LEFT_INPUT") != null && getValueAsString("PRIMER_LEFT_INPUT").length() > 0
                                || getValueAsString("PRIMER_RIGHT_INPUT") != null && getValueAsString("PRIMER_RIGHT_INPUT").length() > 0);
    }

    /**
     * Builds the four partner selections from one shared list of primer annotations extracted from
     * the inputs. The primer-set selection starts with no documents, and when nothing is selected
     * in it, all of its documents count as selected.
     */
    private void createPartnerSelections(List<DocumentWrapper> documents) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documentCollection = new ArrayList<AnnotatedPluginDocument>();
        documentCollection.addAll(collectPrimerDocuments(documents));

        partnerSelection = addPrimerSelectionOption(
                                "possiblePartners",
                                "Existing:",
                                DocumentSelectionOption.FolderOrDocuments.EMPTY,
                                false,
                                documentCollection
        );
        forwardPrimerSelection = addPrimerSelectionOption(
                                "leftPrimers",
                                "Forward Primer:",
                                DocumentSelectionOption.FolderOrDocuments.EMPTY,
                                false,
                                documentCollection
        );
        reversePrimerSelection = addPrimerSelectionOption(
                                "rightPrimers",
                                "Reverse Primer:",
                                DocumentSelectionOption.FolderOrDocuments.EMPTY,
                                false,
                                documentCollection
        );
        probeSelection = addPrimerSelectionOption(
                              "existingProbes",
                              "DNA Probe:",
                            DocumentSelectionOption.FolderOrDocuments.EMPTY,
                            false,
                            documentCollection
        );
        primerSetSelection = addPrimerSelectionOption(
                "primerSet",
                "Select set of primers for testing:",
                DocumentSelectionOption.FolderOrDocuments.EMPTY,
                true,
                Collections.<AnnotatedPluginDocument>emptyList()
        );
        primerSetSelection.setAllDocumentsUsedWhenNothingSelected(true);
    }


    /**
     * Looks at all the documents passed in and finds all annotations that are of the type 'primer_bind' or
     * 'primer_bind_reverse'. Creates a new AnnotatedPluginDocument for each and adds it to the list of primers.
     * @param possiblePartners documents to search over
     * @return A list of documents representing the primer annotations found on a document in possiblePartners
     */
    private List<AnnotatedPluginDocument> collectPrimerDocuments(List<DocumentWrapper> possiblePartners) {
        // Annotations with no intervals are skipped, since there would be nothing to extract. Each
        // extracted primer is named from its annotation and its source, for example "P1 from
        // Seq1".
        List<AnnotatedPluginDocument> primers = new NullIgnoringList<AnnotatedPluginDocument>();
        for(DocumentWrapper partner : possiblePartners) {
            List<SequenceAnnotation> annotations = partner.getAnnotations();
            for(SequenceAnnotation annotation : annotations) {
                if(annotation.getIntervals().isEmpty()) {
                    continue;
                }
                if(annotation.getType().equals("primer_bind") || annotation.getType().equals("primer_bind_reverse")) {
                    AnnotatedPluginDocument primer = DocumentUtilities.createAnnotatedPluginDocument(
                            SequenceExtractionUtilities.extractIntervals(
                                    partner.getSequenceDocument(),
                                    annotation.getIntervals().toArray(new SequenceAnnotationInterval[annotation.getIntervals().size()])));
                    primer.setName(annotation.getName() + " from " + partner.getName());
                    primers.add(primer);
                }
            }
        }
        return primers;
    }

    public boolean isTestTask() {
        return testTask;
    }

    /**
     * The order is required: maxSequenceLength must be computed before addRegionOptions uses it as
     * a bound, and primerNumReturn (region options) must exist before addPrimerTaskOptions enables
     * or disables it.
     */
    private void addOptions(boolean onAlignment) {
        addStringOption("PREVIOUS_SELECTION", "", "");
        updateMaxSequenceLength();
        addRegionOptions();
        addPrimerTaskOptions();
        addDegeneracyAndMismatchOptions(onAlignment);
        addPrimerDefaults();
    }

    /**
     * Returns null when the settings are consistent. Otherwise returns the first error message,
     * with the checks run in the order below. The task-input checks run only after the panel
     * exists; they can throw InvalidInputException, and that message is returned.
     */
    public String verifyOptionsAreValid(){
        if(panelCreated){
            try {
                taskInput.setActionKeyAndSaveTab(this);
                refreshNonTargetSequences();
            } catch(InvalidInputException e) {
                return e.getMessage();
            } catch (DocumentOperationException e) {
                return e.getMessage();
            }
        }
        // Rejects a probe with exactly one primer. The XOR is true when just one of left and right
        // is requested, for example a probe with the forward primer only.
        if (isProbeRequested() && isRightPrimerRequested() ^ isLeftPrimerRequested()) {
            return "Cannot select a probe and a single primer.  " +
                    "Either select a single primer or a pair with a probe.";
        }
        if (!isLeftPrimerRequested() && !isRightPrimerRequested() && !isProbeRequested()) {
            return "You must select at least one of left primer, right primer or probe.";
        }
        // Recomputed here because the input documents' lengths may have changed since
        // construction.
        updateMaxSequenceLength();

        // Region and target values are parsed even when their checkboxes are off. Each check below
        // tests the enable flags itself.
        int regionFrom = Integer.parseInt(getValueAsString("INCLUDED_REGION_FROM"));
        int targetFrom = Integer.parseInt(getValueAsString("TARGET_FROM"));
        int productSizeFrom = Integer.parseInt(getValueAsString("PRIMER_PRODUCT_SIZE_RANGE_FROM"));

        int regionTo = Integer.parseInt(getValueAsString("INCLUDED_REGION_TO"));
        int targetTo = Integer.parseInt(getValueAsString("TARGET_TO"));
        int productSizeTo = Integer.parseInt(getValueAsString("PRIMER_PRODUCT_SIZE_RANGE_TO"));

        // Applies only when both the included region and the target are enabled, and primers are
        // not allowed inside the target. For example, region 1–500 with target 1–500 is refused as
        // equal, and target 450–520 is refused as outside.
        boolean targetsConstrained = ((Boolean)getValue("INCLUDED_REGION_ENABLE")).booleanValue() && ((Boolean)getValue("TARGET_ENABLE")).booleanValue();
        boolean targetOutsideRegion = (targetFrom < regionFrom) || (targetTo > regionTo);
        boolean targetEqualsRegion = targetFrom == regionFrom && targetTo == regionTo;
        if (targetsConstrained && !(Boolean)primerInput.getInsideTargetOption().getValue() && (targetOutsideRegion || targetEqualsRegion)) {
            String otherAdvice = "\n\nPrimers are designed around the target, so you need to specify a target region that is within the" +
                    " bounds of the included region.\n\n" +
                    "Alternatively you can find an option to allow primers to be designed inside the target under \"More Options\".";
            if (targetEqualsRegion)
                return "The specified \"Target Region\" is the same as the \"Included Region\"." + otherAdvice;
            return "The specified \"Target Region\" is outside the \"Included Region\"." + otherAdvice;
        }        

        // The target must fit inside the largest product. For example, target 101–300 is 200
        // bases, so a maximum product size of 150 is refused.
        if ((Boolean)getValue("TARGET_ENABLE") && (Boolean)getValue("PRIMER_PRODUCT_SIZE_RANGE_ENABLE") && productSizeTo < ((targetTo - targetFrom) + 1)) {
            return "The specified maximum product size is less than the length of the target region. Primers will not be " +
                    "able to surround the target.";
        }

        // The smallest product must fit inside the included region. For example, region 1–100
        // allows at most 100 bases, so a minimum product size of 120 is refused.
        if ((Boolean)getValue("INCLUDED_REGION_ENABLE") && (Boolean)getValue("PRIMER_PRODUCT_SIZE_RANGE_ENABLE") && productSizeFrom > ((regionTo - regionFrom) + 1)) {
            return "The specified minimum product size is greater than the length of the included region. " +
                    "No acceptable primer pairs can be found.";
        }

        // Only in design. A product shorter than the longest allowed primer is rejected.
        if(!testTask && (Boolean)getValue("PRIMER_PRODUCT_SIZE_RANGE_ENABLE")) {
            if(productSizeFrom < ((Integer)primerInput.getMaxPrimerSize())) {
                return "The minimum product size is less than the maximum primer size.  No acceptable primers can be found.";
            }
        }
        String primerErrorMessage = primerInput.verifyOptionsAreValid();
        if (primerErrorMessage != null) {
            return primerErrorMessage;
        }

        String probeErrorMessage = probeInput.verifyOptionsAreValid();
        if (probeErrorMessage != null) {
            return probeErrorMessage;
        }

        // Values are compared as doubles via toString, so integer and decimal options share one
        // check. The first failing pair names both labels.
        for (Option[] rangeCheck : rangeChecks){
            if(rangeCheck[0].isEnabled()){
                if(Double.parseDouble(rangeCheck[0].getValue().toString()) > Double.parseDouble(rangeCheck[1].getValue().toString())){
                    return rangeCheck[0].getLabel()+" is greater than "+rangeCheck[1].getLabel();
                }
            }
        }

        return null;
    }

    /**
     * Starts at 1 so that, with only oligo inputs, the option bounds built from it stay valid
     * (1..1) rather than 0. In alignment mode the aligned sequences are measured instead of the
     * input documents.
     */
    public void updateMaxSequenceLength() {
        //Set max sequence length
        maxSequenceLength = 1;

        if(isOnAlignment()) {
            List<SequenceDocument> sequences = ((SequenceAlignmentDocument)alignmentDocument.getDocumentOrCrash()).getSequences();
            for(SequenceDocument sequence : sequences) {
                maxSequenceLength = Math.max(maxSequenceLength, sequence.getSequenceLength());
            }
        } else {
            for(DocumentWrapper document: documents){
                if(OligoSequenceDocument.class.isAssignableFrom(document.getSource().getDocumentClass())) {
                    continue;
                }
                maxSequenceLength = Math.max(maxSequenceLength, document.getSequenceLength());
            }
        }
    }

    @Override
    protected JPanel createPanel() {
        // Runs before the UI is built so that a new viewer selection is loaded into the region and
        // target values the panel will show.
        applyPreviousSelection();
        this.panelCreated = true;

        OptionsPanel basicOptionsPanel = new OptionsPanel(true, false);
        basicOptionsPanel.setLayout(new BorderLayout());

        //task input
        taskInput = new TaskInput(this, useExistingRadio, testRadio, partnerSelection, forwardPrimerSelection, reversePrimerSelection, probeSelection, primerSetSelection, Arrays.<BooleanOption>asList(searchForwardOption, searchReverseOption, searchProbeOption), pairsOnlyOption);
        //region input
        OptionsPanel regionInput;
        // Region controls are shown only for sequence input. With only oligos an empty panel takes
        // their place.
        if(sequenceInput) {
            regionInput = new RegionsInput(this, regionOptions);

            // In a test task, region options follow the task mode. The listener runs once now and
            // then on every task change.
            if(testTask) {
                SimpleListener changeRegions = new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        ((RegionsInput)regionInput).taskChanged(taskInput.isSingle());
                    }
                };
                taskInput.actionChangedListeners.add(changeRegions);
                changeRegions.objectChanged();
            }
        } else {
            regionInput = new OptionsPanel();
        }


        basicOptionsPanel.add(taskInput, BorderLayout.NORTH);
        basicOptionsPanel.add(regionInput, BorderLayout.CENTER);

        // alignmentOptions is non-null only in alignment mode.
        if(alignmentOptions != null) { // Design on alignment
            JPanel alignmentOptionsPanel = alignmentOptions.getPanel();
            alignmentOptionsPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
            basicOptionsPanel.add(alignmentOptionsPanel, BorderLayout.SOUTH);
        }
       
        return basicOptionsPanel;
    }

    /**
     * Returns null when only oligos are input. If the basic panel has not been built yet
     * (taskInput is null), only the primer options are shown, without tabs or task-driven
     * listeners.
     */
    protected JPanel createAdvancedPanel() {
        if(!sequenceInput) { 
            return null;
        }
        if(taskInput != null) {
            final JTabbedPane ioTabs = new JTabbedPane();
            ioTabs.add("Primer", primerInput.getPanel());
            ioTabs.add("DNA Probe", probeInput.getPanel());

            JPanel advancedOptionsPanel = new JPanel(new BorderLayout());
            AmbiguityPanel ambiguityInput = new AmbiguityPanel(this, advancedOptions);
            OptionsPanel advancedOptionsInnerPanel = new OptionsPanel();
            advancedOptionsInnerPanel.addDividerWithLabel("Advanced Options");

            advancedOptionsPanel.add(advancedOptionsInnerPanel, BorderLayout.NORTH);
            advancedOptionsPanel.add(ambiguityInput, BorderLayout.CENTER);
            advancedOptionsPanel.add(ioTabs, BorderLayout.SOUTH);
            advancedOptionsPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
            
            // Enables each tab for its task. If the selected tab becomes disabled, it switches to
            // the other tab. If that tab is disabled too, its content is hidden, so neither tab
            // shows usable controls when both are disabled.
            SimpleListener updateTabEnabled = new SimpleListener() {
                @Override
                public void objectChanged() {
                    ioTabs.setEnabledAt(0, taskInput.isPrimerDesign());
                    ioTabs.setEnabledAt(1, taskInput.isProbeDesign());

                    //Set appropriate tab selected
                    int selectedTab = ioTabs.getSelectedIndex();
                    if(!ioTabs.isEnabledAt(selectedTab)) {
                        ioTabs.setSelectedIndex(selectedTab == 0 ? 1 : 0);
                    }

                    //Hide the selected tab's content if it is disabled
                    int newSelectedIndex = ioTabs.getSelectedIndex();
                    if(!ioTabs.isEnabledAt(newSelectedIndex)) {
                        ioTabs.getComponentAt(newSelectedIndex).setVisible(false);
                    } else {
                        ioTabs.getComponentAt(newSelectedIndex).setVisible(true);
                    }
                }
            };
            taskInput.actionChangedListeners.add(updateTabEnabled);
            updateTabEnabled.objectChanged();

            // Inverse PCR is offered only in design, so the task input follows that checkbox
            // there. It is synced once immediately.
            if(!testTask) {
                inversePrimers.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        taskInput.inverseToggled((Boolean)inversePrimers.getValue());
                    }
                });
                taskInput.inverseToggled((Boolean)inversePrimers.getValue());
            }
            JPanel scrollPanel = new JPanel(new BorderLayout());
            // Vertical scrolling only, so the tabbed panels wrap to the dialog width.
            JScrollPane scrollPane = new JScrollPane(advancedOptionsPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBorder(null);
            scrollPanel.add(scrollPane, BorderLayout.CENTER);
            return scrollPanel;
        }
        else {
            //advanced primer options
            OptionsPanel advancedOptionsPanel = new OptionsPanel(true, false);
            advancedOptionsPanel.addDividerWithLabel("Primer Options");
            advancedOptionsPanel.addSpanningComponent(primerInput.getPanel());
            return advancedOptionsPanel;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The objective and Tm buttons sit outside the option model, so they are toggled along
        // with the options.
        super.setEnabled(enabled);
        for(AbstractButton button : primerButtons) {
            button.setEnabled(enabled);
        }
        for(AbstractButton button : probeButtons) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Joins the explanation lines of the requested oligos, each followed by a newline. The pair
     * line is added only when both primers were requested, and empty explanations add nothing.
     */
    public String buildExplainSummary(boolean left, boolean right, boolean internalOligo){
        StringBuilder explainString = new StringBuilder();
        if(left){
            String explainForLeft = explainFor("_LEFT");
            if(explainForLeft.length() > 0){
                explainString.append(explainForLeft).append("\n");
            }
        }
        if(right){
            String explainForRight = explainFor("_RIGHT");
            if(explainForRight.length() > 0){
                explainString.append(explainForRight).append("\n");
            }
        }
        if(left && right){
            String explainForPair = explainFor("_PAIR");
            if(explainForPair.length() > 0){
                explainString.append(explainForPair).append("\n");
            }
        }
        if(internalOligo){
            String explainForInternalOligo = explainFor("_INTERNAL_OLIGO");
            if(explainForInternalOligo.length() > 0){
                explainString.append(explainForInternalOligo).append("\n");
            }
        }
        return explainString.toString();
    }

    /**
     * Reads PRIMER<suffix>_EXPLAIN and turns each reason count into a percentage of the
     * "considered" count. For "considered 200, low TM 3, ns 1, middle run 2, unknown 194" with
     * suffix _LEFT the result is "<i>Forward Primer: </i>low TM 2%, ns 1%, middle run 1%, unknown
     * 97%". Math.round rounds 1.5 and 0.5 up.
     */
    private String explainFor(String suffix) {
        //   PRIMER_LEFT_EXPLAIN=considered 200, low TM 3, ns 1, middle run 2, unknown 194
        String explainString = resolveOptionValue(suffix, "PRIMER&_EXPLAIN", 0);
        String[] lines = explainString.split(",");
        int numConsidered = -1;
        for(String line : lines) {
            if(line.startsWith("considered")) {
                numConsidered = parseExplainCount(line.trim());
                break;
            }
        }
        String preamble;
        if(suffix.equals("_LEFT")){
            preamble = "<i>Forward Primer: </i>";
        }
        else if(suffix.equals("_RIGHT")){
            preamble = "<i>Reverse Primer: </i>";
        }
        else if(suffix.equals("_INTERNAL_OLIGO")){
            preamble = "<i>DNA Probe: </i>";
        }
        else{
            preamble = "<i>Primer Pair: </i>";
        }
        StringBuilder results = new StringBuilder();
        results.append(preamble);
        // With no parseable "considered" count the raw text follows the preamble, or "" if there
        // is no text. With a count of 0, "None Considered" avoids dividing by zero.
        if(numConsidered == -1) {
            if(explainString.length() == 0) {
                return "";
            }
            return results.append(explainString).toString();
        } else if (numConsidered == 0) {
            return results.append("None Considered").toString();
        }

        boolean anyAdded = false;
        for(String line : lines) {
            line = line.trim();
            // "ok" entries are left out, since only rejection reasons are reported.
            if(line.startsWith("considered") || line.startsWith("ok")) {
                continue;
            }
            anyAdded = true;
            // The reason name is everything before the last space, so multi-word reasons such as
            // "middle run 2" keep their full name.
            String name = line.substring(0, line.lastIndexOf(" "));
            int count =  parseExplainCount(line);
            if(count == -1) {
                throw new RuntimeException("Invalid explain info: " + line);
            }
            if(name.equals("no target")) {
                name = "Doesn't surround target";
            }
            if(name.equals("too many Ns")) {
                if(onAlignment) {
                    name = "Not enough regions with adequate identity";
                } else {
                    name = "Degeneracy too high";
                }
            }
            double pc = ((double)count / numConsidered) * 100;
            String percentage = "" + Math.round(pc) + "%";
            results.append(name).append(" ").append(percentage);
            results.append(", ");
        }
        // If only "considered" and "ok" entries were present, the preamble alone is dropped and ""
        // is returned.
        if(!anyAdded) {
            return "";
        }
        String text = results.toString();
        // Removes the trailing ", " left by the last appended reason.
        return text.substring(0, text.length() - 2);

    }

    /**
     * Writes the primer3 input as KEY=VALUE lines: first taskType, then the global options, then,
     * for each non-empty sequence, a record that starts with SEQUENCE= and ends with a lone "="
     * line. Keys in nonStandardVariables are written only inside each sequence record, since their
     * region values depend on that sequence's length. Keys in ignoreVariables are never written.
     */
    public String buildPrimer3Input(List<CharSequence> seq) throws DocumentOperationException {
        ArrayList<String> nonStandardVariables = new ArrayList<String>();
        nonStandardVariables.add("TARGET_FROM");
        nonStandardVariables.add("TARGET_TO");
        nonStandardVariables.add("EXCLUDED_REGION");
        nonStandardVariables.add("INCLUDED_REGION_FROM");
        nonStandardVariables.add("INCLUDED_REGION_TO");
        nonStandardVariables.add("PRIMER_PRODUCT_SIZE_RANGE_FROM");
        nonStandardVariables.add("PRIMER_PRODUCT_SIZE_RANGE_TO");
        nonStandardVariables.add("PRIMER_INTERNAL_OLIGO_EXCLUDED_REGION");
        nonStandardVariables.add("PRIMER_LEFT_INPUT");
        nonStandardVariables.add("PRIMER_RIGHT_INPUT");
        nonStandardVariables.add("PRIMER_INTERNAL_OLIGO_INPUT");
        
        ArrayList<String> ignoreVariables = new ArrayList<String>();
        ignoreVariables.add("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES");
        ignoreVariables.add("MAXIMUM_DEGENERACY");
        ignoreVariables.add("DO_LEFT_PRIMER");
        ignoreVariables.add("DO_RIGHT_PRIMER");
        ignoreVariables.add("DO_PROBE");
        ignoreVariables.add("USE_EXISTING");
        ignoreVariables.add("Test specific primers against the selected sequences:");
        ignoreVariables.add("Test specific primers against the selected sequences:");
        ignoreVariables.add("TEST");
        ignoreVariables.add("PREVIOUS_SELECTION");
        ignoreVariables.add(partnerSelection.getName());
        ignoreVariables.add(forwardPrimerSelection.getName());
        ignoreVariables.add(reversePrimerSelection.getName());
        ignoreVariables.add(probeSelection.getName());
        ignoreVariables.add(primerSetSelection.getName());
        StringBuffer primer3Input = new StringBuffer();
        primer3Input.append("taskType").append("=").append(testTask ? "taskTest" : "taskDesign").append("\n");

        // In a test task, the typed oligos' lengths fix the size limits. For example, with forward
        // 20 and reverse 22 bases, the max and optimal sizes become 22, and the min becomes 20
        // when both are requested. A probe's min, max and optimal sizes all equal its length. This
        // runs on the Swing thread, and invokeAndWait blocks until it is done.
        if(isTestTask()) {
            //Set the primer and probe size limits from the lengths of the entered oligos
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        int maxOligoLength = Math.max(getValueAsString("PRIMER_LEFT_INPUT").length(), getValueAsString("PRIMER_RIGHT_INPUT").length());
                        primerInput.getOption("PRIMER_MAX_SIZE").setDisabledValue(maxOligoLength);
                        primerInput.getOption("PRIMER_OPT_SIZE").setValue(maxOligoLength);
                        if (isProbeRequested()) {
                            int oligoLength = getValueAsString("PRIMER_INTERNAL_OLIGO_INPUT").length();
                            probeInput.getOption("PRIMER_INTERNAL_OLIGO_MAX_SIZE").setDisabledValue(oligoLength);
                            probeInput.getOption("PRIMER_INTERNAL_OLIGO_MIN_SIZE").setDisabledValue(oligoLength);
                            probeInput.getOption("PRIMER_INTERNAL_OLIGO_OPT_SIZE").setValue(oligoLength);
                        }
                        if (((Boolean) getValue("DO_LEFT_PRIMER")) && (getValueAsString("PRIMER_LEFT_INPUT").length() < maxOligoLength)) {
                            maxOligoLength = getValueAsString("PRIMER_LEFT_INPUT").length();
                        }
                        if (((Boolean) getValue("DO_RIGHT_PRIMER")) && (getValueAsString("PRIMER_RIGHT_INPUT").length() < maxOligoLength)) {
                            maxOligoLength = getValueAsString("PRIMER_RIGHT_INPUT").length();
                        }
                        primerInput.getOption("PRIMER_MIN_SIZE").setDisabledValue(maxOligoLength);
                    }
                });
            } catch (InterruptedException e1) {
                throw new DocumentOperationException("Primer operation was interrupted", e1);
            } catch (InvocationTargetException e1) {
                throw new DocumentOperationException("Problem occurred while preparing to run primer3: " + e1.getMessage(), e1);
            }
        }
        // Lower bound for product sizes: the largest primer size, raised to the typed probe length
        // when a probe is requested.
        int largestProductLength = (Integer)primerInput.getValue("PRIMER_MAX_SIZE");

        if(isProbeRequested()){
            largestProductLength = Math.max(largestProductLength, getValueAsString("PRIMER_INTERNAL_OLIGO_INPUT").length());
        }
        //Primer3 set up - non list values
        List<Option> options = collectAllOptions();
        for (final Option option : options){
            // Options are written when enabled, or when visible in the advanced primer or probe
            // inputs even if disabled.
            if(!nonStandardVariables.contains(option.getName()) && !ignoreVariables.contains(option.getName())
                    && (option.isEnabled() || primerInput.getVisibleOptions().contains(option) || probeInput.getVisibleOptions().contains(option))){
                if (option instanceof IntegerOption || option instanceof DoubleOption){
                    // The optimal product size is written only for sequence input.
                    if(option.getName().equals("PRIMER_PRODUCT_OPT_SIZE")){
                        if(isSequenceInput()){
                            primer3Input.append(option.getName()).append("=")
                                .append(option.getValue()).append("\n");
                        }
                    } else if(option.getName().equals("PRIMER_NUM_RETURN")){
                        // When testing pass in a count of 1
                        if(!this.testTask && Double.parseDouble(option.getValue() + "") != 0) {
                            primer3Input.append(option.getName()).append("=").append(option.getValue()).append("\n");
                        } else if(this.testTask) {
                            primer3Input.append(option.getName()).append("=1\n");
                        }
                    }
                    else {
                        // Numeric options equal to 0 are not written at all.
                        if(Double.parseDouble(option.getValue()+"") != 0){
                            primer3Input.append(option.getName()).append("=").append(option.getValue()).append("\n");
                        }
                    }
                }
                else if (option instanceof StringOption && !option.getValue().equals("")){
                    primer3Input.append(option.getName()).append("=").append(option.getValue()).append("\n");
                }
                else if (option instanceof BooleanOption){
                    // Booleans are written as 1 or 0.
                    primer3Input.append(option.getName()).append("=").append((Boolean)((BooleanOption)option).getValue()?"1":"0").append("\n");
                }
            }
        }

        // Degeneracy is converted to an allowed count of N bases, using log base 2, truncated, and
        // capped at 150. For example, 16 gives 4, 10 gives 3, and 1 (degeneracy disabled) gives 0.
        int maxDegeneracy = Math.min(150,(int) (Math.log(getMaxDegeneracy()) / Math.log(2)));
        primer3Input.append("PRIMER_NUM_NS_ACCEPTED=").append(maxDegeneracy).append("\n");
        primer3Input.append("PRIMER_INTERNAL_OLIGO_NUM_NS=").append(maxDegeneracy).append("\n");

        //Primer3 set up - list values
        for (CharSequence sequence : seq){
            //Skip over sequences that are empty.
            if(sequence.toString().equals("")) {
                continue;
            }
            int sequenceLength = sequence.length();
            primer3Input.append("SEQUENCE=").append(sequence).append("\n");
            // With the product-size range disabled, the range spans from the lower bound to the
            // whole sequence. For example, a max primer size of 27 on an 800-base sequence gives
            // "27-800".
            if(!getOption("PRIMER_PRODUCT_SIZE_RANGE_FROM").isEnabled()){
                primer3Input.append("PRIMER_PRODUCT_SIZE_RANGE").append("=").append(largestProductLength).append("-").append(sequenceLength).append("\n");
            }
            // Only this object's own options are scanned here. The non-standard keys all live at
            // this level.
            for (final Option current : getOptions()){
                if(nonStandardVariables.contains(current.getName()) && current.isEnabled() && !ignoreVariables.contains(current.getName())){
                    if (current instanceof IntegerOption || current instanceof DoubleOption){
                        if(current.getName().equals("INCLUDED_REGION_FROM")){
                                if(isSequenceInput()){
                                    primer3Input.append("INCLUDED_REGION").append("=")
                                        .append(RegionFormatter.format("INCLUDED_REGION", this, sequenceLength)).append("\n");
                                }
                        } else if(current.getName().equals("TARGET_FROM")){
                                if(isSequenceInput()){
                                    primer3Input.append("TARGET").append("=")
                                        .append(RegionFormatter.format("TARGET", this, sequenceLength)).append("\n");
                                }
                        } else if(current.getName().equals("PRIMER_PRODUCT_SIZE_RANGE_FROM")){
                                if(isSequenceInput()){
                                    //make sure the minimum product size is at least the largest oligo size
                                    if((Integer)current.getValue() < largestProductLength){
                                        final int copyProductLength = largestProductLength; //final for use in inner class
                                        ThreadUtilities.invokeNowOrWait(new Runnable(){
                                            public void run(){
                                                current.setValue(copyProductLength);
                                            }
                                        });
                                    }
                                    primer3Input.append("PRIMER_PRODUCT_SIZE_RANGE").append("=")
                                        .append(RegionFormatter.format("PRIMER_PRODUCT_SIZE_RANGE", this, sequenceLength)).append("\n");

                                }
                        } else if(!current.getName().equals("INCLUDED_REGION_TO")
                                   && !current.getName().equals("TARGET_TO")
                                    && !current.getName().equals("PRIMER_PRODUCT_SIZE_RANGE_TO")){
                            if(Double.parseDouble(current.getValue()+"") != 0){
                                primer3Input.append(current.getName()).append("=").append(current.getValue()).append("\n");
                            }

                        }
                    } else if (current instanceof StringOption){
                        if(!current.getValue().equals("")){
                            primer3Input.append(current.getName()).append("=").append(current.getValue()).append("\n");
                        }
                    }
                }
            }
            // The lone "=" line ends this sequence's record.
            primer3Input.append("=\n");
        }
        return primer3Input.toString();
    }

    /**
     * @return A List that contains all the options of these options and, recursively, of their child options
     */
    private List<Option> collectAllOptions() {
        List<Option> all = new ArrayList<Option>();
        addOptionsRecursively(all, this);
        return all;
    }

    /**
     * Depth-first: the options of each group come before those of its children.
     */
    private static void addOptionsRecursively(List<Option> addTo, Options current) {
        addTo.addAll(current.getOptions());
        for (Options optionsChildOpt: current.getChildOptions().values())
            addOptionsRecursively(addTo, optionsChildOpt);
    }

    @Override
    public String toString(){
        // Writes only this level's options, with no child groups and no filtering, unlike
        // buildPrimer3Input.
        StringBuffer primer3Input = new StringBuffer();
        primer3Input.append("taskType").append("=").append(testTask ? "taskTest" : "taskDesign").append("\n");
        for(Option option : getOptions()){
            primer3Input.append(option.getName()).append("=").append((option.getValue())).append("\n");
        }
        return primer3Input.toString();
    }

    /**
     * Takes the last space-separated token as the count, so "low TM 3" gives 3. Input containing a
     * comma is refused because it would span several entries. A non-numeric last token, or a line
     * with no tokens, gives -1.
     */
    private int parseExplainCount(String line) {
        if(line.contains(",")) {
            throw new IllegalArgumentException("can only parse one part of explain output");
        }
        String[] parts = line.split(" ");
        if(parts.length > 0) {
            try {
                return Integer.parseInt(parts[parts.length - 1]);
            } catch(NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Before the panel is built there is no task input, so an empty list is returned.
     */
    public List<DocumentWrapper> getNonTargetSequences() throws DocumentOperationException {
        if(taskInput == null){
            return new ArrayList<DocumentWrapper>();
        }
        return taskInput.getNonTargetSequences();
    }

    /**
     * Builds an option name from a template: '&' becomes the suffix, and '#' becomes "" for output
     * 0 or "_n" for output n. For example, ("_RIGHT", "PRIMER&#", 2) reads PRIMER_RIGHT_2. A value
     * of -1 is refused.
     */
    public String resolveOptionValue(String suffix, String template, int outputNumber) {
        if(outputNumber == -1) {
            throw new RuntimeException("output number not found: " + outputNumber);
        }
        String numberSuffix = outputNumber == 0 ? "" : "_" + outputNumber;

        template = template.replaceAll("&", suffix);
        template = template.replaceAll("#", numberSuffix);
        return getValueAsString(template);
    }

    /**
     * Loads KEY=VALUE lines, such as primer3 output, into options. Blank lines and "=" record
     * separators are skipped, and a line without '=' throws IOException. When setValue returns
     * false, a new option is added: an integer if the value parses as one, otherwise a string. For
     * example, "X=12.5" becomes a string option. These are the values that explainFor and
     * countDesignedPrimers read later.
     */
    public void loadOptionsFromText(String optionsText) throws IOException {
        BufferedReader in = new BufferedReader(new StringReader(optionsText));
        String line = in.readLine();
        while(line != null) {
            if(line.trim().length() == 0  || line.trim().equals("=")) {
                //skip empty lines
                line = in.readLine();
                continue;
            }
            if(!line.contains("=")) {
                throw new IOException("Invalid line in primer options (doesnt contain '='):\n" + line);
            }
            // split drops trailing empty parts, so "NAME=" gives one part and is stored as 0.
            // "A=B=C" gives three parts and is refused.
            String[] lineParts = line.split("=");
            try {
                if(lineParts.length == 1) {
                    //lines of the form NAME= with nothing after the equals sign
                    if(!setValue(lineParts[0], 0)) {
                        // restoreDefault makes the new option take the default just given, which
                        // is the loaded value.
                        IntegerOption option = addIntegerOption(lineParts[0], "", 0);
                        option.restoreDefault();
                    }
                } else if(lineParts.length == 2) {
                    if(!setValue(lineParts[0], lineParts[1])) {
                        IntegerOption option = addIntegerOption(lineParts[0], "", Integer.parseInt(lineParts[1]));
                        option.restoreDefault();
                    }
                } else {
                    throw new IOException("More than one '=' on line: " + line);
                }
            } catch(NumberFormatException e) {
                if(lineParts.length == 1) {
                    if(!setValue(lineParts[0],"")) {
                        StringOption option = addStringOption(lineParts[0], "", "");
                        option.restoreDefault();
                    }
                }
                else if(lineParts.length == 2) {
                    if(!setValue(lineParts[0], lineParts[1])) {
                        StringOption option = addStringOption(lineParts[0], "", lineParts[1]);
                        option.restoreDefault();
                    }
                } else {
                    throw new IOException("More than one '=' on line: " + line);
                }
            }
            line = in.readLine();
        }
    }

    public boolean isPanelCreated() {
        return panelCreated;
    }

    /**
     * Stores a copy, so later changes to the task input's list do not show up in
     * nonTargetDocuments.
     */
    protected void refreshNonTargetSequences() throws DocumentOperationException {
          List<DocumentWrapper> tempList = new ArrayList<DocumentWrapper>();
          tempList.addAll(getNonTargetSequences());
          nonTargetDocuments = tempList;
    }

    /**
     * Fixed primer3 settings without UI labels. buildPrimer3Input writes them when they are
     * non-empty, so the empty mispriming library is never written.
     */
    private void addPrimerDefaults() {
        addStringOption("PRIMER_FIRST_BASE_INDEX", "", "1");
        addStringOption("PRIMER_PICK_ANYWAY", "", "0");
        addStringOption("PRIMER_LIBERAL_BASE", "", "1");
        addStringOption("PRIMER_EXPLAIN_FLAG", "", "1");

        addStringOption("PRIMER_MAX_MISPRIMING", "", "12.00");
        addStringOption("PRIMER_PAIR_MAX_MISPRIMING", "", "24.00");
        addStringOption("PRIMER_OUTSIDE_PENALTY", "","0.0");
        addStringOption("PRIMER_DNA_CONC", "","50.0");
        addStringOption("PRIMER_LIB_AMBIGUITY_CODES_CONSENSUS", "","1");
        addStringOption("PRIMER_MIN_QUALITY", "","0");
        addStringOption("PRIMER_MIN_END_QUALITY", "","0");
        addStringOption("PRIMER_QUALITY_RANGE_MIN", "","0");
        addStringOption("PRIMER_QUALITY_RANGE_MAX", "","100");
        addStringOption("PRIMER_WT_REP_SIM", "","0.0");
        addStringOption("PRIMER_WT_SEQ_QUAL", "","0.0");
        addStringOption("PRIMER_WT_END_QUAL", "","0.0");
        addStringOption("PRIMER_WT_POS_PENALTY", "","0.0");
        addStringOption("PRIMER_PAIR_WT_REP_SIM", "","0.0");

        addStringOption("PRIMER_INTERNAL_OLIGO_MISHYB_LIBRARY", "", "");
        addStringOption("PRIMER_INTERNAL_OLIGO_MAX_MISHYB", "","12.00");
        addStringOption("PRIMER_INTERNAL_OLIGO_MIN_QUALITY", "","0");
        addStringOption("PRIMER_INTERNAL_OLIGO_SALT_CONC", "","50.0");
        addStringOption("PRIMER_INTERNAL_OLIGO_DNA_CONC", "","50.0");
        addStringOption("PRIMER_IO_WT_REP_SIM", "","0.0");
        addStringOption("PRIMER_IO_WT_SEQ_QUAL", "","0.0");

    }


    /**
     * Neither degeneracy nor the mismatch count is written directly: both are in ignoreVariables,
     * and degeneracy reaches primer3 only as the N counts. The mismatch percentages are bounded
     * 1–100, but no range check ties the lower one to the upper one.
     */
    private void addDegeneracyAndMismatchOptions(boolean onAlignment) {
        degeneracyOption = addIntegerOption("MAXIMUM_DEGENERACY", "", 1, 1, Integer.MAX_VALUE);
        degeneracyOption.setDescription(PrimerSettingDescriptions.getDescription("MAXIMUM_DEGENERACY"));
        // On an alignment, the degeneracy option is not handed to the ambiguity panel.
        if(!onAlignment) {
            advancedOptions.put("MAXIMUM_DEGENERACY", degeneracyOption);
        }

        this.dimerizationOption = addBooleanOption("CALCULATE_DIMERIZATION", "Calculate dimerization (slow)", true);
        // Dimerization reads as true when its checkbox is disabled, which happens while degeneracy
        // is off.
        this.dimerizationOption.setDisabledValue(true);
        this.dimerizationOption.setDescription(PrimerSettingDescriptions.getDescription("CALCULATE_DIMERIZATION"));

        IntegerOption maximumNumberOfNonMatchingSequences = addIntegerOption("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES", "", 1, 1, 150);
        maximumNumberOfNonMatchingSequences.setDescription(PrimerSettingDescriptions.getDescription("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES"));
        advancedOptions.put("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES", maximumNumberOfNonMatchingSequences);


        degeneracyEnable = addBooleanOption("MAXIMUM_DEGENERACY_ENABLE", "Allow degeneracy:", false);
        degeneracyEnable.setDescription(PrimerSettingDescriptions.getDescription(degeneracyEnable.getName()));
        degeneracyEnable.addDependent(degeneracyOption, true);
        degeneracyEnable.addDependent(dimerizationOption, true);

        BooleanOption degeneracyFilterEnable = addBooleanOption("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE", "Maximum mismatches:", false);
        degeneracyFilterEnable.setDescription(PrimerSettingDescriptions.getDescription(degeneracyFilterEnable.getName()));
        advancedOptions.put(degeneracyFilterEnable.getName(), degeneracyFilterEnable);
        degeneracyFilterEnable.addDependent(maximumNumberOfNonMatchingSequences, true);

        IntegerOption mismatchFromOption = addIntegerOption("MISMATCHES_FROM_PERCENT", "", 40, 1, 100);
        advancedOptions.put("MISMATCHES_FROM_PERCENT", mismatchFromOption);

        IntegerOption mismatchToOption = addIntegerOption("MISMATCHES_TO_PERCENT", "", 60, 1, 100);
        advancedOptions.put("MISMATCHES_TO_PERCENT", mismatchToOption);

        BooleanOption limitMismatchOptions = addBooleanOption("LIMIT_MISMATCH_REGION", "Only allow mismatches in the region between ", false);
        advancedOptions.put("LIMIT_MISMATCH_REGION", limitMismatchOptions);

        limitMismatchOptions.addDependent(mismatchFromOption, true);
        limitMismatchOptions.addDependent(mismatchToOption, true);

        // Inverse PCR reads as false when disabled, and it is disabled for test tasks.
        inversePrimers = addBooleanOption("INVERSE_PRIMERS", "Inverse PCR", false);
        inversePrimers.setDisabledValue(false);
        advancedOptions.put(inversePrimers.getName(), inversePrimers);
        inversePrimers.setEnabled(!testTask);
    }

    /**
     * Puts the degeneracy checkbox, the spinner and the dimerization checkbox on one row. The
     * spinner is sized like a 5-column text field, and the row's inset is 10 or 17 depending on
     * noInsets.
     */
    void addDegeneracyRow(OptionsPanel panel, boolean noInsets) {
        Box degeneracyRow = Box.createHorizontalBox();

        JTextField forWidth = new JTextField(5);
        Dimension d = forWidth.getPreferredSize();
        JSpinner spinner = (JSpinner)degeneracyOption.getComponent();
        spinner.setPreferredSize(d);
        spinner.setMinimumSize(d);
        degeneracyRow.add(degeneracyEnable.getComponent());
        degeneracyRow.add(spinner);
        degeneracyRow.add(Box.createHorizontalStrut(8));
        degeneracyRow.add(dimerizationOption.getComponent());
        panel.addSpanningComponent(degeneracyRow, false, noInsets ? 10 : 17);
    }

    private void addPrimerTaskOptions() {
        addStringOption("PRIMER_TASK","","pick_pcr_primers");
        for(final String option : new String[] {
                "PRIMER_LEFT_INPUT",
                "PRIMER_RIGHT_INPUT",
                "PRIMER_INTERNAL_OLIGO_INPUT"
        }) {
            // Typed oligos are excluded from restore-defaults and restore-preferences, so those
            // actions never clear or replace what the user entered.
            Options.StringOption stringOption = addStringOption(option, "", "");
            stringOption.setRestoreDefaultApplies(false);
            stringOption.setRestorePreferenceApplies(false);
        }

        addBooleanOption("DO_LEFT_PRIMER", "Forward Primer",true);
        addBooleanOption("DO_RIGHT_PRIMER", "Reverse Primer",true);
        addBooleanOption("DO_PROBE", "DNA Probe",false);
        OptionValue[] useExistingOptionValues = {
                new OptionValue("Design a primer to match an existing one", "Design a primer to match an existing one"),
                new OptionValue("Design a probe for a pair of primers", "Design a probe for a pair of primers")
        };
        useExistingRadio = addRadioOption("USE_EXISTING", "", useExistingOptionValues, useExistingOptionValues[0], Options.Alignment.VERTICAL_ALIGN);

        OptionValue[] optionValues = {
            new OptionValue("Test specific primers against the selected sequences:", "Test specific primers against the selected sequences:"),
                savedPrimersValue = new Options.OptionValue("Search for saved primers that match the selected sequences", "Search for saved primers that match the selected sequences")
        };
        testRadio = addRadioOption("TEST", "", optionValues, optionValues[0], Options.Alignment.VERTICAL_ALIGN);

        // Relies on addRegionOptions having created primerNumReturn. In a test task the count is
        // fixed at 1.
        primerNumReturn.setEnabled(!testTask);
    }


    /**
     * Every region bound is limited to 1..maxSequenceLength, which must already be computed.
     */
    private void addRegionOptions() {
        IntegerOption regionFrom = addIntegerOption("INCLUDED_REGION_FROM", "Included region minimum", 1, 1, maxSequenceLength);
        IntegerOption regionTo = addIntegerOption("INCLUDED_REGION_TO", "Included region maximum", maxSequenceLength, 1, maxSequenceLength);
        regionFrom.setDescription(PrimerSettingDescriptions.getDescription(regionFrom.getName()));
        regionTo.setDescription(PrimerSettingDescriptions.getDescription(regionTo.getName()));
        regionOptions.put(regionFrom.getName(), regionFrom);
        regionOptions.put(regionTo.getName(), regionTo);

        // Circular sequences may wrap, so from > to is allowed for the included region and target.
        if (!circular)
            rangeChecks.add(new Option[]{regionFrom, regionTo});


        IntegerOption targetFrom = addIntegerOption("TARGET_FROM", "Target region minimum", 1, 1, maxSequenceLength);
        IntegerOption targetTo = addIntegerOption("TARGET_TO", "Target region maximum", maxSequenceLength, 1, maxSequenceLength);
        targetFrom.setDescription(PrimerSettingDescriptions.getDescription(targetFrom.getName()));
        targetTo.setDescription(PrimerSettingDescriptions.getDescription(targetTo.getName()));
        regionOptions.put(targetFrom.getName(), targetFrom);
        regionOptions.put(targetTo.getName(), targetTo);

        if (!circular)
            rangeChecks.add(new Option[]{targetFrom, targetTo});

        addStringOption("EXCLUDED_REGION", "Excluded Regions", "", null).setVisible(false);

        // Default product sizes are 100 to 1000, clamped to the sequence length. For example, a
        // 600-base maximum gives 100–600, and a 50-base maximum gives 50–50.
        int productSizeFrom = 100;
        int productSizeTo = 1000;
        if (productSizeFrom > maxSequenceLength)
            productSizeFrom = maxSequenceLength;
        if (productSizeTo > maxSequenceLength)
            productSizeTo = maxSequenceLength;
        IntegerOption productFrom = addIntegerOption("PRIMER_PRODUCT_SIZE_RANGE_FROM", "Product size minimum", productSizeFrom, 1, maxSequenceLength);
        IntegerOption productTo = addIntegerOption("PRIMER_PRODUCT_SIZE_RANGE_TO", "Product size maximum", productSizeTo, 1, maxSequenceLength);
        productFrom.setDescription(PrimerSettingDescriptions.getDescription(productFrom.getName()));
        productTo.setDescription(PrimerSettingDescriptions.getDescription(productTo.getName()));
        regionOptions.put(productFrom.getName(), productFrom);
        regionOptions.put(productTo.getName(), productTo);

        // The product-size range is checked even for circular input.
        rangeChecks.add(new Option[]{productFrom, productTo});

        IntegerOption productOpt = addIntegerOption("PRIMER_PRODUCT_OPT_SIZE", "", 1, 1, maxSequenceLength);
        productOpt.setDescription(PrimerSettingDescriptions.getDescription("PRIMER_PRODUCT_OPT_SIZE"));
        regionOptions.put(productOpt.getName(), productOpt);

        primerNumReturn = addIntegerOption("PRIMER_NUM_RETURN", "", 5,1,Integer.MAX_VALUE);
        primerNumReturn.setDescription(PrimerSettingDescriptions.getDescription("PRIMER_NUM_RETURN"));
        regionOptions.put(primerNumReturn.getName(), primerNumReturn);

        BooleanOption includedRegionEnable = addBooleanOption("INCLUDED_REGION_ENABLE", "Included Region:", false);
        includedRegionEnable.setDescription("Tick to enable the ability to specify a range that your primers must be inside");
        regionOptions.put(includedRegionEnable.getName(), includedRegionEnable);
        includedRegionEnable.addDependent(regionFrom, true);
        includedRegionEnable.addDependent(regionTo, true);


        targetEnable = addBooleanOption("TARGET_ENABLE", "Target Region:", false);
        targetEnable.setDisabledValue(false);
        targetEnable.setDescription("Tick to enable the ability to specify a target range where your primers must surround");
        regionOptions.put(targetEnable.getName(), targetEnable);
        targetEnable.addDependent(targetFrom,true);
        targetEnable.addDependent(targetTo,true);

        BooleanOption productSizeEnable = addBooleanOption("PRIMER_PRODUCT_SIZE_RANGE_ENABLE", "Product Size Between:", false);
        productSizeEnable.setDescription("Tick to enable the ability to specify the size of your product");
        regionOptions.put(productSizeEnable.getName(), productSizeEnable);
        productSizeEnable.addDependent(productFrom,true);
        productSizeEnable.addDependent(productTo,true);

        BooleanOption productOptEnable = addBooleanOption("PRIMER_PRODUCT_OPT_SIZE_ENABLE", "Optimal Product Size:", false);
        productOptEnable.setDescription("Tick to enable the ability to specify an optimal product size");
        regionOptions.put(productOptEnable.getName(), productOptEnable);
        productOptEnable.addDependent(productOpt,true);
    }

    public void setLeftPrimerDoc(DocumentWrapper doc) {
        leftPrimerDoc = doc;
    }

    public void setRightPrimerDoc(DocumentWrapper doc) {
        rightPrimerDoc = doc;
    }

    public void setProbeDoc(DocumentWrapper doc) {
        probeDoc = doc;
    }

    public DocumentWrapper getLeftPrimerDoc() {
        return leftPrimerDoc;
    }

    public DocumentWrapper getRightPrimerDoc() {
        return rightPrimerDoc;
    }

    public DocumentWrapper getProbeDoc() {
        return probeDoc;
    }

    public int getMaxSequenceLength() {
        return maxSequenceLength;
    }

    /**
     * Returns the oligos from the primer set selection.  If that selection yields no documents, the oligo
     * documents stored in the search cache are used instead.
     *
     * @return the oligos to test against
     * @throws DocumentOperationException if there is a problem getting the oligos
     */
    public List<ExistingOligoOptionValue> getExistingOligoOptions() throws DocumentOperationException {
        // Uses the explicit primer set selection. If it yields no documents, the oligo search
        // cache is used instead. Oligos with empty sequences are dropped.
        List<AnnotatedPluginDocument> primersToTestAgainst = primerSetSelection.getDocuments();

        if(primersToTestAgainst.isEmpty()) {
            primersToTestAgainst = OligoSearchCacheHolder.getOligoSearchCache().getDocuments();
        }

        List<ExistingOligoOptionValue> primersToTestAgainstValues = new ArrayList<ExistingOligoOptionValue>();
        for(AnnotatedPluginDocument doc : primersToTestAgainst) {
            ExistingOligoOptionValue existingOligoOptionValue = ExistingOligoOptionValue.create(doc.getName(), new SequenceSource(doc), null);
            if(existingOligoOptionValue.getSequence().length() > 0) {
                primersToTestAgainstValues.add(existingOligoOptionValue);
            }
        }
        return primersToTestAgainstValues;
    }

    /**
     * Returns 1 when degeneracy is disabled, which the log2 step in buildPrimer3Input turns into 0
     * N bases.
     */
    public int getMaxDegeneracy() {
        if ((Boolean)getValue("MAXIMUM_DEGENERACY_ENABLE")) {
            return Integer.parseInt(getValueAsString("MAXIMUM_DEGENERACY"));
        } else {
            return 1;
        }
    }

    public boolean isSequenceInput() {
        return sequenceInput;
    }

    public boolean isSearchingSavedPrimers() {
        return testTask && getValueAsString("TEST").equals("Search for saved primers that match the selected sequences");
    }

    public boolean isSavedPrimerPairsOnly() {
        return isSearchingSavedPrimers() && (Boolean)pairsOnlyOption.getValue();
    }

    public Class getDocumentClass2() {
        return documentClass;
    }

    /**
     * Loads the viewer selection into the included region and target only when it differs from the
     * selection stored last time, so values the user edited for the same selection are kept.
     * Residues are 0-based, so 1 is added. A last residue at or past the sequence length wraps:
     * with length 1000, residue 1049 becomes 50. With no selection the target is turned off.
     */
    private void applyPreviousSelection() {
        if(selectionRange != null && !selectionRange.toString().equals(getValueAsString("PREVIOUS_SELECTION"))) {
            targetEnable.setValue(true);
            setValue("INCLUDED_REGION_FROM", selectionRange.getFirstSelectedResidue()+1);
            setValue("TARGET_FROM", selectionRange.getFirstSelectedResidue()+1);
            if(selectionRange.getLastSelectedResidue() >= getMaxSequenceLength()) {
                setValue("INCLUDED_REGION_TO", (selectionRange.getLastSelectedResidue() - getMaxSequenceLength()) + 1);
                setValue("TARGET_TO", (selectionRange.getLastSelectedResidue() - getMaxSequenceLength()) + 1);
            }else{
                setValue("INCLUDED_REGION_TO", selectionRange.getLastSelectedResidue()+1);
                setValue("TARGET_TO", selectionRange.getLastSelectedResidue()+1);
            }
        } else if(selectionRange == null) {
            targetEnable.setValue(false);
        }
        setValue("PREVIOUS_SELECTION", selectionRange != null ? selectionRange.toString() : "");
    }

    /**
     * Counts consecutive output indexes at which any requested oligo has a value. Index 0 reads
     * PRIMER_LEFT, index 1 reads PRIMER_LEFT_1, and so on. The count stops at the first index
     * where all requested oligos are empty.
     */
    public int countDesignedPrimers() {
        int count = 0;
        while((isLeftPrimerRequested() && !resolveOptionValue("_LEFT", "PRIMER&#", count).equals(""))
                || ((isRightPrimerRequested() && !resolveOptionValue("_RIGHT", "PRIMER&#", count).equals(""))
                | (isProbeRequested() && !resolveOptionValue("_INTERNAL_OLIGO", "PRIMER&#", count).equals("")))) {
            count++;
        }
        return count;
    }

    /**
     * Checks whether PRIMER plus the suffix, with output index 0 (for example PRIMER_LEFT), holds
     * a non-empty value.
     */
    public boolean hasExplainOutput(String suffix) {
        String resolved = resolveOptionValue(suffix, "PRIMER&#", 0);
        return resolved.length() > 0;
    }

    public Action getTmSettingsAction() {
        return tmSettingsAction;
    }

    /**
     * @return the sum of the minimum sizes of the requested primers and probe
     */
    int getMinPrimerSizeTotal() {
        Integer minPrimerSize = (Integer)primerInput.getValue("PRIMER_MIN_SIZE");
        int total = 0;
        if(isLeftPrimerRequested()) {
            total += minPrimerSize;
        }
        if(isRightPrimerRequested()) {
            total += minPrimerSize;
        }
        if(isProbeRequested()) {
            total += (Integer)probeInput.getValue("PRIMER_INTERNAL_OLIGO_MIN_SIZE");
        }
        return total;
    }
}
