/*
 * Builds the option tree for a primer3-based primer design operation and turns the user's choices
 * into values the design run reads. The constructor nests child option sets in display order: task
 * selection, then a region-type combo box wrapping the region options, then Tm calculation,
 * characteristics and an advanced panel for 5' extensions and mispriming libraries. Listeners keep
 * dependent controls enabled or shown to match the chosen oligos, region type and library.
 * verifyOptionsAreValid returns the first failing check's message, and
 * areValuesGoodEnoughToContinue asks the user about replaced extensions and validates a custom
 * library file. getOutputConverter then supplies, for design-with-existing tasks, the existing
 * oligo documents that matching primer3 results map to.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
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
import com.nordedex.plugins.primerDesign.primer3io.Primer3Keys;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.bt;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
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
     * Upper bound on the sequence length handed to primer3: the fixed value on Windows and
     * effectively unbounded elsewhere. verifyOptionsAreValid compares sequence, included-region
     * and target-plus-product lengths against it.
     */
    private static final int maxPrimer3Length = SystemUtilities.isWindows() ? 700001 : Integer.MAX_VALUE;

    /**
     * Sentinel for minSequenceLength meaning the input length is not known. The no-argument
     * constructor passes it, and every length check in verifyOptionsAreValid is then skipped.
     */
    static final int NO_LENGTH_LIMIT = -1;
    /**
     * Task selection, meaning which oligos to pick and how. The same instance is handed to
     * AdvancedOptions so its extension buttons and pair mispriming field follow the chosen oligos.
     */
    private DesignTaskOptions taskOptions = new DesignTaskOptions();
    /**
     * Assigned inside the anonymous child Options in the constructor; the region-type listener and
     * numPairsOption both need it set before they use it.
     */
    GenericRegionOptions genericRegionOptions;
    /** user-friendly generic / precise cloning options */
    Options.ComboBoxOption<Options.OptionValue> designRegionTypeOption;

    /**
     * Length of the shortest input sequence, or NO_LENGTH_LIMIT. verifyOptionsAreValid uses it as
     * the available length when no included region is selected.
     */
    private int minSequenceLength;
    private Options.IntegerOption numPairsOption;
    private TmOptions tmOptions;
    private DesignCharacteristicsOptions characteristicsOptions;
    /**
     * Holds the extension and mispriming controls; the public getters and setters below forward to
     * it.
     */
    private final AdvancedOptions advancedOptions;

    public DesignOptions(int minSequenceLength, boolean allSequencesCircular) throws DocumentOperationException {
        this(minSequenceLength, allSequencesCircular, false);
    }

    /**
     * Builds the children in display order. numPairsOption is created on genericRegionOptions, so
     * it must come after the anonymous block that constructs that object. The probe-length
     * listener needs both taskOptions and characteristicsOptions, so it is wired after both exist.
     */
    public DesignOptions(final int minSequenceLength, final boolean allSequencesCircular, final boolean allSelectionsCanBeOneRegionType) throws DocumentOperationException {
        this.minSequenceLength = minSequenceLength;
        /* add p3 task selection panel */
        addChildOptions("taskOptions", "", "", taskOptions);


        /* add user-friendly generic / cloning region options panel */
        addChildOptions("panelForRegionType", "", "", new Options() {
            {
                // Generic is the default value. Its region layout is applied by the explicit
                // listener call below, because no change event fires for the initial value.
                designRegionTypeOption = addComboBoxOption("designRegionTypeOption", "Task:", Arrays.asList(DesignRegionType.GENERIC.optionValue, DesignRegionType.CLONING.optionValue),
                        DesignRegionType.GENERIC.optionValue);
                SimpleListener listener;
                designRegionTypeOption.addChangeListener(listener = new SimpleListener(){
                    public void objectChanged() {
                        // Each change of task re-shows the matching region controls. For example,
                        // switching to Precise leaves only the included-region option visible.
                        getDesignRegionType().alterRegionOptions(genericRegionOptions);
                    }
                });
                // Created after the listener is attached but before the listener is first invoked,
                // so alterRegionOptions never receives a null argument.
                genericRegionOptions = new GenericRegionOptions(minSequenceLength, allSequencesCircular, allSelectionsCanBeOneRegionType);
                addChildOptions("genericRegionOptions", "", "", genericRegionOptions);
                // Run once by hand so the initial Generic layout is applied without waiting for a
                // change event.
                listener.objectChanged();
            }

            @Override
            protected JPanel createPanel() {
                // Lays the Task label and combo box in a top strip whose painting draws the top
                // piece of a rounded border. The region options sit below it, framed by the
                // matching border, so both read as one framed box.
                return new JPanel(new BorderLayout(0, 0)) {
                    {
                        final Box box = Box.createHorizontalBox();
                        JPanel first = new JPanel() {
                            protected void paintComponent(Graphics g) {
                                super.paintComponent(g);
                                // Draws the border piece that joins this strip to the box holding
                                // the label and combo box.
                                OptionsPanel.RoundedLineBorder.drawBorderForTopComponent(this, box, g);
                            }
                        };

                        box.add(Box.createHorizontalStrut(4));
                        box.add(new JLabel(designRegionTypeOption.getDisplayedLabel()));
                        box.add(Box.createHorizontalStrut(4));
                        ((JComboBox) designRegionTypeOption.getComponent()).setMaximumSize(((JComboBox) designRegionTypeOption.getComponent()).getPreferredSize());
                        // The combo box's maximum size was capped at its preferred size on the
                        // line above, so the horizontal box does not stretch it across the whole
                        // strip.
                        box.add(designRegionTypeOption.getComponent());
                        box.add(Box.createHorizontalStrut(2));

                        first.setLayout(new BoxLayout(first, BoxLayout.X_AXIS));
                        first.add(Box.createHorizontalStrut(10));
                        first.add(box);
                        // Glue after the box pushes the label and combo box to the left, after a
                        // 10 pixel inset.
                        first.add(Box.createHorizontalGlue());
                        JPanel second = new JPanel(new BorderLayout());
                        second.add(genericRegionOptions.getPanel(), BorderLayout.CENTER);
                        second.setBorder(new OptionsPanel.RoundedLineBorder(null, true));
                        add(first, BorderLayout.NORTH);
                        add(second, BorderLayout.CENTER);
                    }
                };
            }
        });
        // At least 1 pair, default 5, with no practical upper limit. The option is created on the
        // region options, so it appears inside that panel rather than as a direct child here.
        numPairsOption = genericRegionOptions.createIntegerOption("numPairsOption", "Number of pairs to generate:", 5, 1, Integer.MAX_VALUE);

        /* salt concentration / Tm calculation options panel */
        tmOptions = new TmOptions(getClass());
        addCollapsibleChildOptions("saltConcentrationOptions", "Tm Calculation", "", tmOptions, false, true);


        /* other / main characteristics options panel */
        characteristicsOptions = new DesignCharacteristicsOptions();
        addCollapsibleChildOptions("characteristics", "Characteristics", "", characteristicsOptions, false, true);

        /* disable this option if not designing a probe: */
        final DoubleOption lengthOption = characteristicsOptions.getProbeOnlyOption();
        // The probe-only characteristic is editable only while a probe is among the oligos to
        // pick. The listener is attached to every task selection option, so a change to any of
        // them re-evaluates it.
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                lengthOption.setEnabled(taskOptions.isProbeSelected());
            }
        };
        for(Option<?, ?> option : taskOptions.getTaskSelectionOptions()){
            option.addChangeListener(listener);
        }
        // Sets the initial enabled state, since no change event has fired yet.
        listener.objectChanged();


        // Receives the same taskOptions instance, so the extension buttons and pair mispriming
        // field track the selected oligos.
        advancedOptions = new AdvancedOptions(taskOptions);
        addCollapsibleChildOptions("extension", "Advanced", "", advancedOptions, false, true);

    }

    public DesignOptions() throws DocumentOperationException {
        this(NO_LENGTH_LIMIT, true, true);
    }

    public final IntegerOption getNumPairsOption(){
        return numPairsOption;
    }

    public final GenericRegionOptions getGenericRegionOptions() {
        return genericRegionOptions;
    }

    /**
     * Degeneracy settings live inside the characteristics options; this is a shortcut to them.
     */
    public final DegeneracyOptions getDegeneracyOptions() {
        return characteristicsOptions.getDegeneracyOptions();
    }

    public final DesignCharacteristicsOptions getCharacteristicsOptions() {
        return characteristicsOptions;
    }

    public final TmOptions getTmOptions() {
        return tmOptions;
    }

    /**
     * Maps the combo box's selected value back to its enum constant by comparing each constant's
     * optionValue. It throws IllegalStateException if the value matches no constant.
     */
    public DesignRegionType getDesignRegionType(){
        OptionValue value = designRegionTypeOption.getValue();
        for(DesignRegionType type : DesignRegionType.values()) {
            if(type.optionValue.equals(value)) {
                return type;
            }
        }
        throw new IllegalStateException("unexpected value: " + value);
    }
    /**
     * The reverse of getDesignRegionType: selects the combo entry equal to the type's optionValue.
     * It throws IllegalStateException if the combo box does not offer that value.
     */
    public void setDesignRegionType(DesignRegionType type){
        for(OptionValue value : designRegionTypeOption.getPossibleOptionValues()) {
            if(value.equals(type.optionValue)) {
                designRegionTypeOption.setValue(value);
                return;
            }
        }
        throw new IllegalStateException("unexpected value: " + type);
    }

    /**
     * Returns null when the forward extension button is disabled, that is, when the task does not
     * pick a forward primer.
     */
    public DefaultNucleotideSequence getForwardExtensionSequence() {
        return advancedOptions.getForwardExtensionSequence();
    }

    public DefaultNucleotideSequence getReverseExtensionSequence() {
        return advancedOptions.getReverseExtensionSequence();
    }

    /**
     * Null when no library is chosen. Otherwise this is a bundled resource path or the custom file
     * field's text.
     */
    public String getMisprimingLibraryPath() {
        return advancedOptions.getMisprimingLibraryPath();
    }

    /**
     * Forwards to the mispriming combo box. A change there re-evaluates which max-mispriming
     * fields are enabled.
     */
    public void setMisprimingLibrary(OptionValue value) {
        advancedOptions.setMisprimingLibrary(value);
    }

    public double getMaxMispriming() {
        return advancedOptions.getMaxMispriming();
    }

    public void setMaxMispriming(double d) {
        advancedOptions.setMaxMispriming(d);
    }

    public double getMaxMisprimingPair() {
        return advancedOptions.getMaxMisprimingPair();
    }

    public void setMaxMisprimingPair(double d) {
        advancedOptions.setMaxMisprimingPair(d);
    }

    public void setCustomLibraryPath(String s) {
        advancedOptions.setCustomLibraryPath(s);
    }

    /**
     * Advanced panel. It holds a horizontal row of forward and reverse 5' extension buttons, a
     * mispriming library combo box with a dependent custom file field, and two max-mispriming
     * thresholds. Enabled states follow both the task selection and the library choice, and are
     * resynchronised whenever the panel is built.
     */
    private static class AdvancedOptions extends Options {

        private final ButtonOption forwardExtensionButton;
        private final ButtonOption reverseExtensionButton;
        private final ExtensionOptions forwardExtension;
        private final ExtensionOptions reverseExtension;
        private final ComboBoxOption<OptionValue> misprimingLibrary;
        private final FileSelectionOption customLibrary;
        /**
         * Identity matters here: isLibrarySelected compares against this instance with !=, and
         * getMisprimingLibraryPath compares with equals.
         */
        private static final OptionValue NONE_OPTION = new OptionValue("none", "None");
        /**
         * Selecting this value shows the custom file field, because that field is registered as
         * its dependent.
         */
        private static final OptionValue CUSTOM_OPTION = new OptionValue("custom", "Custom library", "(fasta format)");
        private final DoubleOption maxMispriming;
        private final DoubleOption maxMisprimingPair;
        private final SimpleListener taskChangeListener;
        private final DesignTaskOptions designTaskOptions;
        /**
         * A single shared importer, used only to check that a custom library parses as nucleotide
         * FASTA.
         */
        static final FastaImporter fastaImporter = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.Sequences);

        AdvancedOptions(final DesignTaskOptions designTaskOptions) {
            this.designTaskOptions = designTaskOptions;
            beginAlignHorizontally("5' Extensions:", false);

            // The button text starts as "Fwd: none" and is rewritten by the listener below
            // whenever the extension changes.
            forwardExtensionButton = addButtonOption("forwardExtensionButton", "", "Fwd: none");
            forwardExtension = new ExtensionOptions();
            forwardExtension.setCompact(true);
            // The extension options are attached as a child and tied to the button as its
            // dependent options, labelled Forward Extension.
            addChildOptions("forwardExtension", null, null, forwardExtension, true);
            forwardExtensionButton.addDependentChildOptions(forwardExtension, "Forward Extension");
            forwardExtension.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    // Keeps the button label in step with the current extension sequence, prefixed
                    // with "Fwd: ".
                    forwardExtensionButton.setValue("Fwd: " + ExtensionButtonOption.getButtonText(forwardExtension.getExtensionSequence()));
                }
            });

            reverseExtensionButton = addButtonOption("reverseExtensionButton", "", "Rev: none");
            reverseExtension = new ExtensionOptions();
            reverseExtension.setCompact(true);
            addChildOptions("reverseExtension", null, null, reverseExtension, true);
            reverseExtensionButton.addDependentChildOptions(reverseExtension, "Reverse Extension");
            reverseExtension.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    // Same as the forward button: the label tracks the reverse extension, prefixed
                    // with "Rev: ".
                    reverseExtensionButton.setValue("Rev: " + ExtensionButtonOption.getButtonText(reverseExtension.getExtensionSequence()));
                }
            });
            endAlignHorizontally();

            // The first entry, None, is the default. Apart from None and Custom, each entry's name
            // also names its bundled FASTA file through getLibraryPath; for example rodent maps to
            // rodent.fasta.
            OptionValue[] values = new OptionValue[]{
                    NONE_OPTION,
                    new OptionValue("human_and_simple", "Human", "Contains microsatellites"),
                    new OptionValue("rodent_and_simple", "Rodent and Simple", "Contains microsatellites"),
                    new OptionValue("rodent", "Rodent", "No microsatellites"),
                    new OptionValue("drosophila", "Drosophila", ""),
                    CUSTOM_OPTION
            };

            beginAlignHorizontally("Mispriming Library:", false);
            misprimingLibrary = addComboBoxOption("misprimingLibrary", "", values, values[0]);
            misprimingLibrary.setDescription("Select a library of repeats which primers should not amplify.");

            // Accepts a file when its lowercased name ends with any of the extensions returned by
            // FastaImporter.a for the nucleotide alphabet.
            FileUtils.c filter = new FileUtils.c() {
                public String getDescription() {
                    return "Fasta Files";
                }

                public boolean accept(File file, String s) {
                    // Lowercasing the name lets upper-case file names match lowercase extensions.
                    s = s.toLowerCase();
                    //noinspection unchecked
                    for(String extension : (List<String>) (List) FastaImporter.a(SequenceDocument.Alphabet.NUCLEOTIDE)) {
                        if(s.toLowerCase().endsWith(extension)) {
                            return true;
                        }
                    }
                    return false;
                }
            };
            // The file field starts at the bundled path of the second listed library, so switching
            // to Custom shows an existing FASTA path until the user browses for another.
            customLibrary = addFileSelectionOption("customLibrary", "", getLibraryPath(values[1]), new String[0], "Browse", filter);
            customLibrary.setSelectionType(JFileChooser.FILES_ONLY);
            // The custom file field is visible only while Custom library is selected.
            misprimingLibrary.addDependent(customLibrary, CUSTOM_OPTION);
            customLibrary.setDescription("The location of the fasta file containing the mispriming library");

            endAlignHorizontally();

            beginAlignHorizontally("Max Mispriming:", false);
            // Defaults are 12 for a single primer and 24 for a pair, both limited to 0–100 in
            // steps of 1.
            maxMispriming = addMaxMisprimingOption("maxMispriming", "", 12.0, "The maximum allowed weighted similarity with any sequence in Mispriming Library");
            maxMisprimingPair = addMaxMisprimingOption("maxMisprimingPair", "Pair:", 24.0, "<html>The maximum allowed sum of similarities of a primer pair (one similarity for each primer) with any single sequence in the mispriming library.<br/>" +
                    "Library sequence weights are not used in computing the sum of similarities.</html>");
            // A threshold only matters when a library is chosen. The pair threshold also needs
            // both forward and reverse primers, so a forward-only task disables it even when a
            // library is chosen.
            final SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    maxMispriming.setEnabled(isLibrarySelected());
                    maxMisprimingPair.setEnabled(isPairMisprimingEnabled());
                }
            };
            // Runs on library changes. Task changes reach it through taskChangeListener.
            misprimingLibrary.addChangeListener(listener);
            endAlignHorizontally();


            // Extension buttons are enabled only for the primers being picked. Because the
            // extension getters check the button state, this also makes them return null for
            // primers that are not picked.
            taskChangeListener = new SimpleListener() {
                public void objectChanged() {
                    boolean hasForward = designTaskOptions.isForwardSelected();
                    forwardExtensionButton.setEnabled(hasForward);
                    boolean hasReverse = designTaskOptions.isReverseSelected();
                    reverseExtensionButton.setEnabled(hasReverse);
                    listener.objectChanged();
                }
            };
            designTaskOptions.addChangeListener(taskChangeListener);
        }

        /**
         * True only when a library is chosen and the task picks both forward and reverse primers.
         */
        private boolean isPairMisprimingEnabled() {
            return isLibrarySelected() && designTaskOptions.isForwardSelected() && designTaskOptions.isReverseSelected();
        }

        /**
         * Compares by reference with the shared NONE_OPTION instance.
         */
        private boolean isLibrarySelected() {
            return misprimingLibrary.getValue() != AdvancedOptions.NONE_OPTION;
        }

        /**
         * Adds a 0–100 threshold field that steps by 1, with the given default and tooltip.
         */
        private DoubleOption addMaxMisprimingOption(String name, String label, double defaultValue, String description) {
            DoubleOption option = addDoubleOption(name, label, defaultValue, 0.0, 100.0);
            option.setIncrement(1.0);
            option.setDescription(description);
            return option;
        }

        @Override
        protected JPanel createPanel() {
            // After the components exist, the task listener sets the initial enabled state of both
            // extension buttons and both thresholds.
            JPanel panel = super.createPanel();
            taskChangeListener.objectChanged();
            return panel;
        }

        public double getMaxMispriming() {
            return maxMispriming.getValue();
        }

        public void setMaxMispriming(double d) {
            maxMispriming.setValue(d);
        }

        public double getMaxMisprimingPair() {
            return maxMisprimingPair.getValue();
        }

        public void setMaxMisprimingPair(double d) {
            maxMisprimingPair.setValue(d);
        }

        public void setCustomLibraryPath(String s) {
            customLibrary.setValue(s);
        }


        /**
         * A disabled button means no forward primer is picked, so any stored extension is ignored
         * and null is returned.
         */
        DefaultNucleotideSequence getForwardExtensionSequence() {
            if(!forwardExtensionButton.isEnabled()) {
                return null;
            }
            return forwardExtension.getExtensionSequence();
        }

        DefaultNucleotideSequence getReverseExtensionSequence() {
            if(!reverseExtensionButton.isEnabled()) {
                return null;
            }
            return reverseExtension.getExtensionSequence();
        }

        /**
         * For example, choosing Rodent returns the absolute path of
         * mispriming_libraries/rodent.fasta, located for PrimerDesignPlugin. Custom returns the
         * file field's text as typed, which may be empty.
         */
        String getMisprimingLibraryPath() {
            if(misprimingLibrary.getValue().equals(NONE_OPTION)) {
                return null;
            }
            if(misprimingLibrary.getValue().equals(CUSTOM_OPTION)) {
                return customLibrary.getValue();
            }
            return getLibraryPath(misprimingLibrary.getValue());
        }

        /**
         * Builds the path from the option value's name plus ".fasta", under the
         * mispriming_libraries resource folder of PrimerDesignPlugin.
         */
        private static String getLibraryPath(OptionValue value) {
            return FileUtilities.getResourceForClass(PrimerDesignPlugin.class, "mispriming_libraries/" + value.getName() + ".fasta").getAbsolutePath();
        }

        void setMisprimingLibrary(OptionValue value) {
            misprimingLibrary.setValue(value); //make mispriming library the given value.
        }

        /**
         * For a custom library, parses the file on a background thread to confirm it is FASTA,
         * waiting at most two seconds. A parse error blocks continuing and shows a warning. If the
         * thread has not finished in time, the user may continue or cancel. Any other library
         * selection passes.
         */
        @Override
        public boolean areValuesGoodEnoughToContinue() {
            final String value = customLibrary.getValue();
            // Validation is skipped while tests run and when p.c() returns true.
            if(misprimingLibrary.getValue().equals(CUSTOM_OPTION) && value != null && !TestGeneious.isRunningTest() && !p.c()) {
                // The atomic holders let the worker thread report back to this thread after the
                // join.
                final AtomicReference<String> errorMessage = new AtomicReference<String>(null);
                final AtomicBoolean didImportSucceed = new AtomicBoolean(false);
                ProgressFrame progressFrame = new ProgressFrame("Validating Mispriming Library", "Validating Mispriming Library");
                progressFrame.setProgress(0);
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        File file = new File(value);

                        try {
                            // The callback returns null and keeps nothing. Parsing the whole file
                            // is the check; the resulting documents are discarded.
                            fastaImporter.importDocuments(file, new DocumentFileImporter.ImportCallback() {
                                public AnnotatedPluginDocument addDocument(PluginDocument doc) {
                                    return null;
                                }

                                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                                    return null;
                                }
                            }, progressFrame);
                        } catch(IOException e) {
                            // An I/O failure records no error message, so it does not by itself
                            // block continuing.
                            com.nordedex.geneious.common.b.b.e("Could not validate the user's custom mispriming library is a valid fasta file, IO exception: " + e.getMessage());
                            return;
                        } catch(DocumentImportException e) {
                            // A parse failure's message becomes the reason shown in the warning
                            // dialog.
                            errorMessage.set(e.getMessage());
                            return;
                        } finally {
                            // Set on every exit from run, so it stays false only when the thread
                            // is still running at the moment the wait ends.
                            didImportSucceed.set(true);
                        }
                    }
                });
                thread.start();
                try {
                    // Waits at most 2000 ms. A larger file may still be parsing when this returns.
                    thread.join(2000);
                } catch(InterruptedException e1) {
                    com.nordedex.geneious.common.b.b.e("Thread executing fasta import on user's custom mispriming library was interrupted: " + e1.getMessage());
                }
                // Closes the progress display whether or not the import finished.
                progressFrame.cancel();
                if(errorMessage.get() != null) {
                    Dialogs.showMessageDialog(
                            "<html><b>The file you have selected as a mispriming library is not a valid fasta file.</b><br/><br/>Reason: " + errorMessage.get(),
                            "Invalid Custom Mispriming Library", null, Dialogs.DialogIcon.WARNING);
                    return false;
                } else if(!didImportSucceed.get()) {
                    // Returns false when the user chooses Cancel; choosing to continue falls
                    // through to true.
                    if(!Dialogs.showContinueCancelDialog("<html><b>Unable to verify that your custom mispriming library is a valid fasta file (although it may be).</b><br/><br/>You may continue anyway.",
                            "Potentially Invalid Custom Mispriming Library", null, Dialogs.DialogIcon.WARNING)
                            ){
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Returns the options of whichever design task is currently selected. verifyOptionsAreValid
     * and getOutputConverter test this result for DesignWithExistingOptions.
     */
    public Options getSelectedTaskOptions(){
        return taskOptions.getSelectedTaskOptions();
    }

    public void setTaskSelection(String selection){
        taskOptions.setTaskSelection(selection);
    }

    /**
     * Collects HTML notes for settings that can slow primer3: single-primer design, a set optimal
     * product size, and any mispriming library. It returns an empty string when none apply.
     * Otherwise the notes, each starting with <br>, are wrapped in a gray font tag.
     */
    public String getPerformanceNote() {
        StringBuilder returnValue = new StringBuilder();
        boolean designPairs = getDesignTaskOptions().isDesigningPairs();
        if(!designPairs) {
            returnValue.append("<br>Note: primer3 may run slowly when designing a single primer.<br>Consider designing pairs instead.");
        }
        if(getGenericRegionOptions().getOptimalProductSize() != null) {
            returnValue.append("<br>Note: primer3 may run slowly when an optimal product size is set.<br>Consider setting max and min product size instead.");
        }
        if(getMisprimingLibraryPath() != null) {
            returnValue.append("<br>Note: primer3 may run slowly when maximum mispriming is set too low." +
                    "<br>If this operation does not complete quickly, consider increasing the maximum mispriming.");
        }
        if(returnValue.length() > 0) {
            returnValue.insert(0, "<font color=gray>").append("</font>");
        }
        return returnValue.toString();
    }

    /**
     * True for the no-argument constructor, where minSequenceLength is NO_LENGTH_LIMIT.
     */
    private boolean isLengthUnset(){
      return minSequenceLength == NO_LENGTH_LIMIT;
    }

    /**
     * Returns the first failing check's message, or null when all checks pass. Child options are
     * checked first. The length checks apply only when the sequence length is known, while the
     * product size, existing primer, GC clamp, library path and salt formula checks always run.
     */
    @Override
    public String verifyOptionsAreValid() {
        final String superMessage = super.verifyOptionsAreValid();
        if (superMessage != null) {
            return superMessage;
        }
        // Each of these regions is null when it is not set.
        Interval interval = genericRegionOptions.getIncludedRegion();
        Interval targetRegion = genericRegionOptions.getTargetRegion();
        Interval maxProductRegion = genericRegionOptions.getProductSizeRange();
        if(!isLengthUnset())
        {

            // Fails only when the sequence exceeds the limit and no included region fits within
            // it, and the target-plus-product route does not rescue it. A fitting included region
            // passes. With no included region, a target and product range pass if target length
            // plus twice the product range's exclusive end stays within the limit.
            if((minSequenceLength > maxPrimer3Length) && (interval == null || interval.getLength() > maxPrimer3Length)
                    && (interval != null || targetRegion == null || maxProductRegion == null
                    || targetRegion.getLength() + 2 * maxProductRegion.getToExclusive() > maxPrimer3Length)) {
                // Largest product size that still fits: the target plus twice the product must
                // stay within the limit. On Windows with a 1,001 bp target this is (700001 - 1001)
                // / 2 = 349,500. It is null without a target, and that sentence is then left out
                // of the message.
                Integer maxProductSize = targetRegion != null ? (maxPrimer3Length - targetRegion.getLength()) / 2 : null;
                return "<html>For performance reasons, we limit the length of the sequence we pass to primer3 to " + StringUtilities.commaFormat((long) maxPrimer3Length) + " or less." +
                        "<br/><br/>There are two ways to satisfy these constraints - please choose one before continuing. <ul><li>Select an included region that is less than " + StringUtilities.commaFormat((long) maxPrimer3Length) + " base pairs.</li>" +
                        "<li>" + (interval != null ? "<i>Deselect your included region</i> and then s" : "S") + "pecify a target region and a maximum product size." + (maxProductSize == null ? ""
                        : " For your current target region, your product size can be at most <b>" + StringUtilities.commaFormat(maxProductSize) + "<b/> base pairs.") + "</li></ul>" +
                        "<br/><br/>" + (interval == null ? "" : "(You selected " + StringUtilities.commaFormat((long) interval.getLength()) + " bp)") + "</html>";
            }
        }

        // The available length is the included region's length, or the shortest sequence's length
        // when no included region is selected.
        int len = interval == null ? minSequenceLength : interval.getLength();
        int maxPrimerLength = characteristicsOptions.getMaxPrimerLength(); //max primer or oligo size
        boolean designPairs = getDesignTaskOptions().isDesigningPairs();
        final int maxProbeLength = characteristicsOptions.getMaxProbeLength();
        final int minPrimerLength = characteristicsOptions.getMinPrimerLength();
        if(!isLengthUnset()) {
            // Pairs split the length between two primers, so the limit halves with integer
            // division. With len 41 and pairs, the limit is 20: a max primer length of 21 fails
            // and 20 passes.
            if(maxPrimerLength > len / (designPairs ? 2 : 1)) {
                return lengthTooLongMessage(true, maxPrimerLength, designPairs, interval != null, len);
            }
            // A probe must fit within the whole length. This is checked only when a probe is
            // picked.
            if(maxProbeLength > len && getDesignTaskOptions().isProbeSelected()) {
                return lengthTooLongMessage(false, maxProbeLength, false, interval != null, len);
            }
            // For example, a min primer length of 18 with pairs needs at least 36 bases, so a
            // 30-base included region fails.
            int minLength = taskOptions.isDesigningPairs() ? minPrimerLength * 2 : minPrimerLength;
            if(len < minLength) {
                String name = interval != null ? "The included region" : "Sequence";
                return name + " is too short to design primers on. It must be at least " + minLength + " bases long.";
            }
        }

        // Compares against the exclusive end of the product size range.
        if(maxProductRegion != null && maxProductRegion.getMaxExclusive() < 72) {
            return "Max product size is too small. It must be at least 72 bases.";
        }
        // Existing primers are tested against the user's length and GC limits before primer3 runs.
        if(getSelectedTaskOptions() instanceof DesignWithExistingOptions) {
            // The +1 makes the range's upper end inclusive. Min 18 and max 27 give 18 to 28
            // exclusive, so 27 passes and 28 fails.
            Interval lengthRange = new Interval(minPrimerLength, maxPrimerLength + 1);
            // Both GC bounds are inclusive in the checks below.
            final List<Double> gcRange = Arrays.asList(characteristicsOptions.getMinGcPercent(), characteristicsOptions.getMaxGcPercent());

            DesignWithExistingOptions designWithExistingOptions = (DesignWithExistingOptions) getSelectedTaskOptions();
            try {
                if(designWithExistingOptions.getDesigningFor() == DesignWithExistingOptions.DesigningFor.PARTNER_FOR_EXISTING) {
                    AnnotatedPluginDocument document = designWithExistingOptions.getExistingPrimer();
                    if(document == null) {
                        // With no primer chosen, the message is returned unless p.d() is true.
                        if(!p.d()) {
                            return "Please select a primer to design a partner for.";
                        }
                    }
                    else {
                        // For oligo documents only the binding part is measured, so an extension
                        // does not count toward length or GC.
                        String sequenceString = getSequenceText((SequenceDocument)document.getDocument());
                        int length = sequenceString.length();
                        if(length > 36) {
                            return "The existing primer you have chosen is over 36 bp in length. Primer3 cannot work with primers this long.";
                        }
                        // GC as a percentage; for example, 9 G or C bases in a 20-mer gives 45.
                        double gcPercent = OligoUtilities.getGcFraction(sequenceString) * 100;
                        // Length is tested before GC, so a primer that fails both reports only its
                        // length.
                        if(!lengthRange.contains(length)) {
                            return constraintMismatchMessage(true, "primer", "size", "was " + length + " bp", "" + lengthRange.getMin(), "" + lengthRange.getMaxInclusive(), " bp");
                        } else if(!(gcRange.get(0) <= gcPercent && gcPercent <= gcRange.get(1))) {
                            return constraintMismatchMessage(true, "primer", "GC content", "had a GC of " + new Percentage(gcPercent, 2), new Percentage(gcRange.get(0), 2).toString(), new Percentage(gcRange.get(1), 2).toString(), "");
                        }
                    }
                } else if(designWithExistingOptions.getDesigningFor() == DesignWithExistingOptions.DesigningFor.PROBE_FOR_PAIR) {
                    AnnotatedPluginDocument leftDoc = designWithExistingOptions.getLeftPrimer();
                    AnnotatedPluginDocument rightDoc = designWithExistingOptions.getRightPrimer();
                    if(leftDoc == null || rightDoc == null) {
                        if(!p.d()) {
                            return "Please select a left and right primer to design the probe for.";
                        }
                    } else {
                        String leftSequenceString = getSequenceText((SequenceDocument)leftDoc.getDocument());
                        String rightSequenceString = getSequenceText((SequenceDocument)rightDoc.getDocument());
                        // Forward is checked before reverse, and the first failure is returned.
                        List<PrimerCheck> primerChecks = Arrays.asList(
                                new PrimerCheck("forward", leftSequenceString.length(), OligoUtilities.getGcFraction(leftSequenceString) * 100),
                                new PrimerCheck("reverse", rightSequenceString.length(), OligoUtilities.getGcFraction(rightSequenceString) * 100)
                        );
                        for(PrimerCheck check : primerChecks) {
                            String primerName = check.label + " primer";
                            int length = check.length;
                            double gcPercent = check.gcPercent;
                            if(!lengthRange.contains(length)) {
                                return constraintMismatchMessage(false, primerName, "size", "was " + length + " bp", "" + lengthRange.getMin(), "" + lengthRange.getMaxInclusive(), " bp");
                            } else if(!(gcRange.get(0) <= gcPercent && gcPercent <= gcRange.get(1))) {
                                return constraintMismatchMessage(false, primerName, "GC content", "had a GC of " + new Percentage(gcPercent, 2), new Percentage(gcRange.get(0), 2).toString(), new Percentage(gcRange.get(1), 2).toString(), "");
                            }
                        }
                    }
                }
            } catch(DocumentOperationException e) {
                //ignored
            }
        }

        // For example, a GC clamp of 3 with a min primer length of 2 fails.
        if(characteristicsOptions.getGcClamp() > minPrimerLength) {
            return "GC Clamp cannot be larger than min primer length";
        }

        // Catches a Custom library with an empty file field, since getMisprimingLibraryPath
        // returns the field text unchanged.
        if (getMisprimingLibraryPath() != null && getMisprimingLibraryPath().isEmpty()) {
            return "Cannot have an empty custom mispriming library. Please specify a file or select \"None\" from the Mispriming Library dropdown.";
        }

        // Blocks one combination: the unstable salt correction formula together with a min primer
        // length of 1 or less and a min GC of 0 or less. Changing either of the last two values
        // passes.
        if (getTmOptions().getSaltCorrectionFormula().intValue() == TmOptions.TmOptionValue.UNSTABLE_SALT_CORRECTION.value
                && getCharacteristicsOptions().getMinPrimerLength() <= 1
                && getCharacteristicsOptions().getMinGcPercent() <= 0) {
            return "Primer3 crashes when using the " + TmOptions.TmOptionValue.UNSTABLE_SALT_CORRECTION.getLabel() + " salt correction " +
                    "formula with:\n" +
                    "- a primer size min of 1, AND\n" +
                    "- a min GC content of 0 or less.\n\n" +
                    "Please adjust one of these parameters to a different value (e.g. set min primer length to 2)";
        }

        return null;
    }

    /**
     * For example, isPrimer true, max 25, pairs, no included region and len 40 give "... of 25 is
     * too long. It can be no more than half your sequence length (40)".
     */
    private static String lengthTooLongMessage(boolean isPrimer, int maxPrimerLength, boolean designPairs, boolean includedRegion, int len) {
        return "Your max " + (isPrimer ? "primer" : "probe") + " length (under the \"Characteristics\" options -> " + (isPrimer ? "Primer" : "DNA Probe") + " tab) of " + maxPrimerLength + " is too long. It can be no more than "
                + (designPairs ? "half " : "") + "your " + (includedRegion ? "included region" : "sequence") + " length (" + len + ")";
    }


    /**
     * Oligo documents give only their binding sequence, dropping any 5' extension; other sequence
     * documents give their full text.
     */
    private static String getSequenceText(SequenceDocument document) {
        String sequenceString;
        if(document instanceof OligoSequenceDocument) {
            sequenceString = ((OligoSequenceDocument)document).getBindingSequence().toString();
        }
        else {
            sequenceString = document.getSequenceString();
        }
        return sequenceString;
    }

    /**
     * partnerForExisting chooses the wording for the partner task versus the probe-for-pair task.
     * The result is HTML, with line breaks before the closing sentence.
     */
    static String constraintMismatchMessage(boolean partnerForExisting, String primerName, String property, String primerPropertyString, String constraintValueMin, String constrianValueMax, String units) {
        String primerDesc = partnerForExisting ? primerName + " you're designing a partner for" : primerName + " in the pair you're designing a probe for";
        String message = "The " + property + " of the " + primerDesc + " doesn't match your constraints (" + "primer " + primerPropertyString + " but you specified between " + constraintValueMin + " and " + constrianValueMax + ""+ units +")." +
                "<br/><br/> Primer3 never returns results in this situation.";
        return message;
    }

    public DesignTaskOptions getDesignTaskOptions(){
        return taskOptions;
    }
    
    public Primer3Settings getPrimer3Settings(){
        return getDesignTaskOptions().getPrimer3Settings();
    }

    /**
     * Three check boxes choose which oligos primer3 picks. They are laid out in a centred row and
     * converted into the three pick flags of Primer3Settings.
     */
    public static class OligosToPickOptions extends Options{
        protected final BooleanOption forwardOption = addBooleanOption("forwardOption", "Forward Primer", true);
        protected final BooleanOption reverseOption;
        protected final BooleanOption probeOption = addBooleanOption("probeOption", "DNA Probe", false);

        public OligosToPickOptions(){
            // Forward and probe are created in field initializers and reverse here. The defaults
            // select forward and reverse without a probe.
            reverseOption = addBooleanOption("reverseOption", "Reverse Primer", true);
        }

        @Override
        protected JPanel createPanel() {
            JPanel jPanel = super.createPanel();
            // Glue on both sides centres the row. The display order is forward, probe, reverse,
            // which differs from the creation order.
            Box box = Box.createHorizontalBox();
            box.add(Box.createHorizontalGlue());
            box.add(forwardOption.getComponent());
            box.add(probeOption.getComponent());
            box.add(reverseOption.getComponent());
            box.add(Box.createHorizontalGlue());
            jPanel.add(box);
            return jPanel;
        }

        /**
         * Returns a fresh settings object holding only the three pick flags.
         */
        public Primer3Settings toPrimer3Settings(){
            Primer3Settings settings = new Primer3Settings();

            settings.set(Primer3Keys.PICK_FORWARD_PRIMER, forwardOption.getValue());
            settings.set(Primer3Keys.PICK_REVERSE_PRIMER, reverseOption.getValue());
            settings.set(Primer3Keys.PICK_PROBE, probeOption.getValue());

            return settings;
        }

        public void setForwardSelected(boolean b)  {
            forwardOption.setValue(b);
        }
        public void setReverseSelected(boolean b) {
            reverseOption.setValue(b);
        }
        public void setProbeSelected(boolean b) {
            probeOption.setValue(b);
        }
        /**
         * The arguments are forward, reverse and probe, in that order.
         */
        public void setSelections(boolean b, boolean b1, boolean b2) {
            setForwardSelected(b);
            setReverseSelected(b1);
            setProbeSelected(b2);
        }

        public boolean isForwardSelected(){
            return forwardOption.getValue();
        }

        public boolean isReverseSelected(){
            return reverseOption.getValue();
        }

        /**
         * A valid selection has at least one oligo, and a probe needs either both primers or
         * neither. Probe with forward only fails; probe alone, or probe with both primers, passes.
         */
        @Override
        public String verifyOptionsAreValid() {
            boolean forward = forwardOption.getValue();
            boolean reverse = reverseOption.getValue();
            boolean probe = probeOption.getValue();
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
     * Constants for primer3's task values
     */
    public enum DesignRegionType{
        /**
         * Shows the target, included, excluded and product size options.
         */
        GENERIC("generic", new OptionValue("genericOptionValue", "Generic", "Standard primer design")){
            public void alterRegionOptions(GenericRegionOptions options) {
                options.setShownRegionOptions(options.targetRegionOption, options.includedRegionOption, options.excludedRegionOption, options.productSizeOption);
            }
        },
        /**
         * Precise cloning shows only the included region option.
         */
        CLONING("pick_cloning_primers", new OptionValue("cloningOptionValue", "Precise", "Designs primers to amplify a specific region, suitable for cloning")){
            public void alterRegionOptions(GenericRegionOptions options) {
                options.setShownRegionOptions(new BooleanOption[]{options.includedRegionOption});
            }
        };
        /**
         * Task name passed to primer3 for this region type.
         */
        private String primer3String;
        /**
         * Combo box entry for this type; getDesignRegionType and setDesignRegionType match on it.
         */
        OptionValue optionValue;

        DesignRegionType(String primer3String, OptionValue optionValue) {
            this.primer3String = primer3String;
            this.optionValue = optionValue;
        }

        /**
         * Adjusts the {@link GenericRegionOptions} to match the DesignRegionType
         * @param options The options to alter
         */
        public abstract void alterRegionOptions(GenericRegionOptions options);

        public String getPrimer3String() {
            return primer3String;
        }
    }

    /**
     * Gets an output converter for the primer3 results using the options currently set.
     *
     * @return a converter for the primer3 results
     * @throws DocumentOperationException if something went awry getting the options
     */
    public OutputConverter.OligoHandler getOutputConverter() throws DocumentOperationException {
        // Has three outcomes: a provider for a single existing primer, a provider for a left and
        // right primer, or otherwise a handler that does nothing.
        if(getSelectedTaskOptions() instanceof DesignWithExistingOptions) {
            AnnotatedPluginDocument primerDoc = ((DesignWithExistingOptions)getSelectedTaskOptions()).getExistingPrimer();
            if(primerDoc != null) {
                final OligoSequenceDocument oligo = getOligoDocument(primerDoc);
                // The provider returns the existing oligo only for result annotations whose
                // candidate sequence matches its binding sequence; other results get null.
                return OutputConverter.createConverter(new OutputConverter.ExistingOligoProvider() {
                    @Override
                    public OligoSequenceDocument getExistingOligo(SequenceAnnotation annotation, OligoType oligoType) {
                        CharSequence primerSequence = oligo.getBindingSequence();

                        // The candidate sequence is read from the annotation qualifier named by
                        // bt.c.
                        String specifiedCandidateSequence = annotation.getQualifierValue(bt.c);
                        boolean equal = bindingSequencesMatch(specifiedCandidateSequence, primerSequence);
                        return equal ? oligo : null;
                    }
                });
            } else {
                // Without a single existing primer, the left and right primers are used instead.
                final OligoSequenceDocument leftOligo = getOligoDocument(((DesignWithExistingOptions)getSelectedTaskOptions()).getLeftPrimer());
                final OligoSequenceDocument rightOligo = getOligoDocument(((DesignWithExistingOptions)getSelectedTaskOptions()).getRightPrimer());
                if(leftOligo != null) {
                    // Left and right primers are expected to be chosen together.
                    assert rightOligo != null;

                    return OutputConverter.createConverter(new OutputConverter.ExistingOligoProvider() {
                        @Override
                        public OligoSequenceDocument getExistingOligo(SequenceAnnotation annotation, OligoType oligoType) {
                            // Forward results map to the left primer and reverse results to the
                            // right. Any other oligo type gets null.
                            if(oligoType == OligoType.Forward) {
                                return leftOligo;
                            }
                            else if(oligoType == OligoType.Reverse) {
                                return rightOligo;
                            }
                            else {
                                return null;
                            }
                        }
                    });
                }
            }
        }
        // With no existing primers in play, the handler's handle method does nothing.
        return new OutputConverter.OligoHandler() {
            @Override
            public void handle(SequenceAnnotation annotation, OligoType oligoType) {
            }
        };
    }

    /**
     * Casts the wrapped document, so the caller must pass an oligo document.
     */
    private OligoSequenceDocument getOligoDocument(AnnotatedPluginDocument doc) throws DocumentOperationException {
        return (OligoSequenceDocument)doc.getDocument();
    }

    /**
     * Compares position by position using nucleotide states, so an ambiguous base counts as a
     * match when it could equal the other base; for example, ACGN matches ACGT. Sequences of
     * different lengths never match.
     */
    private static boolean bindingSequencesMatch(CharSequence specified, CharSequence primer) {
        if(specified.length() != primer.length()) {
            return false;
        }
        for(int i = 0; i < specified.length(); i++) {
            if(!Nucleotides.getState(specified.charAt(i)).possiblyEqual(Nucleotides.getState(primer.charAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Value holder that pairs a label with a primer's length and GC percent for the shared checks
     * loop.
     */
    private static class PrimerCheck {
        public final String label;
        public final Integer length;
        public final Double gcPercent;

        private PrimerCheck(String label, Integer length, Double gcPercent) {
            this.label = label;
            this.length = length;
            this.gcPercent = gcPercent;
        }
    }

    /**
     * Before continuing with existing primers, warns when a chosen extension will replace one the
     * primer already carries. The dialog can be suppressed through its "overwritingExtensions"
     * key, and Cancel stops. Otherwise it defers to the advanced options' library validation.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {

        if(getSelectedTaskOptions() instanceof DesignWithExistingOptions) {
            DesignWithExistingOptions designWithExistingOptions = (DesignWithExistingOptions)getSelectedTaskOptions();

            String message = null;

            boolean forwardExtension;
            boolean reverseExtension;

            // An extension counts only when the matching button is enabled and the primer already
            // has an extension.
            forwardExtension = getForwardExtensionSequence() != null && hasExtension(designWithExistingOptions.getLeftPrimer());
            reverseExtension = getReverseExtensionSequence() != null && hasExtension(designWithExistingOptions.getRightPrimer());

            if(forwardExtension) {
                if(reverseExtension) {
                    message = "The existing primers already have extensions. Their extension will be replaced by " +
                            "the ones you have specified in the options.";
                } else {
                    message = "The existing left primer already has an extension. It will be replaced by the " +
                            "extension you have specified in the options.";
                }
            } else if(reverseExtension) {
                message = "The existing right primer already has an extension. It will be replaced by the extension " +
                        "you have specified in the options.";
            } else if(getForwardExtensionSequence() != null && hasExtension(designWithExistingOptions.getExistingPrimer())) {
                message = "The existing primer already has an extension. It will be replaced by the extension you " +
                        "have specified in the options.";
            }

            if(message != null) {
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Overwriting Extension");
                // Continues only when OK is chosen, or when the dialog was suppressed with that
                // answer.
                return Dialogs.OK == Dialogs.showDialogWithDontShowAgain(dialogOptions, message, "overwritingExtensions", "Don't Show Again");
            }
        }

        if(!advancedOptions.areValuesGoodEnoughToContinue()) {
            return false;
        }

        return true;
    }

    /**
     * A primer has an extension when its binding interval does not begin at index 0; a binding
     * interval starting at 5 leaves 5 bases before it. A null document has no extension.
     */
    private boolean hasExtension(AnnotatedPluginDocument doc) {
        if(doc == null) {
            return false;
        }
        OligoSequenceDocument documentOrNull = (OligoSequenceDocument)doc.getDocumentOrNull();
        return documentOrNull.getBindingInterval().getMinimumIndex() != 0;
    }
}
