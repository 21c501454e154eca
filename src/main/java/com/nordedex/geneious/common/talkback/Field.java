/*
 * Each constant pairs the identifier used as a parameter name in query strings with a maximum text
 * length and the Java type a value must have. TalkbackIncident checks values with isValidValue,
 * looks names up with fromIdentifier and cuts values to getMaxLength. Declaration order sets the
 * order of fields in its query strings and formatted text.
 */
package com.nordedex.geneious.common.talkback;

/**
 * This enumeration specifies the defined fields and their acceptable types and maximum lengths. It also specifies
 * which fields are required and which are not.
 */
public enum Field {
    
    /**
     * Values are IncidentType constants, so their text form is the constant name.
     */
    INCIDENT_TYPE("incidentType", 250, IncidentType.class),

    IS_TEST("isTest", 10, Boolean.class),
    /**
     * 20 characters hold any long, which has at most 19 digits plus a sign.
     */
    INCIDENT_DATETIME("incidentDatetime", 20, Long.class),
    /**
     * A sequence number above 999999 is cut to its first six digits when written out.
     */
    INCIDENT_SEQUENCE_NUMBER("incidentSequenceNumber", 6, Integer.class),

    APPLICATION_NAME("applicationName", 250, String.class),
    APPLICATION_VERSION("applicationVersion", 50, String.class),
    APPLICATION_PLATFORM("applicationPlatform", 250, String.class),
    APPLICATION_BUILD_DATE("applicationBuildDate", 250, String.class),
    
    USER_MESSAGE("userMessage", 10000, String.class),
    EXCEPTION_CLASS("exceptionClass", 250, Class.class),
    STACKTRACE("stacktrace", 5000, String.class),
    EXCEPTION_LINE_NUMBER("exceptionLineNumber", 10, Integer.class),
    EXCEPTION_DECLARING_CLASS("exceptionDeclaringClass", 250, String.class),
    EXCEPTION_FILENAME("exceptionFilename", 250, String.class),
    EXCEPTION_MESSAGE("exceptionMessage", 250, String.class),
    EXCEPTION_METHOD_NAME("exceptionMethodName", 250, String.class),
    ALL_STACKTRACES("allStacktraces", 50000, String.class),
    SYSTEM_PROPERTIES("systemProperties", 25000, String.class),
    LAST_LOG_ENTRY("lastLogEntry", 2000, String.class),
    LOG_HISTORY("logHistory", 10000, String.class);
    
    /**
     * The fields that are required in every incident.
     */
    public static Field[] requiredFields = new Field[]{
            INCIDENT_TYPE, INCIDENT_DATETIME, INCIDENT_SEQUENCE_NUMBER,
            APPLICATION_NAME, APPLICATION_VERSION, APPLICATION_PLATFORM, APPLICATION_BUILD_DATE
    };

    /**
     * The fields that any incident may contain.
     */
    public static Field[] optionalFields = new Field[]{
            IS_TEST, USER_MESSAGE
    };
    private Field(String identifier, int maxLength, Class type) {
        this.identifier = identifier;
        this.maxLength = maxLength;
        this.type = type;
    }
    
    private String identifier;
    private int maxLength;
    private Class type;

    public String getIdentifier() {
        return identifier;
    }

    public Class getType() {
        return type;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Accepts the field's type or any subtype; a null value throws NullPointerException from
     * getClass.
     */
    public boolean isValidValue(Object value) {
        return type.isAssignableFrom(value.getClass());
    }

    /**
     * Matches the identifier exactly and case-sensitively, so "userMessage" gives USER_MESSAGE
     * while "UserMessage" or the constant name throws.
     */
    public static Field fromIdentifier(String s) {
        for (Field f : Field.values()) {
            if (f.identifier.equals(s)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Unknown: " + s);
    }

    @Override
    public String toString() {
        // Prints the identifier, not the constant name.
        return "Field[name=" + identifier + ", maxLength=" + maxLength + " type=" + type + "]";
    }
    
    
}
