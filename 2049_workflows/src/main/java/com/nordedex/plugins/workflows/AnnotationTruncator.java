/*
 * Builds a copy of each input sequence in which every annotation whose type matches a chosen name,
 * ignoring case, has its intervals rebuilt with left and right truncation flags taken from the
 * options. createOptions defines the three keys that truncateAnnotations reads back, so the key
 * strings in both methods must stay identical. The work on each sequence is handed to
 * SequenceUtilities as a transformer, together with the progress listener and the text "truncated
 * ".
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Marks the intervals of annotations of a chosen type as truncated on the left and/or right hand side
 */
public class AnnotationTruncator {
    private static Class getPluginClass() {
        return AnnotationTruncator.class;
    }

    /**
     * Both flags default to true and the type defaults to CDS, so with unchanged options both ends
     * of every CDS interval are marked truncated.
     */
    public static Options createOptions() throws DocumentOperationException {
        Options options = new Options(getPluginClass());
        options.addStringOption("annotationType", "Annotation type to truncate:", "CDS");
        options.addBooleanOption("truncateLeft", "Truncate left-hand side", true);
        options.addBooleanOption("truncateRight", "Truncate right-hand side", true);
        return options;
    }

    public static List<AnnotatedPluginDocument> truncateAnnotations(final List<AnnotatedPluginDocument> documents, Options options, ProgressListener progressListener) throws DocumentOperationException {
        // These casts rely on the option types declared in createOptions, and if getValue returned
        // null for a boolean key, unboxing it here would throw.
        final boolean truncateLeft = (Boolean)options.getValue("truncateLeft");
        final boolean truncateRight = (Boolean)options.getValue("truncateRight");
        final String annotationType = (String)options.getValue("annotationType");

        return SequenceUtilities.createNewDocumentsByTransformingSequences(documents, new SequenceDocument.Transformer() {
            @Override
            public SequenceDocument transformSequence(SequenceDocument originalSequence) {
                // Edits go to an editable copy made from the original, and it is the copy that is
                // returned.
                DefaultSequenceDocument newSequence = SequenceUtilities.createSequenceCopyEditable(originalSequence);
                List<SequenceAnnotation> annotations = newSequence.getSequenceAnnotations();
                for (SequenceAnnotation annotation : annotations) {
                    // Type matching ignores case, so an option value of "cds" also selects
                    // annotations of type "CDS". Annotations of any other type keep their
                    // intervals unchanged.
                    if (annotation.getType().equalsIgnoreCase(annotationType)) {
                        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                        List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
                        for (SequenceAnnotationInterval interval : intervals) {
                            // Each interval keeps its minimum index, maximum index and direction.
                            // Only the two truncation flags change, and they are set from the
                            // options rather than combined with the interval's existing flags, so
                            // a false option clears a flag that was already set.
                            newIntervals.add(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), truncateLeft, truncateRight));
                        }
                        annotation.setIntervals(newIntervals);
                    }
                }
                // Writes the edited annotation list back onto the copy before it is returned.
                newSequence.setAnnotations(annotations);
                return newSequence;
            }
        }, progressListener, "truncated ");
    }
}
