/*
 * Writes each forwarded event to the given stream as one line of XML, the format that
 * MacOsLauncher.listenForPipe reads back.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.apple.MacOsListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows Mac events (opening files, about etc...) to be forwarded over a stream
 */
class MacOsStreamListener extends MacOsListener {
    final PrintStream output;

    MacOsStreamListener(PrintStream output) {
        this.output = output;
    }

    @Override
    public void openFiles(List<File> files) {
        List<String> paths = new ArrayList<String>();

        for (File f : files) {
            try {
                // Files whose canonical path cannot be resolved are left out; if every one fails,
                // a message with an empty path list is still written.
                paths.add(f.getCanonicalPath());
            } catch (IOException ignored) {
            }
        }

        try {
            // If serialising fails, nothing is written for this event.
            output.println(new MacOsOpenfilesMessage(paths).toXmlString());
        } catch (IOException e) {
        }
    }


    @Override
    public void showAbout() {
        System.out.println("showAbout called ON THE WRONG THING!");
        try {
            output.println(new ShowAboutMessage().toXmlString());
        } catch (IOException e) {
        }
    }

    @Override
    public void showPreferences() {
        try {
            output.println(new ShowPreferencesMessage().toXmlString());
        } catch (IOException e) {
        }
    }
}
