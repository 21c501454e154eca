/*
 * Imports a FASTA file, optionally preceded by feature lines, as one concatenated nucleotide
 * sequence. importSequence walks the records header by header and appends each record's body to a
 * single builder. It records each record's span as an annotation named from its header. These
 * annotations are added to the list parsed from the feature table, and a single document is passed
 * to the callback.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

class ArtemisFastaImporter extends ArtemisImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa", ".txt", ".seq"};
    }

    @Override
    protected String getFormatName() {
        return "Fasta";
    }

    @Override
    protected boolean isNotFeatureLine(String line) {
        // Only lines starting with FT count as feature lines.
        return !line.startsWith("FT");
    }

    @Override
    protected String getSequenceMarker() {
        return ">";
    }

    @Override
    protected void importSequence(String name, String sequenceLine, BufferedReader reader, List<SequenceAnnotation> annotations, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        StringBuilder sequenceBuilder = new StringBuilder();
        // sequenceLine holds the current header on entry to each pass and the next header, or
        // null, after the inner loop.
        while(sequenceLine != null) {
            String currentLine = sequenceLine;
            StringBuilder bodyBuilder = new StringBuilder();
            sequenceLine = reader.readLine();
            do {
                bodyBuilder.append(sequenceLine);
                sequenceLine = reader.readLine();
            } while(sequenceLine != null && !sequenceLine.startsWith(">"));
            // A record is annotated if another header follows it or sequence was already
            // collected, so a file with a single record gets no span annotation.
            if(sequenceLine != null || sequenceBuilder.length() != 0) {
                // The start offset is taken before this body is appended below; swapping the two
                // steps would shift every span by its own length.
                annotations.add(buildAnnotation(sequenceBuilder.length(), bodyBuilder.length(), currentLine));
            }
            sequenceBuilder.append(bodyBuilder);
        }
        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence(name, "", sequenceBuilder, new Date());
        sequence.setAnnotations(annotations);
        callback.addDocument(sequence);
    }

    /**
     * Turns a 0-based start and a length into a 1-based inclusive interval: start 10, length 5
     * gives 11..15. The name runs from after '>' to the first space. Any description keeps that
     * leading space: ">chr1 main" gives name "chr1" and description " main".
     */
    private SequenceAnnotation buildAnnotation(int startPosition, int length, String name) {
        int end = nameEndIndex(name);
        String fastaName = name.substring(1, end);
        String description = null;
        if(end != name.length()) {
            description = name.substring(name.indexOf(" "));
        }
        SequenceAnnotation annotation = new SequenceAnnotation(fastaName, "Concatenated sequence");
        annotation.addInterval(new SequenceAnnotationInterval(startPosition + 1, (startPosition + length)));
        if(description != null) {
            annotation.addQualifier("description", description);
        }
        return annotation;
    }

    /**
     * Returns the full length when the header has no space, so the whole header after '>' becomes
     * the name.
     */
    private int nameEndIndex(String line) {
        int index = line.indexOf(" ");
        return index == -1 ? line.length() : index;
    }
}
