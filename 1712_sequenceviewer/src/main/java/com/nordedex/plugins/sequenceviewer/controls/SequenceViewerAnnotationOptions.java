/*
 * Builds and maintains the annotation options panel of the sequence viewer. It holds a master show
 * checkbox, a count label, a filter panel, a placeholder message, a hidden cut-positions option,
 * track sub-options, and one AnnotationTypeOptions child per active type, keyed by an escaped type
 * name. populateAnnotationPanel2 builds these children when called with true from the constructor.
 * When called with false from refreshAnnotationPanel it only updates them, and returns false as
 * soon as the current types or their track placement no longer match the existing children. The
 * remaining public methods find type children by key and read or set their visibleOption values.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.TabExpandableOptions;
import com.nordedex.components.TextFieldUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.AnnotationSettingsChangedChange;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerActionsHandler;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.graphics.ViewerUtils;
import com.sorting.util.StringSorter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Options for the annotations shown in the sequence viewer.
 * The key functionality provided by this class is:
 * <ul>
 *     <li>Toggling the visibility of the annotations as a whole</li>
 *     <li>Showing the total count of annotations</li>
 *     <li>The visibility options for each type</li>
 *     <li>The annotation filter text box</li>
 * </ul>
 */
public class SequenceViewerAnnotationOptions extends AbstractSequenceViewerOptions {
    /**
     * Kept so the copy constructor can rebuild with the same descriptor; it is also passed to
     * every AnnotationTypeOptions created.
     */
    private final SequenceViewerDescriptor viewerInfo;

    /**
     * Half-transparent black, used as the text colour of the Types checkbox.
     */
    public static final Color shadowColor = new Color(0,0,0,128);


    /** The sub-options specific to visible annotation tracks */
    public final SequenceViewerTrackOptions trackOptions;

    /** Option for showing or hiding all annotations */
    public final Options.BooleanOption showAnnotationsOption;

    /** Option for showing cut positions */
    public final Options.BooleanOption cutPositionsOption;

    /**
     * Holds the "no annotations" message, which is visible only while hasAnnotations is false at
     * the end of populateAnnotationPanel2.
     */
    private Options.Option placeholderOption;
    /**
     * Set after construction; it is used only when it is a TabExpandableOptions, to swap the
     * annotations tab icon.
     */
    private AbstractExpandableOptions expandableOptions;
    /**
     * Shows the combined counts of all active types and is rewritten on every populate pass.
     */
    private JLabel annotationCountLabel = new JLabel();
    private FilterPanel filterPanel;

    /**
     * Master checkbox for all type children; it is added to the panel only when more than one type
     * is active at creation time.
     */
    private final GCheckBox typesCheckBox;

    /**
     * Delegates with an empty map, so no type is forced visible.
     */
    public SequenceViewerAnnotationOptions(SequenceViewerDescriptor info, SequenceViewerManager man) {
        this(info, man, Collections.<String, AnnotationType>emptyMap());
    }

