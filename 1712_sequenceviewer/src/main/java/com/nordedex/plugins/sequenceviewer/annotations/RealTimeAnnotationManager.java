/*
 * Keeps live annotation generators attached to one sequence viewer and re-runs them as options,
 * documents and the sequence list change. Each generator that matches the viewer's documents gets
 * a GeneratorWrapper, one in per-sequence mode and possibly a second in consensus mode, and each
 * wrapper holds one GeneratorSlot per sequence (or a single slot for the consensus). A slot's
 * runTask gathers its input on the event thread, runs the generator on a single low-priority
 * worker thread, and filters the results against annotations already on the document. It then
 * hands them back through runWhenReady to the viewer's annotation store as generated annotations.
 * Slot bookkeeping (pendingTask, scheduled) is touched on the event thread, which cancelTask and
 * runTask assert. generateAnnotations later turns the live results into real annotations.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.ListReorder;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Manages all the {@link SequenceAnnotationGenerator}s currently applied to the {@link SequenceViewerManager}.
 *
 */
public class RealTimeAnnotationManager {

    /**
     * Wrappers in display order, sorted in the constructor by main menu position and then by name;
     * the same generator can appear twice, once per mode.
     */
    private final List<GeneratorWrapper> wrappers;
    /**
     * Keyed by unique ID, so when a generator matches both modes the consensus wrapper, put
     * second, replaces the per-sequence one here while both stay in wrappers.
     */
    private final Map<String,GeneratorWrapper> wrappersByGeneratorId;
    /**
     * Same generators in the same sorted order as wrappers; getGenerators hands out a new list so
     * callers cannot change this one.
     */
    private final List<SequenceAnnotationGenerator> generators;
    /**
     * One-element array passed to getOptions and to signature matching for per-sequence wrappers;
     * for an alignment it holds a placeholder document, otherwise the first sequence's editable
     * document.
     */
    private final AnnotatedPluginDocument[] sequenceDocuments = new AnnotatedPluginDocument[1];
    /**
     * One-element array for consensus-mode wrappers; its element stays null unless the viewer
     * shows an alignment.
     */
    private final AnnotatedPluginDocument[] alignmentDocuments = new AnnotatedPluginDocument[1];

    /**
     * The owning viewer; every wrapper and slot reads sequence counts, annotations, controls and
     * the background runner through it.
     */
    final SequenceViewerManager viewer;

    /**
     * One worker thread, so generation work from every wrapper and slot runs one task at a time in
     * submission order, at a priority one below normal so the UI stays ahead of it.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread toReturn = new Thread(r, "SequenceViewerAnnotationGenerator");
            toReturn.setPriority(Thread.NORM_PRIORITY - 1);
            return toReturn;
        }
    });

    /**
     * Receives progress from a wrapper's ProgressTask, either as a fraction or as a switch to
     * indeterminate progress.
     */
    public static interface ProgressCallback {
        void onProgress(double progress);
        void onIndeterminateProgress();
    }

    // IDs of generators whose options have already been fetched once; the first fetch is allowed more time before it is logged as slow
    private static Set<String> generatingIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * The ID must belong to a registered wrapper: for an unknown ID the map returns null and the
     * field write throws NullPointerException.
     */
    public void setApplied(String generatorID, boolean applied) {
        wrappersByGeneratorId.get(generatorID).applied = applied;
    }

    /**
     * A null ID marks a slot in every wrapper; the second argument is passed on as the slot index
     * to requestSlot. Nothing runs here: marked slots are only rescheduled by a later
     * refreshResults.
     */
    public void requestGeneration(String generatorId, int numSequencesInSelection) {
        if(generatorId == null) {
            // applies to all the Generators
            for(GeneratorWrapper wrapper : wrappersByGeneratorId.values()) {
                wrapper.requestSlot(numSequencesInSelection);
            }
        } else {
            wrappersByGeneratorId.get(generatorId).requestSlot(numSequencesInSelection);
        }
    }

    /**
     * Like setApplied, this needs a registered ID.
     */
    public boolean isApplied(String generatorId) {
        return wrappersByGeneratorId.get(generatorId).applied;
    }

    /**
     * Re-checks each wrapper's delete button, needed after annotations are added or removed so the
     * button tracks the current counts.
     */
    public void updateDeleteButtons() {
        for(GeneratorWrapper wrapper : wrappers) {
            wrapper.updateDeleteButtonVisibility();
        }
    }

    /**
     * Throws IllegalArgumentException through getWrapper when the generator has no wrapper here.
     */
    public void setProgressCallback(SequenceAnnotationGenerator generator, ProgressCallback callback) {
        getWrapper(generator).setProgressCallback(callback);
    }

    /**
     * Only generators whose annotation group holds exactly this one type are switched off, in both
     * the sequence and the alignment controls; a generator that also produces other types stays
     * enabled.
     */
    public void disableGeneratorsForType(String annotationType) {
        for(GeneratorWrapper wrapper : wrappers) {
            SequenceAnnotationGroup annotationGroup = wrapper.generator.getGeneratedAnnotationGroup();
            // only generators that produce exactly this one annotation type
            if(annotationGroup != null && annotationGroup.getAnnotationTypes().size() == 1
                    && annotationGroup.getAnnotationTypes().contains(annotationType)) {
                viewer.controls.sequenceGenerators.setEnabled(wrapper.generator.getUniqueId(), false);
                viewer.controls.alignmentGenerators.setEnabled(wrapper.generator.getUniqueId(), false);
            }
        }
    }

    /**
     * Uses the same single-type match as disableGeneratorsForType but answers from the first
     * matching wrapper only; false when no wrapper matches.
     */
    public boolean isGeneratorEnabledForType(String annotationType) {
        for(GeneratorWrapper wrapper : wrappers) {
            SequenceAnnotationGroup annotationGroup = wrapper.generator.getGeneratedAnnotationGroup();
            if(annotationGroup != null && annotationGroup.getAnnotationTypes().size() == 1
                    && annotationGroup.getAnnotationTypes().contains(annotationType)) {
                return viewer.controls.sequenceGenerators.isEnabled(wrapper.generator.getUniqueId()) ||
                        viewer.controls.alignmentGenerators.isEnabled(wrapper.generator.getUniqueId());
            }
        }
        return false;
    }

    /**
     * Per-generator, per-mode state: the generator's options, the panel shown for them, the slots,
     * and flags that stop redundant or failed generations.
     */
    class GeneratorWrapper {
        final SequenceAnnotationGenerator generator;
        /**
         * The latest root progress task, replaced on each generateSlots or refreshResults and
         * split into one sub-task per slot.
         */
        private ProgressSplitter task = null;
        /**
         * The generator's options, which the worker reads through the options copier; set to null
         * when getOptions throws.
         */
        Options options;
        /**
         * The component shown in the controls: the nested options with Apply and Advanced/Restore
         * buttons, or only a label holding the error message.
         */
        private Options panel;
        private GButton deleteButton;
        /**
         * One slot per sequence index, or a single slot in consensus mode; left empty when the
         * viewer has a parent manager, and every method that indexes it returns first in that
         * case.
         */
        private List<GeneratorSlot> slots;
        /**
         * Number of live slots; setSlotCount can lower it below slots.size() because slot objects
         * are never removed, so loops use this count rather than the list size.
         */
        private int sequenceCount;
        /**
         * Set when getOptions threw; runTask then returns after clearing the error message, so no
         * generation is ever attempted for this wrapper.
         */
        private boolean failed = false;

