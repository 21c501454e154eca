/*
 * Implements the "Extract" action, which asks the document viewer to extract the selected
 * annotations. It is enabled only when none of the selected rows has the text "0" in the length
 * column. When run, it shows the multi-selection hint, stops if the sequence viewer has unsaved
 * edits, pushes the table selection to the viewer, and sends an ExtractCurrentlySelectedAnnotation
 * message. If no handler accepts that message, it points the user to the Tools menu.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import ca.odell.glazedlists.EventList;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.annotationTableViewer.AnnotationTableViewer;
import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationRow;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.EventSelectionModel1_6;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.jdom.Element;

public class ExtractGeneiousAction extends DoSomethingWithAnnotationGeneiousAction {

    public ExtractGeneiousAction(EventSelectionModel1_6<AnnotationRow> eventSelectionModel, JComponent owner, DocumentViewerMessageHandler outgoingMessageHandler) {
        super("Extract",
                "Extract selected annotations",
                com.nordedex.geneious.publicapi.utilities.IconUtilities.getIcons(new String[]{"extract16.png", "extract24.png", "extract32.png", "extract48.png", "extract64.png"}),
                eventSelectionModel, owner, outgoingMessageHandler);
    }

    @Override
    protected boolean canHandleAnnotations(EventList<AnnotationRow> annotationRows) {
        //annotations with a value of "0" in this column cannot be extracted
        for (AnnotationRow annotationRow : annotationRows) {
            // This is an exact string match against the cell text, so a length of "00" or " 0"
            // would not block extraction. One such row disables the action for the whole
            // selection.
            if ("0".equals(annotationRow.getValue(AnnotationTableViewer.LENGTH_COLUMN))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        suggestUsingOtherExtractAnnotationsAction();

        if (isSequenceViewerEditingAndIfSoDisplayDialog()) return;

        // The selection is sent first so the extract message acts on the rows chosen in this table
        // rather than on whatever the viewer had selected before.
        AnnotationTableViewer.sendSelectionToViewer(eventSelectionModel, outgoingMessageHandler);


        Element outgoingMessageElement = new Element("ExtractCurrentlySelectedAnnotation");

        boolean handledValue = outgoingMessageHandler.handleMessage(outgoingMessageElement, myName, false);

        // A false result means the message was not handled. The dialog then refers the user to the
        // multi-document tool.
        if (!handledValue) {
            Dialogs.showMessageDialog("To extract annotations from multiple documents, please use the <i>Tools</i> menu. <i>Tools -> Extract Annotations...</i>", "Operation not supported");
        }
    }
}
