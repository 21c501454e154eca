/*
 * Exposes MUSCLE as an alignment operation. The host asks it for options, then calls align, which
 * checks availability and hands the sequences and options to MuscleAlignment. The same
 * MuscleOptions object also drives the command line shown by getAlignmentOptionsDescription and
 * the order flag read by preserveSequenceOrder, so every Options passed in must be a MuscleOptions
 * or the casts fail. Allowed characters differ between nucleotide and protein alphabets. Server
 * execution is reported as possible both here and through the wrapped operation.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.common.operations.OperationAvailability;
import com.nordedex.geneious.plugins.NordedexAlignmentOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

class MuscleAlignmentOperation extends NordedexAlignmentOperation {

    public String getName() {
        return "MUSCLE";
    }

    public String getUniqueIdPrefix() {
        return "MUSCLE";
    }

    public String a() {
        return "com.nordedex.plugins.muscle.MuscleOperation";
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public boolean supportsAlphabet(SequenceDocument.Alphabet alphabet) {
        return true;
    }

    public Options getOptions(AlignmentOperation.InputProperties inputProperties) throws DocumentOperationException {
        return new MuscleOptions(inputProperties);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // Built without input properties, so no location listener is attached and the
        // custom-executable field is never switched off by a location change.
        return new MuscleOptions(null);
    }

    public List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, Options options, ProgressListener progress) throws DocumentOperationException {
        // Checked first, so an unavailable operation fails before the sequences are handed on.
        OperationAvailability.checkAvailable();
        return MuscleAlignment.align(alphabet, sequences, (MuscleOptions)options, progress);
    }

    @Override
    public double getTabPosition() {
        return 0.2;
    }

    @Override
    public Double getScore(List<CharSequence> alignedSequences, Options options) {
        return null;
    }

    public String getAlignmentOptionsDescription(List<CharSequence> alignedSequences, Options options) throws DocumentOperationException {
        try {
            // A new MuscleCommand is built only to read its joined argument string, which leaves
            // out the executable path. Building it also resolves the executable and creates the
            // options' temp directory, and that is where the IOException can come from.
            return new MuscleCommand((MuscleOptions)options).getCommandLine();
        } catch (IOException e) {
            // The IOException is rewrapped so callers only handle DocumentOperationException, and
            // the original is kept as the cause.
            throw new DocumentOperationException("Error: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean preserveSequenceOrder(Options options) {
        return ((MuscleOptions)options).preservesSequenceOrder();
    }

    @Override
    public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
        // Nucleotide input allows the four bases, the IUPAC ambiguity codes and the gap. Any other
        // alphabet, null included, gets the protein letter set.
        if(SequenceDocument.Alphabet.NUCLEOTIDE == alphabet)
            return "ACGTMRWSYKVHDBN-";
        return "ABCDEFGHIKLMNPQRSTVWXYZ-";
    }

    @Override
    public DocumentOperation wrapOperation(final DocumentOperation operation) {
        // The wrapper passes execution and both location checks straight to the given operation,
        // so for those three calls it behaves like the original.
        return new DocumentOperation.Wrapper(operation) {
            @Override
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
                return operation.performOperation(annotatedDocuments, progressListener, options);
            }

            public boolean canRunOnLocalGeneious() {
                return operation.canRunOnLocalGeneious();
            }

            public boolean canRunOnGeneiousServer() {
                return operation.canRunOnGeneiousServer();
            }
        };
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return true;
    }
}
