/*
 * Builds the options panel for Register Backbones. It shows a summary label that names the single
 * backbone or counts several, and a warning row with a help button. The warning row is visible
 * only when some selected document already carries Luma metadata. That check looks at the
 * document's own notes and, for sequence lists, at the fields of each contained nucleotide
 * sequence.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.List;

public class RegisterBackbonesOptions extends Options {
    public RegisterBackbonesOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        List<String> labels = new ArrayList<>();
        boolean hasDesignMetadataName = false;
        for(AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            // The |= keeps the flag true once any document has metadata, while every document is
            // still checked and its name collected.
            hasDesignMetadataName |= hasLumaMetadata(annotatedDocument);
            labels.add(annotatedDocument.getName());
        }

        // For example, one document named pA gives "Registering backbone pA." and three documents
        // give "Registering 3 backbones.".
        addLabel("Registering " + (labels.size() == 1 ? "backbone " + labels.get(0) : labels.size() + " backbones") + ".");
        Options resubmitOption = new Options(AbstractSendConstructDesignsOptions.class);
        resubmitOption.beginAlignHorizontally("", false);
        resubmitOption.addLabelWithIcon("Some sequences already have Luma meta-data", StandardIcons.warning.getIcons());

        resubmitOption.addHelpButton("Backbone Resubmission",
                "<html>All backbones will be submitted and assigned new Luma IDs even if they have been submitted previously.<br><br></html>");
        resubmitOption.endAlignHorizontally();
        // The warning row is always added; only its visibility depends on whether metadata was
        // found.
        addChildOptions("label", null, null, resubmitOption);
        resubmitOption.setVisible(hasDesignMetadataName);
    }

    private boolean hasLumaMetadata(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        // A non-null note of the Luma note type on the document itself is enough to report
        // metadata.
        if(annotatedDocument.getDocumentNotes(false).getNote("dotmaticsLuma") != null) {
            return true;
        }

        // Sequences inside a list may carry Luma fields of their own
        if(annotatedDocument.getDocument() instanceof SequenceListDocument) {
            for (NucleotideSequenceDocument sequence: ((SequenceListDocument) annotatedDocument.getDocument()).getNucleotideSequences()) {
                // A field whose code contains the Luma note type followed by a dot counts as
                // metadata, and the first match returns at once.
                if(sequence.getDisplayableFields().stream().anyMatch(field -> field.getCode().contains("dotmaticsLuma."))) {
                    return true;
                }
            }
        }
        return false;
    }
}
