package com.nordedex.utilities.parsing.implementations;

/**
 * Text being parsed one character at a time, with the position up to which it has been read.
 */
public class ParserInput {
    private final CharSequence text;
    private int position = 0;

    public ParserInput(CharSequence text) {
        this.text = text;
    }

    /**
     * Reads the next character.
     *
     * @return the character read, or -1 at the end of the text (the position still moves on, so that
     *         {@link #unread()} always undoes a read)
     */
    public int read() {
        int c = position < text.length() ? text.charAt(position) : -1;
        position++;
        return c;
    }

    /**
     * Steps back over the last character read.
     */
    public void unread() {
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
}
