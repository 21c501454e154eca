/*
 * Finds the annotation generators that apply to the viewer's document and runs them in the
 * background for every sequence. It keeps one GeneratorWrapper per generator, holding one
 * PositionTask per sequence index. Refresh calls schedule each task through CallSoon;
 * PositionTask.update then cancels any earlier run and either clears annotations if the generator
 * is disabled or submits a GenerationTask to the shared five-thread executor. Each wrapper also
 * builds the generator's options panel and buttons, and any option change reschedules all its
 * positions. update asserts it runs on the dispatch thread, and dispose shuts the executor down
 * and cancels running work.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.Utils;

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

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.BasicProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Runs real time annotation generators for the sequence viewer and keeps their state.
 */

public class RealTimeAnnotationManager {

    /**
     * Returns true unconditionally, so the constructor's early return on it is not taken.
     */
    public static boolean isRealTimeEnabled() {
        return true;
    }
    /**
     * Viewer whose sequences, annotation store, selection and status line the generators read and
     * update; GenerationTask reaches it through wrapper.manager.
     */
    final SequenceViewer2 sequenceViewer;

    /**
     * Wrappers in the order generators were accepted; the same wrappers are indexed by unique id
     * in wrappersById, and their generators are listed in generators.
     */
    private final List<GeneratorWrapper> generatorWrappers;
    private final Map<String, GeneratorWrapper> wrappersById;
    private final List<SequenceAnnotationGenerator> generators;

    /**
     * The id must belong to a wrapped generator; any other id makes the lookup return null and the
     * field access throw a NullPointerException.
     */
    public void setActive(String id, boolean active) {
        this.wrappersById.get(id).active = active;
    }

    public boolean isActive(String id) {
        return this.wrappersById.get(id).active;
    }

    /**
     * Keeps track of sequence annotation generator state on a per genetrator basis
     */
    class GeneratorWrapper {
        /** the manager owning this wrapper, used by tasks outside this class */
        final RealTimeAnnotationManager manager = RealTimeAnnotationManager.this;
        /**
         * The wrapped generator; findWrapper locates this wrapper by identity with it.
         */
        final SequenceAnnotationGenerator generator;
        /**
         * Annotation group the generator produces; the constructor rejects a null group.
         */
        private final SequenceAnnotationGroup group;
        /**
         * Current options, shared by every position of this generator and copied into per-document
         * options by GenerationTask; null after loading failed.
         */
        Options options;
        /**
         * Options panel, or a label with the error text when loading failed.
         */
        private JComponent panel;
        /**
         * Buttons shown with the panel; loadOptions appends an Advanced..., Options... or Restore
         * Defaults button.
         */
        private final List<JComponent> buttons = new ArrayList<JComponent>();

        /** current or cancelled task per index */
        private List<PositionTask> tasks;
        /**
         * Set when options could not be loaded; update then does nothing for any position.
         */
        private boolean failed = false;

        /** true if the annotations for this generator are active, false if they have been cleared */
        boolean active = false;

        /**
         * Periodically generates annotations at a single position
         */
        class PositionTask {
            /** the wrapper owning this task, used by tasks outside this class */
            final GeneratorWrapper wrapper = GeneratorWrapper.this;
            /**
             * Sequence position this task generates for; moveRange keeps it equal to the task's
             * place in tasks.
             */
            int index;
            /**
             * Listener of the generation in flight, or null when none runs; isRunning tests for
             * non-null.
             */
            BasicProgressListener progress;
            /** true if the status line is currently displaying our message */
            boolean statusShown = false;
            /**
             * Set by cancelProgress and by the disabled branch of update, cleared when a
             * generation starts; checkForUpdates reschedules positions where it is true.
             */
            private boolean done = false;
            /**
             * One runnable per task, so each scheduleUpdate call passes CallSoon the same object.
             */
            private Runnable updateRunnable = new Runnable() {
                @Override
                public void run() {
                    update();
                }
            };

            private PositionTask(int index) {
                this.index = index;
            }

            /**
             * Defers update by 50 ms through CallSoon instead of generating immediately.
             */
            public void scheduleUpdate() {
                CallSoon.add(updateRunnable, 50, true);
            }

