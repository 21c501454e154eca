/*
 * Defines every key a talkback incident can carry, each with its wire and report name, a character
 * limit and the Java type its value must have. TalkbackIncident checks values against the type and
 * limit, cuts values to the limit when it writes and parses request strings, and walks the
 * constants in declaration order to lay out request strings and report bodies. Reordering the
 * constants therefore changes that output. The required and optional arrays are the base lists
 * that every IncidentType extends with its own fields.
 */
package com.nordedex.geneious.common.talkback.shared;

import java.util.Arrays;
import java.util.List;

public enum Field {
    INCIDENT_TYPE("incidentType", 250, IncidentType.class),
    IS_TEST("isTest", 10, Boolean.class),
    INCIDENT_DATETIME("incidentDatetime", 20, Long.class),
    INCIDENT_SEQUENCE_NUMBER("incidentSequenceNumber", 6, Integer.class),
    APPLICATION_NAME("applicationName", 250, String.class),
    APPLICATION_VERSION("applicationVersion", 50, String.class),
    APPLICATION_PLATFORM("applicationPlatform", 250, String.class),
    APPLICATION_BUILD_DATE("applicationBuildDate", 250, String.class),
    RUNNING_FROM_DISTRIBUTION("runningFromDistribution", 10, Boolean.class),

    SUBMITTER_NAME("userName", 1000, String.class),
    SUBMITTER_EMAIL("userEmail", 1000, String.class),
    USER_MESSAGE("userMessage", 10000, String.class),

    STACK_ANALYSIS("stackAnalysis", 250, String.class),
    EMAIL_TO_SEND_REPORT_TO("emailToSendReportTo", 250, String.class),

    EXCEPTION_CLASS("exceptionClass", 250, Class.class),
    THREAD("thread", 250, Thread.class),
    EXCEPTION_MESSAGE("exceptionMessage", 250, String.class),
    STACKTRACE("stacktrace", 10000, String.class),

    EXCEPTION_LINE_NUMBER("exceptionLineNumber", 10, Integer.class),
    EXCEPTION_DECLARING_CLASS("exceptionDeclaringClass", 250, String.class),
    EXCEPTION_FILENAME("exceptionFilename", 250, String.class),
    EXCEPTION_METHOD_NAME("exceptionMethodName", 250, String.class),

    ALL_STACKTRACES("allStacktraces", 75000, String.class),
    SYSTEM_PROPERTIES("systemProperties", 50000, String.class),
    LAST_LOG_ENTRY("lastLogEntry", 2000, String.class),
    LOG_HISTORY("logHistory", 10000, String.class),
    JAVA_VERSION("javaVersion", 100, String.class);

    /**
     * Every incident type requires these fields, and fromRequestString checks exactly these,
     * whatever the incident type.
     */
    private static final Field[] REQUIRED_FIELDS = {
            INCIDENT_TYPE,
            INCIDENT_DATETIME,
            INCIDENT_SEQUENCE_NUMBER,
            APPLICATION_NAME,
            APPLICATION_VERSION,
            APPLICATION_PLATFORM,
            APPLICATION_BUILD_DATE
    };

    private static final Field[] OPTIONAL_FIELDS = {
            IS_TEST,
            USER_MESSAGE,
            RUNNING_FROM_DISTRIBUTION,
            SUBMITTER_NAME,
            SUBMITTER_EMAIL,
            JAVA_VERSION
    };

    private final String identifier;
    private final int maxLength;
    private final Class type;

    Field(String identifier, int maxLength, Class type) {
        this.identifier = identifier;
        this.maxLength = maxLength;
        this.type = type;
    }

    public String identifier() {
        return identifier;
    }

    public Class type() {
        return type;
    }

    public int maxLength() {
        return maxLength;
    }

    /**
     * Instances of the declared type or any subclass pass because the check uses isAssignableFrom.
     * The value must not be null, since getClass on null throws NullPointerException; forFields
     * rejects nulls before it calls this.
     */
    boolean isValueAcceptableType(Object value) {
        return type.isAssignableFrom(value.getClass());
    }

    /**
     * Arrays.asList gives a fixed-size view over the shared array, so IncidentType copies it into
     * its own list before appending to it.
     */
    public static List<Field> getRequiredFields() {
        return Arrays.asList(REQUIRED_FIELDS);
    }

    public static List<Field> getOptionalFields() {
        return Arrays.asList(OPTIONAL_FIELDS);
    }

    /**
     * Scans linearly by wire name, not by enum name. An unknown name throws, which makes
     * fromRequestString reject the whole request.
     */
    public static Field forIdentifier(String identifier) {
        for (Field field : values()) {
            if (field.identifier.equals(identifier)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Unknown: " + identifier);
    }

    @Override
    public String toString() {
        return "Field[name=" + identifier + ", maxLength=" + maxLength + " type=" + type + "]";
    }
}
