/*
 * Fans out each Jmol status callback to every registered JmolStatusListener in registration order,
 * so several independent listeners can share one Jmol status source. Every dispatch method is
 * synchronized on this object and follows the same pattern: raise the notifying flag, call each
 * listener, lower the flag, then apply removals requested during the loop and clear that queue.
 * Because Java monitors are reentrant, a listener may call removeListener from inside its callback
 * on the same thread, while other threads block until the dispatch finishes.
 */
package com.nordedex.plugins.jmol.listeners;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jmol.api.JmolStatusListener;

public class CompositeJmolStatusListener implements JmolStatusListener{
    /**
     * Registered listeners in call order; ArrayList allows duplicates, so a listener added twice
     * is notified twice and one removeListener call removes only its first occurrence.
     */
    private List listeners = new ArrayList();
    /**
     * Listeners whose removal was requested while a dispatch loop was iterating; emptied at the
     * end of every dispatch.
     */
    private List pendingRemovals = new ArrayList();
    /**
     * True only between the start and end of a dispatch loop; decides whether removeListener acts
     * at once or defers.
     */
    private boolean notifying = false;

    public synchronized void addListener(JmolStatusListener listener) {
        listeners.add(listener);
    }

    /**
     * Removing from listeners while it is being iterated would make the iterator fail, so a
     * mid-dispatch removal is queued and that listener still receives the current event.
     */
    public synchronized void removeListener(JmolStatusListener listener) {
        if(notifying) {
            pendingRemovals.add(listener);
        } else {
            listeners.remove(listener);
        }
    }