        // lets us know whether we've generated some annotations and whether they've actually been applied
        boolean applied = false;

        // true if we're the generator for the consensus sequence.  Since we only the one consensus sequence, we only
        // have one slot in the slots list.
        boolean consensusMode = false;

        /**
         * Target for the ProgressTask's progress reports; null means reports are dropped.
         */
        private ProgressCallback progressCallback;

        // true while the options from a finished generation are being applied, so that the change listener
        // doesn't trigger another calculation
        boolean applying = false;

        /**
         * Slots are built before initOptions because initOptions reads consensusMode and registers
         * listeners that call generateSlots, which needs the slots present.
         */
        private GeneratorWrapper(SequenceAnnotationGenerator generator, int sequenceCount, boolean consensusMode) {
            this.consensusMode = consensusMode;
            this.generator = generator;
            slots = new ArrayList<GeneratorSlot>(sequenceCount);
            if (!viewer.hasParentManager()) {
                if(consensusMode) {
                    slots.add(new GeneratorSlot(0));
                } else {
                    for(int i = 0; i < sequenceCount; i++) {
                        slots.add(new GeneratorSlot(i));
                    }
                }
            }
            this.sequenceCount = sequenceCount;
            initOptions();
        }

        /**
         * True when the generator is enabled in either the sequence or the alignment generator
         * controls; runTask uses this to decide between a real generation and simply clearing old
         * results.
         */
        private boolean hasAppliedAnnotations() {
            return viewer.controls.sequenceGenerators.isEnabled(generator.getUniqueId()) ||
                    viewer.controls.alignmentGenerators.isEnabled(generator.getUniqueId());
        }

