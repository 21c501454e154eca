package com.nordedex.plugins.batchRename.parsing;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Text being parsed, read one character at a time, with marks that a parser can return to when an
 * attempt fails.
 */
public class ParseInput {
    private final String text;
    private int position = 0;
    private final Deque<Integer> marks = new ArrayDeque<Integer>();

    public ParseInput(String text) {
        this.text = text;
    }

    /**
     * @return the next character, or -1 at the end of the text; the position moves on either way,
     *         so that {@link #rewind()} always undoes a read
     */
    public int read() {
        int c = position < text.length() ? text.charAt(position) : -1;
        position++;
        return c;
    }

    /**
     * @return the next character without reading it, or -1 at the end of the text
     */
    public int peekChar() {
        return position < text.length() ? text.charAt(position) : -1;
    }

    /**
     * Steps back over the last character read.
     */
    public void rewind() {
        if (position > 0) {
            position--;
        }
    }

    /**
     * @return the index of the next character to be read
     */
    public int getPosition() {
        return position;
    }

    /**
     * Remembers the current position, to return to with {@link #resetToMark()}.
     */
    public void mark() {
        marks.push(position);
    }

    /**
     * Forgets the last mark, keeping the current position.
     */
    public void popMark() {
        marks.pop();
    }

    /**
     * Returns to the last mark and forgets it.
     */
    public void resetToMark() {
        position = marks.pop();
    }

    @Override
    public String toString() {
        return "\"" + text + "\" at position " + position;
    }
}
