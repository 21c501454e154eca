package com.nordedex.geneious.publicapi.utilities.xml;

import java.io.IOException;

import org.jdom.JDOMFactory;
import org.jdom.input.SAXHandler;
import org.xml.sax.SAXException;

/**
 * SAXHandler subclass that accumulates the text content for each element in a FastTextBuffer
 * instead of a StringBuilder.
 */
class FastSaxHandler extends SAXHandler {
    /**
     * Set to null after an OutOfMemoryError so the large buffer can be reclaimed. Every later
     * flush then does nothing.
     */
    private FastTextBuffer textBuffer = new FastTextBuffer();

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

    public FastSaxHandler(JDOMFactory factory, long maximumExpectedTextBufferSize) {
        super(factory);
        //Lets the character buffer allocate only what is expected
        this.textBuffer.setMaximumExpectedSize((int)maximumExpectedTextBufferSize);
    }

    /**
     * ignoreBoundaryWhitespaceWithSiblings - if an element has siblings, then whitespace proceeding or following it is ignored.
     */
    public void setIgnoreBoundaryWhitespaceWithSiblings(boolean ignoreBoundaryWhitespaceWithSiblings) {
        this.ignoreBoundaryWhitespaceWithSiblings = ignoreBoundaryWhitespaceWithSiblings;
    }


    public FastSaxHandler(long maximumExpectedTextBufferSize) {
        super();
        this.textBuffer.setMaximumExpectedSize((int)maximumExpectedTextBufferSize);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (suppress || (length == 0)) {
            return;
        }

        // A switch between CDATA and ordinary text flushes what has been collected so far, keeping
        // the two kinds of content as separate nodes.
        if (previousCDATA != inCDATA) {
            flushCharacters();
        }

        try {
            this.textBuffer.append(ch, start, length);
        } catch (OutOfMemoryError e) {
            // Reads the size before dropping the buffer, so it can be reported in the message.
            int existingCharacterCount = this.textBuffer.size();
            this.textBuffer = null;
            throw new SAXException(new IOException(
                    String.format("Out of memory parsing XML. Unable to append %,d characters to %,d existing characters",length,existingCharacterCount)));
        }
    }

    /**
     * This flushes any accumulated text, dropping whitespace-only text where
     * configured, then clears the <code>textBuffer</code> for reuse.
     *
     * @throws SAXException when things go wrong.
     */
    protected void flushCharacters() throws SAXException {
        flushTextBuffer(false);
        previousCDATA = inCDATA;
    }

    protected void flushCharactersAtElementEnd() throws SAXException {
        flushTextBuffer(true);
    }

    private void flushTextBuffer(boolean atElementEnd) throws SAXException {
        if (textBuffer == null) {
            return;
        }

        // At the end of an element, whitespace is dropped only if the element already has content.
        // Whitespace that is an element's entire content, such as <a> </a>, is kept.
        if (ignoreBoundaryWhitespaceWithSiblings &&
                (!atElementEnd || getCurrentElement().getContentSize() > 0) &&
                textBuffer.isWhitespaceOnly()) {
            textBuffer.reset();
        } else if (getIgnoringBoundaryWhitespace() && textBuffer.isWhitespaceOnly()) {
            textBuffer.reset();
        } else {
            // MUST convert to a string for Elements.
            try {
                flushCharacters(textBuffer.toStringAndClear());
            } catch (OutOfMemoryError e) {
                textBuffer = null;
                throw new SAXException(new IOException("Out of memory parsing XML"));
            }
        }
    }

    /**
     * Throws a NullPointerException if an earlier out-of-memory error has already set the buffer
     * to null.
     */
    public void clearTextBufferCache() {
        textBuffer.clearCache();
    }
}
