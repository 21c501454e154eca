package unnamed;

import java.util.Collection;

/**
 * A handler that says which elements below the root it handles.
 */
public interface XmlElementHandler {
    /**
     * @return the names of the elements handled (and walked into) below the root element
     */
    Collection<String> getHandledElementNames();
}
