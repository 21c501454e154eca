package com.nordedex.utilities.parsing.implementations;

/**
 * Text being parsed, with the position up to which it has been read.
 */
public class StringParsable {
    private final String text;
    private int position = 0;

    public StringParsable(String text) {
        this.text = text;
    }

    /**
     * @return the index of the next character to be read
     */
    public int getPosition() {
        return position;
    }

    /**
     * Moves the read position, for example back to where a parser started when it fails.
     */
    public void setPosition(int position) {
        if (position < 0 || position > text.length()) {
            throw new IndexOutOfBoundsException("position " + position + " is outside 0 to " + text.length());
        }
        this.position = position;
    }

    /**
     * @return true if all the text has been read
     */
    public boolean isAtEnd() {
        return position >= text.length();
    }

    /**
     * @return the next character, without reading it
     * @throws IndexOutOfBoundsException if all the text has been read
     */
    public char peek() {
        return text.charAt(position);
    }

    /**
     * Reads the next character.
     *
     * @return the character read
     * @throws IndexOutOfBoundsException if all the text has been read
     */
    public char read() {
        char c = text.charAt(position);
        position++;
        return c;
    }

    /**
     * @return the whole text, including what has already been read
     */
    public String getText() {
        return text;
    }
}
