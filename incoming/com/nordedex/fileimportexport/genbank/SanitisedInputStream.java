package com.nordedex.fileimportexport.genbank;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import jebl.util.Cancelable;

/**
 * Wraps a stream of XML text and removes or escapes characters that would make it unparseable,
 * as chosen by a {@link Filter}. The text is decoded and encoded again in the same encoding.
 * If the cancelable is canceled the stream ends early. Errors from the underlying stream are
 * remembered so that they can be raised after the parse by {@link #checkForErrors()}, even if the
 * parser swallowed them.
 */
public class SanitisedInputStream extends InputStream {

    /**
     * What to clean up. Every filter removes characters that XML does not allow (control
     * characters other than tab, line feed and carriage return, and U+FFFE, U+FFFF).
     */
    public enum Filter {
        /** Also removes every character outside ASCII. */
        REMOVE_NON_ASCII,
        /** Also removes character references to characters that XML does not allow, such as "&amp;#27;". */
        REMOVE_OTHER_ESCAPES,
        /** Also escapes '&lt;' and '&amp;' that cannot start markup or a reference. */
        ANGLES_AND
    }

    private static final int CHUNK = 8192;
    /**
     * Longest reference looked at when deciding whether an '&' starts one.
     */
    private static final int MAX_REFERENCE_LENGTH = 12;

    private final Reader reader;
    private final Charset charset;
    private final Filter filter;
    private final Cancelable cancelable;
    private final char[] chars = new char[CHUNK];
    private final StringBuilder pending = new StringBuilder();
    private byte[] buffer = new byte[0];
    private int position = 0;
    private boolean endOfInput = false;
    private IOException error;

    /**
     * @param encoding the text's encoding, or null for UTF-8
     */
    public SanitisedInputStream(String encoding, InputStream in, Filter filter, Cancelable cancelable) {
        this.charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        this.reader = new InputStreamReader(in, charset);
        this.filter = filter;
        this.cancelable = cancelable;
    }

    /**
     * A stream of UTF-8 text.
     */
    public SanitisedInputStream(InputStream in, Filter filter, Cancelable cancelable) {
        this(null, in, filter, cancelable);
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return buffer[position++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, buffer.length - position);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        return n;
    }

    /**
     * @return false at the end of the (sanitised) text
     */
    private boolean fill() throws IOException {
        while (position >= buffer.length) {
            if (endOfInput || (cancelable != null && cancelable.isCanceled())) {
                return false;
            }
            int n;
            try {
                n = reader.read(chars);
            } catch (IOException e) {
                error = e;
                throw e;
            }
            if (n < 0) {
                endOfInput = true;
            } else {
                pending.append(chars, 0, n);
            }
            buffer = sanitise().getBytes(charset);
            position = 0;
        }
        return true;
    }

    /**
     * Cleans as much of the pending text as can be decided now, leaving in it any tail that needs
     * more text (a split surrogate pair, or an '&' or '&lt;' near the end).
     */
    private String sanitise() {
        StringBuilder out = new StringBuilder(pending.length());
        int i = 0;
        int length = pending.length();
        while (i < length) {
            char c = pending.charAt(i);
            if (!endOfInput && (Character.isHighSurrogate(c) && i + 1 >= length
                    || (c == '&' || c == '<') && filter != Filter.REMOVE_NON_ASCII && length - i <= MAX_REFERENCE_LENGTH)) {
                break;
            }
            if (Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(pending.charAt(i + 1))) {
                if (filter != Filter.REMOVE_NON_ASCII) {
                    out.append(c).append(pending.charAt(i + 1));
                }
                i += 2;
                continue;
            }
            if (!isAllowed(c)) {
                i++;
                continue;
            }
            if (c == '&' && filter == Filter.REMOVE_OTHER_ESCAPES) {
                int end = referenceEnd(i);
                if (end > 0 && isNumericReference(i, end) && !isAllowedReference(i, end)) {
                    i = end + 1;
                    continue;
                }
            } else if (c == '&' && filter == Filter.ANGLES_AND && referenceEnd(i) < 0) {
                out.append("&amp;");
                i++;
                continue;
            } else if (c == '<' && filter == Filter.ANGLES_AND && !startsMarkup(i)) {
                out.append("&lt;");
                i++;
                continue;
            }
            out.append(c);
            i++;
        }
        pending.delete(0, i);
        return out.toString();
    }

    private boolean isAllowed(char c) {
        if (c < 0x20) {
            return c == '\t' || c == '\n' || c == '\r';
        }
        if (c == '\uFFFE' || c == '\uFFFF' || Character.isSurrogate(c)) {
            return false;
        }
        return filter != Filter.REMOVE_NON_ASCII || c < 0x80;
    }

    /**
     * @return the index of the ';' ending a reference ("&name;" or "&#digits;") starting at the
     * '&' at index start, or -1 if no reference starts there
     */
    private int referenceEnd(int start) {
        int limit = Math.min(pending.length(), start + MAX_REFERENCE_LENGTH);
        for (int j = start + 1; j < limit; j++) {
            char c = pending.charAt(j);
            if (c == ';') {
                return j > start + 1 ? j : -1;
            }
            if (!(Character.isLetterOrDigit(c) || c == '#' || c == '_' || c == '-' || c == '.')) {
                return -1;
            }
        }
        return -1;
    }

    private boolean isNumericReference(int start, int end) {
        return end > start + 2 && pending.charAt(start + 1) == '#';
    }

    /**
     * @return true if the numeric reference between start and end denotes a character XML allows
     */
    private boolean isAllowedReference(int start, int end) {
        String number = pending.substring(start + 2, end);
        try {
            int code = number.startsWith("x") || number.startsWith("X")
                    ? Integer.parseInt(number.substring(1), 16) : Integer.parseInt(number);
            if (code < 0x20) {
                return code == '\t' || code == '\n' || code == '\r';
            }
            return code <= 0xD7FF || (code >= 0xE000 && code <= 0xFFFD) || (code >= 0x10000 && code <= 0x10FFFF);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return true if the '&lt;' at index start begins a tag, end tag, comment, CDATA section,
     * declaration or processing instruction
     */
    private boolean startsMarkup(int start) {
        if (start + 1 >= pending.length()) {
            return false;
        }
        char next = pending.charAt(start + 1);
        return Character.isLetter(next) || next == '_' || next == ':' || next == '/' || next == '!' || next == '?';
    }

    /**
     * Throws the error that reading the underlying stream ran into, if any.
     */
    public void checkForErrors() throws IOException {
        if (error != null) {
            throw error;
        }
    }

    /**
     * Closes the stream, then throws any error that reading ran into.
     */
    public void finish() throws IOException {
        release();
        checkForErrors();
    }

    /**
     * Closes the stream and drops its buffers.
     */
    public void release() {
        try {
            reader.close();
        } catch (IOException e) {
            // nothing more can be done with a stream that fails to close
        }
        buffer = new byte[0];
        position = 0;
        pending.setLength(0);
        endOfInput = true;
    }

    @Override
    public void close() throws IOException {
        release();
    }
}
