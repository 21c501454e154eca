/*
 * Scans the documents chosen for assembly once, in the constructor, and records what kind of input
 * they are. Each standalone sequence, and each nucleotide sequence inside a sequence list, becomes
 * a SequenceValue in input order. Each is also checked for quality values and for trim or
 * low-quality annotations. Alignments only clear the all-sequences flag. The flags and values are
 * then read through the getters, and nothing in the class changes them after construction.
 */
package com.nordedex.plugins.alignment.assembly;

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
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.LinkedList;
import java.util.List;

public class DocumentTypes {
    private LinkedList<SequenceValue> values = new LinkedList<SequenceValue>();
    private boolean hasAtLeastOneSequenceWithQualities = false;
    /**
     * Both all- flags start true, so an empty selection reports all sequences and all alignments
     * at once; a sequence list clears isAllAlignments but leaves isAllSequences set.
     */
    private boolean isAllSequences = true;
    private boolean isAllAlignments = true;
    private boolean hasTrimAnnotations = false;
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

    /**
     * Example: one sequence plus one alignment leaves both all- flags false, and values holds just
     * the sequence.
     */
    public DocumentTypes(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        for (AnnotatedPluginDocument selectedDocument : documents) {
            PluginDocument pluginDocument = selectedDocument.getDocument();
            if (pluginDocument instanceof SequenceDocument) {
                SequenceDocument document = (SequenceDocument) pluginDocument;
                values.add(new SequenceValue(document));
                isAllAlignments = false;
                if (hasQuality(pluginDocument)) {
                    hasAtLeastOneSequenceWithQualities = true;
                } 
                identifyAnnotations(pluginDocument);
            }
            else if (pluginDocument instanceof SequenceAlignmentDocument) {
                isAllSequences = false;
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;
            }
            else {
                // Any document that is neither a sequence nor an alignment is taken to be a
                // sequence list; with assertions off, another type fails at the cast.
                assert pluginDocument instanceof SequenceListDocument;
                isAllAlignments = false;
                SequenceListDocument listDocument = (SequenceListDocument) pluginDocument;
                for (SequenceDocument document : listDocument.getNucleotideSequences()) {
                    values.add(new SequenceValue(document));
                    isAllAlignments = false;
                    if (hasQuality(document)) {
                        hasAtLeastOneSequenceWithQualities = true;
                    }
                    identifyAnnotations(document);
                }
            }
        }
    }

    /**
     * True only for graph sequence documents that actually carry quality values, not merely for
     * the graph type.
     */
    private boolean hasQuality(PluginDocument pluginDocument) {
        return pluginDocument instanceof NucleotideGraphSequenceDocument &&
               ((NucleotideGraph)pluginDocument).hasSequenceQualities();
    }

    private void identifyAnnotations(PluginDocument pluginDocument) {
        SequenceDocument document = (SequenceDocument) pluginDocument;
        List<SequenceAnnotation> annotations = document.getSequenceAnnotations();
        for (SequenceAnnotation annotation : annotations) {
            // Annotation types are matched exactly, case included; "trimmed" marks existing trim
            // regions, while "low quality" triggers the warning.
            if(annotation.getType().equals("trimmed")) {
                hasTrimAnnotations = true;
            } else if(annotation.getType().equals("low quality")) {
                // The warning runs before the flag is set, so only the first low-quality
                // annotation in the whole scan can show the dialog.
                warnAboutLowQualityAnnotations();
                foundLowQualityAnnotation = true;
            }
        }
    }

    private void warnAboutLowQualityAnnotations() {
        if(!foundLowQualityAnnotation) {
            // Skipped when running from a script, where no dialog is shown.
            if(!PrivateApiUtilities.isRunningFromScript()) {
                String msg = "<html>One or more of the selected sequences contain \"low quality\" annotations. These are no longer used by "
                        + Program.name() + " Assembly and will be ignored.\n\n" + "Use the <i>Sequence</i> -> <i>Trim Ends...</i> to create new "
                        + "<i>Trimmed</i> annotations.</html>";
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Trim Annotations",  null, Dialogs.DialogIcon.INFORMATION);


                // The key oldLowQualities lets the user suppress this message on later runs.
                Dialogs.showDialogWithDontShowAgain(dialogOptions, msg, "oldLowQualities", "Don't show again");
            }
        }
    }
}