            /**
             * Any earlier generation at this position is cancelled first, so only the newest
             * listener can publish results.
             */
            private void update() {
                Utils.assertIsDispatchThread();
                if(failed) return;

                final String uniqueId = generator.getUniqueId();
                cancelProgress();
                final BasicProgressListener listener = new BasicProgressListener();

                // Refreshes the options panels and, unless its listener has been cancelled by
                // then, clears this generator's annotations at the position; the index is read
                // from the task when it runs.
                Runnable updateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        repopulateOptions();
                        if(listener.isCanceled()) {
                            return;
                        }
                        active = false;
                        if(sequenceViewer.annotations.clearAnnotations(index, uniqueId)) {
                            sequenceViewer.annotations.fireChanges();
                        }
                    }
                };

                // Generators that are unchecked, not allowed for the user's license or in a
                // disabled group have their annotations cleared at once, and no generation is
                // started.
                if(!isGenerationEnabled()) {
                    updateRunnable.run();
                    done = true;
                    return;  // do nothing, the user has disabled this generator, the annotations were just cleared
                }

                this.done = false;
                progress = listener;
                // If generation has not finished within 500 ms, the old annotations are cleared
                // and the panels refreshed meanwhile; GenerationTask cancels this call when it
                // finishes first.
                CallSoon.add(updateRunnable, 500, false);  // update buttons if we don't finish running quickly

                GenerationTask task = new GenerationTask(this, listener, updateRunnable, uniqueId);  // on a background thread, make a sequence document and start generating

                // After dispose the executor is shut down and no new work is submitted.
                if(!executor.isShutdown()) {
                    executor.execute(task);
                }
            }

            /**
             * @return true if generation was cancelled, false if the generator was not running
             */
            private boolean cancelProgress() {
                // Cancelling the listener makes the running GenerationTask discard its results;
                // done lets checkForUpdates restart this position later.
                if(progress != null) {
                    progress.cancel();
                    progress = null;
                    done = true;
                    return true;
                }
                return false;
            }

