package com.nordedex.plugins.jmol.termTable;

import javax.swing.JPanel;

/**
 * Abstract holder for the term panel type.
 *
 * @param <T> The type of value held by the term panel
 */
public abstract class TermTable<T> {

    /**
     * Swing panel that edits one term's value; subclasses supply the focus target and the value,
     * and may refuse to give a value when the input is not usable.
     */
    public abstract static class InternalTermPanel<T> extends JPanel {
        /**
         * Makes the default component focused, if there is one.
         */
        public abstract void focusDefault();

        /**
         * Gets the value currently held by this InternalTermPanel.
         *
         * @return the value.
         * @throws IllegalStateException if the value cannot be returned
         */
        public abstract T getValue() throws IllegalStateException;
    }
}
