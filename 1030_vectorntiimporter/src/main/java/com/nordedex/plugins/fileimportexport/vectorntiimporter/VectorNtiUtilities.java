/*
 * Static helpers that the importers share to turn parsed records into host documents. They include
 * strict parsers for integers, 0/1 booleans and time stamps, a lazily loaded table from numeric
 * feature codes to annotation type names, and builders for intervals, annotations, qualifiers,
 * notes and annotated documents. Reader helpers skip lines or nested obj/end blocks. The one cache
 * is the feature-type map, filled once from a classpath resource by loadFeatureTypes and then read
 * by getFeatureTypeName. Bad input is reported as DocumentImportException carrying the offending
 * text.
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
import java.io.FileNotFoundException;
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

/**
 * Utilities for importing from Vector NTI files
 */
public class VectorNtiUtilities {
    /**
     * Null until loadFeatureTypes succeeds; it is then set to a fully read map in one assignment.
     */
    private static Map<Integer, String> featureTypes = null;

    /**
     * A null argument also ends here, because Integer.parseInt throws NumberFormatException for
     * null, giving the message "null is not a valid integer".
     */
    public static int parseInteger(String s) throws DocumentImportException {
        try{
            return Integer.parseInt(s);
        } catch (NumberFormatException e){
            throw new DocumentImportException(s + " is not a valid integer");
        }
    }
    
    /**
     * Returns false for null too, which lets firstIntegerLineEquals pass a null line from end of
     * file without a separate check.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Only the exact strings "1" and "0" are accepted; "true", " 1" or "01" all raise an import
     * error.
     */
    public static boolean parseBoolean(String s) throws DocumentImportException {
        if(s == null){
            throw new DocumentImportException("Boolean was missing");
        } else if(s.equals("1")) {
            return true;
        } else if(s.equals("0")){
            return false;
        }else{
            throw new DocumentImportException("Boolean " +s+ " was neither 1 nor 0");
        }
    }

    /**
     * Triggers the load on first use; a code absent from the table falls back to "misc_feature"
     * instead of failing.
     */
    public static String getFeatureTypeName(int featureCode) throws IOException, DocumentImportException {
        if(featureTypes == null) {
            loadFeatureTypes();
        }
        String typeName = featureTypes.get(featureCode);
        if(typeName != null) {
            return typeName;
        } else {
            return "misc_feature";
        }
    }

