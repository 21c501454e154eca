/*
 * Shared helpers for the Vector NTI importers cover parsing integers, 0/1 booleans, dates and
 * pipe-delimited qualifier lists, and building intervals, annotations and annotated documents.
 * They also resolve feature type codes and move a reader through nested obj/end blocks. All
 * methods are static and share only the date constants, but the reader-based ones advance the
 * reader they are given. Feature codes are resolved by scanning a bundled text resource on every
 * lookup. Dates use an encoding of 32-day months and 13-month cycles counted from 1995, which
 * toDate decodes.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.fileimportexport.ImportBufferedReader;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.NoteUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VectorNtiUtilities {

    /**
     * Integer.parseInt also rejects null with a NumberFormatException, so a null argument becomes
     * the same import error.
     */
    public static int parseInteger(String integer) throws DocumentImportException {
        try {
            return Integer.parseInt(integer);
        } catch (NumberFormatException e) {
            throw new DocumentImportException(integer + " is not a valid integer");
        }
    }

    /**
     * Also returns false for null, which firstLineEquals relies on to detect the end of input.
     */
    public static boolean isInteger(String s) {
        try {
            //noinspection ResultOfMethodCallIgnored
            Integer.parseInt(s);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Only the exact strings 1 and 0 are accepted; values such as true or a padded 1 are rejected.
     */
    public static boolean parseBoolean(String s) throws DocumentImportException {
        if (s == null) {
            throw new DocumentImportException("Boolean was missing");
        }
        if (s.equals("1")) {
            return true;
        }
        if (s.equals("0")) {
            return false;
        }
        throw new DocumentImportException("Boolean " + s + " was neither 1 nor 0");
    }


    /**
     * look up feature type from a NTI feature type code
     */
    public static String lookupFeatureType(int typecode) throws IOException, DocumentImportException {
        String path = "/vectorntiimporter/VectorNtiFeatureTypes.txt";
        InputStream lookupFile = VectorNtiImporterPlugin.class.getResourceAsStream(path);
        if (lookupFile == null) {
            throw new RuntimeException("Couldn't find inputStream for " + path);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(lookupFile));

        String line;
        while ((line = in.readLine()) != null) {
            if (!line.startsWith("%")) {
                int spaceIdx = line.indexOf(" ");
                if (spaceIdx == -1) {
                    throw new DocumentImportException("No space on line " + line);
                }
                int code = parseInteger(line.substring(0, spaceIdx));
                if (code == typecode) {
                    in.close();
                    return line.substring(spaceIdx + 1);
                }
            }
        }
        in.close();
        return "misc_feature";
    }


    /**
     * Example: min 950, max 50 and seqLength 1000 give 950..1050. If wrapping still leaves min
     * above max plus one, the interval is rejected, as with min 10, max 2 and seqLength 5, where
     * max only becomes 7.
     */
    public static SequenceAnnotationInterval createInterval(int min, int max, boolean reverseOrientation, int seqLength) throws DocumentImportException {
        if (max < min) {
            //features that wrap around the end of the sequence
            max += seqLength;
        }
        if (min > (max + 1)) {
            throw new DocumentImportException("Interval's min value (" + min + ") exceeds its max value (" + max + ")");
        }

        SequenceAnnotationInterval.Direction direction = reverseOrientation ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        return new SequenceAnnotationInterval(min, max, direction);
    }

    /**
     * Residues are validated before anything else. When annotations are supplied, seq must be an
     * EditableSequenceDocument because it is cast to set them. An empty list skips the cast and
     * leaves existing annotations alone.
     */
    public static AnnotatedPluginDocument createSequenceDocument(SequenceDocument seq, Date modification, List<SequenceAnnotation> annotations, List<DocumentNote> notes, Map<DocumentField, String> fields) throws DocumentImportException {
        String error = SequenceUtilities.containsInvalidResidues(seq, true, true);
        if (error != null) {
            throw new DocumentImportException(error);
        }

        if (annotations.size() > 0) {
            ((EditableSequenceDocument) seq).setAnnotations(annotations);
        }
        return createAnnotatedDocument(seq, modification, notes, fields);
    }

    /**
     * Notes go on first, then each entry of fields, then the modified date. A null modification
     * leaves that field as the new document has it.
     */
    public static AnnotatedPluginDocument createAnnotatedDocument(PluginDocument doc, Date modification, List<DocumentNote> notes, Map<DocumentField, String> fields) {
        AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(doc);
        NoteUtilities.addNotesToDocument(result, notes);

        for (Map.Entry<DocumentField, String> field : fields.entrySet()) {
            result.setFieldValue(field.getKey(), field.getValue());
        }

        if (modification != null) {
            result.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, modification);
        }

        return result;
    }

    /**
     * Returns false as soon as the reader ends before the requested count is consumed; a count of
     * zero or less reads nothing and returns true.
     */
    public static boolean skipLines(BufferedReader br, int lines) throws IOException {
        for (int l=0; l<lines; l++) {
           if (br.readLine() == null) {
               return false;
           }
        }
        return true;
    }

    /**
     * null is an error, but an empty string means no date and yields null. Any other value must be
     * a whole number in the encoding that toDate decodes.
     */
    public static Date parseDate(String dateString) throws DocumentImportException {
        if (dateString == null) {
            throw new DocumentImportException("No date");                                       
        }

        if (dateString.equals("")) {
            return null;
        }

        try {
            return toDate(Long.parseLong(dateString));
        } catch (NumberFormatException e) {
            throw new DocumentImportException("Invalid date in molecule: " + dateString);
        }
    }

    /**
     * Chooses the name and type by fallback. A null type takes the label, and a label starting
     * with att forces the type to the label. An empty label takes the comment, or failing that the
     * type, with misc_feature when the type is empty too. For example, an empty label, type CDS
     * and an empty comment give the name CDS. Any non-null comment, even an empty one, becomes a
     * Description qualifier.
     */
    public static SequenceAnnotation createAnnotation(String label, String featureType, String comment) {
        String name = label;
        String type = featureType;
        String description = comment;

        if (type == null) {
            type = name;
        }

        //hack to preserve vector NTI type
        if (name != null && name.startsWith("att")) {
            type = name;
        }

        if (name == null || name.equals("")) {
            if (description == null || description.equals("")) {
                if (type == null || type.equals("")) {
                    type = "misc_feature";
                }
                name = type;
            }
            else {
                name = description;
            }
        }

        SequenceAnnotation annotation = new SequenceAnnotation(name, type);
        if (description != null) {
            annotation.addQualifier("Description", description);
        }

        return annotation;
    }

    /**
     * Example: /gene="lacZ"|/locus_tag=b1 maps gene to lacZ and locus tag to b1. Leading slashes
     * and surrounding quotes are removed, and underscores in keys become spaces. Tokens without =
     * are dropped, and the first = splits key from value, so values may contain =. A repeated key
     * keeps its last value. null yields an empty immutable map.
     */
    public static Map<String, String> parseQualifiers(String pipeDelimitedKeyValuePairs) throws DocumentImportException, IOException {
        if (pipeDelimitedKeyValuePairs == null) {
            return Collections.emptyMap();
        }

        Map<String, String> result = new HashMap<String, String>();
        // Only the first line of the input is read, because PipeDelimitedLine consumes a single
        // line; each token also has a backslash label prefix stripped.
        PipeDelimitedLine line = new PipeDelimitedLine(new BufferedReader(new StringReader(pipeDelimitedKeyValuePairs)));
        for (int i=0; i<line.getTokenCount(); i++) {
            String keyAndValue = line.getToken(i);
            int startOfValue = keyAndValue.indexOf("=");
            if (startOfValue != -1) {
                String key = keyAndValue.substring(0, startOfValue);
                if (key.startsWith("/")) {
                    key = key.substring(1);
                }
                key = key.replace("_", " ");
                String value =  keyAndValue.substring(startOfValue+1, keyAndValue.length());
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length()-1);
                }
                value = value.replace("|", "\n");
                result.put(key, value);
            }
        }

        return result;
    }

    /**
     * Strips through the first colon only when the label begins with a backslash: \L:abc becomes
     * abc, while L:abc and labels without a colon are returned unchanged.
     */
    public static String stripLabelPrefix(String label) {
        int index = label.indexOf(":");
        if (index == -1) {
            return label;
        } else if (label.startsWith("\\")) {
            return label.substring(index + 1);
        } else {
            return label;
        }
    }

    /**
     * Each later search starts one past the previous match, so overlapping matches count:
     * indexOfNth("a,b,c", ",", 2) is 3 and indexOfNth("aaa", "aa", 2) is 1. Returns -1 when there
     * are fewer than nth occurrences.
     */
    public static int indexOfNth(String str, String value, int nth) {
        if(nth < 1) {
            throw new IllegalArgumentException("n must be >= 1");
        }
        int offset = str.indexOf(value);
        if(nth == 1) {
            return offset;
        }
        for(int n = 1; n < nth; n++) {
            if(offset == -1) {
                return -1;
            }
            offset = str.indexOf(value, offset+1);
        }
        return offset;
    }

    public static WritableDatabaseService createSubfolder(WritableDatabaseService parent, String childName) throws DocumentOperationException {
        try {
            return parent.createChildFolder(childName);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Could not create subfolder of " + parent.getName()
                    + " called " + childName + ": " + e.getMessage(), e);
        }
    }

    public static AnnotatedPluginDocument createEnzymeDocument(Set<RestrictionEnzyme> enzymes, String enzymeSetName) {
        EnzymeSetDocument document = new EnzymeSetDocument(enzymes, enzymeSetName);
        return VectorNtiUtilities.createAnnotatedDocument(document, null, Collections.<DocumentNote>emptyList(), Collections.<DocumentField, String>emptyMap());
    }

    /**
     * Checks whether a given type of Vector NTI object is the next object in the supplied file
     *
     * @param file file to inspect
     * @param firstLineType the numeric type for the type of object to check for in the file
     * @return true if the next object in file is of the type indicated by firstLineType
     * @throws IOException if there was an error reading the supplied file
     * @throws DocumentImportException if the first numeric line could not be parsed as an integer
     */
    public static boolean firstLineEquals(File file, int firstLineType) throws IOException, DocumentImportException {
        // Skips leading lines that are not integers and compares only the first integer line; a
        // file with no integer line returns false.
        BufferedReader in = new ImportBufferedReader(new FileReader(file));
        String line = in.readLine();
        while (!isInteger(line)) {
            // Reached only at the end of input, since isInteger(null) is false and keeps the loop
            // going.
            if (line == null) {
                return false;
            }
            line = in.readLine();
        }
        return parseInteger(line) == firstLineType;
    }

    /**
     * These units belong to the date encoding, not the real calendar: a month is 32 days and a
     * cycle is 13 months. EPOCH_OFFSET is one day plus one month, 2,851,200 seconds.
     */
    private static int SECONDS_PER_DAY = 60 * 60 * 24;
    private static int SECONDS_PER_MONTH = 32 * SECONDS_PER_DAY;
    private static int SECONDS_PER_CYCLE = 13 * SECONDS_PER_MONTH;
    private static int EPOCH_OFFSET = SECONDS_PER_DAY + SECONDS_PER_MONTH;

    /**
     * Example: EPOCH_OFFSET + SECONDS_PER_CYCLE + 2 months + 3 days + 3600 seconds decodes to 4
     * March 1996, 01:00 in the default time zone. Cycles pick the year counted from 1995, months
     * the zero-based month, days the day, and the remainder the time of day. A month count of 12,
     * or a day past the end of the month, is rolled forward by the lenient calendar.
     */
    public static Date toDate(long secondsSinceEpoch) {
        boolean preEpoch = secondsSinceEpoch < 0;
        // Negative values count minutes, not seconds, after 22:15 on 1 January 1995: -30 gives
        // 22:45.
        if (preEpoch) {
            GregorianCalendar date = new GregorianCalendar(1995, Calendar.JANUARY, 1, 22, 15, 0);
            date.add(Calendar.MINUTE, ((int) secondsSinceEpoch)*-1);
            return date.getTime();
        }
        long adj = secondsSinceEpoch - EPOCH_OFFSET;
        int cycles = (int) (adj/SECONDS_PER_CYCLE);
        int thisCycle =  (int) (adj-cycles*SECONDS_PER_CYCLE);
        int months = thisCycle/SECONDS_PER_MONTH;
        int thisMonth = thisCycle - months*SECONDS_PER_MONTH;
        int days = thisMonth/SECONDS_PER_DAY;
        long inThisDay  = (thisMonth-days*SECONDS_PER_DAY)*1000;
        GregorianCalendar date = new GregorianCalendar(1995+cycles, months, days+1);
        return new Date(date.getTimeInMillis()+inThisDay);
    }
    
    /**
     * Reads "obj" and "end" lines from the reader until the open object count, starting at startingCount,
     * drops to zero. The reader is marked before each line is read.
     *
     * @param source The BufferedReader to read from
     * @param startingCount The current open object count
     * @throws DocumentImportException if there was a parse error
     * @throws IOException if there was an error reading the file
     */
    public static void skipObjects(BufferedReader source, int startingCount) throws DocumentImportException, IOException {
        skipObjectBlocks(source, startingCount, true);
    }

    /**
     * As for {@link #skipObjects(BufferedReader, int)}, except you can indicate whether or not the BufferedReader should
     * be marked as the position is changed.  This is useful if you wish to rewind the reader to the starting position.
     *
     * @param source The BufferedReader to manipulate
     * @param startingCount The current open object count.
     * @param mark whether or not to mark the position in the file as it is changed
     * @throws DocumentImportException if there was a parse error
     * @throws IOException if there was an error reading the file
     */
    public static void skipObjectBlocks(BufferedReader source, int startingCount, boolean mark) throws DocumentImportException, IOException {
        // The do-while reads at least one line even when startingCount is 0. Example: starting at
        // 1, the lines obj, end, end give counts 2, 1, 0, and reading stops after the third line.
        // A first token other than obj or end, or running out of lines, is an import error.
        int objectCount = startingCount;
        do{
            if (mark) {
                // Marking before each read leaves the mark at the start of the line that closed
                // the last object. BufferedReader can lose the mark if more than 999 characters
                // are read past it.
                source.mark(999);
            }
            PipeDelimitedLine tokens = new PipeDelimitedLine(source);
            String objectCode = tokens.getToken(0);
            if ("obj".equals(objectCode)) {
                objectCount++;
            } else if ("end".equals(objectCode)) {
                objectCount--;
            } else {
                throw new DocumentImportException("Object is not closed");
            }
        } while(objectCount != 0);
        
    }
}
