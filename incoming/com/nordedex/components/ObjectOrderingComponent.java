package com.nordedex.components;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

/**
 * A component that shows a list of items and lets the user move the selected item up or down.
 *
 * @param <T> the kind of component shown
 */
public interface ObjectOrderingComponent<T extends JComponent> {

    void moveSelectedItemUp();

    void moveSelectedItemDown();

    /**
     * @return the index of the selected item, or -1 if none
     */
    int getSelectedIndex();

    T getComponent();

    /**
     * The listener is told whenever the items or their order change.
     */
    void addContentsChangedListener(SimpleListener listener);

    void addSelectionListener(SimpleListener listener);

    int getItemCount();
}
