package com.nordedex.geneious.publicapi.plugin;

import javax.swing.Icon;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Use this class to create a plugin preference pane in the application's Preferences dialog.
 * <p>
 * The values currently active in the Preferences are available through the {@link com.nordedex.geneious.publicapi.plugin.Options}
 * instance returned by {@link #getActiveOptions()}. When the preferences are changed, a new instance replaces it, so
 * this method should be invoked again to get the current values.
 * </p>
 */
public abstract class PluginPreferences<T extends Options> {
    /**
     * The field is volatile because applyDisplayableOptions replaces the whole instance and other
     * threads read it through getActiveOptions.
     */
    private volatile T activeOptions;

    protected PluginPreferences() {
        // This runs inside the superclass constructor, so subclass fields are not yet initialised
        // when createOptions is called.
        activeOptions = createOptions();
        // Options with advanced options are rejected outright, and no instance is created.
        if(activeOptions.hasAdvancedOptions()) {
            throw new IllegalStateException("PluginPreferences do not support advanced options");
        }
        activeOptions.restorePreferences(null, true);
    }

    /**
     * Should create a new set of Options representing all the options you wish to expose with the correct default values
     * @return The new options
     */
    protected abstract T createOptions();

    /**
     * Gets the name of this tab.
     * @return The name of the Options tab
     */
    public abstract String getTabName();

    /**
     * Gets the Icon for this tab.
     * @return The Icon for this Option Tab
     */
    public Icon getTabIcon() {
        return null;
    }

    /**
     * This returns options that represent the values currently in use by the Preferences
     * @return The options currently in use
     */
    public final T getActiveOptions() {
        return activeOptions;
    }

    /**
     * Gets the options instance to be used for the UI in the plugin Preferences pane.  This method can be called
     * multiple times and returns a new instance each time so all values in the UI will be reset
     * @return A new Options instance to be used within the Preferences pane
     */
    public final T getDisplayableOptions() {
        T options = createOptions();
        // The identity check enforces a fresh instance. Otherwise, edits made in the Preferences
        // pane would change the active options directly.
        if (options == activeOptions) {
            throw new IllegalStateException("PluginPreferences implementations must return a new Options instance from " +
                    "each invocation of createOptions. " + getClass() + " violates this.");
        }
        options.restorePreferences(null, true);
        return options;
    }

    /**
     * This takes in an Options object and saves its values to be active within the program.  If the values of this
     * options instance are different to the current values then the {@link #addActiveOptionsChangedListener(org.virion.jam.util.SimpleListener) active
     * options changed} listeners will be fired
     * @param displayedOptions The options representing the new state of the Preferences.
     */
    public final void applyDisplayableOptions(T displayedOptions) {
        // The values are saved first and then read back into a new instance, so the active options
        // match exactly what was stored.
        displayedOptions.savePreferences();
        T newActiveOptions = createOptions();
        newActiveOptions.restorePreferences(null, true);
        // The comparison uses getDescriptionAndState. When nothing changed, the old instance is
        // kept and no listener fires.
        if(newActiveOptions.getDescriptionAndState().equals(activeOptions.getDescriptionAndState())) {
            return;
        }
        // The new instance is published before the listeners fire, so listeners that call
        // getActiveOptions see the new values.
        activeOptions = newActiveOptions;
        activeOptionsChangeListeners.fire();
    }

    private SimpleListenerManager activeOptionsChangeListeners = new SimpleListenerManager();

    /**
     * Adds a listener that will be invoked whenever the values of the Preferences change.
     * @param listener The listener to be added
     */
    public void addActiveOptionsChangedListener(SimpleListener listener) {
        this.activeOptionsChangeListeners.add(listener);
    }

    /**
     * Removes a listener added through {@link #addActiveOptionsChangedListener(org.virion.jam.util.SimpleListener)}
     * @param listener The listener to be removed
     */
    public void removeActiveOptionsChangedListener(SimpleListener listener) {
        this.activeOptionsChangeListeners.remove(listener);
    }
}
