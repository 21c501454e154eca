/*
 * Classifies incidents and lists which Fields each kind must and may carry. Each list is the base
 * list from Field followed by the kind's own extras. TalkbackIncident.forFields checks a map
 * against these lists, getType and fromString map stored names back to constants, and reports show
 * the description in their subject line.
 */
package com.nordedex.geneious.common.talkback.shared;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public enum IncidentType {
    SEVERE_LOG("severeLog", "Severe log event",
            new Field[]{ Field.LAST_LOG_ENTRY, Field.LOG_HISTORY } ),
    USER_REPORT("userReport", "User bug report",
            new Field[]{ Field.USER_MESSAGE } ),
    EXCEPTION("exception", "Exception",  new Field[]{
            Field.EXCEPTION_CLASS, Field.STACKTRACE, Field.ALL_STACKTRACES, Field.SYSTEM_PROPERTIES }, new Field[]{
            Field.THREAD, Field.EXCEPTION_MESSAGE, Field.STACK_ANALYSIS, Field.EMAIL_TO_SEND_REPORT_TO,
            Field.EXCEPTION_LINE_NUMBER, Field.EXCEPTION_DECLARING_CLASS, Field.EXCEPTION_FILENAME,
            Field.EXCEPTION_METHOD_NAME } ),
    HANG("hang", "Hang", new Field[]{
            Field.ALL_STACKTRACES,
    }, new Field[]{
            Field.STACK_ANALYSIS, Field.EMAIL_TO_SEND_REPORT_TO, Field.SYSTEM_PROPERTIES,
            Field.EXCEPTION_LINE_NUMBER, Field.EXCEPTION_DECLARING_CLASS, Field.EXCEPTION_FILENAME,
            Field.EXCEPTION_METHOD_NAME } ),
    /**
     * This constant has no table name, so getShortName and getTableName return null for it. It is
     * also the fallback for any name that matches no constant.
     */
    UNSPECIFIED(null, "Unspecified type of incident",
            new Field[0]);

    private final String tableName;
    private final String description;
    private final List<Field> requiredFields;
    private final List<Field> optionalFields;

    /**
     * Matches the constant name, such as "HANG", not the table name "hang". Any failure, including
     * a null name, yields UNSPECIFIED instead of an exception.
     */
    static IncidentType fromString(String typeName) {
        try {
            return IncidentType.valueOf(typeName);
        } catch(Exception e) {
            return IncidentType.UNSPECIFIED;
        }
    }

    IncidentType(String tableName, String description, Field[] requiredFields) {
        this(tableName, description, requiredFields, new Field[0]);
    }

    IncidentType(String tableName, String description, Field[] requiredFields, Field[] optionalFields) {
        this.tableName = tableName;
        this.description = description;

        // Copying into a new list means appending the extras never writes through to Field's
        // shared arrays. For EXCEPTION this gives 7 + 4 = 11 required fields and 6 + 8 = 14
        // optional fields.
        this.requiredFields = new LinkedList<Field>(Field.getRequiredFields());
        this.requiredFields.addAll(Arrays.asList(requiredFields));

        this.optionalFields = new LinkedList<Field>(Field.getOptionalFields());
        this.optionalFields.addAll(Arrays.asList(optionalFields));
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the short name for this incident type, the same as its table name.
     */
    public String getShortName() {
        return tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<Field> requiredFields() {
        return Collections.unmodifiableList(requiredFields);
    }

    public List<Field> optionalFields() {
        return Collections.unmodifiableList(optionalFields);
    }

    /**
     * Builds a fresh list on each call, with required fields first. Duplicates are kept, so
     * USER_REPORT lists USER_MESSAGE twice: once as a base optional field and once as its own
     * required field.
     */
    public List<Field> requiredAndOptionalFields() {
        List<Field> all = new LinkedList<Field>(requiredFields());
        all.addAll(optionalFields());
        return Collections.unmodifiableList(all);
    }
}
