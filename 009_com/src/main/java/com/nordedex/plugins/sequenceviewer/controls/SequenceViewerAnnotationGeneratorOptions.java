package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.ComponentUtils;
import com.nordedex.geneious.common.operations.OperationUsageTracker;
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
import com.nordedex.plugins.sequenceviewer.GeneratorToggleEvent;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.GeneratorProgress;

import java.awt.BorderLayout;
import java.awt.Component;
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

/**
 * This class creates and manages the annotation generator options for the sequence viewer.
 */
public class SequenceViewerAnnotationGeneratorOptions extends AbstractSequenceViewerOptions {

    // True if there are no annotation generators of any kind specified for the options
    private final boolean noGenerators;
    private final String controlsKey;
    private AbstractExpandableOptions expandableOptions;
    private String expandKey;
    private static final String ON_SUFFIX = "On";

    // Width for the progress bars shown when generators are selected
    private static final int PROGRESS_BAR_WIDTH = 50;
    /**
     * Measured once, when the class loads, from a freshly created help button.
     */
    private static final int helpButtonWidth = GuiUtilities.createHelpButton().getPreferredSize().width;

    /*
    GeneratorRow holds the components relating to a single generator in the sequence viewer's annotation options tree.
     */
    private class GeneratorRow {
        private final SequenceAnnotationGenerator generator;
        private final Options.BooleanOption selectOption;
        private JProgressBar progressBar;
        private final Options.Option progressOption;
        private final Options.Option warningIcon;
        private final Options.Option<String, ? extends JComponent> helpLabelOption;
        private final Options.Option statusLabel;
        private boolean indeterminate = true;     // True if the progress bar is indeterminate
        private int progressValue;
        private final Object progressLock = new Object();   // Used for synchronising progress bar access when the generator is working
        private String warningText = "";

        /**
         * @param generator the annotation generator to be managed by this row instance
         * @param selectOption the option for selecting this generator in the options tree
         * @param options the options object associated with this generator
         */
        private GeneratorRow(SequenceAnnotationGenerator generator, Options.BooleanOption selectOption, Options options) {
            this.generator = generator;
            this.selectOption = selectOption;
            manager.annotationsHelper.setProgressListener(generator, createProgressListener());
            progressOption = options.addCustomComponent(() -> {
                ensureProgressBar();
                return progressBar;
            });
            progressOption.setFillHorizontalSpace(true);
            progressOption.setVisible(false);
            helpLabelOption = addLabel("");
            statusLabel = options.addCustomComponent(() -> new JLabel(""));
            statusLabel.setFillHorizontalSpace(true);
            statusLabel.setVisible(false);
            warningIcon = addCustomComponent(WarningIcon::new);
            warningIcon.setVisible(false);
        }

        // Instantiates and configures the underlying progress bar used by the Options Panel if it does not already exist
        private void ensureProgressBar() {
            // A bar that already exists is reused. The check sits outside the lock, and the bar is
            // created at most once per row.
            if (progressBar != null) {
                return;
            }
            synchronized (progressLock) {
                progressBar = new JProgressBar(0, 100) {
                    @Override
                    public void removeNotify() {
                        // On Mac, the ancestor listeners are told of the removal explicitly once
                        // the bar leaves its parent.
                        super.removeNotify();

                        // Only needed on Mac
                        if (!SystemUtilities.isMac()) {
                            return;
                        }
                        // Notify the ancestor listeners that the progress bar has been removed
                        AncestorListener[] ancestorListeners = getAncestorListeners();
                        for (AncestorListener listener : ancestorListeners) {
                            listener.ancestorRemoved(new AncestorEvent(getPanel(), AncestorEvent.ANCESTOR_REMOVED, this,
                                    getParent()));
                        }
                    }

                    @Override
                    // Refresh the progress display whenever the visibility changes
                    public void setVisible(boolean aFlag) {
                        super.setVisible(aFlag);
                        updateProgress();
                    }
                };
                progressBar.setPreferredSize(new Dimension(PROGRESS_BAR_WIDTH,
                        progressBar.getPreferredSize().height));
            }
            updateProgress();
        }

