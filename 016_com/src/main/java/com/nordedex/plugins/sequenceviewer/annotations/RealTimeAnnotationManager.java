/*
 * Runs real-time annotation generators for a sequence viewer. The constructor wraps each generator
 * that matches the viewer's documents, either per sequence or once for the whole alignment, and
 * then schedules a first run. Each wrapper owns the generator's options, the button panel shown
 * beneath them, and one ResultSlot per sequence (a single slot in alignment mode). A slot queues
 * itself through CallSoon and then hands a GenerateTask to a pool of five worker threads; the
 * results land in the viewer's annotationManager under the generator's unique id. Viewer edits are
 * forwarded through resize, moveSequence, reorder and regenerateRange, so slot indices keep
 * matching sequence positions.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.util.BasicProgressListener;

import org.virion.jam.util.SimpleListener;

public class RealTimeAnnotationManager {
    private final List<GeneratorWrapper> wrappers;
    /**
     * Keyed by generator id. A generator that qualifies in both modes is put twice, and the
     * alignment wrapper, added second, replaces the per-sequence one.
     */
    private final Map<String, RealTimeAnnotationManager.GeneratorWrapper> wrappersByUniqueId;
    /**
     * Can list the same generator twice when it qualifies in both modes.
     */
    private final List<SequenceAnnotationGenerator> generators;

    final SequenceViewerController viewer;

    public static boolean isSupported() {
        return true;
    }

    /**
     * One-element arrays passed to getOptions and to signature matching. The constructor fills
     * them before any wrapper is built, because buildOptions reads them.
     */
    private final AnnotatedPluginDocument[] selectedDocuments = new AnnotatedPluginDocument[1];
    private final AnnotatedPluginDocument[] alignmentDocuments = new AnnotatedPluginDocument[1];
    /**
     * Five named worker threads, one priority step below normal, run the GenerateTasks off the
     * dispatch thread.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(5, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SequenceViewerAnnotationGenerator");
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    });

    /**
     * Reads and writes the wrapper's busy flag. For an id with no wrapper, get returns null and
     * the call throws a NullPointerException.
     */
    public void setGeneratorSelected(String generatorId, boolean selected) {
        wrappersByUniqueId.get(generatorId).busy = selected;
    }

    public boolean isGeneratorSelected(String generatorId) {
        return wrappersByUniqueId.get(generatorId).busy;
    }

    /**
     * Only updates the visibility of each wrapper's Delete Applied button.
     */
    public void refreshAll() {
        for (GeneratorWrapper generator : wrappers) {
            generator.updateDeleteButton();
        }
    }

    class GeneratorWrapper {
        /**
         * One generation target: the sequence at index, or the whole alignment for a single-result
         * wrapper. progress holds the listener of the run in flight. It is cleared when that run's
         * results are applied or when the run is cancelled.
         */
        class ResultSlot {

            final GeneratorWrapper wrapper = GeneratorWrapper.this;

            /**
             * Position of the sequence in the viewer. reindexSlots keeps it equal to the slot's
             * position in the list after moves and reorders.
             */
            int index;
            BasicProgressListener progress;
            boolean stale = false;
            /**
             * Set when generation for this slot was skipped or cancelled, so that it is run again
             * once the generator is visible.
             */
            private boolean done = false;
            /**
             * One Runnable instance per slot lets CallSoon.cancel in cancelScheduled find and drop
             * the queued call.
             */
            private Runnable refreshTask = new Runnable() {
                public void run() {
                    generate();
                }
            };

            private ResultSlot(int index) {
                this.index = index;
            }

            /**
             * Schedules generation for this slot after a short delay.
             */
            public void schedule() {
                CallSoon.add(refreshTask, 50, true);
            }

            /**
             * Generate runs on the dispatch thread. It drops any older run, then either clears
             * results right away when the generator is hidden, or queues finishTask and submits a
             * GenerateTask.
             */
            private void generate() {
                Utils.assertIsDispatchThread();

                // The warning is cleared even for a failed wrapper, before the early return.
                viewer.controls.annotatePredict.setGeneratorWarning(generator, "");
                // failed is set when buildOptions could not get options; such a wrapper never
                // generates.
                if (failed) {
                    return;
                }
                final String uniqueId = generator.getUniqueId();

                // Cancelling the previous listener makes an older GenerateTask discard its work at
                // its next isCanceled check.
                cancelProgress();

                final BasicProgressListener listener = new BasicProgressListener();
                // Unless the run was cancelled, finishTask clears this generator's annotations at
                // the slot index, and in alignment mode at every row. It runs at once when the
                // generator is hidden, or after the delay below if GenerateTask has not cancelled
                // it first.
                final Runnable finishTask = new Runnable() {
                    public void run() {
                        repopulateOptions();
                        if (listener.isCanceled()) {
                            return;
                        }
                        busy = false;
                        if (singleResult) {
                            boolean refresh = false;
                            for (int i = 0; i < viewer.getSequenceCount(); ++i) {
                                if (viewer.annotationManager.removeAnnotationsOfType(i, uniqueId)) {
                                    refresh = true;
                                }
                            }
                            if (refresh) {
                                viewer.annotationManager.refreshAnnotations();
                            }
                        }
                        if (viewer.annotationManager.removeAnnotationsOfType(index, uniqueId)) {
                            viewer.annotationManager.refreshAnnotations();
                        }
                    }
                };

                if (!isVisibleInViewer()) {
                    // not visible, so clear this generator's results without running it
                    finishTask.run();
                    done = true;
                    return;
                }
                // ensure that if this slot was previously done before that we now indicate it is not done
                done = false;

                // Set before the task is submitted, because GenerateTask asserts that its listener
                // is still this slot's progress when it applies results.
                progress = listener;

                // If generation outlasts this delay of 500 (ten times the 50 used by schedule),
                // the old annotations are cleared while the generator is still running.
                CallSoon.add(finishTask, 500, false);


                Runnable genRunner = new GenerateTask(this, listener, uniqueId, finishTask);
                // After shutdown, no new task is submitted.
                if (!executor.isShutdown()) {
                    executor.execute(genRunner);
                }
            }

            /**
             * Used for slots that fall off the end on resize. It drops both the queued call and
             * any run in flight.
             */
            private void cancelScheduled() {
                CallSoon.cancel(refreshTask);
                cancelProgress();
            }

            /**
             * Returns true only when a run was in flight. Setting done then lets refreshSlots
             * reschedule the slot.
             */
            private boolean cancelProgress() {
                if (progress != null) {
                    progress.cancel();
                    progress = null;
                    done = true;
                    return true;
                }
                return false;
            }

            /**
             * An exception whose message is null or "" yields "Failed to generate annotations".
             */
            final String errorMessage(DocumentOperationException e) {
                String message = e.getMessage();
                if (message == null || message.length() == 0) {
                    message = "Failed to generate annotations";
                }
                return message;
            }
        }

        final RealTimeAnnotationManager manager = RealTimeAnnotationManager.this;

        final SequenceAnnotationGenerator generator;
        /**
         * The generator's own options, whose values GenerateTask copies into per-document options.
         * It is null after buildOptions failed.
         */
        Options options;
        /**
         * Wraps options together with the Apply button and the other buttons; getOptions returns
         * this panel to the viewer.
         */
        private Options optionsPanel;
        private GButton deleteButton;

        /**
         * Can hold more entries than slotCount after the viewer shrinks, so loops over live slots
         * use slotCount rather than slots.size().
         */
        private List<ResultSlot> slots;

        private int slotCount;

        /**
         * Set by a DocumentOperationException in buildOptions. Generate then returns immediately.
         */
        private boolean failed = false;

        /**
         * Set by GenerateTask when it applies results and cleared by finishTask.
         * isGeneratorSelected and setGeneratorSelected also read and write it.
         */
        boolean busy = false;

        /**
         * True for a wrapper that runs once over the whole alignment with a single slot at index
         * 0.
         */
        boolean singleResult = false;

        /**
         * slotCount becomes the sequence count even in single-result mode, so loops use
         * singleResult ? 1 : slotCount. Slots are created before buildOptions, whose change
         * listener schedules them.
         */
        private GeneratorWrapper(SequenceAnnotationGenerator generator, int sequenceCount, boolean singleResult) {
            this.singleResult = singleResult;
            this.generator = generator;

            slots = new ArrayList<ResultSlot>(sequenceCount);
            if (singleResult) {
                slots.add(new ResultSlot(0));
            } else {
                for (int i = 0; i < sequenceCount; i++) {
                    slots.add(new ResultSlot(i));
                }
            }
            this.slotCount = sequenceCount;
            buildOptions();
        }

        /**
         * Same test as isGeneratorVisible: shown in either the annotate/predict controls or the
         * restriction controls.
         */
        private boolean isVisibleInViewer() {
            return viewer.controls.annotatePredict.isGeneratorVisible(generator.getUniqueId()) || viewer.controls.restriction.isGeneratorVisible(generator.getUniqueId());
        }

        /**
         * Gets the options from the generator against the one-element document arrays, then builds
         * the panel around them. A DocumentOperationException replaces everything with a panel
         * showing the message and marks the wrapper failed.
         */
        public void buildOptions() {
            try {

                long started = Logs.start();
                options = generator.getOptions(singleResult ? alignmentDocuments : selectedDocuments, null, true);
                Logs.duration(started, 50, "for SequenceViewer to call getOptions on " + generator.getNameInSequenceViewer());
                // A generator that returns null gets empty placeholder options, so the rest of the
                // panel code can still run.
                if (options == null) {
                    options = new Options(RealTimeAnnotationManager.class, "dummyOptions");
                }
                options.restorePreferences(null, false);

                // selection grab options take their value from the viewer's current selection and
                // are only enabled while there is a selection
                for (final Options.Option option : options.getOptions()) {
                    if (option instanceof SequenceAnnotationGenerator.SelectionGrabOption) {
                        final SequenceAnnotationGenerator.SelectionGrabOption grabOption = (SequenceAnnotationGenerator.SelectionGrabOption) option;
                        grabOption.setVisible(true);
                        // Pressing the option's button copies the viewer's current selection value
                        // into the option.
                        grabOption.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent actionEvent) {
                                grabOption.setValue(viewer.selectionModel.getSelectionValue());
                            }
                        });

                        // The enabled state follows whether the viewer has a selection: it is set
                        // once now and again on every selection change.
                        viewer.selectionModel.addListener(new SimpleListener() {
                            public void objectChanged() {
                                grabOption.setEnabled(viewer.selectionModel.hasSelection());
                            }
                        });
                        grabOption.setEnabled(viewer.selectionModel.hasSelection());
                    }
                }

                // Any option change reschedules every sequence. With 3 sequences the range is 0 to
                // 2, and a single-result wrapper ignores the range and schedules its one slot.
                options.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        scheduleRange(0, viewer.getSequenceCount() - 1);
                    }
                });
                List<GButton> buttonList = new ArrayList<GButton>();

                options.setInScrollPane(false);

                // With advanced options, one button opens the AdvancedOptionsAction dialog. It is
                // labelled "Advanced..." when basic options show inline and "Options..."
                // otherwise. Without advanced options, an inline Restore Defaults button is added
                // instead.
                if (options.hasAdvancedOptions()) {
                    GButton advancedButton = new GButton(options.hasBasicOptions() ? "Advanced..." : "Options...", true);
                    advancedButton.addActionListener(new AdvancedOptionsAction(this));
                    buttonList.add(advancedButton);
                } else {
                    final GButton button = new GButton("Restore Defaults", true);
                    button.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            options.restoreDefaults();
                        }
                    });
                    buttonList.add(button);
                    options.addChangeListener(new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            button.setEnabled(options.canRestoreDefaults());
                        }
                    });
                    button.setEnabled(options.canRestoreDefaults());

                }
                final GButton button = new GButton("Apply", true);
                button.setIcon(IconUtilities.getIcons("tick16.png").getIcon16());
                button.setPreferredSize(new Dimension(button.getPreferredSize().width, 20));
                // Every button keeps its natural width but is given a height of 20, so the row
                // lines up.
                for (GButton b : buttonList) {
                    b.setPreferredSize(new Dimension(b.getPreferredSize().width, 20));
                }
                button.setToolTipText("Records these generated annotations on the sequence.");
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Apply does nothing when the viewer cannot be edited.
                        if (!viewer.editingModel.canEdit()) {
                            return;
                        }
                        viewer.annotationModel.applyGenerator(generator);
                        viewer.requestFocus();
                    }
                });
                deleteButton = new GButton("Delete Applied", true);
                deleteButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Clears every annotation type in the generator's annotation group from
                        // the editing model.
                        for (String type : generator.getGeneratedAnnotationGroup().getAnnotationTypes()) {
                            viewer.editingModel.clearAnnotationType(type);
                        }
                    }
                });
                // Must follow the deleteButton assignment above, because updateDeleteButton calls
                // setVisible on it.
                updateDeleteButton();
                deleteButton.setIcon(IconUtilities.getIcons("x16.png").getOriginalIcon());
                deleteButton.setPreferredSize(new Dimension(deleteButton.getPreferredSize().width, 20));
                deleteButton.setMinimumSize(new Dimension(deleteButton.getPreferredSize().width, 20));
                deleteButton.setToolTipText("Clear all applied annotations of the type(s) generated by this analysis so that new ones can be added");
                // holds the generator's options together with the buttons below them
                optionsPanel = new Options(generator.getClass()) {
                    @Override
                    protected JPanel createPanel() {
                        JPanel panel = super.createPanel();
                        // Insets the panel 20 on the left and 3 at the bottom.
                        panel.setBorder(new EmptyBorder(0, 20, 3, 0));
                        return panel;
                    }
                };
                optionsPanel.setInScrollPane(false);
                // The generator's options are nested as child options under the generator's unique
                // id.
                optionsPanel.addChildOptions(generator.getUniqueId(), null, null, options);

                // The filler labels on both sides take the spare width, so Apply and the other
                // buttons sit between them in one row.
                optionsPanel.beginAlignHorizontally(null, false);
                optionsPanel.addLabel("").setFillHorizontalSpace(true);

                optionsPanel.addCustomComponent(button);

                for (GButton b : buttonList) {
                    JPanel buttonPanel = new JPanel(new BorderLayout());
                    buttonPanel.add(b, BorderLayout.CENTER);
                    optionsPanel.addCustomComponent(buttonPanel);
                }
                optionsPanel.addLabel("").setFillHorizontalSpace(true);
                optionsPanel.endAlignHorizontally();
            } catch (DocumentOperationException e) {
                // In this path optionsPanel shows only the error text, options is null, and failed
                // makes generate return early.
                failed = true;
                optionsPanel = new Options(RealTimeAnnotationManager.class);
                optionsPanel.addLabel(e.getMessage());
                options = null;

            }
        }

        /**
         * Shows Delete Applied when, for some type in the generated group, the viewer holds more
         * annotations than the type counts for this generator's id. For example, with 7 of a type
         * in total and 4 counted for the generator, 3 others exist and the button shows. With no
         * group, the button is hidden.
         */
        public void updateDeleteButton() {
            boolean show = false;
            SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
            if (group != null) {
                for (String type : group.getAnnotationTypes()) {
                    if (viewer.annotationManager.getCountsForType(type).total > viewer.annotationManager.getAnnotationType(type).countFor(generator.getUniqueId())) {
                        show = true;
                        break;
                    }
                }
            }
            deleteButton.setVisible(show);
        }

        /**
         * Cancels any running generation tasks.
         *
         * @return true if any tasks were cancelled.
         */
        public boolean cancelSlots() {
            boolean changes = false;
            // A single-result wrapper only checks slot 0.
            for (int i = 0; i < (singleResult ? 1 : slotCount); ++i) {
                if (slots.get(i).cancelProgress()) {
                    changes = true;
                }
            }
            return changes;
        }

        /**
         * In per-sequence mode, index -1 (the consensus) is skipped. With an empty viewer,
         * regenerateAll passes 0 to -1 and nothing is scheduled.
         */
        public void scheduleRange(int start, int end) {
            if (singleResult) {
                slots.get(0).schedule();
            } else {
                for (int i = start; i <= end; ++i) {
                    if (i != -1) {
                        slots.get(i).schedule();
                    }
                }
            }
        }

        /**
         * Shrinking cancels the dropped slots but keeps their objects, and growing only adds slots
         * past slots.size(). For example, 5 slots resized to 3 cancels slots 3 and 4; resizing to
         * 6 then reuses those two objects and adds slot 5.
         */
        public void resize(int finalSize) {
            if (singleResult) {
                return;
            }
            if (finalSize < slotCount) {
                for (int i = finalSize; i < slotCount; ++i) {
                    slots.get(i).cancelScheduled();
                }
            }
            slotCount = finalSize;
            for (int i = slots.size(); i < finalSize; ++i) {
                slots.add(new ResultSlot(i));
            }
        }

        /**
         * Moving and reordering keep the same slot objects and then renumber index. A running
         * GenerateTask reads slot.index again later, so it then uses the new position.
         */
        public void moveSlot(int startIndex, int endIndex, int newPosition) {
            if (singleResult) {
                return;
            }
            ArrayUtilities.move(slots, startIndex, endIndex, newPosition);
            reindexSlots();
        }

        public void reorderSlots(int[] order) {
            if (singleResult) {
                return;
            }
            GeneralUtilities.reorder(slots, order);
            reindexSlots();
        }

        private void reindexSlots() {
            for (int i = 0; i < slots.size(); ++i) {
                slots.get(i).index = i;
            }
        }

        /**
         * True while any live slot has a run in flight; hasResults returns this value.
         */
        public boolean isRunning() {
            for (int i = 0; i < (singleResult ? 1 : slotCount); ++i) {
                if (slots.get(i).progress != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * When visible, slots left done (skipped while hidden, or cancelled) are rescheduled and
         * the options are repopulated. When hidden, running slots are cancelled, and the options
         * are repopulated only if something was cancelled.
         */
        public void refreshSlots() {
            boolean refresh = false;
            if (isVisibleInViewer()) {
                for (int i = 0; i < (singleResult ? 1 : slotCount); ++i) {
                    ResultSlot resultSlot = slots.get(i);
                    if (resultSlot.done) {
                        resultSlot.schedule();
                    }
                    refresh = true;
                }
            } else {
                if (cancelSlots()) {
                    refresh = true;
                }
            }
            if (refresh) {
                RealTimeAnnotationManager.this.repopulateOptions();
            }
        }

        /**
         * Keeps each entry of otherAnnotations unless generator.isSimilarAnnotation matches it to
         * an entry of toExclude. When the generator declares a group, toExclude is first narrowed
         * to the group's types. This costs one comparison per pair and returns a new list.
         */
        List<SequenceAnnotation> excludeSimilar(List<SequenceAnnotation> otherAnnotations, List<SequenceAnnotation> toExclude) {
            SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
            if (group != null) {
                toExclude = filterByTypes(toExclude, group.getAnnotationTypes());
            }
            List<SequenceAnnotation> added = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : otherAnnotations) {
                boolean isSimilar = false;
                for (SequenceAnnotation existing : toExclude) {
                    if (generator.isSimilarAnnotation(annotation, existing)) {
                        isSimilar = true;
                        break;
                    }
                }
                if (!isSimilar) {
                    added.add(annotation);
                }
            }
            return added;
        }
    }

    /**
     * Matches on the exact type string and keeps the input order.
     */
    private static List<SequenceAnnotation> filterByTypes(List<SequenceAnnotation> toExclude, List<String> types) {
        List<SequenceAnnotation> filtered = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation existing : toExclude) {
            if (types.contains(existing.getType())) {
                filtered.add(existing);
            }
        }
        return filtered;
    }

    /**
     * When non-null, the constructor uses this list instead of the plugin registry's generators.
     */
    private static List<SequenceAnnotationGenerator> defaultGenerators = null;

    /**
     * Shutting down the executor first makes any later generate call skip submission. Cancelling
     * the slots then makes running tasks discard their results.
     */
    public void shutdown() {
        executor.shutdown();
        for (GeneratorWrapper w : wrappers) {
            w.cancelSlots();
        }
    }

    public RealTimeAnnotationManager(SequenceViewerController v) {
        viewer = v;
        generators = new ArrayList<SequenceAnnotationGenerator>();
        wrappers = new ArrayList<GeneratorWrapper>();
        wrappersByUniqueId = new HashMap<String, GeneratorWrapper>();

        if (!isSupported())
            return;

        // In alignment view, the per-sequence signature check uses a dummy document of the
        // viewer's residue type. Otherwise it uses the first sequence's annotated document.
        selectedDocuments[0] = viewer.isAlignment() ? DummyDocuments.getDummy(viewer.isNucleotide()) : viewer.indexMap.getAnnotatedDocument(viewer.getDocumentForExport(0), false);
        // Holds the alignment's annotated document in alignment view and null otherwise.
        alignmentDocuments[0] = viewer.isAlignment() ? viewer.indexMap.getAnnotatedDocument(viewer.getDocument(0), true) : null;

        // Limits are read through UserEditablePreferences, with 100 and 10000 given as defaults. A
        // viewer over a limit gets no per-sequence wrappers or no alignment wrappers,
        // respectively.
        int maximumSequenceCount = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesToDisplayRealTimeAnnotationGeneratorsOn", 100);
        int maximumAlignmentSequenceCount = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesInAlignmentToDisplayRealTimeAlignmentAnnotationGenerators", 10000);
        for (SequenceAnnotationGenerator gen : (defaultGenerators != null ? defaultGenerators : PluginUtilities.getSequenceAnnotationGenerators())) {
            // Generators with no name in the sequence viewer are never wrapped.
            if (gen.getNameInSequenceViewer() != null) {
                if (viewer.getSequenceCount() <= maximumSequenceCount && DocumentSelectionSignature.matches(gen.getSelectionSignatures(), Arrays.asList(selectedDocuments))) {
                    generators.add(gen);
                    GeneratorWrapper wrapper = new GeneratorWrapper(gen, viewer.getSequenceCount(), false);
                    wrappers.add(wrapper);
                    wrappersByUniqueId.put(gen.getUniqueId(), wrapper);
                }
                // An alignment wrapper also requires alignment mode and a signature match against
                // the alignment document.
                if (viewer.getSequenceCount() <= maximumAlignmentSequenceCount && viewer.isAlignmentMode() && DocumentSelectionSignature.matches(gen.getSelectionSignatures(), Arrays.asList(alignmentDocuments))) {
                    generators.add(gen);
                    GeneratorWrapper wrapper = new GeneratorWrapper(gen, viewer.getSequenceCount(), true);
                    wrappers.add(wrapper);
                    wrappersByUniqueId.put(gen.getUniqueId(), wrapper);
                }
            }
        }
        // Schedules every slot of every wrapper once construction is finished.
        regenerateAll();
    }


    public List<SequenceAnnotationGenerator> getGenerators() {
        return generators;
    }

    public void regenerateAll() {
        regenerateRange(0, viewer.getSequenceCount() - 1);
    }

    public void regenerateRange(int startSequenceIndex, int stopSequenceIndex) {
        for (GeneratorWrapper wrapper : wrappers) {
            wrapper.scheduleRange(startSequenceIndex, stopSequenceIndex);
        }
    }

    public void refreshResults() {
        for (GeneratorWrapper wrapper : wrappers) {
            wrapper.refreshSlots();
        }
    }

    public void resize(int finalSize) {
        for (GeneratorWrapper wrapper : wrappers) {
            wrapper.resize(finalSize);
        }
    }

    public void moveSequence(int startIndex, int endIndex, int newPosition) {
        for (GeneratorWrapper wrapper : wrappers) {
            wrapper.moveSlot(startIndex, endIndex, newPosition);
        }
    }

    public void reorder(int[] order) {
        for (GeneratorWrapper wrapper : wrappers) {
            wrapper.reorderSlots(order);
        }
    }

    /**
     * Matches by identity and returns the first wrapper, which is the per-sequence one when a
     * generator is wrapped in both modes. An unknown generator throws IllegalArgumentException.
     */
    private GeneratorWrapper findWrapper(SequenceAnnotationGenerator generator) {
        for (GeneratorWrapper wrapper : wrappers) {
            if (wrapper.generator == generator) {
                return wrapper;
            }
        }
        throw new IllegalArgumentException("generator=" + generator.getUniqueId() + " is not valid");
    }

    public Options getOptions(SequenceAnnotationGenerator generator) {
        return findWrapper(generator).optionsPanel;
    }

    public GButton getDeleteButton(SequenceAnnotationGenerator generator) {
        return findWrapper(generator).deleteButton;
    }

    /**
     * Reports whether a run is in flight, not whether annotations exist.
     */
    public boolean hasResults(SequenceAnnotationGenerator generator) {
        return findWrapper(generator).isRunning();
    }

    /**
     * Returns null for an unknown id.
     */
    public SequenceAnnotationGenerator findGenerator(String id) {
        GeneratorWrapper wrapper = wrappersByUniqueId.get(id);
        if (wrapper != null) {
            return wrapper.generator;
        }
        return null;
    }

    /**
     * Builds one list per index from -1 to the sequence count minus 1, so position 0 is the
     * consensus; with 3 sequences there are 4 lists. Each annotation is replaced by a new
     * SequenceAnnotation built from it before being handed to the editing model.
     */
    public void applyResults(SequenceAnnotationGenerator generator) {
        String id = generator.getUniqueId();
        List<List<SequenceAnnotation>> annotations = new ArrayList<List<SequenceAnnotation>>();
        for (int i = -1; i < viewer.getSequenceCount(); ++i) {
            List<SequenceAnnotation> copies = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : viewer.annotationManager.getAnnotationsOfType(i, id)) {
                copies.add(new SequenceAnnotation(annotation));
            }
            annotations.add(copies);
        }
        viewer.editingModel.setGeneratedAnnotations(annotations, id);
    }

    public boolean isGeneratorVisible(String generatorId) {
        return viewer.controls.annotatePredict.isGeneratorVisible(generatorId) || viewer.controls.restriction.isGeneratorVisible(generatorId);
    }

    /**
     * Does nothing while viewer.controls is null.
     */
    final void repopulateOptions() {
        if (viewer.controls != null) {
            viewer.controls.repopulateAnnotationOptions();
        }
    }
}
