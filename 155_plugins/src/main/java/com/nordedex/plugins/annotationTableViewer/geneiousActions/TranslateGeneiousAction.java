/*
 * Translates the selected annotations by sending a "TranslateCurrentlySelectedAnnotation" message
 * to the sequence viewer, which does the work. canHandleAnnotations refuses any selection that
 * contains a row from an amino acid sequence document, because protein annotations have nothing to
 * translate. actionPerformed shows the shared suggestion first and stops early while the sequence
 * viewer is being edited.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import ca.odell.glazedlists.EventList;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.annotationTableViewer.glazedLists.modifications.EventSelectionModel1_6;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.jdom.Element;

import unnamed.AnnotationRow;

public class TranslateGeneiousAction extends DoSomethingWithAnnotationGeneiousAction {
    public TranslateGeneiousAction(EventSelectionModel1_6<AnnotationRow> selectionModel, JComponent parent, DocumentViewerMessageHandler outgoingMessageHandler) {
        super("Translate", "Translate selected annotations", IconUtilities.getIcons("translate16.png"), selectionModel, parent, outgoingMessageHandler);
    }

    @Override
    protected boolean canHandleAnnotations(EventList<AnnotationRow> source) {
        for (AnnotationRow row : source) {
            // One protein row is enough to refuse the whole selection. An empty selection returns
            // true.
            if(row.document instanceof AminoAcidSequenceDocument) {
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

        //ask the sequence viewer to translate the selected annotations
        if (!outgoingMessageHandler.handleMessage(new Element("TranslateCurrentlySelectedAnnotation"), "AnnotationTable", false)) {
            // A false return from the viewer is caught only when assertions are enabled; otherwise
            // the action does nothing further.
            assert false : "the sequence viewer claims it didn't handle that request, please tell Jordan what you just did";
        }
    }
}
