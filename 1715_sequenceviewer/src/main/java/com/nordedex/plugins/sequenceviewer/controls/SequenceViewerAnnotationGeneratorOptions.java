/*
 * Builds a sequence viewer options panel with one row per annotation generator. Each row has an
 * on/off checkbox, a progress bar, a label for new annotation counts, a status label, a warning
 * icon, an optional help button, a centred action button and the generator's own child options.
 * Progress callbacks write shared row state under a lock and schedule a repaint of the bar.
 * Checkbox changes post selection events, refresh the annotation controls and re-run visibility
 * updates, which also push an any-generator-running flag to the annotation state under this
 * panel's controls key.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.CandyProgressBar;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.GeneratorSelectionEvent;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGeneratorRunner;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationOptionsProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.HashMap;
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
 * A special options panel which renders checkboxes in a column to make it real easy to enable & disable various
 * annotation generators.
 */
public class SequenceViewerAnnotationGeneratorOptions extends AbstractSequenceViewerOptions {
    /**
     * Fixed at construction from whether the generator list was empty, so isEmpty never changes
     * afterwards.
     */
    private final boolean noGenerators;
    /**
     * Key under which these checkboxes report selection state; every row's checkbox maps to this
     * same key.
     */
    private final String controlsKey;
    /**
     * Set through setExpandable and used only by expandGenerator, so setExpandable must run before
     * any call to expandGenerator.
     */
    private AbstractExpandableOptions expandableOptions;
    private String expandKey;

    /**
     * Appended to a generator's unique id to form its checkbox option key, so id "x" is stored
     * under "xOn".
     */
    private static final String ON_SUFFIX = "On";
    private static final int PROGRESS_BAR_WIDTH = 50;
    /**
     * Measured once when the class loads by creating a help button and reading its preferred
     * width; createPanel adds it to rows that show help.
     */
    private static final int HELP_BUTTON_WIDTH = GuiUtilities.createHelpButton().getPreferredSize().width;

    /**
     * Stores the options corresponding to a generator as well as references to its progress bar.
     */
    private class GeneratorOptionRow {
        private final SequenceAnnotationGenerator generator;
        private Options.BooleanOption checkBox;
        private JProgressBar progressBar;
        private final Options.Option progressOption;
        private final Options.Option<String, ? extends JComponent> labelOption;
        private final Options.Option statusOption;
        /**
         * Starts true so the bar shows indeterminate progress until the first fraction arrives.
         */
        private boolean indeterminate = true;
        private int progressValue;
        /**
         * Guards indeterminate, progressValue and the creation of progressBar, which progress
         * callbacks and UI code both touch.
         */
        private final Object lock = new Object();

        private String warningText = "";
        private final Options.Option warningOption;

        /**
         * Registers the progress listener before any component exists; progress that arrives
         * earlier is kept in the fields and applied when the bar is built.
         */
        private GeneratorOptionRow(SequenceAnnotationGenerator generatorArg, Options.BooleanOption checkBoxArg, Options options) {
            this.generator = generatorArg;
            this.checkBox = checkBoxArg;
            manager.generators.addProgressListener(generatorArg, createProgressListener());

            progressOption = options.addCustomComponent(new ComponentCreator() {
                @Override
                public JComponent create() {
                    ensureProgressBar();
                    return progressBar;
                }
            });
            progressOption.setFillHorizontalSpace(true);
            // Hidden until updateVisibility finds the generator running.
            progressOption.setVisible(false);

            // Starts empty; updateVisibility fills it with the new-count suffix.
            labelOption = addLabel("");

            statusOption = options.addCustomComponent(new ComponentCreator() {
                @Override
                public JComponent create() {
                    return new JLabel("");
                }
            });
            statusOption.setFillHorizontalSpace(true);
            statusOption.setVisible(false);

            warningOption = addCustomComponent(new ComponentCreator() {
                @Override
                public JComponent create() {
                    return new WarningIcon();
                }
            });
            // Stays hidden until setWarning stores non-empty text.
            warningOption.setVisible(false);
        }

