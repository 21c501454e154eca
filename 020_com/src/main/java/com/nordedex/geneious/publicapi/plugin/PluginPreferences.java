package com.nordedex.geneious.publicapi.plugin;

import javax.swing.Icon;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * An Object that holds options and integrates into Geneious preferences.
 */
public abstract class PluginPreferences<T extends Options> {

    /**
     * Volatile so readers on other threads see the replacement made in applyDisplayableOptions.
     */
    private volatile T activeOptions;

    /**
     * Creates the active options and restores them from the saved preferences.
     * @throws IllegalStateException if the options have advanced options.
     */
    protected PluginPreferences() {
        activeOptions = createOptions();
        // Thrown during construction, before preferences are restored.
        if(activeOptions.hasAdvancedOptions()) {
            throw new IllegalStateException("PluginPreferences do not support advanced options");
        }
        activeOptions.restorePreferences(null, true);
    }

    /**
     * Override this method to create the options displayed in the preferences tab.
     * @return the options to display in the preferences tab.
     */
    abstract protected T createOptions();

    public abstract String getTabName();

    public Icon getTabIcon() {
        return null;
    }

    /**
     * Gets the options that are currently active (that is reflect what has been saved).
     * @return the currently active options.  May be updated the next time the {@link #applyDisplayableOptions(com.nordedex.geneious.publicapi.plugin.Options)} method is called.
     * It should not be modified from its valid values.
     */
    final public T getActiveOptions() {
        return activeOptions;
    }

    /**
     * Creates new Options and restores them to their set values.
     * @return An Options object representing the currently set preferences.  When the preferences dialog is shown this
     * object will be displayed.
     * @throws IllegalStateException if the {@link #createOptions()} implementation returns the same instance each time.
     */
    final public T getDisplayableOptions() {
        T options = createOptions();
        // A shared instance would let edits in the dialog change active options before they are
        // applied.
        if(options == activeOptions) {
            throw new IllegalStateException("PluginPreferences implementations must return a new Options instance from each invocation of " +
                    "createOptions. " + getClass() + " violates this.");
        }
        options.restorePreferences(null, true);
        return options;
    }

    /**
     * Saves the given options to the preferences. If the saved state differs from the active options, new active
     * options are created from the preferences and the listeners are notified.
     * @param optionsToApply Options that will be applied.
     */
    final public void applyDisplayableOptions(T optionsToApply) {
        // Saved first, then reloaded into a fresh instance, so active options always reflect what
        // was stored rather than the edited object.
        optionsToApply.savePreferences();

        T newActiveOptions = createOptions();
        newActiveOptions.restorePreferences(null, true);
        // Comparing description and state avoids firing listeners when saving changed nothing.
        if(newActiveOptions.getDescriptionAndState().equals(activeOptions.getDescriptionAndState())) {
            return; //options didn't actually change so no need to do anything
        }

        activeOptions = newActiveOptions;
        activeOptionsListeners.fire();
    }

    private SimpleListenerManager activeOptionsListeners = new SimpleListenerManager();

    public void addActiveOptionsChangedListener(SimpleListener listener) {
        activeOptionsListeners.add(listener);
    }

    public void removeActiveOptionsChangedListener(SimpleListener listener) {
        activeOptionsListeners.remove(listener);
    }
}
