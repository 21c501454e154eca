/*
 * Copies every sequence except the reference out of each selected alignment or contig into a new
 * sequence list. Gaps are removed from each sequence, mate pairs are added as pairs, and the list
 * is named after its source with " sequences" appended. Each input document takes three progress
 * subtasks: scanning sequences, building the list, then handing it to the callback. Cancellation
 * is checked per document, per sequence and after building, and it raises
 * DocumentOperationException.Canceled.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ExtractNonReferenceSequencesOperation extends DocumentOperation {
    /**
     * The same text serves as both the action description and the help text.
     */
    private final String description = "Extracts the non-reference sequences from a contig or alignment as a sequence list";

    public String getUniqueId() {
        return "ExtractNonReferenceSequencesOperation";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Extract Reads from Contig/Alignment to List", description,
                IconUtilities.getIcons("extract16.png", "extract24.png", "extract32.png", "extract48.png", "extract64.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setAvailableToWorkflows(true);
    }

    public String getHelp() {
        return description;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
          new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE),                        
        };
    }

    public void performOperation(AnnotatedPluginDocument[] docs, ProgressListener progress, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        // Three subtasks per document, so two selected documents give six.
        CompositeProgressListener composite = new CompositeProgressListener(progress, docs.length*3);
        for(AnnotatedPluginDocument doc : docs) {
            composite.beginSubtask();
            if(composite.isCanceled()) throw new DocumentOperationException.Canceled();
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)doc.getDocument();
            // Any sequence type other than nucleotide builds a protein-alphabet list.
            boolean nucleotide = (alignment.getSequenceType() == SequenceType.NUCLEOTIDE);
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(
                    false,
                    nucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN,
                    false
            );
            for(int i=0; i<alignment.getNumberOfSequences(); i++) {
                // setProgress returns true once the user cancels, which stops the scan at the
                // current sequence.
                if(composite.setProgress(i, alignment.getNumberOfSequences())) {
                    throw new DocumentOperationException.Canceled();
                }
                // Skips the reference row. When an alignment has no reference its index is
                // negative, never equals i, and every sequence is copied.
                if(i == alignment.getContigReferenceSequenceIndex()) continue;
                int mate = alignment.getMateIndex(i);
                // A mate index outside 0..n-1 means there is no usable mate, so the sequence is
                // added on its own.
                if(mate < 0 || mate >= alignment.getNumberOfSequences()) {
                    builder.addSequence(SequenceExtractionUtilities.removeGaps(alignment.getSequence(i)), ProgressListener.EMPTY);
                } else if(mate >= i) {
                    builder.addSequenceWithMate(SequenceExtractionUtilities.removeGaps(alignment.getSequence(i)), SequenceExtractionUtilities.removeGaps(alignment.getSequence(mate)),
                        alignment.getMateExpectedDistance(i), alignment.getMateExpectedDistance(mate), ProgressListener.EMPTY);
                }
            }
            composite.beginSubtask();
            // Building the list uses the second subtask's share of progress.
            DefaultSequenceListDocument resultDoc = builder.toSequenceListDocument(composite);
            if(composite.isCanceled()) throw new DocumentOperationException.Canceled();
            resultDoc.setName(doc.getName()+" sequences");
            composite.beginSubtask();
            // The third subtask covers adding the result document.
            callback.addDocument(resultDoc, false, composite);
        }

    }
}
