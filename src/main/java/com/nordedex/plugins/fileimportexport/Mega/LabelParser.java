/*
 * Collects label characters per alignment column from label lines and turns each run of one
 * character into an interval of an annotation named after that character, with '_' meaning
 * unlabelled. parseLabelLine can be called several times; position and the open run carry over
 * between calls, so a run can span lines. buildAnnotations closes any open run once. It then maps
 * each interval from alignment columns to ungapped positions in the given aligned row, giving a
 * fresh annotation list for each sequence.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LabelParser extends BaseParser{
    static final String LABEL_TYPE = "Label";

    /**
     * Keyed by label character. Each entry collects every run of that character as an interval in
     * 1-based alignment columns.
     */
    private Map<String, SequenceAnnotation> annotations = new HashMap<String, SequenceAnnotation>();

    // The offset into the sequence
    private int position = 0;

    // The label character that we are currently on
    private char currentChar = '_';

    /**
     * Makes sure the final open run is added only on the first call to buildAnnotations, although
     * that method is called once for each sequence.
     */
    private boolean finished = false;

    /**
     * The 0-based column where the current non-'_' run began, or -1 when the current character is
     * '_' and no run is open.
     */
    private int runStart = -1;

    void parseLabelLine(String line) throws IOException {
        // All tokens after the first are concatenated, so spaces inside the label string are
        // ignored. For "!Label ++__;" the letters are "++__".
        String[] parts = line.substring(0, line.length() - 1) // remove trailing ';'
                .split("\\s+"); // first element should be 'label' or '!label' and second 'sequence' or 'all'
        StringBuilder labels = new StringBuilder();
        for(int i = 1; i < parts.length; i ++) {
            labels.append(parts[i]);
        }
        String string = labels.toString();
        char[] letters = string.toCharArray();
        for(int i = 0; i < letters.length; i ++) {
            char c = letters[i];
             if(c != currentChar) {
                 if(runStart != -1) {
                     // Closes the previous run with a 1-based start and the 1-based index of its
                     // last column. For "++__" starting at position 0, the '_' at i=2 adds "+"
                     // from 1 to 2.
                     addInterval("" + currentChar, runStart + 1, position + i);
                     if(c == '_') {
                         runStart = -1;
                     }
                     else {
                         runStart = i + position;
                     }
                 }
                 else {
                     runStart = i + position;
                 }

                 currentChar = c;
             }
        }
        // Moves position on by the number of labels, so the next label line continues from the
        // column where this one ended.
        position += letters.length;
    }

    /**
     * Matches "label", "!label", "label:" or "!label:" at the start of the line, in any case.
     */
    boolean isLabelLine(String s) {
        return matchKey(s, "label") != null;
    }

    private void addInterval(String name, int start, int end) {
        SequenceAnnotation annotation = annotations.get(name);
        if(annotation == null) {
            annotation = new SequenceAnnotation(name, LABEL_TYPE);
            annotations.put(name, annotation);
        }
        annotation.addInterval(start, end);
    }

    List<SequenceAnnotation> buildAnnotations(String alignment) throws DocumentImportException {
        if(!finished) {
            if(runStart != -1) {
                // A run still open after the last label line ends at position, which is the
                // 1-based index of the last column read.
                addInterval("" + currentChar, runStart + 1, position);
            }

            finished = true;
        }
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : annotations.values()) {
            result.add(remapAnnotation(annotation, alignment));
        }
        return Collections.unmodifiableList(new ArrayList<SequenceAnnotation>(result));
    }

    private SequenceAnnotation remapAnnotation(SequenceAnnotation annotations, String alignment) throws DocumentImportException{

        // Builds a new annotation instead of changing the stored one, so the same column intervals
        // can be mapped again for every sequence.
        SequenceAnnotation result = new SequenceAnnotation(annotations.getName(), annotations.getType());
        for(SequenceAnnotationInterval interval : annotations.getIntervals()) {
            result.addInterval(new SequenceAnnotationInterval(
                    mapIndex(alignment, interval.getMinimumIndex()),
                    mapIndex(alignment, interval.getMaximumIndex()),
                    interval.getDirection(),
                    interval.isTruncatedAtMinimumIndex(),
                    interval.isTruncatedAtMaximumIndex()
            ));
        }
        return result;
    }

    /**
     * Counts the characters other than '-' in the first unmappedIndex columns, turning a 1-based
     * column into a 1-based residue index. In "A-CG", column 3 maps to 2. An index past the end of
     * the row fails the import.
     */
    private int mapIndex(String alignment, int unmappedIndex) throws DocumentImportException {
        if(unmappedIndex > alignment.length())
            throw new DocumentImportException("Annotation has invalid index: " + unmappedIndex);

        return alignment.substring(0, unmappedIndex).replace("-", "").length();
    }


}
