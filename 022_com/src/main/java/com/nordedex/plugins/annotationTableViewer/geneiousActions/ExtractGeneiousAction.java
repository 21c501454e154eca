/*
 * Action that copies the selected annotation's intervals out of its sequence into a new document.
 * It proposes a name built from the annotation and sequence names and lets the user edit it in a
 * dialog. The extracted sequence is then added under the chosen name.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import ca.odell.glazedlists.swing.EventSelectionModel;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import unnamed.AnnotationRow;

public class ExtractGeneiousAction extends AbstractExtractGeneiousAction {
    public ExtractGeneiousAction(final EventSelectionModel<AnnotationRow> eventSelectionModel, final JComponent owner) {
        super("Extract", "Extract selected annotation", IconUtilities.getIcons("extract16.png"), eventSelectionModel, owner);
    }

    @Override
    protected boolean canHandleAnnotation(final AnnotationRow annotation) {
        return true;
    }

    public void actionPerformed(final ActionEvent event) {
        final AnnotationRow selectedRow = this.getSelectedRow();
        final SequenceAnnotation annotation = selectedRow.annotation;
        final SequenceDocument document = selectedRow.document;
        final String s = "extraction";
        final String name = annotation.getName();
        final String name2 = document.getName();
        final boolean b = false;
        // The literal "extraction", the two names and false go to getExtractionName to build the
        // default name shown in the dialog.
        final String extractionName = SequenceExtractionUtilities.getExtractionName(s, name, name2, b);
        final String showTextFieldDialog = Dialogs.showTextFieldDialog("New sequence name:", extractionName, "Extract Annotation", this.owner);
        // A null result from the dialog ends the action without extracting anything.
        if (showTextFieldDialog == null) {
            return;
        }
        // The options are built from every interval of the annotation. The name typed in the
        // dialog replaces the default output name.
        final SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(annotation.getIntervals());
        extractionOptions.setOverrideName(showTextFieldDialog);
        DocumentUtilities.addGeneratedPluginDocument(SequenceExtractionUtilities.extractIntervals(document, extractionOptions), true);
    }
}
