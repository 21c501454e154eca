/*
 * Holds one incident report as a map from Field to value and converts it to and from other forms.
 * fromException and createHangIncident build type-specific fields and pass them through create,
 * which adds defaults, lets non-null supplied values override them and checks each value's Java
 * type against its Field. parse rebuilds an incident from the ampersand-separated, URL-encoded
 * form that toQueryString writes, keeping every value as a String. toMessage turns the fields into
 * a subject line and a body for display, and a static counter numbers incidents across all
 * instances.
 */
package com.nordedex.geneious.common.talkback;

import com.nordedex.geneious.common.Program;
import com.nordedex.utilities.HangWatcher;
import com.nordedex.utilities.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Formatter;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

public class TalkbackIncident {

    private static final Logger LOGGER = Logger.getLogger(TalkbackIncident.class.getName());
    private final Map fields;
    private static final Random RANDOM = new Random();
    /**
     * Used by toMessage to print the incident time, in the default time zone.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    private TalkbackIncident(Map fields) {
        this.fields = fields;
    }

    /**
     * Builds the final map in three steps: common defaults, then the caller's non-null values on
     * top, then a type check of every entry. The caller's map is read but not kept.
     */
    private static TalkbackIncident create(Map fields) throws IllegalArgumentException {
        final long now = System.currentTimeMillis();

        // A missing type is only logged; the UNSPECIFIED default put below stays in place.
        if(!fields.containsKey(Field.INCIDENT_TYPE)) {
            LOGGER.warning("Unspecified incident type ");
        }

        Map fieldsMap = new HashMap();

        // Defaults go in first so that the caller's entries, copied in the loop below, replace
        // them; for example, an exception incident's EXCEPTION type overwrites UNSPECIFIED.
        fieldsMap.put(Field.INCIDENT_TYPE, IncidentType.UNSPECIFIED);

        fieldsMap.put(Field.IS_TEST, false);

        fieldsMap.put(Field.APPLICATION_NAME, Program.getName());

        fieldsMap.put(Field.INCIDENT_DATETIME, now);

        fieldsMap.put(Field.APPLICATION_VERSION, Program.getVersion());

        // Each created incident takes the next value of the shared counter, so the first one in a
        // run gets 1.
        fieldsMap.put(Field.INCIDENT_SEQUENCE_NUMBER, sequenceNumber.incrementAndGet());
        // Left out when the program reports an empty build date, so the key is absent rather than
        // holding an empty string.
        if (!Program.getBuildDate().equals("")) {
            fieldsMap.put(Field.APPLICATION_BUILD_DATE, Program.getBuildDate());
        }
        fieldsMap.put(Field.APPLICATION_PLATFORM, Utils.getPlatform().toString());

        for(Object o : fields.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // Null values are skipped, so a throwable with no message leaves EXCEPTION_MESSAGE out
            // of the incident entirely.
            if(e.getValue() != null) {
                fieldsMap.put(e.getKey(), e.getValue());
            }
        }

        for(Field k : (Set<Field>) fieldsMap.keySet()) {
            Object value = fieldsMap.get(k);
            // isValidValue accepts the field's type or a subtype. The long from currentTimeMillis
            // boxes to Long and the int from incrementAndGet boxes to Integer, matching
            // INCIDENT_DATETIME and INCIDENT_SEQUENCE_NUMBER.
            if(!k.isValidValue(value)) {
                final String description;
                description = "Illegal type for field " +
                                k.getIdentifier() +
                                ": expected " +
                                k.getType() +
                                ", got " +
                                value.getClass();
                // One mismatched value rejects the whole incident; no partial incident is
                // returned.
                throw new IllegalArgumentException(description);
            }
        }
        return new TalkbackIncident(fieldsMap);
    }

    public static TalkbackIncident fromException(Throwable t) {
        return create(buildExceptionFields(t));
    }

    public static TalkbackIncident createHangIncident() {
        return create(buildHangFields());
    }

    /**
     * Goes through the same type check as create; a null message makes isValidValue call getClass
     * on null and throw NullPointerException.
     */
    public void setUserMessage(String userMessage) {
        setField(Field.USER_MESSAGE, userMessage);
    }



