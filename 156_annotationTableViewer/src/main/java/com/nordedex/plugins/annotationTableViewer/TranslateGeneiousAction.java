/*
 * Translates the selected annotation into a new protein sequence document. The action is enabled
 * only when the selected row's document is not already an amino-acid sequence. When run, it first
 * checks that every interval has a direction. It then asks for a name, genetic code and
 * translation frame. Finally it extracts the annotation's intervals from the parent sequence with
 * translation turned on and adds the result as a generated document.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.swing.EventSelectionModel;

import com.nordedex.components.GeneticCodeComboBox;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.TranslationFrameOption;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

class TranslateGeneiousAction extends AbstractExtractGeneiousAction {

    public TranslateGeneiousAction(EventSelectionModel<AnnotationRow> eventSelectionModel, JComponent owner) {
        super("Translate", "Translate selected annotation", IconUtilities.getIcons("translate16.png"), eventSelectionModel, owner);
    }

    @Override
    protected void setEnabled() {
        // Recomputes the enabled state from the current selection. With nothing selected, the
        // action is disabled.
        EventList<AnnotationRow> eventList = eventSelectionModel.getSelected();
        if(eventList.size() == 0) {
            setEnabled(false);
        } else {
            // The code expects at most one selected row, and only the first is examined.
            assert eventList.size() == 1;
            AnnotationRow annotationRow = eventList.get(0);
            // Rows from amino-acid documents disable translation; every other sequence document
            // enables it.
            if(annotationRow.document instanceof AminoAcidSequenceDocument) {
                setEnabled(false);
            } else {
                setEnabled(true);
            }
        }
    }
    public void actionPerformed(ActionEvent e) {
        AnnotationRow annotationRow = getSelectedRow();
        SequenceAnnotation selectedAnnotation = annotationRow.annotation;
        SequenceDocument doc = annotationRow.document;
        // All intervals are checked before any dialog opens. One interval that is neither
        // left-to-right nor right-to-left stops the whole translation with a message.
        for(SequenceAnnotationInterval interval: selectedAnnotation.getIntervals()) {
            if(interval.getDirection() != SequenceAnnotationInterval.Direction.leftToRight && interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                Dialogs.showMessageDialog("Unable to translate annotation with undirected intervals.", "Cannot translate annotation");
                return;
            }
        }

        Options options = new Options(AnnotationTableViewer.class);

        // The default name combines the "translation" label with the annotation and document names
        // through the shared extraction-naming helper.
        Options.StringOption seqNameOpt = options.addStringOption("sequenceName", "Sequence name:", SequenceExtractionUtilities.getExtractionName("translation", selectedAnnotation.getName(), doc.getName(), false));

        GeneticCodeComboBox geneticCodeComboBox = new GeneticCodeComboBox(selectedAnnotation);
        options.addCustomComponent(geneticCodeComboBox);

        Options.ComboBoxOption translationFrameOpt = TranslationFrameOption.addComboBoxOptionTo(options, "translationFrame");

        // If the dialog is cancelled, nothing is extracted or added.
        if(!Dialogs.showOptionsDialog(options, "Translate Annotation", false, owner)) {
            return;
        }

        // The extraction covers exactly the selected annotation's intervals, and the name typed in
        // the dialog replaces the generated name.
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(selectedAnnotation.getIntervals());
        extractionOptions.setOverrideName(seqNameOpt.getValue());

        TranslationFrameOption translationFrame = (TranslationFrameOption) translationFrameOpt.getValue();
        // The translation uses the genetic code from the combo box and the numeric frame of the
        // chosen frame option.
        extractionOptions.setTranslation(geneticCodeComboBox.getSelectedGeneticCode(), translationFrame.getFrameValue());

        // Extracts from the row's source document and adds the translated result to the
        // application as a new generated document.
        DocumentUtilities.addGeneratedPluginDocument(SequenceExtractionUtilities.extractIntervals(doc, extractionOptions), true);
    }
}
