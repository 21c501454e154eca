// Stand-in for org.virion.jam.framework.Exportable (JAM Swing toolkit; not served by any registry).
package org.virion.jam.framework;

import javax.swing.JComponent;

/**
 * Something that has a component to print or save as an image.
 */
public interface Exportable {
    JComponent getExportableComponent();
}
