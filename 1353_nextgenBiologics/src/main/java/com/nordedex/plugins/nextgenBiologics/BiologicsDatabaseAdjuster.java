/*
 * Adds a Tools menu action that takes one or more sequence list documents and returns, for each
 * one, an adjusted copy named with an " Adjusted" suffix. Each sequence is copied. In sequences
 * whose names begin with "IGH", the start of every CDR3 annotation and the end of every FR3
 * annotation move six bases further along. The new ends are clamped to the sequence bounds, and
 * annotations whose shifted range becomes empty are dropped. Every annotation on those sequences
 * must be a single forward interval, or the whole operation fails.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class BiologicsDatabaseAdjuster extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions option = new GeneiousActionOptions("Biologics Database Adjuster", "",
                StandardIcons.database.getIcons())
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        // Nests the action under the submenu options held by NextgenBiologicsDatabaseCreatorStep1
        // rather than directly in the Tools menu.
        return GeneiousActionOptions.createSubmenuActionOptions(NextgenBiologicsDatabaseCreatorStep1.submenuActionOptions, option);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Enables the action only when the selection holds one or more sequence list documents,
        // with no upper limit.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(DefaultSequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> result = new ArrayList<>();
        for (AnnotatedPluginDocument annotatedDocument : annotatedPluginDocuments) {
            // The cast depends on the selection signature admitting only sequence list documents.
            DefaultSequenceListDocument document = (DefaultSequenceListDocument) annotatedDocument.getDocument();

            // Builds a new nucleotide list by passing each sequence of the input list through the
            // transformer below, reporting to the same progress listener.
            DefaultSequenceListDocument newDocument = document.createNewDocumentByTransformingSequences(SequenceDocument.Alphabet.NUCLEOTIDE, new SequenceDocument.Transformer() {
                @Override
                public SequenceDocument transformSequence(SequenceDocument doc) throws DocumentOperationException {
                    // Annotations are read from and written back to this editable copy, while the
                    // name and length checks use doc.
                    DefaultSequenceDocument seq = SequenceUtilities.createSequenceCopyEditable(doc);

                    // Sequences whose names lack the "IGH" prefix pass through as unchanged
                    // copies.
                    if(!doc.getName().startsWith("IGH")) {
                        return seq;
                    }
                    List<SequenceAnnotation> newAnnotations = new ArrayList<>();
                    List<SequenceAnnotation> annotations = seq.getSequenceAnnotations();
                    for (SequenceAnnotation annotation : annotations) {
                        SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
                        // The check covers every annotation on an IGH sequence, not just CDR3 and
                        // FR3. A single multi-interval or reverse annotation throws and aborts the
                        // whole operation.
                        if(newAnnotation.getNumberOfIntervals() != 1 || !newAnnotation.getInterval().getDirection().equals(SequenceAnnotationInterval.Direction.leftToRight)) {
                            throw new DocumentOperationException("Expect single forward directed annotation for :" + newAnnotation + " in sequence " + doc.getName());
                        }

                        // Move the CDR3 start and the FR3 end 6 bases further along, unless truncated there
                        int offsetMin = 0;
                        int offsetMax = 0;
                        if(newAnnotation.getName().equals("CDR3")){
                            offsetMin = 6;
                        }
                        if(newAnnotation.getName().equals("FR3")){
                            offsetMax = 6;
                        }
                        SequenceAnnotationInterval interval = newAnnotation.getInterval();
                        // A truncated end is left where it is, so a CDR3 truncated at its start or
                        // an FR3 truncated at its end is not shifted.
                        if(interval.isTruncatedAtMinimumIndex()) {
                            offsetMin = 0;
                        }
                        if(interval.isTruncatedAtMaximumIndex()) {
                            offsetMax = 0;
                        }
                        // Annotations with no shift are kept exactly as copied.
                        if(offsetMin != 0 || offsetMax != 0) {
                            // Example: FR3 at 300..390 gives newMax 396, and CDR3 at 391..420
                            // gives newMin 397, so the boundary between them moves six bases
                            // along.
                            int newMin = interval.getMinimumIndex() + offsetMin;
                            int newMax = newAnnotation.getInterval().getMaximumIndex() + offsetMax;

                            boolean isTruncMin = interval.isTruncatedAtMinimumIndex();
                            boolean isTruncMax = interval.isTruncatedAtMaximumIndex();
                            // Clamps a start that falls below 1, the first index, and flags the
                            // interval as truncated at that end.
                            if(newMin < 1) {
                                newMin = 1;
                                isTruncMin = true;
                            }
                            // Example: on a 393-base sequence, FR3 ending at 390 would reach 396,
                            // so it is cut back to 393 and marked truncated at its end.
                            if(newMax > doc.getSequenceLength()) {
                                GeneralUtilities.println("truncate " + doc.getName());
                                newMax = doc.getSequenceLength();
                                isTruncMax = true;
                            }
                            // Example: CDR3 at 391..395 gets newMin 397, which is past 395, so the
                            // annotation is skipped and never added. The sequence itself is kept.
                            if(newMin > newMax) {
                                GeneralUtilities.println("discard " + doc.getName());
                                continue;
                            }
                            // Replaces the interval with one that keeps the original direction and
                            // carries the updated truncation flags.
                            newAnnotation.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(
                                    newMin, newMax, interval.getDirection(), isTruncMin, isTruncMax)));
                        }
                        newAnnotations.add(newAnnotation);
                    }
                    // The new list keeps the original annotation order, minus any that were
                    // discarded.
                    seq.setAnnotations(newAnnotations);

                    return seq;
                }
            }, progressListener);
            // One output document is produced per input, in the order the inputs were selected.
            newDocument.setName(document.getName() + " Adjusted");
            result.add(DocumentUtilities.createAnnotatedPluginDocument(newDocument));
        }
        return result;
    }
}
