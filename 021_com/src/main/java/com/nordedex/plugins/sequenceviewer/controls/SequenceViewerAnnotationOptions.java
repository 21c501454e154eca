/*
 * Builds the annotation section of the sequence viewer's options. It holds a "Show Annotations"
 * checkbox with a count label, a filter row whose text and key presses drive the viewer's
 * annotation manager, a hidden cut-positions option, a tracks child and one AnnotationTypeOptions
 * child for each displayable annotation group. updateAnnotationTypeOptions brings the per-group
 * children in line with the manager's current groups. It returns false when the existing children
 * no longer match, or when new groups appear but installing them is not allowed. Selection helpers
 * read and set selectedOption on every AnnotationTypeOptions child. Navigation buttons are
 * refreshed by a runnable handed to the viewer's scheduler.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.SearchPanelFocus;
import com.nordedex.components.TabExpandableOptions;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.actions.AnnotationIcons;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrack;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

import unnamed.AnnotationUtilities;
import unnamed.ProgressLog;

public class SequenceViewerAnnotationOptions extends AbstractSequenceViewerOptions{

    /**
     * Must be assigned before updateAnnotationTypeOptions first runs, because that method calls
     * canApply and setTypeOptions on it.
     */
    public final SequenceViewerTrackOptions tracks;
    public final BooleanOption showAnnotations;
    /**
     * Passed into every AnnotationTypeOptions child; toggling it notifies listeners and refreshes
     * all annotations.
     */
    public final BooleanOption showCutPositions;
    private final OptionsContext owner;
    private Option noAnnotationsLabel;
    private AbstractExpandableOptions tabOptions;
    /**
     * Shows the combined counts of every available group, rewritten at the end of each update that
     * returns true.
     */
    private JLabel countLabel = new JLabel();
    private SearchPanel searchPanel;

    /**
     * The placeholder text depends on the license, and on Mac it is empty for licensed users. The
     * filter is enabled only when annotations are shown and the context is Pro-licensed.
     */
    public void updateSearchPanel(){
        if(!sequenceViewer.optionsContext.isProLicensed()){
            searchPanel.setEmptyLabel("Filter (Pro only)");
        }else{
            searchPanel.setEmptyLabel(SystemUtilities.isMac() ? "" : "Filter");
        }

        searchPanel.setEnabled(showAnnotations.getValue() && sequenceViewer.optionsContext.isProLicensed());
    }

    /**
     * Order matters here: showAnnotations must exist before updateSearchPanel reads it,
     * noAnnotationsLabel must exist before updateAnnotationTypeOptions toggles it, and tracks must
     * exist before that update calls into it.
     */
    public SequenceViewerAnnotationOptions(final OptionsContext owner, final SequenceViewer sequenceViewer) {
        super(owner, sequenceViewer);
        this.owner = owner;

        beginAlignHorizontally(null, false);

        String showAnnotationsLabel = "<html><b>Show&nbsp;Annotations&nbsp;</b></html>";
        // The checkbox's minimum size is then pinned to its preferred size, so a narrow row does
        // not clip the bold label.
        showAnnotations = addBooleanOption("showAnnotations", showAnnotationsLabel, true);

        //noinspection ConstantConditions
        ((JCheckBox)showAnnotations.getComponent()).setMinimumSize(((JCheckBox)showAnnotations.getComponent()).getPreferredSize());

        searchPanel = new SearchPanel("Filter", null, true);
        updateSearchPanel();

        // Seeds the field with the manager's current search summary, so a newly built panel shows
        // the filter that is already in effect.
        String searchText = sequenceViewer.annotationManager.getSearchSummary();
        searchPanel.setSearchText(searchText);

        // Turning annotations off also clears the sidebar's annotation tree and details; the
        // sidebar tab visibility and the filter's enabled state follow the checkbox.
        showAnnotations.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                notifyChanged();
                sequenceViewer.annotationManager.refreshAll();
                if(!showAnnotations.getValue()) {
                    sequenceViewer.sidebar.annotationTree.clear();
                    sequenceViewer.sidebar.annotationDetails.clear();
                }
                sequenceViewer.sidebar.tabs.setAnnotationsVisible(showAnnotations.getValue());
                searchPanel.setEnabled(showAnnotations.getValue());
            }
        });
        addCustomComponent(countLabel);
        endAlignHorizontally();

        // Return turns the manager's search filter on; Shift+Return, below, turns it off.
        searchPanel.addReturnPressedListener(new SimpleListener() {
            public void objectChanged() {
                sequenceViewer.annotationManager.setSearchFilterEnabled(true);
            }
        });

        searchPanel.addShiftReturnPressedListener(new SimpleListener() {
            public void objectChanged() {
                sequenceViewer.annotationManager.setSearchFilterEnabled(false);
            }
        });

        // Escape in an empty filter field zooms the viewer out.
        searchPanel.addEscapePressedWhenEmptyListener(new SimpleListener(){
            public void objectChanged() {
                sequenceViewer.zoomController.zoomOut(true);
            }
        });

        // Starting a search passes the text to the manager. Stopping it clears the text, and if
        // the view is zoomed past full zoom it posts a hint that Esc zooms out, matching the
        // escape listener above.
        searchPanel.addSearchPanelListener(new SearchPanelListener(){
            public void searchStarted(String searchText) {
                sequenceViewer.annotationManager.setSearchText(searchText);                
            }

            public void searchStopped() {
                sequenceViewer.annotationManager.setSearchText("");
                if(sequenceViewer.zoomController.currentZoom > sequenceViewer.viewport.fullZoom) {
                    sequenceViewer.statusBar.setStatusLater("<Esc> zooms out", false);
                }
            }
        });

        addCustomComponent(createSearchRow());

        // The wording follows owner.sequenceCount; the label is shown only when the update finds
        // no annotations.
        final JLabel label = new JLabel(owner.sequenceCount == 1 ? "<html><i>This sequence has no annotations.</i></html>" : "<html><i>These sequences have no annotations.</i></html>");
        noAnnotationsLabel = addCustomComponent(label);
        noAnnotationsLabel.setFillHorizontalSpace(true);
        label.setBorder(new EmptyBorder(10,0,0,0));
        label.setHorizontalAlignment(SwingConstants.CENTER);

        // The label is empty and the option stays hidden; it exists as a stored value that is
        // shared with the type children.
        String showCutPositionsLabel = "";
        showCutPositions = addBooleanOption("showCutPositions", showCutPositionsLabel, true);
        showCutPositions.setVisible(false);
        showCutPositions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                notifyChanged();
                sequenceViewer.annotationManager.refreshAll();
            }
        });

        tracks = new SequenceViewerTrackOptions(owner, sequenceViewer);
        // Passing true lets groups that have no child yet get one created now.
        updateAnnotationTypeOptions(true);

        addChildOptions("tracks", "", null, tracks, false);
        showAnnotations.addChildOptionsDependent(tracks, true, false);
        
        // Warns when two constructions come within 100 of each other. The timestamp is only
        // updated when no warning is logged, so a run of rapid builds is measured from the last
        // slow one: builds at 0, 50 and 120 give one warning at 50 and a new timestamp at 120.
        if(SystemUtilities.currentTimeMillis() - lastConstructionTime < 100) {
            ProgressLog.logWarning("SequenceViewerAnnotationOptions are being constructed more rapidly than expected. If you are receiving this message repeatedly then talk to someone in the sequence view team (the options have gone in to an infinite loop).");
        }
        else {
            lastConstructionTime = SystemUtilities.currentTimeMillis();
        }
    }

    /**
     * Static, so every instance compares against the same last construction time.
     */
    private static long lastConstructionTime;

    /**
     * The activity spinner starts hidden and is handed to the annotation manager. Both side
     * markers take the spinner's width, keeping the filter centred whether or not the spinner
     * shows. Non-Mac platforms get 3 pixels of vertical padding, and the minimum size is pinned to
     * the preferred size.
     */
    private JPanel createSearchRow() {
        JComponent spinner = AnimatedIcon.getActivityIcon().createComponent();
        spinner.setBorder(new EmptyBorder(0, 3, 0, 3));
        spinner.setVisible(false);

        sequenceViewer.annotationManager.attachSearchComponent(spinner);

        JPanel searchRow = new JPanel(new BorderLayout());

        JPanel leftMarker = new JPanel();

        leftMarker.setPreferredSize(new Dimension(spinner.getPreferredSize().width, 1));

        JPanel rightMarker = new JPanel(new BorderLayout());
        rightMarker.add(spinner, BorderLayout.CENTER);
        rightMarker.setPreferredSize(new Dimension(spinner.getPreferredSize().width, 1));

        searchRow.add(leftMarker, BorderLayout.WEST);
        searchRow.add(searchPanel, BorderLayout.CENTER);
        searchRow.add(rightMarker, BorderLayout.EAST);

        if(!SystemUtilities.isMac()) {
            searchRow.setBorder(new EmptyBorder(3, 0, 3, 0));
        }
        searchRow.setMinimumSize(searchRow.getPreferredSize());

        return searchRow;
    }

    /**
     * Sets the text, then requests focus in two ways: through the window and through
     * SearchPanelFocus.
     */
    public void setSearchText(String searchText) {
        searchPanel.setSearchText(searchText);
        searchPanel.requestFocusInWindow();

        SearchPanelFocus.focus(searchPanel);
    }

    public boolean isSearchFocused() {
        return searchPanel.isFocusOwner();
    }

    /**
     * Builds a fresh instance from the same owner and viewer; no field of originalOptions other
     * than those two is read.
     */
    public SequenceViewerAnnotationOptions(SequenceViewerAnnotationOptions originalOptions) {
        this(originalOptions.owner, originalOptions.sequenceViewer);
    }

    /**
     * Runs the update without installing new groups, so false means the children cannot be brought
     * up to date without installing.
     */
    public boolean updateTypeOptionsIfPossible() {
        return updateAnnotationTypeOptions(false);
    }

    /**
     * Gives the checkbox the preferred height of a JSpinner while keeping its own width, then lets
     * the superclass build the panel.
     */
    @Override
    protected JPanel createPanel() {
        //Give the checkbox the height of a spinner
        //noinspection ConstantConditions
        ((JCheckBox)showAnnotations.getComponent()).setPreferredSize(new Dimension(((JCheckBox)showAnnotations.getComponent()).getPreferredSize().width, new JSpinner().getPreferredSize().height));
        return super.createPanel();
    }

    /**
     * Used only to swap the "annotations" tab icon, and only when it is a TabExpandableOptions.
     */
    public void setTabOptions(AbstractExpandableOptions tabOptions) {
        this.tabOptions = tabOptions;
    }

    /**
     * A search counts as active only when the counts are filtered-only and the manager's search
     * summary is non-empty.
     */
    private boolean isSearchActive(AnnotationManager.Counts counts) {
        return counts.isFilteredOnly() && sequenceViewer.annotationManager.getSearchSummary().length() > 0;
    }

    /**
     * Collects the available groups: those with a positive count, a displayable name and a
     * positive manager total. Each existing type child is then checked against them, and the
     * method returns false at the first child whose group is gone or whose isSelected() differs
     * from the single-track test. Children that pass have their labels refreshed, and earlier
     * children may already be relabelled when a later one fails. New groups are only created when
     * installAnnotationTypes is true. For example, groups gene (count 3) and CDS (count 0) give
     * available = {gene}.
     */
    private boolean updateAnnotationTypeOptions(boolean installAnnotationTypes) {
        //first, update which annotations are available
        List<AnnotationManager.AnnotationGroup> groups = new ArrayList<AnnotationManager.AnnotationGroup>(sequenceViewer.annotationManager.getAnnotationGroups());
        // Sorting by displayName, ignoring case, sets the order in which new children are added by
        // the loop further down.
        GeneralUtilities.sort(groups, new Comparator() {
            public int compareGroups(AnnotationManager.AnnotationGroup o1, AnnotationManager.AnnotationGroup o2) {
                AnnotationManager.AnnotationGroup annotationGroup1 = o1;
                AnnotationManager.AnnotationGroup annotationGroup2 = o2;
                return annotationGroup1.displayName.compareToIgnoreCase(annotationGroup2.displayName);
            }
            public int compare(Object o1, Object o2) {
                return compareGroups((AnnotationManager.AnnotationGroup)o1, (AnnotationManager.AnnotationGroup)o2);
            }
        });

        Set<String> available = new HashSet<String>();
        for(AnnotationManager.AnnotationGroup group : groups) {
            if(group.count <= 0) {
                continue;
            }
            if(!AnnotationUtilities.isDisplayable(group.name)) {
                continue;
            }
            if(sequenceViewer.annotationManager.getCountsForGroup(group.name).total > 0){
                available.add(group.name);
            }
        }

        // Starts true if the manager has any track list, even when no group turns out to be
        // available.
        boolean hasAnnotations = sequenceViewer.annotationManager.getTrackLists().iterator().hasNext();

        // Whatever is not matched by an existing child below is a new group still needing options.
        List<String> leftOver = new ArrayList<String>(available);

        for(Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            if(entry.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions annotationTypeOptions = (AnnotationTypeOptions) entry.getValue();
                AnnotationManager.Counts counts = sequenceViewer.annotationManager.getCountsForGroup(entry.getKey());

                if(!available.contains(entry.getKey()) || counts.total <= 0) {
                    return false;
                }
                else {
                    boolean onlyVisibleInOneTrack = isTypeOnlyVisibleInOneTrack(sequenceViewer.annotationManager.getOrCreateGroup(entry.getKey()));

                    if(!onlyVisibleInOneTrack && annotationTypeOptions.isSelected()) {
                        return false;
                    }
                    if(onlyVisibleInOneTrack && !annotationTypeOptions.isSelected()) {
                        return false;
                    }

                    leftOver.remove(entry.getKey());
                    annotationTypeOptions.updateLabel(" " + counts.getDisplayText(), installAnnotationTypes, isSearchActive(counts));
                    hasAnnotations = true;
                }
            }
        }

        // The tracks child can veto the update, in which case nothing further is installed.
        if(!tracks.canApply(installAnnotationTypes)) {
            return false;
        }

        // Types hidden below because they appear in one track still need their preferences saved.
        setSavePreferencesForInvisibleChildOptions(true);

        for(AnnotationManager.AnnotationGroup groupName : groups) {
            if(!leftOver.contains(groupName.name)) {
                continue;
            }

            // A new group without install permission ends the update with false after existing
            // labels were already refreshed.
            if(!installAnnotationTypes) {
                return false;
            }
            // Single-track types are hidden here and handed to tracks instead of showing in this
            // list.
            AnnotationTypeOptions typeOptions = new AnnotationTypeOptions(owner, sequenceViewer, groupName, showCutPositions);
            if (isTypeOnlyVisibleInOneTrack(groupName)) {
                typeOptions.setVisible(false);
                tracks.setTypeOptions(groupName, typeOptions);
            }
            // A group queued by addPendingType before its child existed is selected on creation
            // and then dequeued.
            if(pendingTypes.contains(groupName)) {
                typeOptions.selectedOption.setValue(true);
                pendingTypes.remove(groupName);
            }
            addChildOptions(groupName.name, null, null, typeOptions, false);
            showAnnotations.addChildOptionsDependent(typeOptions, true, false);
            hasAnnotations = true;

            AnnotationManager.Counts searchCounts = sequenceViewer.annotationManager.getCountsForGroup(groupName.name);
            typeOptions.updateLabel(" " + searchCounts.getDisplayText(), installAnnotationTypes, isSearchActive(searchCounts));
        }

        // The sidebar can be null, so it is checked before its tabs are updated.
        if(sequenceViewer.sidebar != null) {
            sequenceViewer.sidebar.tabs.setHasAnnotations(hasAnnotations);
        }

        // With no annotations the checkbox is disabled and hidden, and the centred "no
        // annotations" label replaces it.
        showAnnotations.setEnabled(hasAnnotations);
        showAnnotations.setVisible(hasAnnotations);
        noAnnotationsLabel.setVisible(!hasAnnotations);
        if(tabOptions instanceof TabExpandableOptions) {
            Icon icon = hasAnnotations ? AnnotationIcons.ANNOTATIONS_ICON.getIcon16() : IconUtilities.getIcons("noAnnotation16.png").getIcon16();
            ((TabExpandableOptions)tabOptions).setIcon("annotations", icon);
        }

        // Counts are gathered over all available names together, not per group.
        AnnotationManager.Counts searchCounts = sequenceViewer.annotationManager.getCountsForNames(available);

        countLabel.setText("  " + searchCounts.getDisplayText());

        return true;
    }

    /**
     * Returns false if any of the group's annotations are not shown. Otherwise it collects the
     * layout type names of tracks that contain the group, ignoring type visibility, and returns
     * false as soon as a second name appears. Two tracks of the same layout type give a set of
     * size 1 and true; no tracks give size 0 and false.
     */
    private boolean isTypeOnlyVisibleInOneTrack(AnnotationManager.AnnotationGroup group) {
        if (group.count != group.shownCount) {
            return false;
        }
        //is this type shown only once, in one type of track?
        Set<String> typesContained = new HashSet<String>();
        for(AnnotationTrack track : sequenceViewer.annotationManager.getAllTracks()) {
            if(track.countVisibleFor(group.name, AnnotationTrack.TypeVisibilityToRespect.none).total > 0 ) {
                typesContained.add(track.getLayoutType().getName());
                if(typesContained.size() > 1) {
                    return false;
                }
            }
        }
        return typesContained.size() == 1;
    }

    /**
     * Groups to be selected once their type child is created.
     */
    private final List<AnnotationManager.AnnotationGroup> pendingTypes = new ArrayList<AnnotationManager.AnnotationGroup>();
    /**
     * Queues the group only if no child is registered under its name yet.
     */
    public void addPendingType(AnnotationManager.AnnotationGroup group) {
        if(getChildOptions().get(group.name) == null) {
            pendingTypes.add(group);
        }
    }

    /**
     * updates the enabled state of all the navigation buttons (eg, disabled if no more annotations to the left of current location)
     */
    public void refreshNavigationButtons() {
        // Layouts are rebuilt first, so the canNavigate checks below run against the current
        // sequence layout.
        sequenceViewer.updateSequenceLayouts();

        long startTime = ProgressLog.startTiming();
        for(AnnotationManager.AnnotationGroup group : sequenceViewer.annotationManager.getAnnotationGroups()) {

            if (group.primaryAction != null) {
                // The second argument picks the direction: false for the primary action and true
                // for the secondary one.
                boolean enabled = sequenceViewer.navigator.canNavigate(group.name, false, null);
                group.primaryAction.setEnabled(enabled);
            }

            if (group.primaryAction != null) {
                boolean enabled = sequenceViewer.navigator.canNavigate(group.name, true, null);
                group.secondaryAction.setEnabled(enabled);

            }
        }

        tracks.refresh();
        // Logs the timing only when it exceeds the threshold of 100.
        ProgressLog.logIfSlow(startTime, 100, "checkAnnotationNavigationButtonsEnabledState");
    }

    /**
     * Does nothing while the viewer is busy; nothing here schedules it again afterwards.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            if(sequenceViewer.isBusy()) {
                return; //if busy with other stuff, don't adjust these
            }
            refreshNavigationButtons();
        }
    };

    /**
     * The same Runnable instance is passed on every call, with a delay argument of 100.
     */
    public void scheduleRefresh() {
        sequenceViewer.scheduler.schedule(refreshRunnable, 100, true);
    }

    public void repaintPanel() {
        getPanel().repaint();
    }

    /**
     * Does nothing when the generator has no group. Whether featureSettings is empty is read now,
     * and the switch-on happens later on the scheduler. At that point every generated type that
     * already has a type child is selected; other types are skipped.
     */
    public void enableGeneratedAnnotations(SequenceAnnotationGenerator generator) {
        final SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
        if(group == null) {
            return;
        }

        final boolean enableAnnotations = !sequenceViewer.featureSettings.isEmpty();
        sequenceViewer.scheduler.runLater(new Runnable() {
            public void run() {
                if(enableAnnotations) {
                    showAnnotations.setValue(true);
                }
                for(String type : group.getAnnotationTypes()) {
                    Options options = getChildOptions().get(type);
                    if(options instanceof AnnotationTypeOptions) {
                        ((AnnotationTypeOptions)options).selectedOption.setValue(true);
                    }
                }
            }
        });
    }

    /**
     * Starts as an immutable empty list and is always replaced, never modified in place.
     */
    private List<String> selectedTypeNames = Collections.emptyList();
    /**
     * The saved list is replaced only when it is empty or when more than one type is selected now.
     * A single selection left by selectOnlyType therefore does not overwrite a saved
     * multi-selection: with {gene, CDS} saved, selecting only gene keeps it, while selecting
     * {gene, mRNA} replaces it.
     */
    private void captureSelectedTypes() {
        List<String> currentlySelected = new ArrayList<String>();
        for(Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            String name = entry.getKey();
            if(entry.getValue() instanceof AnnotationTypeOptions && ((AnnotationTypeOptions)entry.getValue()).selectedOption.getValue()) {
                currentlySelected.add(name);
            }
        }
        if(selectedTypeNames.size() == 0 || currentlySelected.size() > 1) {
            selectedTypeNames = currentlySelected;
        }
    }

    /**
     * Selects exactly the saved names and deselects every other type. If nothing is saved, only
     * preferredGroup is selected; if that is also null, all types end up deselected. The saved
     * list is not cleared.
     */
    public void restoreSelectedTypes(AnnotationManager.AnnotationGroup preferredGroup) {
        List<String> toSelect = new ArrayList<String>(selectedTypeNames);
        if(toSelect.isEmpty() && preferredGroup != null) {
            toSelect.add(preferredGroup.name);
        }
        for(Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            String name = entry.getKey();
            if(entry.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions options = ((AnnotationTypeOptions)entry.getValue());
                boolean shouldSelected = toSelect.contains(name);
                options.selectedOption.setValue(shouldSelected);
            }
        }
    }

    /**
     * Captures the current selection first so restoreSelectedTypes can return to it.
     */
    public void selectOnlyType(AnnotationManager.AnnotationGroup group) {
        captureSelectedTypes();
        for(Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            if(entry.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions options = ((AnnotationTypeOptions)entry.getValue());
                options.selectedOption.setValue(entry.getKey().equals(group.name));
            }
        }
    }

    /**
     * Collects names from each child's group rather than from the map key.
     */
    public Set<String> getSelectedTypeNames() {
        Set<String> ret = new HashSet<String>();
        for(Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            if(entry.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions options = ((AnnotationTypeOptions)entry.getValue());
                if(options.selectedOption.getValue()) {
                    ret.add(options.group.name);
                }
            }
        }
        return ret;
    }

    public void addTypeMenuItems(JMenu menu, AnnotationManager.AnnotationGroup group) {
        AnnotationTypeOptions options = (AnnotationTypeOptions) getChildOptions().get(group.name);
        options.addMenuItems(menu);
    }

    /**
     * Returns null when the group has no child registered under its name.
     */
    public JComponent getTypeComponent(AnnotationManager.AnnotationGroup group, boolean createIfRequired) {
        AnnotationTypeOptions options = (AnnotationTypeOptions) getChildOptions().get(group.name);
        if (options == null) return null;
        return options.createComponent(createIfRequired);
    }

    public void onHidden() {
    }

    /**
     * A type counts as visible only when all its annotations are shown and they sit in tracks of
     * exactly one layout type.
     */
    public boolean isTypeVisible(AnnotationManager.AnnotationGroup group) {
        return isTypeOnlyVisibleInOneTrack(group);
    }


}
