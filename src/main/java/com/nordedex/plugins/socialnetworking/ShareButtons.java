package com.nordedex.plugins.socialnetworking;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.iseek.gui.DocumentViewerWrapper;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

/**
 * The "Share" action of document viewers.
 */
public class ShareButtons {

    private ShareButtons() {
    }

    /**
     * @return an action that copies a short description of what the viewer shows (the viewer name
     *         and the document names) to the clipboard, ready to paste into a message
     */
    public static GeneiousAction createShareAction(final DocumentViewerWrapper viewerWrapper, final AnnotatedPluginDocument[] documents) {
        return new GeneiousAction("Share", "Copy a description of this view to the clipboard for sharing") {
            @Override
            public void actionPerformed(ActionEvent e) {
                StringBuilder text = new StringBuilder(viewerWrapper.getName()).append(" of ");
                for (int i = 0; i < documents.length; i++) {
                    if (i > 0) {
                        text.append(", ");
                    }
                    text.append(documents[i].getName());
                }
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text.toString()), null);
                Dialogs.showMessageDialog("A description of this view has been copied to the clipboard.", "Share");
            }
        };
    }
}
