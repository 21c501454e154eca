/*
 * Static helpers for turning Vector NTI text records into Geneious documents. The parse helpers
 * convert raw tokens into ints, flags and dates. Other helpers turn feature type ids into names,
 * build annotations and intervals, and build notes whose note types are registered on demand.
 * These pieces are then assembled into annotated documents through createSequenceDocument,
 * createAnnotatedDocument and addNotes. The only shared state is a set of fixed calendar constants
 * used by the date decoding. The short-named methods near the end simply forward to the main
 * helpers.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Verifier;

public class VectorNtiUtils {
    public static int parseIntOrThrow(String intString) throws DocumentImportException {
        try {
            // Integer.parseInt accepts an optional sign but no surrounding whitespace, and a null
            // string also ends up in the catch.
            return Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            throw new DocumentImportException(intString + " is not a valid integer");
        }
    }

    public static boolean isInteger(String line) {
        try {
            //noinspection ResultOfMethodCallIgnored
            Integer.parseInt(line);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @param string Must be either "1" for true or "0" for false
     * @return the value "1" parses as true, or "0" as false
     * @throws DocumentImportException if the parameter is null, or anything other than "1" or "0"
     */
    public static boolean parseBooleanFlag(String string) throws DocumentImportException {
        if (string == null) throw new DocumentImportException("Boolean was missing");
        if (string.equals("1")) return true;
        if (string.equals("0")) return false;
        throw new DocumentImportException("Boolean " + string + " was neither 1 nor 0");
    }

    public static String findFeatureTypeName(int featureTypeId) throws IOException, DocumentImportException {
        String path = "/vectorntiimporter/VectorNtiFeatureTypes.txt";
        // The resource is read line by line on every call, with no caching. Each line is an id, a
        // space, then the type name. Lines beginning with % are skipped.
        InputStream is = VectorNtiImporterPlugin.class.getResourceAsStream(path);
        if (is == null) throw new RuntimeException("Couldn't find inputStream for " + path);
        BufferedReader readFromFile = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = readFromFile.readLine()) != null) {
            if (line.startsWith("%")) continue;
            int space = line.indexOf(" ");
            if (space == -1) throw new DocumentImportException("No space on line " + line);
            String idString = line.substring(0, space);
            int id = parseIntOrThrow(idString);
            if (id == featureTypeId) {
                readFromFile.close();
                // Everything after the first space is returned, so names may themselves contain
                // spaces.
                return (line.substring(space+1));
            }
        }
        readFromFile.close();
        // An unknown id gives null when running from a distribution, and an import error
        // otherwise.
        if (Program.isRunningFromADistribution()) return null;
        throw new DocumentImportException("Didn't find id " + featureTypeId);
    }

    public static SequenceAnnotationInterval createInterval(int start, int end, boolean isComplement, int seqLength) {
        SequenceAnnotationInterval interval;
        // For a complement the bounds are put in ascending order and the direction carries the
        // strand. For example, start 50 and end 20 becomes 20 to 50, right to left.
        if (isComplement) {
            if (start >= end) {
                int tmp = start;
                start = end;
                end = tmp;
            }
            interval = new SequenceAnnotationInterval(start, end, SequenceAnnotationInterval.Direction.rightToLeft);
        } else {
            // On the forward strand, an end before the start means the feature wraps past the
            // origin. For example, start 90, end 10 and length 100 become 90 to 110.
            if (end < start) {
                end += seqLength;
            }
            interval = new SequenceAnnotationInterval(start, end);
        }
        return interval;
    }

    public static AnnotatedPluginDocument createSequenceDocument(SequenceDocument sequenceDoc, Date explicitCreationDate, List<SequenceAnnotation> annotations, List<DocumentNote> notes, Map<DocumentField, String> fields) throws DocumentImportException {
        String invalidResiduesMessage = SequenceUtilities.containsInvalidResidues(sequenceDoc, true, true);

        if (invalidResiduesMessage != null) throw new DocumentImportException(invalidResiduesMessage);

        // The cast happens only when there are annotations, so sequenceDoc must be editable
        // whenever annotations are supplied.
        if (annotations.size() > 0) {
            ((EditableSequenceDocument) sequenceDoc).setAnnotations(annotations);
        }
        return createAnnotatedDocument(sequenceDoc, explicitCreationDate, notes, fields);
    }

    public static AnnotatedPluginDocument createAnnotatedDocument(PluginDocument pluginDoc, Date explicitCreationDate, List<DocumentNote> notes, Map<DocumentField, String> fields) {
        AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(pluginDoc);
        // Notes are saved first, then each field value is set. A later key cannot repeat an
        // earlier one, since the fields come from a map.
        addNotes(result, notes);
        for (Map.Entry<DocumentField, String> entry : fields.entrySet()) {
            result.setFieldValue(entry.getKey(), entry.getValue());
        }
        Date currentCreationDate = result.getCreationDate();
        // The explicit date is written to the modified-date field only when it differs from the
        // date the new document already reports. A null date leaves the document unchanged.
        if (explicitCreationDate != null && !explicitCreationDate.equals(currentCreationDate)) {
            result.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, explicitCreationDate);
        }
        return result;
    }

    public static void addNotes(AnnotatedPluginDocument result, List<DocumentNote> notes) {
        // Passing true asks for an editable notes object. All notes are set on it and then saved
        // together in one saveNotes call.
        AnnotatedPluginDocument.DocumentNotes documentNotes = result.getDocumentNotes(true);
        for (DocumentNote note : notes) {
            documentNotes.setNote(note);
        }
        documentNotes.saveNotes();
    }

    public static void skipLines(BufferedReader r, int numLines) throws IOException {
        for (int i = 0; i < numLines; i++) {
            // Lines are discarded without any check; at end of stream readLine keeps returning
            // null, so skipping past the end does not fail.
            r.readLine();
        }
    }

    /**
     *
     * @param ticksString number of seconds in the Vector NTI date encoding, or an empty string
     * @return the matching date, or null if the string is empty
     * @throws DocumentImportException if the string is null or not a number
     */
    public static Date parseDate(String ticksString) throws DocumentImportException {
        if (ticksString == null) throw new DocumentImportException("No date");
        // An empty string means no date was recorded. Only null or non-numeric text fails.
        if (ticksString.equals("")) return null;
        try {
            long ticks = Long.parseLong(ticksString);
            return dateFromTicks(ticks);
        } catch (NumberFormatException e) {
            throw new DocumentImportException("Invalid date in molecule: " + ticksString);
        }
    }

    public static SequenceAnnotation createFeatureAnnotation(String name, String type, String description) {
        // Name fallback order, with each step traced. A missing type takes the name. Any name
        // starting with "att" overrides the type, so "attB1" with type "promoter" becomes type
        // "attB1". An empty name is replaced by the description if there is one, otherwise by the
        // type. If the type is also empty, both become "misc_feature".
        if (type == null) type = name;
        if (name != null && name.startsWith("att")) type = name;
        if (name == null || name.equals("")) {
            if (description == null || description.equals("")) {
                if (type == null || type.equals("")) {
                    type = "misc_feature";
                }
                name = type;
            } else {
                name = description;
            }
        }
        SequenceAnnotation annotation = new SequenceAnnotation(name, type);
        // An empty description is still added as a qualifier; only null is skipped.
        if (description != null) {
            annotation.addQualifier("Description", description);
        }
        return annotation;
    }

    public static Map<String, String> parseQualifiers(String qualifierString) throws DocumentImportException, IOException {
        Map<String, String> result = new HashMap<String, String>();
        // The whole string is parsed as one pipe-separated line. An empty string has no line, so
        // the FieldReader throws an import error.
        FieldReader reader = new FieldReader(new BufferedReader(new StringReader(qualifierString)));
        for (int i = 0; i < reader.getTokenCount(); i++) {
            String token = reader.getToken(i);
            int equals = token.indexOf("=");
            // Tokens without an equals sign are ignored.
            if (equals == -1) continue;

            String key = token.substring(0, equals);
            if (key.startsWith("/")) key = key.substring(1);
            // The value is the text after the first equals sign, minus the token's last character.
            // For example, /gene=lacZ" gives key "gene" and value lacZ.
            String value = token.substring(equals + 1, token.length() - 1);
            // Underscores in keys become spaces, and any pipe left inside a value becomes a
            // newline. If a key repeats, the later value wins.
            result.put(key.replace("_", " "), value.replace("|", "\n"));
        }
        return result;
    }

    public static String stripEscapedPrefix(String string) {
        int colon = string.indexOf(":");
        // Both conditions are needed: the text must start with a backslash and contain a colon.
        // Everything up to and including the first colon is dropped.
        if (colon != -1 && string.startsWith("\\")) {
            return string.substring(colon+1);
        }
        return string;
    }

    /**
     * Example: in "a|b|c", the 2nd "|" is found at 1, then searched from 2, giving 3. Asking for
     * the 3rd gives -1, and the loop stops early once a search fails.
     */
    public static int indexOfNth(String string, String substring, int n) {
        if (n < 1) throw new IllegalArgumentException("n must be >= 1");
        int pos = string.indexOf(substring);
        if (n == 1) return pos;
        for (int i = 1; i < n; i++) {
            if (pos == -1) return -1;
            pos = string.indexOf(substring, pos+1);
        }
        return pos;
    }

    public static DocumentNote createNote(String noteFieldName, String noteFieldValue) {
        // The note type and its single field share the same name.
        return createNoteWithFields(noteFieldName, Collections.singletonMap(noteFieldName, noteFieldValue));
    }

    public static DocumentNote createNoteWithFields(String noteTypeName, Map<String, String> typeMap) {

        // The type code and each field code come from toFieldCode. Each value is looked up again
        // by the field's display name, which is the original map key.
        String noteTypeCode = toFieldCode(noteTypeName);
        List<DocumentNoteField> fields = VectorNtiUtils.createNoteFields(typeMap.keySet());
        DocumentNoteType type = VectorNtiUtils.getOrCreateNoteType(noteTypeName, noteTypeCode, fields);
        // Hidden from tables even when the type was already registered, since getOrCreateNoteType
        // skips this for existing types.
        type.setDefaultVisibleInTable(false);
        DocumentNote note = type.createDocumentNote();
        for (DocumentNoteField field : fields) {
            note.setFieldValue(field.getCode(), typeMap.get(field.getName()));
        }
        return note;
    }

    private static String toFieldCode(String name) {
        String noteCode;
        // Verifier.checkElementName returns null for a valid XML element name. Otherwise every
        // non-word character becomes an underscore before lowercasing. For example, "Primer Bind"
        // becomes "primer_bind", while "Note" becomes "note".
        if (Verifier.checkElementName(name) != null) {
            noteCode = name.replaceAll("\\W", "_");
        } else {
            noteCode = name;
        }
        // Spaces left in a valid name, if any, are removed rather than turned into underscores.
        noteCode = noteCode.toLowerCase().replace(" ", "");
        return noteCode;
    }


    private static List<DocumentNoteField> createNoteFields(Collection<String> fieldNames) {
        List<DocumentNoteField> result = new ArrayList<DocumentNoteField>();
        for (String fieldName : fieldNames) {
            // Every field is a text field with the same name and description, and a code derived
            // like the type code.
            result.add(DocumentNoteField.createTextNoteField(fieldName, fieldName, toFieldCode(fieldName), Collections.emptyList(), false));
        }
        return result;
    }


    public static DocumentNoteType getOrCreateNoteType(String typeName, String typeCode, List<DocumentNoteField> fields) {
        // A new type object is always built and returned. It is registered only when no type with
        // this code exists yet.
        DocumentNoteType desiredType = DocumentNoteUtilities.createNewNoteType(typeName, typeCode, typeName, fields, true);
        DocumentNoteType existingType = DocumentNoteUtilities.getNoteType(typeCode);
        if (existingType == null) {
            DocumentNoteUtilities.setNoteType(desiredType);
            desiredType.setDefaultVisibleInTable(false);
        }
        return desiredType;
    }

    public static WritableDatabaseService createSubfolder(WritableDatabaseService parent, String folderName) throws DocumentOperationException {
        try {
            return parent.createChildFolder(folderName);
        } catch (DatabaseServiceException e) {
            // The database exception is kept as the cause, and its message is included along with
            // the parent and folder names.
            throw new DocumentOperationException("Could not create subfolder of " + parent.getName() + " called " + folderName + ": " + e.getMessage(), e);
        }
    }

    public static AnnotatedPluginDocument createEnzymeSetDocument(Set<RestrictionEnzyme> enzymes, String description) {
        // There is no explicit date, so the modified date is left as the document sets it; no
        // notes or fields are added.
        return createAnnotatedDocument(new EnzymeSetDocument(enzymes, description), null, Collections.<DocumentNote>emptyList(), Collections.<DocumentField, String>emptyMap());
    }

    /**
     *
     * @param file the file to test
     * @param targetFirstLine the expected first non-garbage line
     * @return true if the first line that is an integer equals targetFirstLine, false if it differs or no such line exists
     * @throws DocumentImportException if a line could not be parsed as an integer
     * @throws IOException if there was an IOException
     */
    public static boolean firstLineEquals(File file, int targetFirstLine) throws IOException, DocumentImportException {
        BufferedReader r = new BufferedReader(new FileReader(file));
        try {
            String line = r.readLine();
            // Leading non-integer lines are skipped. A null line is non-integer too, so the loop
            // reaches the null check and returns false at end of file.
            while (!isInteger(line)) {
                if (line == null) return false;
                line = r.readLine();
            }
            return parseIntOrThrow(line) == targetFirstLine;
        } finally {
            r.close();
        }
    }
    /**
     * These define the Vector NTI calendar: 86,400 s per day, 2,764,800 s per 32-day month and
     * 35,942,400 s per 13-month year.
     */
    private static int secondsPerDay = 60 * 60 * 24;
    private static int secondsPerMonth = secondsPerDay * 32;
    private static int secondsPerYear = secondsPerMonth * 13;
    /**
     * 2,851,200 s, one day plus one month. Subtracting it makes the offset value itself decode to
     * 1 January 1995 at midnight.
     */
    private static int epochOffset = secondsPerDay + secondsPerMonth;

    /**
     * Vector NTI counts seconds in a calendar of 32-day months and 13-month years, starting in 1995.
     */
    public static Date dateFromTicks(long ticks) {
        // Example: offset + 1 year + 2 months + 5 days + 3,600 s gives 1996, month index 2
        // (March), day 6, at 01:00.
        long epochTicks = ticks - epochOffset;
        int years = (int) (epochTicks / secondsPerYear);
        epochTicks -= years * secondsPerYear;
        int months = (int) (epochTicks / secondsPerMonth);
        epochTicks -= months * secondsPerMonth;
        int days = (int) (epochTicks / secondsPerDay);
        long secondsIntoDay = epochTicks - (days * secondsPerDay);
        int year = 1995 + years;
        long millis = secondsIntoDay * 1000;
        // Month index is zero-based and the day is one-based. The default calendar is lenient, so
        // day 32 or month index 12 roll over, and the local time zone applies.
        Calendar c = new GregorianCalendar(year, months, days + 1);
        return new Date(c.getTimeInMillis() + millis);
    }

    public static void skipObjects(BufferedReader reader, int numToSkip) throws DocumentImportException, IOException {
        // Each obj line raises the counter and each end line lowers it. Reading stops once
        // numToSkip more end lines than obj lines have been read. For example, with numToSkip 1,
        // reading obj, end, end leaves the counter at 0.
        int numWaitingInBrackets = numToSkip;
        do {
            reader.mark(999);
            String lineStart = new FieldReader(reader).getToken(0);
            if ("obj".equals(lineStart)) {
                numWaitingInBrackets++;
            } else {
                assert "end".equals(lineStart);
                numWaitingInBrackets--;
            }
        } while (numWaitingInBrackets != 0);
    }

    // Names the sequence-importer parsers of this generation call; each hands on to the method above that does the work.

    public static int parseInt(String intString) throws DocumentImportException {
        // Same errors as parseIntOrThrow, including for null.
        return parseIntOrThrow(intString);
    }

    public static int parseInteger(String intString) throws DocumentImportException {
        return parseIntOrThrow(intString);
    }

    public static boolean parseBoolean(String string) throws DocumentImportException {
        // Only "1" and "0" are accepted; anything else, including null, fails.
        return parseBooleanFlag(string);
    }

    /** @param strandFlag "1" for the reverse strand, "0" for the forward strand */
    public static boolean isReverse(String strandFlag) throws DocumentImportException {
        // true means reverse strand, and the same strict 1/0 rule applies.
        return parseBooleanFlag(strandFlag);
    }

    public static String toAnnotationType(int featureTypeId) throws IOException, DocumentImportException {
        // May return null when running from a distribution and the id is unknown.
        return findFeatureTypeName(featureTypeId);
    }

    public static SequenceAnnotation createAnnotation(String name, String type, String description) {
        return createFeatureAnnotation(name, type, description);
    }

    public static DocumentNote createDocumentNote(String noteTypeName, Map<String, String> typeMap) {
        return createNoteWithFields(noteTypeName, typeMap);
    }

    public static Date parseDbDate(String ticksString) throws DocumentImportException {
        // An empty string gives a null date rather than an error.
        return parseDate(ticksString);
    }

    public static AnnotatedPluginDocument buildDocument(SequenceDocument sequenceDoc, Date explicitCreationDate, List<SequenceAnnotation> annotations, List<DocumentNote> notes, Map<DocumentField, String> fields) throws DocumentImportException {
        // The annotation list is applied only if non-empty, and the document must pass the residue
        // check or an import error is thrown.
        return createSequenceDocument(sequenceDoc, explicitCreationDate, annotations, notes, fields);
    }
}
