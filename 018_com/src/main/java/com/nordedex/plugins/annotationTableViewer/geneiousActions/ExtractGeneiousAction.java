/*
 * Extract action for the annotation table. It is enabled only when no selected annotation has a
 * Length value of "0". When run, it may first show the multi-selection tip and then stops if the
 * sequence viewer has unsaved edits. Otherwise it calls AnnotationTableViewer.a with the selection
 * and sends an ExtractCurrentlySelectedAnnotation message.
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

import unnamed.fU;

public class ExtractGeneiousAction extends DoSomethingWithAnnotationGeneiousAction {


    public ExtractGeneiousAction(EventSelectionModel1_6<fU> eventSelectionModel, JComponent owner, DocumentViewerMessageHandler outgoingMessageHandler) {
        super("Extract", "Extract selected annotations", IconUtilities.getIcons("extract16.png"), eventSelectionModel, owner, outgoingMessageHandler);
    }

    protected boolean canHandleAnnotations(EventList<fU> annotations) {
        // zero-length annotations cannot be extracted
        for (fU annotation : annotations) {
            // The Length value is compared as text. A selection with lengths "12" and "0" gives
            // false, and the base class then disables the action.
            if("0".equals(annotation.a("Length"))) {
                return false;
            }
        }
        return true;
    }


    public void actionPerformed(ActionEvent e) {
        suggestUsingOtherExtractAnnotationsAction();
        // The tip is shown before the editing check, so it can appear even when the extraction is
        // then refused.
        if(isSequenceViewerEditingAndIfSoDisplayDialog()) {
            return;
        }
        AnnotationTableViewer.a(eventSelectionModel, outgoingMessageHandler);
        // A false result only trips an assertion; with assertions off, the action simply ends.
        if(!outgoingMessageHandler.handleMessage(new Element("ExtractCurrentlySelectedAnnotation"), myName, false)) {
            assert false : "the sequence viewer claims it didn't handle that request, please tell Jordan what you just did";
        }
    }
}
