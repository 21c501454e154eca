package com.nordedex.geneious.common.talkback.shared;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class TalkbackIncident {
    private static final Logger logger = Logger.getLogger(TalkbackIncident.class.getName());

    /**
     * After forFields the values are typed objects; after fromRequestString they are Strings.
     */
    private final Map<Field, Object> fields;
    private static final Random random = new Random();
    /**
     * SimpleDateFormat is not thread-safe, so each use below locks on this instance.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    public static final int MAXIMUM_REQUEST_STRING_LENGTH = 200000;

    public static final List<Field> DEFAULT_FIELDS_TO_HIDE_FROM_BODY = Collections.emptyList();

    private TalkbackIncident(Map<Field, Object> fields) {
        this.fields = fields;
    }

    /**
     * Checks run in order: every value is non-null and of the right Java type, an INCIDENT_TYPE is
     * present, every field the type requires is present, and no field falls outside the type's
     * lists. Only when checkForLengthLimit is set are each value's length and the whole request
     * string's length checked. Without the flag, over-long values are accepted and only cut later
     * by toRequestString.
     */
    public static TalkbackIncident forFields(Map<Field, Object> fields, boolean checkForLengthLimit)
            throws IllegalArgumentException
    {
        for (Field field : fields.keySet()) {
            Object value = fields.get(field);
            if (value == null) {
                throw new IllegalArgumentException("null value for field: " + field);
            }
            if (!field.isValueAcceptableType(value)) {
                throw new IllegalArgumentException("Illegal type for field " + field.identifier() + ": expected " +
                        field.type() + ", got " + value.getClass());
            }
        }
        // The cast cannot fail, because a present value has already passed the IncidentType check
        // above.
        IncidentType type = (IncidentType)fields.get(Field.INCIDENT_TYPE);
        if (type == null) {
            throw new IllegalArgumentException("No incident type specified");
        }
        for (Field requiredField : type.requiredFields()) {
            if (!fields.containsKey(requiredField)) {
                throw new IllegalArgumentException("Required field " + requiredField +
                        " is missing for incident type " + type);
            }
        }
        // A set is used because requiredAndOptionalFields can hold duplicates and is searched once
        // for each field.
        Set<Field> typeFields = new HashSet<Field>(type.requiredAndOptionalFields());
        for (Field field : fields.keySet()) {
            if (!typeFields.contains(field)) {
                throw new IllegalArgumentException("Field " + field + " is not expected for incident type " + type);
            }
        }
        for (Field field : fields.keySet()) {
            Object value = fields.get(field);
            int valueLength = value.toString().length();
            if (valueLength > field.maxLength() && checkForLengthLimit) {
                throw new IllegalArgumentException("Field " + field + " too long: " + valueLength);
            }
        }
        TalkbackIncident incident = new TalkbackIncident(fields);
        if (checkForLengthLimit) {
            // The encoded form is measured, since URL encoding can make the text much longer than
            // its values' character counts.
            String requestString = incident.toRequestString();
            if (requestString.length() > MAXIMUM_REQUEST_STRING_LENGTH) {
                throw new IllegalArgumentException("Request string too long: " + requestString.length());
            }
        }
        return incident;
    }

    // Convenience methods
    public void setUserMessage(String userMessage) {
        // Only setField's type check applies here; the incident type's field lists and the length
        // limits are not checked.
        setField(Field.USER_MESSAGE, userMessage);
    }

    public void setSubmitterName(String name) {
        setField(Field.SUBMITTER_NAME, name);
    }

    public void setSubmitterEmail(String submitterEmail) {
        setField(Field.SUBMITTER_EMAIL, submitterEmail);
    }

    /**
     * TalkbackIncidents are equal if the string forms of their field values are equal.
     */
    @Override
    public boolean equals(Object other) {
        // Because the comparison uses string forms, an incident built with typed values and one
        // parsed from text are equal when every value's text matches, for example Long 5 and
        // String "5".
        if(!(other instanceof TalkbackIncident)) {
            return false;
        }
        return getFields().equals(((TalkbackIncident) other).getFields());
    }

    @Override
    public int hashCode() {
        return getFields().hashCode();
    }

    public final IncidentType getType() {
        // forFields stores an IncidentType, while fromRequestString stores its text. The text is
        // matched by constant name, so "EXCEPTION" resolves, but "exception" or a missing value
        // gives UNSPECIFIED.
        Object value = fields.get(Field.INCIDENT_TYPE);
        if(value instanceof IncidentType) {
            return (IncidentType)value;
        } else if(value instanceof String) {
            try {
                return IncidentType.valueOf((String)value);
            } catch(IllegalArgumentException e) {
                // unknown type name
                return IncidentType.UNSPECIFIED;
            }
        } else {
            return IncidentType.UNSPECIFIED;
        }
    }

    private void setField(Field field, Object value) throws IllegalArgumentException {
        if (field.isValueAcceptableType(value)) {

            fields.put(field, value);

        } else {

            throw new IllegalArgumentException("Illegal type for field " + field.identifier() + ": expected " +
                    field.type() + ", got " + value.getClass());
        }
    }

    /**
     * Returns a fresh map of string forms, so buildReport and getHash can remove entries without
     * changing the incident.
     */
    public Map<Field, String> getFields() {
        Map<Field, String> retValue = new HashMap<Field, String>();
        for(Map.Entry<Field, Object> entry : fields.entrySet()) {
            retValue.put(entry.getKey(), entry.getValue().toString());
        }
        return retValue;
    }

    /**
     * Form encoding turns '&' and '=' inside values into %26 and %3D, which keeps the splitting in
     * fromRequestString unambiguous. Spaces become '+'.
     */
    private static String urlEncode(String toEncode) {
        try {
            return URLEncoder.encode(toEncode, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            // impossible
            throw new RuntimeException("Unsupported encoding: " + e.getMessage());
        }
    }

    private static String urlDecode(String toDecode) {
        try {
            return URLDecoder.decode(toDecode, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            // impossible
            throw new RuntimeException("Unsupported encoding: " + e.getMessage());
        }
    }

    public static TalkbackIncident fromRequestString(String requestString) throws IllegalArgumentException {
       return fromRequestString(requestString, DeobfuscatorGetter.DEFAULT);
    }

    public static TalkbackIncident fromRequestString(String requestString, DeobfuscatorGetter deobfuscatorGetter)
            throws IllegalArgumentException
    {
        Map<Field, Object> fields = new HashMap<Field, Object>();
        // split takes a regex, so the separator is quoted. An empty input yields one empty entry,
        // which then fails the '=' check below.
        String[] fieldEntries = requestString.split(Pattern.quote("&"));
        for (String fieldEntry : fieldEntries) {
            int equalsPosition = fieldEntry.indexOf('=');
            if (equalsPosition < 0) {
                throw new IllegalArgumentException("Key-value mapping expected, but no '=' found: " + fieldEntry);
            }
            String encodedKey = fieldEntry.substring(0, equalsPosition);
            Field field = Field.forIdentifier(urlDecode(encodedKey));
            String encodedValue = fieldEntry.substring(equalsPosition + 1);
            // Encoded values never contain a raw '=', so one here means the entry is malformed.
            if (encodedValue.contains("=")) {
                throw new IllegalArgumentException("Illegal field read: " + fieldEntry);
            }
            String decodedValue = urlDecode(encodedValue);
            // Over-long values are cut to the field's limit rather than rejected. A repeated key
            // keeps its last value.
            if (decodedValue.length() > field.maxLength()) {
                decodedValue = decodedValue.substring(0, field.maxLength());
            }
            fields.put(field, decodedValue);
        }
        // Only the base required fields are checked here. Type-specific requirements and value
        // types are not, since every value is a String.
        for (Field requiredField : Field.getRequiredFields()) {
            if (!fields.containsKey(requiredField)) {
                throw new IllegalArgumentException("Required field missing: " + requiredField.identifier());
            }
        }

        // Both names are present because the loop above demanded them. Only STACKTRACE and
        // ALL_STACKTRACES are rewritten, and only when they are present.
        StackTraceDeobfuscator deobfuscator = deobfuscatorGetter.getDeobfuscator((String) fields.get(Field.APPLICATION_NAME),
                (String) fields.get(Field.APPLICATION_VERSION));
        List<Field> fieldsToDeobfuscate = Arrays.asList(Field.STACKTRACE, Field.ALL_STACKTRACES);
        for (Field field : fieldsToDeobfuscate) {
            String stackTrace = (String) fields.get(field);
            if (stackTrace != null) {
                fields.put(field, deobfuscator.deobfuscate(stackTrace));
            }
        }
        return new TalkbackIncident(fields);
    }

    public String toRequestString() {
        StringBuilder sb = new StringBuilder();
        // Fields are written in declaration order, so the output does not depend on map order,
        // e.g. "incidentType=HANG&isTest=false&...". Each value is cut to maxLength before
        // encoding, so its encoded text can still be longer than that.
        for (Field field : Field.values()) {
            if (fields.containsKey(field)) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(urlEncode(field.identifier()));

                Object objectValue = fields.get(field);
                if(objectValue == null) {
                    throw new IllegalStateException("null value for " + field +
                            " in incident type " + getType());
                }
                String value = objectValue.toString();
                if (value.length() > field.maxLength()) {
                    value = value.substring(0, field.maxLength());
                }
                String encodedValue = urlEncode(value);
                sb.append("=").append(encodedValue);
            }
        }
        return sb.toString();
    }

    public boolean isFirstIncidentSinceGeneiousStarted() {
        // Compares the string form, so an Integer 1 and a parsed "1" both count.
        return "1".equals(fields.get(Field.INCIDENT_SEQUENCE_NUMBER).toString());
    }

    public boolean isTest() {
        // Boolean.valueOf returns true only for "true" in any letter case; anything else reads as
        // false.
        return Boolean.valueOf(fields.get(Field.IS_TEST).toString());
    }

    private String formatFieldsForBody(Map<Field, String> fieldSet) {
        StringBuffer sb = new StringBuffer();
        // A multi-line value gets a newline before its key and another before the value. So "a\nb"
        // under stacktrace becomes "\nstacktrace: \na\nb\n", while "false" under isTest becomes
        // "isTest: false\n".
        for (Field field : Field.values()) {
            if (fieldSet.containsKey(field)) {
                String value = fieldSet.get(field);
                // Multi-line values start on their own line
                String maybeNewline = value.contains("\n") ? "\n" : "";
                sb.append(maybeNewline).append(field.identifier()).append(": ");
                sb.append(maybeNewline).append(value);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public MessageWithSubject toReport(TalkbackResult result) {
        return buildReport(Collections.<Field>emptyList(), result);
    }

    public MessageWithSubject toReportWithFieldsHiddenFromBody(List<Field> fieldsToHideFromBody) {
        return buildReport(fieldsToHideFromBody, null);
    }

    /**
     * Builds the subject from the application, build and type fields, then builds the body from
     * the subject, a truncation warning and the remaining fields. Each field used in the subject
     * is removed from the working copy so the body does not repeat it.
     */
    MessageWithSubject buildReport(List<Field> fieldsToHideFromBody, TalkbackResult result) {
        Map<Field, String> fields = getFields();

        List<Field> fieldsWithMaximumLengthValues = new LinkedList<Field>();
        for (Field field : fields.keySet()) {
            // A value exactly at maxLength counts as probably truncated, since both the parser and
            // toRequestString cut values to exactly that length.
            if (fields.get(field).length() == field.maxLength()) {
                fieldsWithMaximumLengthValues.add(field);
            }
        }

        StringBuffer titleBuffer = new StringBuffer();
        Field[] exceptionFields = {
                Field.EXCEPTION_CLASS,
                Field.EXCEPTION_DECLARING_CLASS,
                Field.EXCEPTION_LINE_NUMBER,
                Field.EXCEPTION_FILENAME,
                Field.EXCEPTION_METHOD_NAME
        };
        // The exception location fields appear in neither the subject nor the body.
        for (Field exceptionField : exceptionFields) {
            fields.remove(exceptionField);
        }
        try {
            // Example: isTest "true", name "App", version "5.0" and runningFromDistribution
            // "false" start the subject with "TEST: App 5.0-dev". If runningFromDistribution is
            // missing, no suffix is added.
            boolean isTest = Boolean.valueOf(fields.remove(Field.IS_TEST));
            if (isTest) {
                titleBuffer.append("TEST: ");
            }
            titleBuffer.append(fields.remove(Field.APPLICATION_NAME));
            titleBuffer.append(" ").append(fields.remove(Field.APPLICATION_VERSION));
            String runningFromDistributionString = fields.remove(Field.RUNNING_FROM_DISTRIBUTION);
            if (runningFromDistributionString != null) {
                boolean runningFromDistribution = Boolean.valueOf(runningFromDistributionString);
                if (!runningFromDistribution) {
                    titleBuffer.append("-dev");
                }
            }

            if(result != null) {
                titleBuffer.append(" (group ").append(result.getGroupId()).append(")");
                titleBuffer.append(" #").append(result.getIncidentId());
            }
            
            if (!fieldsWithMaximumLengthValues.isEmpty()) {
                titleBuffer.append(" [EXCESSIVE VALUE LENGTH] ");
            }

            titleBuffer.append(" (").append( fields.remove(Field.APPLICATION_PLATFORM));
            String javaVersion = fields.remove(Field.JAVA_VERSION);
            if (javaVersion != null) {
                titleBuffer.append(", Java ").append(javaVersion);
            }
            titleBuffer.append("):");
            // The map copy holds text, so an IncidentType's constant name parses back to the
            // constant, and anything else becomes UNSPECIFIED.
            IncidentType type = IncidentType.fromString(fields.remove(Field.INCIDENT_TYPE));
            titleBuffer.append(" ").append(type.getDescription());

            // DateFormat.format accepts a Number as epoch milliseconds. A missing or non-numeric
            // datetime throws here, which leaves the subject without its date and final newline.
            long datetime = Long.valueOf(fields.remove(Field.INCIDENT_DATETIME));
            synchronized(dateFormat) {
                titleBuffer.append(" occurred ").append(dateFormat.format(datetime));
            }
            titleBuffer.append("\n");

        } catch(Exception e) {
            // the title stays incomplete if some fields are missing or malformed
        }
        // Fields are hidden only after the subject is built, so a hidden field already used in the
        // subject still shows there.
        for (Field fieldToHide : fieldsToHideFromBody) {
            fields.remove(fieldToHide);
        }

        StringBuffer body = new StringBuffer(titleBuffer).append("\n");

        if (!fieldsWithMaximumLengthValues.isEmpty()) {
            body.append("WARNING: some fields have maximum length - should be increased! " +
                    "These fields were probably truncated:\n");
            for (Field field : fieldsWithMaximumLengthValues) {
                body.append("- ").append(field.name()).append(" (max length ").append(field.maxLength()).append(")\n");
            }
            body.append("\n");
        }

        body.append(formatFieldsForBody(fields));
        return new MessageWithSubject(titleBuffer.toString(), body.toString());
    }

    /**
     * Joins the TEST marker, the exception declaring class, the line number, the incident type and
     * the application name with ':'. If the hash has 10 or fewer characters, or lacks both
     * location fields and is not an OutOfMemoryError, a timestamp and a random number are appended
     * so it is almost never shared. Any room left up to 250 characters is then filled from the
     * last log entry.
     */
    public String getHash() {
        final int HASH_MAX_LENGTH = 250;
        Map<Field, String> fields = getFields();
        Field[] hashingFields = {
                Field.EXCEPTION_DECLARING_CLASS,
                Field.EXCEPTION_LINE_NUMBER,
                Field.INCIDENT_TYPE,
                Field.APPLICATION_NAME
        };

        List<String> hashingValues = new LinkedList<String>();
        int expectedHashLength = 0;

        if(Boolean.valueOf(fields.get(Field.IS_TEST))) {
            hashingValues.add("TEST");
            expectedHashLength += "TEST".length() + 1;
        }

        for (Field field : hashingFields) {
            String value = fields.get(field);
            // A value whose text is "null" counts as absent and adds nothing to the key.
            if (value != null && !value.equals("null")) {
                expectedHashLength += value.length() + 1; // Also need to consider the ':' separator
                hashingValues.add(value);
            }
        }

        StringBuffer hashBuffer = new StringBuffer();
        for (String value : hashingValues) {
            if (expectedHashLength > HASH_MAX_LENGTH) {
                // The divisor is the four hashing fields, not the number of values present. For
                // example, a 300-character declaring class and a 10-character type push the total
                // over 250, so the class is cut to 62 characters and the type stays at 10.
                int maximumValueLength = HASH_MAX_LENGTH / hashingFields.length;
                if (value.length() > maximumValueLength) {
                    value = value.substring(0, maximumValueLength);
                }
            }
            if (hashBuffer.length() > 0) {
                hashBuffer.append(":");
            }
            hashBuffer.append(value);
        }

        boolean hasLineNumberAndClass = fields.containsKey(Field.EXCEPTION_DECLARING_CLASS) &&
                fields.containsKey(Field.EXCEPTION_LINE_NUMBER);
        // This matches when the string form of EXCEPTION_CLASS equals the fully qualified name of
        // OutOfMemoryError.
        boolean isOutOfMemoryError = fields.containsKey(Field.EXCEPTION_CLASS) &&
                fields.get(Field.EXCEPTION_CLASS).equals(OutOfMemoryError.class.getName());
        boolean enoughUniqueBitsInHash = hashBuffer.length() > 10 && (hasLineNumberAndClass || isOutOfMemoryError);

        if (!enoughUniqueBitsInHash) {
            synchronized(dateFormat) {
                hashBuffer.append("GENERATED_").append(dateFormat.format(new Date())).
                    append("_").append(Integer.toString(random.nextInt()));
            }
        }

        if (fields.containsKey(Field.LAST_LOG_ENTRY)) {
            String lastLogEntry = fields.get(Field.LAST_LOG_ENTRY);
            // The log entry fills only the room left below 250 characters.
            int remainingLength = HASH_MAX_LENGTH - hashBuffer.length();
            if (lastLogEntry.length() > remainingLength) {
                lastLogEntry = lastLogEntry.substring(0, remainingLength);
            }
            hashBuffer.append(lastLogEntry);
        }
        return hashBuffer.toString();
    }

    public String getStackAnalysis() {
        return (String)fields.get(Field.STACK_ANALYSIS);
    }

    public String getEmailAddressToSendReportTo() {
        String toReturn = (String)fields.get(Field.EMAIL_TO_SEND_REPORT_TO);
        // An empty address is returned as null, the same as an absent one.
        if(toReturn != null && toReturn.length() == 0) {
            toReturn = null;
        }
        return toReturn;
    }
}