        /**
         * Fetches the generator's options for this mode, wires the selection-grab options and the
         * change listener, then builds the panel; a DocumentOperationException replaces all of
         * that with an error panel.
         */
        public void initOptions() {
            try {
                long now = DebugLog.now();
                // The set's add returns true only for an ID not seen before, so the first fetch
                // for a generator gets a 250 ms slow-log cutoff and any later one, such as the
                // consensus wrapper of the same generator, gets 50 ms.
                final int timeCutoff = generatingIds.add(generator.getUniqueId()) ? 250 : 50;

                // Consensus wrappers are given the alignment document and per-sequence wrappers
                // the sequence document, matching the arrays used for signature matching.
                options = generator.getOptions(consensusMode ? alignmentDocuments : sequenceDocuments, null, true);

                DebugLog.logIfSlow(now, timeCutoff, "for SequenceViewer to call getOptions on "+generator.getNameInSequenceViewer());
                if(options == null) {
                    // use empty options so the rest of the code can rely on them being non-null
                    options = new Options(RealTimeAnnotationManager.class, "dummyOptions");
                }
                String sequenceViewerRestoreSettingKey = null;
                // Runs before preferences are restored, while options is already non-null, so the
                // three options are disabled on whatever values get restored.
                disableSelectionOptions();
                options.restorePreferences(sequenceViewerRestoreSettingKey, false); 
                // Makes each selection-grab option visible, and outside the multi-sequence
                // restriction-site case lets it copy the current selection.
                for(final Options.Option option : options.getOptions()) {
                    if(option instanceof SequenceAnnotationGenerator.SelectionGrabOption) {
                        final SequenceAnnotationGenerator.SelectionGrabOption grabOption = (SequenceAnnotationGenerator.SelectionGrabOption)option;
                        grabOption.setVisible(true);
                        // In the multi-sequence restriction-site case these options are disabled
                        // by disableSelectionOptions, so no selection wiring is added.
                        if (!isRestrictionSiteMultiSequence()) {
                            grabOption.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                /* throw the selection in as the value of the grab selection option.  AddChangeListener should ensure that the annotation recalculates.
                                     * We have to manually cause a change, because it isn't possible for the user to do it themselves by interacting with the option */
                                    grabOption.setValue(new Interval(1,1));
                                    grabOption.setValue(viewer.selectionManager.getSelectionInterval());
                                }
                            });
                            // Keeps the grab control enabled only while the viewer has a
                            // selection, updated on each selection change.
                            viewer.selectionManager.addSelectionListener(new SimpleListener() {
                                @Override
                                public void objectChanged() {
                                    grabOption.setEnabled(viewer.selectionManager.hasSelection());
                                }
                            });
                            // Sets the initial enabled state, since the listener only fires on
                            // later changes.
                            grabOption.setEnabled(viewer.selectionManager.hasSelection());
                        }
                    }
                }
                // Any option change regenerates every slot from the viewer's minimum sequence
                // number to the last index, unless the change comes from applying a finished
                // generation's options.
                options.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        if(applying) {
                            return;
                        }
                        generateSlots(viewer.getMinimumSequenceNumber(), viewer.getSequenceCount()-1);
                    }
                });
                options.setInScrollPane(false);
                createDeleteButton();
            } catch (DocumentOperationException e1) {
                failed = true;
                panel = new Options(RealTimeAnnotationManager.class);
                panel.addLabel(e1.getMessage());
                options = null;
                createDeleteButton();
                return;
            }

            // Panel subclass that indents its contents 15 pixels on the left and pads 3 pixels
            // below.
            panel = new Options(generator.getClass()) {
                @Override
                protected JPanel createPanel() {
                    JPanel toReturn = super.createPanel();
                    toReturn.setBorder(new EmptyBorder(0, 15, 3, 0));
                    return toReturn;
                }
            };


            panel.setInScrollPane(false);


            // Nests the generator's own options under its unique ID inside the indented panel.
            panel.addChildOptions(generator.getUniqueId(), null, null, options);

            // Builds one row of empty filler label, Apply button, Advanced or Restore Defaults
            // button, and another filler, so the two buttons sit between equal stretching gaps.
            panel.beginAlignHorizontally(null, false);
            panel.addLabel("").setFillHorizontalSpace(true);
            // Component creators defer building the buttons until the panel creates its
            // components.
            Options.ComponentCreator applyButtonCreator = new Options.ComponentCreator() {
                @Override
                public JComponent create() {
                    return createApplyButton();
                }
            };

            panel.addCustomComponent(applyButtonCreator);

            Options.ComponentCreator advancedButtonCreator = new Options.ComponentCreator() {
                @Override
                public JComponent create() {
                    GButton button;
                    // Generators with advanced options get an Advanced/Options button; others get
                    // Restore Defaults, returned wrapped in a BorderLayout panel rather than bare.
                    if(options.hasAdvancedOptions()) {
                        button = createAdvancedButton();
                    } else {
                        button = createRestoreDefaultsButton();
                    }

                    if(options.hasAdvancedOptions()) {
                        return button;
                    }

                    JPanel toReturn = new JPanel(new BorderLayout());
                    toReturn.add(button, BorderLayout.CENTER);
                    return toReturn;

                }
            };

            panel.addCustomComponent(advancedButtonCreator);
            panel.addLabel("").setFillHorizontalSpace(true);
            panel.endAlignHorizontally();
        }

        /**
         * In the context of the Sequence Viewer an annotation generator like Restriction Site can only take the selection
         * options into account when it's a single sequence.  Disable options which might mislead the user into thinking
         * they have any effect in the multisequence case anyway.
         */
        private void disableSelectionOptions() {
            // For the multi-sequence restriction-site case, disables the options named
            // targetRegionType, excluded and grabExcludeRangeOption; the assertion expects exactly
            // those three to be found.
            if (isRestrictionSiteMultiSequence()) {
                int disabledCount = 0;
                for (Options.Option option : options.getOptions()) {
                    if (option.getName().equals("targetRegionType") || option.getName().equals("excluded") || option.getName().equals("grabExcludeRangeOption")) {
                        option.setEnabled(false);
                        disabledCount++;
                    }
                }
                assert disabledCount == 3;
            }
        }

        private boolean isRestrictionSiteMultiSequence() {
            // True only when the viewer has more than one sequence and this wrapper's generator
            // has the restriction-site generator's fixed ID.
            return viewer.getSequenceCount() > 1 && generator.getUniqueId().equals("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator");
        }

        /**
         * The button's enabled state follows canRestoreDefaults through a change listener, so it
         * greys out once the options are back at their defaults.
         */
        private GButton createRestoreDefaultsButton() {
            final GButton toReturn = new GButton("Restore Defaults", true);

            toReturn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    options.restoreDefaults();
                }
            });
            options.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    toReturn.setEnabled(options.canRestoreDefaults());
                }
            });
            toReturn.setEnabled(options.canRestoreDefaults());
            return toReturn;
        }


        private GButton createAdvancedButton() {

            // Labelled "Advanced..." when basic options are also shown in the panel, otherwise
            // "Options..." since the dialog then holds all of them.
            final GButton button = new GButton(options.hasBasicOptions() ? "Advanced..." : "Options...", true);

            // Each click builds a new dialog with a Done action and a Restore Defaults button
            // whose enabled state follows canRestoreDefaults.
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    AdvancedOptionsDoneAction doneAction = new AdvancedOptionsDoneAction(this, "Done");
                    final GButton restoreDefaultsButton = new GButton(new SequenceViewerRealTimeAnnotationGeneration$GeneratorWrapper$9$2(this, "Restore Defaults"));
                    options.addChangeListener(new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            restoreDefaultsButton.setEnabled(options.canRestoreDefaults());
                        }
                    });
                    restoreDefaultsButton.setEnabled(options.canRestoreDefaults());
                    String advancedString = options.hasBasicOptions() ? " Advanced":"";
                    // The title reads "<generator name> Advanced Options" or "<generator name>
                    // Options", and the dialog is capped at 1400 by 1024 pixels.
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{doneAction}, generator.getNameInSequenceViewer()+advancedString+" Options", viewer.getViewComponent(), Dialogs.DialogIcon.NO_ICON);
                    dialogOptions.setMaxHeight(1024);
                    dialogOptions.setMaxWidth(1400);
                    // The Done action doubles as the cancel action, so closing the dialog any way
                    // behaves like Done and no option edits are rolled back.
                    dialogOptions.setCancelButton(doneAction);
                    final GPanel jComponents = new GPanel();
                    jComponents.add(restoreDefaultsButton);
                    Dialogs.showDialog(dialogOptions, options.getAdvancedPanel(), jComponents);
                }
            });

            return button;
        }

        /**
         * On macOS the Apply button is drawn with green bold text, elsewhere with a tick icon.
         */
        private GButton createApplyButton() {
            final GButton toReturn;
            if(SystemUtilities.isMac()) {
                toReturn = new GButton("Apply", true);

                toReturn.setForeground(new Color(17, 98, 27));

                // Bold it
                toReturn.setFont(toReturn.getFont().deriveFont(Font.BOLD));
            } else {
                toReturn = new GButton("Apply", true);
                toReturn.setIcon(IconUtilities.getIcons("tick16.png").getIcon16());
            }
            toReturn.setToolTipText("Records these generated annotations on the sequence. If any of them are selected, this just applies the selected annotations instead of all of them.");
            // Applying goes through the viewer's tree selection, which can apply only the selected
            // annotations as the tooltip says; focus then returns to the canvas so keyboard
            // navigation continues there.
            toReturn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    viewer.treeSelection.applyGenerator(generator);
                    viewer.focusCanvas();
                }
            });
            return toReturn;
        }

        /**
         * The button deletes every annotation of each type in the generator's annotation group;
         * visibility is set at once so a new button does not show when nothing would be deleted.
         */
        private void createDeleteButton() {
            deleteButton = new GButton("Delete Applied", true);
            deleteButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    for(String type : generator.getGeneratedAnnotationGroup().getAnnotationTypes()) {
                            viewer.editing.deleteAnnotationsOfType(type, false);
                    }
                }
            });
            updateDeleteButtonVisibility();
            deleteButton.setIcon(IconUtilities.getIcons("x16.png").getOriginalIcon());
            deleteButton.setToolTipText("Clear all applied annotations of the type(s) generated by this analysis so that new ones can be added");
        }
        
        /**
         * Shows the button when, for some generated type, the viewer holds more annotations than
         * came from this generator's live results. Example: 5 annotations of a type, 3 of them
         * from this generator, gives 5 > 3 and the button shows; 3 of 3 keeps it hidden.
         */
        public void updateDeleteButtonVisibility() {
            boolean showButton = false;
            SequenceAnnotationGroup annotationGroup = generator.getGeneratedAnnotationGroup();
            if(annotationGroup != null) {
                for(String lastAnnotationIType : annotationGroup.getAnnotationTypes()) {
                    if(viewer.annotations.getTypeSummary(lastAnnotationIType).count > viewer.annotations.getTypeSources(lastAnnotationIType).countFrom(generator.getUniqueId())) {
                        // there are more annotations of this type than this generator's live results account for
                        showButton = true;
                        break;
                    }
                }
            }
            deleteButton.setVisible(showButton);
        }

        /**
         *
         * @return true if a calculation task was cancelled
         */
        public boolean hasResults() {
            // Cancels the pending task in each live slot and reports whether any was cancelled;
            // each cancelled slot is also marked scheduled so a later refresh regenerates it.
            if(viewer.hasParentManager()) {
                return false;
            }
            
            boolean running = false;
            for(int i = 0; i < (consensusMode ? 1 : sequenceCount); i++) {
                if(slots.get(i).cancelTask()) {
                    running = true;
                }
            }
            return running;
        }

        /**
         * Starts a fresh progress task and schedules each slot in the range, or the single
         * consensus slot; with a parent manager nothing is generated.
         */
        public void generateSlots(int min, int max) {
            if(viewer.hasParentManager()) {
                return;
            }

            // Replacing task does not stop older generations directly; each slot's runTask cancels
            // its own previous pendingTask before starting.
            task = new ProgressTask();

            if(consensusMode) {
                slots.get(0).schedule(task);
            } else {
                // A min of -1 is treated as 0 here, so the range starts at the first real sequence
                // slot.
                if(min == -1) {
                    min = 0;
                }

                // The sub-task for slot i is taken at position i - min in the split list.
                List<ProgressSplitter> subTasks = ProgressSplitter.split(task, max+min+1);

                for(int i = min; i <= max; i++) {
                    if(i != -1) {
                        slots.get(i).schedule(subTasks.get(i-min));
                    }
                }
            }
        }

        /**
         * Root progress for one round of generation; it forwards progress to the wrapper's
         * callback, drops messages, and reports itself cancelled once finish has been called.
         */
        class ProgressTask extends ProgressSplitter {
            private boolean cancelled = false;

            @Override
            void finish() {
                cancelled = true;
            }

            protected void _setMessage(String s) {
            }

            protected void _setProgress(double v) {
                if(progressCallback != null) {
                    progressCallback.onProgress(v);
                }
            }

            protected void _setIndeterminateProgress() {
                if(progressCallback != null) {
                    progressCallback.onIndeterminateProgress();
                }
            }

            @Override
            public boolean isCanceled() {
                return cancelled;
            }
        }

        /**
         * Consensus wrappers keep their single slot whatever the sequence count.
         */
        public void setSlotCount(int count) {
            if(consensusMode) {
                // we only hold one consensus
                return;
            }

            // Shrinking cancels both the delayed start and any pending generation of each slot at
            // or beyond the new count, but keeps the slot objects.
            if(count < sequenceCount) {
                for(int i = count; i < sequenceCount; i++) {
                    slots.get(i).cancelScheduled();
                }
            }

            sequenceCount = count;

            // Growing adds slots only beyond the list size, so slots kept by an earlier shrink are
            // reused. Example: 5 slots cut to 3 cancels slots 3 and 4; a later count of 6 adds
            // only slot 5.
            for(int i = slots.size(); i < count; i++) {
                slots.add(new GeneratorSlot(i));
            }
        }

        /**
         * Generation state for one sequence index, or for the whole alignment in consensus mode.
         */
        class GeneratorSlot {
            int index;
            ProgressSplitter pendingTask; // the background task if it's currently running in a background thread
            boolean hasResult = false; // whether an error message from this slot's last generation is being shown
            /**
             * Marks the slot for regeneration by refreshResults; set by requestSlot, by cancelTask
             * and when runTask only cleared results, and cleared while a generation is pending.
             */
            private boolean scheduled = false;

            /**
             * One Runnable instance per slot, handed to the background runner each time, so
             * cancelScheduled can withdraw it by identity; it reads currentTask when it runs, so
             * the last task passed to schedule is the one used.
             */
            private Runnable scheduledUpdate = new Runnable() {

                @Override
                public void run() {
                    runTask(currentTask);
                }
            };
            private ProgressSplitter currentTask;

            private GeneratorSlot(int index) {
                this.index = index;
            }

            public void schedule(ProgressSplitter task) {
                currentTask = task;
                // Starts the slot after 50 ms on the viewer's background runner.
                viewer.backgroundRunner.schedule(scheduledUpdate, 50L, true);
            }

            /**
             * Withdraws a delayed start and cancels any pending generation, used when the slot
             * falls beyond the sequence count.
             */
            private void cancelScheduled() {
                viewer.backgroundRunner.cancel(scheduledUpdate);
                cancelTask();
            }


            /**
             *
             * @return true if we really did cancel a task.  Otherwise it might have finished already.
             */
            private boolean cancelTask() {
                // Finishing the pending task makes its isCanceled true, so the worker and the
                // result callback both stop at their next check.
                Utils.assertIsEventThread();
                if(pendingTask != null) {
                    pendingTask.finish();
                    pendingTask = null;
                    scheduled = true; // we should try to cancel the old background job and generate again
                    return true;
                }
                return false;
            }

            /**
             * Runs on the event thread: clears the error message, cancels this slot's older work,
             * then either only clears stale results or schedules them to be cleared and submits
             * the generation to the worker.
             */
            private void runTask(final ProgressSplitter task) {
                Utils.assertIsEventThread();
                viewer.controls.sequenceGenerators.setErrorMessage(generator, "");
                if(failed) {
                    return;
                }

                final String finalMethodId = generator.getUniqueId();

                // Cancels this slot's previous pending task so only the newest generation can
                // deliver results.
                cancelTask();

                // Clears this slot's generated annotations, and in consensus mode those of every
                // sequence, marking them not applied; it runs at once when no generation is
                // needed, or after a delay if results are slow.
                final Runnable progressTimer = new Runnable() {
                    @Override
                    public void run() {
                        repaintView();
                        // Repaints first so the status updates even when the clear is skipped for
                        // a cancelled task or disposed viewer.
                        if (task.isCanceled() || viewer.isDisposed()) {
                            return;
                        }
                        applied = false;
                        if (consensusMode) {
                            // first stays true until one removal reports success, so only that
                            // call gets true as its third argument, and the change event fires
                            // once if anything was removed.
                            boolean first = true;
                            for (int i = viewer.getMinimumSequenceNumber(); i < viewer.getSequenceCount(); i++) {
                                if (viewer.annotations.removeGeneratedAnnotations(i, finalMethodId, first, null)) {
                                    first = false;
                                }
                            }
                            if (!first) {
                                viewer.annotations.fireAnnotationsChanged();
                            }
                        }

                        if (viewer.annotations.removeGeneratedAnnotations(index, finalMethodId, true, null)) {
                            viewer.annotations.fireAnnotationsChanged();
                        }
                    }
                };

                // With the generator enabled in neither control, stale results are cleared at
                // once, nothing is generated, and the slot is marked scheduled so a later refresh
                // can generate it.
                if(!hasAppliedAnnotations()) {
                    progressTimer.run();

                    scheduled = true;
                    return;
                }

                // runs after a short delay unless the results arrive first and cancel it
                scheduled = false;
                // Recording the task as pending is what isRunning and cancelTask look at.
                pendingTask = task;

                // Old results stay visible for 500 ms; if new results arrive first, the result
                // callback cancels this timer and the annotations are swapped in one step.
                viewer.backgroundRunner.schedule(progressTimer, 500L, false);


                // Runs on the worker thread; it checks for cancellation before and after each
                // blocking step so a superseded generation stops early.
                final Runnable generationTask = new Runnable() {
                    @Override
                    public void run() {
                        if(task.isCanceled()) {
                            return;
                        }

                        final AtomicReference<AnnotatedPluginDocument> input = new AtomicReference<AnnotatedPluginDocument>();
                        final AtomicReference<PluginDocument> preExtractedConsensusSequence = new AtomicReference<PluginDocument>();
                        final AtomicBoolean consensusAlignedIfTrue = new AtomicBoolean(false);

                        // Documents are read on the event thread while the worker waits; results
                        // come back through the atomic references.
                        Utils.runOnEventThreadAndWait(new Runnable() {
                            @Override
                            public void run() {
                                if(task.isCanceled()) {
                                    return;
                                }
                                // Consensus mode works on the consensus document when the sequence
                                // tree has a consensus, otherwise on a duplicate of the document
                                // at position 0.
                                if(consensusMode) {
                                    AnnotatedPluginDocument toAdd = viewer.sequenceTree.getConsensus() != null ?
                                            viewer.createConsensusDocument() :
                                            viewer.duplicateDocumentAt(0);
                                    input.set(toAdd);
                                    return;
                                }
                                // The slot may be stale after sequences were removed since it was
                                // scheduled.
                                if(index >= viewer.getSequenceCount()) {
                                    // it's now out of date, nothing to do
                                    return;
                                }

                                // Edited sequences, sequence-list entries, alignments and any
                                // in-progress edit need a document built from the viewer's current
                                // residues; for an alignment, gaps are removed and the flag makes
                                // results be mapped back onto the gapped sequence later.
                                if(viewer.editing.isEdited(index) ||
                                        viewer.isSequenceListAt(index) ||
                                        viewer.isAlignment() ||
                                        viewer.editing.isEditing()) {
                                    DefaultSequenceDocument toAdd = viewer.createSequenceDocument(index);
                                    if(viewer.isAlignment()) {
                                        toAdd = (DefaultSequenceDocument)SequenceExtractionUtilities.removeGaps(toAdd);
                                        consensusAlignedIfTrue.set(true);
                                    }
                                    preExtractedConsensusSequence.set(toAdd);
                                } else {
                                    // Otherwise the stored document at this index is used as is.
                                    input.set(viewer.getDocumentAt(index, false, false));
                                }
                            }
                        });
                        
                        if(task.isCanceled()) {
                            return;
                        }
                        
                        AnnotatedPluginDocument doc = input.get();
                        // A built sequence is wrapped into an annotated document here on the
                        // worker, after the event-thread step has returned.
                        if(preExtractedConsensusSequence.get() != null) {
                            doc = DocumentUtilities.createAnnotatedPluginDocument(preExtractedConsensusSequence.get());
                        }

                        if (doc == null) {
                            return;
                        }

                        if(task.isCanceled()) {
                            return;
                        }

                        final AnnotatedPluginDocument[] docsArray = new AnnotatedPluginDocument[]{doc};

                        // The copier's prepare step runs on the event thread; an error it records
                        // skips generation and is shown as the slot's error message.
                        final GeneratorOptionsCopier copier = new GeneratorOptionsCopier(docsArray, generator, options);
                        Utils.runOnEventThreadAndWait(copier.prepareTask());

                        if(task.isCanceled()) {
                            return;
                        }

                        String errorMessage = copier.errorMessage;
                        List<List<SequenceAnnotation>> results;
                        if(errorMessage == null) {
                            try {
                                long now = DebugLog.now();
                                copier.validateOptions();
                                // The document is captured before generating; its annotations are
                                // the ones results are compared against to drop duplicates.
                                final PluginDocument documentSnapshot = doc.getDocument();
                                final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultToApply = new GeneratorInvocation(this, docsArray, copier).generate();
                                if(task.isCanceled()) {
                                    return;
                                }
                                if(resultToApply == null) {
                                    throw new RuntimeException("Annotation generator "+finalMethodId+" returned null");
                                }
                                // Any result is discarded with an error message when the viewer
                                // reports no revision change.
                                if(!viewer.isRevisionChanged()) {
                                    throw new DocumentOperationException("Can't generate annotations when viewing an old version of a document");
                                }
                                // Consensus results must cover every sequence, with an optional
                                // extra one for the consensus itself. Example: with 4 sequences, 4
                                // or 5 results are accepted and a 5th is mapped to the consensus
                                // row below.
                                if(consensusMode) {
                                    if (resultToApply.size() != viewer.getSequenceCount() && resultToApply.size() != viewer.getSequenceCount() + 1) {
                                        throw new IllegalStateException("Annotation generator " + finalMethodId + " returned results for " + resultToApply.size() + " sequences but expected it to return " + viewer.getSequenceCount());
                                    }
                                } else {
                                    if (resultToApply.size() != 1) {
                                        throw new IllegalStateException("Annotation generator " + finalMethodId + " should only return a single result on a sequence, but it returned "+resultToApply.size());
                                    }
                                }

                                // The flag stops the options change listener from starting another
                                // generation while the copied options are written back.
                                Utils.runOnEventThreadAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        applying = true;
                                        copier.applyTask().run();
                                        applying = false;
                                    }
                                });
                                DebugLog.logIfSlow(now, 500L, "Generate annotations for "+generator.getUniqueId());
                                results = new ArrayList<List<SequenceAnnotation>>(resultToApply.size());
                                // Each result is checked, flattened to a plain annotation list,
                                // filtered and collected in the same order as the results.
                                for (int sequenceIndex = 0; sequenceIndex < resultToApply.size(); sequenceIndex++) {
                                    SequenceAnnotationGenerator.AnnotationGeneratorResult result = resultToApply.get(sequenceIndex);

                                    // These unsupported result kinds throw unchecked exceptions,
                                    // which the DocumentOperationException handler below does not
                                    // catch.
                                    if (!result.getAnnotationsToRemove().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately deleting annotations from real-time annotation generators is not yet supported. Contact support@plugin-dev.example if you would like to see it implemented.");
                                    }

                                    if (!result.getResidueAdjustments().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately adjusting residues from real-time annotation generators is not yet supported. Contact support@plugin-dev.example if you would like to see it implemented.");
                                    }

                                    if (!result.getDocumentFieldsToSet().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately setting field values from real-time annotation generators is not yet supported. Contact support@plugin-dev.example if you would like to see it implemented.");
                                    }

                                    if (!result.getDocumentFieldsToSet().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately setting notes values from real-time annotation generators is not yet supported. Contact support@plugin-dev.example if you would like to see it implemented.");
                                    }

                                    if (!result.getGeneratedDocuments().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately generating documents from real-time annotation generators is not yet supported. Contact support@plugin-dev.example if you would like to see it implemented.");
                                    }

                                    List<SequenceAnnotation> resultAnnotations = result.getAnnotationsToAdd();
                                    // Track annotations are appended to a copy of the add list, so
                                    // the result's own list is not modified.
                                    if (!result.getSequenceTracksToAdd().isEmpty()) {
                                        DebugLog.warn("real time generator tracks are converted to non-tracks because this hasn't been implemented yet");
                                        resultAnnotations = new ArrayList<SequenceAnnotation>(resultAnnotations);
                                        for(SequenceTrack track : result.getSequenceTracksToAdd()) {
                                            resultAnnotations.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                                        }
                                    }

                                    // filter out annotations similar to ones already on the fetched document
                                    final List<SequenceAnnotation> existingAnnotations;
                                    // Consensus results are first mapped through the consensus
                                    // aligner; index sequenceCount compares against the
                                    // annotations on the consensus, other indices against those on
                                    // that sequence of the alignment.
                                    if (consensusMode) {
                                        if(consensusAlignedIfTrue.get()) {
                                            throw new IllegalStateException();
                                        }
                                        resultAnnotations = viewer.consensusAligner.mapAnnotations(resultAnnotations);
                                        SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument)documentSnapshot;
                                        if (sequenceIndex == viewer.getSequenceCount()) {
                                            existingAnnotations = sequenceAlignmentDocument.getAnnotationsOnConsensus();
                                        } else {
                                            existingAnnotations = sequenceAlignmentDocument.getSequence(sequenceIndex).getSequenceAnnotations();
                                        }
                                    } else {
                                        existingAnnotations = ((SequenceDocument) documentSnapshot).getSequenceAnnotations();
                                    }
                                    // Drops generated annotations the generator considers similar
                                    // to ones already present.
                                    resultAnnotations = filterNewAnnotations(resultAnnotations, existingAnnotations);

                                    // Puts gaps back into the positions of annotations generated
                                    // on a gap-free copy of an aligned sequence.
                                    if (consensusAlignedIfTrue.get()) {
                                        resultAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(viewer.residues.getResidues(index), resultAnnotations);
                                    }

                                    results.add(resultAnnotations);
                                }
                            } catch (DocumentOperationException e) {
                                // A DocumentOperationException yields empty lists for every
                                // target, one or sequenceCount + 1, so earlier results are
                                // replaced by none and the message is shown.
                                results = Collections.nCopies(consensusMode ? viewer.getSequenceCount() + 1 : 1, Collections.<SequenceAnnotation>emptyList());
                                errorMessage = getErrorMessage(e);
                            }
                        } else {
                            // A copier error gives no result lists at all, so existing generated
                            // annotations are left alone and only the error is reported.
                            results = Collections.emptyList();
                        }
                        if (task.isCanceled()) {
                            return;
                        }

                        final List<List<SequenceAnnotation>> finalResults = results;
                        final String finalErrorMessage = errorMessage;

                        // Results are applied on the event thread, batched with other slots'
                        // results when there is more than one sequence.
                        runWhenReady(new Runnable() {
                            @Override
                            public void run() {
                                if (task.isCanceled() || viewer.isDisposed()) {
                                    return;
                                }
                                assert task == pendingTask;
                                pendingTask = null;
                                // Stops the delayed clear so it cannot remove the results about to
                                // be added.
                                viewer.backgroundRunner.cancel(progressTimer);
                                boolean foundError = false;
                                for(int i = 0; i < finalResults.size(); i++) {
                                    List<SequenceAnnotation> annotations = finalResults.get(i);

                                    // In consensus mode result i goes to sequence i and the extra
                                    // result to index -1; otherwise the single result goes to this
                                    // slot's current index, which may have changed through
                                    // reordering.
                                    int index = i;
                                    if(consensusMode ) {
                                        if(i == viewer.getSequenceCount()) {
                                            index = -1;
                                        }
                                    } else {
                                        index = GeneratorSlot.this.index;
                                    }

                                    List<SequenceAnnotation> curAnnotations = viewer.annotations.getAnnotationsFrom(index, finalMethodId);

                                    applied = true;

                                    // An unchanged list is left as is; foundError is set once any
                                    // list differs, so residues are invalidated and the change
                                    // event fired only once.
                                    if(curAnnotations.equals(annotations)) {
                                        continue;
                                    }

                                    if(!foundError) {
                                        viewer.residues.invalidate();
                                    }
                                    foundError = true;

                                    viewer.annotations.removeGeneratedAnnotations(index, finalMethodId, false, null);
                                    viewer.annotations.addGeneratedAnnotations(index, annotations, finalMethodId);
                                }

                                if(foundError) {
                                    viewer.annotations.fireAnnotationsChanged();
                                }

                                repaintView();

                                // An error is shown in the status bar and the controls, and
                                // hasResult remembers it so the status is cleared once when a
                                // later run succeeds.
                                if (finalErrorMessage != null) {
                                    viewer.statusMessages.setStatus(generator.getNameInSequenceViewer()+": "+ finalErrorMessage, true);
                                    viewer.controls.sequenceGenerators.setErrorMessage(generator, finalErrorMessage);
                                    hasResult = true;
                                } else {
                                    if (hasResult) {
                                        viewer.statusMessages.setStatus("", true);
                                    }
                                    hasResult = false;
                                }
                            }
                        });
                    }
                };

                // After shutdown new generations are dropped rather than submitted.
                if(!executor.isShutdown()) {
                    executor.execute(generationTask);
                }
            }
        }

        /**
         * Moves per-sequence slots along with their sequences, then renumbers so each slot's index
         * again equals its list position.
         */
        public void moveSlots(int startIndex, int endIndex, int count) {
            if(consensusMode) {
                // we dont move them
                return;
            }

            ListReorder.move(slots, startIndex, endIndex, count);
            renumberSlots();
        }

        /**
         * Same as moveSlots but for an arbitrary permutation of the sequences.
         */
        public void reorderSlots(int[] newOrder) {
            if(consensusMode) {
                // we don't move them
                return;
            }

            GeneralUtilities.reorder(slots, newOrder);
            renumberSlots();
        }

        private void renumberSlots() {
            for (int i = 0; i < slots.size(); i++) {
                slots.get(i).index = i;
            }
        }

        /**
         * True when any live slot has a pending task not yet cancelled; always false with a parent
         * manager.
         */
        public boolean isRunning() {
            if(viewer.hasParentManager()) {
                return false;
            }
            for(int i =0; i < (consensusMode ? 1 : sequenceCount); i++) {
                GeneratorSlot slot = slots.get(i);
                if(slot.pendingTask != null && !slot.pendingTask.isCanceled()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Reads the flag from the generator's action options.
         */
        public boolean isProOnly2() {
            return generator.getActionOptions().isProOnly();
        }


        /**
         * When the generator is enabled, slots marked scheduled are regenerated under a new task;
         * otherwise pending work is cancelled. The view repaints when either path may have changed
         * the status.
         */
        public void refreshResults() {
            if(viewer.hasParentManager()) {
                return;
            }
            
            boolean recalculating = false;
            if(hasAppliedAnnotations()) {
                int count = consensusMode ? 1 : sequenceCount;

                task = new ProgressTask();

                List<ProgressSplitter> subTasks = ProgressSplitter.split(task, count);

                for(int i = 0; i < count; i++) {
                    GeneratorSlot slot = slots.get(i);
                    if(slot.scheduled) {
                        slot.schedule(subTasks.get(i));
                    }
                    // recalculating becomes true whenever there is at least one slot, even if none
                    // of them was scheduled.
                    recalculating = true;
                }
            } else {
                recalculating = hasResults();
            }

            if(recalculating) {
                repaintView();
            }
        }

        public void setProgressCallback(ProgressCallback progressCallback) {
            this.progressCallback = progressCallback;
        }

        /**
         * Only marks the slot for the next refreshResults; the consensus wrapper ignores the index
         * and marks its single slot.
         */
        public void requestSlot(int slotIndex) {
            if(viewer.hasParentManager()) {
                return;
            }

            if(consensusMode) {
                slots.get(0).scheduled = true;
            } else {
                slots.get(slotIndex).scheduled = true;
            }
        }

        /**
         * Returns the generated annotations that are not similar to any existing annotation of a type this
         * generator produces.
         */
        private List<SequenceAnnotation> filterNewAnnotations(List<SequenceAnnotation> generatedAnnotations, List<SequenceAnnotation> existingAnnotations) {
            SequenceAnnotationGroup annotationGroup = generator.getGeneratedAnnotationGroup();
            if(annotationGroup != null) {
                existingAnnotations = RealTimeAnnotationManager.filterByTypes(existingAnnotations, annotationGroup.getAnnotationTypes());
            }

            List<SequenceAnnotation> toAdd = new ArrayList<SequenceAnnotation>();
            for(SequenceAnnotation annotation : generatedAnnotations) {
                boolean found = false;
                for(SequenceAnnotation existingAnnotation : existingAnnotations) {
                    if(generator.isSimilarAnnotation(annotation, existingAnnotation)) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    toAdd.add(annotation);
                }
            }
            return toAdd;
        }

    }
    /**
     * Result callbacks waiting to be applied together; touched only on the event thread.
     */
    private List<Runnable> pendingTasks = new ArrayList<Runnable>();

    /**
     * Runs the queued callbacks in arrival order, then empties the queue.
     */
    private Runnable runPendingTasks = new Runnable() {

        @Override
        public void run() {
            for(Runnable r : pendingTasks) {
                r.run();
            }
            pendingTasks.clear();
        }
    };

    /**
     * Runs the runnable on the event thread straight away when there is a single sequence, otherwise queues it
     * and schedules the queued runnables to run together.
     *
     * @param r the runnable to run
     */
    private void runWhenReady(final Runnable r) {
        // Posts to the event thread; one sequence applies at once, otherwise results are batched
        // with a delay of twice the last paint time but at least 50 ms. Example: a 40 ms paint
        // gives 80 ms, a 10 ms paint gives 50 ms.
        Utils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                if (viewer.getSequenceCount() == 1) {
                    r.run();
                } else {
                    pendingTasks.add(r);
                    viewer.backgroundRunner.schedule(runPendingTasks, Math.max(50L, viewer.painterState.getLastPaintDuration()*2L), true);
                }
            }
        });
    }

    /**
     * Falls back to a generic text when the exception carries no message or an empty one.
     */
    static String getErrorMessage(DocumentOperationException e) {
        String message = ErrorUtilities.getMessage(e);
        if(message == null || message.length() == 0) {
            message = "Failed to generate annotations";
        }
        return message;
    }

    /**
     * Keeps annotations whose type is in the list, in their original order.
     */
    private static List<SequenceAnnotation> filterByTypes(List<SequenceAnnotation> toFilter, List<String> possibleTypes) {
        List<SequenceAnnotation> toReturn = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : toFilter) {
            if(possibleTypes.contains(annotation.getType())) {
                toReturn.add(annotation);
            }
        }
        return toReturn;
    }

    /**
     * Static, so once set it replaces the installed generators for every manager built afterwards.
     */
    private static List<SequenceAnnotationGenerator> overrideGenerators = null;

    static void setGeneratorsForTesting(SequenceAnnotationGenerator... generators) {
        overrideGenerators = Arrays.asList(generators);
    }

    /**
     * Stops the worker taking new work, then cancels every wrapper's pending generation so tasks
     * still queued stop at their cancellation checks.
     */
    public void shutdown() {
        executor.shutdown();
        for(GeneratorWrapper generator : wrappers) {
            generator.hasResults();
        }
    }

    public RealTimeAnnotationManager(SequenceViewerManager viewer) {
        this.viewer = viewer;
        this.generators = new ArrayList<SequenceAnnotationGenerator>();
        this.wrappers = new ArrayList<GeneratorWrapper>();
        this.wrappersByGeneratorId = new LinkedHashMap<String, GeneratorWrapper>();

        // A dedicated annotations viewer gets no generators and no documents, leaving all lists
        // empty.
        if (viewer.isDedicatedAnnotationsViewer()) return;

        sequenceDocuments[0] = viewer.isAlignment() ?
                PlaceholderDocuments.create(viewer.isNucleotide()) :
                viewer.documentCache.toAnnotatedDocument(viewer.getDocumentForEditing(0), false);

        alignmentDocuments[0] = viewer.isAlignment() ? viewer.documentCache.toAnnotatedDocument(viewer.getDocument(0), true) : null;

        // We shouldn't show live annotation generators if there are too many sequences.
        int minSequencesTextually = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesToDisplayRealTimeAnnotationGeneratorsOn", 100);
        // Example: a preference of 50000 is cut to 10000.
        if(minSequencesTextually > 10000) {
            // hard-coded cap
            minSequencesTextually = 10000;
        }

        // The alignment limit has no upper cap.
        int minSequencesForAlignment = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesInAlignmentToDisplayRealTimeAlignmentAnnotationGenerators", 10000);
        for (SequenceAnnotationGenerator generator : (overrideGenerators != null ? overrideGenerators : PluginUtilities.getSequenceAnnotationGenerators())) {
            // Generators without a name in the sequence viewer are never shown live.
            if(generator.getNameInSequenceViewer() == null) {
                continue;
            }
            // A per-sequence wrapper needs the sequence count within the limit and the generator's
            // signatures to accept the sequence document.
            if(viewer.getSequenceCount(false) <= minSequencesTextually &&
                    DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceDocuments))) {
                GeneratorWrapper wrapper = new GeneratorWrapper(generator, viewer.getSequenceCount(), false);
                wrappers.add(wrapper);
                wrappersByGeneratorId.put(generator.getUniqueId(), wrapper);
            }
            // A consensus wrapper additionally needs an alignment view and signatures that accept
            // the alignment document.
            if(viewer.getSequenceCount(false) <= minSequencesForAlignment && viewer.isAlignmentView() && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(alignmentDocuments))) {
                GeneratorWrapper wrapper = new GeneratorWrapper(generator, viewer.getSequenceCount(), true);
                wrappers.add(wrapper);
                wrappersByGeneratorId.put(generator.getUniqueId(), wrapper);
            }
        }

        // Orders by the sign of the main menu position difference, then by action name.
        GeneralUtilities.sort(wrappers, new Comparator<GeneratorWrapper>() {
            @Override
            public int compare(GeneratorWrapper o1, GeneratorWrapper o2) {
                int compareByMainMenuGroup = (int)Math.signum(o1.generator.getActionOptions().getMainMenuPosition() - o2.generator.getActionOptions().getMainMenuPosition());
                if(compareByMainMenuGroup != 0) {
                    return compareByMainMenuGroup;
                }
                return o1.generator.getActionOptions().getName().compareTo(o2.generator.getActionOptions().getName());
            }
        });

        for (GeneratorWrapper generator : wrappers) {
            generators.add(generator.generator);
        }
        // Schedules the first generation for every wrapper over the whole visible range.
        refreshAll();
    }

    public List<SequenceAnnotationGenerator> getGenerators() {
        return new ArrayList<SequenceAnnotationGenerator>(generators);
    }

    public void refreshAll() {
        // The range runs from the viewer's minimum sequence number to the last sequence index.
        generateRange(viewer.getMinimumSequenceNumber(), viewer.getSequenceCount()-1);
    }

    public void generateRange(int lowIndex, int highIndex) {
        for(GeneratorWrapper generator : wrappers) {
            generator.generateSlots(lowIndex, highIndex);
        }
    }

    public void onDocumentChanged() {
        for(GeneratorWrapper generator : wrappers) {
            generator.refreshResults();
        }
    }

    public void setSequenceCount(int sequenceCount) {
        for(GeneratorWrapper generator : wrappers) {
            generator.setSlotCount(sequenceCount);
        }
    }

    public void moveSequences(int start, int end, int count) {
        for(GeneratorWrapper generator : wrappers) {
            generator.moveSlots(start, end, count);
        }
    }

    public void reorderSequences(int[] newOrder) {
        for(GeneratorWrapper generator : wrappers) {
            generator.reorderSlots(newOrder);
        }
    }

    /**
     * Matches by object identity and returns the first wrapper in display order, so a generator
     * wrapped in both modes resolves to whichever sorted first.
     */
    private GeneratorWrapper getWrapper(SequenceAnnotationGenerator generator) {
        for(GeneratorWrapper w : wrappers) {
            if(w.generator == generator) {
                return w;
            }
        }
        throw new IllegalArgumentException("generator="+generator.getUniqueId()+" is not valid");
    }

    public Options getOptionsPanel(SequenceAnnotationGenerator generator) {
        return getWrapper(generator).panel;
    }

    public Options getGeneratorOptions(SequenceAnnotationGenerator generator) {
        return getWrapper(generator).options;
    }

    public GButton getDeleteButton(SequenceAnnotationGenerator generator) {
        return getWrapper(generator).deleteButton;
    }

    public boolean isGenerating(SequenceAnnotationGenerator generator) {
        return getWrapper(generator).isRunning();
    }

    /**
     * Refreshes generator status in the controls; skipped while the controls do not exist yet.
     */
    final void repaintView() {
        if(viewer.controls != null) {
            viewer.controls.refreshGeneratorStatus();
        }
    }

    public SequenceAnnotationGenerator getGenerator(String id) {
        GeneratorWrapper g = wrappersByGeneratorId.get(id);
        // Returns null for an unknown ID; for a generator wrapped in both modes this is the
        // consensus wrapper's generator.
        return g == null ? null : g.generator;
    }

    public void applyGenerator(SequenceAnnotationGenerator generator) {
        generateAnnotations(generator.getUniqueId(), false);

    }

    /**
     * Turns live annotations into real ones: after the edit is confirmed, copies the generator's
     * annotations for each target and hands them to the editing layer in one apply.
     */
    public void generateAnnotations(String generatorId, boolean overwrite) {
        // The third argument to confirmEdit is false only for the restriction-site generator; the
        // call stops everything when the edit is not confirmed.
        if (!viewer.editing.confirmEdit(0, viewer.getSequenceCount(), !generatorId.equals("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator"))) return;
        List<List<SequenceAnnotation>> fullGenerated = new ArrayList<List<SequenceAnnotation>>();
        final List<SequenceAnnotationWrapper> currentAnnotations = viewer.selectionManager.getSelectedAnnotations();
        // Selecting any annotation from this generator forces overwrite mode.
        for(SequenceAnnotationWrapper wrapper : currentAnnotations) {
            if(generatorId.equals(wrapper.getGeneratorId())) {
                overwrite = true;
            }
        }

        boolean allTargetsEquivalent = true;

        // Starts at -1 so the consensus row is collected before sequences 0 to count-1; each
        // target adds one list, so fullGenerated has sequenceCount + 1 entries.
        for(int sequenceIndex = -1; sequenceIndex < viewer.getSequenceCount(); sequenceIndex++) {

            List<SequenceAnnotation> generated = new ArrayList<SequenceAnnotation>();
            List<SequenceAnnotation> existingReal = viewer.annotations.collectAnnotations(sequenceIndex, generatorId, overwrite);
            List<SequenceAnnotation> existingGenerated = viewer.annotations.collectAnnotations(sequenceIndex, generatorId, false);
            for (SequenceAnnotation annotation : existingReal) {
                // make a copy so that the old object doesn't get modified
                generated.add(new SequenceAnnotation(annotation));
            }

            fullGenerated.add(generated);
            
            // allTargetsEquivalent turns false once any target's collected count differs from its
            // count collected without overwrite.
            if(allTargetsEquivalent && existingGenerated.size() != existingReal.size()) {
                allTargetsEquivalent = false;
            }
        }
        // A different action name is used only for overwrite with exactly one selected annotation
        // and at least one target whose counts differed.
        boolean useDifferentActionName = overwrite && currentAnnotations.size() == 1 && !allTargetsEquivalent;
        viewer.editing.applyAnnotations(fullGenerated, generatorId, useDifferentActionName);
    }

    /**
     * Same check as the wrapper's hasAppliedAnnotations, but by generator ID, so it works without
     * looking up a wrapper.
     */
    public boolean hasAppliedAnnotations(String generatorId) {
        return viewer.controls.sequenceGenerators.isEnabled(generatorId) || viewer.controls.alignmentGenerators.isEnabled(generatorId);
    }
}
