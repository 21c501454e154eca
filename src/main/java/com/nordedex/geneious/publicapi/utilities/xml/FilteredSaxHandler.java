package com.nordedex.geneious.publicapi.utilities.xml;

import java.util.List;

import org.jdom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FilteredSaxHandler extends FastSaxHandler {

     public interface ElementHandler {
        void handleElement(Element element);
    }

    private int depth = 0;
    private String[] currentPath;
    private String[][] targetPaths;
    private int maxDepth = 0;
    private final ElementHandler elementHandler;


    public FilteredSaxHandler(List<String> paths, ElementHandler elementHandler, long maximumExpectedTextBufferSize) {
        super(maximumExpectedTextBufferSize);
        targetPaths = new String[paths.size()][];
        this.elementHandler = elementHandler;
        int i = 0;
        for (String path : paths) {
            targetPaths[i] = path.split("/");
            // currentPath only needs as many slots as the longest path has segments.
            maxDepth = Math.max(maxDepth, targetPaths[i].length);
            i++;
        }
        currentPath = new String[maxDepth];
    }

      @Override
      public void startElement(String namespace_uri, String localName, String qName, Attributes attributes) throws SAXException {
          // Deeper names are not stored because no path can reach them, but depth still counts
          // every level.
          if (depth < maxDepth) {
              currentPath[depth] = localName;
          }
          depth++;
          super.startElement(namespace_uri, localName, qName, attributes);
      }

    @Override
    public void endElement(String namespace_uri, String localName, String qName) throws SAXException {
        Element element = null;
        boolean foundPath = false;
        if (depth <= maxDepth) {
            for (String[] targetPath : targetPaths) {
                if (depth == targetPath.length)  {
                    boolean match = true;
                    for (int i = 0; i < depth; i++) {
                        if (!targetPath[i].equals(currentPath[i])) {
                            if (!targetPath[i].equals("*")) {
                                match = false;
                                break;
                            }
                        }
                    }
                    if (match) {
                        foundPath = true;
                        break;
                    }

                }
            }
        }
        if (foundPath) {
            // Taken before super.endElement finishes the element.
            element = getCurrentElement();
        }
        super.endElement(namespace_uri, localName, qName);
        depth--;
        if (foundPath) {
            if (element.getParentElement() != null) {
                // Clearing the whole content list also drops earlier siblings and text, which
                // keeps the parent from growing as elements stream past.
                element.getParentElement().getContent().clear();
                assert element.getParentElement() == null;
            }
             clearTextBufferCache();
             elementHandler.handleElement(element);
        }
    }
}
