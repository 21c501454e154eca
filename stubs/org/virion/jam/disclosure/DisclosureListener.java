// Stand-in for org.virion.jam.disclosure.DisclosureListener (JAM Swing toolkit; not served by any registry).
package org.virion.jam.disclosure;

import java.awt.Component;

/**
 * Told when a {@link DisclosureButton} opens or closes: first as it starts, then once it is done.
 */
public interface DisclosureListener {
    void opening(Component component);

    void opened(Component component);

    void closing(Component component);

    void closed(Component component);
}
