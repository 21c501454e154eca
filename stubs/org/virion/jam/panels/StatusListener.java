// Stand-in for org.virion.jam.panels.StatusListener (JAM Swing toolkit; not served by any registry).
package org.virion.jam.panels;

/**
 * Told when a {@link StatusProvider}'s status changes.
 */
public interface StatusListener {
    /**
     * @param status the status code (1 means working)
     * @param text   the status text
     */
    void statusChanged(int status, String text);
}
