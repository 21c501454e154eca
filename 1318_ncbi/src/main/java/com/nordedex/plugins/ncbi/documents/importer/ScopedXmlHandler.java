/*
 * Keeps a stack of open element names during SAX parsing and calls onTargetEnd each time an
 * element named as the target closes. It widens the base class's capture rule so that direct
 * children of the target element are captured along with the copied names.
 */
package com.nordedex.plugins.ncbi.documents.importer;

import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;

import java.util.List;
import java.util.Stack;

import jebl.util.Cancelable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

abstract class ScopedXmlHandler extends ElementTextHandler {
    private Stack<String> nameStack;
    private final String targetName;

    String getTargetName() {
        return targetName;
    }

    public ScopedXmlHandler(String targetName, List<String> copiedElements, Cancelable cancelable) {
        super(copiedElements, cancelable);
        this.targetName = targetName;
        nameStack = new Stack<>();
    }

    @Override
    protected boolean isCaptured(String name) {
        return super.isCaptured(name) || (!nameStack.isEmpty() && nameStack.peek().equals(targetName));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        // The base call runs before the push, so isCaptured sees the parent's name on top of the
        // stack and captures the direct children of the target.
        super.startElement(uri, localName, qName, atts);
        nameStack.push(localName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The closing element is popped before the base class handles its end, and onTargetEnd
        // runs only after that; names are compared by localName, not qName.
        nameStack.pop();
        super.endElement(uri, localName, qName);
        if (localName.equals(targetName)) {
            onTargetEnd();
        }
    }

    /**
     * Called when this Handler's target element ends.
     *
     * @throws SAXException If parsing fails
     */
    public abstract void onTargetEnd() throws SAXException;

}
