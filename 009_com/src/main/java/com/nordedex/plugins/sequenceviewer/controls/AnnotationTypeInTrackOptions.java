/*
 * Builds a checkbox row that controls one annotation type within one sequence's track, drawn as a
 * child row joined to a tree line. The constructor sets the checkbox from the first track. Each
 * later change is copied to any linked row and recorded as a LabelPosition edit through the
 * manager. linkTo pairs this row with an AnnotationTypeOptions row so the two checkboxes mirror
 * each other; once linked, the menu and the visibility counts follow that row. TrackTypeOptions
 * gives the base class a per-track key, the label, the colour and show/hide actions that are built
 * lazily.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.LabelPosition;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationDeletion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class AnnotationTypeInTrackOptions extends AbstractAnnotationTypeOptions {

    private final String trackName;
    private final AnnotationType annotationType;
    private AnnotationTypeOptions linkedOptions;
    private final boolean lastType;

    public AnnotationTypeInTrackOptions(
            List<SequenceViewerAnnotationTrack> tracks, final AnnotationType type, boolean isLastType,
            final SequenceViewerManager manager) {
        // The tracks list must be non-empty, or get(0) throws; only its first element is read for
        // the key, the name and the initial state.
        super("", manager, new TrackTypeOptions(manager, tracks.get(0), type));
        this.lastType = isLastType;
        // trackName is the sequence document's name, while TrackTypeOptions keys on
        // getTrackName(); the edits, the lookups and the counts below all match on this name.
        this.trackName = tracks.get(0).getSequenceDocument().getName();
        this.annotationType = type;
        // Restoring saved preferences is turned off, so the starting value comes from the track on
        // the next line instead.
        option.setRestorePreferenceApplies(false);
        option.setValue(tracks.get(0).isTypeChecked(type.key));
        option.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // The value goes to the linked row before the edit is applied, and the edit also
                // carries whether the view is currently showing all.
                if(linkedOptions != null) {
                    linkedOptions.option.setValue(option.getValue());
                }
                manager.editing.applyEdit(new LabelPosition(
                        trackName,
                        type.key,
                        option.getValue(),
                        manager.controls.viewOptions.isShowingAll()));
            }
        });
    }

    public void updateEnabledState() {
        // Each action is enabled only when tooltipHelper says this type's visibility in this track
        // can change that way: true asks about showing, false about hiding.
        actions.getShowAction().setEnabled(manager.tooltipHelper.canChangeVisibility(annotationType.key, true, trackName));
        actions.getHideAction().setEnabled(manager.tooltipHelper.canChangeVisibility(annotationType.key, false, trackName));
    }

    @Override
    public void populateMenu(JMenu menu) {
        // A linked row reuses the linked options' menu, passing false, in place of the two
        // per-track items below.
        if(linkedOptions != null) {
            linkedOptions.populateMenu(menu, false);
        }
        else {
            menu.add(new GMenuItem(new AbstractAction("Edit all " + niceTypeName(annotationType.label) + "s in track") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(!AnnotationTrackSet.canEdit(trackName, manager, true, false)) {
                        return;
                    }
                    // Only displayed tracks with a matching name that contain the type are
                    // searched. One non-editable wrapper stops the whole action with a dialog and
                    // selects nothing, so the selection is all-or-nothing.
                    List wrappersToSelect = new ArrayList<>();
                    for (SequenceViewerAnnotationTrack track : manager.annotationsManager.getAllTracks()) {
                        if(track.isDisplayed() && track.getTrackName().equals(trackName) && track.getTypes().contains(annotationType.key)) {
                            for(SequenceAnnotationWrapper wrapper : track.getWrappers()) {
                                if(wrapper.getType().equals(annotationType.key)) {
                                    if(!wrapper.isEditable()) {
                                        Dialogs.showMessageDialog("At least one of these annotations is not editable");
                                        return;
                                    }
                                    wrappersToSelect.add(wrapper);
                                }
                            }
                        }
                    }
                    // The list can be empty when no track matched, and it is still passed on.
                    manager.selectionTracker.selectWrappers(wrappersToSelect);
                }
            }));
            menu.add(new GMenuItem(new AbstractAction("Delete all " + niceTypeName(annotationType.label) + "s in track") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(!AnnotationTrackSet.canEdit(trackName, manager, true, false)) {
                        return;
                    }
                    // The deletion goes through applyEdit like the visibility changes, not
                    // straight onto the tracks.
                    AnnotationDeletion deletion = new AnnotationDeletion(trackName, annotationType);
                    manager.editing.applyEdit(deletion);
                }
            }));
        }
    }

    @Override
    protected int getLabelWidth() {
        return super.getLabelWidth() - 5;
    }

    private static class TrackTypeOptions implements AnnotationTypeActions {
        private SequenceViewerManager manager;
        private String trackKey;
        private AnnotationType type;
        private GeneiousAction showAction, hideAction;

        public TrackTypeOptions(SequenceViewerManager manager, SequenceViewerAnnotationTrack track, AnnotationType type) {
            this.manager = manager;
            this.trackKey = track.getTrackName();
            this.type = type;
        }

        @Override
        public String getKey() {
            // Example: track name "Genes" and type key "CDS" give "Genes_CDS", so the same type in
            // different tracks gets separate keys.
            return trackKey + "_" + type.key;
        }

        @Override
        public String getLabel() {
            return type.label;
        }

        @Override
        public boolean isDefaultVisible() {
            return type.defaultVisible;
        }

        @Override
        public GeneiousAction getShowAction() {
            // The action is made on the first request and cached, so updateEnabledState enables or
            // disables the same instance each time.
            if(showAction == null) {
                showAction = manager.tooltipHelper.createAction(type, true, trackKey);
            }
            return showAction;
        }

        @Override
        public GeneiousAction getHideAction() {
            if(hideAction == null) {
                hideAction = manager.tooltipHelper.createAction(type, false, trackKey);
            }
            return hideAction;
        }

        @Override
        public Color getColor() {
            return type.color;
        }

        @Override
        public String getDescription() {
            return null;
        }
    }

    public void refreshFromTrack() {
        // Only the first matching track is read; when none is found, the checkbox keeps its
        // current value.
        List<SequenceViewerAnnotationTrack> tracks = SequenceViewerAnnotationTrackActions.findTracks(trackName, manager);
        if(tracks.size() > 0) {
            option.setValue(tracks.get(0).isTypeChecked(annotationType.key));
        }
    }

    /**
     * This checkbox is never added to a panel; only its preferred width is used, to size the
     * tree-line column.
     */
    private final JCheckBox blankCheckBox = new JCheckBox("");

    void applyVisibility(boolean visible) {
        SequenceViewerAnnotations.AnnotationCounts counts = new SequenceViewerAnnotations.AnnotationCounts();
        // Counts are summed over every track whose document name matches, so several tracks of the
        // same sequence add together.
        for (SequenceViewerAnnotationTrack track : manager.annotationsManager.getAllTracks()) {
            if(track.getSequenceDocument().getName().equals(trackName)) {
                // A linked row counts regardless of any type visibility, while an unlinked row
                // respects top-level visibility only.
                if(linkedOptions != null) {
                    counts.add(track.countsFor(annotationType.key, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none));
                } else {
                    counts.add(track.countsFor(annotationType.key, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.topLevelOnly));
                }

            }
        }
        // The count summary gets a leading space so it sits apart from the text before it.
        applyCounts(" " + counts.describe(), visible, counts.visible(), counts.hidden());
    }

    public void linkTo(final AnnotationTypeOptions options) {
        options.setUpdating(true);
        linkedOptions = options;

        // prevents the two listeners from re-triggering each other
        final AtomicBoolean guard = new AtomicBoolean(false);
        options.option.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // getAndSet returns the old flag. Trace: the user ticks the linked row, this
                // listener sets the guard and copies the value, the listener below finds the guard
                // already true and returns, and then the guard is cleared.
                if(guard.getAndSet(true)) return;
                option.setValue(options.option.getValue());
                guard.set(false);
            }
        });
        option.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(guard.getAndSet(true)) return;
                options.option.setValue(option.getValue());
                guard.set(false);
            }
        });
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel basePanel = super.createPanel();
        // The tree line takes the west side and matches the base panel's height through its
        // preferred size.
        panel.add(new TreeLinePanel(lastType, basePanel), BorderLayout.WEST);
        panel.add(basePanel, BorderLayout.CENTER);
        return panel;
    }

    public boolean isLinked() {
        return linkedOptions != null;
    }

    private final class TreeLinePanel extends JPanel {
        public static final int OFFSET=4;
        private final boolean bottomOne;
        private final Component leafComponent;

        private TreeLinePanel(boolean bottomOne, Component leafComponent) {
            this.bottomOne = bottomOne;
            this.leafComponent = leafComponent;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            g.setColor(SystemColor.controlShadow);
            // The vertical line sits slightly right of centre: a width of 20 gives (20+4)/2 = 12.
            int x = (getWidth()+OFFSET) / 2;
            // With a height of 20, the last row's line runs from 0 to 10, making an L that ends
            // here; any other row runs the full 20 so the line carries on to the next row.
            g.drawLine(x, 0, x, getHeight() / (bottomOne ? 2 : 1));
            // The horizontal branch goes from the trunk at mid-height to the right edge, next to
            // the row's checkbox.
            g.drawLine(x, getHeight() / 2, getWidth(), getHeight() / 2);
        }

        @Override
        public Dimension getPreferredSize() {
            // The width is the hidden checkbox's width minus OFFSET, and the height follows the
            // leaf component, so the line spans exactly one row.
            return new Dimension(blankCheckBox.getPreferredSize().width-OFFSET, leafComponent.getPreferredSize().height);
        }
    }
}
