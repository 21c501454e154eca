/*
 * Builds an optional chromatogram note from one ChromatogramNote record. Fields 3 and 4 are parsed
 * as the gel-run start and end dates, and fields 5 to 8 as integer scaling factors for A, C, G and
 * T. A value of -1 stands for a factor that could not be read. readNote returns null when neither
 * date parses and every factor is -1. Otherwise createNote defines a three-field note type,
 * creates a note from it and fills the fields.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;
import com.nordedex.utilities.NoteUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Reads the ChromatogramNote records in an alignment file into a Note.
*
*/
class ChromatogramNoteReader {
    public static final String AVERAGE_SIGNAL_SCALING_FACTORS = "Scaling factors for the average signals";
    public static final String FIELD_CHROMATOGRAM_DATA = "chromatogramData";
    /**
     * These codes are used both to define the note type's fields and to set values on the note, so
     * each pair must match.
     */
    public static final String FIELD_START_DATE = "startDateOfGelRun";
    public static final String FIELD_END_DATE = "endDateOfGelRun";
    public static final String FIELD_AVERAGE_SIGNAL_SCALING_FACTORS = "scalingFactors";
    public static final String NOTE_TYPE_CHROMATOGRAM_DATA = "Chromatogram Data";

    public static DocumentNote readNote(BufferedReader reader) throws DocumentImportException, IOException {
        VectorNtiReader vectorNtiReader = new VectorNtiReader(reader);
        // A null result counts as an absent date in the test on the return line.
        Date startDateOfGelRun = VectorNtiUtilities.parseDate(vectorNtiReader.getField(3));
        Date endDateOfGelRun = VectorNtiUtilities.parseDate(vectorNtiReader.getField(4));
        // Merges four one-entry maps keyed by base letter, so the result always holds four
        // entries; the raw Map array is why the unchecked warning is suppressed.
        @SuppressWarnings("unchecked")
        Map<String, Integer> averageSignalScalingFactors = CollectionUtilities.mergeMaps(new Map[]{
            CollectionUtilities.mapOf("A", readIntOrMissing(vectorNtiReader, 5)),
            CollectionUtilities.mapOf("C", readIntOrMissing(vectorNtiReader, 6)),
            CollectionUtilities.mapOf("G", readIntOrMissing(vectorNtiReader, 7)),
            CollectionUtilities.mapOf("T", readIntOrMissing(vectorNtiReader, 8))});

       // Example: both dates unparsable and fields 5 to 8 all non-integer give four -1 values, so
       // no note is returned.
       return startDateOfGelRun == null && endDateOfGelRun == null && !hasScalingFactors(averageSignalScalingFactors) ? null : createNote(startDateOfGelRun, endDateOfGelRun, averageSignalScalingFactors);
    }

    private static DocumentNote createNote(Date startDateOfGelRun, Date endDateOfGelRun, Map<String, Integer> averageSignalScalingFactors) throws DocumentImportException {
        DocumentNoteField start = DocumentNoteField.createDateNoteField("Start date of the gel run", "", FIELD_START_DATE, Collections.emptyList(), true);
        DocumentNoteField end = DocumentNoteField.createDateNoteField("End date of the gel run", "", FIELD_END_DATE, Collections.emptyList(), true);
        DocumentNoteField scalingFactors = DocumentNoteField.createTextNoteField(AVERAGE_SIGNAL_SCALING_FACTORS, "", FIELD_AVERAGE_SIGNAL_SCALING_FACTORS, Collections.emptyList(), true);
        List<DocumentNoteField> fields = Arrays.asList(start, end, scalingFactors);
        DocumentNoteType type;
        try {
            type = NoteUtilities.getNoteType(NOTE_TYPE_CHROMATOGRAM_DATA, FIELD_CHROMATOGRAM_DATA, fields);
        } catch (DocumentOperationException e) {
            // Rewraps the failure so callers only handle import errors, keeping the message and
            // cause.
            throw new DocumentImportException(e.getMessage(), e);
        }
        type.setDefaultVisibleInTable(false);
        DocumentNote note = type.createDocumentNote();
        // A date may be null here when only the other date or the factors were present.
        note.setFieldValue(FIELD_START_DATE, startDateOfGelRun);
        note.setFieldValue(FIELD_END_DATE, endDateOfGelRun);
        note.setFieldValue(FIELD_AVERAGE_SIGNAL_SCALING_FACTORS, formatScalingFactors(averageSignalScalingFactors));
        return note;
    }

    private static boolean hasScalingFactors(Map<String, Integer> averageSignalScalingFactors) {
        // Example: {-1,-1,-1,-1} becomes {-1} and yields false; {5,-1,-1,-1} has size 2 and yields
        // true; {7,7,7,7} becomes {7} and yields true. The set is never empty because readNote
        // always passes four values.
        Set<Integer> set = new HashSet<Integer>(averageSignalScalingFactors.values());
        return set.size() > 1 || set.iterator().next() != -1;
    }

    private static String formatScalingFactors(Map<String, Integer> averageSignalScalingFactors) {
        List<String> scalingFactors = new ArrayList<String>();
        for (Map.Entry<String, Integer> entry : averageSignalScalingFactors.entrySet()) {
            // Skips missing factors. For example, A=10, C=-1, G=12, T=-1 gives the pairs "A: 10"
            // and "G: 12", joined by ", " in the map's iteration order.
            if(entry.getValue() != -1) {
                scalingFactors.add(entry.getKey() + ": " + entry.getValue());
            }
        }
        return StringUtilities.join(", ", scalingFactors);
    }

    private static int readIntOrMissing(VectorNtiReader vectorNtiReader, int field) {
        try {
            return vectorNtiReader.getIntField(field);
        } catch (DocumentImportException e) {
            // A field that getIntField rejects becomes the -1 sentinel, which hasScalingFactors
            // and formatScalingFactors treat as absent.
            return -1;
        }
    }
}