        // Configures the progress bar using whatever the latest values are for the following fields:
        // - boolean indeterminate
        // - int progressValue
        private void updateProgress() {
            boolean indeterminate;
            int value;
            synchronized (progressLock) {
                // Indeterminate mode is applied only while the bar is visible, so a hidden bar is
                // never left animating. Once it becomes visible, the setVisible override re-runs
                // this method.
                indeterminate = this.indeterminate && progressBar.isVisible();
                value = this.progressValue;
            }
            if (progressBar != null) {
                progressBar.setIndeterminate(indeterminate);
                if (!indeterminate) {
                    progressBar.setValue(value);
                }
            }
        }

        // Runnable that defers the execution of updateProgress()
        private final Runnable progressUpdater = this::updateProgress;

        // Schedules the progress bar for an incoming update that is instantiated by progressUpdater
        private void scheduleProgressUpdate() {
            synchronized (progressLock) {
                if (progressBar != null) {
                    // Updates are only scheduled once the bar exists. Earlier progress is kept in
                    // the fields and applied by ensureProgressBar when the bar is created. The
                    // same progressUpdater instance is passed on every call.
                    manager.edtRunner.schedule(progressUpdater, 20, false);
                }
            }
        }

        void scheduleUpdate() {
            // do immediate for non-selected items, delay for selected items that don't have progress bars yet.
            if (manager.annotationsHelper.isSelected(generator) && !progressOption.isVisible()) {
                CallSoon.add(deferredUpdate, 200, true);
            } else {
                updateVisibility();
            }
        }

        private final Runnable deferredUpdate = this::updateVisibility;  // runnable that defers visibility update

        void updateVisibility() {
            boolean warning = warningText.length() > 0;
            // Cancelling here stops an earlier deferred call from repeating this work after a
            // direct call has already brought the row up to date.
            CallSoon.cancel(deferredUpdate);  // ensure this is accurate even if visibility is updated by other methods
            boolean selected = manager.annotationsHelper.isSelected(generator);
            progressOption.setVisible(selected);  // progress option is the main thing that needs to show when the generator is running. 
            // The help label gives way to the progress bar when selected, and to the warning icon
            // when a warning is set.
            helpLabelOption.setVisible(!selected && !warning);
            statusLabel.setVisible(!selected);
            helpLabelOption.setValue(getNewCountLabel(generator));
            if (!selected) {
                // Unselect is only called for generators the helper has registered. Select is
                // called whenever the row is selected.
                if (manager.annotationsHelper.isRegistered(generator.getUniqueId())) {
                    manager.annotationsHelper.unselect(generator);
                }
            } else {
                manager.annotationsHelper.select(generator);
            }
            if (warning) {
                warningIcon.getComponent().setToolTipText(warningText);
            }
            warningIcon.setVisible(warning);
        }

        // Returns a progress listener specific to the current generator row. Updates the progress bar when the
        // underlying listener calls one of the following methods:
        // - setProgress(double progress)
        // - void setIndeterminate()
        GeneratorProgress.ProgressListener2 createProgressListener() {
            return new GeneratorProgress.ProgressListener2() {
                @Override
                public void setProgress(double progress) {
                    synchronized (progressLock) {
                        indeterminate = false;
                        // Progress arrives as a fraction and is scaled to the bar's 0 to 100 range
                        // with truncation. For example, 0.375 becomes 37.
                        progressValue = (int) (progress * 100);
                    }
                    // Scheduling happens outside the lock block that set the fields, so the update
                    // reads whatever values are latest when it runs.
                    scheduleProgressUpdate();
                }

                @Override
                public void setIndeterminate() {
                    synchronized (progressLock) {
                        indeterminate = true;
                    }
                    scheduleProgressUpdate();
                }
            };
        }

        /**
         * Set a warning for this row, which is a text string that can indicate some potential problem
         * with running the generator for this row.
         * @param warning may be null or empty which will remove any warning.
         */
        public void setWarning(String warning) {
            // A null warning is treated as empty, which clears the warning.
            if (warning == null) {
                warning = "";
            }
            // Setting the same warning again returns early, so no extra update is scheduled.
            if(warning.equals(warningText)){
                return;
            }
            this.warningText = warning;
            scheduleUpdate();
        }
    }

    // Set holding a row for each annotation generator option in the sequence viewer's options tree
    private final Set<GeneratorRow> rows = new LinkedHashSet<GeneratorRow>();

