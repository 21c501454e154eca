// Stand-in for org.virion.jam.controlpanels.ControlsSettings (JAM Swing toolkit; not served by any registry).
package org.virion.jam.controlpanels;

import java.util.HashMap;

/**
 * The settings of a palette's controls, by key.
 */
public class ControlsSettings extends HashMap<String, Object> {
}
