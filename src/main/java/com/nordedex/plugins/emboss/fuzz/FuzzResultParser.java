/*
 * Reads the output file of one fuzz program run and turns its hit table into sequence annotations.
 * All parsing happens in the constructor, and getAnnotations only returns the stored list. The
 * reader skips ahead to the "# HitCount:" line and parses the count. It then skips to the column
 * header line starting with "  Start" and passes exactly that many following lines to the
 * MotifAnnotator. If either marker line is missing, the result is an empty list rather than an
 * error.
 */
package com.nordedex.plugins.emboss.fuzz;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FuzzResultParser {
    private final MotifAnnotator annotator;
    private final List<SequenceAnnotation> annotations;

    FuzzResultParser(SequenceDocument sequence, File fuzzOutput, boolean reverse, MotifFile motifs) throws DocumentOperationException {
        // The annotator must exist before parsing starts, because readHits relies on it for every
        // hit line.
        annotator = new MotifAnnotator(sequence, reverse, motifs);

        FileReader fileReader = null;
        try {
            fileReader = new FileReader(fuzzOutput);
            List<SequenceAnnotation> annotations = parseAnnotations(new BufferedReader(fileReader));
            // The raw annotations are passed through with the full sequence string, which may
            // contain gaps, before being stored.
            this.annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(sequence.getSequenceString(), annotations);
        } catch(IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        } finally {
            // This also runs when the FileReader constructor threw; closeQuietly ignores the null
            // reader in that case.
            FuzzUtilities.closeQuietly(fileReader);
        }
    }

    List<SequenceAnnotation> getAnnotations() {
        return annotations;
    }

    private List<SequenceAnnotation> parseAnnotations(BufferedReader reader) throws IOException, DocumentOperationException {
        String hitCountLine = reader.readLine();
        while(hitCountLine != null && !hitCountLine.startsWith("# HitCount:")) {
            hitCountLine = reader.readLine();
        }

        if(hitCountLine == null) {
            // A file without a hit count yields an empty, immutable list.
            return Collections.emptyList();
        }

        int hitCount = parseHitCount(hitCountLine);
        String nextLine = reader.readLine();
        while(nextLine != null && !nextLine.startsWith("  Start")) {
            nextLine = reader.readLine();
        }
        if(nextLine == null) {
            return Collections.emptyList();
        }

        return readHits(reader, hitCount);
    }

    private static int parseHitCount(String fuzzHitCountLine) throws DocumentOperationException {
        try {
            // Everything after the prefix must be a bare integer, e.g. "# HitCount: 3" gives "3"
            // and then 3. A shorter line or trailing text throws a RuntimeException, which is
            // wrapped below.
            String hitCountBit = fuzzHitCountLine.substring("# HitCount: ".length());
            return Integer.parseInt(hitCountBit);
        } catch(RuntimeException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    private List<SequenceAnnotation> readHits(BufferedReader reader, int hitCount) throws IOException, DocumentOperationException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        String line = reader.readLine();
        // Only hitCount lines after the header are read, and any further rows are ignored. Each
        // line can produce zero or more annotations.
        for(int hitsRead = 0; hitsRead < hitCount; hitsRead++, line = reader.readLine()) {
            List<SequenceAnnotation> newAnnotations = annotator.findAnnotations(line);
            annotations.addAll(newAnnotations);
        }
        return annotations;
    }
}
