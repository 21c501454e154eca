/*
 * Offers the action that designs new primers, accepting one or more nucleotide sequences or
 * exactly one alignment. Before building options, it counts target sequences and refuses a
 * selection made only of primers; it then hands over to the shared base options.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

class PrimerDesignAnnotationGenerator extends PrimerAnnotationGenerator {

    public PrimerDesignAnnotationGenerator(GeneiousActionOptions actionOptions) {
        super(actionOptions);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new GeneiousActionOptions("Design New Primers...", "Design new primers for sequences", IconUtilities.getIcons("primers16.png", "primers24.png")).
                setInPopupMenu(true, 0.44).setProOnly(true));
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any number of nucleotide sequences from one upward, or a single alignment
        // document.
        DocumentSelectionSignature sequenceSelection = DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE);
        DocumentSelectionSignature alignmentSelection = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
        return new DocumentSelectionSignature[] {sequenceSelection, alignmentSelection};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        // Each sequence document that is not an oligo counts once, and each alignment adds all of
        // its sequences, whatever they are. For example, two oligos plus one plain sequence give 1
        // and proceed, while two oligos alone give 0 and fail.
        int nonOligoCount = 0;
        AnnotatedPluginDocument[] documentArray = documents;
        int documentCount = documents.length;

        for(int index = 0; index < documentCount; ++index) {
            AnnotatedPluginDocument doc = documentArray[index];
            PluginDocument documentClass = doc.getDocument();
            if(DocumentType.isSequence(documentClass)) {
                // The class test also excludes subclasses of OligoSequenceDocument.
                if(!OligoSequenceDocument.class.isAssignableFrom(documentClass.getClass())) {
                    ++nonOligoCount;
                }
            } else if(DocumentType.isAlignment(documentClass)) {
                nonOligoCount += ((SequenceAlignmentDocument)documentClass).getNumberOfSequences();
            }
        }

        if(nonOligoCount == 0) {
            throw new DocumentOperationException("No target sequence is selected (only primers are selected).");
        }

        return super.getOptions(documents, selectionRange);
    }

    @Override
    public String getHelp() {
        return "<html>Select one or more nucleotide sequence documents to design primers for them.<br>Select an alignment document to design primers for the sequences in the alignment.</html>";
    }
}
