/*
 * Gives GuiUtilities a clipboard reader that fetches the system clipboard contents and logs how
 * long the read took. It returns null instead of throwing when the clipboard is unavailable or the
 * read fails; NullPointerException and IllegalArgumentException failures are also reported as
 * incidents.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.utilities.Utils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

public class GuiUtilitiesImplementation implements GuiUtilities.Implementation {
    public static void setImplementation() {
        GuiUtilities.setImplementation(new GuiUtilitiesImplementation());
    }
    
    public Transferable getClipboardTransferable() {
        Utils.ensureToolkitInitialized();

        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            long t = SystemUtilities.milliTime();
            Transferable transferable = systemClipboard.getContents(null);
            long l = SystemUtilities.milliTime()-t;
            // Reads slower than 100 ms are logged as warnings, faster ones as info.
            if(l > 100) {
                ApplicationLog.warning("Took %,d milliseconds to get clipboard contents :-(", l);
            } else {
                ApplicationLog.info("Took %,d milliseconds to get clipboard contents", l);
            }
            return transferable;
        } catch (IllegalStateException e) {
            return null;
        } catch (NullPointerException e) {
               TalkbackIncidentFactory.reportIncident("NullPointerException in Clipboard.getContents()");
               return null;
           }
           catch(IllegalArgumentException e) {
               TalkbackIncidentFactory.reportIncident("IllegalArgumentException in Clipboard.getContents()");
               return null;
           }
    }
}
