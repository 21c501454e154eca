/*
 * Builds the Swing submenus that copy annotations from one sequence in the viewer to others, and
 * carries out the copy when an item is chosen. buildCopyMenu sets the label, tooltip and enabled
 * state from the CopyAnnotations mode. It then adds one item per target sequence, plus an "All
 * other sequences" item. Each item's action calls copyToTargets with an inclusive target index
 * range and one index to skip. copyToTargets gathers the annotations for the mode and hands them
 * to the manager's copyTarget.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class AnnotationCopyMenus {
    /**
     * Selects what a menu copies: the one clicked annotation, every annotation on the source
     * sequence that shares its type, or every visible-type annotation inside the current
     * selection.
     */
    public enum CopyAnnotations {
        SingleAnnotation,
        AllAnnotationsOfSameType,
        AllAnnotations
    }

    
    /**
     * Returns a menu for copying from sequenceIndex. annotation may be null: the first two modes
     * then come up disabled, while AllAnnotations ignores it and is enabled whenever the source
     * sequence has annotations. Any other mode value throws IllegalStateException.
     */
    static public JMenu buildCopyMenu(final SequenceViewer2 manager, final CopyAnnotations copyType, final EditableAnnotation annotation, final int sequenceIndex) {
        String name;
        boolean shouldBeEnabled;
        String tooltip;
        if(copyType == CopyAnnotations.SingleAnnotation) {
            name = "Copy to";
            shouldBeEnabled = annotation != null;
            tooltip = "Copies only the single selected annotation";
        } else if(copyType == CopyAnnotations.AllAnnotationsOfSameType) {
            shouldBeEnabled = annotation != null;
            if(annotation == null) {
                name = "Copy all of same type to";
                tooltip = "Copies all annotations of the selected type";
            } else {
                name = "Copy all "+annotation.getType()+" to";
                tooltip = "Copies all annotations of type "+annotation.getType();
            }
        } else if(copyType == CopyAnnotations.AllAnnotations) { 
            shouldBeEnabled = !manager.annotations.getAnnotationsOf(sequenceIndex, true).isEmpty();
            name = "Copy all selected to";
            tooltip = "Copies all visible annotations (truncating them if necessary) in the selected region";
        } else {
            throw new IllegalStateException("Unknown type "+copyType);
        }

        JMenu cm = new ProOnlyComponents.Menu(name);
        cm.setToolTipText(tooltip);
        // The all-others entry appears only when there are three or more sequences; with two, the
        // single other sequence's own item already covers it. Its action targets indices 0 to
        // count-1 and skips the source.
        if(manager.getSequenceCount() > 2) {
            JMenuItem all = new ProOnlyComponents.MenuItem(new GeneiousAction("All other sequences") {
                public void actionPerformed(ActionEvent e) {
                    copyToTargets(manager, copyType, sequenceIndex, annotation, 0, manager.getSequenceCount()-1, sequenceIndex);
                }
            });
            all.setEnabled(shouldBeEnabled);
            all.setToolTipText(tooltip+" to all other sequences");
            cm.add(all);
            cm.addSeparator();
        }
        // Items are labelled with sequence names, and the loop stops after index 100, so at most
        // 101 target items appear however many sequences exist.
        for(int key=0;key<manager.getSequenceCount();key++) {
            String sequenceName = manager.sequenceNames.getName(key);
            if(key > 100) {
                break;
            }
            final int targetSequenceIndex = key;
            JMenuItem item = new ProOnlyComponents.MenuItem(new GeneiousAction(sequenceName) {
                public void actionPerformed(ActionEvent e) {
                    // A single target: min and max are the same index, and -1 means no index is
                    // excluded.
                    copyToTargets(manager, copyType, sequenceIndex, annotation, targetSequenceIndex, targetSequenceIndex, -1);
                }
            });
            // The source sequence's own item stays disabled, so annotations are never offered for
            // copying onto the sequence they came from.
            item.setEnabled(shouldBeEnabled && sequenceIndex != targetSequenceIndex);
            item.setToolTipText(tooltip+" to this sequence");
            cm.add(item);
        }
        cm.setEnabled(shouldBeEnabled);
        return cm;
    }

    /**
     * Copies according to copyType into targets copyTargetMinSequence through
     * copyTargetMaxSequence inclusive, skipping dontCopyToThisSequence (-1 skips none). Returns
     * without doing anything if the manager's copy target reports it is unavailable.
     */
    private static void copyToTargets(SequenceViewer2 manager, CopyAnnotations copyType, int sequenceIndex, EditableAnnotation annotation, int copyTargetMinSequence, int copyTargetMaxSequence, int dontCopyToThisSequence) {
        if(!manager.copyTarget.isAvailable()) {
            return;
        }
        if(copyType == CopyAnnotations.AllAnnotationsOfSameType || copyType == CopyAnnotations.AllAnnotations) {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            if(copyType == CopyAnnotations.AllAnnotations) {
                for(Interval selection : manager.selectionModel.getSelection().getIntervals(sequenceIndex)) {
                    // Left-directed selections are reversed first, so the extraction always
                    // receives a forward interval.
                    if(selection.isDirectedLeft()) {
                        selection = selection.reverse();
                    }
                    // Annotations that cross the selection edges are truncated to it rather than
                    // dropped, and gaps are kept in the extract.
                    SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(selection)
                            .setTruncateAnnotationsIfNecessary(true).setRemoveGaps(false);

                    SequenceDocument doc = SequenceExtractionUtilities.extractIntervals(manager.getDocument(sequenceIndex), options);

                    for(SequenceAnnotation toMaybeAdd : doc.getSequenceAnnotations()) {
                        // Only types currently shown in the viewer are collected, which matches
                        // the "visible annotations" wording in the menu tooltip.
                        if(manager.annotations.isTypeVisible(toMaybeAdd.getType(), null)) {
                            annotations.add(new SequenceAnnotation(toMaybeAdd, selection.getMin()));
                        }
                    }
                }
            } else {
                for(EditableAnnotation toMaybeCopy : manager.annotations.getAnnotationsOf(sequenceIndex, true)) {
                    // The type comparison ignores case. annotation is non-null here in normal use,
                    // because buildCopyMenu disables this mode when it has none.
                    if(annotation.getType().equalsIgnoreCase(toMaybeCopy.getType())) {
                        annotations.add(toMaybeCopy.toAnnotation());
                    }
                }
            }
            // copyAll takes one list per sequence, in sequence order. With 4 sequences, source 1
            // and the all-others range 0..3 skipping 1, the result is [annotations, empty,
            // annotations, annotations], and every target entry is the same list instance.
            List<List<SequenceAnnotation>> toAdd = new ArrayList<List<SequenceAnnotation>>();


            for(int i=0;i<manager.getSequenceCount();i++) {
                if(i >= copyTargetMinSequence && i <= copyTargetMaxSequence && i!=dontCopyToThisSequence) {
                    toAdd.add(annotations);
                } else {
                    toAdd.add(Collections.<SequenceAnnotation>emptyList());
                }
            }

            manager.copyTarget.copyAll(toAdd);
        } else if(copyType == CopyAnnotations.SingleAnnotation) {
            // A single copy goes through copyTo with the range and the excluded index passed
            // directly, using a new SequenceAnnotation built from the selected annotation.
            SequenceAnnotation a = new SequenceAnnotation(annotation.toAnnotation());
            manager.copyTarget.copyTo(a, copyTargetMinSequence, copyTargetMaxSequence, dontCopyToThisSequence);
        } else {
            throw new IllegalStateException("Unknown type "+copyType);
        }
    }
}
