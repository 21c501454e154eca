/*
 * Runs the viewer's real-time annotation generators and keeps their generated annotations in step
 * with the viewed sequences or alignment. The constructor builds one GeneratorWrapper per matching
 * generator: a per-sequence wrapper, an alignment wrapper, or both. Each wrapper owns one
 * SequenceSlot per sequence, or a single slot for an alignment, and an options panel. A run starts
 * from startGeneration, reapplyIfNeeded or an options change, which schedules each slot's
 * applyResult. applyResult then reads the document on the event thread, runs the generator on the
 * single-thread executor and posts filtered results back through runWhenReady into
 * viewer.annotationModel. Slots hold their current ProgressTask, and a newer run cancels an older
 * one through that task's cancelled flag.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.timing.TimingLogger;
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
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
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
 * Runs the sequence annotation generators that are shown in the sequence viewer and keeps the annotations
 * they generate up to date with the viewed sequences.
 *
 * @see SequenceAnnotationGenerator
 */
public class RealTimeAnnotationManager {

    /**
     * Package-private so the inner wrapper and slot classes, and other classes in the package, can
     * reach the viewer's models, scheduler and status bar.
     */
    final SequenceViewer viewer;

    /**
     * All wrappers, sorted by menu position then name once the constructor has run; the bulk
     * update methods iterate over this list.
     */
    private final List<GeneratorWrapper> wrappers;
    /**
     * Keyed by generator id, in insertion order. When a generator gets both a per-sequence and an
     * alignment wrapper, the second put keeps only the alignment one here, while the list holds
     * both.
     */
    private final Map<String, GeneratorWrapper> wrappersById;
    /**
     * Generators in the same order as wrappers after sorting; getGenerators hands out copies of
     * this list.
     */
    private final List<SequenceAnnotationGenerator> generators;
    /**
     * One-element array holding the resolved single document, passed as a document array to
     * getOptions and to selection-signature matching.
     */
    private final AnnotatedPluginDocument[] singleDocumentHolder = new AnnotatedPluginDocument[1];
    /**
     * One-element array for the resolved aligned document; its entry stays null when the viewer is
     * not showing an alignment.
     */
    private final AnnotatedPluginDocument[] alignmentDocumentHolder = new AnnotatedPluginDocument[1];

    /**
     * Single worker thread, so generation runs from every slot and wrapper execute one at a time,
     * in submission order.
     */
    private final ExecutorService executor;
    /**
     * Static and synchronized, so it is shared by every manager. Its only use is to tell whether a
     * generator's options are being built for the first time in this process.
     */
    private static Set<String> activeGeneratorIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Runnables waiting for pendingRunner. runWhenReady only adds to this list from the event
     * thread.
     */
    private List<Runnable> pendingTasks = new ArrayList<Runnable>();

    /**
     * Runs every queued task in arrival order and then empties the queue, so one scheduled firing
     * flushes all results that arrived since the last one.
     */
    private Runnable pendingRunner = new Runnable() {
        @Override
        public void run() {
            for (Runnable runnable : pendingTasks) {
                runnable.run();
            }
            pendingTasks.clear();
        }
    };

    /**
     * When non-null, the constructor uses this list instead of the installed generators. Being
     * static, it affects every manager created after it is set.
     */
    private static List<SequenceAnnotationGenerator> generatorOverride = null;

    /**
     * The id must belong to a registered wrapper; an unknown id makes the map lookup return null
     * and the assignment throw a NullPointerException.
     */
    public void setEnabled(String generatorId, boolean at) {
        // applyResult also changes this flag, clearing it before an update and setting it again
        // when results are stored.
        wrappersById.get(generatorId).enabled = at;
    }

    public void markDirty(String generatorId, int index) {
        // A null id marks the slot dirty in every wrapper. Otherwise only the named wrapper is
        // marked, and that id must be registered.
        if (generatorId == null)  {
            for (GeneratorWrapper wrapper : wrappersById.values()) {
                wrapper.markSlotDirty(index);
            }
        } else {
            wrappersById.get(generatorId).markSlotDirty(index);
        }
    }

    /**
     * @param generatorId the id of the generator whose enabled status you are interested in see {@link SequenceAnnotationGenerator#getUniqueId()}
     * @return Whether or not the Real Time Generator with the specified Id is enabled
     */
    public boolean isEnabled(String generatorId) {
        // Like setEnabled, this requires a registered id.
        return wrappersById.get(generatorId).enabled;
    }

    public void updateDeleteButtons() {
        // Shows or hides each wrapper's Delete Applied button depending on the current annotation
        // counts.
        for (GeneratorWrapper wrapper : wrappers) {
            wrapper.updateDeleteButton();
		}
    }

    /**
     * Receives progress from a wrapper's ChildProgressTask: either a fraction of completion or a
     * signal that progress cannot be measured.
     */
    public interface ProgressReporter {
        void reportProgress(double progress);
        void reportIndeterminate();
    }

    public void addProgressListener(SequenceAnnotationGenerator generator, ProgressReporter listener) {
        // findWrapper matches by object identity and throws IllegalArgumentException for a
        // generator this manager does not hold.
        GeneratorWrapper wrapper = findWrapper(generator);
        wrapper.setProgressListener(listener);
    }

    public void deleteAppliedAnnotations(String type) {
        // Only generators whose annotation group produces exactly this one type are affected.
        // Their progress and locked statuses are both cleared, so isApplied then reports false for
        // them.
        for (GeneratorWrapper wrapper : wrappers) {
			SequenceAnnotationGroup group = wrapper.generator.getGeneratedAnnotationGroup();
			if(group != null && group.getAnnotationTypes().size() == 1 && group.getAnnotationTypes().contains(type)) {
				viewer.generationState.progressStatus.setStatus(wrapper.generator.getUniqueId(), false);
				viewer.generationState.lockedStatus.setStatus(wrapper.generator.getUniqueId(), false);
			}
		}
    }

    public boolean hasAppliedAnnotations(String type) {
        // Uses the same single-type match as deleteAppliedAnnotations, but answers from the first
        // matching wrapper in sorted order and ignores any later ones.
        for (GeneratorWrapper wrapper : wrappers) {
			SequenceAnnotationGroup group = wrapper.generator.getGeneratedAnnotationGroup();
			if(group != null && group.getAnnotationTypes().size() == 1 && group.getAnnotationTypes().contains(type)) {
				return viewer.generationState.progressStatus.hasStatus(wrapper.generator.getUniqueId()) ||
						viewer.generationState.lockedStatus.hasStatus(wrapper.generator.getUniqueId());
			}
		}
		// False also when no generator produces exactly this one type.
		return false;
    }

