/*
 * Runs in the background and, for each tree node mapped to a URL string, opens a connection and
 * follows at most one Location header. It then appends the reported content length, formatted as a
 * byte size, to the node's label. Each label change is announced to the owner's tree model on the
 * Swing thread. Cancellation is checked before each entry and again inside each UI callback, and
 * entries whose URL is malformed or whose connection fails are left unchanged.
 */
package com.nordedex.plugins.ucscAnnotation.options.trackselectionoption;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import jebl.util.Cancelable;

class SizeLookupThread extends Thread {
    /**
     * Keys are SelectableTreeNode instances and values are URL strings, as the casts in run
     * require.
     */
    final Map entries;
    final Cancelable cancelable;
    final TrackSelectionOption owner;

    SizeLookupThread(TrackSelectionOption owner, String name, Map entries, Cancelable cancelable) {
        super(name);
        this.owner = owner;
        this.entries = entries;
        this.cancelable = cancelable;
    }

    public void run() {
        for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
            // Checked only between entries, so a connection already being opened completes first.
            if (cancelable.isCanceled()) return;
            Map.Entry entry = (Map.Entry) it.next();
            try {
                URLConnection connection = new URL((String) entry.getValue()).openConnection();
                // A single redirect is followed; a further Location on the second connection is
                // not read.
                String l = connection.getHeaderField("Location");
                if (l != null) {
                    connection = new URL(l).openConnection();
                }

                // ok get the size
                ((SelectableTreeNode) entry.getKey()).setUserObject(((SelectableTreeNode) entry.getKey()).getUserObject()
                        + " (" + StringUtilities.bytesToString(connection.getContentLength()) + ")");

                // nodeChanged is skipped when cancelled or when the owner's tree does not yet
                // exist; the label has already been changed either way.
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        if (cancelable.isCanceled()) return;
                        if (owner.tree != null) {
                            ((DefaultTreeModel) owner.tree.getModel()).nodeChanged((TreeNode) entry.getKey());
                        }
                    }
                });
            } catch (MalformedURLException e) {
                // skip
            } catch (IOException e) {
                // skip
            }
        }
    }
}
