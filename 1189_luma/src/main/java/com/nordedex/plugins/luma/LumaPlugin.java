/*
 * Registers the Luma integration with Geneious: the Luma service, a JSON exporter for headless or
 * developer runs, and the Luma document operations. The operations are offered only after a
 * persistent logged-in flag has been stored. setHasLoggedIn writes that flag and fires
 * plugin-changed listeners, so Geneious asks for the operations again. initialize registers the
 * siRNA and Luma note types, and adds a preference listener that refires plugin-changed listeners
 * when the send-other-sequences setting changes.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.plugins.luma.predictedproducts.AnnotatePredictedProductsOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

public class LumaPlugin extends GeneiousPlugin {

    public static final String SIRNA_NOTE_TYPE_CODE = "dotmaticsSirna";
    public static final String ANTISENSE_NOTE_CODE = "antisense";

    /**
     * Stored in the Java Preferences node for this package, so the flag survives restarts; this
     * class only ever sets it to true.
     */
    private final String LUMA_LOGGED_IN_KEY = "Luma.hasLoggedInOnce";

    private final String LUMA_OTHER_SEQUENCES_ENABLED_KEY = "Luma.showSendOther";

    public void setHasLoggedIn() {
        // Does nothing once the flag is set, so listeners are fired only the first time a login is
        // recorded.
        if (!hasLoggedIn()) {
            Preferences.userNodeForPackage(LumaPlugin.class).putBoolean(LUMA_LOGGED_IN_KEY, true);

            // Logout on shutdown is ignored only while the plugin-changed listeners run, then
            // turned back on.
            LumaService.getSessionManager().ignoreLogoutOnShutdown(true);
            firePluginChangedListeners(); // Updates plugins so that the Luma operations are available
            LumaService.getSessionManager().ignoreLogoutOnShutdown(false);
        }
    }

    private boolean hasLoggedIn() {
        return Preferences.userNodeForPackage(LumaPlugin.class).getBoolean(LUMA_LOGGED_IN_KEY, false);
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
        return "1.4.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<>();
        // Until a login has been recorded, no operations are offered at all.
        if (hasLoggedIn()) {
            operations.add(new SendConstructDesignsOperation());
            operations.add(new SendValidationResultsOperation());
            operations.add(new UpdateMetadataOperation());
            operations.add(new RegisterBackbonesOperation());
            // Send Other Sequences is offered when the user preference enables it, and always when
            // not running from a distribution.
            if (UserEditablePreferences.getUserEditablePreferences().getBoolean(LUMA_OTHER_SEQUENCES_ENABLED_KEY, false) || !PrivateApiUtilities.isRunningFromADistribution()) {
                operations.add(new SendOtherSequencesOperation());
            }
            operations.add(new SendSequenceVariantsOperation());
            if (PrivateApiUtilities.showDevOnlyTools()) {
                operations.add(new AnnotatePredictedProductsOperation());
                operations.add(new SaveConstructDesignsOperation());
            }
        }
        return operations.toArray(new DocumentOperation[0]);
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The JSON exporter is offered only in headless runs or when developer tools are shown;
        // otherwise the array is empty.
        if (Geneious.isHeadless() || PrivateApiUtilities.showDevOnlyTools()) {
            return new DocumentFileExporter[] {
                    new LumaJSONExporter()
            };
        } else {
            return new DocumentFileExporter[0];
        }
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new LumaService()};
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        addSirnaNoteTypeIfNeeded();
        LumaUtils.ensureLumaNoteTypeRegistered();
        // A change to the send-other-sequences preference refires plugin listeners, so
        // getDocumentOperations runs again with the new value; other keys are ignored.
        UserEditablePreferences.getUserEditablePreferences().addPreferenceChangeListener(evt -> {
            if (evt.getKey().equals(LUMA_OTHER_SEQUENCES_ENABLED_KEY)) {
                firePluginChangedListeners();
            }
        });
    }

    /**
     * Synchronized and checked first, so the siRNA note type with its single antisense text field
     * is created and registered only when no type with that code exists yet.
     */
    private static synchronized void addSirnaNoteTypeIfNeeded() {
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(SIRNA_NOTE_TYPE_CODE);
        if(noteType == null) {
            final List<DocumentNoteField> fields = List.of(
                DocumentNoteField.createTextNoteField(
                    "Antisense",
                    "Bases of antisense strand",
                        ANTISENSE_NOTE_CODE,
                    Collections.emptyList(),
                    false
                )
            );
            noteType = DocumentNoteUtilities.createNewNoteType("siRNA Details", SIRNA_NOTE_TYPE_CODE, "", fields, true);
            DocumentNoteUtilities.setNoteType(noteType);
        }
    }
}