    /**
     * Synchronized with a recheck of the cache, so concurrent first callers load the resource
     * once. Lines starting with % are skipped; every other line is split at its first space, so "7
     * two words" maps 7 to "two words".
     */
    public static synchronized Map<Integer, String> loadFeatureTypes() throws DocumentImportException, IOException {
        if(featureTypes != null) {
            return featureTypes;
        }
        final Map<Integer,String> vntiFeaturesMap = new HashMap<Integer, String>();
        final String fileName = "/vectorntiimporter/VectorNtiFeatureTypes.txt";
        InputStream stream = VectorNtiImporterPlugin.class.getResourceAsStream(fileName);

        // Thrown before the try block, so a missing resource surfaces as an IOException rather
        // than an import error.
        if(stream == null) throw new FileNotFoundException("Couldn't find file for building VntiFeaturesMap: "+fileName);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(stream)))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                if(!line.startsWith("%")){
                    int space = line.indexOf(" ");
                    // Any line without a space, including an empty line, aborts the whole load,
                    // leaves the cache null and lets the next call retry.
                    if(space == -1) throw new DocumentImportException("Incorrectly formatted VectorNtiFeatureTypes.txt... missing a space on line: "+line);
                    int key = parseInteger(line.substring(0, space));
                    String value = line.substring(space + 1);
                    vntiFeaturesMap.put(key,value);
                }
            }
        }
        // Published only after the whole resource is read, so callers never see a partly filled
        // map.
        featureTypes = vntiFeaturesMap;
        return featureTypes;
    }

    public static SequenceAnnotationInterval createInterval(int min, int max, boolean strand, int sequenceLength) throws DocumentImportException {
        // A reversed pair is treated as wrapping past the end of the sequence: min 95, max 5,
        // length 100 becomes the interval 95..105.
        if(max < min) max += sequenceLength;
        // After the wrap adjustment this fires only when the length does not close the gap, e.g.
        // min 10, max 5, length 3 gives max 8 and 10 > 9.
        if(min > max + 1){
            throw  new DocumentImportException("Interval's min value ("+min+") exceeds its max value ("+max+")");
        }
        // A true strand flag means the reverse strand, so the interval runs right to left.
        SequenceAnnotationInterval.Direction dir = strand ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        return new SequenceAnnotationInterval(min, max, dir);

    }

    public static AnnotatedPluginDocument createSequenceAnnotatedDocument(SequenceDocument sequenceDocument, Date lastModified,
                                                                          List<SequenceAnnotation> annotations, List<DocumentNote> notes, Map<DocumentField, String> otherFields) throws DocumentImportException {
        // The residue check runs before anything else, so a sequence with invalid characters is
        // rejected without touching its annotations.
        String problem  = SequenceUtilities.containsInvalidResidues(sequenceDocument, true, true);
        if(problem != null){
            throw new DocumentImportException(problem);
        }
        // The cast requires an editable sequence only when there are annotations to set; an empty
        // list leaves the document's existing annotations as they are.
        if(annotations.size() > 0){
            ((EditableSequenceDocument)sequenceDocument).setAnnotations(annotations);
        }
        return createAnnotatedDocument(sequenceDocument, lastModified, notes, otherFields);
    }

    public static AnnotatedPluginDocument createAnnotatedDocument(PluginDocument document, Date lastModified, List<DocumentNote> notes, Map<DocumentField, String> otherFields) {
        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(document);
        NoteUtilities.addNotesToDocument(apd, notes);
        // Applied before the modified date, so a non-null lastModified overrides any modified-date
        // entry in otherFields.
        for(Map.Entry<DocumentField, String> field : otherFields.entrySet() ){
            apd.setFieldValue(field.getKey(), field.getValue());
        }
        if(lastModified != null){
            apd.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, lastModified);
        }
        return apd;
    }

    /**
     * Returns false as soon as end of file is hit before numLines lines are read; zero or negative
     * counts read nothing and return true.
     */
    public static boolean skipLines(BufferedReader reader, int numLines) throws IOException {
        for(int i = 0; i < numLines; i++){
            String line = reader.readLine();
            if(line == null){
                return false;
            }
        }
        return true;
    }

    /**
     * Null is an error, an empty string means no time stamp and yields null, and anything else
     * must be a decimal long.
     */
    public static Date parseDate(String time) throws DocumentImportException {
        if (time == null)
        {
            throw new DocumentImportException("No date");

        }else if (time.equals("")) {
            return null;

        }else {
            
            try {
                return VectorNtiUtilities.fromVectorNtiTime(Long.parseLong(time));
            }
            catch (NumberFormatException e) {
                throw new DocumentImportException("Invalid date in molecule: " + time);
            }
        }
    }

    public static SequenceAnnotation createAnnotation(String name, String type, String description) {
        // A null type is first replaced by the name, and names starting with "att" always take the
        // name as their type.
        if(type == null) type = name;
        if(name != null && name.startsWith("att")) type = name;
        // An empty name falls back to the description, then the type; with name "", type null and
        // description "", type becomes "" and then both become "misc_feature".
        if(name == null || name.equals("")) {
            if(description != null && !description.equals("")){
                name = description;
            }else if(type != null && !type.equals("")){
                name = type;
            }else{
                type = "misc_feature";
                name = type;
            }
        }

        SequenceAnnotation annotation = new SequenceAnnotation(name,type);
        // Even an empty description is stored as a qualifier, since only null is skipped.
        if(description != null){
           annotation.addQualifier("Description",description);
        }
        return annotation;
    }

    /**
     * Each row of the text is read as a name=value pair: a leading slash is dropped, underscores
     * become spaces, surrounding quotes are removed and | becomes a newline, so /gene_name="a|b"
     * gives "gene name" → "a\nb". Rows without = are ignored and a repeated name keeps its last
     * value.
     */
    public static Map<String,String> parseQualifiers(String troublesome) throws DocumentImportException, IOException {
        if(troublesome == null) {
            return Collections.emptyMap();
        }
        Map<String,String> qualifiers = new HashMap<String,String>();
        VectorNtiRecord reader = new VectorNtiRecord(new BufferedReader(new StringReader(troublesome)));
        for(int i = 0; i < reader.getRowCount(); i++ ){
            String line = reader.getRow(i);
            int indexEqual = line.indexOf("=");
            if(indexEqual != -1){
                String name = line.substring(0, indexEqual);
                if(name.startsWith("/")) name = name.substring(1);
                name = name.replace("_", " ");
                String value = line.substring(indexEqual + 1);
                if(value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() -1);
                qualifiers.put(name, value.replace("|", "\n"));
            }
        }
        return qualifiers;
    }

    /**
     * Only a value that starts with a backslash and contains a colon is cut, keeping the text
     * after the first colon: "\x:val" becomes "val".
     */
    public static String stripBackslashPrefix(String value) {
        int indexcolon = value.indexOf(":");
        if(indexcolon != -1 && value.startsWith("\\")) {
            value = value.substring(indexcolon + 1);
        }
        return value;
    }

    /**
     * The search resumes one past each hit, so overlapping matches count: indexOfNth("a,b,c", ",",
     * 2) is 3, and indexOfNth("aaa", "aa", 2) is 1. It returns -1 when there are fewer than n
     * matches.
     */
    public static int indexOfNth(String s, String find, int n){
        if(n < 1) throw new IllegalArgumentException("n must be >= 1");
        int index = s.indexOf(find);
        if(n == 1) return index;
        for(int i = 1; i < n; i++){
            if(index == -1){
                return -1;
            }else{
                index = s.indexOf(find, index + 1);
            }
        }
        return index;
    }

    public static WritableDatabaseService createChildFolder(WritableDatabaseService folder, String name ) throws DocumentImportException {
        try {
            return folder.createChildFolder(name);
        } catch (DatabaseServiceException e1) {
            // The message names both the parent folder and the requested name, and the original
            // exception is kept as the cause.
            throw new DocumentImportException("Could not create subfolder of "+folder.getName()+" called "+name+": "+e1.getMessage(),e1);
        }
    }

    public static AnnotatedPluginDocument createEnzymeSetDocument(Set<RestrictionEnzyme> itemSet, String toolTipText) {
        EnzymeSetDocument enzymeSetDocument = new EnzymeSetDocument(itemSet, toolTipText);
        // Enzyme sets get no modified date, notes or extra fields.
        AnnotatedPluginDocument apd = createAnnotatedDocument(enzymeSetDocument, null, Collections.<DocumentNote>emptyList(), Collections.<DocumentField, String>emptyMap());
        return apd;
    }

    public static boolean firstIntegerLineEquals(File file, int toCompare) throws IOException, DocumentImportException {
        BufferedReader reader = new ImportBufferedReader(new FileReader(file));
        String line = reader.readLine();
        // Non-integer lines are skipped until the first integer line or end of file; with no
        // integer line the result is false.
        while(!VectorNtiUtilities.isInteger(line)){
            if(line == null){
                break;
            }
            line = reader.readLine();
        }
        if(line == null){
            return false;
        }
        return parseInteger(line) == toCompare;
    }


    private static int secondsPerDay = 24 * 60 * 60;
    /**
     * With 86,400 seconds per day, a month is 2,764,800 seconds and a year is 35,942,400.
     */
    private static int secondsPerMonth = 32 * secondsPerDay;
    private static int secondsPerYear = 13 * secondsPerMonth;
    /**
     * An offset of one day plus one month, 2,851,200 seconds, is removed before splitting a stamp
     * into years, months and days.
     */
    private static int epochOffset = secondsPerDay + secondsPerMonth;

    /**
     * Converts a Vector NTI time stamp. Non-negative values count seconds from 1995 using 32-day months
     * and 13-month years; negative values count minutes back from 1 January 1995 22:15.
     */
    public static Date fromVectorNtiTime(long time){
        boolean before1995 = time < 0;
        // Example: -90 adds 90 minutes to the base, giving 1 January 1995 23:45.
        if(before1995){
            Calendar calendar = new GregorianCalendar(1995, 0, 01, 22, 15, 00);
            calendar.add(GregorianCalendar.MINUTE, ((int)time) * -1);
            return calendar.getTime();
        }
        // Example: a stamp of 2,851,200 + 35,942,400 + 86,400 + 3,600 leaves 1 year, 0 months, 1
        // day and 3,600 seconds, giving 2 January 1996 01:00 local time.
        time = time - epochOffset;
        int years = (int)(time / secondsPerYear);
        long timeRemainingAfterYears = time - years * secondsPerYear;
        int months = (int)(timeRemainingAfterYears / secondsPerMonth);
        long timeRemainingAfterMonths = timeRemainingAfterYears -  months * secondsPerMonth;
        int days = (int)(timeRemainingAfterMonths / secondsPerDay);
        long timeRemainingAfterDays = timeRemainingAfterMonths - days * secondsPerDay;
        long millis = timeRemainingAfterDays * 1000;

        // The month count is used directly as the zero-based calendar month, and the day count
        // gets one added because days of the month start at 1.
        Calendar calendar = new GregorianCalendar(1995 + years, months, days + 1);
        return new Date(calendar.getTimeInMillis() + millis);
    }

    public static void skipObject(BufferedReader reader, int levelToEndAt) throws DocumentImportException, IOException {
        skipObjectBlock(reader, levelToEndAt, true);
    }

    /**
     * The level starts at levelToEndAt, goes up for each record whose first row is "obj" and down
     * for each "end", and the loop stops at zero. With levelToEndAt 1, the records obj, end, end
     * give levels 2, 1, 0. Any other record aborts with an import error.
     */
    public static void skipObjectBlock(BufferedReader reader, int levelToEndAt, boolean generateMarks) throws DocumentImportException, IOException {
        int level = levelToEndAt;
        do {
            if(generateMarks){
                // Marking before each record means a reset() after return goes back to the start
                // of the last record read, if it was within 999 characters.
                reader.mark(999);
            }
            String firstRow = new VectorNtiRecord(reader).getRow(0);
            if("obj".equals(firstRow)) level++;
            else if("end".equals(firstRow)) level--;
            else{
                throw new DocumentImportException("Object is not closed");
            }
        }while (level != 0);
    }

    public static DocumentNote createOneFieldNote(String field, String message) throws DocumentImportException {
        try {
            return NoteUtilities.getOneFieldNote(field, message);
        } catch (DocumentOperationException e1) {
            // Wraps the note-building failure in an import error, keeping its message and cause.
            throw new DocumentImportException(e1.getMessage(),e1);
        }
    }


}
