package com.nordedex.geneious.publicapi.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class StringUtilities {

    private StringUtilities() {
    }

    /**
     * Returns the contents of the argument String Builder as a new string.
     * Also removes the contents of <code>toStringify</code> to save memory.
     *
     * Note that it is faster to use this method than <code>StringBuilder.toString</code> and then
     * clear the StringBuilder. But only be used if the StringBuilder is longer than a few thousand characters.
     *
     * @param toStringify String builder to get string from and clear
     * @return String built by String Builder
     * @throws IllegalArgumentException if toStringify has any unused capacity (length != capacity)
     */
    public static String extract(StringBuilder toStringify) {
        // The result may share the builder's char array with no copy, so any spare capacity would
        // stay allocated for as long as the string lives. Callers must size the builder exactly,
        // as join and trimToLength do.
        if (toStringify.capacity() != toStringify.length()) {
            throw new IllegalArgumentException("should only extract from a StringBuilder that has capacity equal to its length, otherwise this method would result in excess memory usage for the resulting string");
        }

        // Builders of up to 100,000 chars always take the plain copy below. Longer ones try to
        // reuse the backing array through reflection.
        if (toStringify.length() > 100000) {
            // The flag is re-checked inside the lock so that only one thread does the field
            // lookup.
            if (!valueFieldReady) {
                synchronized (StringUtilities.class) {
                    if (!valueFieldReady) {
                        // The ready flag is only set after a successful lookup. A missing field
                        // throws IllegalStateException here, and the next long builder tries the
                        // lookup again.
                        stringValueField = null;
                        try {
                            stringValueField = getAccessibleField(StringBuilder.class, "value");
                            stringValueField.setAccessible(true);
                            valueFieldReady = true;
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            try {
                if (stringValueField != null) {
                    // The builder's own backing array, passed on without a copy.
                    char[] characters = (char[]) stringValueField.get(toStringify);
                    String result = createString(0, toStringify.length(), characters);
                    // Clearing and trimming replaces the builder's array. Without this, later
                    // appends to the builder would write into the characters the returned string
                    // now holds.
                    toStringify.setLength(0);
                    toStringify.trimToSize();
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
                assert false;
            }
        }

        // Copy path: used for short builders and after a reflective failure.
        String result = toStringify.toString();
        toStringify.setLength(0);
        toStringify.trimToSize();
        return result;
    }

    private static Constructor getAccessibleConstructor(Class clazz, Class[] paramTypes) throws NoSuchMethodException {
        Constructor declaredConstructor = clazz.getDeclaredConstructor(paramTypes);
        declaredConstructor.setAccessible(true);
        return declaredConstructor;
    }

    // Looks up a declared field on the class (or the object's class), walking up the superclasses
    private static Field getAccessibleField(Object objectOrClass, String name) throws NoSuchFieldException {
        // Reached after walking past Object, whose superclass is null, so a name found on no class
        // ends as NoSuchFieldException.
        if (objectOrClass == null) {
            throw new NoSuchFieldException("Invalid field : " + name);
        }
        Class clazz;
        if (objectOrClass instanceof Class) {
            clazz = (Class) objectOrClass;
        } else {
            clazz = objectOrClass.getClass();
        }
        try {
            Field declaredField = clazz.getDeclaredField(name);
            declaredField.setAccessible(true);
            return declaredField;
        } catch (NoSuchFieldException e) {
            // Not declared here, so retry on the superclass.
            return getAccessibleField(clazz.getSuperclass(), name);
        }
    }

    private static boolean valueFieldReady = false;
    private static Field stringValueField = null;
    private static Constructor stringCharsConstructor = null;
    private static boolean constructorReady = false;

    /**
     * Like {@link String#String(char[])} but may be faster
     */
    public static String createString(char[] characters) {
        return createString(0, characters.length, characters);
    }

    /**
     * Like {@link String#String(char[], int, int)} but may be faster
     */
    public static String createString(int offset, int count, char[] value) {
        // Only counts over 1000 try the non-public String constructor. Shorter arrays are copied
        // by the public constructor.
        if (count > 1000) {
            if (!constructorReady) {
                synchronized (StringUtilities.class) {
                    if (!constructorReady) {
                        // The looked-up signature is (int offset, int count, char[] value), so the
                        // arguments below must keep that order.
                        Class[] paramTypes = {Integer.TYPE, Integer.TYPE, value.getClass()};
                        try {
                            stringCharsConstructor = getAccessibleConstructor(String.class, paramTypes);
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }
                        // Set even when the lookup failed, so the lookup happens at most once.
                        // After a failure the constructor stays null and every call copies.
                        constructorReady = true;
                    }
                }
            }
            if (stringCharsConstructor != null) {
                Object[] params = {offset, count, value};
                try {
                    return (String) stringCharsConstructor.newInstance(params);
                } catch (Exception e) {
                    e.printStackTrace();
                    assert false;
                }
            }
        }

        return new String(value, offset, count);
    }


    /**
     * Joins items together by appending items to a string separating items with the given separator string.
     * It attempts to pre-allocate only enough space for the final string.
     *
     * @param separator what to separate the elements with
     * @param list      the list of items to join
     *
     * @return a string containing all toString() value of all the given list of items joined together with the given separator string
     */
    public static String join(String separator, Iterable list) {
        // The iterable is walked twice, once to measure and once to append, so it must yield the
        // same items both times.
        final Iterator iterator = list.iterator();
        // handle zero and one elements before building a buffer
        if (!iterator.hasNext()) {
            return "";
        }
        final Object first = iterator.next();
        if (!iterator.hasNext()) {
            // String.valueOf makes a lone null element come out as "null".
            return String.valueOf(first);
        }

        // two or more elements
        // pre-allocate total length to prevent copying during growth
        int length = String.valueOf(first).length();
        while (iterator.hasNext()) {
            length += separator.length();
            length += String.valueOf(iterator.next()).length();
        }

        final Iterator iterator2 = list.iterator();
        // Capacity equals the computed length, which is what extract requires. If an element's
        // toString length differs between the two passes, capacity and length no longer match and
        // extract throws.
        final StringBuilder builder = new StringBuilder(length);

        builder.append(iterator2.next());
        while (iterator2.hasNext()) {
            builder.append(separator).append(iterator2.next());
        }
        return StringUtilities.extract(builder);
    }

    /**
     * Joins the strings with ',' so that {@link #stringToList(String)} gives them back: backslash and ','
     * inside an element are escaped with a backslash, so lists can be nested.
     */
    public static String listToString(Collection<String> list) {
        return listToString(list, Integer.MAX_VALUE);
    }

    /**
     * As {@link #listToString(Collection)}, but elements at the end of the list are left out when
     * they would make the result longer than maxLength.
     */
    public static String listToString(Collection<String> list, int maxLength) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String element : list) {
            String escaped = element.replace("\\", "\\\\").replace(",", "\\,");
            String separator = first ? "" : ",";
            if (builder.length() + separator.length() + escaped.length() > maxLength) {
                break;
            }
            builder.append(separator).append(escaped);
            first = false;
        }
        return builder.toString();
    }

    /**
     * Reads a list written by {@link #listToString(Collection)}; the empty string gives an empty list.
     */
    public static List<String> stringToList(String string) {
        List<String> result = new ArrayList<String>();
        if (string.isEmpty()) {
            return result;
        }
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '\\' && i + 1 < string.length()) {
                current.append(string.charAt(++i));
            } else if (c == ',') {
                result.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        result.add(current.toString());
        return result;
    }

    /**
     * Replaces the characters that have a meaning in HTML (&amp; &lt; &gt; &quot; ') by entities.
     */
    public static String escapeHtmlCharacters(String text) {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&#39;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    public static String trimToLength(String text, int length, boolean addDots) {
        // With dots, at least three characters are needed for "...".
        if (length < 3 && addDots) {
            throw new IllegalArgumentException("Can't trim to length " + length + " and append dots");
        }
        if (text.length() <= length) {
            return text;
        }
        if (addDots) {
            // Capacity equals the final length, length - 3 + 3, so extract accepts it. For
            // example, "abcdefgh" trimmed to 6 gives "abc...".
            StringBuilder sb = new StringBuilder(length);
            sb.append(text.substring(0, length - 3));
            sb.append("...");
            return extract(sb);
        }
        return text.substring(0, length);
    }

    /**
     * Joins as "a, b and c". One item gives "a", and an empty iterable gives "". A null element
     * throws NullPointerException from toString.
     */
    public static String humanJoin(Iterable list) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            String string = iterator.next().toString();
            if (!first) {
                // The last item is preceded by " and ", with no comma before it.
                if(!iterator.hasNext()) {                       
                    sb.append(" and ");
                } else {
                    sb.append(", ");
                }
            }
            sb.append(string);
            first = false;
        }
        return sb.toString();
    }

    /**
     * readLine splits on \n, \r or \r\n and drops the terminators. A trailing terminator adds no
     * empty line, and "" gives an empty list. The returned list is unmodifiable.
     */
    public static List<String> splitIntoLines(final String input) {
        BufferedReader br = new BufferedReader(new StringReader(input));
        try {
            try {
                String next;
                List<String> lines = new ArrayList<String>();
                while ((next = br.readLine()) != null) {
                    lines.add(next);
                }
                return Collections.unmodifiableList(lines);
            } finally {
                br.close();
            }
        } catch (IOException e) {
            // we've got strings. Not really sure how we would get an IOException
            throw new RuntimeException(e);
        }
    }

    public static String formatStackTrace(Throwable t) {
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        t.printStackTrace(pw);
        // Flushing pushes any text buffered in the PrintWriter into the StringWriter before it is
        // read.
        pw.flush();
        return errors.toString();
    }

    private static final String DATE_TIME_FORMAT = "dd MMM yyyy h:mm a";
    private static final String TIME_FORMAT = "h:mm a";
    private static final String DAY_NAME_FORMAT = "EEEE";

    /**
     * Formats dates like:
     * <ul>
     * <li> '10 May 2010 2:25 PM' if the date is in the future or irrespective of being in the future or not if {@code relative} is false
     * <li> 'Today at 2:25 PM' if the date is the same day and {@code relative} is true
     * <li> 'Yesterday at 2:25 PM' if the date is yesterday and {@code relative} is true
     * <li> 'Wednesday at 2:25 PM' if the date is this week (excluding today/yesterday) and {@code relative} is true
     * <li> '10 May 2010 2:25 PM' if the date is further in the past and {@code relative} is true
     * </ul>
     *
     * @param d date to format
     * @param relative true to return words like 'Yesterday' for dates yesterday
     * @return appropriately format date string
     */
    public static String formatDateNicely(Date d, boolean relative) {
        Date now = new Date();
        // getTimezoneOffset is in minutes, positive west of UTC, so subtracting it turns both
        // instants into local wall-clock milliseconds. For example, at UTC+10 the offset is -600,
        // adding 36,000,000 ms. Each date uses its own offset, so daylight saving is taken into
        // account.
        long absolutedThisTime = now.getTime() - now.getTimezoneOffset() * 60 * 1000;
        long absolutedDateTime = d.getTime() - d.getTimezoneOffset() * 60 * 1000;
        long ONE_DAY = 24 * 60 * 60 * 1000;
        // Start of the local day: the wall-clock time rounded down to a whole day.
        long startOfToday = absolutedThisTime - absolutedThisTime % ONE_DAY;
        long startOfYesterday = startOfToday - ONE_DAY;

        if (relative){
            // Future dates always get the full date and time.
            if (absolutedDateTime > absolutedThisTime) {
                return new SimpleDateFormat(DATE_TIME_FORMAT).format(d);
            }

            // The comparisons are strict, so a date exactly at local midnight falls into the next
            // older bucket.
            if (absolutedDateTime > startOfToday) {
                return "Today at " + new SimpleDateFormat(TIME_FORMAT).format(d);
            }

            if (absolutedDateTime > startOfYesterday) {
                return "Yesterday at " + new SimpleDateFormat(TIME_FORMAT).format(d);
            }

            // getDay is 0 for Sunday, so the week starts on Sunday. On Sunday and Monday this
            // bound is no older than yesterday, so no day names appear.
            long startOfThisWeek = startOfToday - new Date().getDay() * ONE_DAY;
            if (absolutedDateTime > startOfThisWeek) {
                // A new SimpleDateFormat is made per call because instances hold mutable state.
                return new SimpleDateFormat(DAY_NAME_FORMAT).format(d) + " at " + new SimpleDateFormat(TIME_FORMAT).format(d);
            }
        }
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(d);
    }

    /**
     * Outputs an XML element as a pretty formatted string
     *
     * @param element XML to format
     * @return pretty formatted XML
     */
    public static String formatElement(Element element) {
        // A null element is rendered as the text "(null)" rather than throwing.
        if(element == null){
            return "(null)";
        }
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        return outputter.outputString(element);
    }

    /**
     * Reads 'string' into a an XML element
     *
     * @param string string to convert to XML
     * @return XML form of 'string' (equivalent to calling SaxBuilder().build(...).getRootElement() )
     * @throws JDOMException if invalid XML
     */
    public static Element parseElement(String string) throws JDOMException {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            return builder.build(new StringReader(string)).getRootElement();
        } catch (IOException e) {
            throw new RuntimeException(e); //should never really happen?
        }
    }

    /**
     * Reads in an input stream to a String
     *
     * @param inputStream file to convert to a string
     * @param closeAfterRead true to close the stream after reading
     * @return String representation of 'inputStream'
     * @throws IOException 
     */
    public static String getTextFromInputStream(InputStream inputStream, boolean closeAfterRead) throws IOException {
        // InputStreamReader without a charset decodes with the platform default charset.
        return getTextFromReader(new InputStreamReader(inputStream), closeAfterRead);
    }

    /**
     * Reads in a file to a String using a reader
     *
     * @param reader reader to convert to a string
     * @param closeAfterRead true to close the reader after reading
     * @return String representation of 'reader'
     * @throws IOException 
     */
    @SuppressWarnings({"ConstantConditions"})
    public static String getTextFromReader(Reader reader, boolean closeAfterRead) throws IOException {
        StringBuilder result;
        try {
            result = new StringBuilder();
            char[] buffer = new char[4096];
            boolean done;
            do {
                int count = reader.read(buffer);

                // Only -1 ends the loop. Each read that returns data appends exactly count chars.
                done = count == -1;
                if (!done) {
                    if (count == buffer.length) {
                        result.append(buffer);
                    } else {
                        result.append(new String(buffer, 0, count));
                    }
                }
            } while (!done);
            return result.toString();
        } finally {
            // When requested, the reader is closed even if a read throws.
            if (closeAfterRead) {
                reader.close();
            }
        }
    }

    /**
     * Formats 'l' with commas
     *
     * @param l number to format
     * @return 'l' formatted with commas between groups of three digits (e.g. 1,000,000)
     */
    public static String commaFormat(long l) {
        if (l == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        final boolean negative = l < 0;
        // Up to three digits need no comma. Zero is returned earlier.
        if (l >= -999 && l <= 999) {
            return "" + l;
        }
        String toRead = "" + l;
        if (negative) {
            sb.append('-');
            // Digits are grouped without the sign. Long.MIN_VALUE works too, since its text is
            // taken before dropping the '-'.
            toRead = toRead.substring(1);
        }
        // Length of the leading group. For example, "1234567" has 7 digits, so 1 digit comes
        // first, giving 1,234,567. A length that is a multiple of 3 starts with a full group.
        int charsUntilComma = toRead.length() % 3;
        if (charsUntilComma == 0) {
            charsUntilComma = 3;
        }
        for (int i = 0; i < toRead.length(); i++) {
            if (charsUntilComma == 0) {
                sb.append(',');
                charsUntilComma = 3;
            }
            charsUntilComma--;
            sb.append(toRead.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Formats a number representing # of bytes in easy to read forms
     *
     * @param bytes size to convert to string
     * @return String representing 'bytes' (via common MB, KB, GB formats)
     */
    public static String bytesToString(final long bytes) {

        String sizeString;
        String sizeUnits;

        double megabytes = bytes / (double) MiB;
        // For inputs below 1 MiB this equals bytes / 1024. It is only used when megabytes <= 0.1,
        // so the discarded MiB part is always zero there.
        double kilobytes = (bytes % MiB) / (double) KiB;
        // Only used below about 0.1 KB (102 bytes), where it equals bytes.
        int remainingBytes = (int) (bytes % KiB);
        double gigabytes = megabytes / (double) KiB;

        if (gigabytes > 10.0) {
            sizeString = commaFormat((long) gigabytes);
            sizeUnits = " GB";
        } else if (gigabytes > 1.0) {
            // %1.1f follows the default locale, so the separator may not be '.'. The truncation
            // below then leaves such a string unchanged.
            sizeString = String.format("%1.1f", gigabytes);
            sizeUnits = " GB";
        } else if (megabytes > 10.0) {
            sizeString = commaFormat((long) megabytes);
            sizeUnits = " MB";
        } else if (megabytes > 1.0) {
            sizeString = String.format("%1.1f", megabytes);
            sizeUnits = " MB";
        } else if (megabytes > 0.1) {
            sizeString = "" + megabytes;
            sizeUnits = " MB";
        } else if (kilobytes > 0.1) {
            sizeString = "" + kilobytes;
            sizeUnits = " KB";
        } else {
            sizeString = "" + remainingBytes;
            sizeUnits = " bytes";
        }

        if(sizeString.contains(".")) {
             // Truncates, without rounding, to at most two decimals. For example, 200,000 bytes is
             // 0.190734... MB, which becomes "0.19".
             sizeString = sizeString.substring(0, Math.min(sizeString.length(), sizeString.indexOf(".") + 3));
        }

        return sizeString + " " + sizeUnits;
    }

    private static final int KiB = 1024;
    private static final int MiB = KiB * KiB;

    /**
     * deletes any character equal to char c from s
     *
     * @param s string to remove 'c' from
     * @param c char to remove from 's'
     * @return String in which no instance of 'c' exists
     */
    public static String delete(String s, char c) {
        // When c is absent, the same instance is returned unchanged.
        if (s.indexOf(c) < 0) {
            return s;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char character = s.charAt(i);
            if (character != c) {
                sb.append(character);
            }

        }
        return sb.toString();
    }

    /**
     * Removes html tags from the given text and turns the common entities back into characters.
     *
     * @param text the text, which may hold html
     * @param ensureNewlineBetweenTags if true, tags that break a line (br, p, div, li, tr, headings) become
     *                                 a newline instead of vanishing
     * @return the plain text
     */
    public static String stripHtmlTags(String text, boolean ensureNewlineBetweenTags) {
        if (text == null) {
            return null;
        }
        if (ensureNewlineBetweenTags) {
            text = text.replaceAll("(?i)<\\s*(br|/p|p|/div|div|li|/tr|/h[1-6])\\b[^>]*>", "\n");
        }
        text = text.replaceAll("<[^>]*>", "");
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
