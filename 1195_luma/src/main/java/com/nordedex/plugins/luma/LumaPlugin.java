/*
 * Plugin entry point for the Luma integration: it supplies the Luma service, creates the siRNA
 * note type on start-up, lists the document operations and the JSON exporter. Operations appear
 * only after a first login has been recorded in user preferences, and the extra send-other
 * operation only while a user preference enables it. runFirstLoginActions and a preference
 * listener both fire plugin-changed listeners so the plugin's lists can be asked for again.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

public class LumaPlugin extends GeneiousPlugin {

    public static final String DOTMATICS_SIRNA_NOTE_TYPE = "dotmaticsSirna";
    public static final String ANTISENSE_FIELD = "antisense";
    /**
     * Stored in the java.util.prefs user node for this package, so it persists across sessions.
     */
    private final String HAS_LOGGED_IN_PREF = "Luma.hasLoggedInOnce";
    private final String SHOW_SEND_OTHER_PREF = "Luma.showSendOther";

    /**
     * The preference is written before listeners are fired, so hasLoggedInOnce already returns
     * true when they react and getDocumentOperations then returns the operations; later calls do
     * nothing.
     */
    public void runFirstLoginActions() {
        if(!hasLoggedInOnce()) {
            Preferences pref = Preferences.userNodeForPackage(LumaPlugin.class);
            pref.putBoolean(HAS_LOGGED_IN_PREF, true);
            // The flag is only set while plugin listeners are notified of the first login
            LumaService.getSession().setFirstLogin(true);
            firePluginChangedListeners();
            LumaService.getSession().setFirstLogin(false);
        }
    }

    private boolean hasLoggedInOnce() {
        return Preferences.userNodeForPackage(LumaPlugin.class).getBoolean(HAS_LOGGED_IN_PREF, false);
    }

    @Override
    public String getName() {
        return "Luma Integration";
    }

    @Override
    public String getDescription() {
        return "Connect to Dotmatics Luma to submit and retrieve data";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getAuthors() {
        return "Nordedex";
    }

    @Override
    public String getVersion() {
        return "1.1.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202600";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<>();
        // Before the first login no operation is offered at all.
        if(hasLoggedInOnce()) {
            operations.add(new SendConstructDesignsOperation());
            operations.add(new SendValidationResultsOperation());
            operations.add(new UpdateMetadataOperation());
            operations.add(new RegisterBackbonesOperation());
            if(UserEditablePreferences.getUserEditablePreferences().getBoolean(SHOW_SEND_OTHER_PREF, false)) {
                operations.add(new SendOtherSequencesOperation());
            }
        }
        return operations.toArray(new DocumentOperation[0]);
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The exporter is offered only in headless mode or when developer tools are shown.
        return Geneious.isHeadless() || PrivateApiUtilities.showDevOnlyTools() ? new DocumentFileExporter[] { new LumaJSONExporter() } : new DocumentFileExporter[0];
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[] { new LumaService() };
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        // Creates the note type once and leaves an existing one as it is.
        ensureSirnaNoteType();

        // Changing the send-other preference fires plugin-changed listeners so the operation list
        // can be rebuilt with or without that operation.
        UserEditablePreferences.getUserEditablePreferences().addPreferenceChangeListener(event -> {
            if (event.getKey().equals(SHOW_SEND_OTHER_PREF)) {
                firePluginChangedListeners();
            }
        });
    }

    /**
     * Synchronized so concurrent calls cannot both find the type missing and both create it.
     */
    private static synchronized void ensureSirnaNoteType() {
        if (DocumentNoteUtilities.getNoteType(DOTMATICS_SIRNA_NOTE_TYPE) == null) {
            // The type holds a single text field for the antisense strand bases.
            DocumentNoteUtilities.setNoteType(DocumentNoteUtilities.createNewNoteType("siRNA Details", DOTMATICS_SIRNA_NOTE_TYPE, "",
                    List.of(DocumentNoteField.createTextNoteField("Antisense", "Bases of antisense strand", ANTISENSE_FIELD, Collections.emptyList(), false)),
                    true));
        }
    }
}
