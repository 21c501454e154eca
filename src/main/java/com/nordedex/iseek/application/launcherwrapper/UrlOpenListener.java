/*
 * Runs when the startup notifier fires and dispatches a parsed link: a file URL starts a
 * UrlFileImporter thread, and a URN list starts a UrnSelectionThread.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.net.MalformedURLException;
import java.net.URL;

import org.virion.jam.util.SimpleListener;

final class UrlOpenListener implements SimpleListener {
    final GeneiousUrlHandler.ParsedUrl parsed;

    UrlOpenListener(GeneiousUrlHandler.ParsedUrl parsed) {
        this.parsed = parsed;
    }

    @Override
    public void objectChanged() {
        // A non-null url means the file form; otherwise urns is set. An invalid URL string is
        // shown in an error dialog and nothing is imported.
        if (parsed.url != null) {
            try {
                new UrlFileImporter(this, null, new URL(parsed.url)).start();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Dialogs.showMessageDialog(e.getMessage(), "Error Opening url", null, Dialogs.DialogIcon.ERROR);
            }
        } else {
            new UrnSelectionThread(this, "Select URNs from link").start();
        }
    }
}
