/*
 * Reads an element's "length" attribute as an int, with -1 meaning not yet seen.
 */
package unnamed;

import org.jdom.Element;

class LengthAttributeField extends TextHandler {

    private int length = -1;

    LengthAttributeField(String entityName) {
        super(entityName, "length");
    }

    @Override
    void setText(String text) {
        // Integer.parseInt throws NumberFormatException on text that is not a whole number.
        length = Integer.parseInt(text);
    }

    @Override
    boolean tryHandle(Element element) {
        super.tryHandle(element);
        return false;
    }

    int getLength() {
        return length;
    }

    @Override
    void reset() {
        length = -1;
    }
}
