/*
 * Registers the Luma integration with the host plugin framework: it always supplies one search
 * service, and it supplies three document operations only once a per-user preference flag records
 * a first login. handleFirstLogin sets that flag and then fires plugin-changed listeners, so the
 * host can ask for the operations again. initialize also registers an siRNA note type, with a
 * single antisense text field, when no note type with that code exists yet.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

public class LumaPlugin extends GeneiousPlugin {

    public static final String SIRNA_NOTE_TYPE = "dotmaticsSirna";
    public static final String ANTISENSE_FIELD = "antisense";

    /**
     * The preference is written before the listeners fire, so any call to getDocumentOperations
     * made while they run already sees the logged-in flag. LumaService's first-login flag is
     * raised only for the length of that firing and is then lowered again. When the flag is
     * already set, nothing happens.
     */
    public void handleFirstLogin() {
        if(!hasLoggedInOnce()) {
            // Remember that the user has logged in once
            Preferences prefs = Preferences.userNodeForPackage(LumaPlugin.class);
            prefs.putBoolean(HAS_LOGGED_IN_KEY, true);

            LumaService.getInstance().setFirstLoginInProgress(true);
            firePluginChangedListeners();
            LumaService.getInstance().setFirstLoginInProgress(false);
        }
    }

    private boolean hasLoggedInOnce() {
        Preferences prefs = Preferences.userNodeForPackage(LumaPlugin.class);
        return prefs.getBoolean(HAS_LOGGED_IN_KEY, false);
    }

    /**
     * Key in the user preferences node for this package; the same key is read by hasLoggedInOnce
     * and written by handleFirstLogin.
     */
    private final String HAS_LOGGED_IN_KEY = "Luma.hasLoggedInOnce";

    @Override
    public String getName() {
        return "Luma Integration";
    }

    public String getDescription() {
        return "Connect to Dotmatics Luma to submit and retrieve data";
    }

    public String getHelp() {
        return null;
    }

    public String getAuthors() {
        return "Nordedex";
    }

    @Override
    public String getVersion() {
        return "0.5.3";
    }

    public String getMinimumApiVersion() {
        return "4.202320";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Until the first login is recorded, an empty array is returned, so no Luma operations are
     * offered.
     */
    public DocumentOperation[] getDocumentOperations() {
        if (hasLoggedInOnce()) {
            return new DocumentOperation[]{
                    new SendConstructDesignsOperation(),
                    new SendValidationResultsOperation(),
                    new UpdateMetadataOperation()
            };
        } else {
            return new DocumentOperation[]{};
        }
    }

    public GeneiousService[] getServices() {
        return new GeneiousService[]{
                new LumaService()
        };
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        createNoteTypeIfMissing();
    }

    /**
     * Synchronized and static, so the check and the creation run under the class lock and
     * concurrent calls can't both find the type missing. The note type code is SIRNA_NOTE_TYPE and
     * its only field code is ANTISENSE_FIELD.
     */
    private synchronized static void createNoteTypeIfMissing() {
        if(DocumentNoteUtilities.getNoteType(SIRNA_NOTE_TYPE) == null) {
            DocumentNoteUtilities.setNoteType(DocumentNoteUtilities.createNewNoteType("siRNA Details", SIRNA_NOTE_TYPE, "",
                    List.of(
                            DocumentNoteField.createTextNoteField("Antisense", "Bases of antisense strand", ANTISENSE_FIELD, Collections.emptyList(), false)
                    ), true));
        }
    }
}
