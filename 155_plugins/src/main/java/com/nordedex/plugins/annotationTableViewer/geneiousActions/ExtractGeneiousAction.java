/*
 * Extracts the selected annotation rows by sending a request to the sequence viewer. The viewer
 * does the extraction itself. canHandleAnnotations decides whether the selected rows qualify.
 * actionPerformed first shows the shared suggestion and stops if the sequence viewer is being
 * edited. It then copies the table selection into the viewer and sends the
 * "ExtractCurrentlySelectedAnnotation" message.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import ca.odell.glazedlists.EventList;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.annotationTableViewer.AnnotationTableViewer;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.EventSelectionModel1_6;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.jdom.Element;

import unnamed.AnnotationRow;

public class ExtractGeneiousAction extends DoSomethingWithAnnotationGeneiousAction {

    public ExtractGeneiousAction(EventSelectionModel1_6<AnnotationRow> selectionModel, JComponent parent, DocumentViewerMessageHandler outgoingMessageHandler) {
        super("Extract", "Extract selected annotations", IconUtilities.getIcons("extract16.png"), selectionModel, parent, outgoingMessageHandler);
    }

    @Override
    protected boolean canHandleAnnotations(EventList<AnnotationRow> source) {
        // A single row marked "0" under extractCheckKey rules out the whole selection. An empty
        // selection has no rows to check, so it returns true.
        for (AnnotationRow row : source) {
            if ("0".equals(row.getValue(AnnotationTableViewer.extractCheckKey))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        suggestUsingOtherExtractAnnotationsAction();
        if (isSequenceViewerEditingAndIfSoDisplayDialog()) {
            return;
        }

        // The message below asks the viewer to act on its own current selection. The table's
        // selection must therefore be pushed to the viewer first, or the viewer would extract
        // whatever it had selected before.
        AnnotationTableViewer.syncSelectionToViewer(eventSelectionModel, outgoingMessageHandler);
        // If the viewer does not handle the message, nothing is reported to the user. The failure
        // is caught only when assertions are enabled.
        if (!outgoingMessageHandler.handleMessage(new Element("ExtractCurrentlySelectedAnnotation"), "AnnotationTable", false)) {
            assert false : "the sequence viewer claims it didn't handle that request, please tell Jordan what you just did";
        }
    }
}
