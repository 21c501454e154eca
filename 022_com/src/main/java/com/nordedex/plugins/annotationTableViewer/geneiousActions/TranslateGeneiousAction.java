/*
 * Translates the selected annotation of a nucleotide sequence into a new generated document. The
 * superclass supplies the selection and the owner component, and canHandleAnnotation limits the
 * action to rows whose document is a NucleotideSequenceDocument. actionPerformed rejects
 * annotations that have any interval that is not leftToRight or rightToLeft. It then asks for a
 * sequence name, a genetic code and a frame, extracts the annotation's intervals with translation
 * enabled, and adds the result as a generated document.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import ca.odell.glazedlists.swing.EventSelectionModel;

import com.nordedex.components.GeneticCodeComboBox;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.annotationTableViewer.AnnotationTableViewer;
import com.nordedex.utilities.TranslationFrameOption;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;

import unnamed.AnnotationRow;

public class TranslateGeneiousAction extends AbstractExtractGeneiousAction {
    public TranslateGeneiousAction(EventSelectionModel<AnnotationRow> annotationSelection, JComponent owner) {
        super("Translate", "Translate selected annotation", IconUtilities.getIcons("translate16.png"), annotationSelection, owner);
    }

    @Override
    protected boolean canHandleAnnotation(AnnotationRow annotationRow) {
        // Only nucleotide sequences can be translated, so rows on any other document type are
        // refused.
        return annotationRow.document instanceof NucleotideSequenceDocument;
    }

    public void actionPerformed(ActionEvent e) {
        AnnotationRow annotationRow = getSelectedRow();
        SequenceAnnotation sequenceAnnotation = annotationRow.annotation;
        SequenceDocument sequenceDocument = annotationRow.document;

        // Every interval is checked before any dialog opens; a single interval without a direction
        // stops the whole action with a message.
        for (SequenceAnnotationInterval interval : sequenceAnnotation.getIntervals()) {
            if(interval.getDirection() != SequenceAnnotationInterval.Direction.leftToRight && interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                Dialogs.showMessageDialog("Unable to translate annotation with undirected intervals.", "Cannot translate annotation");
                return;
            }
        }

        Options options = new Options(AnnotationTableViewer.class);
        String defaultName = SequenceExtractionUtilities.getExtractionName("translation", sequenceAnnotation.getName(), sequenceDocument.getName(), false);
        Options.StringOption sequenceNameOption = options.addStringOption("sequenceName", "Sequence name:", defaultName);
        // The genetic code combo box is a custom component, so its choice is read from the
        // component itself rather than from the options.
        GeneticCodeComboBox geneticCodeComboBox = new GeneticCodeComboBox(sequenceAnnotation);
        options.addCustomComponent(geneticCodeComboBox);
        Options.ComboBoxOption<TranslationFrameOption> frameOption = com.nordedex.utilities.TranslationFrameOption.addComboBoxOptionTo(options, "translationFrame");
        // Cancelling the dialog returns before anything is extracted, so no document is created.
        if(!Dialogs.showOptionsDialog(options, "Translate Annotation", false, owner)) {
            return;
        }

        // Extraction covers all of the annotation's intervals, and the user's name overrides the
        // default name.
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(sequenceAnnotation.getIntervals());
        extractionOptions.setOverrideName(sequenceNameOption.getValue());
        // Translation uses the chosen genetic code and the numeric frame value of the selected
        // frame option.
        extractionOptions.setTranslation(geneticCodeComboBox.getSelectedGeneticCode(), frameOption.getValue().getFrameValue());
        PluginDocument extracted = SequenceExtractionUtilities.extractIntervals(sequenceDocument, extractionOptions);
        DocumentUtilities.addGeneratedPluginDocument(extracted, true);
    }

}
