package com.nordedex.components;

import java.awt.Component;

import org.virion.jam.util.SimpleListener;

/**
 * A view of an ordered list whose selected item the user can move up and down; shown inside an
 * {@link ObjectOrderingPanel}, which supplies the move buttons.
 *
 * @param <C> the type of the view component
 */
public interface ObjectOrderingComponent<C extends Component> {

    /** Moves the selected item one place towards the start; does nothing if it is first or none is selected. */
    void moveSelectedItemUp();

    /** Moves the selected item one place towards the end; does nothing if it is last or none is selected. */
    void moveSelectedItemDown();

    /** @return the index of the selected item, or -1 if none is selected */
    int getSelectedIndex();

    /** @return the component showing the items */
    C getComponent();

    /** @param listener told whenever the order or the selection changes */
    void addContentsChangedListener(SimpleListener listener);

    /** @param listener told whenever the selection changes */
    void addSelectionListener(SimpleListener listener);

    /** @return the number of items */
    int getItemCount();
}