        /**
         * Builds the bar lazily the first time the progress component is created, then applies the
         * current progress state so earlier callbacks are not lost.
         */
        private void ensureProgressBar() {
            if (progressBar != null) {
                return;
            }
            synchronized (lock) {
                // On Mac a plain JProgressBar in the mini size variant is used, and its
                // removeNotify also reports ancestorRemoved to its own ancestor listeners;
                // elsewhere a CandyProgressBar is used.
                if (SystemUtilities.isMac()) {
                    progressBar = new JProgressBar(0, 100) {
                        @Override
                        public void removeNotify() {
                            super.removeNotify();

                            // tell the ancestor listeners explicitly that this bar has been removed
                            AncestorListener[] ancestorListeners = getAncestorListeners();
                            for(AncestorListener listener : ancestorListeners) {
                                listener.ancestorRemoved(new AncestorEvent(getPanel(), AncestorEvent.ANCESTOR_REMOVED, this, getParent()));
                            }
                        }
                    };
                    progressBar.putClientProperty("JComponent.sizeVariant", "mini");
                }
                else {
                    progressBar = new CandyProgressBar(0, 100);
                }
                // Width is fixed at PROGRESS_BAR_WIDTH (50) while the natural height is kept;
                // createPanel relies on this width when sizing rows.
                progressBar.setPreferredSize(new Dimension(PROGRESS_BAR_WIDTH, progressBar.getPreferredSize().height));
            }
            updateProgressBar();
        }

        /**
         * Copies the shared state under the lock, then touches the bar outside it; the value is
         * only applied in determinate mode.
         */
        private void updateProgressBar() {
            boolean indeterminate;
            int progressValue;
            synchronized (lock) {
                indeterminate = this.indeterminate;
                progressValue = this.progressValue;
            }

            if (progressBar != null) {
                progressBar.setIndeterminate(indeterminate);
                if (!indeterminate) {
                    progressBar.setValue(progressValue);
                }
            }
        }

        /**
         * One runnable instance is reused for every scheduled progress repaint.
         */
        private Runnable progressTask = new Runnable() {
            @Override
            public void run() {
                updateProgressBar();
            }
        };

        /**
         * Does nothing until the bar exists; the state stays in the fields and ensureProgressBar
         * applies it later.
         */
        private void scheduleProgressUpdate() {
            synchronized (lock) {
                if(progressBar == null) {
                    return;
                }
                // Hands the repaint to the manager's scheduler with a delay argument of 20 instead
                // of updating the bar from the calling thread.
                manager.scheduler.schedule(progressTask, 20, false);
            }
        }

        /**
         * When the generator is running but the progress bar is not yet shown, the visibility
         * change is queued through CallSoon with a delay argument of 200; otherwise it is applied
         * at once.
         */
        void scheduleUpdate() {
            if (manager.generators.isRunning(generator) && !progressOption.isVisible()) {
                CallSoon.add(hideWarningTask, 200, true);
            }
            else {
                updateVisibility();
            }
        }

        private Runnable hideWarningTask = new Runnable() {
            @Override
            public void run() {
                updateVisibility();
            }
        };

        /**
         * Cancels any queued update first, so a direct call supersedes a deferred one. Running
         * shows only the progress bar; idle shows the status label, and the count label only when
         * there is no warning.
         */
        void updateVisibility() {
            boolean hasWarning = warningText.length() > 0;
            CallSoon.cancel(hideWarningTask);

            boolean selected = manager.generators.isRunning(generator);
            progressOption.setVisible(selected);
            labelOption.setVisible(!selected && !hasWarning);
            statusOption.setVisible(!selected);
            // The label always gets the new-count suffix, for example " (0 new)" when a finished
            // generator found nothing.
            labelOption.setValue(getNewCountSuffix(generator));
            if (hasWarning) {
                warningOption.getComponent().setToolTipText(warningText);
            }
            warningOption.setVisible(hasWarning);
        }

        /**
         * Callbacks only record state and schedule a repaint. A fraction of 0.456 is stored as 45,
         * because the cast truncates after multiplying by 100.
         */
        AnnotationGeneratorRunner.ProgressListener createProgressListener() {
            return new AnnotationGeneratorRunner.ProgressListener() {
                @Override
                public void setProgress(double fraction) {
                    synchronized (lock) {
                        indeterminate = false;
                        progressValue = (int)(fraction * 100);
                    }
                    scheduleProgressUpdate();
                }

                @Override
                public void setIndeterminate() {
                    synchronized (lock) {
                        indeterminate = true;
                    }
                    scheduleProgressUpdate();
                }
            };
        }

