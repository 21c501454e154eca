package com.nordedex.plugins.jmol.termTable;

import javax.swing.JPanel;

/**
 * A factory for creating <code>InternalTermPanel</code>s that specifies the
 * methods an internal term panel must support.
 *
 * @param <T> The type of value returned by the <code>InternalTermPanel</code>.
 */
@SuppressWarnings({"MethodOverridesStaticMethodOfSuperclass"})
public abstract class TermPanelFactory<T> {

    /**
     * A panel holding the components used to edit a single term.
     */
    public abstract static class InternalTermPanel<T> extends JPanel {

        /**
         * Moves the focus to this panel's default component.
         */
        public abstract void focusDefault();

        /**
         * Implementations should throw an <code>IllegalStateException</code>
         * with a specific error message when a panel does not return a valid
         * value (for example a requiring a text value but it is blank).
         * 
         * @return The currently selected value in the panel.
         * @throws IllegalStateException If the selected value is invalid.
         */
        public abstract T getValue() throws IllegalStateException;
    }

    /**
     * Creates a new blank internal term panel.
     *
     * @return The panel that a new term panel will contain.
     */
    public abstract InternalTermPanel<T> createPanel();
    
    /**
     * Creates a new internal term panel showing the given value.
     *
     * @param initial The initial value to show for the panel.
     * @return The panel that a new term panel will contain.
     */
    public abstract InternalTermPanel<T> createPanel(T initial);
}
