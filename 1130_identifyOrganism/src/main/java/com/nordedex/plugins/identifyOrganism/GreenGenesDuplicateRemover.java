/*
 * Tools-menu operation that takes one nucleotide sequence list and returns a new list in which
 * sequences with identical residues are merged into one entry. Residues are compared without
 * regard to letter case. The first pass groups sequences by residue string in first-seen order,
 * and the second pass writes the merged entries to a new list named after the input. When merged
 * sequences carry different descriptions, the descriptions are reduced to their shared taxonomy
 * prefix with rank padding, and the result is printed to standard output.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class GreenGenesDuplicateRemover extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Remove Duplicates for Greengenes (dev only)").setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    public String getHelp() {
        return "";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(DefaultSequenceListDocument.class, 1, 1)
        };
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Sequences are read without reporting progress, so the composite listener below covers
        // only the grouping and writing passes.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // Two subtasks: grouping duplicates and building the output list. Cancelling in either one
        // throws Canceled.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        // Insertion order is kept, so the output follows the order in which each residue string
        // first appeared.
        Map<String, SequenceDocument> duplicates = new LinkedHashMap<String, SequenceDocument>();
        for(int i=0; i<sequences.size(); i++) {
            if(progress.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceDocument sequence = sequences.get(i);
            // Upper-casing the residues makes "acgt" and "ACGT" count as the same sequence.
            String key = sequence.getSequenceString().toUpperCase();
            SequenceDocument other = duplicates.get(key);
            if(other != null) {
                String description = sequence.getDescription();
                // When the descriptions match, the newer description is kept as it is. When they
                // differ, they are merged. For example, "k__Bacteria; p__Firmicutes; c__Bacilli"
                // and "k__Bacteria; p__Firmicutes; c__Clostridia" become "k__Bacteria;
                // p__Firmicutes; c__".
                if(!other.getDescription().equals(sequence.getDescription())) {
                    description = ClassificationUtils.joinClassificationLists(Arrays.asList(other.getDescription(), sequence.getDescription()), true, ClassificationUtils.Separator.semicolon);
                    String message = "Different descriptions for sequence "+other.getName()+" and "+sequence.getName()+":\n"+other.getDescription()+"\n"+sequence.getDescription()+"\ncombined to:\n"+description;
                    System.out.println(message);
                }
                // The merged entry combines the names as "earlier_later" and keeps the earlier
                // sequence's residues. A third duplicate then merges with this entry, so the names
                // keep chaining.
                sequence = new DefaultNucleotideSequence(other.getName()+"_"+sequence.getName(), description, other.getCharSequence(), null);
            }
            // Put replaces the earlier entry under the same key, leaving one entry per distinct
            // residue string.
            duplicates.put(key, sequence);
        }
        progress.beginNextSubtask();
        // The output list is built on disk from the map's values in insertion order.
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        int count = 0;
        for (SequenceDocument sequence : duplicates.values()) {
            if(progress.setProgress(count++, duplicates.size())) {
                throw new DocumentOperationException.Canceled();
            }
            builder.addSequence(sequence, ProgressListener.EMPTY);
        }
        DefaultSequenceListDocument doc = builder.toSequenceListDocument(ProgressListener.EMPTY);
        // The output document takes the name of the first selected document with " reduced"
        // appended.
        doc.setName(annotatedDocuments[0].getName()+" reduced");
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(doc, ProgressListener.EMPTY));
    }
}
