package unnamed;

import org.jdom.Element;

/**
 * Takes the elements of a GenBank XML document as {@link XmlWalker} walks them.
 */
public interface GenBankXmlHandler {
    /**
     * @return the name of the element whose children are all handled
     */
    String getRootElementName();

    void handleElement(Element element);

    /**
     * Called after all the children of the root element have been handled.
     */
    void endRootElement();
}
