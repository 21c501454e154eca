/*
 * Drives live annotation generators for one sequence viewer. The constructor keeps each generator
 * whose selection signature matches the viewer's document and whose sequence limit is not
 * exceeded, creating a GeneratorState per generator and mode (per-row or whole alignment). Each
 * state holds one AnnotationTask per row and builds the options panels with their Apply, Options
 * or Restore Defaults, and Delete Applied buttons. Option changes and refresh calls go through
 * schedule, then a debounced refreshRunnable, then runTask, which hands work to a single
 * background thread. Callers must keep the rows in step with the viewer through resize, moveRows
 * and reorder, and task methods assert they run on the event thread.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.ErrorUtilities;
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
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.ListUtilities;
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

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class SequenceAnnotationGeneratorManager {
    final SequenceViewerManager sequenceViewer;
    /**
     * Sorted by menu position and then name in the constructor, and holds both states when a
     * generator matches both modes.
     */
    private final List<GeneratorState> generatorStates;
    /**
     * Keyed by generator id. When a generator matches both modes, the alignment state is put
     * second and replaces the per-row state here, while both stay in generatorStates.
     */
    private final Map<String, GeneratorState> statesById;
    /**
     * Filled after sorting, so it follows the order of generatorStates. getGenerators hands out a
     * new list each time.
     */
    private final List<SequenceAnnotationGenerator> generators;

    /**
     * One-element arrays used for signature matching and getOptions. selectionDocuments holds the
     * alignment extraction or the first sequence's document. alignmentDocuments holds the first
     * aligned sequence's document, or null when the viewer is not an alignment. Both stay empty in
     * preview-only mode.
     */
    private final AnnotatedPluginDocument[] selectionDocuments = new AnnotatedPluginDocument[1];
    private final AnnotatedPluginDocument[] alignmentDocuments = new AnnotatedPluginDocument[1];
    /**
     * A fixed pool of one thread, so generation runs one at a time in submission order.
     */
    private final ExecutorService executor;

    /**
     * State for one generator in one mode. In alignment mode a single task, indexed 0, covers the
     * whole alignment; otherwise there is one task per row. rows stays empty when annotation
     * generation is disabled, and methods that index rows return early in that case.
     */
    class GeneratorState {
        final SequenceAnnotationGenerator generator;
        final SequenceAnnotationGeneratorManager manager = SequenceAnnotationGeneratorManager.this;
        /**
         * The most recent reporter created by runGenerators or applyResults.
         */
        private ProgressMonitor progress = null;

        /**
         * null after getOptions has thrown, so getAdvancedOptions can return null.
         */
        Options advancedOptions;
        private Options basicOptions;
        private GButton deleteButton;
        /**
         * resizeRows never removes tasks, so rows can be longer than rowCount. Loops stop at
         * rowCount, or at 1 in alignment mode.
         */
        private List<AnnotationTask> rows;
        private int rowCount;
        /**
         * Set when getOptions throws, after which runTask returns before any generation.
         */
        private boolean failed = false;

        /**
         * Set by ApplyResultsRunnable when results arrive and cleared by applyRunnable.
         * refreshRunnable re-enables Apply only while this is set and no row is running.
         */
        boolean applyPending = false;
        boolean alignment = false;
        private ProgressListener2 progressListener;
        /**
         * While true, option changes do not rerun the generators.
         */
        boolean ignoreChanges = false;

        private GButton applyButton;

        private GeneratorState(SequenceAnnotationGenerator generator, int rowCount, boolean alignment) {
            // alignment and generator are assigned before rebuildOptions, which uses both to pick
            // the documents and request options.
            this.alignment = alignment;
            this.generator = generator;
            rows = new ArrayList<AnnotationTask>(rowCount);
            if (!sequenceViewer.isAnnotationGenerationDisabled()) {
                if (alignment) {
                    // The alignment state gets a single task regardless of rowCount.
                    rows.add(new AnnotationTask(0));
                } else {
                    for (int i = 0; i < rowCount; i++) {
                        rows.add(new AnnotationTask(i));
                    }
                }
            }
            this.rowCount = rowCount;
            rebuildOptions();
            applyButton = new GButton("Apply");

        }

        private boolean hasApplied() {
            // True when either the sequence or the alignment results track holds results under
            // this generator's id.
            return sequenceViewer.annotationTracks.sequenceResults.hasResults(generator.getUniqueId()) || sequenceViewer.annotationTracks.alignmentResults.hasResults(generator.getUniqueId());
        }

        public void rebuildOptions() {
            try {
                long start1 = Logs.start();
                // runningIds is static and shared across managers, so add returns true only the
                // first time an id is seen. That first call gets a 250 ms duration threshold and
                // later calls get 50 ms.
                int maxTime = (runningIds.add(generator.getUniqueId())) ? 250 : 50; // allow a longer duration the first time options are created for a generator

                advancedOptions = generator.getOptions(alignment ? alignmentDocuments : selectionDocuments, null, true);

                Logs.duration(start1, maxTime, "for SequenceViewer to call getOptions on " + generator.getNameInSequenceViewer());
                
                // A generator may return no options. The empty placeholder lets the rest of this
                // method and the panels assume advancedOptions is non-null.
                if (advancedOptions == null) {
                    advancedOptions = new Options(SequenceAnnotationGeneratorManager.class, "dummyOptions");
                }
                String rightChildLabel = null;

                disableSharedOptions();
                advancedOptions.restorePreferences(rightChildLabel, false);
                
                // Every selection grab option is made visible. Only outside the restriction
                // multi-sequence case does it get listeners that copy the viewer's selected
                // interval on click and enable it only while an interval is selected.
                for (Options.Option option : advancedOptions.getOptions()) {
                    if (option instanceof SequenceAnnotationGenerator.SelectionGrabOption) {
                        final SequenceAnnotationGenerator.SelectionGrabOption grabOption = (SequenceAnnotationGenerator.SelectionGrabOption) option;
                        grabOption.setVisible(true);
                        if(!isRestrictionMultiSequence()) {
                            grabOption.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    grabOption.setValue(new Interval(1, 1)); // set a different value first so the selection always registers as a change
                                    grabOption.setValue(sequenceViewer.selection.getSelectedInterval());
                                }
                            });
                            sequenceViewer.selection.addChangeListener(new SimpleListener() {
                                @Override
                                public void objectChanged() {
                                    grabOption.setEnabled(sequenceViewer.selection.hasSelectedInterval());
                                }
                            });

                            // Sets the starting state, because the listener above only reacts to
                            // later selection changes.
                            grabOption.setEnabled(sequenceViewer.selection.hasSelectedInterval());
                        }
                    }
                }

                // Any option change reruns every row from the first row index to the last
                // sequence.
                advancedOptions.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        if (ignoreChanges) {
                            return;
                        }
                        runGenerators(sequenceViewer.getFirstRowIndex(), sequenceViewer.getSequenceCount() - 1);
                    }
                });
                advancedOptions.setInScrollPane(false);
                createDeleteButton();

                // basicOptions nests the advanced options as a child, followed by one horizontal
                // row: a filler label, Apply, the Options or Restore Defaults button, and another
                // filler label. The overridden panel adds a 15 px left and 3 px bottom inset.
                basicOptions = new Options(generator.getClass()) {
                    @Override
                    protected JPanel createPanel() {
                        JPanel jPanel = super.createPanel();
                        jPanel.setBorder(new EmptyBorder(0, 15, 3, 0));
                        return jPanel;
                    }
                };
                basicOptions.setInScrollPane(false);
                basicOptions.addChildOptions(generator.getUniqueId(), null, null, advancedOptions);
                basicOptions.beginAlignHorizontally(null, false);
                basicOptions.addLabel("").setFillHorizontalSpace(true);

                Options.ComponentCreator applyCreator = new Options.ComponentCreator() {
                    @Override
                    public JComponent create() {
                        return createApplyButton();
                    }
                };
                basicOptions.addCustomComponent(applyCreator);

                Options.ComponentCreator optionsCreator = new Options.ComponentCreator() {
                    @Override
                    public JComponent create() {
                        // With advanced options present the button opens the dialog. Otherwise a
                        // Restore Defaults button is used, returned inside a BorderLayout panel.
                        GButton button = advancedOptions.hasAdvancedOptions()?createOptionsButton() : createRestoreDefaultsButton();
                        if(advancedOptions.hasAdvancedOptions()) {
                            return button;
                        }
                        JPanel jPanel = new JPanel(new BorderLayout());
                        jPanel.add(button, BorderLayout.CENTER);
                        return jPanel;
                    }
                };
                basicOptions.addCustomComponent(optionsCreator);
                basicOptions.addLabel("").setFillHorizontalSpace(true);

                basicOptions.endAlignHorizontally();
            } catch (DocumentOperationException e) {
                // On failure the basic panel shows only the exception message, and failed stops
                // all later runs of this state.
                failed = true;
                basicOptions = new Options(SequenceAnnotationGeneratorManager.class);
                basicOptions.addLabel(e.getMessage());
                advancedOptions = null;
                createDeleteButton();
            }
        }


        private void disableSharedOptions() {
            // With more than one sequence, these three named options are disabled. The assert,
            // checked only when assertions are enabled, expects exactly three matches.
            if(isRestrictionMultiSequence()) {
                int numDisabled = 0;
                for (Options.Option option : advancedOptions.getOptions()) {
                    if(option.getName().equals("targetRegionType") || option.getName().equals("excluded") || option.getName().equals("grabExcludeRangeOption")) {
                        option.setEnabled(false);
                        numDisabled++;
                    }
                }
                assert numDisabled == 3;
            }
        }

        private boolean isRestrictionMultiSequence() {
            // True only for the restriction-site generator id, and only when the viewer shows more
            // than one sequence.
            return sequenceViewer.getSequenceCount() > 1 && generator.getUniqueId().equals(
                    "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator");
        }

        private GButton createRestoreDefaultsButton() {
            final GButton defaultsButton = new GButton("Restore Defaults");
            defaultsButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    advancedOptions.restoreDefaults();
                }
            });
            advancedOptions.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    defaultsButton.setEnabled(advancedOptions.canRestoreDefaults());
                }
            });
            defaultsButton.setEnabled(advancedOptions.canRestoreDefaults());
            return defaultsButton;
        }

        private GButton createOptionsButton() {
            // Labelled "Advanced..." when the options also have basic options, otherwise
            // "Options...". A click opens the AdvancedOptionsListener dialog.
            final GButton s = new GButton(advancedOptions.hasBasicOptions() ? "Advanced..." : "Options...");
            s.addActionListener(new AdvancedOptionsListener(this));
            return s;
        }

        public void disableApply() {
            applyButton.setEnabled(false);
        }

        public void enableApply() {
            applyButton.setEnabled(true);
        }

        private GButton createApplyButton() {
            // A brighter green on dark themes and a darker green otherwise, in bold, to mark it as
            // the main action.
            applyButton.setForeground(GuiUtilities.isDarkThemedUI() ? new Color(0,175,0) : new Color(17, 98, 27));
            applyButton.setFont(applyButton.getFont().deriveFont(Font.BOLD));
            applyButton.setToolTipText("Records these generated annotations on the sequence. If any of them are selected, this just applies the selected annotations instead of all of them.");

            applyButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Goes through the manager, which merges the generated annotations into the
                    // editor with replaceExisting false. Selected annotations from this generator
                    // switch that to replace mode.
                    sequenceViewer.annotationGenerators.applyGeneratorResults(generator);
                    sequenceViewer.onAnnotationsApplied();
                }
            });

            return applyButton;
        }


        private void createDeleteButton() {
            deleteButton = new GButton("Delete Applied", true);
            deleteButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Removes applied annotations of every type this generator produces, not only
                    // those it created.
                    for (String group : generator.getGeneratedAnnotationGroup().getAnnotationTypes()) {
                        sequenceViewer.annotationEditor.removeAnnotationsOfType(group, false);
                    }
                }
            });
            // Visibility is set here once, and updateDeleteButtons refreshes it after model
            // changes.
            updateDeleteVisibility();
            deleteButton.setIcon(IconUtilities.getIcons(new String[]{"delete16.png", "delete24.png", "delete32.png"}).getIcon16());
            deleteButton.setToolTipText("Clear all applied annotations of the type(s) generated by this analysis so that new ones can be added");
        }

        public void updateDeleteVisibility() {
            boolean deleteVisible = false;
            SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
            if(group != null) {
                for (String annotationType : group.getAnnotationTypes()) {
                    // Visible once any generated type has more annotations in total than the model
                    // counts for this generator's id. For example, a total of 5 against a
                    // generator count of 3 shows the button.
                    if (sequenceViewer.annotationModel.getTypeCounts(annotationType).total > sequenceViewer.annotationModel.getGeneratorCounts(annotationType).countFor(generator.getUniqueId())){
                        deleteVisible =  true;
                        break;
                    }
                }
            }
            deleteButton.setVisible(deleteVisible);
        }

        /**
         * Cancels every running row task and returns true if at least one was running. shutdown
         * and applyResults use it to stop live work.
         */
        public boolean hasLiveResults() {
            if (sequenceViewer.isAnnotationGenerationDisabled()) {
                return false;
            }
            boolean wasRunning = false;
            for (int i = 0; i < (alignment ? 1 : rowCount); i++) {
                if (rows.get(i).cancelIfRunning()) {
                    wasRunning = true;
                }
            }
            return wasRunning;
        }

        public void runGenerators(int min, int max) {
            if (sequenceViewer.isAnnotationGenerationDisabled()) {
                return;
            }
            progress = new ProgressReporter();
            if(alignment) {
                rows.get(0).schedule(progress);
            } else {
                // A first row index of -1 is treated as 0.
                if(min == -1) {
                    min = 0;
                }
                // For min 0 and max 4 this splits the progress into 5 parts, and row i takes part
                // i - min.
                List<ProgressMonitor> progresses = ProgressMonitor.split(progress, max + min + 1);
                for (int i = min; i <= max; i++) {
                    if (i==-1) {
                        continue;
                    }
                    rows.get(i).schedule(progresses.get(i - min));
                }
            }
        }

        public void resizeRows(int size) {
            if (alignment) {
                return;
            }
            // Shrinking cancels the surplus tasks but leaves them in rows. Growing later appends
            // only past the list's length, so those tasks are reused. For example, going from 5
            // rows to 3 cancels tasks 3 and 4, then going to 6 adds only task 5.
            if (size < rowCount) {
                for (int i = size; i < rowCount; i++) {
                    rows.get(i).cancelTask();
                }
            }
            rowCount = size;
            for (int i = rows.size(); i < size; i++) {
                rows.add(new AnnotationTask(i));
            }
        }

        public void moveRows(int a, int b, int c) {
            if (alignment) {
                return;
            }
            ListUtilities.move(rows, a, b, c);
            // Tasks read rowIndex when they run, so it must match list position after any move.
            reindexRows();
        }

        public void reorder(int[] orderA) {
            if (alignment) { return; }
            GeneralUtilities.reorder(rows, orderA);
            reindexRows();
        }

        private void reindexRows() {
            for (int i1 = 0; i1 < rows.size(); i1++) {
                rows.get(i1).rowIndex = i1;
            }
        }

        public boolean isRunning() {
            if (sequenceViewer.isAnnotationGenerationDisabled()) {
                return false;
            }
            // A row counts as running while its monitor is set and not cancelled, which holds from
            // runTask until the results are applied or cancelled.
            for (int i1 = 0; i1 < (alignment ? 1 : rowCount); i1++) {
                AnnotationTask t = rows.get(i1);
                if(t.task != null && !t.task.isCanceled()) {
                    return true;
                }
            }
            return false;
        }

        public boolean isProOnly2() {
            return generator.getActionOptions().isProOnly();
        }

        public void applyResults() {
            if (sequenceViewer.isAnnotationGenerationDisabled()) {
                return;
            }
            boolean changed = false;
            // With persisted results, every row whose finished flag is set is rescheduled under a
            // single split progress. changed becomes true as soon as there is at least one row.
            // Without persisted results, any running tasks are cancelled instead.
            if (hasApplied()) {
                int numToApply = alignment ? 1 : rowCount;
                progress = new ProgressReporter();
                List<ProgressMonitor> progresses = ProgressMonitor.split(progress, numToApply);
                for (int i = 0; i < numToApply; i++) {
                    AnnotationTask t = rows.get(i);
                    if (t.finished) {
                        t.schedule(progresses.get(i));
                    }
                    changed = true;
                }
            } else if (hasLiveResults()) {
                changed = true;
            }
            if (changed) {
                notifyResultsChanged();
            }
        }

        public void setProgressListener(ProgressListener2 progressListener) {
            this.progressListener = progressListener;
        }

        /**
         * Setting finished makes applyResults reschedule this row. In alignment mode the row
         * argument is ignored.
         */
        public void markRowApplied(int row) {
            if (sequenceViewer.isAnnotationGenerationDisabled()) {
                return;
            }
            if (alignment) {
                rows.get(0).finished = true;
            } else {
                rows.get(row).finished = true;
            }
        }

        /**
         * Forwards progress and indeterminate updates to the state's current progress listener,
         * read at each call, and drops messages. cancel only sets the flag that isCanceled
         * reports. It starts out indeterminate.
         */
        class ProgressReporter extends ProgressMonitor {
            private boolean cancelled = false;

            public ProgressReporter() {
                setIndeterminateProgress();
            }

            @Override
            void cancel() {
                cancelled = true;
            }

            protected void _setProgress(double v) {
                if (progressListener != null) {
                    progressListener.onProgress(v);
                }
            }

            protected void _setIndeterminateProgress() {
                if (progressListener != null) {
                    progressListener.onIndeterminate();
                }
            }

            protected void _setMessage(String s) {
            }

            @Override
            public boolean isCanceled() {
                return cancelled;
            }
        }

        /**
         * One row's generation job. task holds the monitor of the run in flight, or null. replaced
         * records whether the last result set an error status. finished marks the row for
         * rescheduling by applyResults.
         */
        class AnnotationTask {
            final GeneratorState state = GeneratorState.this;
            int rowIndex;
            ProgressMonitor task;
            boolean replaced = false;
            private boolean finished = false;

            /**
             * A single instance per task, so cancelTask can remove it from the scheduler. It reads
             * pendingResult when it runs, so it uses the monitor from the latest schedule call.
             */
            private Runnable refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    runTask(pendingResult);
                    if (!GeneratorState.this.isRunning() && applyPending) {
                        enableApply();
                    }
                }
            };

            private AnnotationTask(int rowIndex) {
                this.rowIndex = rowIndex;
            }

            private ProgressMonitor pendingResult;

            public void schedule(ProgressMonitor progress) {
                pendingResult = progress;
                // Waits 50 ms, so bursts of changes such as typing in options are batched.
                sequenceViewer.scheduler.schedule(refreshRunnable, 50L, true);
            }

            private void runTask(ProgressMonitor progress) {
                Utils.assertEventThread();
                // Apply stays disabled until refreshRunnable finds nothing running and results
                // pending.
                disableApply();
                sequenceViewer.annotationTracks.sequenceResults.setErrorMessage(generator, "");
                if (failed) {
                    return;
                }
                final String id = generator.getUniqueId();
                // Only one run per row is live at a time, and a new run cancels the previous
                // monitor.
                cancelIfRunning();

                final ProgressMonitor monitor = progress;

                // Applies whatever is in the model for this generator. In alignment mode it
                // updates every row from the first row index, passing true until some row reports
                // an update, then updates this task's row and fires at most one change per block.
                final Runnable applyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        notifyResultsChanged();
                        if (monitor.isCanceled() || sequenceViewer.isDisposed()) {
                            return;
                        }
                        applyPending = false;

                        if (alignment) {
                            boolean updated = false;
                            for (int row = sequenceViewer.getFirstRowIndex(); row < sequenceViewer.getSequenceCount(); row++) {
                                updated = sequenceViewer.annotationModel.updateGeneratedAnnotations(row, id, !updated, null) || updated;
                            }

                            if (updated) {
                                sequenceViewer.annotationModel.fireChanged();
                            }
                        }

                        if (sequenceViewer.annotationModel.updateGeneratedAnnotations(rowIndex, id, true, null)) {
                            sequenceViewer.annotationModel.fireChanged();
                        }
                    }
                };

                // Without persisted results no background generation starts, and the row is marked
                // finished at once.
                if (!hasApplied()) {
                    applyRunnable.run(); // Run without a delay if there are no persisted results for this generator
                    finished = true;
                    return;
                } else {
                    finished = false;
                }

                this.task = progress;
                // applyRunnable is also scheduled 500 ms out, alongside the background
                // GenerationRunnable below.
                sequenceViewer.scheduler.schedule(applyRunnable, 500L, false);

                GenerationRunnable runnable = new GenerationRunnable(this, progress, id, applyRunnable);
                // After shutdown no work is submitted, though task stays set.
                if (!executor.isShutdown()) {
                    executor.execute(runnable);
                }
            }

            /**
             * Cancel the task and remove any deferred application of the results.
             */
            private void cancelTask() {
                sequenceViewer.scheduler.cancel(refreshRunnable);
                cancelIfRunning();
            }

            /**
             * Cancel the currently running task, if there is one
             * @return true if a task was cancelled otherwise false
             */
            private boolean cancelIfRunning() {
                // Setting finished also marks the row for rescheduling by applyResults.
                Utils.assertEventThread();
                if (task != null) {
                    task.cancel();
                    task = null;
                    finished = true;
                    return true;
                }
                return false;
            }
        }

        /**
         * Keeps only the annotations for which the generator finds no similar applied annotation.
         * The applied ones are first limited to the generator's own types when it declares a
         * group, and each annotation is compared with every remaining candidate.
         */
        private List<SequenceAnnotation> filterSimilar(List<SequenceAnnotation> annotations, List<SequenceAnnotation> appliedForRow) {
            SequenceAnnotationGroup generatedGroup = generator.getGeneratedAnnotationGroup();
            if(generatedGroup != null) {
                appliedForRow = filterByTypes(appliedForRow, generatedGroup.getAnnotationTypes());
            }
            List<SequenceAnnotation> filtered = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : annotations) {
                boolean similarExists = false;
                for (SequenceAnnotation candidate : appliedForRow) {
                    if (generator.isSimilarAnnotation(annotation, candidate)) {
                        similarExists = true;
                        break;
                    }
                }
                if (!similarExists) {
                    filtered.add(annotation);
                }
            }
            return filtered;
        }
    }

    /**
     * Receives progress fractions, or an indeterminate signal, from ProgressReporter.
     */
    public interface ProgressListener2 {
        public void onProgress(double progress);

        public void onIndeterminate();
    }

    public void disableApplyButton(SequenceAnnotationGenerator generator) {
        // stateFor throws IllegalArgumentException for a generator this manager did not keep.
        stateFor(generator).disableApply();
    }

    public void enableApplyButton(SequenceAnnotationGenerator generator) {
        GeneratorState state = stateFor(generator);
        state.enableApply();
    }

    public void setProgressListener(SequenceAnnotationGenerator generator, ProgressListener2 listener) {
        GeneratorState state = stateFor(generator);
        state.setProgressListener(listener);
    }

    /**
     * Static across all managers, and used here only to choose the duration threshold in
     * rebuildOptions.
     */
    private static Set<String> runningIds = Collections.synchronizedSet(new HashSet<String>());

    // Runnables deferred by runWhenSingleSequence until flushRunnable runs
    private List<Runnable> pendingRunnables = new ArrayList<Runnable>();
    /**
     * Runs every queued runnable on the scheduler and then empties the queue, whatever the
     * sequence count is by then.
     */
    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            for (Runnable runnable : pendingRunnables) {
                runnable.run();
            }
            pendingRunnables.clear();
        }
    };


    /**
     * Runs on the event thread. With exactly one sequence the runnable runs at once; otherwise it
     * is queued and a flush is scheduled after twice the last paint duration, with a 50 ms
     * minimum. For example, a 40 ms paint gives 80 ms and a 10 ms paint gives 50 ms.
     */
    private void runWhenSingleSequence(final Runnable runnable) {
        Utils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                if(sequenceViewer.getSequenceCount() == 1) {
                    runnable.run();
                } else {
                    pendingRunnables.add(runnable);
                    sequenceViewer.scheduler.schedule(flushRunnable, Math.max(50L, sequenceViewer.paintTimer.getLastDuration() * 2L), true);
                }
            }
        });
    }

    public void setApplyPending(String uniqueId, boolean b) {
        // An id with no state makes get return null, so this throws NullPointerException, as do
        // isApplyPending and markRowDirty.
        statesById.get(uniqueId).applyPending = b;
    }

    public void markRowDirty(String generatorId, int row) {
        // A null id marks the row on every state in statesById.
        if (generatorId == null) {
            for (GeneratorState state : statesById.values()) {
                state.markRowApplied(row);
            }
        } else {
            statesById.get(generatorId).markRowApplied(row);
        }
    }

    public boolean isApplyPending(String id) {
        return statesById.get(id).applyPending;
    }

    public void updateDeleteButtons() {
        for (GeneratorState state : generatorStates) {
            state.updateDeleteVisibility();
        }
    }

    /**
     * Only states whose generator produces exactly one annotation type, equal to the given id,
     * have their result flags cleared in both tracks.
     */
    public void clearAppliedAnnotations(String oldSequenceId) {
        for (GeneratorState state : generatorStates) {
            SequenceAnnotationGroup group = state.generator.getGeneratedAnnotationGroup();
            if (group == null) {
                continue;
            }
            List<String> types = group.getAnnotationTypes();
            if (types.size() == 1 && types.contains(oldSequenceId)) {
                sequenceViewer.annotationTracks.sequenceResults.setHasResults(state.generator.getUniqueId(), false);
                sequenceViewer.annotationTracks.alignmentResults.setHasResults(state.generator.getUniqueId(), false);
            }
        }
    }

    public boolean isApplied(String oldSequenceId) {
        for (GeneratorState state : generatorStates) {
            SequenceAnnotationGroup group = state.generator.getGeneratedAnnotationGroup();
            if (group == null) {
                continue;
            }
            List<String> types = group.getAnnotationTypes();
            // The first state whose single generated type matches decides the answer.
            if (types.size() == 1 && types.contains(oldSequenceId)) {
                return sequenceViewer.annotationTracks.sequenceResults.hasResults(state.generator.getUniqueId()) || sequenceViewer.annotationTracks.alignmentResults.hasResults(state.generator.getUniqueId());
            }
        }
        return false;
    }

    /**
     * Returns a readable message for the exception, or a default one if it has none.
     */
    static String getErrorMessage(DocumentOperationException e) {
        String msg = ErrorUtilities.getUserMessage(e);
        if (msg == null || msg.length() == 0) {
            msg = "Failed to generate annotations";
        }
        return msg;
    }


    /**
     * Filter annotations by the specified set of types.
     *
     * @param sequenceAnnotations The list of annotations to filter
     * @param types               The list of types to retain
     * @return The filtered list of annotations
     */
    private static List<SequenceAnnotation> filterByTypes(List<SequenceAnnotation> sequenceAnnotations, List<String> types) {
        List<SequenceAnnotation> filtered = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation sa : sequenceAnnotations) {
            if (types.contains(sa.getType())) {
                filtered.add(sa);
            }
        }
        return filtered;
    }


    /**
     * When set, the constructor uses this list instead of the plugin registry. Being static, it
     * affects every manager created afterwards.
     */
    private static List<SequenceAnnotationGenerator> overrideGenerators = null;

    static void setOverrideGenerators(SequenceAnnotationGenerator... operations) {
        SequenceAnnotationGeneratorManager.overrideGenerators = Arrays.asList(operations);
    }

    public void shutdown() {
        // shutdown rejects new tasks but lets already submitted ones run, and the loop then
        // cancels each row's monitor so those runs can stop.
        executor.shutdown();
        for (GeneratorState state : generatorStates) {
            state.hasLiveResults();
        }
    }

    public SequenceAnnotationGeneratorManager(SequenceViewerManager sequenceViewer2) {
        // The thread runs one priority step below normal.
        executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "SequenceViewerAnnotationGenerator");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
        this.sequenceViewer = sequenceViewer2;
        generators = new ArrayList<SequenceAnnotationGenerator>();
        generatorStates = new ArrayList<GeneratorState>();
        statesById = new LinkedHashMap<String, GeneratorState>();
        // Preview viewers keep empty lists and documents, so no generator state exists.
        if (sequenceViewer2.isPreviewOnly()) {
            return;
        }

        selectionDocuments[0] = sequenceViewer.isAlignment() ? SequenceExtractionCache.getDocument(sequenceViewer.getAlignment()) : sequenceViewer2.documentCache.getDocument(sequenceViewer2.getSequence(0), false);
        alignmentDocuments[0] = (sequenceViewer2.isAlignment() ? sequenceViewer2.documentCache.getDocument(sequenceViewer2.getAlignedSequence(0), true) : null);

        // Read from preferences with a default of 100 sequences and capped at 10000. The alignment
        // limit defaults to 10000 and is not capped.
        int maxSelectionSequences = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesToDisplayRealTimeAnnotationGeneratorsOn", 100);
        if (maxSelectionSequences > 10000){
            maxSelectionSequences = 10000;
        }
        int maxSelectionSequencesInAlignment = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesInAlignmentToDisplayRealTimeAlignmentAnnotationGenerators", 10000);

        // Generators with no viewer name are skipped. Each remaining generator can yield zero, one
        // or two states.
        for (SequenceAnnotationGenerator generator : (overrideGenerators != null ? overrideGenerators : PluginUtilities.getSequenceAnnotationGenerators())) {
            if (generator.getNameInSequenceViewer() == null) {
                continue;
            }

            // A per-row state needs the total sequence count within the limit and a signature
            // match against selectionDocuments.
            if (sequenceViewer2.getTotalSequenceCount(false) <= maxSelectionSequences && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(selectionDocuments))) {
                GeneratorState state = new GeneratorState(generator, sequenceViewer2.getSequenceCount(), false);
                generatorStates.add(state);
                statesById.put(generator.getUniqueId(), state);
            }
            // An alignment state also needs a multiple sequence alignment and a match against
            // alignmentDocuments.
            if (sequenceViewer2.getTotalSequenceCount(false) <= maxSelectionSequencesInAlignment && sequenceViewer2.isMultipleSequenceAlignment() && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(alignmentDocuments))) {
                GeneratorState state = new GeneratorState(generator, sequenceViewer2.getSequenceCount(), true);
                generatorStates.add(state);
                statesById.put(generator.getUniqueId(), state);
            }
        }
        GeneralUtilities.sort(generatorStates, new Comparator() {
            public int compareStates(GeneratorState g1, GeneratorState g2) {
                // The sign of the position difference gives -1, 0 or 1. For example, positions 3
                // and 1 give 1, so the first state sorts after the second. Equal positions fall
                // back to name order.
                int compare = (int) Math.signum(g1.generator.getActionOptions().getMainMenuPosition() - g2.generator.getActionOptions().getMainMenuPosition());
                if (compare != 0) {
                    return compare;
                }
                String a = g1.generator.getActionOptions().getName();
                String b = g2.generator.getActionOptions().getName();
                return a.compareTo(b);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareStates((GeneratorState) o1, (GeneratorState) o2);
            }
        });
        
        for (GeneratorState state : generatorStates) {
            generators.add(state.generator);
        }
        // Starts the generators on all visible rows once the states exist.
        refreshSelection();
    }

    public List<SequenceAnnotationGenerator> getGenerators() {
        return new ArrayList<SequenceAnnotationGenerator>(generators);
    }

    public void refreshSelection() {
        // The first row index may be -1, which runGenerators treats as 0.
        refresh(sequenceViewer.getFirstRowIndex(), sequenceViewer.getSequenceCount() - 1);
    }

    public void refresh(int min, int max) {
        for (GeneratorState state : generatorStates) {
            state.runGenerators(min, max);
        }
    }

    public void refreshAll() {
        for (GeneratorState state : generatorStates) {
            state.applyResults();
        }
    }

    public void resize(int size) {
        for (GeneratorState state : generatorStates) {
            state.resizeRows(size);
        }
    }

    public void moveRows(int a, int b, int c) {
        for (GeneratorState state : generatorStates) {
            state.moveRows(a, b, c);
        }
    }

    public void reorder(int[] orderA) {
        for (GeneratorState state : generatorStates) {
            state.reorder(orderA);
        }
    }

    private GeneratorState stateFor(SequenceAnnotationGenerator generator) {
        for (GeneratorState state : generatorStates) {
            // Matches by identity and returns the first state in generatorStates order.
            if (state.generator == generator) {
                return state;
            }
        }
        throw new IllegalArgumentException("generator=" + generator.getUniqueId() + " is not valid");
    }

    public Options getBasicOptions(SequenceAnnotationGenerator generator) {
        return stateFor(generator).basicOptions;
    }

    public Options getAdvancedOptions(SequenceAnnotationGenerator generator) {
        return stateFor(generator).advancedOptions;
    }

    public GButton getDeleteButton(SequenceAnnotationGenerator generator) {
        return stateFor(generator).deleteButton;
    }

    /**
     * @param generator
     * @return True if this generator is running but has not finished yet.
     */
    public boolean hasLiveResults(SequenceAnnotationGenerator generator) {
        // Unlike GeneratorState.hasLiveResults, this only checks and cancels nothing.
        return stateFor(generator).isRunning();
    }

    final void notifyResultsChanged() {
        // Skipped while annotationTracks is null.
        if (sequenceViewer.annotationTracks != null) {
            sequenceViewer.annotationTracks.resultsChanged();
        }
    }

    public SequenceAnnotationGenerator getGeneratorById(String uniqueId) {
        GeneratorState state = statesById.get(uniqueId);
        if (state != null) {
            return state.generator;
        }
        return null;
    }

    public void applyGeneratorResults(SequenceAnnotationGenerator generator) {
        applyGenerator(generator.getUniqueId(), false);
    }

    public void applyGenerator(String uniqueId, boolean replaceExisting) {
        // Only the restriction-site generator edits with isSingleSequence false.
        boolean isSingleSequence = !uniqueId.equals(
                "com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator");
        if (!sequenceViewer.annotationEditor.prepareToEdit(0, sequenceViewer.getSequenceCount(), isSingleSequence)) {
            return;

        }
        List<List<SequenceAnnotation>> annotations = new ArrayList<List<SequenceAnnotation>>();

        List<SequenceAnnotationWrapper> wrappers = sequenceViewer.selection.getSelectedAnnotations();

        // Selecting any annotation produced by this generator forces replace mode.
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if (uniqueId.equals(wrapper.getGeneratorId())) {
                replaceExisting = true;
            }
        }

        boolean sizesSame = true;
        // Starts at -1, so with 3 sequences the list has 4 entries: index 0 for row -1 and index k
        // + 1 for row k. Each entry holds new SequenceAnnotation objects built from the model's
        // annotations.
        for (int i = -1; i < sequenceViewer.getSequenceCount(); i++) {
            List<SequenceAnnotation> generatedForSequence = new ArrayList<SequenceAnnotation>();
            List<SequenceAnnotation> overrided = sequenceViewer.annotationModel.getGeneratedAnnotations(i, uniqueId, replaceExisting);
            List<SequenceAnnotation> unoverrided = sequenceViewer.annotationModel.getGeneratedAnnotations(i, uniqueId, false);
            for (SequenceAnnotation sa : overrided) {
                generatedForSequence.add(new SequenceAnnotation(sa));
            }

            annotations.add(generatedForSequence);
            // sizesSame turns false once replace mode changes the annotation count of any row.
            if (sizesSame && unoverrided.size() != overrided.size()) {
                sizesSame = false;
            }
        }
        // New annotations are added only when replacing, exactly one annotation is selected, and
        // some row's count differed.
        boolean addNew = replaceExisting && wrappers.size() == 1 && !sizesSame;
        sequenceViewer.annotationEditor.applyGeneratedAnnotations(annotations, uniqueId, addNew);
    }
    public boolean hasPersistedResults(String uniqueId) {
        // The same check as GeneratorState.hasApplied, but by id.
        return sequenceViewer.annotationTracks.sequenceResults.hasResults(uniqueId) || sequenceViewer.annotationTracks.alignmentResults.hasResults(uniqueId);
    }
}
