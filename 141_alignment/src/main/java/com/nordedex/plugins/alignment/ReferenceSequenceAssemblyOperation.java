/*
 * Re-assembles an existing contig as a document operation. From one selected alignment it takes
 * the reference row and every other row, strips their gaps, and passes them to the reference
 * assembly. Rows whose names end in the reversed suffix are reverse-complemented first. Only the
 * new contig is returned; reads the assembly could not place are not included in the output.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 *  Aligns a collection of raw reads that are expected to map to a reference sequence.
 *
 */
public class ReferenceSequenceAssemblyOperation extends DocumentOperation {

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("New Assembly").setInMainToolbar(true);
    }

    public String getHelp() {
        return "New Assembly";
    }

    /**
     * The operation is offered only when exactly one alignment document is selected.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new ReferenceSequenceAssembly.AssemblyOptions();
    }


    /**
     * The options object comes from getOptions, so the cast to AssemblyOptions holds for options
     * created there.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException
    {
        SequenceAlignmentDocument doc = (SequenceAlignmentDocument) annotatedDocuments[0].getDocument();
        SequenceDocument ref = extractReferenceSequence(doc);
        List<SequenceDocument> reads = extractOriginalReads(doc);

        ReferenceSequenceAssembly.Result result = ReferenceSequenceAssembly.referenceSequenceAssemble(
                (ReferenceSequenceAssembly.AssemblyOptions) options, ref, reads, progressListener);
        return DocumentUtilities.createAnnotatedPluginDocuments(result.contig);
    }

    private SequenceDocument extractReferenceSequence(SequenceAlignmentDocument assembly) throws DocumentOperationException
    {
        // A negative reference index means the alignment has no reference row, and the operation
        // fails.
        int index = assembly.getContigReferenceSequenceIndex();
        if (index < 0)
            throw new DocumentOperationException("No ref seq");
        return SequenceExtractionUtilities.removeGaps(assembly.getSequence(index));
    }

    private List<SequenceDocument> extractOriginalReads(SequenceAlignmentDocument assembly)
    {
        List<SequenceDocument> reads = new ArrayList<SequenceDocument>();
        for (int i=0; i<assembly.getNumberOfSequences(); i++)
        {
            // The reference row is skipped so it is not scored again as a read.
            if (i != assembly.getContigReferenceSequenceIndex())
            {
                SequenceDocument seq = assembly.getSequence(i);
                seq = SequenceExtractionUtilities.removeGaps(seq);
                // A name ending in " (reversed)" marks a row held as its reverse complement;
                // complementing it again hands the assembler the other strand.
                if (seq.getName().endsWith(" (reversed)"))
                    seq = SequenceExtractionUtilities.reverseComplement(seq);
                reads.add(seq);
            }
        }
        return reads;
    }
}