    /**
     * Compares string forms, so an incident from create (Long time, enum type) equals a parsed one
     * (String values) when every toString matches.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof TalkbackIncident)) {
            return false;
        }
        return asStringMap().equals(((TalkbackIncident)o).asStringMap());
    }

    private void setField(Field field, Object value) throws IllegalArgumentException {
        if(field.isValidValue(value)) {
            fields.put(field, value);
        }
        else {
            throw new IllegalArgumentException("Illegal type for field " + field.getIdentifier() + ": expected " +
                    field.getType() + ", got " + value.getClass());
        }
    }

    /**
     * Converts each value with toString. IS_TEST false becomes "false", INCIDENT_TYPE becomes the
     * constant name such as "HANG", and an EXCEPTION_CLASS value prints as "class " followed by
     * its name.
     */
    public Map asStringMap() {
        Map stringFields = new HashMap();
        for(Object o : fields.entrySet()) {
            Map.Entry entry = (Map.Entry)o;
            stringFields.put(entry.getKey(), entry.getValue().toString());
        }
        return stringFields;
    }
    private static AtomicInteger sequenceNumber = new AtomicInteger(0);

    private static final Formatter FORMATTER = new SimpleFormatter();

    /**
     * Captures the full printStackTrace output, including any cause chain, as one string.
     */
    private static String getStackTraceString(Throwable cause) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        cause.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Describes the throwable itself, plus the stack traces of all threads and the system
     * properties at the moment it is reported.
     */
    private static Map buildExceptionFields(Throwable cause) {
        Map fields = new HashMap();
        fields.put(Field.EXCEPTION_CLASS, cause.getClass());
        fields.put(Field.STACKTRACE, getStackTraceString(cause));
        fields.put(Field.EXCEPTION_MESSAGE, cause.getMessage());
        fields.put(Field.ALL_STACKTRACES, HangWatcher.getAllStackTraces());
        fields.put(Field.SYSTEM_PROPERTIES, System.getProperties().toString());
        fields.put(Field.INCIDENT_TYPE, IncidentType.EXCEPTION);
        // first stack trace element should have all the information we need
        StackTraceElement top = cause.getStackTrace()[0];
        // Location details come from the top stack frame. A throwable with an empty stack trace
        // fails on the [0] lookup above, and a null file name is later dropped by create.
        fields.put(Field.EXCEPTION_FILENAME, top.getFileName());
        fields.put(Field.EXCEPTION_LINE_NUMBER, top.getLineNumber());
        fields.put(Field.EXCEPTION_DECLARING_CLASS, top.getClassName());
        fields.put(Field.EXCEPTION_METHOD_NAME, top.getMethodName());
        return fields;
    }

    private static Map buildHangFields() {
        // A hang report carries only the type and every thread's stack; everything else comes from
        // create's defaults.
        String allStacks = HangWatcher.getAllStackTraces();
        Map fields = new HashMap();
        fields.put(Field.INCIDENT_TYPE, IncidentType.HANG);
        fields.put(Field.ALL_STACKTRACES, allStacks);
        return fields;
    }

