/*
 * Turns a block containing "CMSite" into one "motif" annotation with one interval per occurrence.
 * The text after the marker is split on single spaces. Token 0 is the quoted name, token 1 is the
 * quoted motif whose length sets each interval's span, and token 3 is the occurrence count. Each
 * occurrence then takes five tokens starting at index 4: the first is its start, and the second is
 * its strand flag. A count of zero gives an empty list.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.featureparser;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiParseUtils;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses motif features.
 */
class MotifFeatureParser extends FeatureParser {
    private final String MARKER = "CMSite";

    @Override
    public boolean matches(String line) {
        return line.contains(MARKER);
    }

    @Override
    protected List<SequenceAnnotation> parseBlock(FeatureText text, int length) throws IOException, DocumentImportException {
        return parseMotif(text.body, length);
    }

    protected List<SequenceAnnotation> parseMotif(String data, int length) throws IOException, DocumentImportException {
        int index = data.indexOf(MARKER);
        if(index == -1) {
            throw new DocumentImportException("No " + MARKER + " in " + data);
        }
        String motifData = data.substring(index + MARKER.length()).trim();
        List<String> parts = Utils.a(Pattern.compile(" "), motifData);
        // Checked before the size test, so a count written as "0)" at the end of the block gives
        // no annotation even with fewer than nine tokens.
        if (isEmptyMotif(parts)) {
            return Collections.emptyList();
        }
        // Nine tokens are four header tokens plus five for the first occurrence.
        if(parts.size() < 9) {
            throw new DocumentImportException("Incomplete motif");
        }
        // Sets the parser's shared name, which a caller may read after a failure.
        name = unquote(parts.get(0));
        SequenceAnnotation annotation = new SequenceAnnotation(name, "motif");
        int motifLength = unquote(parts.get(1)).length();
        int motifCount = VectorNtiParseUtils.parseInt(parts.get(3));
        for(int i = 0; i < motifCount; i++) {
            // Occurrence i=0 reads tokens 4 and 5, and i=1 reads tokens 9 and 10; the other three
            // tokens of each group are not read.
            int offset = 5 * i + 4;
            int start = VectorNtiParseUtils.parseInt(parts.get(offset));
            // The end is inclusive: motif "GATC" starting at 10 covers 10 to 13.
            int end = start + motifLength - 1;
            SequenceAnnotationInterval interval = VectorNtiParseUtils.createInterval(start, end, VectorNtiParseUtils.parseComplement(parts.get(offset + 1)), length);
            annotation.addInterval(interval);
        }
        return Collections.singletonList(annotation);
    }

    @Override
    protected int getParenDepth() {
        // The motif block ends once its text holds a second ")".
        return 1;
    }

    private boolean isEmptyMotif(List<String> parts) {
        return parts.get(3).replace(")", "").equals("0");
    }
}
