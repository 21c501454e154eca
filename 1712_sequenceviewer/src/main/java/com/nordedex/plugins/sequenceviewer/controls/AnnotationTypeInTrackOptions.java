/*
 * Builds the row that shows one annotation type under one named track in the annotation options: a
 * visibility checkbox, edit and delete menu items, a count summary, and a tree connector drawn to
 * its left. The constructor seeds the checkbox from the first given track, and each toggle becomes
 * a SetAnnotationTypeVisibleForTracks edit applied through manager.editing. After linkTo, this row
 * and a type-level AnnotationTypeOptions mirror each other's visibility. While linked, the menu
 * comes from the linked options and the counts ignore visibility.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SetAnnotationTypeVisibleForTracks;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationTrackMenus;
import com.nordedex.plugins.sequenceviewer.editing.DeleteAnnotationsInTrack;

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

/**
 * One instance per track name and annotation type pair; trackName is the key for every edit, count
 * and enablement query it makes.
 */
public class AnnotationTypeInTrackOptions extends AbstractAnnotationTypeOptions {
    private final String trackName;
    private final AnnotationType annotationType;
    /**
     * Stays null until linkTo is called, and nothing here resets it, so linking is one-way and
     * permanent for this instance.
     */
    private AnnotationTypeOptions linkedOptions;
    /**
     * When true, the tree connector stops at mid-height, so the last type under a track ends the
     * branch.
     */
    private final boolean isLastType;

    public AnnotationTypeInTrackOptions(List<SequenceViewerAnnotationTrack> tracks, final AnnotationType annotationType, boolean isLastType, final SequenceViewerManager manager) {
        // The tracks list must be non-empty; every track-derived value here comes from element 0,
        // and an empty list throws IndexOutOfBoundsException.
        super("", manager, new AnnotationTypeActions(manager, tracks.get(0), annotationType));
        this.isLastType = isLastType;

        trackName = tracks.get(0).getTrackList().getName();
        this.annotationType = annotationType;

        // The checkbox value is taken from the track state on the next line, with the option's
        // preference restore turned off.
        visibleOption.setRestorePreferenceApplies(false);
        visibleOption.setValue(tracks.get(0).isTypeVisible(annotationType.name));
        // The linked options are updated before the edit is applied, and the edit is keyed by
        // track name, so it covers every track sharing that name.
        visibleOption.addChangeListener(() -> {
            if(linkedOptions != null) {
                linkedOptions.visibleOption.setValue(visibleOption.getValue());
            }

            manager.editing.applyEdit(new SetAnnotationTypeVisibleForTracks(trackName, annotationType.name, visibleOption.getValue(), manager.controls.viewOptions.isRefreshSuspended()));
        });
    }

    /**
     * Both actions are enabled or disabled by the layout, with true selecting the edit action and
     * false the delete action.
     */
    public void updateActionEnablement() {
        typeInfo.getPrimaryAction().setEnabled(manager.annotationLayout.isTypeActionEnabled(annotationType.name, true, trackName));
        typeInfo.getSecondaryAction().setEnabled(manager.annotationLayout.isTypeActionEnabled(annotationType.name, false, trackName));
    }

    @Override
    public void populateMenu(JMenu menuOfType) {
        // When linked, the type-level options fill the menu in place of the track-specific edit
        // and delete items.
        if(linkedOptions != null) {
            linkedOptions.populateMenu(menuOfType, false);
        } else {
            GMenuItem editItem = new GMenuItem(new AbstractAction("Edit all " + truncateLabel(annotationType.bracketType) + "s in track") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(!AnnotationTrackList.isTrackEditable(trackName, manager, true))
                        return;
                    // Gathers the matching annotations from every visible track with this name
                    // that contains the type. A single uneditable one shows a dialog and returns
                    // before beginEditing, so editing never starts on a partial set. If nothing
                    // matches, beginEditing receives an empty list.
                    List<SequenceViewerAnnotationTrack> allTracks = manager.annotations.getAllTracks();
                    List<SequenceAnnotationWrapper> wrappedAnnotations = new ArrayList<SequenceAnnotationWrapper>();
                    for (SequenceViewerAnnotationTrack track : allTracks) {
                        if (track.isVisible() && track.getTrackName().equals(trackName) && track.getAnnotationTypeNames().contains(annotationType.name)) {
                            List<SequenceAnnotationWrapper> sequenceViewerAnnotations = track.getWrappers();
                            for (SequenceAnnotationWrapper sequenceViewerAnnotation : sequenceViewerAnnotations) {
                                if(sequenceViewerAnnotation.getType().equals(annotationType.name)) {
                                    if(!sequenceViewerAnnotation.isEditable()) {
                                        Dialogs.showMessageDialog("At least one of these annotations is not editable");
                                        return;
                                    }
                                    wrappedAnnotations.add(sequenceViewerAnnotation);
                                }
                            }
                        }
                    }
                    manager.annotationEditor.beginEditing(wrappedAnnotations);
                }
            });
            menuOfType.add(editItem);

