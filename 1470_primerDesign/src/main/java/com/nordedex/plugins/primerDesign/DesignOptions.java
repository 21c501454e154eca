/*
 * Builds the option tree for primer design and checks it before primer3 runs. The constructor
 * nests the task options, a region-type panel that wraps the generic region options, and the Tm,
 * characteristics and advanced groups. It wires change listeners so that the chosen task shows,
 * hides, enables or disables the later groups. verifyOptionsAreValid returns the first problem
 * message or null, covering lengths, product size, existing primers and primer3 parameter
 * combinations. areValuesGoodEnoughToContinue then asks the user, through dialogs, about
 * overwriting extensions, long sequences and custom library validity. createOutputConverter links
 * designed oligos back to the existing primer documents chosen in the task options.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.logging.LogUtilities;
import com.nordedex.geneious.common.privateapi.RuntimeMode;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.primerDesign.extension.ExtensionButtonOption;
import com.nordedex.plugins.primerDesign.extension.ExtensionOptions;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags;
import com.nordedex.utilities.AnnotationQualifiers;
import com.nordedex.utilities.FileUtils;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.evolution.sequences.Nucleotides;

import org.virion.jam.util.SimpleListener;

public class DesignOptions extends Options {
    /**
     * Length cap on what is handed to primer3: 700001 on Windows and Integer.MAX_VALUE elsewhere.
     * verifyOptionsAreValid compares the sequence, the included region and the target-plus-product
     * span against it.
     */
    private static final int MAX_SEQUENCE_LENGTH = SystemUtilities.isWindows() ? 700001 : Integer.MAX_VALUE;
    /**
     * Sentinel for an unknown minimum sequence length. While minSequenceLength equals it, the
     * length checks in verifyOptionsAreValid are skipped.
     */
    static final int UNSET_LENGTH = -1;
    /**
     * Created first in the constructor, because the region panel, the penalty listener and
     * AdvancedOptions all read its state.
     */
    private DesignTaskOptions taskOptions;

    private GenericRegionOptions genericRegionOptions;
    /**
     * Chooses between GENERIC and CLONING. Its change listener calls alterRegionOptions on
     * genericRegionOptions, so the region panel shows only the fields that type uses.
     */
    private ComboBoxOption<OptionValue> regionTypeOption;

    /**
     * Shortest selected sequence length, or UNSET_LENGTH. It serves both the validation checks and
     * the sequencing length dialogs.
     */
    private int minSequenceLength;
    private IntegerOption numPairsOption;
    private TmOptions tmOptions;
    private DesignCharacteristicsOptions characteristicsOptions;
    /**
     * Final and assigned last in the constructor. The extension, mispriming and custom library
     * getters all go through it.
     */
    private final AdvancedOptions advancedOptions;

    /**
     * @param minSequenceLength the shortest among the selected sequences (or the currently selected sequence if there is only one)
     */
    public DesignOptions(final int minSequenceLength, boolean allSequencesCircular) throws DocumentOperationException {
        // Delegates with allSelectionsCanBeOneRegionType set to false.
        this(minSequenceLength, allSequencesCircular, false);
    }

    /**
     * @param minSequenceLength              the shortest among the selected sequences (or the currently selected sequence if there is only one)
     */
    public DesignOptions(final int minSequenceLength, boolean allSequencesCircular, boolean allSelectionsCanBeOneRegionType) throws DocumentOperationException {
        // Delegates with the assumption that at least one selection was made.
        this(minSequenceLength, allSequencesCircular, allSelectionsCanBeOneRegionType, true);
    }

    /**
     * @param minSequenceLength               the shortest among the selected sequences (or the currently selected sequence if there is only one)
     */
    public DesignOptions(final int minSequenceLength, boolean allSequencesCircular, boolean allSelectionsCanBeOneRegionType, boolean atLeastOneSelectionMade) throws DocumentOperationException {
        taskOptions = new DesignTaskOptions(minSequenceLength, atLeastOneSelectionMade);
        this.minSequenceLength = minSequenceLength;
        addChildOptions("taskOptions", "", "", taskOptions);
        // Anonymous Options holding the region-type combo box and the generic region options. It
        // draws them as one rounded panel with the combo box row above the region fields.
        Options regionTypeOptions = new Options(){
            {
                // This initializer runs inside the anonymous subclass, so it assigns the outer
                // fields regionTypeOption and genericRegionOptions. GENERIC is offered first and
                // is the default.
                regionTypeOption = addComboBoxOption("designRegionTypeOption", "Task:", Arrays.<OptionValue>asList(DesignRegionType.GENERIC.optionValue, DesignRegionType.CLONING.optionValue), DesignRegionType.GENERIC.optionValue);
                // Reads genericRegionOptions when it fires rather than when it is created. It
                // therefore must not run before that field is assigned two statements below.
                SimpleListener updateVisibilitySL = (SimpleListener) () -> getRegionType().alterRegionOptions(genericRegionOptions);

                regionTypeOption.addChangeListener(updateVisibilitySL);
                genericRegionOptions = new GenericRegionOptions(minSequenceLength, allSequencesCircular, allSelectionsCanBeOneRegionType);
                addChildOptions("genericRegionOptions", "", "", genericRegionOptions);



                // Applies the initial type's visibility once genericRegionOptions exists. Without
                // this, the region fields would not be narrowed until the user changed the combo
                // box.
                updateVisibilitySL.objectChanged();
            }

            @Override
            protected JPanel createPanel() {
                // Combo box row sits in the NORTH of the panel, and the generic region panel, with
                // its rounded border, fills the CENTER.
                return new JPanel(new BorderLayout(0, 0)) {
                    {
                        Box comboBoxBox = Box.createHorizontalBox();
                        JPanel boxPanel = new JPanel() {
                            @Override
                            protected void paintComponent(Graphics graphics) {
                                // Normal painting comes first, so the border piece around
                                // comboBoxBox is drawn over the background.
                                super.paintComponent(graphics);
                                OptionsPanel.RoundedLineBorder.drawBorderForTopComponent(this, comboBoxBox, graphics);
                            }
                        };

                        comboBoxBox.add(Box.createHorizontalStrut(4));
                        comboBoxBox.add(new JLabel(regionTypeOption.getDisplayedLabel()));

                        comboBoxBox.add(Box.createHorizontalStrut(4));
                        ((JComboBox)regionTypeOption.getComponent()).setMaximumSize(((JComboBox)regionTypeOption.getComponent()).getPreferredSize());
                        comboBoxBox.add(regionTypeOption.getComponent());
                        comboBoxBox.add(Box.createHorizontalStrut(2));

                        boxPanel.setLayout(new BoxLayout(boxPanel, BoxLayout.X_AXIS));
                        // A 10-pixel strut on the left and glue on the right keep the label and
                        // combo box pinned to the left edge.
                        boxPanel.add(Box.createHorizontalStrut(10));
                        boxPanel.add(comboBoxBox);
                        boxPanel.add(Box.createHorizontalGlue());

                        JPanel genericRegionOptionsPanel = new JPanel(new BorderLayout());
                        genericRegionOptionsPanel.add(genericRegionOptions.getPanel(), BorderLayout.CENTER);
                        genericRegionOptionsPanel.setBorder(new OptionsPanel.RoundedLineBorder(null, true));

                        add(boxPanel, BorderLayout.NORTH);
                        add(genericRegionOptionsPanel, BorderLayout.CENTER);

                    }
                };
            }
        };
        // Stored under the name panelForRegionType. The listener below hides the whole group,
        // combo box and region fields together.
        addChildOptions("panelForRegionType", "", "", regionTypeOptions);

        // Region choices are hidden while designing for sequencing and shown again for the other
        // tasks.
        taskOptions.addChangeListener(() -> regionTypeOptions.setVisible(!taskOptions.isDesignForSequencingSelected()));
        // Created through genericRegionOptions, so the pair count belongs to the region group. It
        // defaults to 5 and accepts 1 up to Integer.MAX_VALUE.
        numPairsOption = genericRegionOptions.createIntegerOption("numPairsOption", "Number of pairs to generate:", 5, 1, Integer.MAX_VALUE);

        // Passes this class, so the Tm settings are keyed to DesignOptions. Like the next two
        // groups, it is added as a collapsible section.
        tmOptions = new TmOptions(this.getClass());
        addCollapsibleChildOptions("saltConcentrationOptions", "Tm Calculation", "", tmOptions, false, true);

        characteristicsOptions = new DesignCharacteristicsOptions();
        addCollapsibleChildOptions("characteristics", "Characteristics", "", characteristicsOptions, false, true);

        //enforce probe penalty weight to be only enabled for probe design
        final DoubleOption primerPenaltyOption = characteristicsOptions.getPrimerPenaltyOption();
        SimpleListener setPrimerPenaltyVisibilityListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                primerPenaltyOption.setEnabled(taskOptions.isProbeSelected());
            }
        };
        // Attached to each primary task option, so any change to the task choice re-evaluates the
        // penalty option.
        for (Option option : taskOptions.getPrimaryOptions()) {
            option.addChangeListener(setPrimerPenaltyVisibilityListener);
        }
        // Run once now to set the initial enabled state, before any task option changes.
        setPrimerPenaltyVisibilityListener.objectChanged();

        // Receives the task options so that its extension buttons and mispriming limits can follow
        // which oligos are being picked.
        advancedOptions = new AdvancedOptions(taskOptions);
        addCollapsibleChildOptions("extension", "Advanced", "", advancedOptions, false, true);
        // Like the region panel, the advanced section is hidden while designing for sequencing.
        taskOptions.addChangeListener(() -> advancedOptions.setVisible(!taskOptions.isDesignForSequencingSelected()));
    }

    /**
     * Default constructor, with the minimum sequence length unset.
     */
    @SuppressWarnings({"NullableProblems", "UnusedDeclaration"})
    public DesignOptions() throws DocumentOperationException {
        // With the length unset, verifyOptionsAreValid skips its length checks. Sequences are
        // treated as all circular and selections as able to share one region type.
        this(UNSET_LENGTH, true, true);
    }

    public final IntegerOption getNumPairsOption() {
        return numPairsOption;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public GenericRegionOptions getGenericRegionOptions() {
        return genericRegionOptions;
    }

    @SuppressWarnings("UnusedDeclaration")
    public DegeneracyOptions getDegeneracyOptions() {
        return characteristicsOptions.getDegeneracyOptions();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public DesignCharacteristicsOptions getCharacteristicsOptions(){
        return characteristicsOptions;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public final TmOptions getTmOptions() {
        return tmOptions;
    }

    public DesignRegionType getRegionType() {
        // Maps the combo box value back to its enum constant by comparing each constant's
        // optionValue with equals. It throws IllegalStateException if none matches.
        OptionValue regionTypeValue = regionTypeOption.getValue();
        for (DesignRegionType type1 : DesignRegionType.values()) {
            if(type1.optionValue.equals(regionTypeValue)) {
                return type1;
            }
        }
        throw new IllegalStateException("unexpected value: " + regionTypeValue);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setRegionType(DesignRegionType regionType){
        // Looks up the requested type among the values the combo box offers and sets that
        // instance. It throws IllegalStateException if the type's value is not offered.
        for(OptionValue v : regionTypeOption.getPossibleOptionValues()){
            if(v.equals(regionType.optionValue)){
                regionTypeOption.setValue(v);
                return;
            }
        }
        throw new IllegalStateException("unexpected value: " + regionType);
    }

    //advanced
    public DefaultNucleotideSequence getForwardExtension() {
        // Null while the forward extension button is disabled by the task options, even if an
        // extension was entered earlier.
        return advancedOptions.getForwardExtensionSequence();
    }

    public DefaultNucleotideSequence getReverseExtension() {
        // Null while the reverse extension button is disabled by the task options.
        return advancedOptions.getReverseExtensionSequence();
    }

    public String getMisprimingLibraryPath() {
        // Null when None is selected. For Custom it is the chosen file path, and otherwise the
        // bundled library file.
        return advancedOptions.getMisprimingLibraryPath();
    }

    public void setMisprimingLibrary(OptionValue val) {
        // Expects one of the OptionValue instances the library combo box offers.
        advancedOptions.setLibrary(val);
    }

    public double getMaxMispriming() {
        return advancedOptions.getMaxMispriming();
    }

    public void setMaxMispriming(double maxMispriming) {
        advancedOptions.setMaxMispriming(maxMispriming);
    }

    public double getMaxMisprimingPair() {
        return advancedOptions.getMaxMisprimingPair();
    }

    public void setMaxMisprimingPair(double maxMisprimingPair) {
        advancedOptions.setMaxMisprimingPair(maxMisprimingPair);
    }

    public void setCustomLibrary(String val) {
        advancedOptions.setCustomLibraryPath(val);
    }

    /**
     * Advanced options: 5' extensions and the mispriming library.
     */
    static class AdvancedOptions extends Options {
        /**
         * Buttons that open the extension options. Their labels read "Fwd: " or "Rev: " followed
         * by a description of the current extension.
         */
        private final ButtonOption forwardExtensionButton;
        private final ButtonOption reverseExtensionButton;

        /**
         * Hold the actual extension sequences. They are registered as children so their values are
         * stored with these options.
         */
        private final ExtensionOptions forwardExtensionOptions;
        private final ExtensionOptions reverseExtensionOptions;

        private final ComboBoxOption<OptionValue> misprimingLibraryOption;
        private final FileSelectionOption customLibraryOption;
        /**
         * Sentinels for the library combo box: NONE_VALUE means no library, and CUSTOM_VALUE means
         * the path comes from customLibraryOption.
         */
        private final static OptionValue NONE_VALUE = new OptionValue("none", "None");
        private final static OptionValue CUSTOM_VALUE = new OptionValue("custom", "Custom library", "(fasta format)");

        private final DoubleOption maxMispriming;
        private final DoubleOption maxMisprimingPair;

        /**
         * Kept as a field so createPanel can run it once the components exist.
         */
        private final SimpleListener updateListener;
        private final DesignTaskOptions taskOptions;

        /**
         * Shared nucleotide FASTA importer that MisprimingValidationTask uses to test-parse a
         * custom library.
         */
        static final FastaImporter fastaImporter = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.Sequences);

        AdvancedOptions(final DesignTaskOptions designTaskOptions) {
            this.taskOptions = designTaskOptions;
            // The two extension buttons share one row labelled 5' Extensions. Each opens its
            // ExtensionOptions as a dependent child titled for its direction.
            beginAlignHorizontally("5' Extensions:", false);
            forwardExtensionButton = addButtonOption("forwardExtensionButton", "", "Fwd: none");
            forwardExtensionOptions = new ExtensionOptions();
            forwardExtensionOptions.setCompact(true);
            addChildOptions("forwardExtension", null, null, forwardExtensionOptions, true);
            forwardExtensionButton.addDependentChildOptions(forwardExtensionOptions, "Forward Extension");

            // Keeps the button text in step with the chosen extension, so the label shows the
            // current value without opening the options.
            forwardExtensionOptions.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    forwardExtensionButton.setValue("Fwd: " + ExtensionButtonOption.describeExtension(forwardExtensionOptions.getExtensionSequence()));
                }
            });

            reverseExtensionButton = addButtonOption("reverseExtensionButton", "", "Rev: none");
            reverseExtensionOptions = new ExtensionOptions();
            reverseExtensionOptions.setCompact(true);
            addChildOptions("reverseExtension", null, null, reverseExtensionOptions, true);
            reverseExtensionButton.addDependentChildOptions(reverseExtensionOptions, "Reverse Extension");

            reverseExtensionOptions.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    reverseExtensionButton.setValue("Rev: " + ExtensionButtonOption.describeExtension(reverseExtensionOptions.getExtensionSequence()));
                }
            });

            endAlignHorizontally();

            // Each built-in library's option name doubles as its resource file name, as used by
            // getLibraryPath. None comes first and is the default.
            OptionValue[] libraries = {NONE_VALUE, new OptionValue("human_and_simple", "Human", "Contains microsatellites"),
                    new OptionValue("rodent_and_simple", "Rodent and Simple", "Contains microsatellites"),
                    new OptionValue("rodent", "Rodent", "No microsatellites"),
                    new OptionValue("drosophila", "Drosophila", ""),
                    CUSTOM_VALUE};
            beginAlignHorizontally("Mispriming Library:", false);
            misprimingLibraryOption = addComboBoxOption("misprimingLibrary", "", libraries, libraries[0]);
            misprimingLibraryOption.setDescription("Select a library of repeats which primers should not amplify.");

            // Filter for the browse dialog. It accepts a file when its lower-cased name ends with
            // any nucleotide extension that FastaImporter reports.
            FileUtils.DescribedFilenameFilter fastaFilenameFilter = new FileUtils.DescribedFilenameFilter() {
                public String getDescription() {
                    return "Fasta Files";
                }

                @Override
                public boolean accept(File dir, String filename) {
                    filename = filename.toLowerCase();
                    for (String suffix : FastaImporter.getExtensionsFor(SequenceDocument.Alphabet.NUCLEOTIDE)) {
                        if (filename.endsWith(suffix)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
            // Starts the custom path at the bundled human library file. The field is shown only
            // while Custom library is selected, through the dependency two lines below.
            customLibraryOption = addFileSelectionOption("customLibrary", "", getLibraryPath(libraries[1]), new String[0], "Browse", fastaFilenameFilter);
            customLibraryOption.setSelectionType(JFileChooser.FILES_ONLY);
            misprimingLibraryOption.addDependent(customLibraryOption, CUSTOM_VALUE);
            customLibraryOption.setDescription("The location of the fasta file containing the mispriming library");

            endAlignHorizontally();

            beginAlignHorizontally("Max Mispriming:", false);
            // Both limits range from 0 to 100 in steps of 1. They default to 12 for a single
            // primer and 24 for a pair.
            maxMispriming = createMisprimingOption("maxMispriming", "", 12D, "The maximum allowed weighted similarity with any sequence in Mispriming Library");
            maxMisprimingPair = createMisprimingOption("maxMisprimingPair", "Pair:", 24D, "<html>The maximum allowed sum of similarities of a primer pair (one similarity for each primer) with any single " +
                    "sequence in the mispriming library.<br/>Library sequence weights are not used in computing the sum of similarities.</html>");

            // The single-primer limit needs only a library to be selected. The pair limit also
            // needs both forward and reverse primers to be enabled.
            final SimpleListener misprimingListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    maxMispriming.setEnabled(isLibrarySelected());
                    maxMisprimingPair.setEnabled(isMisprimingEnabled());
                }
            };
            misprimingLibraryOption.addChangeListener(misprimingListener);
            endAlignHorizontally();
            // Re-evaluates the extension buttons and mispriming limits whenever the task options
            // change. It ends by running misprimingListener, because the pair limit depends on the
            // task too.
            updateListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    boolean forwardEnabled = designTaskOptions.isForwardEnabled();
                    forwardExtensionButton.setEnabled(forwardEnabled);

                    boolean reverseEnabled = designTaskOptions.isReverseEnabled();
                    reverseExtensionButton.setEnabled(reverseEnabled);
                    misprimingListener.objectChanged();
                }
            };
            designTaskOptions.addChangeListener(updateListener);
            // Designing for sequencing disables every option in this group; any other task
            // re-enables all of them.
            designTaskOptions.addChangeListener(() -> setAllEnabled(!designTaskOptions.isDesignForSequencingSelected()));
        }

        /**
         * Walks every option registered on this group, including the extension buttons, library
         * fields and limits.
         */
        private void setAllEnabled(boolean enabled) {
            for (Option option : getOptions()) {
                option.setEnabled(enabled);
            }
        }

        private boolean isMisprimingEnabled() {
            // For example, a selected library with only the forward primer enabled leaves the pair
            // limit disabled.
            return isLibrarySelected() && taskOptions.isForwardEnabled() && taskOptions.isReverseEnabled();
        }

        private boolean isLibrarySelected() {
            return misprimingLibraryOption.getValue() != NONE_VALUE;
        }

        private DoubleOption createMisprimingOption(String name, String label, Double defaultValue, String description) {
            // Range 0 to 100, shared by both mispriming limits.
            DoubleOption maxMispriming = addDoubleOption(name, label, defaultValue, 0d, 100d);
            maxMispriming.setIncrement(1.0);
            maxMispriming.setDescription(description);
            return maxMispriming;
        }

        protected JPanel createPanel() {
            // Builds the components first, then runs updateListener so their enabled state matches
            // the current task options.
            JPanel panel = super.createPanel();
            updateListener.objectChanged();
            return panel;
        }

        public double getMaxMispriming() {
            return maxMispriming.getValue();
        }

        public void setMaxMispriming(double value) {
            maxMispriming.setValue(value);
        }

        public double getMaxMisprimingPair() {
            return maxMisprimingPair.getValue();
        }

        public void setMaxMisprimingPair(double value) {
            maxMisprimingPair.setValue(value);
        }

        public void setCustomLibraryPath(String path) {
            customLibraryOption.setValue(path);
        }

        DefaultNucleotideSequence getForwardExtensionSequence() {
            // Reads the button's enabled state, which updateListener sets from the task options. A
            // disabled direction yields null rather than a stored sequence.
            if (!forwardExtensionButton.isEnabled()) {
                return null;
            }
            return forwardExtensionOptions.getExtensionSequence();
        }

        DefaultNucleotideSequence getReverseExtensionSequence() {
            if (!reverseExtensionButton.isEnabled()) {
                return null;
            }
            return reverseExtensionOptions.getExtensionSequence();
        }

        String getMisprimingLibraryPath() {
            // Null for None, and the user's path for Custom. That path may be empty, which the
            // outer verifyOptionsAreValid rejects. Any other value becomes the bundled resource
            // file.
            if(misprimingLibraryOption.getValue().equals(NONE_VALUE)) {
                return null;
            }
            if(misprimingLibraryOption.getValue().equals(CUSTOM_VALUE)) {
                return customLibraryOption.getValue();
            }
            return getLibraryPath(misprimingLibraryOption.getValue());
        }

        private static String getLibraryPath(OptionValue library) {
            // Example: the value named rodent resolves to mispriming_libraries/rodent.fasta among
            // PrimerDesignPlugin's resources, returned as an absolute path.
            return FileUtilities.getResourceForClass(PrimerDesignPlugin.class, "mispriming_libraries/" + library.getName() + ".fasta").getAbsolutePath();
        }

        void setLibrary(OptionValue val) {
            misprimingLibraryOption.setValue(val);
        }

        @Override
        public boolean areValuesGoodEnoughToContinue() {
            final String customLibraryPath = customLibraryOption.getValue();
            // Validation runs only when Custom is selected with a non-null path, outside tests and
            // in interactive mode. All other cases return true at once.
            if(misprimingLibraryOption.getValue().equals(CUSTOM_VALUE) && customLibraryPath != null && !TestGeneious.isRunningTest() && !RuntimeMode.isNonInteractive()) {
                // The worker thread writes into these shared atomics: the reference receives an
                // import error message, and the flag marks that the worker reached its end.
                final AtomicReference<String> errorReference = new AtomicReference<>(null);
                final AtomicBoolean completedFlag = new AtomicBoolean(false);
                ProgressFrame progressFrame = new ProgressFrame("Validating Mispriming Library", "Validating Mispriming Library");
                progressFrame.setProgress(0);
                Thread importThread = new Thread(new MisprimingValidationTask(this, customLibraryPath, progressFrame,errorReference, completedFlag));
                importThread.start();
                // Wait until import is complete, or 2 seconds have elapsed.
                try {
                    // Waits at most 2000 ms. If the import is still running, completedFlag is
                    // still false below and the user is asked whether to continue.
                    importThread.join(2000);
                } catch (InterruptedException e) {
                    LogUtilities.warning("Thread executing fasta import on user's custom mispriming library was interrupted: " + e.getMessage());
                }
                // Closes the progress frame whether or not the import finished within the wait.
                progressFrame.cancel();

                // A reported import error blocks continuing outright and shows the error text.
                if (errorReference.get() != null) {
                    Dialogs.showMessageDialog("<html><b>The file you have selected as a mispriming library is not a valid fasta file.</b><br/><br/>Reason: " + errorReference.get(), "Invalid Custom Mispriming Library", null, Dialogs.DialogIcon.WARNING);
                    return false;
                }
                // The import did not finish in time, so the user decides. Cancel returns false and
                // Continue falls through to true.
                if(!completedFlag.get()){
                    if(!Dialogs.showContinueCancelDialog("<html><b>Unable to verify that your custom mispriming library is a valid fasta file (although it may be).</b><br/><br/>" +
                            "You may continue anyway.", "Potentially Invalid Custom Mispriming Library", null, Dialogs.DialogIcon.WARNING)){
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public Options getTaskSpecificOptions(){
        // Options of the currently selected subtask. Callers here cast the result to
        // DesignWithExistingOptions or DesignForSequencingOptions, depending on the task.
        return taskOptions.getSelectedOptions();
    }

    public void setTaskSetting(String taskSetting) {
        // Passes the subtask setting string straight to the task options.
        taskOptions.setSubtask(taskSetting);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String getNotes() {
        // Collects HTML hints about slow primer3 runs: a single primer, an optimal product size,
        // or a mispriming library. It returns an empty string when none apply.
        StringBuilder result = new StringBuilder();
        if(!getTaskOptions().isPair2()) {
             result.append("<br>Note: primer3 may run slowly when designing a single primer.<br>Consider designing pairs instead.");
        }
        
        if (getGenericRegionOptions().getOptimalProductSize() != null) {
            result.append("<br>Note: primer3 may run slowly when an optimal product size is set.<br>Consider setting max and min product size instead.");
        }

        if(getMisprimingLibraryPath() != null) {
            result.append("<br>Note: primer3 may run slowly when maximum mispriming is set too low.<br>" +
                    "If this operation does not complete quickly, consider increasing the maximum mispriming.");
        }
        // Wraps the hints in gray only when there is at least one, so the empty result stays
        // empty.
        if(result.length() > 0) {
            result.insert(0, "<font color=gray>").append("</font>");
        }
        return result.toString();
    }

    private boolean isMinLengthUnset() {
        return minSequenceLength == UNSET_LENGTH;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public String verifyOptionsAreValid() {
        // Checks from the superclass and child options come first, and any message from them is
        // returned unchanged.
        String result = super.verifyOptionsAreValid();
        if(result != null) {
            return result;
        }

        Interval selection = genericRegionOptions.getIncludedRegion();

        //only enforce the max sequence length when not designing for sequencing
        Interval targetInterval = genericRegionOptions.getTargetRegion();
        Interval requestedProductSizes = genericRegionOptions.getProductSizeRange();
        // Rejects the input only when four things hold together. The task is not sequencing, the
        // length is known and over the cap, no included region fits within the cap, and, when
        // there is no included region, a target plus twice the max product size also exceeds it.
        // Example with cap 700001: a 1001 bp target with a product range ending at 200000 gives
        // 1001 + 400000 = 401001, so the check passes.
        if(!taskOptions.isDesignForSequencingSelected()
                && !isMinLengthUnset()
                && minSequenceLength > MAX_SEQUENCE_LENGTH
                && (selection == null || selection.getLength() > MAX_SEQUENCE_LENGTH) //includedRegion check
                && (selection != null || targetInterval == null || requestedProductSizes == null || targetInterval.getLength() + 2 * requestedProductSizes.getToExclusive() > MAX_SEQUENCE_LENGTH)) { //target + productsize * 2 check
            // Half of the cap that remains after the target. For example, (700001 - 1001) / 2 =
            // 349500 is shown as the largest allowed product size, and the value is null without a
            // target.
            Integer maxAllowedTargetRegionLength = targetInterval != null ? (MAX_SEQUENCE_LENGTH - targetInterval.getLength())/2 : null;
            return "<html>" +
                    "For performance reasons, we limit the length of the sequence we pass to primer3 to "+StringUtilities.commaFormat(MAX_SEQUENCE_LENGTH)+" or less." +
                    "<br/><br/>There are two ways to satisfy these constraints - please choose one before continuing. " +
                    "<ul>" +
                    "<li>Select an included region that is less than "+StringUtilities.commaFormat(MAX_SEQUENCE_LENGTH)+" base pairs.</li>" +
                    "<li>"+(selection!=null ? "<i>Deselect your included region</i> and then s" : "S") + "pecify a target region and a maximum product size." +
                        (maxAllowedTargetRegionLength == null ? "" : " For your current target region, your product size can be at most <b>"+StringUtilities.commaFormat(maxAllowedTargetRegionLength) +"<b/> base pairs.")+
                    "</li>" +
                    "</ul>" +
                    "<br/><br/>"+(selection == null ? "" : "(You selected "+StringUtilities.commaFormat(selection.getLength())+" bp)") +
                    "</html>";
        }

        // The primer checks apply to the included region if one is set, and otherwise to the
        // shortest sequence.
        int checkLength = selection == null ? minSequenceLength : selection.getLength();
        int maxPrimerLen = characteristicsOptions.getPrimerIntOne();
        boolean pair = getTaskOptions().isPair2();
        int probeMaxLen = characteristicsOptions.getProbeIntOne();
        int minPrimerLen = characteristicsOptions.getPrimerIntThree();

        //don't check the min sequence length if we weren't told it
        if(!isMinLengthUnset()) {
            // For pairs, each primer gets half the length under integer division. Example: a
            // length of 50 gives 25, so a max primer length of 27 fails.
            if(maxPrimerLen > (checkLength)/(pair ? 2 : 1)) {
                return lengthMessage(true, maxPrimerLen, pair, selection != null, checkLength);
            }
            // A probe must fit within the whole length, and this check applies only when a probe
            // is selected.
            if(probeMaxLen > checkLength && getTaskOptions().isProbeSelected()) {
                return lengthMessage(false, probeMaxLen, false, selection != null, checkLength);
            }
            // The minimum length is the min primer length, doubled for pairs. For example, a min
            // of 18 needs 36 bases when designing a pair.
            int minLength = taskOptions.isPair2() ? minPrimerLen * 2 : minPrimerLen;
            if(checkLength < minLength) {
                String word = selection != null ? "The included region" : "Sequence";
                return word+" is too short to design primers on. It must be at least "+minLength+" bases long.";
            }
        }
       // Checked even when the sequence length is unknown. The bound is tested on the interval's
       // exclusive maximum.
       if(requestedProductSizes != null) {
           if(requestedProductSizes.getMaxExclusive() < 72){
               return "Max product size is too small. It must be at least 72 bases.";
           }
       }

        // Existing primers must satisfy the same size and GC constraints, because primer3 returns
        // no results otherwise.
        if(taskOptions.isDesignWithExistingSelected()) {
            // Built with an exclusive end of maxPrimerLen + 1 so that the max length itself is
            // allowed. For example, 18 and 27 give [18, 28).
            Interval primerSizeInterval = new Interval(minPrimerLen, maxPrimerLen+1);
            // Index 0 is the lower bound and index 1 the upper bound. Both are percentages
            // compared with gcPct inclusively.
            List<Double> gcContentBounds = Arrays.asList(characteristicsOptions.getPrimerDoubleFour(), characteristicsOptions.getPrimerDoubleSix());
            try {
                DesignWithExistingOptions existingOptions = (DesignWithExistingOptions) getTaskSpecificOptions();

                DesignWithExistingOptions.DesigningFor designingFor = existingOptions.getDesigningFor();
                if(designingFor == DesignWithExistingOptions.DesigningFor.PARTNER_FOR_EXISTING){
                    AnnotatedPluginDocument existingPrimer = existingOptions.getExistingPrimer();
                    if(existingPrimer == null){
                        // A missing selection is accepted only where RuntimeMode marks document
                        // selection as optional.
                        if(!RuntimeMode.isDocumentSelectionOptional()) {
                            return "Please select a primer to design a partner for.";
                        }
                    } else {
                        // For oligo documents only the binding sequence is measured, so an
                        // existing 5' extension does not count toward the length or GC.
                        final String primerText = getSequenceText((SequenceDocument) existingPrimer.getDocument());
                        int primerLength = primerText.length();
                        if(primerLength > 60){
                            return "The existing primer you have chosen is over 60 bp in length. Primer3 cannot work with primers this long.";
                        }
                        // gcFraction returns a fraction, which is scaled to a percent to match the
                        // bounds. For example, 0.5 becomes 50.
                        double gcPct = PrimerUtilities.gcFraction(primerText) * 100d;
                        if(!primerSizeInterval.contains(primerLength)){
                            return describeMismatch(true, "primer", "size", "was "+primerLength+ " bp",""+primerSizeInterval.getMin(), "" + primerSizeInterval.getMaxInclusive()," bp");
                        }
                        if(!(gcContentBounds.get(0) <= gcPct && gcPct <= gcContentBounds.get(1))){
                            return describeMismatch(true, "primer", "GC content", "had a GC of "+new Percentage(gcPct,2), new Percentage(gcContentBounds.get(0),2).toString(),new Percentage(gcContentBounds.get(1),2).toString(),"");
                        }

                    }
                } else if(designingFor == DesignWithExistingOptions.DesigningFor.PROBE_FOR_PAIR){
                    final AnnotatedPluginDocument pairLeftDoc = existingOptions.getExistingPairLeft();
                    final AnnotatedPluginDocument pairRightDoc = existingOptions.getExistingPairRight();

                    if(pairLeftDoc == null || pairRightDoc == null) {
                        if(!RuntimeMode.isDocumentSelectionOptional()) {
                            return "Please select a left and right primer to design the probe for.";
                        }
                    } else {
                        final String pairLeft = getSequenceText((SequenceDocument) pairLeftDoc.getDocument());
                        final String pairRight = getSequenceText((SequenceDocument) pairRightDoc.getDocument());

                        // Forward is checked before reverse, and the first failing size or GC
                        // check returns its message.
                        List<PrimerStats> primerStats = Arrays.asList(
                            new PrimerStats("forward", pairLeft.length(), PrimerUtilities.gcFraction(pairLeft)* 100d),
                            new PrimerStats("reverse", pairRight.length(), PrimerUtilities.gcFraction(pairRight)* 100d)
                        );

                        for(PrimerStats primer : primerStats) {
                            String side = primer.name;
                            Integer length = primer.length;
                            Double gcPct = primer.gcPercent;
                            String primerName = side+" primer";

                            if(!primerSizeInterval.contains(length)){
                                return describeMismatch(false, primerName, "size", "was "+length+ " bp",""+primerSizeInterval.getMin(), "" + primerSizeInterval.getMaxInclusive()," bp");
                            }
                            if(!(gcContentBounds.get(0) <= gcPct && gcPct <= gcContentBounds.get(1))){
                                return describeMismatch(false, primerName, "GC content", "had a GC of "+new Percentage(gcPct,2), new Percentage(gcContentBounds.get(0),2).toString(), new Percentage(gcContentBounds.get(1),2).toString(),"");
                            }
                        }
                    }
                }
            } catch (DocumentOperationException e) {
                //ignore
            }
        }
        // The GC clamp value may not exceed the min primer length.
        if(characteristicsOptions.getPrimerIntFour() > minPrimerLen) {
            return "GC Clamp cannot be larger than min primer length";
        }
        // An empty string comes back only when Custom is selected with an empty path, since None
        // yields null.
        if (getMisprimingLibraryPath() != null && getMisprimingLibraryPath().isEmpty()) {
            return "Cannot have an empty custom mispriming library. Please specify a file or select \"None\" from the Mispriming Library dropdown.";
        }

        // Rejects this salt correction formula when combined with a min primer size of at most 1
        // and a min GC of at most 0. Changing either parameter clears the error.
        if(getTmOptions().getSaltCorrectionFormula().intValue() == TmOptions.TmOptionValue.CRASH_PRONE_FORMULA.primer3Value &&
                getCharacteristicsOptions().getPrimerIntThree() <= 1 &&
                        getCharacteristicsOptions().getPrimerDoubleFour() <= 0){
            return "Primer3 crashes when using the " + TmOptions.TmOptionValue.CRASH_PRONE_FORMULA.getLabel()+ " salt correction formula with:\n"+
                    "- a primer size min of 1, AND\n" +
                    "- a min GC content of 0 or less.\n\n" +
                    "Please adjust one of these parameters to a different value (e.g. set min primer length to 2)";

        }
        return null;
    }

    /**
     * Example: (true, 30, true, false, 50) says the max primer length of 30 can be no more than
     * half your sequence length (50).
     */
    private static String lengthMessage(boolean primer, int primerOrProbeMax, boolean pair, boolean selectionUsed, int checkLength) {
        return "Your max "+(primer ? "primer" : "probe")+" length (under the \"Characteristics\" options -> "+(primer ? "Primer" : "DNA Probe")+" tab) of "+primerOrProbeMax +" is too long. " +
                "It can be no more than "+(pair ? "half " : "")+"your "+(selectionUsed ? "included region" : "sequence") + " length (" + checkLength + ")";
    }

    /**
     * For oligos, returns the binding sequence so that 5' extensions are excluded. Otherwise it
     * returns the full sequence string.
     */
    private static String getSequenceText(SequenceDocument existingPrimer) {
        if(existingPrimer instanceof OligoSequenceDocument){
            return ((OligoSequenceDocument)existingPrimer).getBindingSequence().toString();
        }
        return existingPrimer.getSequenceString();
    }

    /**
     * designPartner picks the wording. For example, size data "was 30 bp" with bounds 18 and 27
     * and suffix " bp" reads "primer was 30 bp but you specified between 18 and 27 bp".
     */
    static String describeMismatch(boolean designPartner, String primer, String attribute, String existingValText, String userMin, String userMax, String suffix){
        String noun;
        if(designPartner){
            noun = primer + " you're designing a partner for";
        } else {
            noun = primer + " in the pair you're designing a probe for";
        }

        return "The " + attribute + " of the " + noun + " doesn't match your constraints (primer "+existingValText+" but you specified between "+userMin+" and " + userMax + "" + suffix+").<br/><br/> " +
                "Primer3 never returns results in this situation.";
    }

    public DesignTaskOptions getTaskOptions() {
        return taskOptions;
    }

    public Primer3Settings getPrimer3Settings() {
        return getTaskOptions().getPrimer3Settings();
    }

    /**
     * Three checkboxes choosing which oligos primer3 picks. Forward and reverse are on by default
     * and the probe is off.
     */
    public static class OligosToPickOptions extends Options {
        protected final BooleanOption forwardOption;
        protected final BooleanOption reverseOption;
        protected final BooleanOption probeOption;

        public OligosToPickOptions() {
            forwardOption = addBooleanOption("forwardOption", "Forward Primer", true);
            probeOption = addBooleanOption("probeOption", "DNA Probe", false);
            reverseOption = addBooleanOption("reverseOption", "Reverse Primer", true);
        }

        @Override
        protected JPanel createPanel() {
            // Adds the three checkboxes as one centered row, in forward, probe, reverse order,
            // below the default panel content.
            JPanel panel = super.createPanel();
            Box checkboxBox = Box.createHorizontalBox();
            checkboxBox.add(Box.createHorizontalGlue());
            checkboxBox.add(forwardOption.getComponent());
            checkboxBox.add(probeOption.getComponent());
            checkboxBox.add(reverseOption.getComponent());
            checkboxBox.add(Box.createHorizontalGlue());
            panel.add(checkboxBox);
            return panel;
        }

        /**
         * Maps each checkbox onto the matching primer3 pick tag: forward to left primer, reverse
         * to right primer and probe to internal oligo.
         */
        public Primer3Settings toPrimer3Settings() {
            Primer3Settings result = new Primer3Settings();
            result.set(Primer3Tags.PICK_LEFT_PRIMER, forwardOption.getValue());
            result.set(Primer3Tags.PICK_RIGHT_PRIMER, reverseOption.getValue());
            result.set(Primer3Tags.PICK_INTERNAL_OLIGO, probeOption.getValue());
            return result;
        }

        public void setForward(boolean value) {
            forwardOption.setValue(value);
        }

        public void setReverse(boolean value) {
            reverseOption.setValue(value);
        }

        public void setProbe(boolean value) {
            probeOption.setValue(value);
        }

        public void setAll(boolean forward, boolean reverse, boolean probe) {
            setForward(forward);
            setReverse(reverse);
            setProbe(probe);
        }

        public boolean isForward() {
            return forwardOption.getValue();
        }

        public boolean isReverse() {
            return reverseOption.getValue();
        }

        @Override
        public String verifyOptionsAreValid() {
            boolean forward = forwardOption.getValue();
            boolean reverse = reverseOption.getValue();
            boolean probe = probeOption.getValue();
            // At least one oligo must be picked, and a probe requires both primers or neither. For
            // example, probe with forward only fails, while probe alone passes.
            if(!forward && !reverse && !probe) {
                return "You must selected at least one of Forward, Reverse or Probe.";
            }
            if(probe && forward != reverse) {
                return "You must select both forward and reverse when designing a probe to match.";
            }
            return null;
        }
    }

    /**
     * Region types offered in the Task combo box. Each one decides which generic region fields
     * stay visible and which primer3 task string it carries.
     */
    public enum DesignRegionType {
        GENERIC("generic", new OptionValue("genericOptionValue", "Generic", "Standard primer design")){
            @Override
            public void alterRegionOptions(GenericRegionOptions options){
                // Generic design shows the target, included, excluded and product size fields.
                options.showOnly(options.targetRegionOption, options.includedRegionOption, options.excludedRegionOption, options.productSizeOption);
            }
        },

        CLONING("pick_cloning_primers", new OptionValue("cloningOptionValue", "Precise", "Designs primers to amplify a specific region, suitable for cloning")){
            @Override
            public void alterRegionOptions(GenericRegionOptions options){
                // Precise design shows only the included region.
                options.showOnly(options.includedRegionOption);
            }
        };

        /**
         * Returned by getPrimer3String, for example pick_cloning_primers for CLONING.
         */
        private String primer3String;
        /**
         * Compared by getRegionType and setRegionType to map combo box values to constants.
         */
        private OptionValue optionValue;

        DesignRegionType(String primer3String, OptionValue optionValue) {
            this.primer3String = primer3String;
            this.optionValue = optionValue;
        }

        public abstract void alterRegionOptions(GenericRegionOptions options);

        public String getPrimer3String() {
            return primer3String;
        }
    }




    public OutputConverter.ExistingOligoLinker createOutputConverter() throws DocumentOperationException {
        // Has three outcomes. It can return a linker matching the single existing primer by
        // binding sequence, or one returning the existing left and right primers by oligo type.
        // Otherwise it returns a linker that does nothing.
        if(taskOptions.isDesignWithExistingSelected()) {
            AnnotatedPluginDocument existingPrimer = ((DesignWithExistingOptions)getTaskSpecificOptions()).getExistingPrimer();
            if(existingPrimer != null) {
                final OligoSequenceDocument existingOligo = toOligoDocument(existingPrimer);
                return OutputConverter.createLinker(new OutputConverter.ExistingOligoFinder() {
                    @Override
                    public OligoSequenceDocument findExistingOligo(SequenceAnnotation annotation, OligoType type) {
                        CharSequence bindingSequence = existingOligo.getBindingSequence();
                        // Only annotations whose oligo sequence matches the existing binding
                        // sequence, with ambiguity codes allowed, are linked to the existing
                        // oligo.
                        if(bindingSequencesMatch(annotation.getQualifierValue(AnnotationQualifiers.OLIGO_SEQUENCE), bindingSequence)) {
                            return existingOligo;
                        }
                        return null;
                    }
                });
            }

            // Reached when no single existing primer is chosen. The pair linker is used only if a
            // left primer exists.
            final OligoSequenceDocument leftOligo = toOligoDocument(((DesignWithExistingOptions)getTaskSpecificOptions()).getExistingPairLeft());
            final OligoSequenceDocument rightOligo = toOligoDocument(((DesignWithExistingOptions)getTaskSpecificOptions()).getExistingPairRight());
            if(leftOligo != null) {
                // Left and right primers are expected to be chosen together.
                assert rightOligo !=null;

                return OutputConverter.createLinker(new OutputConverter.ExistingOligoFinder() {
                    @Override
                    public OligoSequenceDocument findExistingOligo(SequenceAnnotation annotation, OligoType type) {
                        // Forward annotations map to the left oligo and reverse ones to the right.
                        // Any other type links to nothing.
                        if(type == OligoType.Forward) {
                            return leftOligo;
                        } else if(type == OligoType.Reverse) {
                            return rightOligo;
                        }
                        return null;
                    }
                });
            }
        }
        // Without existing oligos, link ignores every annotation.
        return new OutputConverter.ExistingOligoLinker() {
            @Override
            public void link(SequenceAnnotation annotation, OligoType type) {
            }
        };
    }

    private OligoSequenceDocument toOligoDocument(AnnotatedPluginDocument doc) throws DocumentOperationException {
        // The document is expected to hold an OligoSequenceDocument.
        return (OligoSequenceDocument) doc.getDocument();
    }

    /**
     * Compares the sequences position by position. possiblyEqual lets an ambiguity code match any
     * base it covers, so R against A matches. Sequences of different lengths never match.
     */
    private static boolean bindingSequencesMatch(CharSequence s1, CharSequence s2) {
        if(s1.length() != s2.length()) {
            return false;
        }
        for (int i = 0; i < s1.length(); i++) {
            if(!Nucleotides.getState(s1.charAt(i)).possiblyEqual(Nucleotides.getState(s2.charAt(i)))) {
               return false;
            }
        }
        return true;
    }

    /**
     * Holds a name, a length and a GC percent so that the probe-for-pair check can loop over both
     * primers the same way.
     */
    private static class PrimerStats {
        public final String name;
        public final Integer length;

        public final Double gcPercent;

        private PrimerStats(String name, Integer length, Double gcPercent) {
            this.name = name;
            this.length = length;
            this.gcPercent = gcPercent;
        }
    }

    /**
     * Set after the first full pass, so later calls on this instance skip the extension and
     * sequencing length dialogs. Custom library validation is not covered by this flag.
     */
    private boolean sequenceCheckDone = false;

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if(taskOptions.isDesignWithExistingSelected()){
            DesignWithExistingOptions options = (DesignWithExistingOptions) getTaskSpecificOptions();
            String message = null;
            // A warning applies only when the options set an extension for that side and the
            // existing primer already has one.
            boolean hasForwardExtension = getForwardExtension() != null && hasExtension(options.getExistingPairLeft());
            boolean hasReverseExtension = getReverseExtension() != null && hasExtension(options.getExistingPairRight());
            if(hasForwardExtension) {
                if(hasReverseExtension) {
                    message = "The existing primers already have extensions. Their extension will be replaced by the ones you have specified in the options.";
                } else {
                    message = "The existing left primer already has an extension. It will be replaced by the extension you have specified in the options.";
                }
            } else if(hasReverseExtension) {
                message = "The existing right primer already has an extension. It will be replaced by the extension you have specified in the options.";
            } else if(getForwardExtension() != null && hasExtension(options.getExistingPrimer())) {
                message = "The existing primer already has an extension. It will be replaced by the extension you have specified in the options.";
            }
            // Declining the dialog stops the run. Don't Show Again is handled by Dialogs under the
            // key overwritingExtensions.
            if(message != null && !sequenceCheckDone) {
                Object result = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Overwriting Extension"), message, "overwritingExtensions", "Don't Show Again");
                if(Dialogs.OK != result) {
                    return false;
                }
            }
        } else if(taskOptions.isDesignForSequencingSelected()) {
            if(!sequenceCheckDone) {
                int len = minSequenceLength;
                boolean selectionDesign = false;
                if(((DesignForSequencingOptions)getTaskSpecificOptions()).isSelectionDesign()) {
                    // A selection-based sequencing design measures the selection length instead of
                    // the shortest sequence.
                    len = genericRegionOptions.getSelectionLength();
                    selectionDesign = true;
                }
                // Over 100000 bases stops the run, and over 50000 asks whether to continue. For
                // example, 60000 shows the continue/cancel dialog.
                if(len > 100000) {
                    Dialogs.showMessageDialog("<b>The sequence is too long to generate sequencing primers.</b><br><br>" +
                            "The "+(selectionDesign ? "selected " : "") +"sequence is longer than 100'000 bp. Please select a shorter region to generate sequencing primers.", "Too long for sequencing primers");
                    return false;
                } else if(len > 50000) {
                    if(!Dialogs.showContinueCancelDialog("<b>The sequence is very long, Geneious might hang.</b><br><br>" +
                            "The "+(selectionDesign ? "selected " : "") +"sequence is longer than 50'000 bp. Primer3 will likely take a very long time to design sequencing primers.<br>Do you still want to continue?",
                            "Sequence very long for sequencing primers", null, Dialogs.DialogIcon.WARNING)) {
                        return false;
                    }
                }

            }
        }
        // Custom library validation runs on every call, after the task-specific dialogs.
        if(!advancedOptions.areValuesGoodEnoughToContinue()) {
            return false;
        }
        sequenceCheckDone = true;
        return true;
    }

    private boolean hasExtension(AnnotatedPluginDocument document) {
        if(document == null) {
            return false;
        }
        OligoSequenceDocument oligo = (OligoSequenceDocument) document.getDocumentOrNull();
        // A binding interval that starts after index 0 means bases precede the binding region,
        // which this method counts as an extension.
        return oligo.getBindingInterval().getMinimumIndex() != 0;
    }
}
