/*
 * Extends the NCBI filtered SAX handler so that every direct child of a named element is also
 * processed, and signals subclasses when that element closes. A stack of local names mirrors the
 * elements that are currently open.
 */
package unnamed;

import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;

import java.util.List;
import java.util.Stack;

import jebl.util.Cancelable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

abstract class ChildMatchingSaxHandler extends NcbiFilteredSaxHandler {

    private Stack<String> names;
    private final String matchChildrenOf;

    String matchChildrenOf() {
        return matchChildrenOf;
    }

    public ChildMatchingSaxHandler(String matchChildrenOf, List<String> includedEntities, Cancelable cancelable) {
        super(includedEntities, cancelable);
        this.matchChildrenOf = matchChildrenOf;
        names = new Stack<String>();
    }

    @Override
    protected boolean elementWeCareAbout(String entityName) {
        // Peeks at the parent because super.startElement runs before the push, and the isEmpty
        // check covers the document root, where peek would throw.
        return super.elementWeCareAbout(entityName) || !names.isEmpty() && names.peek().equals(matchChildrenOf);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        names.push(localName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Popping before super.endElement makes the parent the stack top again while the base
        // class handles the end tag, which matches the order in startElement.
        names.pop();
        super.endElement(uri, localName, qName);
        if(localName.equals(matchChildrenOf)) {
            childrenFinished();
        }
    }

    public abstract void childrenFinished();


}
