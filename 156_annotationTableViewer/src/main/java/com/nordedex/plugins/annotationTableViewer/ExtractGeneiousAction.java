/*
 * Action that extracts the selected annotation into a new sequence document. It is enabled
 * whenever a row is selected. It asks for a name, with a default built from the annotation and
 * document names, and extracts the annotation's intervals from the row's document. Cancelling the
 * name dialog creates nothing.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.swing.EventSelectionModel;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

class ExtractGeneiousAction extends AbstractExtractGeneiousAction {
    @Override
    protected void setEnabled() {
        // Any selection enables the action; in single-selection mode that means exactly one row,
        // which getSelectedRow expects.
        setEnabled(!eventSelectionModel.isSelectionEmpty());
    }

    public ExtractGeneiousAction(EventSelectionModel<AnnotationRow> eventSelectionModel, JComponent owner) {
        super("Extract",
                "Extract selected annotation",
                IconUtilities.getIcons("extract16.png"),
                eventSelectionModel,
                owner);
    }


    public void actionPerformed(ActionEvent e) {
        AnnotationRow row = getSelectedRow();
        SequenceAnnotation annotation = row.annotation;
        SequenceDocument d = row.document;
        String defaultName = SequenceExtractionUtilities.getExtractionName("extraction", annotation.getName(), d.getName(), false);
        String name = Dialogs.showTextFieldDialog("New sequence name:", defaultName, "Extract Annotation", owner);
        // A null name means the dialog was cancelled.
        if (name == null) return;
        // The options take all of the annotation's intervals, so an annotation with several
        // intervals is extracted in one step, under the name the user entered.
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(annotation.getIntervals());
        options.setOverrideName(name);

        // The extracted sequence is added as a new generated document.
        DocumentUtilities.addGeneratedPluginDocument(SequenceExtractionUtilities.extractIntervals(d, options), true);
    }
}