    /**
     * Example: with listeners [A, B], if A calls removeListener(A) inside this callback, A is
     * queued, B is still notified, and A is dropped from the list after the loop; later events
     * reach only B.
     */
    public synchronized void setStatusMessage(String statusMessage) {
        notifying = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            JmolStatusListener listener = (JmolStatusListener)iterator.next();
            listener.setStatusMessage(statusMessage);
        }
        // Lowered before the queue is drained; the drain calls listeners.remove directly, and
        // removals requested from here on need no deferral.
        notifying = false;
        for (Iterator iterator = pendingRemovals.iterator(); iterator.hasNext();) {
            JmolStatusListener statusListener = (JmolStatusListener)iterator.next();
            listeners.remove(statusListener);
        }
        // Without clearing, every later dispatch would remove these listeners again, including any
        // that were re-added in the meantime.
        pendingRemovals.clear();
    }

    public synchronized void scriptEcho(String strEcho) {
        notifying = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            JmolStatusListener listener = (JmolStatusListener)iterator.next();
            listener.scriptEcho(strEcho);
        }
        notifying = false;
        for (Iterator iterator = pendingRemovals.iterator(); iterator.hasNext();) {
            JmolStatusListener statusListener = (JmolStatusListener)iterator.next();
            listeners.remove(statusListener);
        }
        pendingRemovals.clear();
    }

    /**
     * Same dispatch-then-drain pattern; AtomsSelectedListener instances registered here parse the
     * selection count out of this text.
     */
    public synchronized void scriptStatus(String strStatus) {
        notifying = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            JmolStatusListener listener = (JmolStatusListener)iterator.next();
            listener.scriptStatus(strStatus);
        }
        notifying = false;
        for (Iterator iterator = pendingRemovals.iterator(); iterator.hasNext();) {
            JmolStatusListener statusListener = (JmolStatusListener)iterator.next();
            listeners.remove(statusListener);
        }
        pendingRemovals.clear();
    }

    public synchronized void notifyScriptTermination(String errType, int errLine) {
        notifying = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            JmolStatusListener listener = (JmolStatusListener)iterator.next();
            listener.notifyScriptTermination(errType, errLine);
        }
        notifying = false;
        for (Iterator iterator = pendingRemovals.iterator(); iterator.hasNext();) {
            JmolStatusListener statusListener = (JmolStatusListener)iterator.next();
            listeners.remove(statusListener);
        }
        pendingRemovals.clear();
    }

    public synchronized void handlePopupMenu(int x, int y) {
        notifying = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            JmolStatusListener listener = (JmolStatusListener)iterator.next();
            listener.handlePopupMenu(x, y);
        }
        notifying = false;
        for (Iterator iterator = pendingRemovals.iterator(); iterator.hasNext();) {
            JmolStatusListener statusListener = (JmolStatusListener)iterator.next();
            listeners.remove(statusListener);
        }
        pendingRemovals.clear();
    }

    /**
     * Takes no arguments; each listener is simply told that measurements changed, then the removal
     * queue is drained as in the other methods.
     */
    public synchronized void notifyMeasurementsChanged() {
        notifying = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            JmolStatusListener listener = (JmolStatusListener)iterator.next();
            listener.notifyMeasurementsChanged();
        }
        notifying = false;
        for (Iterator iterator = pendingRemovals.iterator(); iterator.hasNext();) {
            JmolStatusListener statusListener = (JmolStatusListener)iterator.next();
            listeners.remove(statusListener);
        }
        pendingRemovals.clear();
    }

    public synchronized void notifyFrameChanged(int frameNo) {
        notifying = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            JmolStatusListener listener = (JmolStatusListener)iterator.next();
            listener.notifyFrameChanged(frameNo);
        }
        notifying = false;
        for (Iterator iterator = pendingRemovals.iterator(); iterator.hasNext();) {
            JmolStatusListener statusListener = (JmolStatusListener)iterator.next();
            listeners.remove(statusListener);
        }
        pendingRemovals.clear();
    }

    public synchronized void notifyAtomPicked(int atomIndex, String strInfo) {
        notifying = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            JmolStatusListener listener = (JmolStatusListener)iterator.next();
            listener.notifyAtomPicked(atomIndex, strInfo);
        }
        notifying = false;
        for (Iterator iterator = pendingRemovals.iterator(); iterator.hasNext();) {
            JmolStatusListener statusListener = (JmolStatusListener)iterator.next();
            listeners.remove(statusListener);
        }
        pendingRemovals.clear();
    }

    /**
     * Only forwards the URL string; opening it, if at all, is left to each listener.
     */
    public synchronized void showUrl(String urlString) {
        notifying = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            JmolStatusListener listener = (JmolStatusListener)iterator.next();
            listener.showUrl(urlString);
        }
        notifying = false;
        for (Iterator iterator = pendingRemovals.iterator(); iterator.hasNext();) {
            JmolStatusListener statusListener = (JmolStatusListener)iterator.next();
            listeners.remove(statusListener);
        }
        pendingRemovals.clear();
    }

    public synchronized void showConsole(boolean showConsole) {
        notifying = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            JmolStatusListener listener = (JmolStatusListener)iterator.next();
            listener.showConsole(showConsole);
        }
        notifying = false;
        for (Iterator iterator = pendingRemovals.iterator(); iterator.hasNext();) {
            JmolStatusListener statusListener = (JmolStatusListener)iterator.next();
            listeners.remove(statusListener);
        }
        pendingRemovals.clear();
    }

    /**
     * Passes all five arguments through unchanged; FileLoadedListener instances registered here
     * react only when modelkitMode is non-null.
     */
    public synchronized void notifyFileLoaded(String fullName, String fileName, String modelkitMode, Object clientFile, String errorMsg) {
        notifying = true;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
            JmolStatusListener listener = (JmolStatusListener)iterator.next();
            listener.notifyFileLoaded(fullName, fileName, modelkitMode, clientFile, errorMsg);
        }
        notifying = false;
        for (Iterator iterator = pendingRemovals.iterator(); iterator.hasNext();) {
            JmolStatusListener statusListener = (JmolStatusListener)iterator.next();
            listeners.remove(statusListener);
        }
        pendingRemovals.clear();
    }
}
