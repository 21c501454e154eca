package unnamed;

import org.jdom.Element;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Base class for Handlers of specific XML Elements.
 *
 */
abstract class ElementHandler {
    protected final String name;
    private final String type;

    /**
     * Fired after each element this handler takes.
     */
    SimpleListenerManager listeners = new SimpleListenerManager();

    ElementHandler(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * @param element the Element to change state based (consumes the Element)
     */
    abstract void handleElement(Element element);

    /**
     * Resets the state kept by the ElementHandler
     */
    abstract void reset();

    /**
     * Attempts to handle the child of the current <code>Element</code>.
     * @param element the child <code>Element</code>
     * @return true if the <code>Element</code> was successfully handled or false if it was not addressed to this
     */
    boolean tryHandle(Element element) {
        // By default the name must be "<name>Seq_<type>", e.g. name "X" and type "moltype" gives
        // "XSeq_moltype".
        if (!matchesName(element.getName(), type)) return false;
        handleElement(element);
        listeners.fire();
        return true;
    }

    //allows subclasses to change the prefix and match on types
    protected String getElementPrefix() {
        return name + "Seq_";
    }

    protected boolean matchesName(String name, String suffix) {
        return name.equals(getElementPrefix() + suffix);
    }
}
