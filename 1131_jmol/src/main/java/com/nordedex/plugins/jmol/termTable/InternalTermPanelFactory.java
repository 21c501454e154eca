package com.nordedex.plugins.jmol.termTable;

import javax.swing.JPanel;

public abstract class InternalTermPanelFactory<T> {
    /**
     * @return A new, empty TermPanel
     */
    public abstract InternalTermPanel<T> create();

    /**
     * @param t the initial value to put in the TermPanel
     * @return A TermPanel initialised with the given value
     */
    public abstract InternalTermPanel<T> create(T t);

    /**
     * The inner panel (not including buttons etc) of a row in a TermTable
     */
    public static abstract class InternalTermPanel<T> extends JPanel {
        /**
         * Implementations throw IllegalStateException when the entered value is not valid; the
         * table turns this into a per-row message.
         */
        public abstract T getValue() throws IllegalStateException;
        public abstract void focusDefault();



    }
}