        /**
         * Sets a warning on this generator.
         *
         * @param warning The warning.  Should be short but informative. Passing in <code>null</code> or an empty
         *                String will remove the warning.
         */
        public void setWarning(String warning) {
            // Null is treated like an empty string, which hides the warning icon.
            if(warning == null) {
                warning = "";
            }
            // Identical text returns early, so repeated warnings cause no extra visibility
            // updates.
            if(warning.equals(this.warningText)) {
                return;
            }
            this.warningText = warning;
            scheduleUpdate();
        }
    }

    /**
     * Insertion-ordered, so rows are visited in the same order as the generator list.
     */
    private final Set<GeneratorOptionRow> rows = new LinkedHashSet<GeneratorOptionRow>();

    /**
     * Creates the options.
     *
     * @param info     the view descriptor whose options these are
     * @param manager  the manager
     * @param generators the annotation generators to add options for
     * @param controlsKey the key these generator options are registered under
     */
    public SequenceViewerAnnotationGeneratorOptions(SequenceViewDescriptor info, final SequenceViewerManager manager, List<SequenceAnnotationGenerator> generators,
                                                    String controlsKey) {
        super(info, manager);
        this.controlsKey = controlsKey;

        // Records emptiness before the loop, which adds nothing for an empty list.
        noGenerators = generators.isEmpty();
        for (int i = 0, generatorsSize = generators.size(); i < generatorsSize; i++) {
            // With several generators a divider goes before every row except the first; three
            // generators give two dividers. A single generator instead gets one divider after its
            // row via lastOption.
            if (generators.size() != 1 && i > 0) {
                addDivider("");
            }
            addGeneratorOption(generators.get(i), generators.size() == 1);
        }
    }

