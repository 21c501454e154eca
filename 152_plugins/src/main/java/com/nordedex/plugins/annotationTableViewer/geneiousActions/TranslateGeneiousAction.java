/*
 * Provides the annotation table's Translate action, which asks the viewer to translate the
 * currently selected annotations. canHandleAnnotations rejects any selection that holds a row from
 * an amino acid sequence. actionPerformed first suggests the other extract-annotations action and
 * stops if the sequence viewer is editing. Otherwise it sends a
 * TranslateCurrentlySelectedAnnotation message through the outgoing handler, and shows a dialog
 * when the handler does not take the message.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import ca.odell.glazedlists.EventList;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationRow;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.EventSelectionModel1_6;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.jdom.Element;

public class TranslateGeneiousAction extends DoSomethingWithAnnotationGeneiousAction {
    public TranslateGeneiousAction(EventSelectionModel1_6<AnnotationRow> selectionModel, JComponent parentComponent, DocumentViewerMessageHandler outgoingMessageHandler) {
        super("Translate", "Translate selected annotations", StandardIcons.translate.getIcons(), selectionModel, parentComponent, outgoingMessageHandler);
    }

    @Override
    protected boolean canHandleAnnotations(EventList<AnnotationRow> annotations) {
        // don't handle selections on amino acid sequences
        for (AnnotationRow row : annotations) {
            // One protein row disables the action for the whole selection; an empty selection
            // passes the loop and returns true.
            if (row.document instanceof AminoAcidSequenceDocument) {
                return false;
            }
        }
        
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        suggestUsingOtherExtractAnnotationsAction();

        if(isSequenceViewerEditingAndIfSoDisplayDialog(  ))
        {
            return;
        }


        // A false return means no receiver handled the message; the dialog then points the user to
        // extracting the annotations first.
        if(!outgoingMessageHandler.handleMessage(new Element("TranslateCurrentlySelectedAnnotation"),"AnnotationTable", false)){
            Dialogs.showMessageDialog("To translate annotations from multiple documents, please extract the annotations first using <i>Tools -> Extract Annotations...</i>", "Operation not supported");
        }
    }
}
