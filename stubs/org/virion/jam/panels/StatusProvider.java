// Stand-in for org.virion.jam.panels.StatusProvider (JAM Swing toolkit; not served by any registry).
package org.virion.jam.panels;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Something with a status (a code and a text) that listeners can follow. Another provider can be laid over it
 * for a while (an override): while it is there, its status is the one shown.
 */
public interface StatusProvider {
    void addStatusListener(StatusListener listener);

    void removeStatusListener(StatusListener listener);

    /**
     * Stores the status and tells every listener.
     */
    void fireStatusChanged(int status, String text);

    int getStatus();

    String getStatusText();

    /**
     * Lays the given provider over this one: until it is removed, its status is shown to this one's listeners.
     */
    void addOverrideProvider(StatusProvider provider);

    /**
     * Takes an override away again; this provider's listeners are then told the status now shown.
     */
    void removeOverrideProvider(StatusProvider provider);

    /**
     * A plain StatusProvider that stores the last status and text. The override added last is the one shown.
     */
    class Helper implements StatusProvider {
        private final List<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();
        private final List<OverrideLink> overrides = new CopyOnWriteArrayList<OverrideLink>();
        private volatile int status;
        private volatile String statusText = "";

        public void addStatusListener(StatusListener listener) {
            listeners.add(listener);
        }

        public void removeStatusListener(StatusListener listener) {
            listeners.remove(listener);
        }

        /**
         * Stores this provider's own status; listeners hear of it only while no override is shown.
         */
        public void fireStatusChanged(int status, String text) {
            this.status = status;
            this.statusText = text;
            if (overrides.isEmpty()) {
                tellListeners(status, text);
            }
        }

        public int getStatus() {
            StatusProvider shown = shownOverride();
            return shown != null ? shown.getStatus() : status;
        }

        public String getStatusText() {
            StatusProvider shown = shownOverride();
            return shown != null ? shown.getStatusText() : statusText;
        }

        public void addOverrideProvider(StatusProvider provider) {
            OverrideLink link = new OverrideLink(provider);
            overrides.add(link);
            provider.addStatusListener(link);
            tellListeners(provider.getStatus(), provider.getStatusText());
        }

        public void removeOverrideProvider(StatusProvider provider) {
            for (OverrideLink link : overrides) {
                if (link.provider == provider) {
                    overrides.remove(link);
                    provider.removeStatusListener(link);
                    tellListeners(getStatus(), getStatusText());
                    return;
                }
            }
        }

        private StatusProvider shownOverride() {
            Object[] shown = overrides.toArray();
            return shown.length == 0 ? null : ((OverrideLink) shown[shown.length - 1]).provider;
        }

        private void tellListeners(int status, String text) {
            for (StatusListener listener : listeners) {
                listener.statusChanged(status, text);
            }
        }

        /**
         * Passes an override's changes on to this provider's listeners while that override is the one shown.
         */
        private class OverrideLink implements StatusListener {
            final StatusProvider provider;

            OverrideLink(StatusProvider provider) {
                this.provider = provider;
            }

            public void statusChanged(int status, String text) {
                if (shownOverride() == provider) {
                    tellListeners(status, text);
                }
            }
        }
    }
}
