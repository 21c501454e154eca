/*
 * Runs real-time annotation generators for a sequence viewer and keeps their output in the
 * viewer's annotation store. The constructor builds one wrapper per generator that fits the open
 * document: a per-sequence wrapper with one slot per row, an alignment-wide wrapper with a single
 * slot, or both. A slot debounces requests, reads its document on the event thread, runs the
 * generator on one low-priority background thread, and hands the results back to the event thread,
 * where they replace that generator's earlier annotations. Each wrapper also builds an options
 * panel with Apply, Restore Defaults or Advanced, and Delete Applied buttons. Row count changes,
 * moves and reorders must be forwarded here so that slot indexes stay matched to rows.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * <p>A class that deals with all generation of real-time annotations.</p>
 * <p>This is down to {@link GeneratorWrapper} instances that
 * are maintained one for each generator.  These themselves contain GeneratorSlot instances, one for each
 * sequence in the document (or a single one for alignment generators). The options are loaded on the EDT,
 * generation runs on a background thread and the results are then applied on the EDT.</p>
 */
public class RealTimeAnnotationManager {
    /**
     * Viewer manager that every part of this class reads through: sequences, counts, the
     * scheduler, the annotation store, the selection, the editor and the panels.
     */
    final com.nordedex.plugins.sequenceviewer.SequenceViewerManager context;
    /**
     * Wrappers in display order once the constructor has sorted them. One generator can appear
     * twice, once as a per-sequence wrapper and once as an alignment wrapper.
     */
    private final List<GeneratorWrapper> generatorWrappers;
    /**
     * Keyed by generator id. When both wrappers are created for one generator, the alignment
     * wrapper is put second and replaces the first here, so id-based calls such as setEnabled,
     * isEnabled and markDirty with an id reach only that wrapper.
     */
    private final Map<String, GeneratorWrapper> wrappersById;
    /**
     * Filled once, at the end of the constructor, in the same order as generatorWrappers, so a
     * generator that has two wrappers is listed twice.
     */
    private final List<SequenceAnnotationGenerator> generators;
    /**
     * Single-element array holding the reference sequence (alignment view) or the first sequence.
     * It is used both to match selection signatures and as the getOptions input for per-sequence
     * wrappers.
     */
    private final AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[1];
    /**
     * Holds the alignment document in an alignment view and null otherwise. It is matched against
     * signatures and passed to getOptions for alignment-wide (single) wrappers.
     */
    private final AnnotatedPluginDocument[] alignmentDocuments = new AnnotatedPluginDocument[1];
    /**
     * A pool with one thread, so at most one generation runs at a time across all wrappers of this
     * manager; later requests queue behind it.
     */
    private final ExecutorService executor;

    /**
     * A global set across open sequence viewers of the generators whose options have already been created,
     * so that the first getOptions call for a generator is allowed more time.
     */
    private static Set<String> activeGeneratorIds = Collections.synchronizedSet(new HashSet<String>());

    /** Tasks waiting to be run together by {@link #flushPendingTasks}. */
    private List<Runnable> pendingTasks = new ArrayList<Runnable>();
    /**
     * Runs every queued result task in insertion order and then empties the queue, so a burst of
     * finished generations is applied in one pass rather than one repaint each.
     */
    private Runnable flushPendingTasks = new Runnable() {
        public void run() {
            for (Runnable runnable : pendingTasks) {
                runnable.run();
            }
            pendingTasks.clear();
        }
    };

    /**
     * The map lookup returns null for an unknown id, so such an id causes a NullPointerException
     * here, as it does in isEnabled and in markDirty with a non-null id.
     */
    public void setEnabled(String id, boolean enabled) {
        wrappersById.get(id).enabled = enabled;
    }

    /**
     * A null id marks every wrapper. The index is a row index for per-sequence wrappers; alignment
     * wrappers ignore it and mark their only slot.
     */
    public void markDirty(String generatorId, int changedSequenceIndex) {
        if(generatorId == null) {
            for (GeneratorWrapper wrapper : wrappersById.values()) {
                wrapper.markDirty(changedSequenceIndex);
            }
        }
        else {
            wrappersById.get(generatorId).markDirty(changedSequenceIndex);
        }
    }

    public boolean isEnabled(String generatorId) {
        return wrappersById.get(generatorId).enabled;
    }

    /**
     * Re-evaluates each wrapper's Delete Applied visibility, which depends on the current type
     * counts in the annotation store.
     */
    public void updateDeleteButtons() {
        for (GeneratorWrapper generatorWrapper : generatorWrappers) {
            generatorWrapper.updateDeleteButton();
        }
    }

    /**
     * Clears the applied flag in both the sequence and alignment generator lists, but only for
     * generators whose generated group holds exactly this one type; generators that produce
     * several types are left applied.
     */
    public void deleteApplied(String type) {
        for (GeneratorWrapper generatorWrapper : generatorWrappers) {
            SequenceAnnotationGroup group = generatorWrapper.generator.getGeneratedAnnotationGroup();
            if(group != null && group.getAnnotationTypes().size() == 1 && group.getAnnotationTypes().contains(type)) {
                context.generatorsPanel.sequenceGenerators.setApplied(generatorWrapper.generator.getUniqueId(), false);
                context.generatorsPanel.alignmentGenerators.setApplied(generatorWrapper.generator.getUniqueId(), false);
            }
        }
    }

    /**
     * The first wrapper in sorted order whose group consists of exactly this type decides the
     * answer, even if later wrappers also match.
     */
    public boolean hasApplied(String type) {
        for (GeneratorWrapper generatorWrapper : generatorWrappers) {
            SequenceAnnotationGroup group = generatorWrapper.generator.getGeneratedAnnotationGroup();
            if(group != null && group.getAnnotationTypes().size() == 1 && group.getAnnotationTypes().contains(type)) {
                return (context.generatorsPanel.sequenceGenerators.isApplied(generatorWrapper.generator.getUniqueId()) ||
                        (context.generatorsPanel.alignmentGenerators.isApplied(generatorWrapper.generator.getUniqueId())));
            }
        }
        return false;
    }

    /** runs a task straight away when there is a single sequence, otherwise queues it to be run together with other pending tasks after a delay */
    private void runWhenReady(final Runnable task) {
        // Always marshals onto the event thread. With one sequence the task runs at once;
        // otherwise it joins the queue and a flush is scheduled after twice the last render time,
        // with a floor of 50 ms. For example, a 40 ms render gives 80 ms and a 10 ms render gives
        // 50 ms.
        Utils.runOnEventThread(new Runnable() {
            public void run() {
                if(context.getSequenceCount() == 1) {
                    task.run();
                }
                else {
                    pendingTasks.add(task);
                    context.scheduler.schedule(flushPendingTasks, Math.max(50L, context.renderStats.getLastRenderMillis() * 2L), true);
                }
            }
        });
    }

