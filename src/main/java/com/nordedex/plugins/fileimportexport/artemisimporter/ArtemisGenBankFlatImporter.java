/*
 * Reads GenBank-flat-style Artemis output, where feature lines come before a "BASE COUNT" line and
 * the residues follow it. importSequence sums the four counts on that line to use as the expected
 * length for progress. It skips one line, then takes residues from each line up to "//" or end of
 * file, dropping the leading position number. One nucleotide document with the annotations is
 * added.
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

class ArtemisGenBankFlatImporter extends ArtemisImporter {

    @Override
    public String[] getPermissibleExtensions() {
       return new String[] {".gb"};
    }

    @Override
    protected String getFormatName() {
        return "GenBank";
    }

    @Override
    protected boolean isNotFeatureLine(String line) {
        // Lines shorter than five characters are not rejected here.
        if(line.length() < 5) {
            return false;
        }
        // Columns 0–4 hold a feature key; a blank key (an indented feature or qualifier line) or
        // "BASE" passes, and any other key such as "LOCUS" rejects.
        String featureName = line.substring(0, 5).trim();
        return featureName.length() > 0 && !"BASE".equals(featureName);
    }

    @Override
    protected void importSequence(String name, String sequenceLine, BufferedReader reader, List<SequenceAnnotation> annotations, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        int length = parseTotalBaseCount(sequenceLine);
        // Discards the single line after BASE COUNT, such as an ORIGIN header in GenBank layout.
        reader.readLine();
        String line = reader.readLine();
        StringBuilder sequenceBuilder = new StringBuilder();
        while(line != null && !line.equals("//")) {
            String[] sequencePart = line.trim().split("\\s+");
            // Token 0 is the position number: "        1 acgtacgtac gtacgt" trims and splits into
            // 1, acgtacgtac, gtacgt.
            for (int i = 1; i < sequencePart.length ; i++) {
                sequenceBuilder.append(sequencePart[i]);
            }
            progress.setProgress(sequenceBuilder.length() / (double)length);
            line = reader.readLine();
        }
        DefaultSequenceDocument sequence = new DefaultNucleotideSequence(name, "", sequenceBuilder, new Date());
        sequence.setAnnotations(annotations);

        callback.addDocument(sequence);
    }

    private static int parseTotalBaseCount(String line) throws DocumentImportException {
        String[] split = line.split("\\s+");
        // "BASE COUNT   10 a   20 c   30 g   40 t" gives exactly ten tokens, and the counts at 2,
        // 4, 6 and 8 sum to 100; any other layout is rejected.
        if(split.length == 10) {
            return parseBaseCount(split[2]) + parseBaseCount(split[4]) + parseBaseCount(split[6]) + parseBaseCount(split[8]);
        } else {
            throw new DocumentImportException("Invalid BASE COUNT line: " + line);
        }
    }

    @Override
    protected String getSequenceMarker() {
        return "BASE COUNT";
    }
}