    /**
     * Form-encodes in UTF-8, which every Java runtime must support, so the catch does not occur in
     * practice; a space becomes '+' and '=' becomes "%3D".
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch(UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported encoding: " + e.getMessage());
        }
    }

    /**
     * Reverses urlEncode: '+' becomes a space and "%3D" becomes '='.
     */
    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch(UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported encoding: " + e.getMessage());
        }
    }
    
    /**
     * Splits on '&' and then on the first '=' of each pair, so "isTest=true&incidentType=HANG"
     * gives IS_TEST "true" and INCIDENT_TYPE "HANG", all kept as Strings with no type check. A
     * pair without '=' makes substring throw StringIndexOutOfBoundsException, and an unknown name
     * throws from fromIdentifier.
     */
    public static TalkbackIncident parse(String s) throws IllegalArgumentException {
        Map fields = new HashMap();
        String pairs[] = s.split(Pattern.quote("&"));
        for(String pairStr : pairs) {
            int equalsPosition = pairStr.indexOf((int)'=');
            String name = urlDecode(pairStr.substring(0, equalsPosition));
            Field f = Field.fromIdentifier(name);

            String valueEncoded = pairStr.substring(equalsPosition+1);
            // A second raw '=' in a pair is rejected; an encoded value carries '=' only as "%3D".
            if(valueEncoded.contains("=")) {
                throw new IllegalArgumentException("Illegal field read: " + pairStr);
            }
            String value = urlDecode(valueEncoded);

            // Trimmed after decoding, so the limit counts decoded characters.
            if(value.length() > f.getMaxLength()) {
                value = value.substring(0, f.getMaxLength());
            }
            fields.put(f, value);
        }
        // Every field in Field.requiredFields must be present, APPLICATION_BUILD_DATE included, or
        // the whole string is rejected.
        for(Field f : Field.requiredFields) {
            if(!fields.containsKey(f)) {
                throw new IllegalArgumentException("Required field missing: " + f.getIdentifier());
            }
        }
        return new TalkbackIncident(fields);
    }

    /**
     * Walks fields in Field declaration order, so the output order is fixed whatever order the
     * HashMap keeps. Values are cut to the field's maximum length before encoding, so the encoded
     * text can be longer; for example, "a b" for USER_MESSAGE gives "userMessage=a+b".
     */
    public String toQueryString() {
        StringBuffer queryString = new StringBuffer();
        for(Field f : Field.values()) {
            if(fields.containsKey(f)) {
                String name = f.getIdentifier();
                name = urlEncode(name);
                if(queryString.length() > 0) {
                    queryString.append("&");
                }
                queryString.append(name);
                // A null value writes the name alone, with no '='.
                if(fields.get(f) != null) {
                    String value = fields.get(f).toString();
                    if(value.length() > f.getMaxLength()) {
                        value = value.substring(0, f.getMaxLength());
                    }
                    value = urlEncode(value);
                    queryString.append("=").append(value);
                }
            }
        }
        return queryString.toString();
    }

    /**
     * Expects String values, as asStringMap produces. A multi-line value gets a newline before its
     * name and another before the value, so a stacktrace of "x\ny" is written as "\nstacktrace:
     * \nx\ny\n" and starts on its own line.
     */
    private String formatFields(Map fields) {
       StringBuffer buf = new StringBuffer();
       for(Field field : Field.values()) {
           if(fields.containsKey(field)) {
               String value = (String)fields.get(field);
               String prefix = value.contains("\n") ? "\n" : "";
               buf.append(prefix).append(field.getIdentifier()).append(": ");
               buf.append(prefix).append(value);
               buf.append("\n");
           }
       }
       return buf.toString();
    }
    
    public MessageWithSubject toMessage(Field[] fieldsToIncludeInMessage) {
        // With no server result, the subject carries no incident or group number.
        return toMessage(fieldsToIncludeInMessage, null);
    }
    


    /**
     * Each field used in the subject is removed from the working copy, so it is not repeated in
     * the body; whatever remains after the exclusions is listed by formatFields.
     */
    public MessageWithSubject toMessage(Field[] fieldsToIncludeInMessage, TalkbackResult result) {
        Map fieldsMap = asStringMap();
        StringBuffer subject = new StringBuffer();

        // These exception details never appear in the body; the stacktrace string still does
        // unless it is excluded.
        Field[] ignoredFields = new Field[]{
                Field.EXCEPTION_CLASS, Field.EXCEPTION_DECLARING_CLASS,
                Field.EXCEPTION_LINE_NUMBER, Field.EXCEPTION_FILENAME, Field.EXCEPTION_METHOD_NAME,
                Field.EXCEPTION_MESSAGE};

        for(Field ignoredField : ignoredFields) {
            fieldsMap.remove(ignoredField);
        }
        // Any failure stops the subject where it got to, for example a missing time making
        // Long.valueOf(null) throw NumberFormatException. Removals already done still apply.
        try {
            // A missing flag gives Boolean.valueOf(null), which is false.
            boolean isTest = Boolean.valueOf((String) fieldsMap.remove(Field.IS_TEST));
            if (isTest) {
                subject.append("TEST: ");
            }
            subject.append((String) fieldsMap.remove(Field.APPLICATION_NAME));
            subject.append(" ").append((String) fieldsMap.remove(Field.APPLICATION_VERSION));
            subject.append(" (").append((String) fieldsMap.remove(Field.APPLICATION_PLATFORM)).append("):");
            // The stored string is the enum constant name, which IncidentType.parse reads back
            // with valueOf.
            IncidentType incidentType = IncidentType.parse((String)fieldsMap.remove(Field.INCIDENT_TYPE));
            if(result != null) {
                subject.append(" #").append(result.getIncidentId());
                subject.append(" (group ").append(result.getGroupId()).append(")");
            }
            subject.append(" ").append(incidentType.getDescription());
            final String time = (String)fieldsMap.remove(Field.INCIDENT_DATETIME);
            // Holds the currentTimeMillis value written by create, and DateFormat.format treats
            // the boxed Long as a millisecond count.
            long secondsSince = Long.valueOf(time);
            subject.append(" occured ").append(DATE_FORMAT.format(secondsSince));
            subject.append("\n");
        }
        catch (Exception e) {
            // keep whatever part of the subject was built so far
        }
        // The fields passed in are removed from the body, not added to it.
        Field[] excludeFromMessage = fieldsToIncludeInMessage;
        for(Field f : excludeFromMessage) {
            fieldsMap.remove(f);
        }

        // The body repeats the subject, then a blank line, then the remaining fields.
        StringBuffer body = new StringBuffer(subject).append("\n");
        body.append(formatFields(fieldsMap));
        return new MessageWithSubject(subject.toString(), body.toString());
    }
}