    /**
     * @param info SequenceDocumentInfo encapsulating the active sequence
     * @param manager the sequence viewer manager
     * @param generators list of generators that this class should create options for
     * @param controlsKey key under which these options are reported to the controls
     */
    public SequenceViewerAnnotationGeneratorOptions(SequenceDocumentInfo info, SequenceViewerManager manager,
            List<SequenceAnnotationGenerator> generators, String controlsKey) {
        super(info, manager);
        this.controlsKey = controlsKey;
        this.noGenerators = generators.isEmpty();
        for (int i = 0, size = generators.size(); i < size; i++) {
            // With several generators, a divider goes before every generator except the first. A
            // lone generator instead gets a divider after its row.
            if (generators.size() != 1 && i > 0) {
                addDivider("");
            }
            addGenerator(generators.get(i), generators.size() == 1);
        }
    }

    // Creates an annotation generator option in the sequence viewer's options tree based on the following information:
    // - SequenceAnnotationGenerator generator - annotation generator associated with option
    // - boolean isSingle - true if this is the only generator in the sequence viewer options tree
    private void addGenerator(final SequenceAnnotationGenerator generator, boolean isSingle) {
        // Configure options associated with generator
        final Options options = manager.annotationsHelper.getOptions(generator);
        options.addChangeListener(() -> {
            // Preferences are only saved once the options are initialized, so changes made while
            // building the options are not written out.
            if (isInitialized()) {
                savePreferences();
            }
        });
        beginAlignHorizontally(null, false);

        // Configure generator selection checkbox
        final BooleanOption option = addBooleanOption(optionKey(generator.getUniqueId()),
                generator.getNameInSequenceViewer(), false);
        option.setDescription(generator.getActionOptions().getDescription());
        option.setDisabledValue(false);
        option.setProOnly(generator.getActionOptions().isProOnly());
        // Restoring the saved on/off state is turned off under tests. Otherwise it depends on the
        // generator's view of the current sequence length and count.
        option.setRestorePreferenceApplies(
                !TestGeneious.isRunningTest() &&
                        generator.restorePreferenceApplies(manager.getMaxSequenceLength(), manager.getSequenceCount()));
        final GeneratorRow row = new GeneratorRow(generator, option, this);
        rows.add(row);

        // Add help button next to generator
        String help = generator.getHelp();
        if (help != null && help.length() > 0) {
            final String finalHelp = help;
            addCustomComponent(
                    () -> GuiUtilities.createHelpButton(generator.getNameInSequenceViewer(), finalHelp));
        }
        endAlignHorizontally();
        if (isSingle) {
            addDivider("");
        }

        // Adds a listener that performs the following operations when the generator option is toggled:
        // - Post a toggle event
        // - Enable annotations and select the generator when it is turned on
        // - Clear any pending selection
        // - Apply the changes and refresh
        // - Record the operation usage
        // - Rebuild the annotations
        option.addChangeListener(() -> {
            manager.editing.post(new GeneratorToggleEvent(generator.getUniqueId(), option.getValue()));
            // Turning a generator on also switches annotations on. This happens before
            // clearPending and before the generator is selected.
            if (option.getValue()) {
                manager.controls.annotationOptions.enabledOption.setValue(true);
            }
            // Any user toggle drops a pending selection, so restorePending cannot later undo what
            // the user chose.
            clearPending();
            if (option.getValue()) {
                manager.controls.annotationOptions.selectGenerator(generator);
            }
            applyChanges();
            manager.annotationsHelper.refresh();
            OperationUsageTracker.recordUsage("Operation_" + generator.getUniqueId());
            manager.annotationsManager.rebuild();
        });

        // Add component associated with generator to options tree
        addCustomComponent(() -> {
            GButton button = manager.annotationsHelper.getButton(generator);
            Box box = Box.createHorizontalBox();
            box.setBorder(new EmptyBorder(3, 0, 0, 0));
            box.add(Box.createHorizontalGlue());
            box.add(button);
            box.add(Box.createHorizontalGlue());
            return box;
        });

        // Add child options associated with generator
        addChildOptions(generator.getUniqueId(), null, null, options, false);
        // The generator's child options depend on this checkbox.
        option.addChildOptionsDependent(options, true, false);
    }
    
