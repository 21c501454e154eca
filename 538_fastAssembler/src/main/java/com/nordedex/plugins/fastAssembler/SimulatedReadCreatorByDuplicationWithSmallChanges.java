/*
 * Builds a development-only test read list from the selected nucleotide sequences. Each sequence
 * is written once unchanged, then copiesCount more times, and each copy can be given random
 * single-base substitutions. performOperation reads the counts from the options class and fetches
 * the sequences. It then loops over copies and sequences, feeds a SequenceListOnDisk builder, and
 * calls addVariants for each mutated copy. The Random is seeded with 0, so the same input and
 * options give the same output.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.List;
import java.util.Random;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SimulatedReadCreatorByDuplicationWithSmallChanges extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Create Simulated Reads By Duplication (dev only)")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    @Override
    public String getHelp() {
        return "Creates some simulated assembly reads by taking an existing read list and duplicating each read, with optional variants";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // At least one nucleotide sequence must be selected; performOperation relies on this when
        // it names the result after the first document.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)
        };
    }

    @Override
    public Options getGeneralOptions() {
        return new SimulatedReadCreatorByDuplicationWithSmallChangesOptions();
    }

    public static class SimulatedReadCreatorByDuplicationWithSmallChangesOptions extends Options {
        private final IntegerOption numberOfCopiesOption;
        private final IntegerOption variantsPerSequenceOption;

        public SimulatedReadCreatorByDuplicationWithSmallChangesOptions() {
            addLabel("<html>Creates a list consisting of all the input sequences plus a number of copies of each sequence.<br>" +
                    "Each copy may optionally have a number of random variants introduced</html>").setSpanningComponent(true);
            // Copies default to 2 with a floor of 1. Variants default to 2 and may be 0, in which
            // case every copy is an unchanged duplicate that keeps the original name.
            numberOfCopiesOption = addIntegerOption("numberOfCopies", "Number of copies", 2, 1, Integer.MAX_VALUE);
            variantsPerSequenceOption = addIntegerOption("variantsPerSequence", "Number of variants per duplication", 2, 0, Integer.MAX_VALUE);
        }
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Ignores the selection and returns a fresh options object each time, which
        // performOperation casts back to this options class.
        return getGeneralOptions();
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options givenOptions) throws DocumentOperationException {
        SimulatedReadCreatorByDuplicationWithSmallChangesOptions options = (SimulatedReadCreatorByDuplicationWithSmallChangesOptions)givenOptions;
        int copiesCount = options.numberOfCopiesOption.getValue();
        int variantsPerSequence = options.variantsPerSequenceOption.getValue();
        // There is one subtask for fetching, copiesCount + 1 for the copy passes (copy 0 is the
        // original) and one for saving; for example, 2 copies give 5 subtasks.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, copiesCount + 3);

        SequenceListOnDisk.Builder resultsBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        compositeProgressListener.beginSubtask("Getting sequences");
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, compositeProgressListener);
        Random r = new Random(0);
        for(int copy = 0; copy <= copiesCount; ++copy) {
            compositeProgressListener.beginSubtask("Adding sequences copy " + copy + " of " + copiesCount);
            for(int s = 0; s < sequences.size(); ++s) {
                compositeProgressListener.setProgressOrThrow(s, sequences.size(), true);
                SequenceDocument seq = sequences.get(s);
                // A mutated copy n gets the suffix .n, so with 2 copies a read named r appears as
                // r, r.1 and r.2.
                if(variantsPerSequence > 0 && copy > 0) { // Always include the original sequence
                    seq = addVariants(r, seq, variantsPerSequence, "." + copy);
                }

                resultsBuilder.addSequence(seq, ProgressListener.EMPTY);
            }
        }
        compositeProgressListener.beginSubtask("Saving sequences");
        AnnotatedPluginDocument resultsDocument = DocumentUtilities.createAnnotatedPluginDocument(resultsBuilder.toSequenceListDocument(compositeProgressListener));
        // The name reports the copy count without the original, so 2 copies of 100 reads give a
        // list of 300 sequences.
        resultsDocument.setName(annotatedDocuments[0].getName() + " with " + copiesCount + " copies with " + variantsPerSequence + " variants");
        return List.of(resultsDocument);
    }

    private static SequenceDocument addVariants(Random r, SequenceDocument seqDoc, int variants, String nameSuffix) {
        char[] newSeq = seqDoc.getSequenceString().toCharArray();
        char[] nucleotides = "ACGT".toCharArray();
        for(int variant = 0; variant < variants; ++variant) {
            // Positions are drawn independently, so one position can be hit twice and a copy may
            // differ from the original at fewer than variants bases. An empty sequence makes
            // nextInt throw.
            int pos = r.nextInt(newSeq.length);
            char old = newSeq[pos];
            char newChar = old;
            // Redraws until the new base differs from the current one; a character outside ACGT,
            // such as N, is replaced on the first draw.
            while(newChar == old) {
                newChar = nucleotides[r.nextInt(nucleotides.length)];
            }
            newSeq[pos] = newChar;
        }

        String newName = seqDoc.getName() + nameSuffix;
        String newSeqString = new String(newSeq);
        // A graph sequence is rebuilt with the original document passed along, which keeps the
        // graph type; any other sequence becomes a plain nucleotide sequence.
        if(seqDoc instanceof NucleotideGraphSequenceDocument) {
            return new DefaultNucleotideGraphSequence(newName, "", newSeqString, null, (NucleotideGraphSequenceDocument) seqDoc);
        }
        else {
            return  new DefaultNucleotideSequence(newName, newSeqString);
        }
    }
}
