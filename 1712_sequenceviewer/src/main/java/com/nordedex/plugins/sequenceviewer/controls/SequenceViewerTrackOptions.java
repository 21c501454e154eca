/*
 * Builds the annotation track section of the viewer sidebar and the matching toolbar toggles.
 * updateTrackOptions groups every track across the sequence track lists by type name and turns the
 * first track of each type into a toolbar toggle action. When initializing, it then creates one
 * child options object per group. Otherwise it refreshes the labels and visibility of existing
 * children, returning false when those children no longer match the groups. A header row holds a
 * checkbox that sets every track child's visibility at once and an Options button offering color
 * and sort dialogs. Visibility changes from the toolbar go through the editing history as
 * SetTrackVisibilityAction edits.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationTrackMenus;
import com.nordedex.plugins.sequenceviewer.editing.SetTrackVisibilityAction;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SequenceViewerTrackOptions extends AbstractSequenceViewerOptions {
    public static final String COLORS_LABEL = "Colors...";
    /**
     * Shown in the header row; updateTrackOptions selects it when any real track action is
     * selected.
     */
    private final GCheckBox tracksCheckBox = new GCheckBox("Tracks");

    public SequenceViewerTrackOptions(SequenceViewerDescriptor info, SequenceViewerManager manager) {
        super(info, manager);
        setVerticallyCompact(true);
    }

    public GCheckBox getTracksCheckBox() {
        return tracksCheckBox;
    }

    /**
     * True while the checkbox loop sets each child's visibility; it is cleared on a posted
     * runnable that then refreshes the layout and the options once.
     */
    boolean togglingAll = false;
    public boolean isTogglingAll() {
        return togglingAll;
    }

    /**
     * Builds the header row, added as a custom component: the checkbox, a stretching spacer, the
     * Options popup button and a fixed 20 pixel spacer.
     */
    private void addTrackButtons(final GCheckBox checkBox) {
        Box buttonBox = Box.createHorizontalBox();
        buttonBox.setBorder(new EmptyBorder(5, 0, 0, 0));
        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DebugLog.fine("Toggling all tracks to "+checkBox.isSelected());
                togglingAll = true;
                // Only AnnotationTrackOptions children are touched; other child options keep their
                // visibility.
                for (Options option : getChildOptions().values()) {
                    if(option instanceof AnnotationTrackOptions) {
                        AnnotationTrackOptions trackOptions = (AnnotationTrackOptions) option;
                        trackOptions.visibleOption.setValue(checkBox.isSelected());
                    }
                }
                // The flag is cleared and the layout refreshed only when the posted runnable runs,
                // once for the whole toggle rather than once per child.
                manager.backgroundRunner.post(new Runnable() {
                    public void run() {
                        togglingAll = false;
                        manager.annotations.refreshLayout();
                        onOptionsChanged();
                    }
                });
            }
        });
        buttonBox.add(checkBox);
        buttonBox.add(createSpacer(-1));

        final GButton optionsButton = new GButton("Options", IconUtilities.getIcons("popup_16_center.png").getIcon16()) {
            // The height is fixed at 20 pixels whatever the label and icon need; the width stays
            // the normal preferred width.
            public Dimension getPreferredSize() {
                return new Dimension(super.getPreferredSize().width, 20);
            }
        };

        optionsButton.setSmall(true);
        optionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
        optionsButton.setMargin(new Insets(2, 4, 2, 4));
        optionsButton.setFocusPainted(false);
        optionsButton.setPaintBorderOnlyOnMouseOver(true);
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JPopupMenu popupMenu = new JPopupMenu();
                JMenuItem colorMenuItem = new ProOnlyComponents.MenuItem(new GeneiousAction("Colors...") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        AnnotationTrackMenus.showColorTracksDialog(manager);
                    }
                });
                colorMenuItem.setToolTipText("Colors tracks (next to their names) by fields on the track");
                JMenuItem sortMenuItem = new ProOnlyComponents.MenuItem(new GeneiousAction("Sort...") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        AnnotationTrackMenus.showSortTracksDialog(manager);
                    }
                });
                sortMenuItem.setToolTipText("Sorts tracks by fields on the track");
                popupMenu.add(colorMenuItem);
                popupMenu.add(sortMenuItem);
                // The popup opens directly below the button's bottom edge.
                popupMenu.show(optionsButton, 0, optionsButton.getHeight());
            }
        });
        buttonBox.add(optionsButton);
        buttonBox.add(createSpacer(20));
        addCustomComponent(buttonBox);
    }

    // A width of -1 gives a spacer that can stretch without limit
    @SuppressWarnings("SuspiciousNameCombination")
    public static Box.Filler createSpacer(int width) {
        // Minimum and preferred width are 0 for -1 and otherwise the given width. The filler is
        // one pixel high and opaque with the border color, so it paints as a line.
        int desired = width == -1 ? 0 : width;
        int max = width == -1 ? Integer.MAX_VALUE : width;
        //noinspection SuspiciousNameCombination
        Box.Filler filler = new Box.Filler(new Dimension(desired, 1), new Dimension(desired,1), new Dimension(max, 1));
        filler.setOpaque(true);
        filler.setBackground(OptionsPanel.RoundedLineBorder.borderColor);
        return filler;
    }

    /**
     * Returns true after creating children, or after an update whose children matched every group;
     * returns false on any mismatch.
     */
    public boolean updateTrackOptions(boolean initialize) {
        // LinkedHashMap keeps types in first-seen order. Only the first track of a type creates
        // the group and its toolbar action, so the group's visible flag (visible or default) and
        // the action's selection both come from that track.
        Map<String, AnnotationGroup> groups = new LinkedHashMap<String, AnnotationGroup>();
        List<GeneiousAction.ToggleAction> trackActions = new ArrayList<GeneiousAction.ToggleAction>();
        for (AnnotationTrackList trackList : manager.annotations.getSequenceTracks()) {
            for (SequenceViewerAnnotationTrack track : trackList.getTracks()) {
                String type = track.getTrackType().getName();
                AnnotationGroup group = groups.get(type);
                if (group == null) {
                    group = new AnnotationGroup(type, track.getType(), track.isVisible() || track.isDefault());
                    groups.put(type, group);
                    trackActions.add(createTrackAction(track));
                }
                group.addTrack(track);
            }
        }
        
        // Actions are ordered by lower-cased name; the No Track action is inserted after sorting,
        // so it always comes first.
        Collections.sort(trackActions, new Comparator<GeneiousAction.ToggleAction>() {
            public int compareNames(GeneiousAction.ToggleAction action1, GeneiousAction.ToggleAction action2) {
                return action1.getName().toLowerCase().compareTo(action2.getName().toLowerCase());
            }

            @Override
            public int compare(GeneiousAction.ToggleAction action1, GeneiousAction.ToggleAction action2) {
                return compareNames(action1, action2);
            }
        });

        // No Track is offered only when some annotations are filtered visible and at least one
        // track action exists.
        if(manager.annotations.hasFilteredVisibleAnnotations() && !trackActions.isEmpty()) {
            trackActions.add(0, createNoTrackAction());
        }

        tracksCheckBox.setForeground(SequenceViewerAnnotationOptions.shadowColor);
        // The checkbox is selected as soon as one real track action is selected. An unselected
        // action before that clears it, and an empty list leaves it unchanged.
        for(GeneiousAction.ToggleAction action: trackActions) {
            if(!"No Track".equalsIgnoreCase(action.getName()) && action.isSelected()) {
                tracksCheckBox.setSelected(true);
                break;
            }
            tracksCheckBox.setSelected(false);
        }
        manager.sequenceViewer.getToolbar().getActionBox().setActions(trackActions);



        // Update path: each existing track child is matched to its group by its decoded key and
        // given fresh visibility, label and type summary.
        if (!initialize) {
            int trackCount = 0;
            int count = 0;
            for (Map.Entry<String, Options> option : getChildOptions().entrySet()) {
                if (option.getValue() instanceof AnnotationTrackOptions) {
                    trackCount++;
                    AnnotationTrackOptions trackOptions = (AnnotationTrackOptions)option.getValue();
                    String type = SequenceViewerAnnotationOptions.decodeTypeKey(option.getKey());
                    // A child that is not a default track, or whose type no longer has a group,
                    // ends the update with false.
                    if (!trackOptions.isDefaultTrack()) {
                        manager.controls.log("trackOptions !valid for "+type);
                        return false;
                    }
                    AnnotationGroup group = groups.get(type);
                    if (group == null) {
                        manager.controls.log("tracks null for "+type);
                        return false;
                    }                 
                    trackOptions.setTrackVisible(AnnotationTrackMenus.isTrackVisible(type, manager));
                    final SequenceViewerAnnotations.AnnotationCounts stats = group.stats;
                    if (stats != null) {
                        trackOptions.updateLabel(" " + stats.formatCounts(), initialize, stats.isNoneShown(), stats.isNoneVisible());
                        trackOptions.setTypeSummary(group.getQualifiers());
                        // Clearing stats marks the group as used, so count tallies each group at
                        // most once.
                        group.stats = null;
                        count++;
                    }
                }
            }
            // The update fails when some group had no child or some child found no fresh stats.
            // For example, 3 groups and 3 track children with only 2 updated gives 3 != 2, so the
            // result is false.
            boolean different = groups.size() != count || count != trackCount;
            if (different) {
                manager.controls.log("sizes changed " + groups.size() + '/' + count + '/' + trackCount);
            }
            return !different;
        }

        List<AnnotationGroup> trackList = new ArrayList<AnnotationGroup>(groups.values());
        // Groups with exactly one qualifier name come before those with more; all other pairs,
        // including empty qualifier lists, compare by type ignoring case.
        Collections.sort(trackList, new Comparator<AnnotationGroup>() {
            public int compareGroups(AnnotationGroup group1, AnnotationGroup group2) {
                if (group1.getQualifierNames().size() > 1 && group2.getQualifierNames().size() == 1) {
                    return 1;
                } else if (group1.getQualifierNames().size() == 1 && group2.getQualifierNames().size() > 1) {
                    return -1;
                } else {
                    return group1.getType().compareToIgnoreCase(group2.getType());
                }
            }

            @Override
            public int compare(AnnotationGroup group1, AnnotationGroup group2) {
                return compareGroups(group1, group2);
            }
        });

        // The header row is added only when at least one group exists.
        if(trackList.size() > 0) {
           addTrackButtons(tracksCheckBox);
        }

        String logLine = "Creating track options for "+groups.size()+" tracks";
        if(groups.size() > 100) {
            DebugLog.info(logLine);
        }
        else {
            DebugLog.fine(logLine);
        }
        // multiCount is shared by all MultiTypeTrackOptions created in this pass. trackCount
        // numbers the groups from 1, and a group is hidden whenever checkTypeLimit returns true
        // for its number.
        AtomicInteger multiCount = new AtomicInteger(0);
        AtomicInteger trackCount = new AtomicInteger(0);
        for (AnnotationGroup group : trackList) {
            AbstractAnnotationTypeOptions options;
            if(group.getQualifierNames().size()>1) {
                options = new MultiTypeTrackOptions(group, manager, multiCount);
            } else {
                options = new AnnotationTrackOptions(group, manager);
            }
            if (manager.annotations.checkTypeLimit(trackCount.incrementAndGet(), true)) {
                options.setVisible(false);
            }
            final SequenceViewerAnnotations.AnnotationCounts stats = group.stats;
            options.updateLabel(" "+stats.formatCounts(), initialize, stats.isNoneShown(), stats.isNoneVisible());
            // Each child is keyed by the encoded group name, which the update path decodes back to
            // a type.
            addChildOptions(SequenceViewerAnnotationOptions.encodeTypeKey(group.getName()), null, null, options, false);
        }
        return true;
    }

    /**
     * Toggles whether annotations without a track are shown and refreshes the layout at once; its
     * selection starts from the current setting.
     */
    private GeneiousAction.ToggleAction createNoTrackAction() {
        GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new GeneiousActionOptions("No Track")) {
            @Override
            public void actionToggled(ActionEvent e, boolean selected) {
                manager.annotations.setShowUntrackedAnnotations(selected);
                manager.annotations.refreshLayout();
            }
        };

        action.setSelected(manager.annotations.getShowUntrackedAnnotations());
        return action;
    }

    private GeneiousAction.ToggleAction createTrackAction(final SequenceViewerAnnotationTrack track) {
        final String trackName = track.getType();
        GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new GeneiousActionOptions(trackName)) {
            @Override
            public void actionToggled(ActionEvent e, boolean selected) {
                // Hiding adds the edit at once; showing is posted to the background runner and
                // adds the edit only if canShowTrack allows it.
                if(!selected) {
                    SetTrackVisibilityAction action = new SetTrackVisibilityAction(trackName, false);
                    manager.editing.addEdit(action);
                }
                else {
                    manager.backgroundRunner.post(new Runnable() {
                        public void run() {
                            if(AnnotationTrackList.canShowTrack(trackName, manager, false)) {
                                SetTrackVisibilityAction action = new SetTrackVisibilityAction(trackName, true);
                                manager.editing.addEdit(action);
                            }
                        }
                    });
                }
            }
        };
        // Starts selected to match the track's current visibility.
        action.setSelected(track.isVisible());
        return action;
    }

    /**
     * Only AnnotationTrackOptions children refresh their actions; applyAnnotationOptions below
     * likewise links the type options to those children only.
     */
    public void resetTrackOptions() {
        for (Options option : getChildOptions().values()) {
            if(option instanceof AnnotationTrackOptions) {
                ((AnnotationTrackOptions)option).refreshActions();
            }
        }
    }

    public void applyAnnotationOptions(AnnotationType type, AnnotationTypeOptions options) {
        for (Options option : getChildOptions().values()) {
            if(option instanceof AnnotationTrackOptions) {
                ((AnnotationTrackOptions)option).linkTypeOptions(type, options);
            }
        }
    }
}
