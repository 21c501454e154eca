package com.nordedex.iseek.application.globalSearch;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps track of which cell of the global search popup has the focus: the arrow keys move it
 * through the cells in the order they were registered, the mouse moves it to the cell under it,
 * and Enter executes it. The focus is remembered by cell ID, so it survives the popup being
 * rebuilt with new cells, until the query changes.
 */
class CellFocusManager {
    /**
     * What moved the focus.
     */
    enum EventSource {
        KEYBOARD,
        MOUSE
    }

    private final List<AbstractActionCell> cells = new ArrayList<AbstractActionCell>();
    private final List<Runnable> focusChangeListeners = new CopyOnWriteArrayList<Runnable>();
    private final MouseAdapter mouseFocus = new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
            if (e.getComponent() instanceof AbstractActionCell) {
                focus((AbstractActionCell) e.getComponent(), EventSource.MOUSE);
            }
        }
    };
    private AbstractActionCell focused;
    private String focusedId;
    private String query;

    void addFocusChangeListener(Runnable listener) {
        focusChangeListeners.add(listener);
    }

    Optional<AbstractActionCell> getFocusedCell() {
        return Optional.ofNullable(focused);
    }

    /**
     * Adds a cell at the end of the focus order. If it has the ID of the cell that had the focus,
     * it gets the focus.
     */
    void registerCell(AbstractActionCell cell) {
        if (cells.contains(cell)) {
            return;
        }
        cells.add(cell);
        cell.removeMouseListener(mouseFocus);
        cell.addMouseListener(mouseFocus);
        if (focused == null && focusedId != null && focusedId.equals(cell.getId())) {
            focus(cell, EventSource.KEYBOARD);
        }
    }

    /**
     * Registers every cell inside the panel.
     */
    void registerPanel(Container panel) {
        for (Component component : panel.getComponents()) {
            if (component instanceof AbstractActionCell) {
                registerCell((AbstractActionCell) component);
            } else if (component instanceof Container) {
                registerPanel((Container) component);
            }
        }
    }

    /**
     * Forgets a cell that is being removed, remembering its ID if it has the focus.
     */
    void trackCell(AbstractActionCell cell) {
        cells.remove(cell);
        cell.removeMouseListener(mouseFocus);
        if (cell == focused) {
            focusedId = cell.getId();
            focused = null;
            cell.setFocused(false);
        }
    }

    /**
     * A new query starts with no focus.
     */
    void setQuery(String newQuery) {
        if (!Objects.equals(query, newQuery)) {
            query = newQuery;
            clearFocus();
        }
    }

    /**
     * Forgets all cells and the focus.
     */
    void reset() {
        for (AbstractActionCell cell : cells) {
            cell.removeMouseListener(mouseFocus);
        }
        cells.clear();
        clearFocus();
    }

    void clearFocus() {
        AbstractActionCell old = focused;
        focused = null;
        focusedId = null;
        if (old != null) {
            old.setFocused(false);
            fireFocusChanged();
        }
    }

    void focusNext(EventSource source) {
        move(1, source);
    }

    void focusPrevious(EventSource source) {
        move(-1, source);
    }

    private void move(int step, EventSource source) {
        if (cells.isEmpty()) {
            return;
        }
        int index = focused == null ? (step > 0 ? 0 : cells.size() - 1) : cells.indexOf(focused) + step;
        if (index < 0 || index >= cells.size()) {
            return;
        }
        focus(cells.get(index), source);
    }

    private void focus(AbstractActionCell cell, EventSource source) {
        if (cell == focused) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = cell;
        focusedId = cell.getId();
        cell.setFocused(true);
        fireFocusChanged();
    }

    /**
     * Executes the focused cell, if there is one.
     */
    void executeFocused() {
        if (focused != null) {
            focused.execute();
        }
    }

    private void fireFocusChanged() {
        for (Runnable listener : focusChangeListeners) {
            listener.run();
        }
    }
}
