/*
 * Builds the sequence viewer's panel of annotation generator options. Each generator gets one row:
 * a checkbox, an optional help button, a run button and the generator's own child options, plus a
 * progress bar, status label and warning icon that are swapped in and out depending on whether the
 * generator is running. Checking a box records an undoable edit, turns annotation display on,
 * re-evaluates the generators and updates annotations. refreshAll then re-syncs every row and
 * reports busy state to the controls under controlsKey. Progress callbacks write shared state
 * under a per-row lock and schedule a repaint through the manager's background runner.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AWTUtilities;
import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.CandyProgressBar;
import com.nordedex.geneious.common.operations.OperationUsage;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SetGeneratedChecked;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.RealTimeAnnotationManager;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.virion.jam.util.SimpleListener;

/**
 * Options panel holding one GeneratorRow per generator, in the order the generators were passed
 * in.
 */
public class SequenceViewerAnnotationGeneratorOptions extends AbstractSequenceViewerOptions {

    /**
     * True when the constructor received an empty generator list.
     */
    private final boolean noGenerators;
    /**
     * Key under which refreshAll reports busy state to manager.controls.
     */
    private final String controlsKey;
    /**
     * Set by setExpandable, which must be called before expandGenerator because expandGenerator
     * dereferences it without a null check.
     */
    private AbstractExpandableOptions expandableOptions;
    private String expandedKey;

    /**
     * Appended to a generator's unique id to form its checkbox key, so id "X" gives option key
     * "XOn".
     */
    private static final String ON_SUFFIX = "On";

    /**
     * UI pieces and progress state for one generator, kept in generatorRows and looked up by
     * generator identity.
     */
    private class GeneratorRow {

        /**
         * The generator's on/off checkbox; createPanel casts its component to JCheckBox.
         */
        private Options.BooleanOption option;

        // An option containg the progess bar
        private final Options.Option progressOption;

        // The generator associated with this option group
        private final SequenceAnnotationGenerator generator;

        /**
         * Shows the new-annotation count from newCountSuffix; hidden while the generator runs or
         * while a warning is set.
         */
        private final Options.Option<String, ? extends JComponent> statusLabel;

        /**
         * Empty label in the child options, visible exactly when the progress bar is hidden.
         */
        private final Options.Option labelOption;

        // The actual progress bar shown in the options panel. Will be null if the progress bar has not been created yet
        private JProgressBar progressBar;

        /**
         * Progress state written by the progress callbacks and read by updateProgress, both under
         * lock; progressValue holds a percentage from 0 to 100.
         */
        private boolean indeterminate = true;
        private int progressValue;

        private final Object lock = new Object();

        /**
         * Empty means no warning; it never becomes null because setWarning maps null to "".
         */
        private String warningText = "";

        private final Options.Option warningOption;

        /**
         * The progress listener is registered before any bar exists, so early callbacks only store
         * state and createProgressBar applies it later. The progress option and empty label go
         * into the generator's child options, while statusLabel and warningOption go into this
         * panel inside the horizontal alignment opened by addGeneratorOption, so they sit beside
         * the checkbox.
         */
        private GeneratorRow(final SequenceAnnotationGenerator generator, Options.BooleanOption option, final Options childOptions) {
            this.generator = generator;
            this.option = option;

            manager.treeSelection.setProgressListener(generator, progressListener());
            progressOption = childOptions.addCustomComponent(new Options.ComponentCreator() {
                @Override
                public JComponent create() {
                    createProgressBar();
                    return progressBar;
                }
            });
            progressOption.setFillHorizontalSpace(true);

            // Starts hidden; updateVisibility shows it only while the generator is running.
            progressOption.setVisible(false);
            
            statusLabel = addLabel("");
            labelOption = childOptions.addCustomComponent(new Options.ComponentCreator() {
                @Override
                public JComponent create() {
                    return new JLabel("");
                }
            });
            labelOption.setFillHorizontalSpace(true);
            labelOption.setVisible(false);

            warningOption = addCustomComponent(new Options.ComponentCreator() {
                @Override
                public JComponent create() {
                    return new WarningIcon();
                }
            });
            warningOption.setVisible(false);
        }

