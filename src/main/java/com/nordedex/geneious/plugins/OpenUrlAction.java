package com.nordedex.geneious.plugins;

import com.nordedex.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.utilities.GuiUtils;

import java.awt.event.ActionEvent;
import java.net.URL;

/**
 * An action that opens a fixed URL, without using the document manager.
 */
public class OpenUrlAction extends GeneiousAction {
    private final URL url;

    /**
     * The URL is opened directly in the browser and does not go through the document manager.
     */
    public OpenUrlAction(String name, URL url) {
        super(name);
        this.url = url;
    }

    public void actionPerformed(ActionEvent e) {
        DefaultHyperlinkListener.openLink(url, GuiUtils.getMainFrame());
    }
}
