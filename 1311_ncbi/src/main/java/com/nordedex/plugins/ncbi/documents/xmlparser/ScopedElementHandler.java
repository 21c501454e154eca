/*
 * Extends the SAX handler so it tracks the stack of open element names and reports when the scope
 * element closes. matchesScope also succeeds when the innermost open element is the scope element,
 * and onElementEnd runs after each closing tag with that local name.
 */
package com.nordedex.plugins.ncbi.documents.xmlparser;

import java.util.List;
import java.util.Stack;

import jebl.util.Cancelable;

import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.BlastXmlHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Xml handler for a specific section of an XML file
 */
abstract class ScopedElementHandler extends BlastXmlHandler {

    /**
     * The scope element's name, compared against SAX local names, not qualified names.
     */
    private final String getElementName;
    private Stack<String> elementStack;

    String getElementName() {
        return getElementName;
    }

    public ScopedElementHandler(String getElementName, List<String> requiredElements, Cancelable cancelable) {
        super(requiredElements, cancelable);
        this.getElementName = getElementName;
        elementStack = new Stack<String>();
    }

    @Override
    protected boolean matchesScope(String qName) {
        return super.matchesScope(qName) || (!elementStack.isEmpty() && elementStack.peek().equals(getElementName));
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // Pushed after super.startElement, so during that call the stack top is still the parent
        // element.
        elementStack.push(localName);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Popped before super.endElement, so during that call the closing element is no longer on
        // top; onElementEnd runs last, after the base handler.
        elementStack.pop();
        super.endElement(uri, localName, name);
        if(localName.equals(getElementName)) {
            onElementEnd();
        }
    }

    /**
     * Method to call when the element this handler is responsible for parsing has closed
     */
    public abstract void onElementEnd() throws SAXException;
}
