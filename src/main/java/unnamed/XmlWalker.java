/*
 * Replays a parsed JDOM tree through a GenBankXmlHandler depth first: every child of a root-named
 * element is handled, deeper children only when the handler lists their name, and endRootElement
 * fires after a root's children.
 */
package unnamed;

import java.util.List;

import org.jdom.Element;

public class XmlWalker {
    public static void walk(Element element, GenBankXmlHandler xmlHandler) {
        walkChildren(element, xmlHandler);
    }

    private static void walkChildren(Element element, GenBankXmlHandler xmlHandler) {
        boolean first = element.getName().equals(xmlHandler.getRootElementName());
        for(Element child : (List<Element>)element.getChildren()) {
            // The handler must also be an XmlElementHandler for this cast to succeed.
            if(first || ((XmlElementHandler) xmlHandler).getHandledElementNames().contains(child.getName())) {
                xmlHandler.handleElement(child);
                walkChildren(child, xmlHandler);
            }
        }
        if(first) {
            xmlHandler.endRootElement();
        }
    }
}
