/*
 * Rebuilds every annotation interval of a chosen type on copies of the input sequences, setting
 * each interval's left and right flags from two boolean options. createOptions defines the type
 * name and the two flags. truncateAnnotations reads all three once and passes an anonymous
 * transformer to SequenceUtilities, which applies it to each sequence and creates new documents
 * named with the prefix "truncated ".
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

public class TruncateAnnotationsOperation {

    private static Class getOwnerClass() {
        return TruncateAnnotationsOperation.class;
    }

    public static Options createOptions() throws DocumentOperationException {
        final Options options = new Options(getOwnerClass());

        // These keys must match the getValue calls in truncateAnnotations; the default type is
        // "CDS".
        options.addStringOption("annotationType", "Annotation type to truncate:", "CDS");
        options.addBooleanOption("truncateLeft", "Truncate left-hand side", true);
        options.addBooleanOption("truncateRight", "Truncate right-hand side", true);
        return options;
    }

    public static List<AnnotatedPluginDocument> truncateAnnotations(List<AnnotatedPluginDocument> documents, final Options options, ProgressListener progress) throws DocumentOperationException {
        // The values are read once, outside the transformer, so every sequence is processed with
        // the same settings. The casts rely on the option kinds declared in createOptions.
        final boolean left = (Boolean) options.getValue("truncateLeft");
        final boolean right = (Boolean) options.getValue("truncateRight");
        final String type = (String) options.getValue("annotationType");
        return SequenceUtilities.createNewDocumentsByTransformingSequences(documents, new SequenceDocument.Transformer() {
            public SequenceDocument transformSequence(SequenceDocument original) {
                // All edits go to the copy returned here, and the annotation list is taken from
                // it.
                DefaultSequenceDocument result = SequenceUtilities.createSequenceCopyEditable(original);
                List<SequenceAnnotation> annotations = result.getSequenceAnnotations();
                for(SequenceAnnotation annotation : annotations) {
                    // The type match ignores case, so "cds" matches "CDS". Annotations of other
                    // types keep their intervals untouched.
                    if(annotation.getType().equalsIgnoreCase(type)) {
                        List<SequenceAnnotationInterval> oldIntervals = annotation.getIntervals();
                        List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
                        for(SequenceAnnotationInterval interval : oldIntervals) {
                            // Each interval keeps its bounds and direction but gets its last two
                            // flags from the options. Any flags it had before are replaced, even
                            // when both options are false.
                            newIntervals.add(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), left, right));
                        }
                        annotation.setIntervals(newIntervals);
                    }
                }
                // The edited list is set back on the copy before the copy is returned to
                // SequenceUtilities.
                result.setAnnotations(annotations);
                return result;
            }
        }, progress, "truncated ");
    }
}
