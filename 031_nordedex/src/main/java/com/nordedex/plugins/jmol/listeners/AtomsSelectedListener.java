/*
 * Adapts Jmol status callbacks to a single abstract atomsSelected(int) hook: every callback is an
 * empty no-op except scriptStatus, which watches for status text mentioning selected atoms and
 * passes the leading count to subclasses.
 */
package com.nordedex.plugins.jmol.listeners;

import org.jmol.api.JmolStatusListener;

public abstract class AtomsSelectedListener implements JmolStatusListener {
    public void notifyFileLoaded(String fullName, String fileName, String modelkitMode, Object clientFile, String errorMsg) {
    }

    public void setStatusMessage(String statusMessage) {
    }

    public void scriptEcho(String strEcho) {
    }

    public void notifyScriptTermination(String errType, int errLine) {
    }

    public abstract void atomsSelected(int atomCount);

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
        final String selectionDescription = "atoms selected";
        if(strStatus.contains(selectionDescription)) {
            // The count is the text before the first space, so "3 atoms selected" yields 3; a
            // non-numeric prefix makes parseInt throw NumberFormatException out of scriptStatus.
            int atomsSelected = Integer.parseInt(strStatus.substring(0, strStatus.indexOf(' ')));
            atomsSelected(atomsSelected);
        }
    }

}
