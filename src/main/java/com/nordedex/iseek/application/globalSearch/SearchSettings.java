/*
 * Holds the mutable search depth and scope. Each setter stores its value and then fires every
 * registered listener. Listeners can be added here but not removed.
 */
package com.nordedex.iseek.application.globalSearch;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

final class SearchSettings {

    private SearchDepth depth;
    private SearchScope scope;

    private final SimpleListenerManager listeners = new SimpleListenerManager();

    public SearchSettings() {
        this(SearchDepth.getDefaultValue(), SearchScope.getDefaultValue());
    }

    public SearchSettings(SearchDepth depth, SearchScope scope) {
        this.depth = depth;
        this.scope = scope;
    }

    public SearchDepth getDepth() {
        return depth;
    }

    /**
     * Listeners fire even when the new value equals the old one.
     */
    public void setDepth(SearchDepth depth) {
        this.depth = depth;
        notifyListeners();
    }

    public SearchScope getScope() {
        return scope;
    }

    public void setScope(SearchScope scope) {
        this.scope = scope;
        notifyListeners();
    }

    private void notifyListeners() {
        listeners.fire();
    }

    void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public void resetToDefaults() {
        // Two notifications fire, and the first one shows the default depth alongside the
        // not-yet-reset scope.
        setDepth(SearchDepth.getDefaultValue());
        setScope(SearchScope.getDefaultValue());
    }
}
