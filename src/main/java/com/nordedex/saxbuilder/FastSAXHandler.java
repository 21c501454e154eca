package com.nordedex.saxbuilder;

import java.io.IOException;

import org.jdom.JDOMFactory;
import org.jdom.input.SAXHandler;
import org.xml.sax.SAXException;

/**
 * Handler that collects character data in a TextBuffer so text is built once per run instead of on
 * every characters() call.
 */
public class FastSAXHandler extends SAXHandler {
    private TextBuffer textBuffer = new TextBuffer();

    private boolean ignoreBoundaryWhitespaceWithSiblings = false;

    /** Mirrors of the parent's private parse state, kept here because the parent does not expose them. */
    private boolean suppress, inCDATA, previousCDATA;
    private int entityDepth;

    public void startCDATA() throws SAXException {
        super.startCDATA();
        inCDATA = true;
    }

    public void endCDATA() throws SAXException {
        super.endCDATA();
        inCDATA = false;
    }

    public void startEntity(String name) throws SAXException {
        super.startEntity(name);
        entityDepth++;
        suppress = !getExpandEntities() && !name.equals("[dtd]");
    }

    public void endEntity(String name) throws SAXException {
        super.endEntity(name);
        if (--entityDepth == 0) suppress = false;
    }

    /**
     * When this is true, whitespace-only text is discarded unless it would be the only content of the
     * element that is being closed.
     */
    public void setIgnoreBoundaryWhitespaceWithSiblings(boolean ignoreBoundaryWhitespaceWithSiblings) {
        this.ignoreBoundaryWhitespaceWithSiblings = ignoreBoundaryWhitespaceWithSiblings;
    }

    public FastSAXHandler(JDOMFactory fact, long maximumExpectedSize) {
        super(fact);
        // The size is cast to int, so a value above Integer.MAX_VALUE wraps and may turn negative,
        // which TextBuffer then treats as no limit.
        textBuffer.setMaximumExpectedSize((int)maximumExpectedSize);
    }

    public FastSAXHandler(long maximumExpectedSize) {
        textBuffer.setMaximumExpectedSize((int)maximumExpectedSize);
    }

    /**
      * All characters are appended to this point rather than waiting until
      * the end of an element event to create the Text element.
      *
      * @see org.xml.sax.ContentHandler#characters
      */
    public void characters(char[] ch, int start, int length)
        throws SAXException {

        if (suppress) {
            return;
        }
        if (length == 0) {
            return;
        }

        // A switch between CDATA and plain text flushes first, so each Text node holds only one
        // kind of content.
        if (previousCDATA != inCDATA) {
            flushCharacters();
        }

        try {
            textBuffer.appendChars(ch, start, length);
        } catch (OutOfMemoryError e) {
            int textBufferLength = textBuffer.getLength();
            // After this the handler is unusable: flushBufferedText returns early on a null
            // buffer, and a later characters() call would throw NullPointerException.
            textBuffer = null; // Dereference the TextBuffer so we can GC the text buffer's memory
            throw new SAXException(new IOException(String.format("Out of memory parsing XML. Unable to append %,d characters to %,d existing characters", length, textBufferLength)));
        }
    }


    /**
      * Tests the buffer for whitespace, and creates the Text
      * element from the buffer if we determine that's appropriate.
      *
      * @see org.xml.sax.ContentHandler#characters
      */
    protected void flushCharacters()
        throws SAXException {
        flushBufferedText(false);
        previousCDATA = inCDATA;
    }

    protected void flushCharactersAtElementEnd() throws SAXException {
        flushBufferedText(true);
    }

    @SuppressWarnings({"SimplifiableIfStatement"})
    private void flushBufferedText(boolean flushAtElementEnd) throws SAXException {
        if (textBuffer == null) {
            return;
        }
        // Whitespace is kept only when flushing at element end and the element has no content yet,
        // so an element holding only whitespace keeps it.
        if (ignoreBoundaryWhitespaceWithSiblings && !(flushAtElementEnd && getCurrentElement().getContentSize() <= 0)) {
            if (textBuffer.isWhitespaceOnly()) {
                textBuffer.reset();
                return;
            }
        }
        if (getIgnoringBoundaryWhitespace()) {
            if (textBuffer.isWhitespaceOnly()) {
                textBuffer.reset();
                return;
            }
        }

        try {
            // takeText resets the buffer, so the same characters are never flushed twice.
            super.flushCharacters(textBuffer.takeText());
        } catch (OutOfMemoryError e) {
            textBuffer = null; // Dereference the TextBuffer so we can GC the text buffer's memory
            throw new SAXException(new IOException("Out of memory parsing XML"));
        }
    }

    /**
     * Clears interned strings so they can be collected between documents; throws if an earlier
     * out-of-memory error has nulled the buffer.
     */
    public void clearTextBufferCache() {
        textBuffer.clearInternPool();
    }
}
