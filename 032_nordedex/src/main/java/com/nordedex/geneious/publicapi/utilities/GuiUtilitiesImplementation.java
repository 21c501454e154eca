/*
 * Supplies the GUI utilities implementation that reads the system clipboard, times each read and
 * logs it, and turns the clipboard exceptions it catches into a null result. setImplementation
 * registers a new instance with GuiUtilities.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.utilities.Utils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

public class GuiUtilitiesImplementation implements GuiUtilities.Implementation {

    public static void setImplementation() {
        GuiUtilities.setImplementation(new GuiUtilitiesImplementation());
    }

    public Transferable getClibboardTransferable() {
        Utils.prepareForClipboardAccess();
        Clipboard clipboard = Toolkit.getDefaultToolkit()
                .getSystemClipboard();
        try {
            long start = SystemUtilities.milliTime();
            Transferable t = clipboard.getContents(null);

            long time = SystemUtilities.milliTime() - start;
            // Reads slower than 100 ms are logged as warnings, e.g. a 250 ms read warns while a 40
            // ms read is logged as info.
            if (time > 100) {
                ActivityLog.warning("Took %,d milliseconds to get clipboard contents :-(", time);
            } else {
                ActivityLog.info("Took %,d milliseconds to get clipboard contents", time);
            }
            return t;
        } catch (IllegalStateException e) {
             return null; 
        } catch (NullPointerException e) {
            TalkbackIncidentFactory.reportMaskedError("NullPointerException in Clipboard.getContents()");
            return null;
        } catch (IllegalArgumentException e) {
            TalkbackIncidentFactory.reportMaskedError("IllegalArgumentException in Clipboard.getContents()");
            return null;
        }
    }
}
