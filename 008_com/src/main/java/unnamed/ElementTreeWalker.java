/*
 * Walks a JDOM tree depth first for a GenBankDocumentBuilder, passing on every child of the
 * builder's named parent and, elsewhere, only children it wants; any other child is skipped with
 * its whole subtree.
 */
package unnamed;

import org.jdom.Element;

public class ElementTreeWalker {

    public static void walk(Element element, GenBankDocumentBuilder builder) {
        walkChildren(element, builder);
    }

    private static void walkChildren(Element element, GenBankDocumentBuilder builder) {
        boolean finishAfterChildrenParsed = element.getName().equals(builder.matchChildrenOf());
        for(Object child : element.getChildren()) {
            Element childElement = (Element) child;
            if(!finishAfterChildrenParsed && !builder.elementsToMatch().contains(childElement.getName())) {
                continue;
            }
            builder.handleChild(childElement);
            walkChildren(childElement, builder);
        }
        // Fires once the named element's children and their subtrees have all been handled.
        if(finishAfterChildrenParsed) {
            builder.childrenFinished();
        }
    }
}
