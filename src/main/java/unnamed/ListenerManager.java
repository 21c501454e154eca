/*
 * Holds listeners until two events have both happened: a call to start(), and the service
 * registry's ready notification, which calls stop(). Each event fires its own listener set once on
 * the Swing event thread. The ready set fires after both events have occurred. Listeners added
 * after both events are scheduled straight away instead of stored. All state is static and guarded
 * by the class monitor.
 */
package unnamed;

import com.nordedex.core.services.ServiceRegistry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A Class for managing Listeners, so that they run after everything else...
 */
public class ListenerManager {



    private ListenerManager(){}

    private static SimpleListenerManager startListeners = new SimpleListenerManager();
    private static SimpleListenerManager readyListeners = new SimpleListenerManager();
    private static SimpleListenerManager stopListeners = new SimpleListenerManager();

    private static boolean stopped = false;
    private static boolean started = false;
    private static ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            stop();
        }
    };

    static {
        // Registering in the static initialiser hooks up the ready notification as soon as the
        // class loads.
        ServiceRegistry.instance.addReadyListener(actionListener);
    }

    public static synchronized void addListener(SimpleListener listener) {
        // When both flags are true, the ready listeners have already been scheduled, so storing
        // this listener would be too late and it is scheduled directly.
        if (started && stopped) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    listener.objectChanged();
                }
            });

        } else {
            readyListeners.add(listener);
        }
    }

    public static synchronized void start() {
        if (!started) {
            started = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    startListeners.fire();
                    startListeners = null;
                }
            });
            fireReadyListeners();
        } 
    }

    private static synchronized void stop() {
        if (!stopped) {
            stopped = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    stopListeners.fire();
                    stopListeners = null;
                }
            });
            fireReadyListeners();
        }
    }


    private static synchronized void fireReadyListeners() {
        // Both start and stop call this, and only the second of the two gets past the check, so
        // the ready set is scheduled once.
        if (!started || !stopped) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                readyListeners.fire();
                readyListeners = null;
            }
        });
    }
}
