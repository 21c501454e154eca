/*
 * Registers the plugin with the host, exposing LumaService as its one service and, once a first
 * login has been recorded, the upload operation. A per-user preference flag gates the operation
 * list. getDocumentOperations returns nothing until runFirstLoginFlow sets the flag and fires the
 * plugin-changed listeners, which makes the host ask for the operations again. initialize also
 * creates the siRNA note type with its single antisense text field if no note type is registered
 * under NOTE_TYPE_ID yet.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

public class LumaPlugin extends GeneiousPlugin {
    public static final String NOTE_TYPE_ID = "dotmaticsSirna";
    public static final String ANTISENSE_FIELD_ID = "antisense";

    /**
     * Key of a boolean in the user Preferences node for this package; it persists across sessions
     * and is only ever set to true here.
     */
    private final String LOGGED_IN_PREF_KEY = "Luma.hasLoggedInOnce";

    /**
     * Does nothing once the flag is set, so the listener refresh below runs at most once for a
     * given user preferences store.
     */
    public void runFirstLoginFlow() {
        if (!hasLoggedInOnce()) {
            // The flag must be written before the listeners fire, because the reload calls
            // getDocumentOperations, which reads it.
            Preferences.userNodeForPackage(LumaPlugin.class).putBoolean(LOGGED_IN_PREF_KEY, true);

            // Enable the refresh ability for the next refresh operation
            LumaService.getSessionManager().setRefreshEnabled(true);

            // this causes Geneious to refresh this plugin and reload its Document Operations
            firePluginChangedListeners();

            // Revert to disabling the refresh ability
            LumaService.getSessionManager().setRefreshEnabled(false);

        }
    }

    private boolean hasLoggedInOnce() {
        return Preferences.userNodeForPackage(LumaPlugin.class).getBoolean(LOGGED_IN_PREF_KEY, false);
    }

    @Override
    public String getName() {
        return "Luma Integration";
    }

    @Override
    public String getDescription() {
        return "Connect to Example Sciences Luma to submit and retrieve data";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getAuthors() {
        return "Example Bio";
    }

    @Override
    public String getVersion() {
        return "0.3.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202320";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        if(hasLoggedInOnce()) {
            return new DocumentOperation[] { new LumaUploadOperation() };
        }
        else{
            return  new DocumentOperation[0];
        }
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[] { new LumaService() };
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);

        ensureNoteType();
    }

    /**
     * Static and synchronized so concurrent initializations check for and create the note type as
     * one step and do not register it twice.
     */
    private static synchronized void ensureNoteType() {
        if(DocumentNoteUtilities.getNoteType(LumaPlugin.NOTE_TYPE_ID) == null) {
            DocumentNoteType note = DocumentNoteUtilities.createNewNoteType(
                    "siRNA Details",
                    NOTE_TYPE_ID,
                    "",
                    List.of(
                            DocumentNoteField.createTextNoteField(
                                    "Antisense",
                                    "Bases of antisense strand",
                                    ANTISENSE_FIELD_ID,
                                    Collections.<String>emptyList(),
                                    false
                            )
                    ),
                    true
            );
            DocumentNoteUtilities.setNoteType(note);
        }
    }
}
