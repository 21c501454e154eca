/*
 * Builds the option tree for a primer3-based design run. Task options come first, and their change
 * listeners show, hide, enable and disable the later sections: the region-type panel, specificity
 * testing, Tm calculation, characteristics and advanced options. The advanced section holds the 5'
 * extensions and the mispriming library. verifyOptionsAreValid checks lengths, product size and
 * any existing primers, and returns the first problem as a message. areValuesGoodEnoughToContinue
 * then shows confirmation dialogs and has the advanced section check a custom fasta library on a
 * background MisprimingLibraryValidator thread. createAnnotationFilter turns the chosen task into
 * a customizer for the annotations of the primers that are designed.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.privateapi.RuntimeState;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.CollatedWarnings;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.primerDesign.extension.ExtensionButtonOption;
import com.nordedex.plugins.primerDesign.extension.ExtensionOptions;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Tags;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.QualifierKeys;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.Nucleotides;

import org.virion.jam.util.SimpleListener;

public class DesignOptions extends Options implements CollatedWarnings {
    /**
     * Sequence length limit for primer3. On Windows it is 700,001; elsewhere it is
     * Integer.MAX_VALUE, so the check "minSequenceLength > primer3MaxLength" can never be true and
     * the length limit never applies.
     */
    private static final int primer3MaxLength = SystemUtilities.isWindows() ? 700000 + 1 : Integer.MAX_VALUE;

    /**
     * Sentinel for "minimum sequence length not known". isUnsetLength compares minSequenceLength
     * against the literal -1, which has the same value.
     */
    static final int unsetLength = -1;

    private final DesignTaskOptions taskOptions;

    /**
     * Not final, because it is assigned inside the instance initializer of the anonymous Options
     * built in the constructor rather than in the constructor body. The same holds for
     * regionTypeOption.
     */
    private GenericRegionOptions genericRegionOptions;
    private ComboBoxOption<OptionValue> regionTypeOption;
    /**
     * Shortest length among the input sequences, or -1 when unknown. The length checks in
     * verifyOptionsAreValid and the sequencing length dialogs read it.
     */
    private final int minSequenceLength;
    private final IntegerOption numPairsOption;
    private final OffsiteOptions offsiteOptions;
    private final TmOptions tmOptions;
    private final DesignCharacteristicsOptions characteristicsOptions;
    private final AdvancedOptions advancedOptions;

    /**
     * Stored and returned as given for CollatedWarnings; nothing in this class adds to it.
     */
    private List<String> warningsList = null;   //can be null, if there are no warnings

    /**
     * @param minSequenceLength the minimum sequence length, or -1 if it is not set
     * @param allSequencesCircular whether all sequences are circular
     * @throws DocumentOperationException if the options cannot be created
     */
    public DesignOptions(int minSequenceLength, boolean allSequencesCircular) throws DocumentOperationException {
        // Defaults allSelectionsCanBeOneRegionType to false, and the next constructor defaults
        // atLeastOneSelectionMade to true.
        this(minSequenceLength, allSequencesCircular, false);
    }

    /**
     * @param minSequenceLength the minimum sequence length, or -1 if it is not set
     * @param allSequencesCircular whether all sequences are circular
     * @param allSelectionsCanBeOneRegionType whether all selections can be of one region type
     * @throws DocumentOperationException if the options cannot be created
     */
    public DesignOptions(int minSequenceLength, boolean allSequencesCircular, boolean allSelectionsCanBeOneRegionType) throws DocumentOperationException {
        this(minSequenceLength, allSequencesCircular, allSelectionsCanBeOneRegionType, true);
    }

    /**
     * @param minSequenceLength the minimum sequence length, or -1 if it is not set
     * @param allSequencesCircular whether all sequences are circular
     * @param allSelectionsCanBeOneRegionType whether all selections can be of one region type
     * @param atLeastOneSelectionMade whether at least one selection was made
     * @throws DocumentOperationException if the options cannot be created
     */
    public DesignOptions(int minSequenceLength, boolean allSequencesCircular, boolean allSelectionsCanBeOneRegionType, boolean atLeastOneSelectionMade) throws DocumentOperationException {
        // taskOptions must exist before everything below, because the listeners registered later
        // read its subtask state.
        taskOptions = new DesignTaskOptions(minSequenceLength, atLeastOneSelectionMade);
        this.minSequenceLength = minSequenceLength;
        addChildOptions("taskOptions", "", "", taskOptions);

        // The anonymous Options uses an instance initializer, so regionTypeOption and
        // genericRegionOptions are assigned while this object is being built. They are non-null
        // once addChildOptions below runs.
        Options regionTypeOptions = new Options() {
            {
                regionTypeOption = addComboBoxOption("designRegionTypeOption", "Task:", Arrays.asList(DesignRegionType.GENERIC.optionValue, DesignRegionType.CLONING.optionValue), DesignRegionType.GENERIC.optionValue);
                // Whenever the Task combo changes, the current region type picks which generic
                // region options are shown. GENERIC shows target, included, product size and
                // optimal product size; CLONING shows only the included region.
                final SimpleListener listener = new SimpleListener() {
                    public void objectChanged() {
                        getRegionType().alterRegionOptions(genericRegionOptions);
                    }
                };
                regionTypeOption.addChangeListener(listener);

                // Must be created before listener.objectChanged() runs below, because the listener
                // passes genericRegionOptions to alterRegionOptions. regionTypeOption is already
                // assigned by then, so getRegionType works.
                genericRegionOptions = new GenericRegionOptions(minSequenceLength, allSequencesCircular, allSelectionsCanBeOneRegionType);
                addChildOptions("genericRegionOptions", "", "", genericRegionOptions);
                // Runs the listener once so the visible region options match the default GENERIC
                // selection before any user change.
                listener.objectChanged();
            }

            @Override
            protected JPanel createPanel() {
                // Double-brace subclass: the label and combo sit in a top strip (NORTH), and the
                // generic region panel sits below it inside a rounded border (CENTER).
                return new JPanel(new BorderLayout(0, 0)){{
                    final Box comboBoxBox = Box.createHorizontalBox();
                    JPanel comboPanel = new JPanel(){
                        @Override
                        protected void paintComponent(Graphics g) {
                            // The border for the combo strip is drawn after the normal painting,
                            // so it is drawn over the panel's background.
                            super.paintComponent(g);
                            OptionsPanel.RoundedLineBorder.drawBorderForTopComponent(this, comboBoxBox, g);
                        }
                    };

                    comboBoxBox.add(Box.createHorizontalStrut(4));

                    JLabel label = new JLabel(regionTypeOption.getDisplayedLabel());
                    label.setForeground(OptionsPanel.RoundedLineBorder.labelColor);
                    comboBoxBox.add(label);
                    comboBoxBox.add(Box.createHorizontalStrut(4));
                    // Caps the combo at its preferred size so the horizontal Box does not stretch
                    // it across the whole width.
                    regionTypeOption.getComponent().setMaximumSize(regionTypeOption.getComponent().getPreferredSize());
                    comboBoxBox.add(regionTypeOption.getComponent());
                    comboBoxBox.add(Box.createHorizontalStrut(2));

                    comboPanel.setLayout(new BoxLayout(comboPanel, BoxLayout.X_AXIS));

                    // A 10-pixel lead-in and trailing glue keep the combo strip left-aligned.
                    comboPanel.add(Box.createHorizontalStrut(10));
                    comboPanel.add(comboBoxBox);
                    comboPanel.add(Box.createHorizontalGlue());

                    JPanel regionPanel = new JPanel(new BorderLayout());
                    regionPanel.add(genericRegionOptions.getPanel(), BorderLayout.CENTER);
                    regionPanel.setBorder(new OptionsPanel.RoundedLineBorder(null, true));

                    setBorder(new EmptyBorder(3,6,3,6));

                    add(comboPanel, BorderLayout.NORTH);
                    add(regionPanel, BorderLayout.CENTER);
                }};
            }
        };

        addChildOptions("panelForRegionType", "", "", regionTypeOptions);
        // The whole region-type section is hidden while the design-for-sequencing subtask is
        // selected, and shown for the other subtasks.
        this.taskOptions.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                regionTypeOptions.setVisible(!taskOptions.isDesignForSequencingSelected());
            }
        });

        // Added into genericRegionOptions, so it appears in the region panel rather than at the
        // top level. The default is 5 pairs and the minimum is 1.
        numPairsOption = genericRegionOptions.addIntegerOptionWithLabel(
                "numPairsOption", "Number of pairs to generate:", 5, 1, Integer.MAX_VALUE);

        // getClass() is passed so that subclasses of DesignOptions hand their own class to the
        // offsite options.
        offsiteOptions = new OffsiteOptions(getClass());
        addCollapsibleChildOptions("offsiteOptions", "Specificity Testing", "Specify sequences and options to check for offsites for the generated primers", offsiteOptions, false, false);
        this.taskOptions.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                offsiteOptions.setVisible(!taskOptions.isDesignForSequencingSelected());
            }
        });
        this.taskOptions.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Specificity testing is disabled only when designing with existing primers and a
                // probe is enabled together; in every other combination it stays enabled.
                offsiteOptions.setEnabled(!taskOptions.isDesignWithExistingSelected() || !taskOptions.isProbeEnabled());
            }
        });

        tmOptions = new TmOptions(getClass());
        addCollapsibleChildOptions("saltConcentrationOptions", "Tm Calculation", "", tmOptions, false, true);

        characteristicsOptions = new DesignCharacteristicsOptions();
        addCollapsibleChildOptions("characteristics", "Characteristics", "", characteristicsOptions, false, true);
        final DoubleOption primerPenaltyOption = characteristicsOptions.getPrimerPenaltyOption();

        // The primer penalty option is enabled only while a probe is enabled. The listener is
        // attached to each option visible in the task options at this point, so options made
        // visible later do not trigger it.
        SimpleListener listener = new SimpleListener() {
            @Override
            public void objectChanged() {
                primerPenaltyOption.setEnabled(taskOptions.isProbeEnabled());
            }
        };
        for (Option option : this.taskOptions.getVisibleOptions()) {
            option.addChangeListener(listener);
        }
        // Invoked once to set the initial enabled state, because the listeners above fire only on
        // later changes.
        listener.objectChanged();

        // The advanced options keep a reference to the task options so they can follow its
        // forward, reverse and sequencing state.
        advancedOptions = new AdvancedOptions(this.taskOptions);
        addCollapsibleChildOptions("extension", "Advanced", "", advancedOptions, false, true);
        this.taskOptions.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                advancedOptions.setVisible(!taskOptions.isDesignForSequencingSelected());
            }
        });

    }

    /** Construct a DesignOptions with an unset min sequence length (-1), with all sequences circular
     * and all selections allowed to be one region type.
     * @throws DocumentOperationException if something goes wrong with the underlying option construction*/
    public DesignOptions() throws DocumentOperationException {
        this(unsetLength, true, true);
    }

    public final IntegerOption getNumPairsOption() {
        return numPairsOption;
    }

    public GenericRegionOptions getGenericRegionOptions() {
        return genericRegionOptions;
    }

    public DegeneracyOptions getDegeneracyOptions() {
        return characteristicsOptions.getDegeneracyOptions();
    }

    public OffsiteOptions getOffsiteOptions() {
        return offsiteOptions;
    }

    public DesignCharacteristicsOptions getCharacteristicsOptions() {
        return characteristicsOptions;
    }

    public final TmOptions getTmOptions() {
        return tmOptions;
    }

    /**
     * Maps the combo's current value back to its enum constant by equality. An
     * IllegalStateException means the combo holds a value that belongs to no DesignRegionType.
     */
    public DesignRegionType getRegionType() {
        OptionValue ov = regionTypeOption.getValue();

        for (DesignRegionType drt : DesignRegionType.values()) {
            if (drt.optionValue.equals(ov)) {
                return drt;
            }
        }

        throw new IllegalStateException("unexpected value: " + ov);
    }

    /**
     * Looks up the combo's own instance that equals the enum's OptionValue and sets that instance.
     * It throws if the enum value is not one of the combo's choices.
     */
    public void setRegionType(DesignRegionType drt) {
        for (OptionValue ov : regionTypeOption.getPossibleOptionValues()) {
            if (ov.equals(drt.optionValue)) {
                regionTypeOption.setValue(ov);
                return;
            }
        }

        throw new IllegalStateException("unexpected value: " + drt);
    }

    /**
     * Null when the forward extension button is disabled. areValuesGoodEnoughToContinue uses that
     * null to tell whether the extension applies.
     */
    public DefaultNucleotideSequence getForwardExtensionSequence() {
        return advancedOptions.getForwardExtensionSequence();
    }

    public ExtensionOptions getForwardExtensionOptions() {
        return advancedOptions.forwardExtension;
    }

    public DefaultNucleotideSequence getReverseExtensionSequence() {
        return advancedOptions.getReverseExtensionSequence();
    }

    public ExtensionOptions getReverseExtensionOptions() {
        return advancedOptions.reverseExtension;
    }

    /**
     * Null when "None" is selected; otherwise a file path, which can be an empty string for an
     * empty custom entry.
     */
    public String getMisprimingLibrary() {
        return advancedOptions.getMisprimingLibrary();
    }

    public void setMisprimingLibrary(OptionValue lib) {
        advancedOptions.setMisprimingLibrary(lib);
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

    public void setCustomLibrary(String path) {
        advancedOptions.setCustomLibrary(path);
    }

    /**
     * @param warningsList the warnings, or null if there are none
     */
    public void setWarningsList(final @Nullable List<String> warningsList) {
        this.warningsList = warningsList;
    }

    public List<String> getWarningsList() {
        return this.warningsList;
    }

    /**
     * Holds the advanced section: forward and reverse 5' extension buttons, each tied to its own
     * ExtensionOptions, a mispriming library choice with an optional custom fasta file, and two
     * mispriming thresholds. Their enabled state follows the task options through syncListener.
     */
    static class AdvancedOptions extends Options {
        private final ButtonOption forwardExtensionButton;
        private final ButtonOption reverseExtensionButton;

        private final ExtensionOptions forwardExtension;
        private final ExtensionOptions reverseExtension;

        private final ComboBoxOption<OptionValue> misprimingLibrary;
        private final FileSelectionOption customLibrary;
        private static final OptionValue noneOption = new OptionValue("none", "None");
        private static final OptionValue customOption = new OptionValue("custom", "Custom library", "(fasta format)");

        private final DoubleOption maxMispriming;
        private final DoubleOption maxMisprimingPair;
        private final SimpleListener syncListener;

        private final DesignTaskOptions designTaskOptions;

        /**
         * One static importer is shared by every instance. MisprimingLibraryValidator uses it from
         * a background thread.
         */
        static final FastaImporter fastaImporter;
        static {
            fastaImporter = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.Sequences);
        }


        AdvancedOptions(final DesignTaskOptions designTaskOptions) {
            this.designTaskOptions = designTaskOptions;
            // The two extension buttons share one row under the "5' Extensions:" label until
            // endAlignHorizontally.
            beginAlignHorizontally("5' Extensions:", false);

            forwardExtensionButton = addButtonOption("forwardExtensionButton", "", "Fwd: none");
            forwardExtension = new ExtensionOptions();
            forwardExtension.setDialogMode(true);
            addChildOptions("forwardExtension", null, null, forwardExtension, true);
            // Ties forwardExtension to the button, so its options are edited through the button
            // under the title "Forward Extension".
            forwardExtensionButton.addDependentChildOptions(forwardExtension, "Forward Extension");

            // Refreshes the button caption after each extension change. For example, if the label
            // for the current sequence is not "none", the sequence is updated first and the label
            // is taken again, so the button reads "Fwd: " plus the refreshed label.
            forwardExtension.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    String fwdExText = ExtensionButtonOption.getButtonLabel(forwardExtension.getSequence());
                    String startString = "none";
                    boolean fwdExtIsNotNone = !startString.equals(fwdExText);

                    if (fwdExtIsNotNone) {
                        forwardExtension.updateSequence();
                        fwdExText = ExtensionButtonOption.getButtonLabel(forwardExtension.getSequence());
                    }

                    forwardExtensionButton.setValue("Fwd: " + fwdExText);
                }
            });
            // Each click also refreshes the forward sequence and caption, so the button text
            // matches what getForwardExtensionSequence will return.
            forwardExtensionButton.addActionListener(e -> {
                forwardExtension.updateSequence();
                forwardExtensionButton.setValue("Fwd: " + ExtensionButtonOption.getButtonLabel(forwardExtension.getSequence()));
            });

            reverseExtensionButton = addButtonOption("reverseExtensionButton", "", "Rev: none");
            reverseExtension = new ExtensionOptions();
            reverseExtension.setDialogMode(true);
            addChildOptions("reverseExtension", null, null, reverseExtension, true);

            reverseExtensionButton.addDependentChildOptions(reverseExtension, "Reverse Extension");
            // The reverse caption is rebuilt straight from the current sequence, without the
            // updateSequence step used on the forward side.
            reverseExtension.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    reverseExtensionButton.setValue("Rev: " + ExtensionButtonOption.getButtonLabel(reverseExtension.getSequence()));
                }
            });

            endAlignHorizontally();

            // Each built-in name picks a bundled file through getLibraryPath; for example "rodent"
            // resolves to mispriming_libraries/rodent.fasta. noneOption and customOption are the
            // static instances, so the reference comparison in isMisprimingLibrarySet matches
            // them.
            OptionValue[] values = {
                    noneOption,
                    new OptionValue("human_and_simple", "Human", "Contains microsatellites"),
                    new OptionValue("rodent_and_simple", "Rodent and Simple", "Contains microsatellites"),
                    new OptionValue("rodent", "Rodent", "No microsatellites"),
                    new OptionValue("drosophila", "Drosophila", ""),
                    customOption
            };

            beginAlignHorizontally("Mispriming Library:", false);
            // Defaults to values[0], which is "None", so no library is used and both thresholds
            // start disabled.
            misprimingLibrary = addComboBoxOption("misprimingLibrary", "", values, values[0]);
            misprimingLibrary.setDescription("Select a library of repeats which primers should not amplify.");

            // The file name is lowercased before it is compared with each nucleotide fasta
            // extension. For example, "Repeats.FASTA" matches an extension ".fasta".
            FileUtils.FilenameFileFilter fastaFilter = new FileUtils.FilenameFileFilter() {
                public String getDescription() {
                    return "Fasta Files";
                }

                @Override
                public boolean accept(File dir, String name) {
                    name = name.toLowerCase();
                    for (String ext : FastaImporter.getFileExtensions(SequenceDocument.Alphabet.NUCLEOTIDE)) {
                        if (name.toLowerCase().endsWith(ext))
                            return true;
                    }
                    return false;
                }
            };
            // The initial path is the bundled file for values[1] (human_and_simple). Only file
            // selection is allowed.
            customLibrary = addFileSelectionOption("customLibrary", "", getLibraryPath(values[1]), new String[0], "Browse", fastaFilter);
            customLibrary.setSelectionType(JFileChooser.FILES_ONLY);
            // Ties the file field to the "Custom library" choice, so it is only relevant when that
            // entry is selected.
            misprimingLibrary.addDependent(customLibrary, customOption);
            customLibrary.setDescription("The location of the fasta file containing the mispriming library");
            endAlignHorizontally();

            beginAlignHorizontally("Max Mispriming:", false);
            // Both thresholds range from 0 to 100 in steps of 1 (see addThresholdOption). The
            // default is 12 for a single primer and 24 for a pair.
            maxMispriming = addThresholdOption("maxMispriming", "",
                    12.0,
                    "The maximum allowed weighted similarity with any sequence in Mispriming Library");

                maxMisprimingPair = addThresholdOption("maxMisprimingPair", "Pair:",
                    24.0,
                    "<html>The maximum allowed sum of similarities of a primer pair (one similarity for each primer) with any single sequence in the mispriming library.<br/>Library sequence weights are not used in computing the sum of similarities.</html>");
            // Single-primer mispriming is enabled only when a library is chosen. The pair
            // threshold also needs both forward and reverse primers, because it sums the
            // similarities of two primers.
            SimpleListener syncMispriming = new SimpleListener() {
                public void objectChanged() {
                    maxMispriming.setEnabled(isMisprimingLibrarySet());
                    maxMisprimingPair.setEnabled(isThresholdApplicable());
                }
            };
            misprimingLibrary.addChangeListener(syncMispriming);

            endAlignHorizontally();
            // The order matters. setSubOptionsEnabled(true) enables every option, so
            // syncMispriming must run afterwards to disable the thresholds again when no library
            // is chosen or a pair is not being designed.
            syncListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    setSubOptionsEnabled(!AdvancedOptions.this.designTaskOptions.isDesignForSequencingSelected());
                    syncMispriming.objectChanged();
                }
            };
            designTaskOptions.addChangeListener(syncListener);
        }

        /**
         * Enabling applies to every option in this section first. The two extension buttons are
         * then narrowed to the forward and reverse state; on disabling, they stay disabled with
         * the rest.
         */
        private void setSubOptionsEnabled(boolean enabled) {
            // If design for sequencing is selected we want to disable all our options.
            // Otherwise we want to enable all of them.
            for (Option option : getOptions()) {
                option.setEnabled(enabled);
            }
            if (enabled) {
                // These two also depend on whether the task is forward/reverse enabled.
                boolean enable = designTaskOptions.isForwardEnabled();
                forwardExtensionButton.setEnabled(enable);
                enable = designTaskOptions.isReverseEnabled();
                reverseExtensionButton.setEnabled(enable);
            }
        }

        private boolean isThresholdApplicable() {
            return (isMisprimingLibrarySet()
                    && designTaskOptions.isForwardEnabled()
                    && designTaskOptions.isReverseEnabled()
            );
        }

        private boolean isMisprimingLibrarySet() {
            // Reference comparison against the static noneOption instance, which is the instance
            // placed in the combo's values array.
            return misprimingLibrary.getValue() != noneOption;
        }

        /**
         * Shared factory for both thresholds: the range is fixed at 0 to 100 with an increment of
         * 1, and the tooltip is set as the description.
         */
        private DoubleOption addThresholdOption(String name, String displayLabel,
                                                Double defaultValue, String tooltip) {
            DoubleOption threshold = addDoubleOption(name, displayLabel,
                    defaultValue, 0.0, 100.0);
            threshold.setIncrement(1.0);
            threshold.setDescription(tooltip);
            return threshold;
        }

        @Override
        protected JPanel createPanel() {
            JPanel panel = super.createPanel();
            // Syncs the enabled states when the panel is first built, because task changes made
            // before then did not reach a visible panel.
            syncListener.objectChanged();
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

        public void setCustomLibrary(String path) {
            customLibrary.setValue(path);
        }

        /**
         * Returns null while the button is disabled, meaning no forward extension applies.
         * Otherwise the sequence is updated before it is read.
         */
        DefaultNucleotideSequence getForwardExtensionSequence() {
            if (!forwardExtensionButton.isEnabled()) {
                return null;
            }
            forwardExtension.updateSequence();
            return forwardExtension.getSequence();
        }

        DefaultNucleotideSequence getReverseExtensionSequence() {
            if (!reverseExtensionButton.isEnabled()) {
                return null;
            }
            return reverseExtension.getSequence();
        }

        /**
         * Resolves the selection to a path: null for None, the user's path for Custom, otherwise
         * the bundled resource file.
         */
        String getMisprimingLibrary() {
            if (misprimingLibrary.getValue().equals(noneOption)) {
                return null;
            } else if (misprimingLibrary.getValue().equals(customOption)) {
                return (String) customLibrary.getValue();
            } else {
                return getLibraryPath(misprimingLibrary.getValue());
            }
        }

        private static String getLibraryPath(OptionValue value) {
            // Looks up the bundled file relative to PrimerDesignPlugin, using the OptionValue name
            // as the file stem.
            return FileUtilities.getResourceForClass(PrimerDesignPlugin.class, "mispriming_libraries/" + value.getName() + ".fasta").getAbsolutePath();
        }

        void setMisprimingLibrary(OptionValue value) {
            misprimingLibrary.setValue(value);
        }

        @Override
        public boolean areValuesGoodEnoughToContinue() {
            // Validation runs only for a custom library with a path, in an interactive session
            // that is not a unit test. In every other case this returns true straight away.
            String filePath = (String) customLibrary.getValue();
            //not a custom library, or we are running in unit test mode, it's ok
            if (misprimingLibrary.getValue().equals(customOption) && filePath != null && !TestGeneious.isRunningTest() && !RuntimeState.isNonInteractive()) {
                // State shared with the validator thread. reference receives the import error
                // message, and finished turns true when the import ends, whether it succeeded or
                // failed.
                final AtomicReference reference = new AtomicReference(null);
                final AtomicBoolean finished = new AtomicBoolean(false);
                ProgressFrame frame = new ProgressFrame("Validating Mispriming Library", "Validating Mispriming Library");
                frame.setProgress(0);

                // The import runs on its own thread so that a large or slow file cannot block this
                // call for longer than the two-second join below.
                Thread validationThread = new Thread(new MisprimingLibraryValidator(this, filePath, frame, reference, finished));
                validationThread.start();
                try {
                    // wait at most two seconds for the import to finish
                    validationThread.join(2000);
                } catch (InterruptedException ex) {
                    Logs.warning("Thread executing fasta import on user's custom mispriming library was interrupted: " + ex.getMessage());
                }
                // The progress frame is cancelled whether or not the import finished within the
                // wait.
                frame.cancel();
                // A recorded import error blocks continuing. If the import finished with no error,
                // the method falls through to true. If it had not finished in two seconds, the
                // user chooses whether to continue.
                if (reference.get() != null) {
                    String error = (String) reference.get();
                    Dialogs.showMessageDialog("<html><b>The file you have selected as a mispriming library is not a valid fasta file.</b><br/><br/>Reason: " + error,
                            "Invalid Custom Mispriming Library", null, Dialogs.DialogIcon.WARNING);
                    return false;
                } else if (!finished.get()) {
                    if (!Dialogs.showContinueCancelDialog("<html><b>Unable to verify that your custom mispriming library is a valid fasta file (although it may be).</b><br/><br/>You may continue anyway.",
                            "Potentially Invalid Custom Mispriming Library", null, Dialogs.DialogIcon.WARNING)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Returns the active subtask's options. Callers cast the result to DesignWithExistingOptions
     * or DesignForSequencingOptions depending on which subtask is selected.
     */
    public Options getDesignWithExistingOptions()  {
        return this.taskOptions.getActiveOptions();
    }

    public void setTaskOption(final String newSelectedOptName) {
        this.taskOptions.selectSubtask(newSelectedOptName);
    }

    /**
     * Builds HTML notes on settings that can make primer3 slow. For example, designing a single
     * primer with a mispriming library gives two "<br>Note: ..." lines wrapped in a gray font tag.
     * When no note applies, the result is an empty string.
     */
    public String buildSpeedNote() {
        StringBuilder sb = new StringBuilder();
        if (!getTaskOptions().isPair2()) {
            sb.append("<br>Note: primer3 may run slowly when designing a single primer.<br>Consider designing pairs instead.");
        }
        if (getGenericRegionOptions().getOptimalProductSize() != null) {
            sb.append("<br>Note: primer3 may run slowly when an optimal product size is set.<br>Consider setting max and min product size instead.");
        }
        if (getMisprimingLibrary() != null) {
            sb.append("<br>Note: primer3 may run slowly when maximum mispriming is set too low.<br>If this operation does not complete quickly, consider increasing the maximum mispriming.");
        }
        if (sb.length() > 0) {
            sb.insert(0, "<font color=gray>").append("</font>");
        }
        return sb.toString();
    }

    private boolean isUnsetLength() {
        return minSequenceLength == -1;
    }

    /**
     * Returns the first problem found, as a message, or null when all checks pass. The order is:
     * inherited checks, the primer3 length limit, oligo length against the sequence, minimum
     * product size, existing-primer constraints, the polyX limit, an empty custom library, and the
     * salt-correction combination.
     */
    @Override
    public String verifyOptionsAreValid() {
        final String s = super.verifyOptionsAreValid();
        if(s != null) {
            return s;
        }
        getForwardExtensionOptions().verifyOptionsAreValid();
        
        // limit the length of sequence we pass to primer3
        boolean exceedsPrimer3MaxSeqLength = false;
        // These three intervals decide whether the part of the sequence given to primer3 fits the
        // limit.
        Interval includedInterval = genericRegionOptions.getIncludedInterval();

        Interval targetInterval = genericRegionOptions.getTargetInterval();
        Interval productSizeInterval = genericRegionOptions.getProductSizeInterval();
        // Skipped for the sequencing task and when the length is unknown. The flag is set when the
        // shortest sequence exceeds the limit, then cleared if an included region fits, or if
        // there is no included region but target plus twice the max product size fits. For
        // example, with a limit of 700,001, a 1,000-bp target and a max exclusive product size of
        // 300,000 give 601,000, so the check passes.
        if (!taskOptions.isDesignForSequencingSelected() && !isUnsetLength()) {
            if (minSequenceLength > primer3MaxLength) {
                exceedsPrimer3MaxSeqLength = true;
            }

            if(includedInterval != null && includedInterval.getLength() <= primer3MaxLength) {
                exceedsPrimer3MaxSeqLength = false;
            }

            if(includedInterval == null && targetInterval != null && productSizeInterval != null) {
                if(targetInterval.getLength() + 2 * productSizeInterval.getToExclusive() <= primer3MaxLength) {
                    exceedsPrimer3MaxSeqLength = false;
                }
            }
        }

        if(exceedsPrimer3MaxSeqLength) {
            Integer maxProductSizeGivenTarget = null;
            // Largest product size that keeps target plus twice the product size within the limit,
            // using integer division. For example, (700,001 - 1,000) / 2 = 349,500.
            if (targetInterval != null) {
                maxProductSizeGivenTarget = (primer3MaxLength - targetInterval.getLength()) / 2;
            }
            return "<html>For performance reasons, we limit the length of the sequence we pass to primer3 to " + StringUtilities.commaFormat(primer3MaxLength) + " or less." +
                "<br/><br/>There are two ways to satisfy these constraints - please choose one before continuing. " +
                    "<ul><li>Select an included region that is less than " + StringUtilities.commaFormat(primer3MaxLength) +" base pairs.</li>" +
                    "<li>" + (includedInterval!=null ? "<i>Deselect your included region</i> and then s" : "S") + "pecify a target region and a maximum product size." +
                    (maxProductSizeGivenTarget == null ? "" : " For your current target region, your product size can be at most <b>" + StringUtilities.commaFormat(maxProductSizeGivenTarget) + "<b/> base pairs.") + "</li></ul>" +
                "<br/><br/>" +
                    (includedInterval == null ? "" : "(You selected " + StringUtilities.commaFormat(includedInterval.getLength()) + " bp)") + "</html>";
        }

        // it is possible for there to be no included region, but still have a max primer length > sequence length -- this is because the
        // sequence length is the min length of a set of sequences.. and may be > than a particular one
        int effectiveLength = includedInterval==null ? minSequenceLength : includedInterval.getLength();
        int maxPrimerLength = characteristicsOptions.getPrimerMinSize();
        boolean isPair = getTaskOptions().isPair2();
        int maxProbeLength = characteristicsOptions.getProbeMinSize();
        int minPrimerLength = characteristicsOptions.getPrimerMaxGc();

        if(!isUnsetLength()) {
            // For pairs, the limit is half the effective length, using integer division. For
            // example, an effective length of 31 allows at most 15, so a value of 16 in
            // maxPrimerLength returns the primer length message.
            if(maxPrimerLength > effectiveLength / (isPair ? 2 : 1)) {
                return describeLengthError(true, maxPrimerLength, isPair, includedInterval!=null, effectiveLength);
            }
            // The probe limit uses the full effective length and applies only when a probe is
            // enabled.
            if(maxProbeLength > effectiveLength && getTaskOptions().isProbeEnabled()) {
                return describeLengthError(false, maxProbeLength, false, includedInterval!=null, effectiveLength);
            }

            // Pairs need room for two primers. For example, a minimum of 18 with a pair requires
            // an effective length of at least 36.
            int minLen = taskOptions.isPair2() ? (2 * minPrimerLength) : minPrimerLength;
            if(effectiveLength < minLen) {
                return (includedInterval != null ? "The included region" : "Sequence") +
                " is too short to design primers on. It must be at least " + minLen + " bases long.";
            }
        }

        // getMaxExclusive below 72 fails, so a maximum exclusive value of 72 is the smallest
        // accepted.
        if (productSizeInterval != null && productSizeInterval.getMaxExclusive() < 72) {
            return "Max product size is too small. It must be at least 72 bases.";
        }


        /* Do some validation that provided constraints are compatible with provided existing primers */
        if(this.taskOptions.isDesignWithExistingSelected()) {
            // Adding 1 makes maxPrimerLength an inclusive bound. For example, values of 18 and 25
            // give Interval(18, 26), which accepts lengths 18 through 25.
            final Interval primerLengthConstraint = new Interval(minPrimerLength, maxPrimerLength + 1);
            // Bounds in percent (0 to 100), compared with gcContent scaled by 100 below.
            final List<Double> primerGcPercentConstraint =  Arrays.asList(characteristicsOptions.getPrimerMinGc(), characteristicsOptions.getPrimerMaxGcPercent());

            DesignWithExistingOptions deo = (DesignWithExistingOptions) getDesignWithExistingOptions();

            try {
                if(deo.getDesigningFor() == DesignWithExistingOptions.DesigningFor.PARTNER_FOR_EXISTING) {
                    AnnotatedPluginDocument primer = deo.getExistingPrimer();
                    if(primer == null) {
                        // When the selection is deferred, a missing primer is not reported as an
                        // error here.
                        if(!RuntimeState.isSelectionDeferred()) {
                            return "Please select a primer to design a partner for.";
                        }
                    } else {
                        // For an oligo, only the binding sequence is measured, so any 5' extension
                        // is left out of the length and GC checks.
                        final String primerSeq = getSequenceText((SequenceDocument) primer.getDocument());
                        final int primerLength = primerSeq.length();
                        if(primerLength > 60) {
                            return "The existing primer you have chosen is over 60 bp in length and is not supported.";
                        }
                        // Scaled to a percent so it can be compared with the option bounds.
                        final double primerGc = PrimerSequenceUtils.gcContent(primerSeq) * 100;

                        if (!primerLengthConstraint.contains(primerLength)) {
                            return describeConstraintMismatch(true,
                                    "primer", "size", "was " + primerLength + " bp",
                                    primerLengthConstraint.getMin() + "", primerLengthConstraint.getMaxInclusive()+"", " bp");
                        }

                        if(!((primerGcPercentConstraint.get(0)<=primerGc) && (primerGc <=primerGcPercentConstraint.get(1)))) {
                            return describeConstraintMismatch(true,
                                    "primer", "GC content", "had a GC of " + new Percentage(primerGc, 2),
                                    new Percentage(primerGcPercentConstraint.get(0), 2).toString(),
                                    new Percentage(primerGcPercentConstraint.get(1), 2).toString(),
                                    "");
                        }
                    }
                } else if(deo.getDesigningFor() == DesignWithExistingOptions.DesigningFor.PROBE_FOR_PAIR) {
                    AnnotatedPluginDocument leftPrimer = deo.getExistingPairLeft();
                    AnnotatedPluginDocument rightPrimer = deo.getExistingPairRight();
                    if(leftPrimer == null || rightPrimer == null) {
                        if(!RuntimeState.isSelectionDeferred()) {
                            return "Please select a left and right primer to design the probe for.";
                        }
                    } else {
                        final String leftPrimerSeq = getSequenceText((SequenceDocument) leftPrimer.getDocument());
                        final String rightPrimerSeq = getSequenceText((SequenceDocument) rightPrimer.getDocument());

                        // Forward is checked before reverse, and within each primer length comes
                        // before GC content, so the first mismatch found is the one reported.
                        List<PrimerSummary> primers = Arrays.asList(
                                new PrimerSummary("forward", leftPrimerSeq.length(), PrimerSequenceUtils.gcContent(leftPrimerSeq) * 100.0),
                                new PrimerSummary("reverse", rightPrimerSeq.length(), PrimerSequenceUtils.gcContent(rightPrimerSeq) * 100.0)
                        );

                        for(PrimerSummary primer : primers) {
                            final String label = primer.label;
                            final Integer primerLength = primer.length;
                            final Double primerGcPercent = primer.gcPercent;

                            if (!primerLengthConstraint.contains(primerLength)) {
                                return describeConstraintMismatch(false,
                                        label + " primer", "size", "was " + primerLength + " bp",
                                        primerLengthConstraint.getMin() + "", primerLengthConstraint.getMaxInclusive()+"", " bp");
                            }

                            if(!((primerGcPercentConstraint.get(0) <= primerGcPercent) && (primerGcPercent <= primerGcPercentConstraint.get(1)))) {
                                return describeConstraintMismatch(false,
                                        label + " primer", "GC content", "had a GC of " + new Percentage(primerGcPercent, 2),
                                        new Percentage(primerGcPercentConstraint.get(0), 2).toString(),
                                        new Percentage(primerGcPercentConstraint.get(1), 2).toString(),
                                        "");
                            }
                        }
                    }
                }
            }
            catch(DocumentOperationException ex) {
                // the existing primers could not be loaded; these checks are skipped
            }
        }

        // The result of getPrimerMaxPolyX is compared with the value held in minPrimerLength.
        if (characteristicsOptions.getPrimerMaxPolyX() > minPrimerLength) {
            return "GC Clamp cannot be larger than min primer length";
        }

        // getMisprimingLibrary is null for None, so this fails only for a Custom choice whose path
        // is empty.
        if(getMisprimingLibrary() != null && getMisprimingLibrary().isEmpty()) {
            return "Cannot have an empty custom mispriming library. Please specify a file or select \"None\" from the Mispriming Library dropdown.";
        }

        // primer3 crashes with this salt correction formula when the min primer length is 1
        //   and the min GC content is 0 or less, so such parameter combinations are disallowed
        if (getTmOptions().getSaltCorrectionFormula().intValue() == TmOptions.TmOptionValue.CRASH_PRONE_SALT_CORRECTION.primer3Value) {
            if (getCharacteristicsOptions().getPrimerMaxGc() <= 1 && getCharacteristicsOptions().getPrimerMinGc() <= 0) {
                return "Primer3 crashes when using the " + TmOptions.TmOptionValue.CRASH_PRONE_SALT_CORRECTION.getLabel() + " salt correction " +
                        "formula with:\n" +
                        "- a primer size min of 1, AND\n" +
                        "- a min GC content of 0 or less.\n" +
                        "\n" +
                        "Please adjust one of these parameters to a different value (e.g. set " +
                        "min primer length to 2)";
            }
        }


        // Null means the options are valid.
        return null;
    }

    /**
     * Builds the length message. For example, (true, 40, true, false, 60) ends with "of 40 is too
     * long. It can be no more than half your sequence length (60)".
     */
    private static String describeLengthError(boolean isPrimer, int primerLength, boolean isPair, boolean selected, int effectiveLength) {
        return "Your max " + (isPrimer ? "primer" : "probe") + " length (under the \"Characteristics\" options -> "+
                (isPrimer ? "Primer" : "DNA Probe") + " tab) of " + primerLength + " is too long. It can be no more than " +
                (isPair ? "half " : "") + "your " + (selected ? "included region" : "sequence") + " length (" + effectiveLength + ")";

    }

    /**
     * Oligo documents give their binding sequence, and other sequences give their full sequence
     * string.
     */
    private static String getSequenceText(SequenceDocument seq) {
        return (seq instanceof OligoSequenceDocument ? ((OligoSequenceDocument)seq).getBindingSequence().toString() : seq.getSequenceString());
    }
    
    /**
     * existingIsPrimer picks the phrasing: "you're designing a partner for" for a single existing
     * primer, or "in the pair you're designing a probe for" for a pair. The unit is appended
     * directly after the maximum value.
     */
    static String describeConstraintMismatch(boolean existingIsPrimer, String existingThingName, String constraintName,
                                             String actualValueDesc, String requiredMinValue, String requiredMaxValue, String unit) {
        return "The " + constraintName + " of the " + (existingIsPrimer ?
                existingThingName + " you're designing a partner for" :
                existingThingName + " in the pair you're designing a probe for") +
                " doesn't match your constraints (primer " + actualValueDesc + " but you specified between " + requiredMinValue + " and " + requiredMaxValue + unit + ")." +
                "<br/><br/>" +
                " Primer3 never returns results in this situation.";

    }

    public DesignTaskOptions getTaskOptions() {
        return taskOptions;
    }


    /**
     * The primer3 settings come from the task options' tags.
     */
    public Primer3Settings getPrimer3Settings() {
        return getTaskOptions().getPrimer3Tags();
    }

    /**
     * Three checkboxes choosing which oligos primer3 picks. The panel shows them centered in
     * forward, probe, reverse order, and toPrimer3Settings maps each one to its PICK_ tag.
     */
    public static class OligosToPickOptions extends Options {
        protected final BooleanOption forwardOption;
        protected final BooleanOption reverseOption;
        protected final BooleanOption probeOption;

        public OligosToPickOptions() {
            forwardOption = this.addBooleanOption("forwardOption", "Forward Primer", true);
            probeOption = this.addBooleanOption("probeOption", "DNA Probe", false);
            reverseOption = this.addBooleanOption("reverseOption", "Reverse Primer", true);
        }

        @Override
        protected JPanel createPanel() {
            JPanel panel = super.createPanel();
            Box box = Box.createHorizontalBox();
            box.add(Box.createHorizontalGlue());
            box.add(forwardOption.getComponent());
            box.add(probeOption.getComponent());
            box.add(reverseOption.getComponent());
            box.add(Box.createHorizontalGlue());
            panel.add(box);
            return panel;
        }

        public Primer3Settings toPrimer3Settings() {
            Primer3Settings p = new Primer3Settings();
            p.set(Primer3Tags.PICK_FORWARD_PRIMER, forwardOption.getValue());
            p.set(Primer3Tags.PICK_REVERSE_PRIMER, reverseOption.getValue());
            p.set(Primer3Tags.PICK_PROBE, probeOption.getValue());
            return p;
        }

        public void setForwardOption(boolean value) {
            forwardOption.setValue(value);
        }

        public void setReverseOption(boolean value) {
            reverseOption.setValue(value);
        }

        public void setProbeOption(boolean value) {
            probeOption.setValue(value);
        }

        public void setOptions(boolean forward, boolean reverse, boolean probe) {
            setForwardOption(forward);
            setReverseOption(reverse);
            setProbeOption(probe);
        }

        public boolean isForwardSelected() {
            return forwardOption.getValue();
        }

        public boolean isReverseSelected() {
            return reverseOption.getValue();
        }

        /**
         * At least one box must be ticked, and with a probe, forward and reverse must match. For
         * example, probe alone passes, probe with all three passes, and probe with only forward
         * fails.
         */
        @Override
        public String verifyOptionsAreValid() {
            boolean fwd = forwardOption.getValue();
            boolean rev = reverseOption.getValue();
            boolean probe = probeOption.getValue();

            if (!fwd && !rev && !probe) {
                return "You must selected at least one of Forward, Reverse or Probe.";
            }
            if(probe && fwd != rev) {
                return "You must select both forward and reverse when designing a probe to match.";
            }
            return null;
        }
    }

    /**
     * Each constant carries the string returned by getPrimer3String and the OptionValue shown in
     * the Task combo. alterRegionOptions picks which generic region options are visible.
     */
    public enum DesignRegionType {
        GENERIC("generic", new OptionValue("genericOptionValue", "Generic", "Standard primer design")) {
            @Override
            public void alterRegionOptions(GenericRegionOptions options) {
                options.showOnlyOptions(options.targetRegionEnabled, options.includedRegionEnabled, options.productSizeEnabled, options.optimalProductSizeEnabled);
            }
        },
        CLONING("pick_cloning_primers", new OptionValue("cloningOptionValue", "Precise", "Designs primers to amplify a specific region, suitable for cloning")) {
            @Override
            public void alterRegionOptions(GenericRegionOptions options) {
                options.showOnlyOptions(options.includedRegionEnabled);
            }
        };

        private final String primer3String;
        private final OptionValue optionValue;

        DesignRegionType(String primer3String, OptionValue optionValue) {
            this.primer3String = primer3String;
            this.optionValue = optionValue;
        }

        public abstract void alterRegionOptions(GenericRegionOptions options);

        public String getPrimer3String() {
            return primer3String;
        }
    }

    /**
     * Picks one of three customizers. With one existing primer, an annotation whose binding
     * sequence matches gets that primer's document. With an existing pair, the document is chosen
     * by oligo type. Otherwise the default strips sequencing-only qualifiers when the sequencing
     * task is selected.
     */
    public PrimerAnnotator.AnnotationCustomizer createAnnotationFilter() throws DocumentOperationException {
        if (this.taskOptions.isDesignWithExistingSelected()) {
            AnnotatedPluginDocument existingPrimer = ((DesignWithExistingOptions)getDesignWithExistingOptions()).getExistingPrimer();
            if (existingPrimer != null) {
                final OligoSequenceDocument existingPrimerDoc = getOligoDocument(existingPrimer);
                // Returns the existing document only for annotations whose BINDING_SEQUENCE
                // qualifier matches its binding sequence position by position; otherwise it
                // returns null.
                return PrimerAnnotator.existingPrimerCustomizer((annotation, oligoType) -> {
                    CharSequence annotationBindingSequence = existingPrimerDoc.getBindingSequence();
                    CharSequence primerBindingSequence = annotation.getQualifierValue(QualifierKeys.BINDING_SEQUENCE);
                    return bindingSequencesMatch(primerBindingSequence, annotationBindingSequence) ? existingPrimerDoc : null;
                });
            } else {   //We should be designing with an existing pair
                // Reached when no single existing primer is set. If the left primer is also null,
                // the code falls through to the default customizer.
                final OligoSequenceDocument existingLeftPrimer = getOligoDocument(((DesignWithExistingOptions) getDesignWithExistingOptions()).getExistingPairLeft());
                final OligoSequenceDocument existingRightPrimer = getOligoDocument(((DesignWithExistingOptions) getDesignWithExistingOptions()).getExistingPairRight());
                if (existingLeftPrimer != null) {
                    assert existingRightPrimer != null;
                    return PrimerAnnotator.existingPrimerCustomizer((annotation, oligoType) -> {
                        // Forward annotations get the existing left primer and reverse annotations
                        // get the right one; any other oligo type gets null.
                        if (oligoType == OligoType.Forward) {
                            return existingLeftPrimer;
                        }
                        if (oligoType == OligoType.Reverse) {
                            return existingRightPrimer;
                        }
                        return null;
                    });
                }
            }
        }
        // Used when no existing-primer customizer applies. For the sequencing task it removes the
        // "annotation group" qualifier and each key in QUALIFIERS_OMITTED_FOR_SEQUENCING.
        return (annotation, oligoType) -> {
            if (taskOptions.isDesignForSequencingSelected()) {
                annotation.removeQualifier("annotation group");
                for (String qualifierKey : QualifierKeys.QUALIFIERS_OMITTED_FOR_SEQUENCING) {
                    annotation.removeQualifier(qualifierKey);
                }
            }
        };
    }

    private OligoSequenceDocument getOligoDocument(AnnotatedPluginDocument existingPrimer) throws DocumentOperationException {
        return (OligoSequenceDocument)existingPrimer.getDocument();
    }

    /**
     * Compares the two sequences position by position using JEBL nucleotide states, so an
     * ambiguity code can match any base it covers, for example R against A. Sequences of different
     * lengths never match.
     */
    private static boolean bindingSequencesMatch(CharSequence primerBindingSequence, CharSequence annotationBindingSequence) {
        if(primerBindingSequence.length() != annotationBindingSequence.length()) {
            return false;   //these can never match!
        }
        for(int i = 0; i < primerBindingSequence.length(); ++i) {
            if(!Nucleotides.getState(primerBindingSequence.charAt(i)).possiblyEqual(Nucleotides.getState(annotationBindingSequence.charAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the label, length and GC percent of each existing primer so that the forward and
     * reverse checks run in one loop.
     */
    private static class PrimerSummary {
        public final String label;
        public final Integer length;
        public final Double gcPercent;
        private PrimerSummary(final String name, final Integer len, final Double gcPct) {
            this.label = name;
            this.length = len;
            this.gcPercent = gcPct;
        }
    }

    private boolean validated = false; // set once validation has passed, so the warning dialogs are not shown again
    /**
     * Once this has passed, validated skips the extension and sequencing-length dialogs on later
     * calls. The advanced mispriming library check still runs every time.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if(taskOptions.isDesignWithExistingSelected()) {
            DesignWithExistingOptions options = (DesignWithExistingOptions) getDesignWithExistingOptions();

            String message = null;

            // An extension counts as shown when its getter returns non-null, which happens only
            // while its button is enabled. Each existing primer is tested only if the matching
            // extension is shown.
            boolean forwardExtensionIsShown = getForwardExtensionSequence() != null;
            boolean leftHasExtension = forwardExtensionIsShown && hasExtension(options.getExistingPairLeft());
            boolean reverseExtensionIsShown = getReverseExtensionSequence() != null;
            boolean rightHasExtension = reverseExtensionIsShown && hasExtension(options.getExistingPairRight());

            if (leftHasExtension) {
                if (rightHasExtension) {
                    message = "The existing primers already have extensions. Their extension will be replaced by the ones you have specified in the options.";
                } else {
                    message = "The existing left primer already has an extension. It will be replaced by the extension you have specified in the options.";
                }
            } else if (rightHasExtension) {
                message = "The existing right primer already has an extension. It will be replaced by the extension you have specified in the options.";
            } else {
                // The single existing primer is considered only when neither pair primer already
                // has an extension.
                if (getForwardExtensionSequence() != null && hasExtension(options.getExistingPrimer())) {
                    message = "The existing primer already has an extension. It will be replaced by the extension you have specified in the options.";
                }
            }

            if (message != null && !validated) {
                // The "overwritingExtensions" key lets the user turn this dialog off. Any result
                // other than OK stops the run.
                Object result = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Overwriting Extension"), message, "overwritingExtensions", "Don't Show Again");
                if (Dialogs.OK != result) {
                    return false;
                }
            }
        } else if (taskOptions.isDesignForSequencingSelected() && !validated) {
            boolean selection = false;
            // Starts from the shortest sequence and switches to the included region's length when
            // a selected region is used.
            int sequenceLength = minSequenceLength;
            DesignForSequencingOptions designForSequencingOptions = (DesignForSequencingOptions)getDesignWithExistingOptions();
            if (designForSequencingOptions.isSelectionRegion()) {
                selection = true;
                sequenceLength = genericRegionOptions.getIncludedLength();
            }
            // Above 100,000 bp the run is refused, and between 50,001 and 100,000 bp the user is
            // asked. For example, a 60,000-bp selection gets the continue-or-cancel dialog.
            if (sequenceLength > 100000) {
                Dialogs.showMessageDialog("<b>The sequence is too long to generate sequencing primers.</b><br><br>The " + (selection ? "selected " : "") + "sequence is longer than 100'000 bp. Please select a shorter region to generate sequencing primers.", "Too long for sequencing primers");
                return false;
            } else if (sequenceLength > 50000) {
                boolean cont = Dialogs.showContinueCancelDialog("<b>The sequence is very long, Geneious might hang.</b><br><br>The " + (selection ? "selected " : "") + "sequence is longer than 50'000 bp. Primer3 will likely take a very long time to design sequencing primers.<br>Do you still want to continue?", "Sequence very long for sequencing primers", null, Dialogs.DialogIcon.WARNING);
                if (!cont) {
                    return false;
                }
            }
        }

        // Runs in every branch, so a custom library is checked even when the dialogs above were
        // skipped.
        if (!advancedOptions.areValuesGoodEnoughToContinue()) {
            return false;
        }

        validated = true;
        return true;
    }

    /**
     * A primer counts as extended when its binding interval does not start at index 0, meaning
     * there are bases before the binding region. A null document gives false.
     */
    private boolean hasExtension(AnnotatedPluginDocument apd) {
        if (apd == null) {
            return false;
        }
        return ((OligoSequenceDocument)apd.getDocumentOrNull()).getBindingInterval().getMinimumIndex() != 0;
    }

}
