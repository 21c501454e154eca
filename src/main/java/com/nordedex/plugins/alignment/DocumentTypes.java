/*
 * Scans a selection of documents once, in the constructor, and records facts that the rest of the
 * plugin queries afterwards. These are the sequence documents found, whether any of them has
 * qualities, whether the selection is all sequences or all alignments, and whether trimmed
 * annotations are present. Meeting a low-quality annotation also raises an informational dialog,
 * at most once per instance.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.LinkedList;

/**
 * Note trimmed annotations here.
 * <p/>
 * Works out stuff about all the documents.
 */
public class DocumentTypes {
    private LinkedList<SequenceValue> values = new LinkedList<SequenceValue>();
    private boolean hasAtLeastOneSequenceWithQualities = false;
    /**
     * Cleared only by an alignment document, so other non-sequence documents leave it true. Both
     * this flag and isAllAlignments stay true for an empty selection.
     */
    private boolean isAllSequences = true;
    /**
     * Cleared by any sequence document.
     */
    private boolean isAllAlignments = true;
    private boolean hasTrimAnnotations = false;
    /**
     * Set after the first low-quality warning, so later annotations in any document skip the
     * dialog.
     */
    private boolean foundLowQualityAnnotation = false;

    public boolean hasAtLeastOneSequenceWithQualities() {
        return hasAtLeastOneSequenceWithQualities;
    }

    boolean isAllSequences() {
        return isAllSequences;
    }

    boolean isAllAlignments() {
        return isAllAlignments;
    }

    public boolean hasTrimAnnotations() {
        return hasTrimAnnotations;
    }

    LinkedList<SequenceValue> getValues() {
        return values;
    }

    public DocumentTypes(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        for (AnnotatedPluginDocument selectedDocument : documents) {
            PluginDocument pluginDocument = selectedDocument.getDocument();

            if (pluginDocument instanceof SequenceDocument) {
                // Only sequence documents become SequenceValue entries, and they keep selection
                // order.
                values.add(new SequenceValue((SequenceDocument) pluginDocument));
                isAllAlignments = false;

                if (hasQuality(pluginDocument)) {
                    hasAtLeastOneSequenceWithQualities = true;
                }

                identifyAnnotations(pluginDocument);
            } else {
                if (pluginDocument instanceof SequenceAlignmentDocument) {
                    isAllSequences = false;
                }
            }
        }
    }

    private boolean hasQuality(PluginDocument pluginDocument) {
        // True only for nucleotide graph documents that report qualities. The cast relies on that
        // document type being a NucleotideGraph.
        return (pluginDocument instanceof NucleotideGraphSequenceDocument && ((NucleotideGraph) pluginDocument).hasSequenceQualities());
    }

    private void identifyAnnotations(PluginDocument pluginDocument) {
        for (SequenceAnnotation annotation : ((SequenceDocument) pluginDocument).getSequenceAnnotations()) {
            // Type names are compared exactly and case-sensitively, and other annotation types are
            // ignored.
            if (annotation.getType().equals("trimmed")) {
                hasTrimAnnotations = true;
            } else if (annotation.getType().equals("low quality")) {
                // The warning runs before the flag is set, so the first low-quality annotation is
                // the one that can show the dialog.
                warnAboutLowQualityAnnotations();
                foundLowQualityAnnotation = true;
            }
        }
    }

    private void warnAboutLowQualityAnnotations() {
        if (foundLowQualityAnnotation || PrivateApiUtilities.isRunningFromScript()) {
            return; // Already warned, or running from a script
        }
        String msg = "<html>One or more of the selected sequences contain \"low quality\" annotations. " +
                "These are no longer used by " + Program.name() + " Assembly and will be ignored.\n\n" +
                "Use the <i>Tools</i> -> <i>Trim Ends...</i> to create new <i>Trimmed</i> annotations.</html>";

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Trim Annotations",
                null, Dialogs.DialogIcon.INFORMATION);

        // The "oldLowQualities" key ties the Don't show again choice to this message.
        Dialogs.showDialogWithDontShowAgain(dialogOptions, msg, "oldLowQualities", "Don't show again");
    }
}
