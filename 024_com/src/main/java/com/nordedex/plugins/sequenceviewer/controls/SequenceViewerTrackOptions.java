/*
 * Builds the viewer's "Tracks" options from annotation tracks. updateTracks merges tracks with the
 * same descriptor name across all annotation groups, sends a sorted list of visibility toggles to
 * the toolbar, and then does one of two things. It either adds one child options object per merged
 * group, under a header row, or it only reapplies pending styles and colors to existing children.
 * The header row's Options button opens a popup with color and sort dialogs. refreshTrackOptions
 * and applyAnnotationType pass calls on to children that are AnnotationTrackOptions instances.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGroup;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.TrackStyles;
import com.nordedex.plugins.sequenceviewer.editing.TrackOrdering;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SequenceViewerTrackOptions extends AbstractSequenceViewerOptions
{
    public static final String COLORS_LABEL = "Colors...";
    public SequenceViewerTrackOptions(OptionsContext context, SequenceViewer av)
    {
        super(context, av);
        setVerticallyCompact(true);
    }

    private void addOptionsRow() {
        // Lays out, left to right: a fixed 20-pixel line, a gap, the "Tracks" label, a gap, a
        // stretching line, the Options button and another 20-pixel line.
        Box box = Box.createHorizontalBox();
        box.setBorder(new EmptyBorder(5, 0, 0, 0));
        box.add(createSpacer(20));
        box.add(Box.createHorizontalStrut(4));
        JLabel groupLabel = new JLabel("Tracks");
        // Black at alpha 128, so the label is drawn at half opacity.
        groupLabel.setForeground(new Color(0, 0, 0, 128));
        box.add(groupLabel);
        box.add(Box.createHorizontalStrut(4));
        box.add(createSpacer(-1));
        GButton button = new GButton("Options", IconUtilities.getIcons("popup_16_center.png").getIcon16()) {
            // Keeps the superclass width but pins the height at 20 pixels.
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                size = new Dimension(size.width, 20);
                return size;
            }
        };
        button.setSmall(true);
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setMargin(new Insets(2, 4, 2, 4));
        button.setFocusPainted(false);
        button.setPaintBorderOnlyOnMouseOver(true);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The menu is rebuilt on every click and shown just below the button's left edge.
                JPopupMenu menu = new JPopupMenu();
                JMenuItem coloursItem = new ProOnlyComponents.MenuItem(new GeneiousAction(COLORS_LABEL) {
                    public void actionPerformed(ActionEvent e) {
                        TrackOrdering.showColorDialog(viewer);
                    }
                });
                coloursItem.setToolTipText("Colors tracks (next to their names) by fields on the track");
                JMenuItem sortItem = new ProOnlyComponents.MenuItem( new GeneiousAction("Sort...") {
                    public void actionPerformed(ActionEvent e) {
                        TrackOrdering.showSortDialog( viewer );
                    }
                });
                sortItem.setToolTipText("Sorts tracks by fields on the track");
                menu.add(coloursItem);
                menu.add(sortItem);
                menu.show(button, 0, button.getHeight());
            }
        });
        box.add(button);
        box.add(createSpacer(20));
        addCustomComponent(box);
    }

    private Box.Filler createSpacer(int width) {
        // Width -1 makes the filler stretch: preferred 0 and maximum Integer.MAX_VALUE, so it
        // takes the box's leftover space. Any other width is fixed; for example, 20 gives a 20×1
        // line. Being opaque and painted in the border color, the 1-pixel-high filler draws as a
        // line.
        int widthToUse = width == -1 ? 0 : width;
        int maxWidth = width == -1 ? Integer.MAX_VALUE : width;
        Box.Filler ret = new Box.Filler(new Dimension(widthToUse, 1), new Dimension(widthToUse, 1), new Dimension(maxWidth, 1));
        ret.setOpaque(true);
        ret.setBackground(OptionsPanel.RoundedLineBorder.borderColor);
        return ret;
    }

    public boolean updateTracks(boolean addAndRemoveOnly) {
        // Keyed by descriptor name, so same-named tracks from different annotation groups share
        // one AnnotationTrackGroup.
        Map<String, AnnotationTrackGroup> tracks = new HashMap<String, AnnotationTrackGroup>(); //name -> track group

        //add new tracks or tracks that have changed style
        List<GeneiousAction.ToggleAction> toggleActions = new ArrayList<GeneiousAction.ToggleAction>();
        for(AnnotationGroup group : viewer.annotationView.getGroups()) {
            for(AnnotationTrack track : group.getTracks()) {
                String trackName = track.getDescriptor().getName();
                AnnotationTrackGroup trackGroup = tracks.get(trackName);
                if(trackGroup == null) {
                    // The group's visible flag comes from the first track found with that name:
                    // visible, or shown by default.
                    trackGroup = new AnnotationTrackGroup(trackName, track.getDisplayName(), track.isVisible() || track.isShownByDefault());
                    tracks.put(trackName, trackGroup);
                    // One toggle per distinct name, bound to the first track found with that name.
                    toggleActions.add(createToggleAction(track));
                }
                trackGroup.addTrack(track);
            }
        }
        // sort and add the toggle actions
        Collections.sort(toggleActions, new Comparator() {
            // Compares lowercased names, so the toggles sort without regard to case.
            public int compareActions(GeneiousAction.ToggleAction op1, GeneiousAction.ToggleAction op2) {
                return op1.getName().toLowerCase().compareTo(op2.getName().toLowerCase());
            }

            public int compare(Object o1, Object o2) {
                return compareActions((GeneiousAction.ToggleAction)o1, (GeneiousAction.ToggleAction)o2);
            }
        });

        // "No track" goes first, but only when untracked annotations exist and at least one track
        // toggle was made.
        if(viewer.annotationView.hasUntrackedAnnotations() && !toggleActions.isEmpty()) {
            toggleActions.add(0, createNoTrackAction());
        }
        // The toolbar's toggles are replaced in both paths, before the branch below.
        viewer.toolbar.getTrackControls().getVisibilityButton().setActions(toggleActions);

        // Style-only path: no children are added or removed. Each AnnotationTrackOptions child is
        // matched to its group by the track name taken from its options key.
        if(!addAndRemoveOnly) {
            //there is no new/removed track/group, it just has new styles to be applied
            int numberUpdated = 0;
            int numberTypeChildOpt = 0;
            for(Map.Entry<String, Options> childOptsEntry : getChildOptions().entrySet()) {
                Options childOpts = childOptsEntry.getValue();
                if(childOpts instanceof AnnotationTrackOptions) {
                    numberTypeChildOpt++;
                    AnnotationTrackOptions options = (AnnotationTrackOptions)childOpts;
                    String trackName = SequenceViewerAnnotationOptions.getTrackName(childOptsEntry.getKey());
                    if(!options.isValid()) {
                        viewer.controls.logProblem( "trackOptions !valid for " + trackName );
                        // Returns early with a logged problem; children already updated in this
                        // loop keep their changes.
                        return false;
                    }

                    AnnotationTrackGroup trackGroup = tracks.get(trackName);
                    if(trackGroup == null) {
                        viewer.controls.logProblem( "tracks null for " + trackName );
                        return false;
                    }
                    options.setTrackColor(TrackOrdering.getTrackColor(trackName, viewer));
                    TrackStyles.AnnotationTrackStyle newStyle = trackGroup.style;
                    // Clearing the style means a group is styled and counted only once. If two
                    // children map to the same name, the second is not counted and the result
                    // below is false.
                    if(newStyle != null) {
                        options.applyStyle(" "+ newStyle.getDescription(), addAndRemoveOnly, newStyle.getSettings());
                        options.setTracks(trackGroup.getTracks());
                        trackGroup.style = null;
                        numberUpdated++;
                    }
                }
            }
            // True only if every group was styled once and every AnnotationTrackOptions child was
            // updated. For example, 3 groups and 3 styled children give 3/3/3 and true; a fourth
            // new name with no child gives 4/3/3 and false.
            boolean b = tracks.size() == numberUpdated && numberUpdated == numberTypeChildOpt;
            if(!b) {
                viewer.controls.logProblem( "sizes changed " + tracks.size() + "/" + numberUpdated + "/" + numberTypeChildOpt );
            }
            return b;

        }
        //make a sorted list of the track groups to add as child options
        List<AnnotationTrackGroup> trackGroups = new ArrayList<AnnotationTrackGroup>(tracks.values());
        Collections.sort(trackGroups, new Comparator() {
            // Single-type groups sort before multi-type ones, then by display name ignoring case.
            // For example, a one-type "Zeta" comes before a two-type "Alpha".
            public int compareGroups(AnnotationTrackGroup op1, AnnotationTrackGroup op2) {
                //single-type groups first
                if(op1.getTypes().size() > 1 && op2.getTypes().size() == 1) {
                     return 1;
                }
                else if(op1.getTypes().size() == 1 && op2.getTypes().size() > 1) {
                    return -1;
                }
                return op1.getDisplayName().compareToIgnoreCase(op2.getDisplayName());

            }

            public int compare(Object o1, Object o2) {
                return compareGroups((AnnotationTrackGroup)o1, (AnnotationTrackGroup)o2);
            }
        });

        // The header row is added only when there is at least one group.
        if(trackGroups.size() > 0) {
            addOptionsRow();
        }
        for(AnnotationTrackGroup group : trackGroups) {

            AbstractAnnotationTypeOptions trackOptions;
            // Groups spanning more than one annotation type get MultiTypeTrackOptions; the rest
            // get AnnotationTrackOptions.
            if(group.getTypes().size() > 1) {
                trackOptions = new MultiTypeTrackOptions(group, viewer);
            }
            else {
                trackOptions = new AnnotationTrackOptions(group, viewer);
            }

            TrackStyles.AnnotationTrackStyle newStyle = group.style;
            trackOptions.applyStyle(" "+ newStyle.getDescription(), addAndRemoveOnly, newStyle.getSettings());

            // The key comes from getOptionsName; the style-only path reverses it with getTrackName
            // to find the group.
            addChildOptions(SequenceViewerAnnotationOptions.getOptionsName(group.getName()), null, null, trackOptions, false);

        }
        return true;
    }

    private GeneiousAction.ToggleAction createNoTrackAction() {
        GeneiousAction.ToggleAction toggleAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("No track")) {
            // Passes the toggle's boolean argument straight to setNoTrackSelected, then redoes the
            // layout; the starting selection is read from the view.
            public void actionToggled(ActionEvent e, boolean previousState) {
                viewer.annotationView.setNoTrackSelected(previousState);
                viewer.annotationView.refreshLayout();
            }
        };
        toggleAction.setSelected(viewer.annotationView.isNoTrackSelected());
        return toggleAction;
    }

    private GeneiousAction.ToggleAction createToggleAction(final AnnotationTrack track) {
        GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new GeneiousActionOptions(track.getDisplayName())) {
            // Updates the action's own selection and the track's visibility before redoing the
            // layout. The starting state comes from isVisible alone, not shownByDefault.
            public void actionToggled(ActionEvent e, boolean result) {
                setSelected(result);
                track.setVisible(result);
                viewer.annotationView.refreshLayout();
            }
        };
        action.setSelected(track.isVisible());
        return action;
    }

    public void refreshTrackOptions() {
        for(Options options : getChildOptions().values()) {
            // Only AnnotationTrackOptions children are refreshed; other child options are skipped.
            if(options instanceof AnnotationTrackOptions) {
                AnnotationTrackOptions trackOptions = (AnnotationTrackOptions)options;
                trackOptions.refresh();
            }
        }
    }

    public void applyAnnotationType(AnnotationType type, AnnotationTypeOptions typeOptions) {
        Collection<Options> childOptions = (getChildOptions().values());
        // Passes the type and its options on to each AnnotationTrackOptions child, skipping every
        // other kind of child.
        for(Options options : childOptions) {
            if(options instanceof AnnotationTrackOptions) {
                ((AnnotationTrackOptions)options).applyAnnotationType(type, typeOptions);
            }
        }
    }
}