            GMenuItem deleteItem = new GMenuItem(new AbstractAction("Delete all " + truncateLabel(annotationType.bracketType) + "s in track") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The same editability check as the edit item guards the delete, which is then
                    // applied as a DeleteAnnotationsInTrack edit keyed by track name and type.
                    if(!AnnotationTrackList.isTrackEditable(trackName, manager, true))
                        return;
                    DeleteAnnotationsInTrack edit = new DeleteAnnotationsInTrack(trackName, annotationType);
                    manager.editing.applyEdit(edit);
                }
            });
            menuOfType.add(deleteItem);
        }
    }

    @Override
    protected int getLabelLength() {
        return super.getLabelLength() - 5;
    }

    /**
     * Re-reads visibility after tracks change. If no track has this name, the checkbox keeps its
     * current value.
     */
    public void refreshValueFromTracks() {
        //use the type's visibility in the first track with this name
        List<SequenceViewerAnnotationTrack> tracksWithSameName = AnnotationTrackMenus.findTracksByName(trackName, manager);
        if(tracksWithSameName.size() > 0) {
            visibleOption.setValue(tracksWithSameName.get(0).isTypeVisible(annotationType.name));
        }
    }

    void showTrackSummary(boolean show) {
        SequenceViewerAnnotations.AnnotationCounts total = new SequenceViewerAnnotations.AnnotationCounts();

        List<SequenceViewerAnnotationTrack> tracks = manager.annotations.getAllTracks();
        for (SequenceViewerAnnotationTrack track : tracks) {
            if(track.getTrackList().getName().equals(trackName)) {
                // Counts are summed over every track with this name. Linked rows count regardless
                // of visibility, while unlinked rows respect only top-level visibility.
                if(linkedOptions != null) {
                    total.addCounts(track.countsOfType(annotationType.name, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none));
                } else {
                    total.addCounts(track.countsOfType(annotationType.name, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.topLevelOnly));
                }
            }
        }

        // The leading space separates the counts from the type label they are appended to.
        String summary = " "+total.formatCounts();
        updateLabel(summary, show, total.isNoneShown(), total.isNoneVisible());
    }

    public void linkTo(final AnnotationTypeOptions options) {
        // The type-level options are switched to auto-enabled before the two-way visibility sync
        // is set up.
        options.setAutoEnabled(true);
        linkedOptions = options;
        // The flag is shared by both listeners. When one side copies its value to the other, the
        // other's listener sees the flag already set and returns, which stops the two listeners
        // from triggering each other without end.
        final AtomicBoolean changing = new AtomicBoolean(false);
        options.visibleOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(changing.getAndSet(true)) {
                    return;
                }
                visibleOption.setValue(options.visibleOption.getValue());
                changing.set(false);
            }
        });
        visibleOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(changing.getAndSet(true)) {
                    return;
                }
                options.visibleOption.setValue(visibleOption.getValue());
                changing.set(false);
            }
        });

    }

    public boolean isLinked() {
        return linkedOptions != null;
    }

    /**
     * Supplies the type's name, colour, default visibility and the edit and delete actions for one
     * track name to the base options class.
     */
    private static class AnnotationTypeActions implements TypeInfo {
        private SequenceViewerManager manager;
        private String trackName;
        private AnnotationType annotationType;
        private GeneiousAction editAction;
        private GeneiousAction deleteAction;

        public AnnotationTypeActions(SequenceViewerManager manager, SequenceViewerAnnotationTrack track, AnnotationType type) {
            this.manager = manager;
            trackName = track.getTrackName();
            this.annotationType = type;
        }

        @Override
        public String getId() {
            // The id joins the track and type names, for example track "Genes" with type "CDS"
            // gives "Genes_CDS".
            return trackName + "_" + annotationType.name;
        }

        @Override
        public String getName() {
            return annotationType.bracketType;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public boolean isVisibleByDefault() {
            return annotationType.defaultVisible;
        }

        @Override
        public GeneiousAction getPrimaryAction() {
            // Each action is fetched from the layout on first request and cached, so later
            // enablement changes act on the same object.
            if(editAction == null) {
                editAction = manager.annotationLayout.getTypeAction(annotationType, true, trackName);
            }
            return editAction;
        }

        @Override
        public GeneiousAction getSecondaryAction() {
            if(deleteAction == null) {
                deleteAction = manager.annotationLayout.getTypeAction(annotationType, false, trackName);
            }
            return deleteAction;
        }

        @Override
        public Color getColor() {
            return annotationType.color;
        }
    }

    /**
     * Never added to any panel; it only serves as a reference for a checkbox's preferred width
     * when sizing the tree connector.
     */
    private final JCheckBox hiddenCheckBox = new JCheckBox("");

    @Override
    protected JPanel createPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        JPanel typePanel = super.createPanel();
        // The connector sits west of the base row panel and takes the row's height from it.
        TreeLinePanel treeLinePanel = new TreeLinePanel(isLastType, typePanel);
        mainPanel.add(treeLinePanel, BorderLayout.WEST);
        mainPanel.add(typePanel, BorderLayout.CENTER);
        return mainPanel;
    }

    private final class TreeLinePanel extends JPanel {
        private final boolean bottomOne;
        private final Component leafComponent;

        private TreeLinePanel(boolean bottomOne, Component leafComponent) {
            this.bottomOne = bottomOne;
            this.leafComponent = leafComponent;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            final Color color = SystemColor.controlShadow;
            g.setColor(color);
            final int OFFSET = 4;
            // The vertical line sits right of centre by half of OFFSET, for example width 20 gives
            // x = 12. The line runs the full height, or only to mid-height for the last type, and
            // the horizontal line joins it at mid-height to the right edge.
            int x = (getWidth()+OFFSET)/2;
            g.drawLine(x,0,x,getHeight()/(bottomOne ? 2 : 1));
            g.drawLine(x,getHeight()/2,getWidth(),getHeight()/2);

        }

        @Override
        public Dimension getPreferredSize() {
            // The width is a checkbox's preferred width less 4, and the height matches the type
            // row so the lines meet each row's middle.
            return new Dimension(hiddenCheckBox.getPreferredSize().width - 4, leafComponent.getPreferredSize().height);
        }
    }

}