    /**
     * Falls back to a generic message when the exception carries no user message or an empty one.
     */
    static String errorMessage(DocumentOperationException e) {
        String message = ErrorUtilities.getUserMessage(e);
        if(message == null || message.length() == 0) {
            message = "Failed to generate annotations";
        }
        return message;
    }

    /**
     * Keeps the annotations whose type is in the list, in their original order; an empty type list
     * yields an empty result.
     */
    private static List<SequenceAnnotation> filterByType(List<SequenceAnnotation> annotations, List<String> types) {
        List<SequenceAnnotation> filtered = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : annotations) {
            if(types.contains(annotation.getType())) {
                filtered.add(annotation);
            }
        }
        return filtered;
    }

    /**
     * Static, so once set it replaces the installed generators for every manager constructed
     * afterwards.
     */
    private static List<SequenceAnnotationGenerator> overrideGenerators = null;
    static void setGeneratorOverride(SequenceAnnotationGenerator ... generators) {
        overrideGenerators = Arrays.asList(generators);
    }

    /**
     * Stops the executor from accepting new tasks and marks every running handle canceled, so an
     * in-flight task stops at its next cancellation check. cancelRunning asserts the event thread,
     * so call this from the event thread.
     */
    public void shutdown() {
        executor.shutdown();
        for (GeneratorWrapper generatorWrapper : generatorWrappers) {
            generatorWrapper.cancelRunningSlots();
        }
    }

    public RealTimeAnnotationManager(com.nordedex.plugins.sequenceviewer.SequenceViewerManager context) {
        // Names the worker thread and runs it one step below normal priority so that generation
        // yields to the user interface.
        this.executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "SequenceViewerAnnotationGenerator");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
        this.context = context;
        generators = new ArrayList<SequenceAnnotationGenerator>();
        generatorWrappers = new ArrayList<GeneratorWrapper>();
        wrappersById = new LinkedHashMap<String, GeneratorWrapper>();

        // With generation disabled, the lists stay empty and refresh is not called, so every
        // per-wrapper loop in this class does nothing.
        if(context.isAnnotationGenerationDisabled()) {
            return;
        }

        // In an alignment view the reference sequence stands in for the sequences when matching
        // per-sequence generators; otherwise the first sequence is used.
        AnnotatedPluginDocument document = context.isAlignment() ? AlignmentDocuments.createAnnotatedDocument(context.getReferenceSequence()) : context.documentFactory.createAnnotatedDocument(context.getSequenceDocument(0), false);
        documents[0] = document;
        alignmentDocuments[0] = context.isAlignment() ? context.documentFactory.createAnnotatedDocument(context.getAlignmentDocument(0), true) : null;

        // Per-sequence generators are offered only up to this many sequences: 100 by default, with
        // a user setting capped at 10000 by the next lines. The alignment limit below defaults to
        // 10000 and has no cap.
        int maxFocal = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesToDisplayRealTimeAnnotationGeneratorsOn", 100);
        if (maxFocal > 10000) {
            maxFocal = 10000;
        }
        int maxAlignment = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesInAlignmentToDisplayRealTimeAlignmentAnnotationGenerators", 10000);

        // The test override, when set, replaces the installed generator list.
        for (SequenceAnnotationGenerator generator : overrideGenerators != null ? overrideGenerators : PluginUtilities.getSequenceAnnotationGenerators()) {
            // Generators without a name in the sequence viewer are never wrapped.
            if(generator.getNameInSequenceViewer() != null) {
                // SequenceViewer
                if (context.getTotalSequenceCount(false) <= maxFocal && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(documents))) {
                    // Per-sequence wrapper: one slot per row currently shown.
                    GeneratorWrapper wrapper = new GeneratorWrapper(generator, context.getSequenceCount(), false);
                    generatorWrappers.add(wrapper);
                    wrappersById.put(generator.getUniqueId(), wrapper);
                }

                // AlignmentViewer
                if(context.getTotalSequenceCount(false) <= maxAlignment && context.showsAlignmentGenerators() && DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(alignmentDocuments))) {
                    // Alignment wrapper: a single slot that generates for the whole alignment at
                    // once.
                    GeneratorWrapper wrapper = new GeneratorWrapper(generator, context.getSequenceCount(), true);
                    generatorWrappers.add(wrapper);
                    wrappersById.put(generator.getUniqueId(), wrapper);
                }
            }
        }

        // Orders wrappers by main menu position and then by action name, which is also the order
        // getGenerators reports.
        GeneralUtilities.sort(generatorWrappers, new Comparator<GeneratorWrapper>() {
            private int compareWrappers(GeneratorWrapper o1, GeneratorWrapper o2) {
                // signum reduces the position difference to -1, 0 or 1; for example, positions 5
                // and 2 give 1, so the first wrapper sorts after the second.
                int order = (int)Math.signum(o1.generator.getActionOptions().getMainMenuPosition() - o2.generator.getActionOptions().getMainMenuPosition());
                if(order != 0) {
                    return order;
                }
                return o1.generator.getActionOptions().getName().compareTo(o2.generator.getActionOptions().getName());
            }

            public int compare(GeneratorWrapper o1, GeneratorWrapper o2) {
                return compareWrappers(o1, o2);
            }
        });

        // Rebuilt from the sorted wrappers so that generator order matches wrapper order.
        for (GeneratorWrapper generatorWrapper : generatorWrappers) {
            generators.add(generatorWrapper.generator);
        }

        // Starts the first generation for all rows as soon as the wrappers exist.
        refresh();
    }

    /**
     * Returns a copy so callers cannot change the internal list.
     */
    public List<SequenceAnnotationGenerator> getGenerators() {
        return new ArrayList<SequenceAnnotationGenerator>(generators);
    }

    public void refresh() {
        // Starts at the first row index; per-sequence wrappers treat -1 there as 0.
        generateRange(context.getFirstRowIndex(), context.getSequenceCount()-1);
    }

    /**
     * Each wrapper decides for itself: alignment wrappers ignore the range and reschedule their
     * single slot.
     */
    public void generateRange(int start, int end) {
        for (GeneratorWrapper generator : generatorWrappers) {
            generator.generateRange(start, end);
        }
    }

    /**
     * Regenerates dirty slots of applied generators and cancels work for generators that are not
     * applied.
     */
    public void reapplyAll() {
        for (GeneratorWrapper generatorWrapper : generatorWrappers) {
            generatorWrapper.reapplyIfNeeded();
        }
    }

    /**
     * Alignment wrappers ignore count, move and reorder changes because their single slot covers
     * every row.
     */
    public void setSequenceCount(int count) {
        for (GeneratorWrapper generator : generatorWrappers) {
            generator.setSequenceCount(count);
        }
    }

    /**
     * Keeps each per-sequence slot, with its dirty state and running task, attached to the row it
     * belongs to after rows are moved.
     */
    public void moveSlots(int movedIndex, int count, int toIndex) {
        for (GeneratorWrapper generator : generatorWrappers) {
            generator.moveSlots(movedIndex, count, toIndex);
        }
    }

    public void reorderSlots(int[] newOrder) {
        for (GeneratorWrapper generator : generatorWrappers) {
            generator.reorderSlots(newOrder);
        }
    }

    /**
     * Matches by identity. A generator with two wrappers resolves to whichever comes first in
     * sorted order; an unknown generator raises IllegalArgumentException.
     */
    private GeneratorWrapper wrapperFor(SequenceAnnotationGenerator generator) {
        for (GeneratorWrapper wrapper : generatorWrappers) {
            if(wrapper.generator == generator) {
                return wrapper;
            }
        }
        throw new IllegalArgumentException("generator=" + generator.getUniqueId()+" is not valid");
    }

    public void setProgressCallback(SequenceAnnotationGenerator generator, ProgressCallback progressCallback) {
        wrapperFor(generator).setProgressCallback(progressCallback);
    }

    /**
     * Holds the panel that wraps the generator's options and buttons, or only an error label if
     * getOptions failed.
     */
    public Options getPanelOptions(SequenceAnnotationGenerator generator) {
        return wrapperFor(generator).panelOptions;
    }

    public Options getOptions(SequenceAnnotationGenerator generator) {
        // Null when getOptions threw a DocumentOperationException.
        return wrapperFor(generator).options;
    }

    public GButton getDeleteButton(SequenceAnnotationGenerator generator) {
        return wrapperFor(generator).deleteButton;
    }

    public boolean isGenerating(SequenceAnnotationGenerator generator) {
        // True while any slot holds a handle that has not been canceled.
        return wrapperFor(generator).isGenerating();
    }

    final void notifyChanged() {
        // The generators panel can still be null, so the update is skipped then.
        if(context.generatorsPanel != null) {
            context.generatorsPanel.update();
        }
    }

    /**
     * Receives progress from the latest generation request of the wrapper it is registered on;
     * both methods are called from the ProgressMonitor.
     */
    public interface ProgressCallback {
        public void setProgress(double anInt);
        public void setIndeterminate();
    }

    /**
     * Returns null for an unknown id instead of failing.
     */
    public SequenceAnnotationGenerator getGenerator(String uniqueId) {
        GeneratorWrapper wrapper = wrappersById.get(uniqueId);
        if(wrapper != null) {
            return wrapper.generator;
        }
        return null;
    }

    public void storeGenerated(SequenceAnnotationGenerator generator) {
        // Applies every generated annotation unless a selected annotation came from this
        // generator, in which case the call below switches to the selection.
        storeGenerated(generator.getUniqueId(), false);
    }

    public void storeGenerated(String uniqueId, boolean atSelection) {
        // Returns without applying if the rows cannot be modified. The third argument is true for
        // every generator except the restriction-site one.
        if(!context.annotationEditor.canModify(0, context.getSequenceCount(), !uniqueId.equals("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator"))) {
            return;
        }
        List<List<SequenceAnnotation>> annotations = new ArrayList<List<SequenceAnnotation>>();

        // Any selected annotation that came from this generator forces selection-only applying,
        // even when the caller passed false.
        List<SequenceAnnotationWrapper> selectedAnnotations = context.selection.getSelectedAnnotations();
        for (SequenceAnnotationWrapper selectedAnnotation : selectedAnnotations) {
           if(uniqueId.equals(selectedAnnotation.getGeneratorId())) {
               atSelection = true;
           }
        }

        boolean same = true;
        // The loop starts at -1 (the consensus), so list 0 is the consensus and list i+1 belongs
        // to row i; for example, 3 sequences give 4 lists. same stays true only while every
        // index's selected subset is as large as its full generated set.
        for(int i=-1; i < context.getSequenceCount(); i++) {
            List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
            List<SequenceAnnotation> addedAnnotations = context.annotationStore.getGeneratedAnnotations(i, uniqueId, atSelection);
            List<SequenceAnnotation> allGenerated = context.annotationStore.getGeneratedAnnotations(i, uniqueId, false);
            for(SequenceAnnotation annotation : addedAnnotations) {
                // Copies each annotation, so the applied annotations are separate objects from the
                // store's live generated ones.
                newAnnotations.add(new SequenceAnnotation(annotation));
            }
            annotations.add(newAnnotations);
            if(same && allGenerated.size() != addedAnnotations.size()) {
                same = false;
            }
        }

        // Treated as a single-selection apply only when applying at the selection, exactly one
        // annotation is selected overall, and that selection is smaller than the generated set for
        // at least one index.
        boolean singleSelection = atSelection && selectedAnnotations.size() == 1 && !same;
        context.annotationEditor.applyGeneratedAnnotations(annotations, uniqueId, singleSelection);
    }

    /**
     * Applied means checked in either the sequence or the alignment generator list.
     */
    public boolean isApplied(String uniqueId) {
        return context.generatorsPanel.sequenceGenerators.isApplied(uniqueId) ||
            (context.generatorsPanel.alignmentGenerators.isApplied(uniqueId));
    }

    /** A wrapper around each SequenceAnnotationGenerator that does progress reporting and generates for one sequences */
    class GeneratorWrapper {
        /**
         * The generator this wrapper drives; wrapperFor compares against it by identity.
         */
        final SequenceAnnotationGenerator generator;
        /** Progress of the latest generation request */
        private ProgressHandle progress = null;
        /**
         * The generator's own options, restored from preferences and listened to for changes. Null
         * after a failed getOptions.
         */
        Options options;
        /**
         * Container shown in the generators panel: options plus a centred button row.
         */
        private Options panelOptions;
        private GButton deleteButton;
        /**
         * Slot i serves row i, or slot 0 serves everything when single. The list is empty if
         * generation was suspended at construction, which is why slot users check suspension
         * first.
         */
        private List<GeneratorSlot> slots;
        /**
         * Number of rows currently in use. After shrinking, the list can hold more slots than
         * this, and the extra slots are ignored.
         */
        private int sequenceCount;
        /**
         * Once set, generate returns at once, so a generator whose options failed never runs.
         */
        private boolean optionsFailed = false;
        /**
         * Set false when the delayed clear removes old annotations and true when a result is
         * applied.
         */
        boolean enabled = false;
        boolean single = false; // indicates whether we are generating one set of annotations for all sequences
        private ProgressCallback progressCallback;
        /**
         * True while generated options are written back, so the options listener does not start
         * another generation.
         */
        boolean updatingAnnotations = false;

        /**
         * When generation is suspended no slots are created, but sequenceCount is still recorded
         * and options are still built.
         */
        private GeneratorWrapper(SequenceAnnotationGenerator generator, int sequenceCount, boolean single) {
            this.single = single;
            this.generator = generator;
            slots = new ArrayList<GeneratorSlot>(sequenceCount);
            if(!context.isGenerationSuspended()) {
                if(single) {
                    slots.add(new GeneratorSlot(0));
                }
                else {
                    for(int i=0; i<sequenceCount; i++) {
                        slots.add(new GeneratorSlot(i));
                    }
                }
            }
            this.sequenceCount = sequenceCount;

            createOptions();
        }

        private boolean isApplied() {
            return (context.generatorsPanel.sequenceGenerators.isApplied(generator.getUniqueId())) ||
            (context.generatorsPanel.alignmentGenerators.isApplied(generator.getUniqueId()));
        }

        public void createOptions() {
            try {
                long start = DebugLog.now();
                // add returns true only the first time an id is seen across all managers, so the
                // first getOptions call may take 250 ms before being logged as slow; later calls
                // are allowed 50 ms.
                int marginOfError = activeGeneratorIds.add(generator.getUniqueId()) ? 250 : 50; // the first call for a generator is allowed longer
                // Alignment wrappers get the alignment document and per-sequence wrappers get the
                // sequence document.
                options = generator.getOptions(
                        single ? alignmentDocuments : documents,
                        null, true
                );
                DebugLog.logIfSlow(start, marginOfError, "for SequenceViewer to call getOptions on "+ generator.getNameInSequenceViewer());
                // A generator may return null options; an empty placeholder is used so that
                // listeners and panels can still be attached.
                if(options == null) {
                    options = new Options(RealTimeAnnotationManager.class, "dummyOptions");
                }

                String xmlOptions = null;

                // The shared restriction-site options are disabled before preferences are
                // restored.
                disableSharedOptions();

                options.restorePreferences(xmlOptions, false);
                List<Options.Option> optionList = this.options.getOptions();
                // Selection grab options are always shown. Unless restriction-site limits apply,
                // each is also wired to fill from the current selection and is enabled only while
                // a selection exists.
                for (Options.Option option : optionList) {
                    if (option instanceof SequenceAnnotationGenerator.SelectionGrabOption) {
                        final SequenceAnnotationGenerator.SelectionGrabOption grabOption = ((SequenceAnnotationGenerator.SelectionGrabOption)option);
                        grabOption.setVisible(true);
                        if(!usesRestrictionSiteLimits()) {
                           grabOption.addActionListener(new ActionListener() {
                               public void actionPerformed(ActionEvent e) {
                                   grabOption.setValue(new Interval(1, 1)); // resets the value before setting the current selection
                                   grabOption.setValue(context.selection.getSelectedInterval());
                               }
                           });
                           // The enabled state follows the selection from now on; the next
                           // statement sets the state for the current selection.
                           context.selection.addChangeListener(new SimpleListener() {
                               public void objectChanged() {
                                   grabOption.setEnabled(context.selection.hasSelection());
                               }
                           });
                           grabOption.setEnabled(context.selection.hasSelection());
                        }
                    }
                }

                // Any option change regenerates every row of this wrapper, except while a
                // generation run is writing updated options back.
                this.options.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        if(updatingAnnotations) {
                            return;
                        }
                        generateRange(context.getFirstRowIndex(), context.getSequenceCount()-1);
                    }
                });
                this.options.setInScrollPane(false);
                // The delete button is made before the panel so it exists even if building the
                // panel fails.
                createDeleteButton();

                // Indents the options panel by 15 pixels on the left and 3 at the bottom.
                panelOptions = new Options(generator.getClass()) {
                    @Override
                    protected JPanel createPanel() {
                        JPanel panel = super.createPanel();
                        panel.setBorder(new EmptyBorder(0, 15, 3, 0));
                        return panel;
                    }
                };
                panelOptions.setInScrollPane(false);
                // The generator's options go in as child options, followed by one horizontal row:
                // spacer, Apply, Restore Defaults or Advanced, spacer. The two fill spacers centre
                // the buttons.
                panelOptions.addChildOptions(generator.getUniqueId(), null, null, options);
                panelOptions.beginAlignHorizontally(null, false);
                Options.LabelOption spacer = panelOptions.addLabel("");
                spacer.setFillHorizontalSpace(true);
                Options.ComponentCreator applyCreator = new Options.ComponentCreator() {
                    public JComponent create() {
                        return createApplyButton();
                    }
                };
                panelOptions.addCustomComponent(applyCreator);
                Options.ComponentCreator restoreOrAdvanced = new Options.ComponentCreator() {
                    public JComponent create() {
                        // Generators with advanced options get a button that opens a dialog;
                        // otherwise a Restore Defaults button is shown, wrapped in a BorderLayout
                        // panel.
                        GButton button = options.hasAdvancedOptions() ? createAdvancedButton() : createRestoreDefaultsButton();
                        if(options.hasAdvancedOptions()) {
                            return button;
                        }
                        JPanel panel = new JPanel(new BorderLayout());
                        panel.add(button, BorderLayout.CENTER);

                        return panel;
                    }
                };
                panelOptions.addCustomComponent(restoreOrAdvanced);
                spacer = panelOptions.addLabel("");
                spacer.setFillHorizontalSpace(true);
                panelOptions.endAlignHorizontally();
            } catch (DocumentOperationException e) {
                // Failure path: generation is blocked, the panel shows only the exception message,
                // and options are dropped. The delete button is still created because
                // updateDeleteButtons visits every wrapper.
                optionsFailed = true;
                panelOptions = new Options(RealTimeAnnotationManager.class);
                panelOptions.addLabel(e.getMessage());
                options = null;
                createDeleteButton();
            }
        }

        /**
         * In multi-sequence restriction-site mode, the three range options are disabled; the
         * assertion expects exactly those three to be present.
         */
        private void disableSharedOptions() {
            if(usesRestrictionSiteLimits()) {
                int found = 0;
                for (Options.Option option : options.getOptions()) {
                    if(option.getName().equals("targetRegionType") ||
                        option.getName().equals("excluded") ||
                        option.getName().equals("grabExcludeRangeOption")) {
                        option.setEnabled(false);
                        found++;
                    }
                }
                assert found == 3;
            }
        }

        private boolean usesRestrictionSiteLimits() {
            // True only when more than one sequence is shown and the generator is the
            // restriction-site one.
            return context.getSequenceCount() > 1 && generator.getUniqueId().equals("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator");
        }

        /**
         * The button's enabled state tracks canRestoreDefaults through an options listener and is
         * also set once at creation.
         */
        private GButton createRestoreDefaultsButton() {
            final GButton restoreButton = new GButton("Restore Defaults", true);
            restoreButton.addActionListener(new ActionListener() {
                public void actionPerformed(@SuppressWarnings({"UnusedDeclaration"}) ActionEvent e) {
                    options.restoreDefaults();
                }
            });
            options.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    restoreButton.setEnabled(options.canRestoreDefaults());
                }
            });
            restoreButton.setEnabled(options.canRestoreDefaults());
            return restoreButton;
        }

        private GButton createAdvancedButton() {
            // Labelled Advanced... when basic options exist alongside the advanced ones, otherwise
            // Options...
            GButton button = new GButton(options.hasBasicOptions() ? "Advanced..." : "Options...", true);

            button.addActionListener(new ActionListener() {
                public void actionPerformed(@SuppressWarnings({"UnusedDeclaration"}) ActionEvent e) {
                    // A single Done action serves as both the default and the cancel action of a
                    // modal options dialog; a Restore Defaults button sits in the extra panel.
                    final Dialogs.DialogAction p = new DoneAction(this, "Done");

                    final GButton restoreButton = new GButton(new AbstractAction("Restore Defaults") {
                        public void actionPerformed(@SuppressWarnings({"UnusedDeclaration"}) ActionEvent e) {
                            options.restoreDefaults();
                        }
                    });
                    options.addChangeListener(new SimpleListener() {
                        public void objectChanged() {
                            restoreButton.setEnabled(options.canRestoreDefaults());
                        }
                    });
                    restoreButton.setEnabled(options.canRestoreDefaults());

                    // For example, a generator named X with basic options gets the title "X
                    // Advanced Options", and without them "X Options".
                    String name = generator.getNameInSequenceViewer() + (options.hasBasicOptions() ? " Advanced" : "") + " Options";
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[] {p}, name, context.getDialogOwner(), Dialogs.DialogIcon.NO_ICON);
                    dialogOptions.setMaxHeight(1024);
                    dialogOptions.setMaxWidth(1400);
                    dialogOptions.setCancelButton(p);
                    GPanel panel = new GPanel();
                    panel.add(restoreButton);
                    dialogOptions.setAllowAsOwnerOfOtherDialogs(true);
                    Dialogs.showDialog(dialogOptions, options.getAdvancedPanel(), panel);
                }
            });
            return button;
        }

        private GButton createApplyButton() {
            // Green bold Apply button. It hands the generator to generatorActions.apply and then
            // refreshes the view.
            GButton apply = new GButton("Apply");
            apply.setForeground(new Color(17, 98, 27));
            Font font = apply.getFont();
            apply.setFont(font.deriveFont(Font.BOLD));
            apply.setToolTipText("Records these generated annotations on the sequence. If any of them are selected, this just applies the selected annotations instead of all of them.");
            apply.addActionListener(new ActionListener() {
                public void actionPerformed(@SuppressWarnings({"UnusedDeclaration"}) ActionEvent e) {
                    context.generatorActions.apply(generator);
                    context.refreshView();
                }
            });

            return apply;
        }

        private void createDeleteButton() {
            // Deletes stored annotations of every type in the generator's annotation group.
            deleteButton = new GButton("Delete Applied", true);
            deleteButton.addActionListener(new ActionListener() {
                public void actionPerformed(@SuppressWarnings({"UnusedDeclaration"}) ActionEvent e) {
                    for (String type : generator.getGeneratedAnnotationGroup().getAnnotationTypes()) {
                        context.annotationEditor.deleteAnnotationsOfType(type, false);
                    }
                }
            });
            updateDeleteButton();
            deleteButton.setIcon(IconUtilities.getIcons("delete16.png", "delete24.png", "delete32.png").getIcon16());
            deleteButton.setToolTipText("Clear all applied annotations of the type(s) generated by this analysis so that new ones can be added");
        }

        public void updateDeleteButton() {
            boolean visible = false;
            SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
            if(group != null) {
                for(String type : group.getAnnotationTypes()) {
                    // Visible when, for some type, the store holds more annotations than this
                    // generator's live output accounts for. For example, 5 in total with 3
                    // generated leaves 2 from elsewhere, so the button shows.
                    if(context.annotationStore.getTypeCounts(type).total > context.annotationStore.getGeneratedTypeCounts(type).countFor(generator.getUniqueId())) {
                        visible = true;
                        break;
                    }
                }
            }

            deleteButton.setVisible(visible);
        }

        /** cancels generation that is running in any slot and returns whether any slot was running */
        public boolean cancelRunningSlots() {
            // When suspended there may be no slots, so nothing is reported as running.
            if(context.isGenerationSuspended()) {
                return false;
            }

            boolean stillRunning = false;
            // Only the first sequenceCount slots are visited, so slots kept after a shrink are
            // skipped.
            for(int i=0; i<(single ? 1 : sequenceCount); i++) {
                if(slots.get(i).cancelRunning()) {
                    stillRunning = true;
                }
            }
            return stillRunning;
        }

        /** generates annotations for an entire range */
        public void generateRange(int start, int end) {
            if(context.isGenerationSuspended()) {
                return;
            }

            // A fresh monitor becomes the latest progress; earlier requests keep their own
            // handles.
            progress = new ProgressMonitor();
            if(single) {
                slots.get(0).schedule(progress);
            }
            else {
                // -1 (the consensus row) is mapped to row 0, since per-sequence slots start at 0.
                if (start == -1) start = 0;
                // With start 0 and end 4, five handles are made and slots 0 to 4 get handles 0 to
                // 4.
                List<ProgressHandle> handles = ProgressHandle.split(progress, (end + start)+1);
                for (int i=start; i<=end; i++) {
                    if(i != -1) {
                        slots.get(i).schedule(handles.get(i - start));
                    }
                }
            }
        }

        public void setSequenceCount(int newCount) {
            if(single) {
                return;
            }

            // Shrinking cancels scheduled and running work for the removed rows but keeps their
            // slot objects. Growing adds slots only beyond the list size, so going from 5 rows to
            // 3 and then to 6 reuses slots 3 and 4 and adds slot 5.
            if(newCount < sequenceCount) {
                for(int i=newCount; i<sequenceCount; i++) {
                    slots.get(i).cancelPending();
                }
            }
            this.sequenceCount = newCount;
            for(int i=slots.size(); i<newCount; i++) {
                slots.add(new GeneratorSlot(i));
            }
        }

        public void moveSlots(int movedIndex, int count, int toIndex) {
            if(single) {
                return;
            }

            // After the list changes, renumbering makes each slot's index match its new position
            // again, which the load and apply steps rely on.
            ListUtilities.move(slots, movedIndex, count, toIndex);
            renumberSlots();
        }

        public void reorderSlots(int[] newOrder) {
            if(single) {
                return;
            }

            GeneralUtilities.reorder(slots, newOrder);
            renumberSlots();
        }

        private void renumberSlots() {
            for(int i=0; i<slots.size(); i++) {
                slots.get(i).index = i;
            }
        }

        public boolean isGenerating() {
            if(context.isGenerationSuspended()) {
                return false;
            }
            // A slot counts as generating while its task handle is set and not canceled.
            int slotCount = (single ? 1 : sequenceCount);
            for(int i=0; i<slotCount; i++) {
                GeneratorSlot slot = slots.get(i);
                if(slot.task != null && !slot.task.isCanceled()) {
                    return true;
                }
            }
            return false;
        }

        public boolean isProOnly() {
            return generator.getActionOptions().isProOnly();
        }

        /**
         * For an applied generator, only dirty slots are scheduled, all sharing one split
         * progress. For an unapplied one, running work is cancelled. The panel is notified when
         * the generator is applied with at least one slot, or when something was running.
         */
        public void reapplyIfNeeded() {
            if(context.isGenerationSuspended()) {
                return;
            }

            boolean anyApplied = false;
            if(isApplied()) {
                int slotCount = (single ? 1 : sequenceCount);
                progress = new ProgressMonitor();
                List<ProgressHandle> handles = ProgressHandle.split(progress, slotCount);
                for(int i=0; i<slotCount; i++) {
                    GeneratorSlot slot = slots.get(i);
                    if(slot.dirty) {
                        slot.schedule(handles.get(i));
                    }
                    anyApplied = true;
                }
            }
            else {
                anyApplied = cancelRunningSlots();
            }

            if(anyApplied) notifyChanged();
        }

        public void setProgressCallback(ProgressCallback progressCallback) {
            this.progressCallback = progressCallback;
        }

        /**
         * Only marks the slot; regeneration happens on the next reapplyIfNeeded. For per-sequence
         * wrappers the index must be a valid slot index.
         */
        public void markDirty(int changedSequenceIndex) {
            if(context.isGenerationSuspended()) {
                return;
            }

            if(single) {
                slots.get(0).dirty = true;
            }
            else {
                slots.get(changedSequenceIndex).dirty = true;
            }
        }

        /** An implementation of {@link ProgressHandle} that forwards progress to the progress callback
         *  and can be cancelled */
        class ProgressMonitor extends ProgressHandle {
            private boolean cancelled = false;

            public ProgressMonitor() {
                setIndeterminateProgress();
            }

            @Override
            void markCanceled() {
                cancelled = true;
            }

            protected void _setProgress(double value) {
                if(progressCallback != null) {
                    progressCallback.setProgress(value);
                }
            }

            protected void _setIndeterminateProgress() {
                if(progressCallback != null) {
                    progressCallback.setIndeterminate();
                }
            }

            protected void _setMessage(String message) {
            }

            @Override
            public boolean isCanceled() {
                return cancelled;
            }

        }

        /**
         * Generates annotations for one sequence, or for the whole alignment when the generator is single,
         * and regenerates them when asked to.
         */
        class GeneratorSlot {
            /**
             * Row this slot generates for; renumberSlots updates it after moves and reorders.
             */
            int index;
            /**
             * Handle of the generation in flight, or null when idle; cancelRunning and the result
             * step clear it.
             */
            ProgressHandle task;
            /**
             * Remembers that the last run failed, so the status bar message is cleared after the
             * next successful run.
             */
            boolean hasError = false;
            /**
             * Set when the slot needs regenerating: the generator was not applied, a run was
             * cancelled, or markDirty was called.
             */
            boolean dirty = false;
            /**
             * Handle used by the next scheduled run. Each schedule call overwrites it, so only the
             * latest request's handle is used.
             */
            private ProgressHandle pending;
            /**
             * One Runnable per slot, so later schedule calls refer to this same task.
             */
            private Runnable scheduledTask = new Runnable() {
                public void run() {
                    generate(pending);
                }
            };

            private GeneratorSlot(int index) {
                this.index = index;
            }

            /** schedules generation after a short delay, replacing any generation already scheduled */
            public void schedule(ProgressHandle handle) {
                pending = handle;
                // Waits 50 ms, so bursts of requests such as typing collapse into one generation.
                context.scheduler.schedule(scheduledTask, 50L, true);
            }

            /** generates annotations for an individual slot */
            private void generate(final ProgressHandle handle) {
                Utils.assertEventThread();
                // Clears any earlier error status for this generator before starting.
                context.generatorsPanel.sequenceGenerators.setStatus(generator, "");

                if(optionsFailed) {
                    return;
                }

                final String generatorId = generator.getUniqueId();
                // The previous run is cancelled before a new one starts, so at most one handle per
                // slot is live.
                cancelRunning();

                // Delayed clear: removes this generator's old annotations, across all rows from
                // the first row index for alignment wrappers and for this slot's row. It does
                // nothing if the request was cancelled or the viewer closed.
                final Runnable doneRunnable = new Runnable() {
                    public void run() {
                        notifyChanged();
                        if(handle.isCanceled() || context.isClosed()) {
                            return;
                        }
                        enabled = false;

                        boolean changed = false;
                        if(single) {
                            for(int i = context.getFirstRowIndex(); i<context.getSequenceCount(); i++) {
                                if(context.annotationStore.removeGeneratedAnnotations(i, generatorId, !changed, null)) {
                                    changed = true;
                                }
                            }
                            if(changed) {
                                context.annotationStore.fireAnnotationsChanged();
                            }
                        }

                        changed = context.annotationStore.removeGeneratedAnnotations(index, generatorId, true, null);
                        if(changed) {
                            context.annotationStore.fireAnnotationsChanged();
                        }
                    }
                };

                if(!isApplied()) {
                    // Not applied means no generation runs: old output is removed at once.
                    doneRunnable.run(); // removes existing generated annotations; marked dirty so they are regenerated once applied
                    dirty = true;
                    return;
                }

                dirty = false;
                task = handle;
                context.scheduler.schedule(doneRunnable, 500L, false); // the old annotations are cleared if generation takes longer than half a second

                // the document is read on the EDT, generation runs on the executor and the results are applied on the EDT
                final Runnable generationTask = new Runnable() {
                    public void run() {
                        if(handle.isCanceled()) {
                            return;
                        }

                        // These carry what the event thread loads back to the worker thread.
                        final AtomicReference<AnnotatedPluginDocument> annotatedDocumentR = new AtomicReference<AnnotatedPluginDocument>();
                        final AtomicReference<PluginDocument> documentR = new AtomicReference<PluginDocument>();
                        final AtomicBoolean gapsRemoved = new AtomicBoolean(false);

                        Runnable loadOnEdt = new Runnable() {
                            public void run() {
                                if(handle.isCanceled()) {
                                    return;
                                }

                                if(single) {
                                    // Alignment wrappers generate on the edited alignment document
                                    // when there is one, otherwise on the first annotated
                                    // document.
                                    AnnotatedPluginDocument document = (context.editedAlignment.getDocument() != null) ? context.getEditedAlignmentDocument() : context.getAnnotatedDocument(0);
                                    annotatedDocumentR.set(document);
                                    return;
                                }

                                // The row no longer exists, so nothing is loaded and the worker
                                // stops when it finds no document.
                                if(index >= context.getSequenceCount()) {
                                    return;
                                }

                                // Rows with pending edits or changes, alignment rows, or an active
                                // editor use an in-memory copy. Alignment rows also have their
                                // gaps removed, and a flag records this so the annotations can be
                                // mapped back to gapped coordinates later.
                                if(context.annotationEditor.hasPendingChanges(index) || context.isSequenceModified(index) || context.isAlignment() || context.annotationEditor.isEditing()) {
                                    DefaultSequenceDocument sequenceAtIndex = context.getEditableSequence(index);
                                    if(context.isAlignment()) {
                                        sequenceAtIndex = (DefaultSequenceDocument)SequenceExtractionUtilities.removeGaps(sequenceAtIndex);
                                        gapsRemoved.set(true);
                                    }
                                    documentR.set(sequenceAtIndex);
                                }
                                else {
                                    AnnotatedPluginDocument document = context.getAnnotatedSequenceDocument(index, false, false);
                                    annotatedDocumentR.set(document);
                                }
                            }
                        };
                        Utils.invokeAndWait(loadOnEdt);
                        if(handle.isCanceled()) {
                            return;
                        }
                        AnnotatedPluginDocument document = annotatedDocumentR.get();
                        if(documentR.get() != null) {
                            // An in-memory copy takes precedence and is wrapped as an annotated
                            // document.
                            document = DocumentUtilities.createAnnotatedPluginDocument(documentR.get());
                        }

                        if(document == null) {
                            return;
                        }
                        if(handle.isCanceled()) {
                            return;
                        }

                        // at this point we have definitely loaded a document and we should definitely generate for it
                        List<SequenceAnnotation> annotations;
                        final AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[] {document};
                        // Loads the generator's options for this document on the event thread; a
                        // load failure leaves errorMessage set and skips generation.
                        final AnnotationOptionsTask optionsTask = new AnnotationOptionsTask(documents, generator, options);
                        Runnable loadRunnable = optionsTask.createLoadTask();
                        Utils.invokeAndWait(loadRunnable);
                        if(handle.isCanceled()) {
                            return;
                        }
                        String errorMessage = optionsTask.errorMessage;

                        List<List<SequenceAnnotation>> annotationResults;
                        if(errorMessage == null) {
                            try {
                                long startTime = DebugLog.now();
                                optionsTask.validateOptions();

                                PluginDocument databaseDocument = document.getDocument();
                                // The generator runs here on the worker thread; this is the slow
                                // step the 500 ms delayed clear is timed against.
                                List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generatorResultList = (List<SequenceAnnotationGenerator.AnnotationGeneratorResult>) new AnnotationGeneratorCall(this, documents, optionsTask).generate();

                                if(handle.isCanceled()) {
                                    return;
                                }
                                // A null result and the count checks below throw exceptions that
                                // the DocumentOperationException catch does not handle, so such a
                                // run posts no results.
                                if(generatorResultList == null) {
                                    throw new RuntimeException("Annotation generator " + generatorId + " returned null");
                                }
                                // This case is a DocumentOperationException, so it is caught below
                                // and shown as an error.
                                if(!context.isCurrentVersion()) {
                                    throw new DocumentOperationException("Can't generate annotations when viewing an old version of a document");
                                }
                                if(single) {
                                    // An alignment generator returns one result per sequence,
                                    // optionally plus one more for the consensus; for example, 4
                                    // sequences allow 4 or 5 results.
                                    if(generatorResultList.size() != context.getSequenceCount() && generatorResultList.size() != context.getSequenceCount()+1) {
                                        throw new IllegalStateException("Annotation generator " + generatorId + " returned results for " + generatorResultList.size() + " sequences but expected it to return " + context.getSequenceCount());
                                    }
                                }
                                else {
                                    // A per-sequence generator must return exactly one result for
                                    // its one document.
                                    if(generatorResultList.size() != 1) {
                                        throw new IllegalStateException("Annotation generator " + generatorId + " should only return a single result on a sequence, but it returned " + generatorResultList.size());
                                    }
                                }

                                // applies the updated options on the EDT without triggering another generation
                                Runnable addResults = new Runnable() {
                                    public void run() {
                                        updatingAnnotations = true;
                                        optionsTask.createApplyTask().run();
                                        updatingAnnotations = false;
                                    }
                                };
                                // Waits until the options have been written back on the event
                                // thread before building the results.
                                Utils.invokeAndWait(addResults);
                                DebugLog.logIfSlow(startTime, 500L, "Generate annotations for " + generator.getUniqueId());

                                annotationResults = new ArrayList<List<SequenceAnnotation>>(generatorResultList.size());
                                for(int gri=0; gri<generatorResultList.size(); gri++) {
                                    SequenceAnnotationGenerator.AnnotationGeneratorResult result = generatorResultList.get(gri);
                                    // Only added annotations and sequence tracks are supported;
                                    // any other kind of result ends the run with an exception.
                                    if(!result.getAnnotationsToRemove().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately deleting annotations from real-time annotation generators is not yet supported. Contact support@viewer-support.example if you would like to see it implemented.");
                                    }
                                    if(!result.getResidueAdjustments().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately adjusting residues from real-time annotation generators is not yet supported. Contact support@viewer-support.example if you would like to see it implemented.");
                                    }
                                    if(!result.getDocumentFieldsToSet().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately setting field values from real-time annotation generators is not yet supported. Contact support@viewer-support.example if you would like to see it implemented.");
                                    }
                                    if(!result.getDocumentFieldsToSet().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately setting notes values from real-time annotation generators is not yet supported. Contact support@viewer-support.example if you would like to see it implemented.");
                                    }
                                    if(!result.getGeneratedDocuments().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately generating documents from real-time annotation generators is not yet supported. Contact support@viewer-support.example if you would like to see it implemented.");
                                    }
                                    annotations = result.getAnnotationsToAdd(); // ones added by the generator
                                    // Track annotations are flattened into plain annotations. The
                                    // list is copied first so the generator's own list is not
                                    // changed.
                                    if(!result.getSequenceTracksToAdd().isEmpty()) {
                                        DebugLog.warn("real time generator tracks are converted to non-tracks because this hasn't been implemented yet");
                                        annotations = new ArrayList<SequenceAnnotation>(annotations);
                                        for(SequenceTrack track : result.getSequenceTracksToAdd()) {
                                            annotations.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                                        }
                                    }
                                    final List<SequenceAnnotation> generatedAnnotations; // ones already on the document
                                    if(single) {
                                        // Gaps are removed only on the per-sequence path, so an
                                        // alignment wrapper must never see the flag set.
                                        if(gapsRemoved.get()) {
                                            throw new IllegalStateException();
                                        }
                                        annotations = context.annotationConverter.convert(annotations);

                                        SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)databaseDocument;
                                        // The result whose index equals the sequence count is the
                                        // consensus; for example, with 4 sequences result 4 is
                                        // compared against the consensus annotations.
                                        if(gri == context.getSequenceCount()) {
                                            generatedAnnotations = alignmentDocument.getAnnotationsOnConsensus();
                                        }
                                        else {
                                            SequenceDocument sequenceDocument = alignmentDocument.getSequence(gri);
                                            generatedAnnotations = sequenceDocument.getSequenceAnnotations();
                                        }
                                    }
                                    else {
                                        SequenceDocument sequenceDocument = (SequenceDocument)databaseDocument;
                                        generatedAnnotations = sequenceDocument.getSequenceAnnotations();
                                    }

                                    // Drops results similar to annotations already stored on the
                                    // document, so applied ones are not shown twice.
                                    annotations = findNewAnnotations(annotations, generatedAnnotations);
                                    if(gapsRemoved.get()) {
                                        // Shifts positions from ungapped back to gapped
                                        // coordinates using this slot's row.
                                        annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(context.sequenceData.getGappedSequence(index), annotations);
                                    }
                                    annotationResults.add(annotations);
                                }
                            }
                            catch (DocumentOperationException e) {
                                // On failure every index gets an empty list: the count plus one
                                // (rows and consensus) for alignment wrappers, one otherwise.
                                // Applying these clears old generated annotations while the error
                                // is shown.
                                annotationResults = Collections.nCopies(single ? context.getSequenceCount() + 1 : 1, Collections.<SequenceAnnotation>emptyList());
                                errorMessage = errorMessage(e);
                            }
                        }
                        else {
                            // When options failed to load there are no results, so the store is
                            // left as it is and only the error is reported.
                            annotationResults = Collections.emptyList();
                        }

                        if(handle.isCanceled()) {
                            return;
                        }

                        final List<List<SequenceAnnotation>> finalResults = annotationResults;
                        final String finalError = errorMessage;
                        // Results are applied on the event thread, immediately or batched, and
                        // cancellation and closing are checked again there.
                        runWhenReady(new Runnable() {
                            public void run() {
                                if(handle.isCanceled() || context.isClosed()) {
                                    return;
                                }
                                assert handle == task;
                                task = null;
                                // Cancelling the delayed clear keeps a run that finished in time
                                // from wiping annotations that are about to be replaced.
                                context.scheduler.cancel(doneRunnable);

                                boolean changed = false;
                                for(int fri=0; fri<finalResults.size(); fri++) {
                                    List<SequenceAnnotation> annotations = finalResults.get(fri);
                                    int annotationIndex;
                                    if(single) {
                                        // Result index equal to the sequence count maps to -1, the
                                        // consensus; every other index is its row.
                                        annotationIndex = (fri == context.getSequenceCount() ? -1 : fri); // -1 is the consensus
                                    }
                                    else {
                                        annotationIndex = index;
                                    }
                                    List<SequenceAnnotation> existingAnnotations = context.annotationStore.getCurrentAnnotations(annotationIndex, generatorId);

                                    enabled = true;
                                    // Only indexes whose stored list differs are replaced.
                                    // beginChange is called once before the first change, and a
                                    // single change event is fired after the loop.
                                    if(!existingAnnotations.equals(annotations)) {
                                        if(!changed) {
                                            context.sequenceData.beginChange();
                                        }
                                        changed = true;
                                        context.annotationStore.removeGeneratedAnnotations(annotationIndex, generatorId, false, null);
                                        context.annotationStore.addGeneratedAnnotations(annotationIndex, annotations, generatorId);
                                    }
                                }
                                if(changed) {
                                    context.annotationStore.fireAnnotationsChanged();
                                }
                                notifyChanged();
                                // An error is shown in the status bar and the generator panel and
                                // remembered. The next clean run clears the status bar message
                                // only if the previous run had failed.
                                if(finalError != null) {
                                    context.statusBar.setMessage(generator.getNameInSequenceViewer() + ": " + finalError, true);
                                    context.generatorsPanel.sequenceGenerators.setStatus(generator, finalError);
                                    hasError = true;
                                }
                                else {
                                    if(hasError == true) {
                                        context.statusBar.setMessage("", true);
                                    }
                                    hasError = false;
                                }
                            }
                        });
                    }
                };
                // Once shut down, no new work is handed to the executor.
                if(!executor.isShutdown()) {
                    executor.execute(generationTask);
                }
            }

            private void cancelPending() {
                // Drops the scheduled run and cancels any running one.
                context.scheduler.cancel(scheduledTask);
                cancelRunning();
            }

            private boolean cancelRunning() {
                // Event thread only. Marks the live handle canceled, forgets it and marks the slot
                // dirty so it regenerates later. Returns whether a run was in flight.
                Utils.assertEventThread();
                if(task != null) {
                    task.markCanceled();
                    task = null;
                    dirty = true;
                    return true;
                }
                
                return false;
            }


        }

        /** Returns all annotations that do not collide with any of the old annotations*/
        private List<SequenceAnnotation> findNewAnnotations(List<SequenceAnnotation> newAnnotations, List<SequenceAnnotation> oldAnnotations) {
            // When the generator declares an annotation group, old annotations are first narrowed
            // to its types. Each new annotation is then compared with every old one using the
            // generator's own similarity test; for example, 3 new annotations of which 1 is
            // similar to an old one give 2. With no old annotations, every new one is kept.
            SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
            if(group != null) {
                oldAnnotations = filterByType(oldAnnotations, group.getAnnotationTypes());
            }

            List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation newAnnotation : newAnnotations) {
                boolean collision = false;
                for (SequenceAnnotation oldAnnotation : oldAnnotations) {
                    if(generator.isSimilarAnnotation(newAnnotation, oldAnnotation)) {
                        collision = true;
                        break;
                    }
                }
                if(!collision) {
                    result.add(newAnnotation);
                }
            }

            return result;
        }

    }
}