            /**
             * Uses the exception message, or a fixed default when it is null or empty.
             */
            final String errorMessage(DocumentOperationException e) {
                String message = e.getMessage();
                if(message == null || message.length() == 0) {
                    message = "Failed to generate annotations";
                }
                return message;
            }

        }  // end of class PositionTask



        /**
         * Creates the options panel and Advanced... button (if needed)
         * @param generator the generator this class will wrap
         * @param positionCount number of sequences in the sequence viewer
         */
        private GeneratorWrapper(SequenceAnnotationGenerator generator, int positionCount) {
            // A generator that yields no annotation group is rejected with IllegalStateException;
            // otherwise one PositionTask is created per sequence, indexed 0 to positionCount-1,
            // before options are loaded.
            this.generator = generator;

            this.group = generator.getGeneratedAnnotationGroup();
            if(this.group == null) {
                throw new IllegalStateException("Sequence annotation generator " + generator.getUniqueId() +
                        " returned true from showInSequenceViewer() but returned null from getGeneratedAnnotationGroup()");
            }

            tasks = new ArrayList<PositionTask>(positionCount);
            for(int i = 0; i < positionCount; i++) {
                tasks.add(new PositionTask(i));
            }

            loadOptions();
        }

        private boolean isGenerationEnabled() {
            // All three must hold: the generator checked in the viewer, the user allowed by
            // license and its annotation group enabled.
            return sequenceViewer.annotations.isGeneratorChecked(generator.getUniqueId()) && isAllowedForUser() && isGroupEnabled();
        }

        /**
         * Loads the options pane for the generator. If the generator throws an exception, the options will usually not be avaliable. then the label will indicate the error with the generator.
         * 
         */
        public void loadOptions() {
            try {
                long start = Logs.start();
                // Options are requested for the single document chosen in the manager's
                // constructor; a null result is replaced by an empty placeholder so the rest of
                // the setup still works.
                options = generator.getOptions(selectedDocuments, null, true);
                Logs.duration(start, 50, "for SequenceViewer to call getOptions on "+generator.getNameInSequenceViewer());

                if(options == null) {
                    options = new Options(RealTimeAnnotationManager.class, "dummyOptions");
                }
                final String preferenceKey = null;
                // Saved preference values are restored into the options before the panel is built.
                options.restorePreferences(preferenceKey, false);
                for (final Options.Option option : options.getOptions()) {
                    // Selection grab options are made visible, take their value from the viewer's
                    // current selection when clicked, and stay enabled only while a selection is
                    // available.
                    if (option instanceof SequenceAnnotationGenerator.SelectionGrabOption) {
                        final SequenceAnnotationGenerator.SelectionGrabOption grab = (SequenceAnnotationGenerator.SelectionGrabOption) option;
                        grab.setVisible(true);
                        grab.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                grab.setValue(sequenceViewer.selection.getSelectionValue());
                            }
                        });
                        sequenceViewer.selection.addSelectionListener(new SimpleListener() {
                            @Override
                            public void objectChanged() {
                                grab.setEnabled(sequenceViewer.selection.isSelectionAvailable());
                            }
                        });

                        grab.setEnabled(sequenceViewer.selection.isSelectionAvailable());
                    }
                }

                // Any option change reschedules every position of this generator and saves the
                // values; with zero sequences the range 0 to -1 schedules nothing.
                options.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        GeneratorWrapper.this.refreshRange(0, sequenceViewer.getSequenceCount() - 1);
                        GeneratorWrapper.this.options.savePreferences(preferenceKey);
                    }
                });

                options.setInScrollPane(false);
                JPanel panel = options.getPanel();
                if (panel == null) {
                    panel = new JPanel();
                }

                // Generators with advanced options get a button opening PreferencesEditor,
                // labelled Advanced... when basic options are also shown and Options... otherwise;
                // the rest get a Restore Defaults button enabled only while defaults can be
                // restored.
                if(options.hasAdvancedOptions()) {
                    final GButton button = new GButton(options.hasBasicOptions() ? "Advanced..." : "Options...", true);
                    button.addActionListener(new PreferencesEditor(this, preferenceKey));
                    buttons.add(button);
                }
                else {
                    final GButton button = new GButton("Restore Defaults", true);
                    button.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            GeneratorWrapper.this.options.restoreDefaults();
                            GeneratorWrapper.this.options.savePreferences(preferenceKey);
                        }
                    });
                    buttons.add(button);

                    options.addChangeListener(new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            button.setEnabled(GeneratorWrapper.this.options.canRestoreDefaults());
                        }
                    });
                    button.setEnabled(options.canRestoreDefaults());
                }

                this.panel = panel;
            } 
            catch (DocumentOperationException e1) {
                // A failed load sets failed, which stops update from generating, and shows the
                // error message in place of the panel.
                failed = true;
                options = null;

                String message = e1.getMessage();
                panel = new GLabel(message);
            }
        }

        /**
         * Iterates through {@link #tasks} and cancels a task if one is running
         * @see PositionTask#cancelProgress() 
         */
        public boolean cancelRunningTasks() {
            // Returns true when at least one position had a generation in flight.
            boolean cancelled = false;
            for(PositionTask task : tasks) {
                if(task.cancelProgress()) {
                    cancelled = true;
                }
            }
            return cancelled;
        }

        public void refreshRange(int start, int end) {
            // Both ends are inclusive and must be valid task indices; start 2 and end 4 schedule
            // positions 2, 3 and 4.
            for(int i = start; i <= end; i++) {
                tasks.get(i).scheduleUpdate();
            }
        }

        public void moveRange(int start, int end, int targetIndex) {
            // After reordering, every task's index is rewritten to its new list position, because
            // update and GenerationTask pick the sequence by that index.
            ArrayUtilities.move(tasks, start, end, targetIndex);
            for (int i = 0; i < tasks.size(); i++) {
                tasks.get(i).index = i;
            }
        }

        public boolean isRunning() {
            // True when any position has a non-null progress listener, which update sets and
            // completion or cancellation clears.
            for(PositionTask task : tasks) {
                if (task.progress != null) {
                    return true;
                }
            }
            return false;
        }

        public boolean isProOnly2() {
            return generator.getActionOptions().isProOnly();
        }

        public boolean isAllowedForUser() {
            // Generators not marked pro-only are always allowed; pro-only ones need a pro license.
            return !isProOnly2() || sequenceViewer.licensing.hasProLicense();
        }

        public boolean isGroupEnabled() {
            return sequenceViewer.annotations.isGroupEnabled(generator.getGeneratedAnnotationGroup());
        }

        public void checkForUpdates() {
            boolean changed = false;
            // When enabled, positions that were cancelled or cleared while disabled are
            // rescheduled; when disabled, running generations are cancelled. The panels are
            // repopulated when enabled with at least one position, or when a cancellation
            // happened.
            if(isGenerationEnabled()) {
                for(PositionTask position : tasks) {
                    if(position.done) {
                        position.scheduleUpdate();
                    }
                    changed = true;
                }
            } 
            else if(cancelRunningTasks()) {
                changed = true;
            }

            if(changed) {
                repopulateOptions();
            }
        }

        List<SequenceAnnotation> removeSimilarAnnotations(List<SequenceAnnotation> newAnnotations, List<SequenceAnnotation> annotations) {
            // Only existing annotations of the generator's own group types are compared. A new
            // annotation is kept when none of them is similar by the generator's test; new [a, b]
            // with an existing a' similar to a gives [b].
            List<SequenceAnnotation> tmp = filterByType(annotations, generator.getGeneratedAnnotationGroup().getAnnotationTypes());

            List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
            for(SequenceAnnotation a : newAnnotations) {
                boolean similar = false;
                for(SequenceAnnotation a2 : tmp) {
                    if(generator.isSimilarAnnotation(a, a2)) {
                        similar = true;
                        break;
                    }
                }
                if(!similar) {
                    result.add(a);
                }
            }

            return result;
        }
    }  // end of class GeneratorWrapper


    private static List<SequenceAnnotation> filterByType(List<SequenceAnnotation> results, List<String> allowed) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation a : results) {
            // Keeps annotations whose type is in the allowed list, preserving their order.
            if(allowed.contains(a.getType())) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * One-element array holding the document used for signature matching and for getOptions; set
     * in the constructor.
     */
    private final AnnotatedPluginDocument[] selectedDocuments = new AnnotatedPluginDocument[1];
    /**
     * Shared by all generators: at most five generations run at once, on named threads one step
     * below normal priority; further tasks wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(5, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable gc) {
            Thread t = new Thread(gc, "SequenceViewerAnnotationGenerator");
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        }
    });

    /**
     * When non-null, the constructor uses this list in place of the registered generators.
     */
    private static List<SequenceAnnotationGenerator> generatorOverride = null;

    public void dispose() {
        // Shutting down first keeps update from submitting new work; cancelling then makes
        // in-flight generations drop their results.
        executor.shutdown();
        for(GeneratorWrapper gc : generatorWrappers) {
            gc.cancelRunningTasks();
        }
    }

    /**
     * Creates memory structures. Does not generate annotations imediately.
     * @param sequenceViewer the {@link SequenceViewer2} using the ralatime annotations
     */
    public RealTimeAnnotationManager(SequenceViewer2 sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
        generators = new ArrayList<SequenceAnnotationGenerator>();
        generatorWrappers = new ArrayList<GeneratorWrapper>();
        wrappersById = new HashMap<String, GeneratorWrapper>();
        if(!isRealTimeEnabled()) {
            return;
        }

        // Viewers with more than 100 sequences get no generators, so every later call iterates
        // empty lists.
        if(sequenceViewer.getSequenceCount() > 100) {
            return;
        }
        // Alignments are matched and given options as one alignment document; otherwise the first
        // sequence's document is used.
        selectedDocuments[0] = sequenceViewer.isAlignment() ? SequenceListHelper.getAlignmentDocument(sequenceViewer.getSequenceList()) : sequenceViewer.getDocument(0);

        List<SequenceAnnotationGenerator> generatorList = generatorOverride != null ? generatorOverride : PluginUtilities.getSequenceAnnotationGenerators();
        for(SequenceAnnotationGenerator generator : generatorList) {
            // A generator is used only if it has a name for the viewer and its selection
            // signatures accept that document.
            if(generator.getNameInSequenceViewer() != null && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(selectedDocuments))) {
                generators.add(generator);
                GeneratorWrapper wrapper = new GeneratorWrapper(generator, sequenceViewer.getSequenceCount());
                generatorWrappers.add(wrapper);
                wrappersById.put(generator.getUniqueId(), wrapper);
            }
        }
        // Generation is only scheduled here, not run.
        refreshAll();
    }

    public List<SequenceAnnotationGenerator> getGenerators() {
        return generators;
    }

    /**
     * Schedules updates for all positions. Generation will occur after a delay (when the mouse is not moving).
     */
    public void refreshAll() {
        refreshRange(0, sequenceViewer.getSequenceCount() - 1);
    }

    /**
     * schedules updates for tasks within the inclusive range (start, end)
     * @param start the first index to update (inclusive)
     * @param end the last index to update (inclusive)
     */
    public void refreshRange(int start, int end) {
        for(GeneratorWrapper w : generatorWrappers) {
            w.refreshRange(start, end);
        }
    }

    /**
     * starts running annotations for any generators which have been re-enabled since the last update
     */
    public void checkForUpdates() {
        for(GeneratorWrapper w : generatorWrappers) {
            w.checkForUpdates();
        }
    }

    /**
     * Moves the position tasks of every generator and updates their indices.
     * @param start starting index (inclusive)
     * @param end ending index (inclusive)
     * @param targetIndex index where the start position will finish after it is moved
     */
    public void moveRange(int start, int end, int targetIndex) {
        for(GeneratorWrapper w : generatorWrappers) {
            w.moveRange(start, end, targetIndex);
        }
    }

    /**
     * Matches by object identity and throws IllegalArgumentException for a generator this manager
     * does not wrap.
     */
    private GeneratorWrapper findWrapper(SequenceAnnotationGenerator generator) {
        for(GeneratorWrapper w : generatorWrappers) {
            if(w.generator == generator) {
                return w;
            }
        }
        throw new IllegalArgumentException("generator=" + generator.getUniqueId() + " is not valid");
    }

    public JComponent getOptionsPanel(SequenceAnnotationGenerator generator) {
        return findWrapper(generator).panel;
    }

    public List<JComponent> getButtons(SequenceAnnotationGenerator generatorOption) {
        // Returns the wrapper's own list, not a copy.
        return findWrapper(generatorOption).buttons;
    }

    public boolean isGeneratorRunning(SequenceAnnotationGenerator generator) {
        return findWrapper(generator).isRunning();
    }

    /**
     * repopulates all tabs of the options panels
     */
    final void repopulateOptions() {
        // The controls may not exist yet; then nothing is repopulated.
        if(sequenceViewer.view.controls != null) {
            sequenceViewer.view.controls.repopulateAnnotationOptions();
        }
    }

    /**
     * @param uniqueId the uniqueId of the {@link SequenceAnnotationGenerator} to return
     * @return the {@link SequenceAnnotationGenerator} with specified uniqueId
     */
    public SequenceAnnotationGenerator getGenerator(String uniqueId) {
        // Unknown ids give null rather than an exception.
        GeneratorWrapper gc = wrappersById.get(uniqueId);
        if(gc != null) {
            return gc.generator;
        }
        return null;
    }

    /**
    * @param generator the generator for which all the annotations are to be exported with.
    * Exports annotations corresponding to a generator.
    */
    public void exportAnnotations(SequenceAnnotationGenerator generator) {
        String annotationName = generator.getUniqueId();
        List<List<SequenceAnnotation>> annotations = new ArrayList<List<SequenceAnnotation>>();
        // Builds one list per sequence index in order, each holding new SequenceAnnotation objects
        // made from this generator's annotations there, and hands them to the exporter under the
        // generator's id.
        for (int i = 0; i < sequenceViewer.getSequenceCount(); i++) {
            List<SequenceAnnotation> currentAnnotations = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation a : this.sequenceViewer.annotations.getAnnotationsOfType(i, annotationName)) {
                currentAnnotations.add(new SequenceAnnotation(a));
            }
            annotations.add(currentAnnotations);
        }

        this.sequenceViewer.exporter.export(annotations, annotationName);
    }

    public boolean isGeneratorAvailable(String id) {
        // Available means checked in the viewer and allowed for the user's license.
        return sequenceViewer.annotations.isGeneratorChecked(id) && this.wrappersById.get(id).isAllowedForUser();
    }
}
