// Stand-in for org.virion.jam.util.SimpleListener (JAM Swing toolkit; not served by any registry).
package org.virion.jam.util;

/**
 * A listener told that something changed, without saying what. It is a
 * {@link jebl.util.SimpleListener}, so it can also be handed to the jebl library (for example
 * as a progress feedback action).
 */
public interface SimpleListener extends jebl.util.SimpleListener {
}
