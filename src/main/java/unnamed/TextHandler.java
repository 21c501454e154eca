package unnamed;

import org.jdom.Element;

/**
* Base class for ElementHandlers which use their child element's text in some way.
*/
abstract class TextHandler extends ElementHandler {
    TextHandler(String elementName, String childElement) {
        super(elementName, childElement);
    }

    @Override
    void handleElement(Element element) {
        setText(element.getTextTrim());
    }

    abstract void setText(String text);
}
