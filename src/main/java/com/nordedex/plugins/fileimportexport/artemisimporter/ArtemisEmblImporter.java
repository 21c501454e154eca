/*
 * Reads EMBL-style Artemis output, where feature lines start with FT and the residues follow an
 * "SQ   Sequence" header. After the base class has parsed the features, importSequence takes the
 * expected length from that header for progress reporting. It then joins the residue blocks of
 * every remaining line, minus each line's trailing position count. One nucleotide document
 * carrying the annotations is passed to the callback.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

class ArtemisEmblImporter extends ArtemisImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".embl"};
    }

    @Override
    protected String getSequenceMarker() {
        return "SQ   Sequence";
    }

    @Override
    protected boolean isNotFeatureLine(String line) {
        // The marker line itself also counts as a feature line, so a fragment that opens straight
        // with the sequence header is not rejected by detection.
        return !line.startsWith("FT") && !line.startsWith(getSequenceMarker());
    }

    @Override
    protected String getFormatName() {
        return "Embl";
    }

    @Override
    protected void importSequence(String name, String sequenceLine, BufferedReader reader, List<SequenceAnnotation> annotations, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // E.g. "SQ   Sequence 1200 BP; ..." splits into SQ, Sequence, 1200, ..., so token 2 gives
        // 1200.
        int length = parseSequenceLength(sequenceLine);
        String line = reader.readLine();
        StringBuilder sequenceBuilder = new StringBuilder();
        while(line != null) {
            String[] sequencePart = line.trim().split("\\s+");
            // The last token of each line is a position count and is skipped: "acgtacgtac
            // gtacgtacgt 20" adds only the two blocks, and a lone "//" line adds nothing.
            for (int i = 0; i < sequencePart.length -1; i++) {
                sequenceBuilder.append(sequencePart[i]);
            }
            progress.setProgress(sequenceBuilder.length() / (double)length);
            line = reader.readLine();
        }
        DefaultSequenceDocument sequence = new DefaultNucleotideSequence(name, "", sequenceBuilder, new Date());
        sequence.setAnnotations(annotations);

        callback.addDocument(sequence);
    }

    private int parseSequenceLength(String line) throws DocumentImportException {
        String[] split = line.split("\\s+");
        if(split.length > 2) {
            return parseBaseCount(split[2]);
        } else {
            // Fewer than three tokens means the header has no length field.
            throw new DocumentImportException("No sequence length on line");
        }
    }
}
