/*
 * Base class for listeners that only care about file loads: every JmolStatusListener callback is
 * an empty no-op except notifyFileLoaded, which triggers the abstract onFileLoaded hook.
 */
package com.nordedex.plugins.jmol.listeners;

import org.jmol.api.JmolStatusListener;

/**
 * A FileLoadedListener that implements or partially implements JmolStatusListener
 */
public abstract class FileLoadedListener implements JmolStatusListener {
    public void notifyFileLoaded(String fullName, String fileName, String modelkitMode, Object clientFile, String errorMsg) {
        // Only a non-null modelkitMode fires onFileLoaded; the other four arguments, including
        // errorMsg, are not examined, so subclasses receive no file details.
        if(modelkitMode != null) {
            onFileLoaded();
        }
    }

    /**
     * Called when a full file has been loaded into Jmol
     */
    public abstract void onFileLoaded();

    public void setStatusMessage(String statusMessage) {
    }

    public void scriptEcho(String strEcho) {
    }

    public void notifyScriptTermination(String errType, int errLine) {
    }

    public void handlePopupMenu(int x, int y) {
    }

    public void notifyMeasurementsChanged() {
    }

    public void notifyFrameChanged(int frameNo) {
    }

    public void notifyAtomPicked(int atomIndex, String strInfo) {
    }

    public void showUrl(String urlString) {
    }

    public void showConsole(boolean showConsole) {
    }

    public void scriptStatus(String strStatus) {
    }
}
