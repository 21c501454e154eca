package com.nordedex.iseek.plugin.wrapperplugins;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * One step of the wrapper plugin editor: a component that edits part of the plugin data, tells its
 * listeners when anything changed and says whether what it holds is valid.
 */
abstract class PluginEditorPage {
    private final SimpleListenerManager changeListeners = new SimpleListenerManager();

    PluginEditorPage() {
    }

    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Tells the listeners that the page content changed, so the editor checks it again.
     */
    protected void fireChangeEvent() {
        changeListeners.fire();
    }

    /**
     * @return the component showing this page
     */
    public abstract JComponent getComponent2();

    /**
     * @return null when the page is valid, otherwise the problem to show (empty to block without a
     *         message)
     */
    public abstract String validate();
}