    /**
     * Adds options for a single annotation generator.
     *
     * @param generator the annotation generator.
     * @param lastOption whether or not this is the only generator being added.
     */
    private void addGeneratorOption(final SequenceAnnotationGenerator generator, final boolean lastOption) {
        // The generator's own options come from the manager, and any change to them saves
        // preferences, but only once this panel is initialized, so values set during setup do not
        // trigger saves.
        final Options options = manager.generators.getOptions(generator);
        options.addChangeListener(() -> {
            if (isInitialized()) {
                savePreferences();
            }
        });
        // let's start a new box lock for this generator and its checkbox plus whatever else we want right-aligned
        // we'll attach the options to that for now, and then the help button
        beginAlignHorizontally(null, false);
        
        final Options.BooleanOption option = addBooleanOption(getOnOptionKey(generator.getUniqueId()), generator.getNameInSequenceViewer(), false);
        option.setDescription(generator.getActionOptions().getDescription());
        // A disabled checkbox reads as off.
        option.setDisabledValue(false);
        option.setProOnly(generator.getActionOptions().isProOnly());
        // Restoring a saved value is turned off while tests run and otherwise left to the
        // generator, given the current documents and sequence selection.
        option.setRestorePreferenceApplies(!TestGeneious.isRunningTest() && generator.restorePreferenceApplies(manager.getDocuments(), manager.getSequenceSelection()));
        // The row adds its progress, label, status and warning components to this panel inside the
        // aligned line opened above.
        final GeneratorOptionRow row = new GeneratorOptionRow(generator, option, this);
        this.rows.add(row);

        // The help button is only added when the generator supplies non-empty help text;
        // createPanel applies the same check when sizing.
        final String help = generator.getHelp();
        if (help != null && help.length() > 0) {
            addCustomComponent(new ComponentCreator() {
                public JComponent create() {
                    GButton helpButton = GuiUtilities.createHelpButton(generator.getNameInSequenceViewer(), help);
                    if (!SystemUtilities.isMac()) {
                        helpButton.setPaintBorderOnlyOnMouseOver(true);
                    }
                    return helpButton;
                }
            });
        }
        
        endAlignHorizontally();
        
        if (lastOption) addDivider("");

        // Each checkbox change posts a selection event; when checked it enables the annotation
        // controls and selects the generator. It clears any pending selection, then refreshes the
        // panel, the generator list and the annotations.
        option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                manager.eventBus.post(new GeneratorSelectionEvent(generator.getUniqueId(), option.getValue()));
                if(option.getValue()){
                    manager.annotationState.controls.controlsEnabled.setValue(true);
                }
                clearPendingKey();
                if(option.getValue()) {
                    manager.annotationState.controls.selectGenerator(generator);
                }
                refresh();
                manager.generators.generatorsChanged();
                // Records usage under "Operation_" followed by the generator id on every change,
                // checked or unchecked.
                com.nordedex.geneious.common.operations.OperationLogger.recordUsage("Operation_" + generator.getUniqueId());
                manager.annotationManager.refreshAnnotations();
            }
        });

        // The action button sits between two glues in its own box, so it is centred on a line of
        // its own with a 3 pixel top gap.
        GButton button = manager.generators.createActionButton(generator);
        Box box = Box.createHorizontalBox();
        box.setBorder(new EmptyBorder(3, 0, 0, 0));
        box.add(Box.createHorizontalGlue());
        box.add(button);
        box.add(Box.createHorizontalGlue());
        // the button goes on its own line so that it is centered
        addCustomComponent(box);
        
        // The generator's options are nested under its unique id and made dependent on the
        // checkbox.
        addChildOptions(generator.getUniqueId(), null, null, options, false);
        option.addChildOptionsDependent(options, true, false);
    }

    /**
     * @param generatorID The unique Id of the generator to get the option key for
     * @return The key of the option determining if a generator is on or off
     * @see #getGeneratorOptionMap
     */
    private static String getOnOptionKey(String generatorID) {
        return generatorID + ON_SUFFIX;
    }

    /**
     * Gets a map from all generator On options to the controls key.
     * @return A map from all generator On options to the controls key.
     */
    HashMap<Options.BooleanOption, String> getGeneratorOptionMap() {
        // Builds a new map on each call; every checkbox maps to the same controls key.
        HashMap<Options.BooleanOption, String> result = new HashMap<Options.BooleanOption, String>();
        for (GeneratorOptionRow row : rows) {
            result.put(row.checkBox, controlsKey);
        }

        return result;
    }

    @Override
    protected void refresh() {
        // After the base refresh, the row visibility and the any-running flag are brought up to
        // date.
        super.refresh();
        updateGeneratorStates();
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        // Checkbox rows take a JSpinner's preferred height so they line up with rows that hold
        // spinners.
        int height = new JSpinner().getPreferredSize().height;
        int realPreferredWidth = 0;
        int padding = 6;
        for (GeneratorOptionRow row : rows) {
            JCheckBox component = (JCheckBox) row.checkBox.getComponent();
            component.setFont(component.getFont().deriveFont(Font.BOLD));
            // Clearing the preferred size first lets the bold font's natural width be measured
            // before the height is fixed.
            component.setPreferredSize(null);
            int width = component.getPreferredSize().width;
            component.setPreferredSize(new Dimension(width, height));
            // Row width is checkbox width plus the 50 pixel progress bar, plus the help button
            // when help exists; a 120 pixel checkbox without help needs 170.
            width += PROGRESS_BAR_WIDTH;
            String help = row.generator.getHelp();
            if (help != null && help.length() > 0) {
                width += HELP_BUTTON_WIDTH;
            }
            if(SequenceViewerControls.debug){
                GeneralUtilities.println("generator: " + row.generator.getNameInSequenceViewer()
                        + " width=" +width);
            }
            realPreferredWidth = Math.max(realPreferredWidth, width);
        }

        // the minimum size is reported as the preferred size, which is at least wide enough for every generator row
        final int finalMinimumWidth = realPreferredWidth + padding;
        JPanel panel1 = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }

            @Override
            public Dimension getPreferredSize() {
                int max = Math.max(super.getPreferredSize().width, finalMinimumWidth);
                return new Dimension(max, super.getPreferredSize().height);
            }
        };
        panel1.add(Box.createRigidArea(new Dimension(padding, 1)), BorderLayout.EAST);
        panel1.add(panel, BorderLayout.CENTER);
        return panel1;
    }

    /**
     * @return Whether these options contain no generators
     */
    public boolean isEmpty() {
        return noGenerators;
    }

    /**
     * Schedules a visibility update for every row and reports whether any generator is running;
     * the report is skipped while the manager has no annotation state.
     */
    public void updateGeneratorStates() {
        boolean anySelected = false;

        for(GeneratorOptionRow row : rows) {
            row.scheduleUpdate();
            if(manager.generators.isRunning(row.generator)) {
                anySelected = true;
            }
        }

        if(manager.annotationState != null) {
            manager.annotationState.setGeneratorsSelected(controlsKey, anySelected);
        }
    }

    /**
     * Returns "" when the generator is disabled. Otherwise it sums the new annotations counted for
     * this generator by every provider.
     */
    private String getNewCountSuffix(SequenceAnnotationGenerator generator) {
        if (!manager.generators.isEnabled(generator.getUniqueId())) {
            return "";
        }
        int count = 0;
        for(AnnotationOptionsProvider provider : manager.annotationManager.getProviders()) {
            count += manager.annotationManager.getProviderFor(provider.key).countNew(generator.getUniqueId());
        }
        String s = "";
        final boolean selected = manager.generators.isRunning(generator);
        // A zero count shows nothing while the generator is running or if it has never run; after
        // a finished run it shows " (0 new)".
        if (count == 0) {
            if(selected || !manager.generators.hasRun(generator.getUniqueId())) {
                return "";
            }
            else {
                s = "0 new";
            }
        }
        else {
            // A non-zero count is formatted by StringUtilities.commaFormat and wrapped as "
            // (<count> new)".
            s = StringUtilities.commaFormat(count) + " new";
        }
        return " (" + s + ")";
    }

    public void setExpandable(AbstractExpandableOptions expandableOptions, String key) {
        this.expandableOptions = expandableOptions;
        this.expandKey = key;
    }

    /**
     * Returns false when the generator has no name in the sequence viewer or no checkbox here.
     * Otherwise it expands and uncollapses the section, checks the box and highlights it.
     */
    public boolean expandGenerator(SequenceAnnotationGenerator generator) {
        if(generator.getNameInSequenceViewer() == null) {
            return false;
        }
        Option option = getOption(getOnOptionKey(generator.getUniqueId()));
        if(option == null ) {
            return false;
        }

        expandableOptions.setExpanded(expandKey, true, true);
        expandableOptions.setCollapsed(false);
        option.setValue(true);
        com.nordedex.components.ComponentHighlighter.highlight(option.getComponent());
        return true;
    }

    /**
     * Posts the selection event even when no checkbox exists for the id; the return value only
     * says whether a checkbox was found and set.
     */
    public boolean setGeneratorSelected(String generatorId, boolean selected) {
        manager.eventBus.post(new GeneratorSelectionEvent(generatorId, selected));
        Option option = getOption(getOnOptionKey(generatorId));
        if(option != null) {
            option.setValue(selected);
            return true;
        }
        return false;
    }

    private String pendingKey = null;
    
     /**
      * Unchecks the generator and remembers it for restorePendingSelection. The key is assigned
      * after the call returns, so a clear from the checkbox listener during the call does not wipe
      * it.
      */
     public void selectGenerator(String generatorId){
        if(setGeneratorSelected(generatorId, false)){
            pendingKey = generatorId;
        }
    }
    
    /**
     * Re-checks the remembered generator; if its checkbox changes, the change listener then clears
     * the pending key.
     */
    public void restorePendingSelection(){
        if(pendingKey != null){
            setGeneratorSelected(pendingKey, true);
        }
    }
    
    public void clearPendingKey(){
        pendingKey = null;
    }

    /**
     * Returns false for ids with no checkbox here.
     */
    public boolean isGeneratorSelected(String generatorId) {
        Option option = getOption(getOnOptionKey(generatorId));
        if(option == null) {
            return false;
        }
        return(Boolean)option.getValue();
    }

    /**
     * Only unchecks generators whose annotation group yields exactly one annotation type, and that
     * type is the given one; generators with several types stay on.
     */
    public void disableGeneratorsFor(String shouldIgnoreGeneratorType) {
        for(SequenceAnnotationGenerator generator : manager.generators.getGenerators()) {
            SequenceAnnotationGroup generatedAnnotationGroup = generator.getGeneratedAnnotationGroup();
            if(generatedAnnotationGroup != null) {
                if (generatedAnnotationGroup.getAnnotationTypes().size() == 1 && generatedAnnotationGroup.getAnnotationTypes().contains(shouldIgnoreGeneratorType)) {
                    setGeneratorSelected(generator.getUniqueId(), false);
                }
            }
        }
    }

    /**
     * Sets a warning on the generator.
     *
     * @param generator The generator this warning applies to
     * @param warning The warning.  Should be short but informative. Passing in <code>null</code> or an empty String will remove the warning.
     */
    public void setGeneratorWarning(SequenceAnnotationGenerator generator, String warning) {
        // Rows are matched by generator identity, not by id, so only the same generator instance
        // gets the warning.
        for (GeneratorOptionRow row : rows) {
            if(row.generator == generator) {
                row.setWarning(warning);
            }
        }
    }
}