        /**
         * Creates the bar lazily when its option's component is first built; repeated calls return
         * at once.
         */
        private void createProgressBar() {
            if(progressBar != null) {
                return;
            }

            synchronized (lock) {
                // On Mac a plain bar in the "mini" size variant is used, whose removeNotify
                // forwards a removal event, with the panel as source, to its ancestor listeners.
                if(SystemUtilities.isMac()) {
                    progressBar = new JProgressBar(0, 100) {
                        @Override
                        public void removeNotify() {
                            super.removeNotify();

                            // Tell the ancestor listeners that the bar has been removed
                            AncestorListener[] ancestorListeners = getAncestorListeners();
                            for(AncestorListener listener : ancestorListeners) {
                                listener.ancestorRemoved(new AncestorEvent(getPanel(), AncestorEvent.ANCESTOR_REMOVED, this, getParent()));
                            }
                        }
                    };
                    progressBar.putClientProperty("JComponent.sizeVariant", "mini");
                } else {
                    progressBar = new CandyProgressBar(0,100);
                }
                // Width is fixed to PROGRESS_BAR_WIDTH, the same amount createPanel reserves for
                // it.
                progressBar.setPreferredSize(new Dimension(PROGRESS_BAR_WIDTH, progressBar.getPreferredSize().height));
            }
            // Applies any progress that arrived before the bar existed.
            updateProgress();
        }

        /**
         * Copies the state under lock, then touches the bar outside it. In indeterminate mode the
         * value is left untouched, so the bar keeps its last determinate value.
         */
        private void updateProgress() {
            boolean isIndeterminate;
            int value;
            synchronized (lock) {
                isIndeterminate = indeterminate;
                value = progressValue;
            }
            if(progressBar != null) {
                progressBar.setIndeterminate(isIndeterminate);
                if(!isIndeterminate) {
                    progressBar.setValue(value);
                }
            }
        }

        /**
         * A single reusable runnable handed to the background runner on each progress callback.
         */
        private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };

        /**
         * Skips scheduling while the bar has not been created; the stored state is applied by
         * createProgressBar instead.
         */
        private void scheduleProgressUpdate() {
            synchronized (lock) {
                if(progressBar == null) {
                    return;
                }
                manager.backgroundRunner.schedule(progressUpdater, 20, false);
            }
        }

        /**
         * When a run has started but the bar is not yet visible, the switch is delayed 200 through
         * CallSoon; any other case updates at once. updateVisibility cancels the pending call, so
         * a run that ends within the delay never shows the bar.
         */
        void refresh() {
            if(manager.treeSelection.isRunning(generator)) {
                if(!progressOption.isVisible())  {
                    CallSoon.add(visibilityUpdater, 200, true);
                }else {
                    updateVisibility();
                }
            }else {
                updateVisibility();
            }
        }

        private Runnable visibilityUpdater = new Runnable() {
            @Override
            public void run() {
                updateVisibility();
            }
        };

        /**
         * Running shows only the progress bar; idle shows the empty label plus either the status
         * label or, when warningText is non-empty, the warning icon with the text as its tooltip.
         */
        void updateVisibility() {
            boolean hasWarning = warningText.length() > 0;
            CallSoon.cancel(visibilityUpdater);
            boolean selected = manager.treeSelection.isRunning(generator);
            progressOption.setVisible(selected);
            statusLabel.setVisible(!selected && !hasWarning);
            labelOption.setVisible(!selected);
            // The count text is refreshed even while the label is hidden, so it is current when
            // shown again.
            statusLabel.setValue(newCountSuffix(generator));

            if(hasWarning) {
                warningOption.getComponent().setToolTipText(warningText);
            }
            warningOption.setVisible(hasWarning);
        }

