/*
 * Applies selection requests that reach a SequenceViewer2 from outside its UI. messageHandler
 * accepts two kinds of request. An XML message is dispatched on its tag, either to
 * selectSequences, which selects by sequence name, or to selectRow, which selects by alignment
 * row. A SequenceSelection has its intervals mapped to rows by document identity and converted
 * into region pairs. Both paths return false and change nothing while the owner's selectionLock is
 * locked. They work only through the owner's selection model, caret and row selection.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

import unnamed.RegionPairList;
import unnamed.SequenceRegion;

/**
 *  Handlers of document (and row) selection messages that come in from external wishing
 *  to change the selection, NOT the UI.
 */
class SelectionMessageHandlers {
    SequenceViewer2 owner;

    public SelectionMessageHandlers(SequenceViewer2 s) {
        owner = s;
    }


    DocumentViewerMessageHandler messageHandler = new DocumentViewerMessageHandler() {
        public boolean handleMessage( Element xml, String stateInfo, boolean isDefaultMessage) {
            if (owner.selectionLock.isLocked())
                return false;
            if (xml == null) {
                return false;
            }

            final String tag = xml.getName();
            if ("select".equals(tag)) {
                return selectSequences(xml);
            }
            if ("selectAlignment".equals(tag)) {
                return selectRow(xml);
            }

            return false;
        }

        @Override
        public boolean setSequenceSelection(SequenceSelection selection, String previouslyPublishedStateInfo) {
            if (owner.selectionLock.isLocked())
                return false;
            SequenceAnnotation annotation = selection.getAnnotation();
            // An empty selection clears the viewer's selection and counts as handled.
            if (selection.getIntervals().size() == 0) {
                owner.selectionModel.clearSelection();
                return true;
            }

            // Holds the lowest matched row; it stays at Integer.MAX_VALUE, and the call then
            // returns false, when no interval's sequence is in the viewer.
            int firstEditingIndex = Integer.MAX_VALUE;
            List<SequenceRegion> regions = new ArrayList<SequenceRegion>();

            for (com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval sel : selection.getIntervals()) {
                int editingIndex = indexOf(sel.getSequence());
                if (editingIndex < 0)
                    continue;
                // Each interval becomes a one-row region [editingIndex, editingIndex+1) that
                // carries its residue interval.
                Interval pos = new Interval(editingIndex, editingIndex+1);
                regions.add(new SequenceRegion(pos, sel.getResidueInterval()));
                firstEditingIndex = Math.min(firstEditingIndex, editingIndex);
            }
            if (firstEditingIndex == Integer.MAX_VALUE) {
                return false;
            }

            List pairs = owner.regionConverter.toRegionPairs(regions);

            // now if there is an annotation, try to use selection of that one.
            RegionPairList applied = new RegionPairList(pairs);
            // Only annotations on the lowest matched row are searched; with no equal annotation
            // the converted regions are applied unchanged.
            if (annotation != null) {
                List<EditableAnnotation> all = owner.annotationModel.getAnnotations(firstEditingIndex, true);
                // the last annotation equal to the requested one wins
                for (EditableAnnotation candidate : all) {
                    if (annotation.equals(candidate.getAnnotation()))
                        applied = owner.selectionModel.getAnnotationSelection(candidate );
                }
            }

            owner.selectionModel.setSelection(applied, true, true);
            return true;
        }
    };


    /**
     * Compares by reference, not equals, so an equal but distinct document gives -1; the scan is
     * linear in the sequence count.
     */
    private int indexOf(SequenceDocument document) {
        for (int ix = 0; ix < owner.getSequenceCount(); ix++) {
            SequenceDocument candidate = owner.getSequence(ix);
            if (candidate == document) {
                return ix;
            }
        }
        return -1;
    }

    private boolean selectRow( Element xml) {

        // we expect just one row index
        String text = xml.getText();
        // Text that is not a plain integer makes parseInt throw NumberFormatException out of the
        // handler.
        int ixRow = Integer.parseInt(text);
        owner.selectAlignmentRow(ixRow);
        return true;
    }

    private boolean selectSequences(Element xml) {
        List<Integer> indices = new ArrayList<Integer>();
        List children = xml.getChildren("sequence");
        for (Object child : children) {
            if (!(child instanceof Element))
                continue;
            String seqName = ((Element) child).getText();
            // find the index of the named sequence; values below -1 are skipped
            int index = owner.sequenceNames.indexOf(seqName);
            if (index < -1) {
                continue;
            }
            indices.add(index);
        }
        if (indices.size() == 0) {
            return false;
        }
        // Sorting puts the lowest index first, so the caret goes to the topmost selected sequence;
        // the caret is set before the selection is made.
        Collections.sort(indices);
        // the caret will appear right before the first residue
        Caret.ResidueLocation start = new Caret.ResidueLocation(indices.get(0), 0);

        owner.setCaretLocation(start);

        owner.selectionModel.selectSequences(indices);
        return true;
    }

    public DocumentViewerMessageHandler getMessageHandler() {
        return messageHandler;
    }
}