    /**
     * typesToMakeVisible is a field initializer, so it already exists after super() and can be
     * filled here before populating uses it. The show-annotations listener below refers to
     * trackOptions and typesCheckBox, which are only assigned further down, so that option must
     * not fire before then.
     */
    public SequenceViewerAnnotationOptions(SequenceViewerDescriptor info, SequenceViewerManager man, Map<String, AnnotationType> typesToMakeVisible) {
        super(info, man);
        this.viewerInfo = info;
        this.typesToMakeVisible.putAll(typesToMakeVisible);

        beginAlignHorizontally(null, false);

        showAnnotationsOption = addBooleanOption("showAnnotations", "<html><b>Show&nbsp;Annotations&nbsp;</b></html>", true);
        ((JCheckBox) showAnnotationsOption.getComponent()).setMinimumSize(((JCheckBox) showAnnotationsOption.getComponent()).getPreferredSize());
        filterPanel = manager.actions.commonActionsProvider.createFilterPanel();
        String s = manager.annotations.getActiveFilterText();
        // Writes the manager's active filter text into the field only when it differs, so an equal
        // value leaves the field untouched.
        if(!s.equals(filterPanel.getFilterField().getSearchText())) {
            filterPanel.getFilterField().setSearchText(s);
        }
        showAnnotationsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                onOptionsChanged();
                manager.annotations.refreshLayout();
                // Each dependent control follows the master value: unticking Show Annotations
                // disables the toggle, the filter field, the tracks checkbox and the types
                // checkbox.
                manager.controls.annotationToggle.setAnnotationsEnabled(showAnnotationsOption.getValue());
                filterPanel.getFilterField().setEnabled(showAnnotationsOption.getValue());
                trackOptions.getTracksCheckBox().setEnabled(showAnnotationsOption.getValue());
                typesCheckBox.setEnabled(showAnnotationsOption.getValue());
            }
        });
        addCustomComponent(annotationCountLabel);
        endAlignHorizontally();

        filterPanel.completeInitialization(manager, this);
        // The filter panel is initialised in every case but is placed in this panel only outside a
        // dedicated annotations viewer.
        if(!manager.isDedicatedAnnotationsViewer()) {
            addCustomComponent(filterPanel);
        }

        // The wording depends on the sequence count: exactly 1 gives the singular message, and any
        // other count gives the plural.
        JLabel label = new JLabel(info.sequenceCount == 1 ? "<html><i>This sequence has no annotations.</i></html>" : "<html><i>These sequences have no annotations.</i></html>");
        placeholderOption = addCustomComponent(label);
        placeholderOption.setFillHorizontalSpace(true);
        label.setBorder(new EmptyBorder(10,0,0,0));
        label.setHorizontalAlignment(SwingUtilities.CENTER);

        // Created with an empty label and then hidden, so it only carries a value; it is handed to
        // each AnnotationTypeOptions at creation. Any change refreshes the layout.
        cutPositionsOption = addBooleanOption("showCutPositions", "", true);
        cutPositionsOption.setVisible(false);
        cutPositionsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                onOptionsChanged();
                manager.annotations.refreshLayout();
            }
        });

        trackOptions = new SequenceViewerTrackOptions(info, man);

        typesCheckBox = new GCheckBox("Types", true);

        typesCheckBox.setForeground(shadowColor);

        // Must run after trackOptions and typesCheckBox exist, because populating reads and
        // updates both.
        populateAnnotationPanel2(true);    // This adds all annotation types to the options

        // The tracks options are added after the type children, and their enabled state follows
        // showAnnotationsOption.
        addChildOptions("tracks", "", null, trackOptions, false);
        showAnnotationsOption.addChildOptionsDependent(trackOptions, true, false);

    }

    /**
     * After setting the text it focuses the field and selects everything, so the next keystroke
     * replaces the whole filter.
     */
    public void setFilterText(String s) {
        filterPanel.getFilterField().setSearchText(s);
        filterPanel.getFilterField().requestFocusInWindow();
        TextFieldUtilities.selectAll(filterPanel.getFilterField());
    }

    public boolean isFilterFocused() {
        return filterPanel.getFilterField().isFocusOwner();
    }

    /**
     * Rebuilds from the other instance's descriptor and manager; its pending-visible types are
     * copied into this instance's own map by putAll.
     */
    public SequenceViewerAnnotationOptions(SequenceViewerAnnotationOptions annotations) {
        this(annotations.viewerInfo, annotations.manager, annotations.typesToMakeVisible);
    }


    /**
     * A false result means the existing children no longer match the annotation types and the
     * options must be rebuilt instead of updated.
     */
    public boolean refreshAnnotationPanel() {
        return populateAnnotationPanel2(false);
    }

    /**
     * The checkbox is given a spinner's height, so it lines up with spinner rows. The base panel
     * then sits at the top, with any extension components for the annotation-controls location
     * filling the centre.
     */
    @Override
    protected JPanel createPanel() {
        // Give the check box the height of a spinner
        ((JCheckBox) showAnnotationsOption.getComponent()).setPreferredSize(new Dimension(
                ((JCheckBox) showAnnotationsOption.getComponent()).getPreferredSize().width , new JSpinner().getPreferredSize().height));

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(super.createPanel(), BorderLayout.NORTH);
        panel.add(manager.extensions.getComponentsAt(SequenceViewerExtension.ComponentLocation.AnnotationControls), BorderLayout.CENTER);
        return panel;
    }

    public void setExpandableOptions(AbstractExpandableOptions expandableOptions) {
        this.expandableOptions = expandableOptions;
    }

    /**
     * True only when a filter is active and it hides every annotation of the type; with an empty
     * filter text the count is not forced to show.
     */
    private boolean shouldShowCount(SequenceViewerAnnotations.AnnotationCounts counts) {
        return counts.isNoneShown() && manager.annotations.getActiveFilterText().length() > 0;
    }

    /**
     * Set only while the Types checkbox loop changes every child, so other code can ask
     * isTogglingAll to tell a bulk change from a single one.
     */
    private boolean togglingAll = false;
    public boolean isTogglingAll() {
        return togglingAll;
    }

    /**
     * Types are sorted by bracketType and then filtered to active ones, meaning a positive count,
     * a viewer-visible name and a positive total. The toolbar action group is replaced with one
     * toggle per active type on every call. Existing children are then checked against the current
     * state, and any mismatch returns false. New children are created only when doCreation is
     * true; during a refresh, finding any new type also returns false.
     */
    private boolean populateAnnotationPanel2(boolean doCreation) {
        if(TestGeneious.isRunningTest()) {
            DebugLog.debug("populateAnnotationPanel("+doCreation+")");
        }

        List<AnnotationType> types = new ArrayList<AnnotationType>(manager.annotations.getAnnotationTypes());
        GeneralUtilities.sort(types, new Comparator<AnnotationType>() {
            public int compare(AnnotationType o1, AnnotationType o2) {
                return StringSorter.compareNames(o1.bracketType, o2.bracketType);
            }
        });
        Set<String> activeTypes = new LinkedHashSet<String>();
        final List<GeneiousAction> actionList = new ArrayList<GeneiousAction>();
        DebugLog.log("Getting active annotation types for " + types.size() + " available types");
        for(AnnotationType t : types) {
            if(t.count > 0 && ViewerUtils.isVisibleAnnotationType(t.name) && manager.annotations.getTypeCounts(t.name).totalCount > 0) {
                activeTypes.add(t.name);
                GeneiousAction.ToggleAction action = createToggleAction(t);
                actionList.add(action);
            }
        }
        DebugLog.log("Found " + activeTypes.size() + " annotation types to show");
        manager.sequenceViewer.getToolbar().getActionGroup().setActions(actionList);

        // Starts true if any sequence track exists; any child or new type found later also sets it
        // true.
        boolean hasAnnotations = manager.annotations.getSequenceTracks().iterator().hasNext();

        // Begins with every active type. Each existing child removes its own type, so whatever is
        // left has no child yet.
        List<String> typesToAdd = new ArrayList<String>(activeTypes);
        boolean foundAnySelected = false;

        for(Map.Entry<String, Options> child : getChildOptions().entrySet()) {
            if(child.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions options = (AnnotationTypeOptions) child.getValue();

                String type = decodeTypeKey(child.getKey());
                SequenceViewerAnnotations.AnnotationCounts counts = manager.annotations.getTypeCounts(type);
                // A child whose type is no longer active, or whose count has dropped to zero,
                // cannot be updated in place.
                if(!activeTypes.contains(type) || counts.totalCount <= 0) {
                    manager.controls.log("Changed: Type " + type + " count=" + counts.totalCount + "/" + counts.shownCount);
                    return false;
                }

                AnnotationType annotationType = manager.annotations.getAnnotationType(type);
                boolean onTrack = isOnlyInSingleTrack(annotationType);

                // A type that moved into or out of a single track needs the panel rebuilt
                if(!onTrack && options.isAutoEnabled()) {
                    manager.controls.log("Moved1: Type " + type + " count=" + counts.totalCount + "/" + counts.shownCount);
                    return false;
                }
                if(onTrack && !options.isAutoEnabled()) {
                    manager.controls.log("Moved2: Type " + type + " count=" + counts.totalCount + "/" + counts.shownCount);
                    return false;
                }

                typesToAdd.remove(type);
                options.updateLabel(" " + counts.formatCounts(), doCreation, shouldShowCount(counts), counts.isNoneVisible());
                hasAnnotations = true;

                // A pending request is applied once and then removed, so a later refresh does not
                // force the type visible again.
                if(typesToMakeVisible.containsKey(type)) {
                    options.visibleOption.setValue(true);
                    typesToMakeVisible.remove(type);
                }
                if(options.visibleOption.getValue()) {
                    foundAnySelected = true;
                }
            }
        }
        DebugLog.log("Updated annotation type options, setting them selected now: " + foundAnySelected);
        // The master Types box is ticked if at least one existing child is visible, and unticked
        // otherwise.
        typesCheckBox.setSelected(foundAnySelected);
        // A track-options mismatch also reports that the panel needs to be rebuilt.
        if(!trackOptions.updateTrackOptions(doCreation)) {
            DebugLog.log("Changed: trackOptions.populate");
            return false;
        }

        setSavePreferencesForInvisibleChildOptions(true);

        // The listener and box are added only on creation, so refresh passes never add a second
        // listener. With only one active type there is nothing to toggle together.
        if(doCreation) {
            if(activeTypes.size() > 1) {
                Box box = Box.createHorizontalBox();
                box.setBorder(new EmptyBorder(5,0,0,0));
                typesCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        DebugLog.log("Toggling all types to " + typesCheckBox.isSelected());
                        togglingAll = true;
                        // Every active type's child is set to the checkbox state, with togglingAll
                        // raised for the whole loop. After the flag is cleared, a single
                        // AnnotationSettingsChangedChange is applied for the whole batch.
                        for(String s : activeTypes) {
                            Options option = (Options)getChildOptions().get(encodeTypeKey(s));
                            if(option instanceof AnnotationTypeOptions) {
                                ((AnnotationTypeOptions)option).visibleOption.setValue(typesCheckBox.isSelected());
                            }
                        }
                        togglingAll = false;
                        manager.editing.applyChange(new AnnotationSettingsChangedChange());
                    }
                });
                box.add(typesCheckBox);
                box.add(SequenceViewerTrackOptions.createSpacer(-1));
                addCustomComponent(box);
            }
        }

        // Walking the sorted list keeps new children in bracketType order, rather than the order
        // of typesToAdd.
        int count = 0;
        for(AnnotationType t : types) {
            if(!typesToAdd.contains(t.name)) {
                continue;
            }
            if(!doCreation) {
                manager.controls.log("Changed: New type " + t);
                return false;
            }

            AnnotationTypeOptions options = new AnnotationTypeOptions(viewerInfo, manager, t, cutPositionsOption);
            // A type found in only one sequence's tracks is hidden from this list and given to the
            // track options.
            if(isOnlyInSingleTrack(t)) {
                options.setVisible(false);
                trackOptions.applyAnnotationOptions(t, options);
            }

            // forceNextChange is called with the pending value, so the forced visibility is
            // handled as a change even if the value was already true.
            if(typesToMakeVisible.containsKey(t.name)) {
                options.visibleOption.setValue(true);
                options.forceNextChange();
                typesToMakeVisible.remove(t.name);
            }
            addChildOptions(encodeTypeKey(t.name), null, null, options, false);

            // The running count is checked against the type limit; a child past the limit is still
            // registered but hidden.
            if(manager.annotations.checkTypeLimit(++count, false)) {
                options.setVisible(false);
            }

            showAnnotationsOption.addChildOptionsDependent(options, true, false);
            hasAnnotations = true;
            SequenceViewerAnnotations.AnnotationCounts counts = manager.annotations.getTypeCounts(t.name);
            options.updateLabel(" " + counts.formatCounts(), doCreation, shouldShowCount(counts), counts.isNoneVisible());
        }

        if(manager.controls != null) {
            manager.controls.annotationToggle.setHasAnnotations(hasAnnotations);
        }
        // The master option is shown and enabled only when annotations exist; otherwise the
        // placeholder message takes its place.
        showAnnotationsOption.setEnabled(hasAnnotations);
        showAnnotationsOption.setVisible(hasAnnotations);
        placeholderOption.setVisible(!hasAnnotations);

        if(expandableOptions instanceof TabExpandableOptions) {
            ((TabExpandableOptions)expandableOptions).setIcon("annotations", (hasAnnotations ? SequenceViewerActionsHandler.annotationIcon : IconUtilities.getIcons("noAnnotation16.png")).getIcon16());
        }

        // The header count covers only active types, so types that were filtered out above are not
        // counted.
        SequenceViewerAnnotations.AnnotationCounts counts = manager.annotations.getCountsForTypes(activeTypes);
        annotationCountLabel.setText("  " + counts.formatCounts());

        DebugLog.log("Should have activated annotation options for " + counts + " annotations");

        return true;
    }

    /**
     * The action is labelled with bracketType, and toggling it goes through setTypeSelected. It is
     * disabled when total equals count, for example 5 and 5. When untracked annotations are not
     * shown, it is also disabled when positionSum is 0.
     */
    private GeneiousAction.ToggleAction createToggleAction(final AnnotationType t) {
        String name = t.bracketType;
        GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new GeneiousActionOptions(name)) {
            @Override
            public void actionToggled(ActionEvent e, boolean selected) {
                setTypeSelected(t, selected);
            }
        };

        final boolean isGuide = t.total == t.count;
        boolean disabled = isGuide;
        if(!manager.annotations.getShowUntrackedAnnotations()) {
            disabled = disabled || t.positionSum == 0;
        }

        if(disabled) {
            action.setEnabled(false);
        }
        action.setSelected(t.visible);
        return action;
    }

    /**
     * Always false in a dedicated annotations viewer, or when count differs from positionSum.
     * Otherwise, tracks holding the type, counted without regard to visibility, are grouped by
     * owner sequence name. Two tracks on sequence A give true; tracks on A and B return false at
     * B; no tracks at all give false.
     */
    private boolean isOnlyInSingleTrack(AnnotationType t) {
        if(manager.isDedicatedAnnotationsViewer()) {
            return false;
        }

        if(t.count != t.positionSum) {
            return false;
        }

        Set<String> sequenceNames = new HashSet<String>();
        for(SequenceViewerAnnotationTrack track : manager.annotations.getAllTracks()) {
            SequenceViewerAnnotations.AnnotationCounts counts = track.countVisibleAnnotations(t.name, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none);
            if(counts.totalCount > 0) {
                sequenceNames.add(track.getOwnerSequence().getName());
                if(sequenceNames.size() > 1) {
                    return false;
                }
            } // else the track has none of this type
        }

        return sequenceNames.size() == 1;
    }

    /**
     * Uses the same single-sequence test as isOnlyInSingleTrack, but returns null instead of
     * false. For a multi-layout track, the result is that track's type visibility, and a later
     * such track overwrites it. For a single-layout track, the track's visibility is used only if
     * no result has been set yet.
     */
    public Boolean getTypeVisibility(AnnotationType t) {
        if(t.count != t.positionSum) {
            return null;
        }
        Set<String> sequenceNames = new HashSet<String>();
        Boolean result = null;
        for(SequenceViewerAnnotationTrack track : manager.annotations.getAllTracks()) {
            SequenceViewerAnnotations.AnnotationCounts counts = track.countVisibleAnnotations(t.name, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none);
            if(counts.totalCount > 0) {
                sequenceNames.add(track.getOwnerSequence().getName());
                if(sequenceNames.size() > 1) {
                    return null;
                }
                if(track.getLayouts().size() > 1) {
                    result = track.isTypeVisible(t.name);
                } else {
                    if(result == null) {
                        result = track.getVisibility();
                    }
                }
            } // else the track has none of this type
        }
        return sequenceNames.size() == 1 ? result : null;
    }

    /**
     * Maps a type name to a type that should be made visible when its child is next populated;
     * each entry is removed once it has been applied.
     */
    private final Map<String, AnnotationType> typesToMakeVisible = new HashMap<String, AnnotationType>();
    public void registerType(AnnotationType t) {
        typesToMakeVisible.put(t.name, t);
    }

    /**
     * After repainting, the primary and secondary actions of each type are enabled from
     * isNavigable, called with false and then true. An IllegalStateException is rethrown with
     * diagnostics: the sequence count, the alignment flag, and up to 10 annotations of sequence 0.
     * A run over the 100 threshold is logged as slow.
     */
    public void updateNavigationButtons() {
        manager.repaintAll();
        long startTime = DebugLog.startTimer();
        try {
            for(AnnotationType t : manager.annotations.getAnnotationTypes()) {
                if(t.primaryAction != null) {
                    t.primaryAction.setEnabled(manager.annotationLayout.isNavigable(t.name, false, null));
                }
                if(t.primaryAction != null) {
                    t.secondaryAction.setEnabled(manager.annotationLayout.isNavigable(t.name, true, null));
                }
            }
            trackOptions.resetTrackOptions();
        } catch (IllegalStateException e) {
            int count = manager.annotations.countAnnotationsWithExtras(0, false, false);
            String error = "Failed for " + manager.getSequenceCount() + " sequences alignment=" + manager.isAlignment() + " #annos on seq 0=" + count;
            for(int i = 0; i < Math.min(10, count); i++) {
                error += " anno #" + i + "=" + manager.annotations.getAnnotationAt(0, i);
            }
            throw new IllegalStateException(error);
        }
        DebugLog.logIfSlow(startTime, 100, "checkAnnotationNavigationButtonsEnabledState");
    }

    /**
     * Skips the update once the manager is disposed, because the scheduled task may still run
     * afterwards.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            if(manager.isDisposed()) {
                return;
            }
            updateNavigationButtons();
        }
    };
    /**
     * Hands the same Runnable instance to the background runner on every call.
     */
    public void scheduleNavigationUpdate() {
        manager.backgroundRunner.scheduleRepeating(refreshTask, 100, true);
    }

    public void repaintPanel() {
        getPanel().repaint();
    }

    /**
     * Does nothing when the generator produced no group. Whether editing is allowed is read now,
     * and the rest runs later. When editing is not allowed, the master option is turned on, and
     * each generated type that has a child in the manager's annotation options is made visible.
     */
    public void onAnnotationsGenerated(SequenceAnnotationGenerator op) {
        final SequenceAnnotationGroup group = op.getGeneratedAnnotationGroup();
        if(group == null) {
            return;
        }
        final boolean showAll = !manager.editing.isEditingAllowed();
        manager.backgroundRunner.runLater(new Runnable() {
            public void run() {
                if(showAll) {
                    showAnnotationsOption.setValue(true);
                }
                for(String type : group.getAnnotationTypes()) {
                    Options options = manager.controls.annotationOptions.getChildOptions().get(encodeTypeKey(type));
                    if(options instanceof AnnotationTypeOptions) {
                        ((AnnotationTypeOptions)options).visibleOption.setValue(true);
                    }

                }
            }
        });
    }

    /**
     * Snapshot taken before single-type selection. If A, B and C are visible, selectSingleType(A)
     * saves [A,B,C]. A following selectSingleType(B) captures only [A]; since the snapshot is not
     * empty and [A] has one entry, [A,B,C] is kept.
     */
    private List<String> previousSelectedTypes = Collections.emptyList();
    private void captureSelectedTypes() {
        List<String> selected = new ArrayList<String>();
        for(Map.Entry<String, Options> child : getChildOptions().entrySet()) {
            String key = decodeTypeKey(child.getKey());
            if(child.getValue() instanceof AnnotationTypeOptions && ((AnnotationTypeOptions)child.getValue()).visibleOption.getValue()) {
                selected.add(key);
            }
        }
        if(previousSelectedTypes.size() == 0 || selected.size() > 1) {
            previousSelectedTypes = selected;
        }
    }

    /**
     * Falls back to t alone when no snapshot exists. Every type child is then set to whether its
     * name is in the list, so types outside it are hidden.
     */
    public void restoreSelectedTypes(AnnotationType t) {
        List<String> selected = new ArrayList<String>(previousSelectedTypes);
        if(selected.isEmpty() && t != null) {
            selected.add(t.name);
        }
        for(Map.Entry<String, Options> child : getChildOptions().entrySet()) {
            String key = decodeTypeKey(child.getKey());
            if(child.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions options = (AnnotationTypeOptions)child.getValue();
                boolean selectThis = selected.contains(key);
                options.visibleOption.setValue(selectThis);
            }
        }
    }

    /**
     * Captures the current selection first, so restoreSelectedTypes can bring it back. Afterwards
     * only the child whose decoded key equals t.name stays visible.
     */
    public void selectSingleType(AnnotationType t) {
        captureSelectedTypes();
        for(Map.Entry<String, Options> child : getChildOptions().entrySet()) {
            if(child.getValue() instanceof AnnotationTypeOptions) {
                String key = decodeTypeKey(child.getKey());
                ((AnnotationTypeOptions)child.getValue()).visibleOption.setValue(key.equals(t.name));
            }
        }
    }

    /**
     * Matches children by decoded key; if no child has t's name, nothing changes.
     */
    public void setTypeSelected(AnnotationType t, boolean selected) {
        for(Map.Entry<String, Options> child : getChildOptions().entrySet()) {
            if(child.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions options = (AnnotationTypeOptions)child.getValue();
                String key = decodeTypeKey(child.getKey());
                if(key.equals(t.name)) {
                    options.visibleOption.setValue(selected);
                }
            }
        }
    }

    /**
     * Names come from each child's annotationType, in the iteration order of the child options
     * map.
     */
    public Set<String> getSelectedTypes() {
        Set<String> selected = new LinkedHashSet<String>();
        for(Map.Entry<String, Options> child : getChildOptions().entrySet()) {
            if(child.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions options = (AnnotationTypeOptions)child.getValue();
                if(options.visibleOption.getValue()) {
                    selected.add(options.annotationType.name);
                }
            }
        }

        return selected;
    }

    /**
     * A missing child is reported with every existing key, to help trace why the type was never
     * added.
     */
    public void addTypeMenuItems(JMenu menu, AnnotationType type) {
        AnnotationTypeOptions options = (AnnotationTypeOptions)getChildOptions().get(encodeTypeKey(type.name));
        if(options == null) {
            throw new IllegalStateException("No options for annotation type \"" + type.name + "\". All types: " + getChildOptions().keySet());
        }
        options.populateMenu(menu);
    }

    /**
     * Unlike addTypeMenuItems, a type without a child returns null instead of throwing.
     */
    public JComponent getTypeComponent(AnnotationType t, boolean showColorPot) {
        AnnotationTypeOptions options = (AnnotationTypeOptions) getChildOptions().get(encodeTypeKey(t.name));
        if(options == null) {
            return null;
        }
        return options.createMenuComponent(showColorPot);
    }

    private void noOp() {
        
    }
    
    public void onHidden() {
        
    }

    public boolean canHideType(AnnotationType t) {
        return isOnlyInSingleTrack(t);
    }

    public FilterPanel getFilterPanel() {
        return filterPanel;
    }

    /**
     * Does nothing if annotations are already shown; otherwise the switch is scheduled on the
     * background runner.
     */
    public void ensureAnnotationsShown() {
        if(showAnnotationsOption.getValue()) {
            return;
        }
        manager.backgroundRunner.schedule(enableAnnotationsTask);
    }
    /**
     * Checks disposal, because the manager may have been disposed before the scheduled task runs.
     */
    private Runnable enableAnnotationsTask = new Runnable() {
        public void run() {
            if(manager.isDisposed()) {
                return;
            }
            showAnnotationsOption.setValue(true);
        }
    };

    /**
     * Escapes "_" before ".", so the underscores added by "_2" are not escaped again. For example,
     * "a_b.c" becomes "a_1b_2c".
     */
    public static String encodeTypeKey(String name) {
        return name.replace("_", "_1").replace(".", "_2");
    }

    /**
     * Undoes encodeTypeKey by replacing "_2" first. "a_1b_2c" becomes "a_1b.c" and then "a_b.c".
     */
    public static String decodeTypeKey(String key) {
        return key.replace("_2", ".").replace("_1", "_");
    }
}
