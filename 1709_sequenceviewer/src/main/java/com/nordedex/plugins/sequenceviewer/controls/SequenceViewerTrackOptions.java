/*
 * Builds the "Tracks" options group of the sequence viewer: a header with a toggle-all checkbox
 * and an Options popup button, and one child options object per annotation track name.
 * rebuildTrackOptions gathers the tracks of every track group into entries keyed by track name and
 * refreshes the Tracks submenu of toggle actions. It then either reconfigures the existing child
 * options in place, returning false when they no longer match the tracks, or creates new child
 * options. Track toggles go through the manager's edit manager and scheduler, so visibility,
 * selection, layout and painting are updated after the change.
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
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackGroup;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTypes;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationStyle;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;
import com.nordedex.plugins.sequenceviewer.editing.TrackVisibilityChange;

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
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SequenceViewerTrackOptions extends AbstractSequenceViewerOptions {

    public static final String colorsMenuText = "Colors...";
    /**
     * Its selection reflects whether any real track action is switched on, and in the header it
     * sets every track's visibility at once.
     */
    private final GCheckBox tracksCheckBox;

    public SequenceViewerTrackOptions(SequenceViewerOptionsInfo info, SequenceViewerManager manager) {
        super(info, manager);
        this.tracksCheckBox = new GCheckBox("Tracks");
        setVerticallyCompact(true);
    }

    public GCheckBox getTracksCheckBox() {
        return tracksCheckBox;
    }

    /**
     * Set to true when the header checkbox pushes one value into every track's visible option;
     * readable through isTogglingAll.
     */
    boolean togglingAll = false;
    public boolean isTogglingAll() {
        return togglingAll;
    }

    private void addHeaderControls(final GCheckBox checkBox) {
        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Logs.fine("Toggling all tracks to " + checkBox.isSelected());
                togglingAll = true;
                // Only AnnotationTrackOptions children are changed; other child options keep their
                // values.
                for (Options option : getChildOptions().values()) {
                    if (option instanceof AnnotationTrackOptions) {
                        ((AnnotationTrackOptions) option).visibleOption.setValue(checkBox.isSelected());
                    }
                }
                // The viewer work is deferred to the scheduler so it runs after every track option
                // holds the new value: track visibility is recomputed first, then selection,
                // layout, painting and the sequence view follow.
                manager.scheduler.runLater(new Runnable() {
                    public void run() {
                        manager.updateTrackVisibility();
                        manager.resetSelection(false);
                        manager.getSequencePanel().relayout();
                        manager.viewer.repaint();
                        manager.getDocumentView().getSequenceView().refreshSequences();
                    }
                });
            }
        });

        // The height is fixed at 20 pixels while the width stays as computed by the button.
        final GButton moreOptionsButton = new GButton("Options", IconUtilities.getIcons("popup_16_center.png").getIcon16()) {
            @Override
            public Dimension getPreferredSize() {
                Dimension dim = super.getPreferredSize();
                return new Dimension(dim.width, 20);
            }
        };
        moreOptionsButton.setSmall(true);
        moreOptionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
        moreOptionsButton.setMargin(new Insets(2,4,2,4));

        moreOptionsButton.setPaintBorderOnlyOnMouseOver(true);
        moreOptionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Builds a fresh popup on each click from the factory's track option actions and
                // opens it just below the button.
                JPopupMenu menu = new JPopupMenu();
                for (GeneiousAction action : manager.actionFactory.getTrackOptionsActions()) {
                    menu.add(action);
                }
                menu.show(moreOptionsButton, 0, moreOptionsButton.getHeight());
            }
        });

        // The row lays out the checkbox, a stretching spacer, the button and a fixed 20-pixel
        // spacer, so the button sits near the right edge.
        addCustomComponent(() -> {
            Box headerBox = Box.createHorizontalBox();
            headerBox.setBorder(new EmptyBorder(5, 0, 0, 0));
            headerBox.add(checkBox);
            headerBox.add(createSpacer(-1));
            headerBox.add(moreOptionsButton);
            headerBox.add(createSpacer(20));
            return headerBox;
        });
    }

    /**
     * Builds an opaque filler one pixel high, painted in the options border color, so it draws as
     * a line. A pref of -1 gives a minimum and preferred width of 0 and an unbounded maximum, so
     * the filler stretches; any other value fixes all three widths, so createSpacer(20) is exactly
     * 20 pixels wide.
     */
    public static Box.Filler createSpacer(int pref) {
        int min = pref == -1 ? 0 : pref;
        int max = pref == -1 ? Integer.MAX_VALUE : pref;
        Box.Filler spacer = new Box.Filler(new Dimension(min, 1), new Dimension(min, 1), new Dimension(max, 1));
        spacer.setOpaque(true);
        spacer.setBackground(OptionsPanel.RoundedLineBorder.borderColor);
        return spacer;
    }

    /**
     * Returns whether the child options match the current tracks. With recreate false, nothing is
     * added: each existing track child is reconfigured from the entry with its name, and false
     * comes back for an invalid child, a child with no entry, or any count mismatch. With recreate
     * true, a new child is created for every entry and true is returned.
     */
    public boolean rebuildTrackOptions(boolean recreate) {
        // The linked map keeps entries in the order their names are first met across groups. The
        // first track met for a name creates the entry, its visibility flag and its single submenu
        // action; each later track with that name only joins the entry.
        Map<String, TrackEntry> trackNameToEntry = new LinkedHashMap<String, TrackEntry>();
        List<GeneiousAction.ToggleAction> actions = new ArrayList<GeneiousAction.ToggleAction>();
        for (AnnotationTrackGroup trackGroup : manager.trackController.getTrackGroups()) {
            for (SequenceViewerAnnotationTrack track : trackGroup.getTracks()) {
                String trackName = track.getTrack().getName();
                TrackEntry entry = trackNameToEntry.get(trackName);
                if (entry == null) {
                    entry = new TrackEntry(trackName, track.getTrackName(), track.isLoaded() || track.isVisible());
                    trackNameToEntry.put(trackName, entry);
                    actions.add(createTrackAction(track));
                }
                entry.addTrack(track);
            }
        }
        // Menu actions are sorted by name, ignoring case; the "No Track" action is then put first,
        // but only when there are untracked annotations and at least one real track.
        Collections.sort(actions, new Comparator<GeneiousAction.ToggleAction>() {
            public int compare(GeneiousAction.ToggleAction a, GeneiousAction.ToggleAction b) {
                return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
            }
        });
        if(manager.trackController.hasUntrackedAnnotations() && !actions.isEmpty()) {
            actions.add(0, createNoTrackAction());
        }

        //update checkbox                
        tracksCheckBox.setForeground(SequenceViewerAnnotationOptions.headerColor);
        // The checkbox ends up selected when any action other than "No Track" is selected. For
        // actions [No Track on, A off, B on], it is cleared at No Track and at A, then set at B,
        // and the loop stops; with no actions, its state is left unchanged.
        for(GeneiousAction.ToggleAction action : actions) {
            if (!"No Track".equalsIgnoreCase(action.getName()) && action.isSelected()) {
                tracksCheckBox.setSelected(true);
                break;
            }
            tracksCheckBox.setSelected(false);
        }

        manager.actionFactory.getTracksAction().getSubMenu().setActions(actions);
        if (!recreate) {
            int entriesWithOptions = 0;
            int numTrackOptions = 0;
            for (Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
                if (!(entry.getValue() instanceof AnnotationTrackOptions)) {
                    continue;
                }
                numTrackOptions++;
                AnnotationTrackOptions opt = (AnnotationTrackOptions)entry.getValue();
                String trackName = SequenceViewerAnnotationOptions.getTrackNameFromKey(entry.getKey());
                if (!opt.hasValidState()) {
                    manager.controls.debug("trackOptions !valid for " + trackName);
                    return false;
                }
                TrackEntry otherEntry = trackNameToEntry.get(trackName);
                if (otherEntry == null) {
                    manager.controls.debug("tracks null for " + trackName);
                    return false;
                }
                opt.setTrackActions(SequenceViewerAnnotationTrackActions.createTrackActions(trackName, manager));
                AnnotationTypes.Type type = otherEntry.annotationType;
                if (type != null) {
                    opt.configure(" " + type.getName(), recreate, type.getStyle(), type.getColors());
                    opt.setTracks(otherEntry.getTracks());
                    // Clearing the type marks the entry as used, so a second child that maps to
                    // the same name is not counted again.
                    otherEntry.annotationType = null;
                    entriesWithOptions++;
                }

            }
            // All three counts must agree: for example, three entries and three track children,
            // where one entry has no type, gives 3/2/3 and false.
            boolean result = trackNameToEntry.size() == entriesWithOptions && entriesWithOptions == numTrackOptions;
            if (!result) {
                manager.controls.debug("sizes changed " + trackNameToEntry.size()+"/"+entriesWithOptions+"/"+numTrackOptions);
            }
            return result;
        }
        List<TrackEntry> entries = new ArrayList<TrackEntry>(trackNameToEntry.values());
        // Entries with at most one annotation type come before multi-type entries; within each
        // group, they are ordered by display name, ignoring case.
        Collections.sort(entries, new Comparator<TrackEntry>() {
            public int compare(TrackEntry a, TrackEntry b) {
                if (a.getAnnotationTypes().size() > 1 && b.getAnnotationTypes().size() <= 1) {
                    return 1;
                } else if (a.getAnnotationTypes().size() <= 1 && b.getAnnotationTypes().size() > 1) {
                    return -1;
                } else {
                    return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
                }
            }
        });

        if (entries.size() > 0) {
            addHeaderControls(tracksCheckBox);
        }

        String message = "Creating track options for " +trackNameToEntry.size()+" tracks";
        // Rebuilds of more than 100 tracks are logged at info level, smaller ones at fine.
        if (trackNameToEntry.size() > 100) {
            Logs.info(message);
        }
        else {
            Logs.fine(message);
        }
        // The first counter is shared by every MultiTypeTrackOptions created in this pass; the
        // second numbers entries from 1 and lets the track controller decide which options start
        // hidden.
        AtomicInteger indexOfMultiType = new AtomicInteger(0);
        AtomicInteger indexOfEntry = new AtomicInteger(0);
        for (TrackEntry entry : entries) {
            AbstractAnnotationTypeOptions opt;
            if (entry.getAnnotationTypes().size() > 1) {
                opt = new MultiTypeTrackOptions(entry, manager, indexOfMultiType);
            } else {
                opt = new AnnotationTrackOptions(entry, manager);
            }
            if (manager.trackController.shouldHideOptions(indexOfEntry.incrementAndGet(), true)) {
                opt.setVisible(false);
            }
            AnnotationTypes.Type type = entry.annotationType;
            opt.configure(" " + type.getName(), recreate, type.getStyle(), type.getColors());
            // Each child is stored under the key derived from the track name, the same key the
            // recreate-false path turns back into a name.
            addChildOptions(SequenceViewerAnnotationOptions.getKeyForTrack(entry.getName()), null, null, opt, false);
        }
        return true;
    }

    /**
     * The "No Track" toggle switches the controller's no-track display and refreshes it; the
     * toggle starts from the controller's current setting.
     */
    private GeneiousAction.ToggleAction createNoTrackAction() {
        GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new GeneiousActionOptions("No Track")) {
            @Override
            public void actionToggled(ActionEvent e, boolean isToggled) {
                manager.trackController.setShowNoTrack(isToggled);
                manager.trackController.refresh();
            }
        };
        action.setSelected(manager.trackController.isShowNoTrack());
        return action;
    }

    /**
     * Each toggle starts selected when its track is loaded. Turning it off applies the hide edit
     * at once. Turning it on is deferred: visibility is recomputed before the show edit is
     * applied, then the viewer applies its changes and waits for processing to finish before
     * selection, layout and painting update.
     */
    private GeneiousAction.ToggleAction createTrackAction(final SequenceViewerAnnotationTrack track) {
        final String trackName = track.getTrackName();
        final GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new GeneiousActionOptions(trackName)) {
            @Override
            public void actionToggled(ActionEvent e, boolean isToggled) {
                if (!isToggled) {
                    TrackVisibilityChange edit = new TrackVisibilityChange(trackName, false);
                    manager.editManager.apply(edit);
                } else {
                    manager.scheduler.runLater(new Runnable() {
                        public void run() {
                            manager.updateTrackVisibility();
                            TrackVisibilityChange edit = new TrackVisibilityChange(trackName, true);
                            manager.editManager.applyEdit(edit,  false);
                            manager.viewer.applyChanges();
                            manager.viewer.awaitNextProcessingFinished();

                            manager.resetSelection(false);

                            manager.getSequencePanel().relayout();
                            manager.viewer.repaint();
                        }
                    });
                }
            }
        };
        action.setSelected(track.isLoaded());
        return action;
    }

    /**
     * Only AnnotationTrackOptions children are reset; other kinds of child options are skipped.
     */
    public void resetTrackOptions() {
        for (Options op : getChildOptions().values()) {
            if (op instanceof AnnotationTrackOptions) {
                ((AnnotationTrackOptions)op).resetTrackSettings();
            }
        }
    }

    /**
     * Passes the style and the type options to every AnnotationTrackOptions child; other children
     * are skipped.
     */
    public void updateAnnotationType(AnnotationStyle type, AnnotationTypeOptions opt) {
        for (Options op : getChildOptions().values()) {
            if (op instanceof AnnotationTrackOptions) {
                ((AnnotationTrackOptions)op).updateAnnotationType(type, opt);
            }
        }
    }
}
