/*
 * Builds the "Tracks" part of the sequence viewer options and keeps the toolbar's track menu in
 * step with the annotation tracks. rebuildTrackOptions groups every track from the manager's track
 * sets by definition name, creates one show/hide toggle per group for the toolbar menu, and sets
 * the Tracks checkbox. It then either refreshes the existing per-track child options in place or
 * creates new ones. Toggling a TrackAction goes through the manager's editing, and switching a
 * track on first asks for confirmation via AddAnnotationEditRunnable. The Options popup button
 * lists the per-track children so they can be shown or hidden directly.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationEdit;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SequenceViewerTrackOptions extends AbstractSequenceViewerOptions {
    public static final String colorsLabel = "Colors...";
    private final GCheckBox tracksCheckBox;

    public SequenceViewerTrackOptions(SequenceDocumentInfo info, SequenceViewerManager manager) {
        super(info, manager);
        this.tracksCheckBox = new GCheckBox("Tracks");
        setVerticallyCompact(true);
    }

    public GCheckBox getTracksCheckBox() {
        return tracksCheckBox;
    }

    /**
     * Set only by the Tracks checkbox listener and the popup menu items. rebuildTrackOptions
     * changes the checkbox selection without touching this field, so the two can differ.
     */
    boolean tracksChecked = false;
    public boolean isTracksChecked() {
        return tracksChecked;
    }

    /**
     * The row holds the Tracks checkbox, a stretching rule, the Options popup button and a fixed
     * 20-pixel rule. Ticking the checkbox records its state and refreshes the annotation layout.
     */
    private void addTrackOptionsRow(GCheckBox checkBox) {
        checkBox.addActionListener(e -> {
            tracksChecked = checkBox.isSelected();
            manager.annotationsManager.refreshLayout();
        });

        // Keeps the natural width but fixes the height at 20 pixels so the small button fits the
        // compact row.
        final GButton button = new GButton("Options", IconUtilities.getIcons("popup_16_center.png").getIcon16()) {
            public Dimension getPreferredSize() {
                int width = super.getPreferredSize().width;
                return new Dimension(width, 20);
            }

        };

        button.setSmall(true);
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setMargin(new Insets(2, 4, 2, 4));
        button.setPaintBorderOnlyOnMouseOver(true);

        button.addActionListener(e -> {
            // The menu is rebuilt on every click, so it always lists the current
            // AnnotationTrackOptions children with their current shown state.
            JPopupMenu menu = new JPopupMenu();

            // Captured when the menu opens. If tracks were hidden at that moment, picking any item
            // also turns the Tracks checkbox and tracksChecked on, so the chosen track can appear.
            boolean hidden = !manager.isShowingTracks();
            for (Options option : getChildOptions().values()) {
                if (!(option instanceof AnnotationTrackOptions)) {
                    continue;
                }
                AnnotationTrackOptions child = (AnnotationTrackOptions) option;
                JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(child.getAnnotationTrackName());
                menuItem.setSelected(child.isShown());
                menuItem.addActionListener(e1 -> {
                    if (hidden) {
                        tracksCheckBox.setSelected(true);
                        tracksChecked = true;
                    }
                    child.setShown(menuItem.getState());
                });
                menu.add(menuItem);
            }

            // Opens directly below the button.
            menu.show(button, 0, button.getHeight());
        });

        addCustomComponent(() -> {
            Box trackBar = Box.createHorizontalBox();
            trackBar.setBorder(new EmptyBorder(5, 0, 0, 0));
            trackBar.add(checkBox);
            trackBar.add(createSpacer(-1));
            trackBar.add(button);
            trackBar.add(createSpacer(20));
            return trackBar;
        });
    }

    /**
     * A width of -1 gives a stretchable rule: minimum and preferred width 0, maximum
     * Integer.MAX_VALUE. Any other width gives a fixed rule; for example, createSpacer(20) is
     * always 20 by 1. Being opaque and painted in the border colour, it draws as a 1-pixel line.
     */
    public static Box.Filler createSpacer(int width) {
        int min = width == -1 ? 0 : width;
        int max = width == -1 ? Integer.MAX_VALUE : width;

        Box.Filler spacer = new Box.Filler(new Dimension(min, 1), new Dimension(min, 1), new Dimension(max, 1));
        spacer.setOpaque(true);
        spacer.setBackground(OptionsPanel.RoundedLineBorder.borderColor);
        return spacer;
    }

    /**
     * @return true if the existing options can be reused
     */
    public boolean rebuildTrackOptions(boolean force) {
        // Tracks sharing a definition name merge into one group. A LinkedHashMap keeps groups in
        // the order their names are first met across all track sets.
        final Map<String, TrackGroup> tracks = new LinkedHashMap<>(); // preserve track group creation order
        List<GeneiousAction.ToggleAction> showHideActions = new ArrayList<>();
        for (AnnotationTrackSet trackSet : manager.annotationsManager.getTrackGroups()) {
            for (SequenceViewerAnnotationTrack track : trackSet.getTracks()) {
                String name = track.getTrackDefinition().getName();
                TrackGroup trackGroup = tracks.get(name);
                if (trackGroup == null) {
                    // A group starts as shown if its first track is fully or partially shown.
                    trackGroup = new TrackGroup(name, track.getTrackName(), track.isShown() || track.isPartiallyShown());
                    tracks.put(name, trackGroup);
                    // Only the first track of each name gets a toolbar toggle, so the menu has one
                    // entry per group.
                    showHideActions.add(createTrackAction(track));
                }
                trackGroup.addTrack(track);
            }
        }
        // Sorts case-insensitively by name, so "abc" and "ABC" compare equal and "beta" follows
        // "Alpha".
        Collections.sort(showHideActions, new Comparator() {
            public int compareByName(GeneiousAction.ToggleAction o1, GeneiousAction.ToggleAction o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }


            @Override
            public int compare(Object o1, Object o2) {
                return compareByName((GeneiousAction.ToggleAction) o1, (GeneiousAction.ToggleAction) o2);
        }});

        // Inserted after sorting so "No Track" stays first. It is added only when annotations are
        // hidden and at least one track toggle exists.
        if(manager.annotationsManager.hasHiddenAnnotations() && !showHideActions.isEmpty()) {
            showHideActions.add(0, createNoTrackAction());
        }

        // if at least one track is visible, consider tracks to be checked
        tracksCheckBox.setForeground(SequenceViewerAnnotationOptions.textColor);
        // The checkbox ends up selected if any toggle other than "No Track" is selected, and
        // unselected otherwise. With an empty list the loop never runs and the checkbox keeps its
        // previous state.
        for (GeneiousAction.ToggleAction action : showHideActions) {
            if(!"No Track".equalsIgnoreCase(action.getName()) && action.isSelected()) {
                tracksCheckBox.setSelected(true);
                break;
            }
            tracksCheckBox.setSelected(false);
        }

        manager.sequenceViewer.getToolbar().getTrackMenu().setActions(showHideActions);

        // Reuse path: each existing AnnotationTrackOptions child is matched to a group by its
        // decoded key and refreshed in place. Any mismatch returns false so the caller can rebuild
        // with force.
        if (!force) {
            int tracksFound = 0;
            int tracksSpecific = 0;
            for(Map.Entry<String, Options> entry:getChildOptions().entrySet()) {
                if (entry.getValue() instanceof AnnotationTrackOptions) {
                    tracksSpecific++;
                    AnnotationTrackOptions trackOptions = (AnnotationTrackOptions)entry.getValue();
                    String trackName = SequenceViewerAnnotationOptions.decodeKey(entry.getKey());
                    // A child that reports it is not track-unique cannot be reused, so reuse fails
                    // at once.
                    if(!trackOptions.isTrackUnique()) {
                        manager.controls.debug("trackOptions !valid for "+trackName);
                        return false;
                    }
                    // A child whose track no longer exists means the track set changed, so reuse
                    // fails.
                    TrackGroup group = tracks.get(trackName);
                    if(group == null) {
                        manager.controls.debug("tracks null for "+trackName);
                        return false;
                    }
                    trackOptions.setValueSilently(SequenceViewerAnnotationTrackActions.getTrackState(trackName, manager));
                    SequenceViewerAnnotations.AnnotationCounts summary = group.summary;
                    if(summary != null) {
                        trackOptions.refreshTypes(" "+summary.describe(), force, summary.hasOnlyHidden(), summary.hasOnlyShown());
                        trackOptions.setTrackTypes(group.getQualifierMap());
                        // Clearing the summary marks the group as used. A second child decoding to
                        // the same name finds it null and is not counted, which makes tracksFound
                        // smaller than tracksSpecific.
                        group.summary = null;
                        tracksFound++;
                    }
                }
            }
            // Reuse needs one matched child per group and no extras. For example, 3 groups with 3
            // matched children gives true. A new fourth track gives 4/3/3 and returns false, and
            // so does a leftover child whose summary was already used.
            boolean same = (tracks.size() == tracksFound && tracksFound == tracksSpecific);
            if (!same) { // track options rebuild required ...
                manager.controls.debug("sizes changed " + tracks.size() + "/" + tracksFound + "/" + tracksSpecific);
            }
            return same;
        }

        List<TrackGroup> trackGroups = new ArrayList<>(tracks.values());
        // Groups with at most one qualifier key sort before groups with more. Within each part,
        // groups sort by label, ignoring case.
        Collections.sort(trackGroups, (o1, o2) -> {
            if(o1.getQualifierKeys().size() > 1 && o2.getQualifierKeys().size() <= 1) {
                return 1;
            }
            if(o1.getQualifierKeys().size() <= 1 && o2.getQualifierKeys().size() > 1) {
                return -1;
            }
            return o1.getLabel().compareToIgnoreCase(o2.getLabel());
        });

        // The checkbox and popup row is added only when at least one group exists.
        if (trackGroups.size() > 0) {
            addTrackOptionsRow(tracksCheckBox);
        }

        String message = "Creating track options for " + tracks.size() + " tracks";
        if (tracks.size() > 100) {
            Logs.info(message);
        } else {
            Logs.fine(message);
        }

        // The group counter is shared by every MultiTypeTrackOptions built in this pass. The index
        // numbers the options from 1 for the type limit check.
        AtomicInteger group = new AtomicInteger(0);
        AtomicInteger index = new AtomicInteger(0);

        for (TrackGroup trackGroup : trackGroups) {
            AbstractAnnotationTypeOptions trackOptions = null;
            // A group with more than one qualifier key gets a MultiTypeTrackOptions. All others
            // get a plain AnnotationTrackOptions.
            if (trackGroup.getQualifierKeys().size() > 1) {
                trackOptions = new MultiTypeTrackOptions(trackGroup, manager, group);
            } else {
                trackOptions = new AnnotationTrackOptions(trackGroup, manager);
            }
            int ix = index.incrementAndGet();
            // Options past the manager's type limit are still created and added, but hidden.
            if(manager.annotationsManager.checkTypeLimit(ix, true)) {
                trackOptions.setVisible(false);
            }
            SequenceViewerAnnotations.AnnotationCounts summary = trackGroup.summary;
            // This path never clears group summaries, so each new option is given its group's
            // counts.
            trackOptions.refreshTypes(" " + summary.describe(), force, summary.hasOnlyHidden(), summary.hasOnlyShown());
            // The key is encoded here and decoded again by the reuse path when matching children
            // to groups.
            addChildOptions(SequenceViewerAnnotationOptions.encodeKey(trackGroup.getName()), null, null, trackOptions, false);
        }
        return true;
    }

    /**
     * The "No Track" toggle controls whether annotation labels are shown, and then refreshes the
     * layout.
     */
    private GeneiousAction.ToggleAction createNoTrackAction() {
        GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new GeneiousActionOptions("No Track")) {
            public void actionToggled(ActionEvent e, boolean selected) {
                manager.annotationsManager.setShowLabels(selected);
                manager.annotationsManager.refreshLayout();
            }
        };
        action.setSelected(manager.annotationsManager.isShowingLabels());
        return action;
    }

    private GeneiousAction.ToggleAction createTrackAction(final SequenceViewerAnnotationTrack track) {
        String trackName = track.getTrackName();
        // The action is named after the track, and rebuildTrackOptions sorts the menu by that
        // name.
        GeneiousAction.ToggleAction action = new TrackAction(this, new GeneiousActionOptions(trackName), trackName);
        action.setSelected(track.isShown());
        return action;
    }

    /**
     * Shows or hides the annotation track of the given name.
     */
    static class TrackAction extends GeneiousAction.ToggleAction {
        final SequenceViewerTrackOptions owner;
        final String trackName;

        TrackAction(SequenceViewerTrackOptions owner, GeneiousActionOptions options, String trackName) {
            super(options);
            this.owner = owner;
            this.trackName = trackName;
        }

        /**
         * Switching a track on goes through the confirmation in AddAnnotationEditRunnable and runs
         * on the calling thread. Switching it off performs the removing edit without asking.
         */
        @Override
        public void actionToggled(ActionEvent e, boolean selected) {
            if (selected) {
                new AddAnnotationEditRunnable(this).run();
            } else {
                owner.manager.editing.performEdit(new AnnotationEdit(trackName, false));
            }
        }
    }


    /**
     * Only AnnotationTrackOptions children are refreshed; other child options are skipped.
     */
    public void refreshTrackOptions() {
        for (Options child : getChildOptions().values()) {
            if(child instanceof AnnotationTrackOptions) {
                ((AnnotationTrackOptions)child).refreshActions();
            }
        }
    }

    /**
     * Passes the type and its options to every AnnotationTrackOptions child.
     */
    public void setAnnotationType(final AnnotationType type, final AnnotationTypeOptions typeOptions) {
        for (Options child : getChildOptions().values()) {
            if(child instanceof AnnotationTrackOptions) {
                ((AnnotationTrackOptions)child).linkTypeOptions(type, typeOptions);
            }
        }
    }
}