    private void runWhenReady(final Runnable runnable) {
        // All the work below runs on the event thread, so pendingTasks and pendingRunner are only
        // changed there.
        Utils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                // With exactly one sequence the result is applied at once. Otherwise results are
                // batched so that many slots finishing close together cause fewer model refreshes.
                if(viewer.getSequenceCount() == 1) {
                    runnable.run();
                } else {
                    // The delay is twice the viewer's refresh delay but never under 50 ms; a
                    // refresh delay of 100 gives 200 ms, and one of 10 gives 50 ms.
                    pendingTasks.add(runnable);
                    // pending updates are run together once the scheduler fires
                    viewer.scheduler.schedule(pendingRunner, Math.max(50L, viewer.timer.getRefreshDelay() * 2L), true);
                }
            }
        });
    }

    /**
     * Creates an error message for the given exception, falling back to the generic
     * "Failed to generate annotations" when the exception has no message.
     * @param e The exception that was thrown to indicate failure
     * @return The message of e, or a generic message if it has none
     */
    static String getErrorMessage(DocumentOperationException e) {
        // An exception whose message is null or empty yields the generic text.
        String message = ErrorUtilities.getMessage(e);
        if (message == null || message.length() == 0) {
            return "Failed to generate annotations";
        }
        return message;
    }

    /**
     * Returns a new list including only those annotations that match one of the provided types
     *
     * @param annotations the source list, which will not be modified
     * @param types the types to include
     * @return a new list including the annotations whose type matches any of the provided types
     */
    private static List<SequenceAnnotation> filterByTypes(List<SequenceAnnotation> annotations, List<String> types) {
        // A new list is built, so the caller's list is left as it was. An empty types list yields
        // an empty result.
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
		for (SequenceAnnotation annotation : annotations) {
			if (types.contains(annotation.getType())) {
				result.add(annotation);
			}
		}
		return result;
    }

    /** Replaces the installed generators with the given ones. */
    static void setGeneratorsOverride(SequenceAnnotationGenerator... generatorsToUse) {
        // Arrays.asList wraps the varargs array, so later changes to that array show through in
        // the override list.
        generatorOverride = Arrays.asList(generatorsToUse);
    }

    /**
     * Shuts down the generation thread and cancels the pending generation tasks
     */
    public void shutdown() {
        // Stops new generation tasks from being accepted; applyResult checks isShutdown before it
        // submits.
        executor.shutdown();
        for (GeneratorWrapper wrapper : wrappers) {
            // hasGeneratedResults is called for its side effect: it cancels each slot's running
            // task and marks the slot idle, and its return value is ignored here.
            wrapper.hasGeneratedResults();
        }
    }

    /**
     * Holds all state for one generator in one mode, per-sequence or alignment: its options, its
     * panel and its slots.
     */
    class GeneratorWrapper {

        final SequenceAnnotationGenerator generator;
        /**
         * The parent task of the latest run. Its children go to the slots, and progress from them
         * reaches progressListener.
         */
        private ProgressTask task = null;
        /**
         * The generator's own options. They are null after getOptions has failed, and replaced by
         * dummy options when the generator returns none.
         */
        Options options;
        /**
         * Wraps options with the Apply and Restore Defaults or Advanced buttons for the viewer's
         * side panel; after a failure it shows only the error text.
         */
        private Options panelOptions;
        private GButton deleteButton;
        /**
         * One slot per sequence index, or a single slot for alignment wrappers. The list never
         * shrinks, even when sequenceCount drops.
         */
        private List<SequenceSlot> slots;
        /**
         * The number of slots in use. Loops use this count rather than slots.size(), so slots past
         * it stay dormant after a shrink.
         */
        private int sequenceCount;
        /**
         * Set when getOptions throws. Once set, applyResult returns early and this generator never
         * runs.
         */
        private boolean failed = false;
        boolean enabled = false;
        boolean alignment = false;
        /**
         * True only while the request's update runnable runs on the event thread. Option changes
         * made then do not start another generation.
         */
        boolean applying = false;
		private ProgressReporter progressListener;

		private GeneratorWrapper(SequenceAnnotationGenerator generator, int sequenceCount, boolean alignment) {
            this.alignment = alignment;
			this.generator = generator;
            this.slots = new ArrayList<SequenceSlot>(sequenceCount);
            // When the viewer is unavailable, no slots are created, and every slot-using method
            // checks the same condition before indexing into the list.
            if(!viewer.isUnavailable()) {
                // An alignment wrapper needs only slot 0, because one run on the alignment returns
                // results for every row.
                if(alignment) {
                    slots.add(new SequenceSlot(0));
                }
                else {
                    for (int i = 0; i < sequenceCount; i++) {
                        slots.add(new SequenceSlot(i));
                    }
                }
            }
            // rebuildOptions must run after alignment is set, since it uses that flag to choose
            // which document holder goes to getOptions.
            this.sequenceCount = sequenceCount;
			rebuildOptions();
		}

        /**
         * A generator counts as applied if it has either a progress status or a locked status.
         * Only applied generators actually run in applyResult.
         */
        private boolean isApplied() {
            return viewer.generationState.progressStatus.hasStatus(generator.getUniqueId()) ||
                    viewer.generationState.lockedStatus.hasStatus(generator.getUniqueId());
        }

		/**
		 * Builds the options and the panel in this order: get options, disable the shared options,
		 * restore preferences, wire the selection grab options and the change listener, then build
		 * the panel. A DocumentOperationException at any step switches the wrapper into its failed
		 * state.
		 */
		public void rebuildOptions() {
			try {
                long startTime = TimingLogger.start();
                // allow more time the first time options are created for a generator
                int factor = activeGeneratorIds.add(generator.getUniqueId()) ? 250 : 50;
                // The slow-call threshold factor is 250 the first time this generator's id is seen
                // in the process and 50 afterwards, so the first construction is allowed more time
                // before it is logged.
                this.options = generator.getOptions(alignment ? alignmentDocumentHolder : singleDocumentHolder, null, true);
                TimingLogger.logIfSlow(startTime, factor, "for SequenceViewer to call getOptions on " + generator.getNameInSequenceViewer());
                // Dummy options let the rest of this method and the panel work the same way for
                // generators that have no options.
                if (options == null) {
                    options = new Options(RealTimeAnnotationManager.class, "dummyOptions");
                }
				String filename = null;
				// Shared options are disabled before the stored preferences are restored.
				disableSharedOptions();
                // The filename passed here is always null.
                options.restorePreferences(filename, false);
				for (final Options.Option opt : options.getOptions()) {
					// Grab options are made visible. Their button and enabling are wired only when
					// the selection is not locked.
					if (opt instanceof SequenceAnnotationGenerator.SelectionGrabOption) {
						final SequenceAnnotationGenerator.SelectionGrabOption grabOption = (SequenceAnnotationGenerator.SelectionGrabOption) opt;
						grabOption.setVisible(true);
						// In locked mode the grab option is shown but gets no action, and its
						// enabled state is never synced with the selection.
						if (!isSelectionLocked()) {
							grabOption.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									// reset before grabbing the current selection
									grabOption.setValue(new Interval(1,1));
									grabOption.setValue(viewer.selection.getSelectionInterval());
								}
							});
							// Keeps the grab button enabled only while the viewer allows a
							// selection. The line below sets the initial state so it is right
							// before the first selection change.
							viewer.selection.addListener(new SimpleListener() {
								public void objectChanged() {
									grabOption.setEnabled(viewer.selection.isSelectionEnabled());
								}
							});
							grabOption.setEnabled(viewer.selection.isSelectionEnabled());
						}
					}
				}

                // Any change to an option regenerates from the selected sequence to the last one,
                // except for changes made while a result is being applied.
                options.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        if(applying) {
                            return;
                        }
                        startGeneration(viewer.getSelectedIndex(), viewer.getSequenceCount() - 1);
                    }
                });
				// These options are embedded inside panelOptions, so they get no scroll pane of
				// their own.
				options.setInScrollPane(false);
				// Created before panelOptions, so the Delete Applied button exists once the panel
				// can be shown.
				createDeleteButton();

                // An anonymous subclass, so that each generator's panel gets its indent and bottom
                // spacing.
                panelOptions = new Options(generator.getClass()) {
					@Override protected JPanel createPanel() {
						JPanel panel = super.createPanel();
						panel.setBorder(new EmptyBorder(0, 15, 3, 0)); // spacing around each generator's panel
						return panel;
					}
				};
                panelOptions.setInScrollPane(false);

				// The panel is laid out as the generator's options, then one horizontal row: a
				// stretching spacer, Apply, Restore Defaults or Advanced, and another spacer,
				// which centres the two buttons.
				panelOptions.addChildOptions(generator.getUniqueId(), null, null, options);
				panelOptions.beginAlignHorizontally(null, false);
				panelOptions.addLabel("").setFillHorizontalSpace(true);
                
				// Creators are used so that the buttons are built when the panel is built, not
				// when these options are assembled.
				Options.ComponentCreator applyButtonCreator = new Options.ComponentCreator() {
					public JComponent create() {
						return createApplyButton();
					}
				};
				panelOptions.addCustomComponent(applyButtonCreator);
				Options.ComponentCreator defaultsOrAdvancedButtonCreator = new Options.ComponentCreator() {
					public JComponent create() {
						// A generator with advanced options gets an Advanced button that opens a
						// dialog. Otherwise it gets an inline Restore Defaults button, placed in a
						// BorderLayout container.
						GButton button = options.hasAdvancedOptions() ? createAdvancedButton() : createDefaultsButton();
						if(options.hasAdvancedOptions()) {
							return button;
						}
						JPanel buttonContainer = new JPanel(new BorderLayout());
						buttonContainer.add(button, BorderLayout.CENTER);
						return buttonContainer;
					}
				};
				panelOptions.addCustomComponent(defaultsOrAdvancedButtonCreator);
				panelOptions.addLabel("").setFillHorizontalSpace(true);
                panelOptions.endAlignHorizontally();

            } catch(DocumentOperationException e) {
                // Marks the failure: panelOptions shows only the exception message, options
                // becomes null, and applyResult refuses to run this generator.
                failed = true;
                panelOptions = new Options(RealTimeAnnotationManager.class);
                panelOptions.addLabel(e.getMessage());
                options = null;
                // The Delete Applied button is still created, so getDeleteButton returns a button
                // even for a failed generator.
                createDeleteButton();
            }
        }

		private void disableSharedOptions() {
			// Only applies when isSelectionLocked is true; in that mode the three named options
			// are disabled so the user cannot edit them.
			if(isSelectionLocked()) {
				int count = 0;
				for (Options.Option o : options.getOptions()) {
					if(o.getName().equals("targetRegionType") || o.getName().equals("excluded") || o.getName().equals("grabExcludeRangeOption")) {
						o.setEnabled(false);
						count++;
					}
				}
				// The assertion expects all three names to be present. With assertions enabled, a
				// generator that lacks any of them fails here.
				assert (count == 3);
			}
		}

		private boolean isSelectionLocked() {
			// The selection is locked only for one hard-coded generator id, and only when the
			// viewer shows more than one sequence.
			return viewer.getSequenceCount() > 1 && generator.getUniqueId().equals("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator");
		}

		private GButton createDefaultsButton() {
			final GButton defaultsButton = new GButton("Restore Defaults", true);
			defaultsButton.addActionListener(new ActionListener() {
				// Restores the generator's default option values; the change listener below then
				// updates this button.
				public void actionPerformed(ActionEvent e) { options.restoreDefaults();
				}
			});
			// Disables the button when the options already hold their defaults, and re-checks this
			// after every option change.
			options.addChangeListener(new SimpleListener() {
				public void objectChanged() {
					defaultsButton.setEnabled(options.canRestoreDefaults());
				}
			});
			defaultsButton.setEnabled(options.canRestoreDefaults());

			return defaultsButton;
		}

		private GButton createAdvancedButton() {
			// The label is Advanced... when basic options are shown in the panel, and Options...
			// when every option lives in the dialog.
			GButton advancedButton = new GButton(options.hasBasicOptions() ? "Advanced..." : "Options...", true);
			advancedButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A fresh dialog, Done action and Restore Defaults button are built on each
					// click.
					Dialogs.DialogAction done = new DoneAction(this, "Done");
					final GButton defaultsButton = new GButton(new AbstractAction("Restore Defaults") {
						public void actionPerformed(ActionEvent e) {
							options.restoreDefaults();
						}
					});
					options.addChangeListener(new SimpleListener() {
						public void objectChanged() { defaultsButton.setEnabled(options.canRestoreDefaults()); }
					});
					defaultsButton.setEnabled(options.canRestoreDefaults());

					String title = generator.getNameInSequenceViewer() + (options.hasBasicOptions() ? " Advanced" : "") + " Options";
					// Done is the only action and also acts as cancel, so closing the dialog any
					// way keeps the option values as edited.
					Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{done}, title, viewer.getParentComponent(), Dialogs.DialogIcon.NO_ICON);
					dialogOptions.setMaxHeight(1024);
                    dialogOptions.setMaxWidth(1400);
					dialogOptions.setCancelButton(done);
					GPanel panel = new GPanel();
					panel.add(defaultsButton);
					Dialogs.showDialog(dialogOptions, options.getAdvancedPanel(), panel);
				}
			});
			return advancedButton;
		}

		private GButton createApplyButton() {
            GButton applyButton;
            // On macOS the button is marked with bold green text; on other systems it gets a tick
            // icon.
            if(SystemUtilities.isMac()) {
                applyButton = new GButton("Apply", true);
                applyButton.setForeground(new Color(0x11621B));
                applyButton.setFont(applyButton.getFont().deriveFont(Font.BOLD));
            } else {
			    applyButton = new GButton("Apply", true);
			    applyButton.setIcon(IconUtilities.getIcons("tick16.png", "tick24.png", "tick32.png", "tick48.png", "tick64.png").getIcon16());
            }
			applyButton.setToolTipText("Records these generated annotations on the sequence. If any of them are selected, this just applies the selected annotations instead of all of them.");
			applyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Hands the current generated annotations to the applier, then refreshes so
                    // the viewer shows them as applied.
                    viewer.annotationApplier.applyGenerated(generator);
                    viewer.refreshView();
                }
            });
			return applyButton;
		}
        /**
         * The button marks every type in the generator's annotation group as not applied. The
         * click handler reads getGeneratedAnnotationGroup without a null check.
         */
        private void createDeleteButton() {
            deleteButton = new GButton("Delete Applied", true);
            deleteButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    for (String type : generator.getGeneratedAnnotationGroup().getAnnotationTypes()) {
                        viewer.annotationSettings.setApplied(type, false);
                    }
                }
            });
            updateDeleteButton();
            deleteButton.setIcon(IconUtilities.getIcons("x16.png", "x24.png", "x32.png").getIcon16());
            deleteButton.setToolTipText("Clear all applied annotations of the type(s) generated by this analysis so that new ones can be added");
        }

		/**
		 * The button is shown when, for some type this generator produces, the model holds more
		 * annotations than the ones counted for this generator. For example, 7 of a type in total,
		 * 4 of them from this generator, means the button is shown.
		 */
		public void updateDeleteButton() {
			boolean deleteVisible = false;
			SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
			if(group != null) {
				for (String type : group.getAnnotationTypes()) {
					// A null annotation group leaves the button hidden.
					if (viewer.annotationModel.getSummary(type).count > viewer.annotationModel.getCounts(type).countFor(generator.getUniqueId())) {
						deleteVisible = true;
						break;
					}
				}
			}
			deleteButton.setVisible(deleteVisible);
		}

        /**
         * Despite its name, this cancels every active slot task. It returns true if at least one
         * slot had a task running; shutdown and reapplyIfNeeded rely on that cancelling.
         */
        public boolean hasGeneratedResults() {
            if (viewer.isUnavailable()) return false;
            boolean hasTasks = false;
            // Only the first sequenceCount slots are checked. Dormant slots left by a shrink are
            // not touched.
            for(int i=0; i<(alignment ? 1 : sequenceCount); i++) {
                if(slots.get(i).cancelTask()) {
                    hasTasks = true;
                }
            }
            return hasTasks;
        }

        /**
         * Each call replaces task with a new parent and gives each slot in the range a child task.
         * A slot's earlier run is cancelled when its new applyResult calls cancelTask.
         */
        public void startGeneration(int from, int to) {
            if (viewer.isUnavailable()) return;
            task = new ChildProgressTask();

            if(alignment) {
                slots.get(0).scheduleResult(task);
            }
            else {
                // A from of -1 is treated as 0, so the range then starts at the first sequence.
                if(from == -1) {
                    from = 0;
                }
                // Trace with from 0 and to 2: the split gives three children, and slots 0, 1 and 2
                // receive children 0, 1 and 2.
                List<ProgressTask> childTasks = ProgressTask.split(task, (to+from)+1);
                for (int i = from; i <= to; i++) {
                    if(i != -1) {
                        slots.get(i).scheduleResult(childTasks.get(i-from));
                    }
                }
            }
        }

        /**
         * Alignment wrappers keep their single slot whatever the row count is.
         */
        public void resizeSlots(int sequenceCount) {
            if(alignment) {
                return;
            }
            // On a shrink from 5 to 3, slots 3 and 4 are unscheduled and their tasks cancelled,
            // but they stay in the list.
            if(sequenceCount < this.sequenceCount) {
                for (int i = sequenceCount; i < this.sequenceCount; i++) {
                    slots.get(i).unschedule();
                }
            }
            this.sequenceCount = sequenceCount;
            // New slots are only appended past the list's current size. Growing from 3 back to 6
            // reuses slots 3 and 4 and adds only slot 5.
            for (int i = slots.size(); i < sequenceCount; i++) {
                slots.add(new SequenceSlot(i));
            }
        }

        /**
         * Slots move with their sequences, so each slot's pending work stays attached to the same
         * sequence.
         */
        public void moveSlots(int index, int newIndex, int length) {
            if(alignment) return;
            ListUtilities.move(slots, index, newIndex, length);
            reindexSlots();
        }

        public void reorderSlots(int[] indices) {
            if(alignment) return;
            // After the reorder, a slot's index field no longer matches its position until
            // reindexSlots runs.
            GeneralUtilities.reorder(slots, indices);
            reindexSlots();
        }

        /**
         * Generation reads index to pick which sequence to fetch and where results go, so it must
         * equal the slot's list position.
         */
        private void reindexSlots() {
            for(int i=0; i<slots.size(); i++) {
                slots.get(i).index = i;
            }
        }

        public boolean isRunning() {
            if (viewer.isUnavailable()) return false;
            for(int i=0; i<(alignment ? 1 : sequenceCount); i++) {
                SequenceSlot slot = slots.get(i);
                // A slot counts as running from applyResult until its result is applied or
                // cancelled. A cancelled task left in place does not count.
                if(slot.task != null && !slot.task.isCanceled()) {
                    return true;
                }
            }
            return false;
        }
        
        public boolean isProOnly2() {
			return generator.getActionOptions().isProOnly();
		}

        /**
         * For an applied generator, only slots marked idle, meaning dirty or cancelled, are run
         * again. Otherwise the method only cancels any tasks still running.
         */
        public void reapplyIfNeeded() {
            if (viewer.isUnavailable()) return;
            boolean redone = false;
            // The count is 1 for alignment wrappers and sequenceCount otherwise.
            if(isApplied()) {
                int count = alignment ? 1 : sequenceCount;
                task = new ChildProgressTask();
                List<ProgressTask> childTasks = ProgressTask.split(task, count);
                for(int i=0; i<count; i++) {
                    SequenceSlot slot = slots.get(i);
                    // Busy slots are skipped. Each slot still uses the child task for its own
                    // position.
                    if(slot.idle) {
                        slot.scheduleResult(childTasks.get(i));
                    }
                    // Set for every counted slot, so listeners are notified whenever an applied
                    // generator has at least one slot, even when nothing was rescheduled.
                    redone = true;
                }
            }
            else {
                // Not applied: anything still generating is cancelled, and listeners are told only
                // when something was actually cancelled.
                if(hasGeneratedResults()) {
                    redone = true;
                }
            }
            if(redone) {
                notifyResultsChanged();
            }
        }

		/**
		 * Progress from later ChildProgressTasks goes to this listener. Only one listener is kept,
		 * and a new one replaces the old.
		 */
		public void setProgressListener(ProgressReporter listener) {
			progressListener = listener;
		}

		public void markSlotDirty(int slotIndex) {
			if (viewer.isUnavailable()) return;
            // Alignment wrappers ignore the index and always mark slot 0. For sequence wrappers
            // the index must be inside the slot list.
            if(alignment) {
                slots.get(0).idle = true;
            }
            else {
                slots.get(slotIndex).idle = true;
            }
		}

		/**
		 * @param newAnnotations the new annotations to filter the existing annotations, must all be on the same document
		 * @param existingAnnotations the existing annotations to filter, must all be on the same document
		 * @return a list of the annotations in newAnnotations that are not similar to any of the existing annotations
		 */
		private List<SequenceAnnotation> filterNewAnnotations(List<SequenceAnnotation> newAnnotations, List<SequenceAnnotation> existingAnnotations) {
			// When the generator declares a group, existing annotations of other types are
			// ignored, so only same-type annotations can cause a new one to be dropped.
			SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
			if(group != null) {
				existingAnnotations = filterByTypes(existingAnnotations, group.getAnnotationTypes());
			}
			// Example: new annotations A and B against existing A' where
			// generator.isSimilarAnnotation(A, A') is true; the result is B alone. The check is a
			// nested scan, so its cost is new count times existing count.
			List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
			for (SequenceAnnotation newAnnotation : newAnnotations) {
				boolean exists = false;
				for (SequenceAnnotation existing : existingAnnotations) {
					if (generator.isSimilarAnnotation(newAnnotation, existing)) {
                        exists = true;
                        break;
                    }
				}
				if (exists) continue;
				result.add(newAnnotation);
			}
			return result;
		}


		/**
		 * A task that only records cancellation and forwards progress to the wrapper's current
		 * listener. Messages are discarded.
		 */
		class ChildProgressTask extends ProgressTask {
			private boolean cancelled = false;

			/**
			 * Cancelling only sets the flag. The worker sees it at its next isCanceled check and
			 * stops before it touches the model.
			 */
			@Override
			void cancel() {
				cancelled = true;
			}

			/**
			 * The listener is read at the time of each report, so one set after the run started
			 * still gets later progress.
			 */
			@Override
			protected void _setProgress(double progress) {
				if(progressListener != null) {
					progressListener.reportProgress(progress);
				}
			}

			@Override
			protected void _setIndeterminateProgress() {
				if(progressListener != null) {
					progressListener.reportIndeterminate();
				}
			}

			@Override
			protected void _setMessage(String message) {
			}

			@Override
			public boolean isCanceled() {
				return cancelled;
			}
		}

        /**
         * The generation state for one sequence row, or the whole alignment. A slot holds at most
         * one running task and one pending one.
         */
        class SequenceSlot {
            /**
             * Kept equal to the slot's list position by reindexSlots, and read when the run
             * executes, not when it was scheduled.
             */
            int index;
            /**
             * The task now running. It is non-null from the start of a run until its result is
             * applied or cancelled.
             */
            ProgressTask task;
            /**
             * Records that this slot put an error in the status bar, so a later successful run
             * clears that message once.
             */
            boolean hasMessage = false;

            /**
             * True when the slot has no live run or has been marked dirty; reapplyIfNeeded
             * reschedules only idle slots.
             */
            private boolean idle = false;
            /**
             * Applies whatever pendingTask holds when it fires, so the latest scheduleResult call
             * decides which task runs.
             */
            private Runnable refresher = new Runnable() {
                @Override
                public void run() {
                    applyResult(pendingTask);
                }
            };
            private ProgressTask pendingTask;

            private SequenceSlot(int index) {
                this.index = index;
            }

            /**
             * Overwrites any task still waiting, so several calls within 50 ms start at most the
             * most recent one.
             */
            public void scheduleResult(ProgressTask task) {
                pendingTask = task;
                viewer.scheduler.schedule(refresher, 50, true);
            }

            /**
             * Removes the pending refresher and cancels the running task, if there is one.
             */
            private void unschedule() {
                viewer.scheduler.cancel(refresher);
                cancelTask();
            }


            /**
             * Event thread only. The cancelled task is dropped and the slot marked idle; the
             * return value says whether a task was running.
             */
            private boolean cancelTask() {
                Utils.assertOnEventThread();

                if(task != null) {
                    task.cancel();
                    task = null;
                    idle = true;
                    return true;
                }
                return false;
            }

            /**
             * Event thread only. For an applied generator it starts a background run; otherwise it
             * only updates the model on the spot.
             */
            private void applyResult(final ProgressTask progressTask) {
                Utils.assertOnEventThread();

                // Clears any earlier error message for this generator before the new attempt.
                viewer.generationState.progressStatus.setMessage(generator, "");
                // A generator whose options failed to build never runs.
                if(failed) return;
                final String generatorId = generator.getUniqueId();
                // Any earlier run of this slot is cancelled first, so its worker stops and its
                // result is discarded.
                cancelTask();
                // The model update: used directly when the generator is not applied, and scheduled
                // as the 500 ms fallback otherwise. It clears enabled and updates the generated
                // state for this slot, and for alignments first for every row from the selected
                // index on.
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        notifyResultsChanged();
                        // Listeners are notified even when the update itself is skipped because
                        // the run was cancelled or the viewer closed.
                        if (progressTask.isCanceled() || viewer.isClosed()) {
                            return;
                        }
                        enabled = false;
                        if (alignment) {
                            boolean updated = false;
                            // The first updateGenerated call passes true and later ones false,
                            // until one of them reports a change.
                            for (int i = viewer.getSelectedIndex(); i < viewer.getSequenceCount(); i++) {
                                if (viewer.annotationModel.updateGenerated(i, generatorId, !updated, null)) {
                                    updated = true;
                                }
                            }
                            if (updated) {
                                viewer.annotationModel.refresh();
                            }
                        }
                        if (viewer.annotationModel.updateGenerated(index, generatorId, true, null)) {
                            viewer.annotationModel.refresh();
                        }
                    }
                };
                // Without an applied status, nothing runs in the background, and the slot becomes
                // idle at once.
                if(!isApplied()) {
                    runnable.run();
                    idle = true;
                    return;
                }
                // The slot is busy until the result arrives or the task is cancelled.
                idle = false;
                task = progressTask;
                // fallback update in case generation takes longer than 500 ms; cancelled when the results arrive
                viewer.scheduler.schedule(runnable, 500, false);

                // Runs on the worker thread, switching to the event thread only to read viewer
                // state and to apply results. progressTask is checked between steps, so a
                // cancelled run stops early.
                final Runnable generation = new Runnable() {
                    @Override
                    public void run() {
                        // Cancellation is checked before the wait on the event thread as well as
                        // inside it, since a newer run may begin while this one waits.
                        if (progressTask.isCanceled()) {
                            return;
                        }
                        final AtomicReference<AnnotatedPluginDocument> documentHolder = new AtomicReference<AnnotatedPluginDocument>();
                        final AtomicReference<DefaultSequenceDocument> sequenceHolder = new AtomicReference<DefaultSequenceDocument>();
                        final AtomicBoolean gapsRemoved = new AtomicBoolean(false);
                        // Viewer state is read on the event thread; the atomic holders carry the
                        // chosen document or sequence back to this worker.
                        Utils.runOnEventThreadAndWait(new Runnable() {
                            @Override
                            public void run() {
                                if (progressTask.isCanceled()) {
                                    return;
                                }
                                if (alignment) {
                                    // For alignments this uses the current document when one is
                                    // selected in the document selection, and row 0's document
                                    // otherwise.
                                    AnnotatedPluginDocument doc = viewer.documentSelection.getSelectedDocument() != null ?
                                            viewer.getCurrentDocument() : viewer.getDocumentForRow(0);
                                    documentHolder.set(doc);
                                } else {
                                    // The slot may point past the end if sequences were removed
                                    // after scheduling; nothing is produced then.
                                    if (index >= viewer.getSequenceCount()) return;
                                    // The document is used as it is only if the row is not
                                    // applied, the sequence is not applied, the view is not an
                                    // alignment and the annotation settings are not locked. Any of
                                    // these makes the generator run on a copy of the sequence.
                                    if (!viewer.annotationSettings.isAppliedAt(index) &&
                                            !viewer.isSequenceApplied(index) &&
                                            !viewer.isAlignment() &&
                                            !viewer.annotationSettings.isLocked()) {
                                        //running the generator on a document
                                        documentHolder.set(viewer.getAnnotatedDocument(index, false, false));
                                    } else {
                                        //running the generator on a sequence extracted from a document
                                        //This may be a sequence belonging to an alignment (hence the gaps are removed)
                                        DefaultSequenceDocument sequence = viewer.getSequenceDocument(index);
                                        // Alignment rows carry gap characters; removing them gives
                                        // the generator the raw sequence. gapsRemoved later
                                        // triggers mapping the results back to gapped positions.
                                        if(viewer.isAlignment()) {
                                            sequence = (DefaultSequenceDocument)SequenceExtractionUtilities.removeGaps(sequence);
                                            gapsRemoved.set(true);
                                        }
                                        sequenceHolder.set(sequence);
                                    }
                                }
                            }
                        });

                        // Checked again after the wait on the event thread, because a newer run
                        // may have cancelled this one meanwhile.
                        if(progressTask.isCanceled())
                            return;

                        // When a sequence was extracted, it is wrapped in a new document, which
                        // replaces any document chosen above.
                        AnnotatedPluginDocument document = documentHolder.get();
                        // wrap an extracted sequence in a document
                        if(sequenceHolder.get() != null) {
                            document = DocumentUtilities.createAnnotatedPluginDocument(sequenceHolder.get());
                        }
                        // A null document here means the index was out of range or the viewer
                        // offered no document.
                        if (document == null) {
                            return;
                        }

                        if(progressTask.isCanceled()) {
                            return;
                        }

                        // The generator receives a one-element array, matching the one-document
                        // holder its options were built for.
                        final AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[] { document };

                        final AnnotationRequest request = new AnnotationRequest(documents, generator, options);
                        // The request's display step runs on the event thread before generation. A
                        // non-null errorMessage afterwards skips generation and gives an empty
                        // result list.
                        Utils.runOnEventThreadAndWait(request.getDisplayRunnable());

                        if(progressTask.isCanceled()) {
                            return;
                        }
                        List<List<SequenceAnnotation>> results;
                        String error = request.errorMessage;
                        // Only DocumentOperationException is turned into an error result below.
                        // The runtime exceptions thrown in this block are not caught here.
                        if (error == null) {
                            try {
                                long startTime = TimingLogger.start();
                                // prepare runs on the worker, before the generator call.
                                request.prepare();
                                PluginDocument pluginDocument = document.getDocument();
                                List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultList =
                                        (List<SequenceAnnotationGenerator.AnnotationGeneratorResult>) new AnnotationGeneratorCall(this, documents, request).call();

                                if(progressTask.isCanceled()) {
                                    return;
                                }
                                // A null result list is treated as a broken generator rather than
                                // as an empty result.
                                if (resultList == null) {
                                    throw new RuntimeException("Annotation generator " + generatorId + " returned null");
                                }
                                // Generation is refused while the viewer shows an old version of
                                // the document; this exception is turned into an error message
                                // below.
                                if(!viewer.isCurrentVersion()) {
                                    throw new DocumentOperationException("Can't generate annotations when viewing an old version of a document");
                                }
                                // For an alignment the generator returns one result per row, or
                                // one per row plus a last one for the consensus. Any other size is
                                // rejected.
                                if(alignment) {
                                    if(resultList.size() != viewer.getSequenceCount() && resultList.size() != viewer.getSequenceCount()+1) {
                                        throw new IllegalStateException("Annotation generator " + generatorId + " returned results for " +
                                                resultList.size() + " sequences but expected it to return " + viewer.getSequenceCount());
                                    }
                                }
                                else if(resultList.size() != 1) {
                                    throw new IllegalStateException("Annotation generator " + generatorId + " should only return a" +
                                            " single result on a sequence, but it returned " + resultList.size());
                                }

                                // The update runnable is applied on the event thread with applying
                                // set, so option changes it makes don't start another generation.
                                Utils.runOnEventThreadAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        applying = true;
                                        request.getUpdateRunnable().run();
                                        applying = false;
                                    }
                                });

                                TimingLogger.logIfSlow(startTime, 500, "Generate annotations for " + generator.getUniqueId());

                                // results ends up parallel to resultList: one filtered list per
                                // row, plus the consensus entry if there is one.
                                results = new ArrayList<List<SequenceAnnotation>>(resultList.size());
                                for (int i=0; i < resultList.size(); i++) {
                                    SequenceAnnotationGenerator.AnnotationGeneratorResult result = resultList.get(i);

                                    // Each of these checks throws on a result kind this viewer
                                    // cannot show; only added annotations and tracks are accepted.
                                    if (!result.getAnnotationsToRemove().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately deleting annotations from real-time annotation generators is not yet" +
                                                " supported. Contact support@vendor.example if you would like to see it implemented.");
                                    }
                                    if (!result.getResidueAdjustments().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately adjusting residues from real-time annotation generators is not yet" +
                                                " supported. Contact support@vendor.example if you would like to see it implemented.");
                                    }
                                    if (!result.getDocumentFieldsToSet().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately setting field values from real-time annotation generators is not yet" +
                                                " supported. Contact support@vendor.example if you would like to see it implemented.");
                                    }
                                    if (!result.getDocumentFieldsToSet().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately setting notes values from real-time annotation generators is not yet" +
                                                " supported. Contact support@vendor.example if you would like to see it implemented.");
                                    }
                                    if (!result.getGeneratedDocuments().isEmpty()) {
                                        throw new UnsupportedOperationException("Unfortunately generating documents from real-time annotation generators is not yet" +
                                                " supported. Contact support@vendor.example if you would like to see it implemented.");
                                    }

                                    // Track annotations are copied into a new list, so the
                                    // generator's own list is never changed.
                                    List<SequenceAnnotation> annotationsToAdd = result.getAnnotationsToAdd();
                                    if(!result.getSequenceTracksToAdd().isEmpty()) {
                                        TimingLogger.log("real time generator tracks are converted to non-tracks because this hasn't been implemented yet");
                                        annotationsToAdd = new ArrayList<SequenceAnnotation>(annotationsToAdd);
                                        for (SequenceTrack sequenceTrack : result.getSequenceTracksToAdd()) {
                                            annotationsToAdd.addAll(sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY));
                                        }
                                    }

                                    List<SequenceAnnotation> allExistingAnnotations;
                                    // Alignment runs always use the alignment document, never an
                                    // extracted sequence, so gapsRemoved is never set together
                                    // with alignment.
                                    if (alignment) {
                                        if(gapsRemoved.get()) {
                                            throw new IllegalStateException();
                                        }
                                        // Generated positions are mapped by the viewer's alignment
                                        // adjuster before they are compared with existing
                                        // annotations.
                                        annotationsToAdd = viewer.alignmentAdjuster.adjustAnnotations(annotationsToAdd);
                                        SequenceAlignmentDocument alignmentDocument =  (SequenceAlignmentDocument) pluginDocument;
                                        // The extra result at position sequenceCount is compared
                                        // with the consensus annotations; every other position is
                                        // compared with that row's annotations.
                                        if (i == viewer.getSequenceCount()) {
                                            allExistingAnnotations = alignmentDocument.getAnnotationsOnConsensus();
                                        } else {
                                            allExistingAnnotations = alignmentDocument.getSequence(i).getSequenceAnnotations();
                                        }
                                    } else {
                                        allExistingAnnotations = ((SequenceDocument) pluginDocument).getSequenceAnnotations();
                                    }
                                    // Annotations similar to ones already on the document are
                                    // dropped, so only genuinely new ones are shown as generated.
                                    List<SequenceAnnotation> newAnnotations = filterNewAnnotations(annotationsToAdd, allExistingAnnotations);

                                    // Positions found on the gap-free sequence are mapped back
                                    // onto the gapped row using that row's gaps.
                                    if(gapsRemoved.get()) {
                                        newAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(viewer.gapMap.getGaps(index), newAnnotations);
                                    }
                                    results.add(newAnnotations);
                                }
                            } catch (DocumentOperationException e) {
                                // On failure each expected position gets an empty list, which
                                // removes old generated annotations; alignments also get the
                                // consensus entry.
                                results = Collections.nCopies(alignment ? viewer.getSequenceCount()+1 : 1,
                                        Collections.<SequenceAnnotation>emptyList());
                                error = getErrorMessage(e);
                            }
                        }
                        else {
                            // When the display step already reported an error, no result lists are
                            // produced, so the model stays unchanged and only the error is shown.
                            results = Collections.emptyList();
                        }
                        if(progressTask.isCanceled())
                            return;
                        final List<List<SequenceAnnotation>> finalResults = results;
                        final String finalErrorMessage = error;

                        // Results are applied on the event thread, batched with other slots when
                        // there is more than one sequence.
                        runWhenReady(new Runnable() {
                            @Override
                            public void run() {
                                // A run cancelled while its results were waiting for the batch is
                                // dropped here.
                                if (progressTask.isCanceled() || viewer.isClosed()) {
                                    return;
                                }
                                // Only the slot's current run gets this far, since any newer run
                                // would have cancelled this one.
                                assert progressTask == task;
                                task = null;
                                // The result is here, so the 500 ms fallback update is no longer
                                // needed.
                                viewer.scheduler.cancel(runnable);

                                boolean updated = false;
                                for (int i = 0; i < finalResults.size(); i++) {
                                    List<SequenceAnnotation> list = finalResults.get(i);
                                    int slot;
                                    // For an alignment, the last result goes to model slot -1 for
                                    // the consensus and the others to their own row; a
                                    // per-sequence slot writes only its own index.
                                    if(alignment) {
                                        slot = (i == viewer.getSequenceCount() ? -1 : i);
                                    }
                                    else {
                                        slot = index;
                                    }
                                    // Setting enabled here reverses the false set by the fallback,
                                    // so a generator with results reads as enabled.
                                    List<SequenceAnnotation> oldList = viewer.annotationModel.getAnnotationsFor(slot, generatorId);
                                    enabled = true;
                                    if (!oldList.equals(finalResults)) {
                                        // The gap map is cleared once, before the first change in
                                        // this batch.
                                        if (!updated) {
                                            viewer.gapMap.clearGaps();
                                        }
                                        updated = true;
                                        // The model slot's generated state is updated and its
                                        // annotations replaced with this run's list.
                                        viewer.annotationModel.updateGenerated(slot, generatorId, false, null);
                                        viewer.annotationModel.setAnnotations(slot, list, generatorId);
                                    }
                                }
                                if (updated) {
                                    viewer.annotationModel.refresh();
                                }

                                // The model is refreshed only once per batch, after all its rows
                                // are written.
                                notifyResultsChanged();
                                // An error is shown in both the status bar and the generator's
                                // progress status. A later clean run clears the bar only when this
                                // slot had shown an error.
                                if(finalErrorMessage != null) {
                                    viewer.statusBar.showMessage(generator.getNameInSequenceViewer() + ": " + finalErrorMessage, true);
                                    viewer.generationState.progressStatus.setMessage(generator, finalErrorMessage);
                                    hasMessage = true;
                                }
                                else {
                                    if(hasMessage) {
                                        viewer.statusBar.showMessage("", true);
                                    }
                                    hasMessage = false;
                                }
                            }
                        });
                    }
                };
                // After shutdown the run is quietly skipped, while the slot stays busy with this
                // task.
                if(!executor.isShutdown()) {
                    executor.execute(generation);
                }

            }
        }
    }

	/**
	 * Compares by identity, so an equal but distinct generator object is not found.
	 */
	private GeneratorWrapper findWrapper(SequenceAnnotationGenerator generator) {
	    for (GeneratorWrapper wrapper : wrappers) {
	        if(wrapper.generator == generator) {
	            return wrapper;
	        }
	    }
        // An unknown generator is a caller error and is reported at once.
        throw new IllegalArgumentException("generator=" + generator.getUniqueId() + " is not valid");
    }

    public RealTimeAnnotationManager(SequenceViewer viewer) {
        // The worker pool has one thread, named and given just under normal priority, so
        // generation yields to the user interface.
        this.executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "SequenceViewerAnnotationGenerator");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
		this.viewer = viewer;
        this.generators = new ArrayList<SequenceAnnotationGenerator>();
        this.wrappers = new ArrayList<GeneratorWrapper>();
        this.wrappersById = new LinkedHashMap<String, GeneratorWrapper>();

        // An empty viewer keeps empty lists, so every later bulk method does nothing.
        if(viewer.isEmpty()) {
            return;
        }

        // In an alignment the single-document holder gets the resolved selected document;
        // otherwise it gets the first document, and the alignment holder stays null.
        this.singleDocumentHolder[0] = viewer.isAlignment() ? DocumentResolver.resolveSelected(viewer.getSelectedDocument()) : viewer.documentResolver.resolve(viewer.getDocument(0), false);
        this.alignmentDocumentHolder[0] = viewer.isAlignment() ? viewer.documentResolver.resolve(viewer.getAlignedDocument(0), true) : null;
        // Per-sequence generators are offered only up to this many sequences: 100 by default, and
        // never more than 10000 whatever the preference says.
        int maxSeqsForRealTimeGens = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesToDisplayRealTimeAnnotationGeneratorsOn", 100);
        if (maxSeqsForRealTimeGens > 10000) {
            maxSeqsForRealTimeGens = 10000;
        }
        // The alignment limit defaults to 10000 and, unlike the per-sequence limit, is not capped.
        int maxSeqsInAlignmentForRealTimeGens = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSequencesInAlignmentToDisplayRealTimeAlignmentAnnotationGenerators", 10000);

        // Uses the override list when one is set, and otherwise the installed generators.
        for (SequenceAnnotationGenerator generator : generatorOverride != null ? generatorOverride :  PluginUtilities.getSequenceAnnotationGenerators()) {
            // Generators without a name for the sequence viewer are never shown here.
            if(generator.getNameInSequenceViewer() != null) {
                if(viewer.countSequences(false) <= maxSeqsForRealTimeGens) {
                    // A per-sequence wrapper is created when the generator's selection signatures
                    // accept the single document.
                    if(DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(singleDocumentHolder))) {
                        GeneratorWrapper wrapper = new GeneratorWrapper(generator, viewer.getSequenceCount(), false);
                        wrappers.add(wrapper);
                        wrappersById.put(generator.getUniqueId(), wrapper);
                    }
                }
                // An alignment wrapper needs the viewer to have an alignment document, be within
                // the alignment limit and accept the aligned document. One generator can get both
                // kinds of wrapper.
                if(viewer.countSequences(false) <= maxSeqsInAlignmentForRealTimeGens &&
                        viewer.hasAlignmentDocument() &&
                        DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(alignmentDocumentHolder))) {
                    GeneratorWrapper wrapper = new GeneratorWrapper(generator, viewer.getSequenceCount(), true);
                    wrappers.add(wrapper);
                    wrappersById.put(generator.getUniqueId(), wrapper);
                }
            }
        }
		// Sorted by main menu position and then by action name. signum reduces the difference to
		// -1, 0 or 1 before the int cast, so a difference under one still orders the pair.
		GeneralUtilities.sort(wrappers, new Comparator<GeneratorWrapper>() {
			public int compare(GeneratorWrapper o1, GeneratorWrapper o2) {
				int value = (int)Math.signum(o1.generator.getActionOptions().getMainMenuPosition() - o2.generator.getActionOptions().getMainMenuPosition());
				if(value != 0) return value;
				return o1.generator.getActionOptions().getName().compareTo(o2.generator.getActionOptions().getName());
			}
		});
        // generators is filled after sorting, so its order matches wrappers.
        for (GeneratorWrapper wrapper : wrappers) {
            generators.add(wrapper.generator);
        }
        // The first run covers the selected sequence through the last one.
        updateAllSequences();
    }

    /**
     * Returns a copy, so callers cannot change the manager's list.
     */
    public List<SequenceAnnotationGenerator> getGenerators() {
        return new ArrayList<SequenceAnnotationGenerator>(generators);
    }

    /**
     * Starts at the selected index; startGeneration treats a selected index of -1 as 0.
     */
    public void updateAllSequences() {
        updateResults(viewer.getSelectedIndex(), viewer.getSequenceCount() - 1);
    }

    /**
     * Updates results values for sequences within a given range.
     * @param from The first sequence in the range
     * @param to The last sequence in the range
     */
    public void updateResults(int from, int to) {
        // Both bounds are inclusive, and each wrapper replaces its own current task.
        for (GeneratorWrapper wrapper : wrappers) {
            wrapper.startGeneration(from, to);
        }
    }

    /**
     * Each wrapper either reruns its idle slots or cancels its running tasks, depending on whether
     * its generator is applied.
     */
    public void reapplyResults() {
        for (GeneratorWrapper wrapper : wrappers) {
            wrapper.reapplyIfNeeded();
        }
    }

    /**
     * Call this when the number of sequences changes; alignment wrappers ignore it.
     */
    public void resizeSequences(int sequenceCount) {
        for (GeneratorWrapper wrapper : wrappers) {
            wrapper.resizeSlots(sequenceCount);
		}
    }

    /**
     * Keeps each slot with its sequence when the viewer moves rows.
     */
    public void moveSequence(int index, int newIndex, int length) {
        for (GeneratorWrapper wrapper : wrappers) {
            wrapper.moveSlots(index, newIndex, length);
		}
    }

    /**
     * The indices array is passed unchanged to GeneralUtilities.reorder for every per-sequence
     * wrapper.
     */
    public void reorderSequences(int[] indices) {
        for (GeneratorWrapper wrapper : wrappers) {
            wrapper.reorderSlots(indices);
		}
    }

	/**
	 * Returns the whole side-panel options, including the buttons.
	 */
	public Options getOptions(SequenceAnnotationGenerator generator) {
		return findWrapper(generator).panelOptions;
	}

	/**
	 * Returns the generator's own options, which are null if building them failed.
	 */
	public Options getAdvancedOptions(SequenceAnnotationGenerator generator) {
		return findWrapper(generator).options;
	}

    public GButton getDeleteButton(SequenceAnnotationGenerator generator) {
        return findWrapper(generator).deleteButton;
    }

    /**
     * True while any slot of the wrapper has a live task.
     */
    public boolean hasPendingResults(SequenceAnnotationGenerator generator) {
        return findWrapper(generator).isRunning();
    }

    /**
     * Listeners are skipped when the viewer has no generation state.
     */
    final void notifyResultsChanged() {
        if(viewer.generationState != null) {
            viewer.generationState.notifyChanged();
        }
    }

    /**
     * Unlike the other lookups, an unknown id gives null rather than an exception.
     */
    public SequenceAnnotationGenerator getGeneratorById(String generatorId) {
        GeneratorWrapper wrapper = wrappersById.get(generatorId);
        if(wrapper != null) {
            return wrapper.generator;
        }
        return null;
    }

    /**
     * Goes through generateAnnotations without context; it still counts as context when a selected
     * annotation came from this generator.
     */
    public void regenerate(SequenceAnnotationGenerator generator) {
        generateAnnotations(generator.getUniqueId(), false);
    }

    public void generateAnnotations(String generatorId, boolean wasGeneratedFromContext) {
        // Stops unless the annotation settings allow applying across all sequences. The last
        // argument is false only for one hard-coded generator id.
        if(!viewer.annotationSettings.isApplicable(0, viewer.getSequenceCount(), !generatorId.equals("com.nordedex.plugins.restrictionAnalysis.RestrictionSiteAnnotationGenerator"))) {
            return;
        }
        List<List<SequenceAnnotation>> oldAnnotationCopies = new ArrayList<List<SequenceAnnotation>>();
        // Selecting any annotation that came from this generator makes the run count as
        // context-generated.
        List<SequenceAnnotationWrapper> selectedAnnotations = viewer.selection.getWrappers();
        for (SequenceAnnotationWrapper w : selectedAnnotations) {
            if(generatorId.equals(w.getGeneratorId())) {
                wasGeneratedFromContext = true;
            }
        }
        boolean allTheSame = true;
        // Index -1 is covered as well, so the list holds one entry per sequence plus one; two
        // sequences give three lists.
        for (int index = -1; index < viewer.getSequenceCount(); index++) {
            List<SequenceAnnotation> oldAnnotationCopyForIndex = new ArrayList<SequenceAnnotation>();
            // The first list may include context annotations; the second holds only generated
            // ones. Comparing their sizes shows whether any index has extra annotations.
            List<SequenceAnnotation> oldAnnotationsForIndex = viewer.annotationModel.getAnnotations(index, generatorId, wasGeneratedFromContext);
            List<SequenceAnnotation> oldAnnotationsForIndexOnlyIncludingGeneratedOnes = viewer.annotationModel.getAnnotations(index, generatorId, false);
            for (SequenceAnnotation existingAnnotation : oldAnnotationsForIndex) {
                // Each annotation is copied, so later changes to the model don't alter the lists
                // handed to the settings.
                oldAnnotationCopyForIndex.add(new SequenceAnnotation(existingAnnotation));
            }
            oldAnnotationCopies.add(oldAnnotationCopyForIndex);
            allTheSame = allTheSame && oldAnnotationsForIndexOnlyIncludingGeneratedOnes.size() == oldAnnotationsForIndex.size();
        }

        // Non-generated annotations are kept only with exactly one selected annotation, from
        // context, and with at least one index where the two lists differ in size.
        boolean keepNonGeneratedAnnotations = wasGeneratedFromContext && selectedAnnotations.size() == 1 && !allTheSame;
        viewer.annotationSettings.setAnnotationsFor(oldAnnotationCopies, generatorId, keepNonGeneratedAnnotations);
    }

    /**
     * Uses the same test as the wrapper's own check, but by id, so it also answers for generators
     * without a wrapper.
     */
    public boolean isApplied(String generatorId) {
        return viewer.generationState.progressStatus.hasStatus(generatorId) || viewer.generationState.lockedStatus.hasStatus(generatorId);
    }
}
