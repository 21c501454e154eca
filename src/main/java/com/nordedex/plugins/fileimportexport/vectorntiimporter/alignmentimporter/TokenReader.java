/*
 * Turns one pipe-delimited chromatogram line into a "Chromatogram Data" note. The note holds the
 * gel-run start and end dates and the A, C, G and T signal scaling factors. readChromatogramNote
 * parses the line, using -1 for any factor that cannot be read as an integer. It builds the note
 * through createChromatogramNote only when a date or a real factor is present; otherwise the
 * caller gets null.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.common.MapUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.PipeDelimitedLine;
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

// Reads the chromatogram data line into a "Chromatogram Data" note
class TokenReader {
    public static DocumentNote readChromatogramNote(BufferedReader reader) throws DocumentImportException, IOException {
        PipeDelimitedLine line = new PipeDelimitedLine(reader);
        // Tokens 3 and 4 hold the dates, and tokens 5 to 8 hold the factors for A, C, G and T.
        Date start = VectorNtiUtilities.parseDate(line.getToken(3));
        Date end   = VectorNtiUtilities.parseDate(line.getToken(4));

        Map<String, Integer> scalingFactors =
                MapUtilities.merge(new Map[]{MapUtilities.singleEntryMap("A", readSignalOrMinusOne(line, 5)),
                    MapUtilities.singleEntryMap("C", readSignalOrMinusOne(line, 6)),
                    MapUtilities.singleEntryMap("G", readSignalOrMinusOne(line, 7)),
                    MapUtilities.singleEntryMap("T", readSignalOrMinusOne(line, 8))});

        // Only make a note if we have something.
        if (start != null || end != null || hasSignals(scalingFactors)) {
            return createChromatogramNote(start, end, scalingFactors);
        }
        return null;
    }

    private static DocumentNote createChromatogramNote(Date start, Date end, Map<String, Integer> scalingFactors)
            throws DocumentImportException {
        DocumentNoteField startField = DocumentNoteField.createDateNoteField("Start date of the gel run", "", "startDateOfGelRun", Collections.emptyList(), true);
        DocumentNoteField endField = DocumentNoteField.createDateNoteField("End date of the gel run", "", "endDateOfGelRun", Collections.emptyList(), true);
        DocumentNoteField scalingFactorsField = DocumentNoteField.createTextNoteField("Scaling factors for the average signals", "", "scalingFactors", Collections.emptyList(), true);
        List<DocumentNoteField> noteFields = Arrays.asList(startField, endField, scalingFactorsField);

        DocumentNoteType noteType = null;
        try {
            // The type is obtained from NoteUtilities by name, code and the three fields. A
            // DocumentOperationException from that call is rethrown as DocumentImportException.
            noteType = NoteUtilities.getNoteType("Chromatogram Data", "chromatogramData", noteFields);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        noteType.setDefaultVisibleInTable(false);
        DocumentNote chromatogramNote = noteType.createDocumentNote();
        chromatogramNote.setFieldValue("startDateOfGelRun", start);
        chromatogramNote.setFieldValue("endDateOfGelRun", end);
        chromatogramNote.setFieldValue("scalingFactors", formatScalingFactors(scalingFactors));
        return chromatogramNote;
    }

    /**
     * True unless every factor is -1. For example, {A:-1,C:-1,G:-1,T:-1} collapses to the single
     * value -1 and gives false, while {A:5,C:-1,G:-1,T:-1} has two distinct values and gives true.
     */
    private static boolean hasSignals(Map<String, Integer> scalingFactors) {
        HashSet<Integer> values = new HashSet<Integer>(scalingFactors.values());

        // if there's only one distinct value and it's -1 then these are just missing scaling factors
        return values.size() > 1 || values.iterator().next() != -1;
    }

    private static String formatScalingFactors(Map<String, Integer> scalingFactors) {
        // Missing (-1) factors are left out. For example, A 12, C -1, G 9 and T 7 yield entries
        // like "A: 12", joined with ", " in the map's iteration order, with no entry for C.
        List<String> scalingSignals = new ArrayList<String>();
        for(Map.Entry<String, Integer> baseAndFactor : scalingFactors.entrySet()) {
            if(baseAndFactor.getValue() != -1)
                scalingSignals.add(baseAndFactor.getKey() + ": " + baseAndFactor.getValue());
        }
        return StringUtilities.join(", ", scalingSignals);
    }

    /**
     * When getIntToken throws DocumentImportException, the factor becomes -1 instead of failing
     * the import, which marks it as missing.
     */
    private static int readSignalOrMinusOne(PipeDelimitedLine line, int num) {
        try {
            return line.getIntToken(num);
        }
        catch (DocumentImportException e) {
            return -1;
        }
    }
}
