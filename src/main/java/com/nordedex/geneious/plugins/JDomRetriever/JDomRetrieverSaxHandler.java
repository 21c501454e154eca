/*
 * Extends JDOM's SAX handler to pick out elements while the document is being built. An element
 * matches when its path of local names from the root equals one of the given slash-separated
 * paths. Each match is cut from the tree and passed to a callback as soon as it closes. Only the
 * nesting depth and the names of the open ancestors are tracked.
 */
package com.nordedex.geneious.plugins.JDomRetriever;

import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXHandler;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class JDomRetrieverSaxHandler extends SAXHandler {

    private int depth = 0;
    private String[] currentPath;
    private String[][] targetPaths;
    private int listIndex;
    private int maxDepth = 0;

    private final JDomRetrieverSaxHandler$ElementHandler elementHandler;

    public JDomRetrieverSaxHandler(List ancestryStrings, JDomRetrieverSaxHandler$ElementHandler elementHandler) {
        targetPaths = new String[ancestryStrings.size()][];
        this.elementHandler = elementHandler;
        listIndex = 0;
        for (String ancestry : (List<String>)ancestryStrings) {
            // "root/item" splits into {"root", "item"}. maxDepth is the longest path, so
            // currentPath holds only the levels that some path can reach.
            targetPaths[listIndex] = ancestry.split("/");
            maxDepth = Math.max(maxDepth, targetPaths[listIndex].length);
            listIndex++;
        }
        currentPath = new String[maxDepth];
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        if (depth < maxDepth) {
            currentPath[depth] = localName;
        }
        depth++;
        super.startElement(namespaceURI, localName, qName, atts);
    }

    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        boolean process = false;
        Element element = null;
        // A match needs a path whose length equals the closing element's depth and whose entries
        // equal the open ancestors' names. For "root/item", only item elements directly under a
        // root element named root qualify.
        if (depth <= maxDepth) {
            for (String[] path : targetPaths) {
                if (depth == path.length) {
                    boolean match = true;
                    for (int i = 0; i < depth; i++) {
                        if (! path[i].equals(currentPath[i])) {
                            match = false;
                        }
                    }
                    if (match) {
                        process = true;
                    }
                }
            }
        }

        if (process) {
            // Taken before super.endElement, which moves the builder's current element back to the
            // parent.
            element = getCurrentElement();
        }

        super.endElement(namespaceURI, localName, qName);
        depth--;

        if (process) {
            if (element.getParentElement() != null) {
                // Detaching keeps matched elements from piling up in the built tree. Earlier
                // siblings with the same name were already matched and removed, so removeChild
                // takes this one.
                element.getParentElement().removeChild(element.getName(), element.getNamespace());
            }
            elementHandler.handle(element);
        }
    }
}