        /**
         * Converts a 0..1 fraction to a truncated percentage, e.g. 0.437 becomes 43. An
         * indeterminate callback keeps the last progressValue for when determinate progress
         * resumes.
         */
        RealTimeAnnotationManager.ProgressCallback progressListener() {
            return new RealTimeAnnotationManager.ProgressCallback() {
                @Override
                public void onProgress(double progress) {
                    synchronized (lock) {
                        indeterminate = false;
                        progressValue = (int) (progress * 100);
                    }
                    scheduleProgressUpdate();                    
                }

                @Override
                public void onIndeterminateProgress() {
                    synchronized (lock) {
                        indeterminate = true;
                    }
                    scheduleProgressUpdate();                    
                }
            };
        }

        /**
         * Treats null as "no warning" and ignores a repeat of the current text, so refresh runs
         * only on a real change.
         */
        public void setWarning(String warning) {
            if(warning == null) {
                warning = "";
            }
            if(warning.equals(warningText)) {
                return;
            }
            warningText = warning;
            refresh();
        }
    }

    private static final int PROGRESS_BAR_WIDTH = 50;
    /**
     * Measured once, at class initialization, from a throwaway help button; createPanel adds it
     * for rows that have help.
     */
    private static final int HELP_BUTTON_WIDTH = GuiUtilities.createHelpButton().getPreferredSize().width;


    /**
     * A LinkedHashSet keeps rows in generator order for createPanel and refreshAll.
     */
    private final Set<GeneratorRow> generatorRows = new LinkedHashSet<GeneratorRow>();

    /**
     * With more than one generator, a divider goes before every generator but the first; e.g.
     * three generators get two dividers. A single generator is flagged hidden, so
     * addGeneratorOption instead puts a divider after its checkbox row.
     */
    public SequenceViewerAnnotationGeneratorOptions(SequenceViewerDescriptor info, SequenceViewerManager manager, List<SequenceAnnotationGenerator> generators, String controlsKey) {
        super(info, manager);

        this.controlsKey = controlsKey;

        noGenerators = generators.isEmpty();
        int size = generators.size();
        for(int i = 0; i < size; ++i) {
            if(generators.size() != 1 && i > 0) {
                addDivider("");
            }
            addGeneratorOption(generators.get(i), generators.size() == 1);
        }
    }

    /**
     * Steps run in layout order: open the horizontal row, add the checkbox, create the
     * GeneratorRow (which adds the status label and warning icon to the same row), add the help
     * button, close the row. Then come the change listener, the centred run button and the child
     * options, which depend on the checkbox.
     */
    private void addGeneratorOption(final SequenceAnnotationGenerator generator, boolean hidden) {
        final Options options = manager.treeSelection.getOptions(generator);
        // Changes to the generator's own options are saved as preferences only once this panel
        // reports itself initialized.
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(isInitialized()) {
                    savePreferences();
                }
            }
        });
        
        beginAlignHorizontally(null, false);
        
        // Checkbox defaults to off and is keyed by optionKey, which getOption lookups in the
        // public methods rely on.
        final Options.BooleanOption option = addBooleanOption(optionKey(generator.getUniqueId()), generator.getNameInSequenceViewer(), false);
        option.setDescription(generator.getActionOptions().getDescription());
        option.setDisabledValue(false);
        option.setProOnly(generator.getActionOptions().isProOnly());

        option.setRestorePreferenceApplies(false);
        GeneratorRow generatorRow = new GeneratorRow(generator, option, options);
        generatorRows.add(generatorRow);

        final String helpText = generator.getHelp();
        if(helpText != null && helpText.length() > 0) {
            addCustomComponent(new Options.ComponentCreator() {
                @Override
                public JComponent create() {
                    final GButton button = GuiUtilities.createHelpButton(generator.getNameInSequenceViewer(), helpText);

                    if(!SystemUtilities.isMac()) {
                        GuiUtils.applyButtonStyle(button);
                    }
                    return button;
                }
            });
        }
        endAlignHorizontally();
        if(hidden) {
            addDivider("");
        }

        // On each toggle: record an undoable edit, switch annotation display on if checked, drop
        // any deferred selection, select the generator in the annotation options if checked,
        // refresh all rows via onOptionsChanged, re-evaluate generators, record usage, then update
        // annotations.
        option.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                manager.editing.addEdit(new SetGeneratedChecked(generator.getUniqueId(), option.getValue()));
                if(option.getValue()) {
                    manager.controls.annotationOptions.showAnnotations.setValue(true);
                }
                clearDeferredSelection();
                if (option.getValue()) {
                    manager.controls.annotationOptions.selectGenerator(generator);
                }
                onOptionsChanged();
                manager.treeSelection.updateGenerators();
                OperationUsage.record("Operation_" + generator.getUniqueId());
                manager.annotations.updateAnnotations();
            }
        });

        // Centres the generator's run button with glue on both sides and a 3-pixel top inset.
        final GButton button = manager.treeSelection.getButton(generator);
        Box buttonContainer = Box.createHorizontalBox();
        buttonContainer.setBorder(new EmptyBorder(3, 0, 0, 0));
        buttonContainer.add(Box.createHorizontalGlue());
        buttonContainer.add(button);
        buttonContainer.add(Box.createHorizontalGlue());
        addCustomComponent(buttonContainer);
        // Nests the generator's options under its id and makes them dependent on the checkbox.
        addChildOptions(generator.getUniqueId(), null, null, options, false);
        option.addChildOptionsDependent(options, true, false);
    }

    private static String optionKey(String generatorId) {
        return generatorId + ON_SUFFIX;
    }

    @Override
    protected void onOptionsChanged() {
        super.onOptionsChanged();
        refreshAll();
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        final int height = new JSpinner().getPreferredSize().height;
        int maxWidth = 0;
        int labelPad = 6;
        for(GeneratorRow row : generatorRows) {
            JCheckBox component = (JCheckBox)row.option.getComponent();
            Font font = component.getFont();
            component.setFont(font.deriveFont(Font.BOLD));
            // Clearing the preferred size makes the next query measure the text in the new bold
            // font; the height is then forced to a JSpinner's.
            component.setPreferredSize(null);

            int width = component.getPreferredSize().width;

            component.setPreferredSize(new Dimension(width, height));

            width += PROGRESS_BAR_WIDTH;

            String help = row.generator.getHelp();
            if(help != null && help.length() > 0) {
                width += HELP_BUTTON_WIDTH;
            }
            // Prints each row's computed width when SequenceViewerControls.useFirstTab is set.
            if(SequenceViewerControls.useFirstTab) {
                GeneralUtilities.println("generator: " + row.generator.getNameInSequenceViewer() + " width=" + width);
            }
            maxWidth = Math.max(maxWidth, width);
        }
        final int finalMinimumWidth = maxWidth + labelPad;
        // The minimum size equals the preferred size, so layouts cannot squeeze the panel below
        // finalMinimumWidth.
        JPanel paddedPanel = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }

            @Override
            public Dimension getPreferredSize() {
                int width = Math.max(super.getPreferredSize().width, finalMinimumWidth);
                return new Dimension(width, super.getPreferredSize().height);
            }
        };
        paddedPanel.add(Box.createRigidArea(new Dimension(labelPad, 1)), BorderLayout.EAST);
        paddedPanel.add(panel, BorderLayout.CENTER);

        return paddedPanel;
    }

    public boolean hasNoGenerators() {
        return noGenerators;
    }

    /**
     * The panel is marked busy if any generator is currently running; the report is skipped while
     * manager.controls is null.
     */
    public void refreshAll() {
        boolean anySelected = false;
        for(GeneratorRow generatorRow : generatorRows) {
            generatorRow.refresh();
            if(manager.treeSelection.isRunning(generatorRow.generator)){
                anySelected = true;
            }
        }
        if(manager.controls != null) {
            manager.controls.setBusy(controlsKey, anySelected);
        }
    }

    /**
     * Returns "" for a disabled generator. Otherwise it sums new annotations from this generator
     * across all annotation types. Zero gives "" while running or before the first run, else " (0
     * new)"; 1234 gives " (1,234 new)".
     */
    private String newCountSuffix(SequenceAnnotationGenerator generator) {
        if(!manager.treeSelection.isEnabled(generator.getUniqueId())) {
            return "";
        }
        int newAnnotationCount = 0;
        for(AnnotationType type : manager.annotations.getAnnotationTypes()) {
            newAnnotationCount += manager.annotations.getAnnotationsOfType(type.name).countNewAnnotations(generator.getUniqueId());
        }
        boolean selected = manager.treeSelection.isRunning(generator);
        final String suffix;
        if(newAnnotationCount == 0) {
            if(selected || !manager.treeSelection.hasRun(generator.getUniqueId())) {
                return "";
            }
            suffix = "0 new";
        }else {
            suffix = StringUtilities.commaFormat(newAnnotationCount) + " new";
        }

        return " (" + suffix + ")";
    }

    public void setExpandable(AbstractExpandableOptions expandable, String groupName) {
        this.expandableOptions = expandable;
        this.expandedKey = groupName;
    }

    /**
     * Returns false if the generator has no sequence viewer name or no checkbox here. Otherwise it
     * expands the group, un-collapses the panel, checks the box (firing its listener) and scrolls
     * it into view.
     */
    public boolean expandGenerator(SequenceAnnotationGenerator generator) {
        final String optionKey;
        
        if (generator.getNameInSequenceViewer() == null) return false;
        
        optionKey = optionKey(generator.getUniqueId());
        Options.Option option = getOption(optionKey);
        if(option == null) {
            return false;
        }
        expandableOptions.setExpanded(expandedKey, true, true);
        expandableOptions.setCollapsed(false);
        option.setValue(true);
        AWTUtilities.scrollToVisible(option.getComponent());
        return true;
    }
    /**
     * The edit is recorded even when no checkbox exists for the id, in which case false is
     * returned.
     */
    public boolean setGeneratorSelected(String generatorId, boolean selected) {
        manager.editing.addEdit(new SetGeneratedChecked(generatorId, selected));
        Options.Option option = getOption(optionKey(generatorId));
        if(option != null) {
            option.setValue(selected);
            return true;
        }
        return false;
    }

    private String pendingSelection = null;
    /**
     * Unchecks the generator and remembers its id only if its checkbox exists. If the change
     * listener fires during setValue, its clearDeferredSelection runs before the id is stored, so
     * the id survives.
     */
    public void deferSelection(String id) {
        if(setGeneratorSelected(id, false)) {
            pendingSelection = id;
        }
    }
    /**
     * Does not clear pendingSelection itself; if checking the box fires the change listener, that
     * listener clears it.
     */
    public void applyDeferredSelection() {
        if(pendingSelection != null) {
            setGeneratorSelected(pendingSelection, true);
        }
    }
    public void clearDeferredSelection() {
        pendingSelection = null;
    }
    /**
     * Unknown ids report false.
     */
    public boolean isGeneratorSelected(String generatorId) {
        Options.Option option = getOption(optionKey(generatorId));
        if(option == null) {
            return false;
        }
        return (Boolean)option.getValue();
    }

    /**
     * Unchecks only generators whose generated group has exactly one annotation type, equal to the
     * given one; generators producing several types are left alone.
     */
    public void deselectGeneratorsOfType(String annotationType) {
        for(SequenceAnnotationGenerator generator : manager.treeSelection.getGenerators()) {
            SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
            if(group != null && group.getAnnotationTypes().size() == 1 && group.getAnnotationTypes().contains(annotationType)) {
                setGeneratorSelected(generator.getUniqueId(), false);
            }
        }
    }


    /**
     * Matches rows by generator identity, not equality.
     */
    public void setGeneratorWarning(SequenceAnnotationGenerator generator, String warning) {
        for(GeneratorRow row : generatorRows) {
            if(row.generator == generator) {
                row.setWarning(warning);
            }
        }
    }
}
