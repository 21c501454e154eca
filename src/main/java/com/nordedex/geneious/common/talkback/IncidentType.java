/*
 * Lists the kinds of incident, each with a table name, a description that
 * TalkbackIncident.toMessage puts in the subject, and its own required and optional field lists.
 * Each list starts from Field's common lists and adds the type's own fields.
 */
package com.nordedex.geneious.common.talkback;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public enum IncidentType {
    
    /*
     * Requires:
     * lastLogEntry
     * logHistory
     */
    SEVERE_LOG("severeLog", "Severe log event", new Field[]{
            Field.LAST_LOG_ENTRY, Field.LOG_HISTORY
    }),
    
    /*
     * Requires:
     * userMessage
     */
    USER_REPORT("userReport", "User bug report", new Field[]{
            Field.USER_MESSAGE
    }),
    
    /*
     * Requires:
     * exceptionClass
     * stacktrace
     * exceptionLineNumber
     * exceptionDeclaringClass
     * exceptionFilename
     * exceptionMethodName
     * allStacktraces
     * systemProperties
     * 
     * Optional:
     * exceptionMessage
     */
    EXCEPTION("exception", "Exception", new Field[] {
            Field.EXCEPTION_CLASS,
            Field.STACKTRACE,
            Field.EXCEPTION_LINE_NUMBER,
            Field.EXCEPTION_DECLARING_CLASS,
            Field.EXCEPTION_FILENAME,
            Field.EXCEPTION_METHOD_NAME,
            Field.ALL_STACKTRACES,
            Field.SYSTEM_PROPERTIES
    }, new Field[] {
            Field.EXCEPTION_MESSAGE
    }),
    
    /**
     * Requires:
     * allStacktraces
     */
    HANG("hang", "Hang", new Field[] {
            Field.ALL_STACKTRACES
    }),
    
    /**
     * The default type set by TalkbackIncident.create; it adds no fields, so it needs only the
     * common ones.
     */
    UNSPECIFIED(null, "Unspecified type of incident", new Field[0]);


    /**
     * Takes the constant name, so "HANG" works but the table name "hang" does not. An unknown
     * name, or null, makes valueOf throw and falls back to UNSPECIFIED.
     */
    public static IncidentType parse(String s) {
        try {
            // the enum value must match the value of s exactly
            return IncidentType.valueOf(s);
        }
        catch (Exception e) {
            return UNSPECIFIED;
        }
    }
    
    
    /**
     * Types with no optional fields of their own get an empty extra list.
     */
    private IncidentType(String tableName, String description, Field[] fields) {
        this(tableName, description, fields, new Field[0]);
    }
    
    private IncidentType(String tableName, String description, Field[] fields, Field[] optionalFields) {
        this.tableName = tableName;
        this.description = description;

        // Copied into a new list for each constant, so adding the type's fields leaves
        // Field.requiredFields untouched. HANG ends with the seven common fields plus
        // ALL_STACKTRACES, eight in all, and EXCEPTION ends with fifteen.
        this.requiredFields = new LinkedList<Field>(Arrays.asList(Field.requiredFields));
        requiredFields.addAll(Arrays.asList(fields));
        
        this.optionalFields = new LinkedList<Field>(Arrays.asList(Field.optionalFields));
        this.optionalFields.addAll(Arrays.asList(optionalFields));
    }
    private final String tableName;
    private final String description;
    private final List requiredFields;
    private final List optionalFields;

    public String getDescription() {
        return description;
    }
}
