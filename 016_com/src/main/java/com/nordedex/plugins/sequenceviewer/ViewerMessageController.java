/*
 * Answers messages and selection requests aimed at the sequence viewer, through a
 * DocumentViewerMessageHandler exposed by getMessageHandler. handleMessage reports the editing
 * state. When not editing, it dispatches select, selectAlignment, extract and translate requests
 * to the private helpers. setSequenceSelection turns an incoming SequenceSelection into viewer
 * regions: it filters intervals by sequence and document type, may switch the single-sequence
 * chooser, and maps document indices to viewer rows. It then applies the regions, or a visible
 * annotation's selection state, to the selection model.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.annotations.ViewerAnnotation;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class ViewerMessageController {
    SequenceViewer viewer;

    public ViewerMessageController(SequenceViewer viewer) {
        this.viewer = viewer;
    }

    DocumentViewerMessageHandler messageHandler = new DocumentViewerMessageHandler() {
        // Returns true only when the message was acted on. A null message or an unknown name gives
        // false.
        public boolean handleMessage(Element message, String unprefixedLocalMessageCategory, boolean canShowDialogs) {
            if (message == null) {
                return false;
            }
            String messageName = message.getName();

            // The editing query is answered before the editing check, so it still works while
            // editing; every other message is refused then.
            if ("IsSequenceViewerEditing".equals(messageName)) {
                return viewer.editingState.isEditing();
            }

            if (viewer.editingState.isEditing()) {
                return false;
            }

            if ("select".equals(messageName)) {
                return selectSequences(message);
            }

            if ("selectAlignment".equals(messageName)) {
                return setAlignmentPosition(message);
            }

            // The handled attribute makes the request act once per message element. If the element
            // already says true, it is declined.
            if ("ExtractCurrentlySelectedAnnotation".equals(messageName) ||
                    "TranslateCurrentlySelectedAnnotation".equals(messageName)) {
                final String handledAttributeName = "handled";
                Attribute handledAttribute = message.getAttribute(handledAttributeName);
                if (handledAttribute != null && Boolean.parseBoolean(handledAttribute.getValue())) {
                    return false;
                }
                if ("ExtractCurrentlySelectedAnnotation".equals(messageName)) {
                    extractAnnotation(ExtractType.extract);
                }
                if ("TranslateCurrentlySelectedAnnotation".equals(messageName)) {
                    extractAnnotation(ExtractType.translate);
                }
                // The message is marked handled and true is returned even when extractAnnotation
                // only showed a dialog.
                message.setAttribute(handledAttributeName, "true");
                return true;
            }
            return false;
        }

        public boolean setSequenceSelection(SequenceSelection selection, String localMessageCategory) {
            if (viewer.editingState.isEditing()) {
                return false;
            }

            // The incoming selection is recorded first, even when it turns out to be empty.
            viewer.selectionSync.setIncomingSelection(selection);

            SequenceAnnotation annotation = selection.getAnnotation();
            // An empty selection clears the viewer's selection and still counts as handled.
            if (selection.getIntervals().size() == 0) {
                viewer.selectionModel.clearSelection();
                return true;
            }

            // when a single sequence is shown, switch to the selected sequence,
            // or to all sequences if the selection spans several sequences.
            boolean singleSequenceIsOpen = false;
            if (viewer.getSingleSequenceIndex() >= 0) {
                // Track the smallest and largest selectable document index; both keep their
                // sentinels if nothing qualifies.
                int minListIndex = Integer.MAX_VALUE;
                int maxListIndex = Integer.MIN_VALUE;
                for (SequenceSelection.SelectionInterval interval : selection.getIntervals(true)) {
                    SequenceSelection.SequenceIndex index = interval.getSequenceIndex();
                    if (!isSelectableIndex(index)) {
                        continue;
                    }
                    int documentIndex = index.getSequenceIndex();
                    minListIndex = Math.min(minListIndex, documentIndex);
                    maxListIndex = Math.max(maxListIndex, documentIndex);
                }
                if (minListIndex == Integer.MAX_VALUE) {     //selection is in some other document type. E.g an alignment when we are viewing only sequences.
                    return false;
                }

                if (minListIndex == maxListIndex) {
                    if (minListIndex != viewer.getSingleSequenceIndex()) {
                        // The chooser index is the document index plus one, so document 3 is entry
                        // 4. Entry 0 is set for a multi-sequence selection.
                        viewer.controls.sequenceChooser.setSelectedIndex(minListIndex + 1, true);
                    }
                    singleSequenceIsOpen = true;
                } else {
                    viewer.controls.sequenceChooser.setSelectedIndex(0, true);
                }
            }

            int minViewerIndex = Integer.MAX_VALUE;
            List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
            for (SequenceSelection.SelectionInterval interval : selection.getIntervals(true)) {
                SequenceSelection.SequenceIndex index = interval.getSequenceIndex();
                if (!isSelectableIndex(index)) {
                    continue;
                }
                int documentIndex = index.getSequenceIndex();
                // With one sequence open, its only row is 0. Otherwise the document index is
                // searched among the viewer rows: -1 passes through for the consensus, and
                // Integer.MIN_VALUE means the sequence is not shown.
                int viewerIndex = singleSequenceIsOpen ? 0 : toViewerIndex(documentIndex);
                if (viewerIndex < -1) {    // in alignment document but not visible
                    continue;
                }

                // Each interval becomes a one-row region; for example, row 2 gives rows [2, 3)
                // with that interval's residues.
                Interval viewIntervals = new Interval(viewerIndex, viewerIndex + 1);
                SelectedRegion region = new SelectedRegion(viewIntervals, interval.getResidueInterval());
                regions.add(region);

                minViewerIndex = Math.min(minViewerIndex, viewerIndex);
            }

            // Nothing visible to select, so the request is declined and the current selection is
            // left unchanged.
            if (minViewerIndex == Integer.MAX_VALUE) {
                return false;
            }

            regions = viewer.regionMapper.map(regions);

            SequenceViewerSelectionState ss = new SequenceViewerSelectionState(regions);

            // Annotations are searched only on the lowest selected row. If several match, the last
            // match's selection state is used.
            if (annotation != null) {
                List<ViewerAnnotation> list = viewer.annotationManager.getAnnotations(minViewerIndex, true);
                for (ViewerAnnotation viewerAnnotation : list) {
                    if (annotation.equals(viewerAnnotation.getAnnotation())) {
                        ss = viewer.selectionModel.getSelectionState(viewerAnnotation);
                    }
                }
            }
            // selectionSync's applying flag is set only for the duration of the setSelectionState
            // call.
            viewer.selectionSync.setApplyingIncomingSelection(true);
            viewer.selectionModel.setSelectionState(ss, true, false);
            viewer.selectionSync.setApplyingIncomingSelection(false);
            return true;

        }
    };

    private boolean isSelectableIndex(SequenceSelection.SequenceIndex index) {
        // Accepts an index only when its sequence type equals the viewer's, and it is an alignment
        // index exactly when the viewer shows an alignment.
        if (!index.getSequenceType().equals(viewer.getSequenceType())) {
            return false;
        }
        if (index.getSequenceDocumentType().equals(SequenceSelection.SequenceDocumentType.Alignment) != viewer.isAlignment()) {
            return false;
        }
        return true;
    }

    /**
     * Linear search over viewer rows for the one whose document index matches. -1 maps to itself,
     * and no match gives Integer.MIN_VALUE.
     */
    private int toViewerIndex(int modelIndex) {
        if (modelIndex == -1) {
            return -1;
        }
        for (int i = 0; i < viewer.getSequenceCount(); i++) {
            if (viewer.toDocumentIndex(i) == modelIndex) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }


    private boolean extractAnnotation(ExtractType type) {
        // Without an extractable selection, a dialog explains why and false is returned. The cases
        // are a selected annotation on the consensus row (-1), a selected annotation elsewhere, or
        // nothing selected.
        if (!viewer.selectionModel.hasExtractableSelection()) {
            ViewerAnnotation currentAnnotation = viewer.selectionModel.getSelectedAnnotation();
            if (currentAnnotation != null) {
                if (currentAnnotation.getSequenceIndex() == -1) {
                    Dialogs.showMessageDialog("You need to turn on the consensus in the alignment view before you can extract this annotation", "Consensus Disabled");
                } else {
                    Dialogs.showMessageDialog("Annotations that lie outside the sequence can't be extracted", "Annotations Outside Sequence");
                }
            } else {
                Dialogs.showMessageDialog("Nothing is selected in the sequence viewer to extract", "Nothing Selected");
            }
            return false;
        }
        viewer.actions.extractAction.extract(type);
        return true;
    }

    private boolean setAlignmentPosition(Element message) {
        // The message text must be a whole number; otherwise parseInt throws NumberFormatException
        // out of handleMessage.
        int newPos = Integer.parseInt(message.getText());
        viewer.setAlignmentPosition(newPos);
        return true;
    }

    private boolean selectSequences(Element message) {
        List<Element> selected = (List<Element>) message.getChildren("sequence");
        List<Integer> indexes = new ArrayList<Integer>();
        for (Element element : selected) {
            if (element instanceof Element) {
                Element sequenceElement = element;
                String path = sequenceElement.getText();
                // Each sequence child's text is a path resolved through sequenceLookup. Results
                // below -1 are dropped, so -1 itself is kept.
                int index = viewer.sequenceLookup.indexOf(path, true);
                if (index >= -1) {
                    indexes.add(index);

                }
            }
        }

        if (indexes.size() == 0) {
            return false;
        }
        // After sorting, the view scrolls to position 0 of the lowest index, and then all the
        // indexes are selected.
        GeneralUtilities.sort(indexes);
        SequenceLocations.Location location = new SequenceLocations.Location(indexes.get(0), 0);
        viewer.scrollTo(location);
        viewer.selectionModel.selectSequences(indexes);
        return true;
    }

    public DocumentViewerMessageHandler getMessageHandler() {
        return messageHandler;
    }
}