    private static String optionKey(String generatorId) {
        // Checkbox option keys are the generator ID plus "On". For example, "abc" becomes "abcOn".
        return generatorId + ON_SUFFIX;
    }

    HashMap<BooleanOption, String> getGeneratorKeys() {
        HashMap<BooleanOption, String> result = new HashMap<BooleanOption, String>();

        for (GeneratorRow row : rows) {
            // Every generator checkbox maps to the same controls key.
            result.put(row.selectOption, controlsKey);
        }

        return result;
    }

    @Override
    protected void applyChanges() {
        super.applyChanges();
        refreshRows();
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();

        //Figure out the minimum width the parent panel must be to fit the generator rows.
        JSpinner spinner = new JSpinner();
        int bestSpinnerHeight = spinner.getPreferredSize().height;
        int minWidth = 0;

        // The same 6 pixels are added to the computed minimum width and reserved as the rigid area
        // on the east edge.
        int wideRowOffset = 6;
        for (GeneratorRow row : rows) {
            JCheckBox box = ((JCheckBox)row.selectOption.getComponent());
            Font font = box.getFont();
            Font boldFont = font.deriveFont(Font.BOLD);
            // Widths are measured with the bold font that will actually be displayed. Clearing the
            // preferred size first makes the measurement reflect that font.
            box.setFont(boldFont);
            box.setPreferredSize(null);
            int currentRowMinWidth = box.getPreferredSize().width;
            // The checkbox keeps its measured width but takes the spinner's preferred height, so
            // rows line up with spinner-based options.
            box.setPreferredSize(new Dimension(currentRowMinWidth, bestSpinnerHeight));  //Match spinner height

            // Every row reserves room for a progress bar, whether or not it is currently shown.
            currentRowMinWidth = currentRowMinWidth + PROGRESS_BAR_WIDTH;

            String help = row.generator.getHelp();
            if (help != null && help.length() > 0) {
                // The help button width is added only when the generator has help, matching where
                // addGenerator creates the button.
                currentRowMinWidth += helpButtonWidth;
            }

            if (SequenceViewerControls.startCollapsed) {
                GeneralUtilities.println("generator: " + row.generator.getNameInSequenceViewer() + " width=" + currentRowMinWidth);
            }

            minWidth = Math.max(minWidth, currentRowMinWidth);
        }

        // Example: if the widest row needs 174 pixels (checkbox 124 plus progress bar 50), the
        // panel is at least 180 wide.
        final int finalMinimumWidth = minWidth + wideRowOffset;

        final JPanel context = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getMinimumSize() {
                // The minimum size equals the preferred size, so layouts cannot squeeze the panel
                // below the width of its widest generator row.
                return getPreferredSize();
            }

            @Override
            public Dimension getPreferredSize() {
                // The panel's natural width wins when it is larger. The height is always the
                // natural height.
                int width = Math.max(super.getPreferredSize().width, finalMinimumWidth);
                return new Dimension(width, super.getPreferredSize().height);
            }
        };
        Component rigidArea = Box.createRigidArea(new Dimension(wideRowOffset, 1));
        context.add(rigidArea, BorderLayout.EAST);
        context.add(panel, BorderLayout.CENTER);
        return context;
    }

    /**
     * @return true if this options is empty(there are no generators to show).  If empty, the driving
     * code should not display any options
     */
    public boolean isNoGenerators() {
        return noGenerators;
    }

    public void refreshRows() {
        boolean selection = false;
        for (GeneratorRow row : rows) {
            row.scheduleUpdate();
            if (manager.annotationsHelper.isSelected(row.generator)) {
                selection = true;
            }
        }
        if (manager.controls != null) {
            // The controls are marked busy under this key whenever at least one generator is
            // selected.
            manager.controls.setBusy(controlsKey, selection);
        }
    }

    private String getNewCountLabel(SequenceAnnotationGenerator generator) {
        // Unregistered generators show no count.
        if (!manager.annotationsHelper.isRegistered(generator.getUniqueId())) {
            return "";
        }

        int totalNew = 0;
        for (AnnotationType type : manager.annotationsManager.getAnnotationTypes()) {
            totalNew += manager.annotationsManager.getCounter(type.key).countFor(generator.getUniqueId());
        }

        String newCount;
        boolean selected = manager.annotationsHelper.isSelected(generator);
        // Zero new annotations shows nothing when the generator is selected or not enabled, and "
        // (0 new)" otherwise.
        if (totalNew == 0) {
            if (selected || !manager.annotationsHelper.isEnabled(generator.getUniqueId())) {
                return ""; // If not yet annotated, or already selected, don't show new count
            } else {
                newCount = "0 new";
            }
        } else {
            newCount = StringUtilities.commaFormat(totalNew) + " new";
        }
        // The result has a leading space and parentheses, such as " (12 new)", so it can be
        // appended after the checkbox name.
        return " (" + newCount + ")";
    }

    public void setExpandable(AbstractExpandableOptions expandableOptions, String expandKey) {
        this.expandableOptions = expandableOptions;
        this.expandKey = expandKey;
    }

    public boolean selectGenerator(SequenceAnnotationGenerator generator) {
        // A generator without a sequence viewer name has no row here, so it cannot be selected.
        if (generator.getNameInSequenceViewer() == null) return false;
        Options.Option option = getOption(optionKey(generator.getUniqueId()));
        if (option == null) {
            return false;
        }
        // The section is expanded and uncollapsed before the value is set and scrolled to, so the
        // checkbox is on screen. This requires setExpandable to have been called first.
        expandableOptions.setExpanded(expandKey, true, true);
        expandableOptions.setCollapsed(false);
        option.setValue(true);
        ComponentUtils.scrollIntoView(option.getComponent());
        return true;
    }

    public boolean setGeneratorSelected(String generatorId, boolean state) {
        // The toggle event is posted even when no option exists for the ID. The return value
        // reports only whether an option was found and set.
        manager.editing.post(new GeneratorToggleEvent(generatorId, state));
        Options.Option option = getOption(optionKey(generatorId));
        if (option != null) {
            option.setValue(state);
            return true;
        }
        return false;
    }
    
    private String pendingSelection = null;
    
    /**
     * Set the annotation generator with the given generatorId as pending, turning it off.
     * A pending generator is turned back on by restorePending().
     * @param generatorId the unique ID of the generator
     */
    public void setPending(String generatorId) {
        // The ID is recorded as pending only if an option for it exists.
        if (setGeneratorSelected(generatorId, false)) {
            pendingSelection = generatorId;
        }
    }
    
    /**
     * Turn back on any pending generator selection.
     */
    public void restorePending() {
        if (pendingSelection != null) {
            // The pending ID stays set after restoring. Only clearPending, which also runs on any
            // checkbox change, removes it.
            setGeneratorSelected(pendingSelection, true);            
        }
    }
    
    /**
     * Clear any pending selection.
     */
    public void clearPending() {
        pendingSelection = null;
    }

    /**
     * @param generatorId the unique ID of the generator you wish to query
     * @return True if the given generator is selected (turned on) in the option panel. (Note that this does not necessarily imply
     *         that the generator is currently running).
     */
    public boolean isGeneratorSelected(String generatorId) {
        Option option = getOption(optionKey(generatorId));
        if(option == null) {
            return false;
        }
        // The option for this key is the generator's BooleanOption, so its value is a Boolean.
        return (Boolean)option.getValue();
    }

    /**
     * Turns off every generator whose only generated annotation type is the passed in type.
     * @param type the annotation type
     */
    public void selectByAnnotationType(String type) {
        for (SequenceAnnotationGenerator sequenceAnnotationGenerator : manager.annotationsHelper.getGenerators()) {
            SequenceAnnotationGroup group = sequenceAnnotationGenerator.getGeneratedAnnotationGroup();
            // A generator producing several annotation types, or none, is left unchanged.
            if(group != null && group.getAnnotationTypes().size() == 1 && group.getAnnotationTypes().contains(type)) {
                setGeneratorSelected(sequenceAnnotationGenerator.getUniqueId(), false);
            }
        }
    }

    public void setRowWarning(SequenceAnnotationGenerator generator, String string) {
        for (GeneratorRow row : rows) {
            // Rows are matched by identity against the generator instance they were built from.
            if (row.generator == generator) {
                row.setWarning(string);
            }
        }
    }
}
