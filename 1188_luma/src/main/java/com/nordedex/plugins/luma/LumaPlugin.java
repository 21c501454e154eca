/*
 * Plugin entry point for the Luma integration. It registers the login service, creates the siRNA
 * note type at start-up and supplies the document operations and the exporter. Operations are
 * offered only after a first login is recorded in Java preferences; runFirstLoginSetup records it
 * and fires plugin-changed listeners so the operation list is read again. A listener on the
 * user-editable preferences fires the same event when the show-send-other setting changes.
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
    /**
     * Code of the siRNA note type created in ensureNoteType. The field-name constant below is the
     * code of that type's single antisense text field.
     */
    public static final String SIRNA_NOTE_TYPE = "dotmaticsSirna";
    public static final String ANTISENSE_FIELD_NAME = "antisense";

    /**
     * Key in the java.util.prefs node for this package. The show-send-other key, by contrast,
     * lives in the user-editable preferences.
     */
    private final String hasLoggedInOncePref = "Luma.hasLoggedInOnce";
    private final String showSendOtherPref = "Luma.showSendOther";


    public void runFirstLoginSetup() {
        // Runs only once. The flag is stored before the listeners fire, so when they call
        // getDocumentOperations the full list comes back.
        if(!hasLoggedInOnce()) {
            java.util.prefs.Preferences.userNodeForPackage(LumaPlugin.class).putBoolean(hasLoggedInOncePref,  true);
            // The skip-logout flag is raised while the listeners run, so a service shutdown during
            // that call leaves the session logged in. Its previous value is then restored.
            boolean oldVal = LumaService.setSkipLogoutOnShutdown(true);
            firePluginChangedListeners();
            LumaService.setSkipLogoutOnShutdown(oldVal);
        }
    }

    private boolean hasLoggedInOnce() {
        return Preferences.userNodeForPackage(LumaPlugin.class).getBoolean(hasLoggedInOncePref, false);
    }

    @Override
    public String getName() {
        return "Luma Integration";
    }

    @Override
    public String getDescription() {
        return "Connect to Contoso Luma to submit and retrieve data";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getAuthors() {
        return "Acme Bio";
    }

    @Override
    public String getVersion() {
        return "1.4.6";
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
        List<DocumentOperation> ops = new ArrayList<DocumentOperation>();

        // Before any login this returns an empty array, and the operations appear only after
        // runFirstLoginSetup.
        if(hasLoggedInOnce()) {

            ops.add(new SendConstructDesignsOperation());
            ops.add(new SendValidationResultsOperation());
            ops.add(new UpdateMetadataOperation());
            ops.add(new RegisterBackbonesOperation());
            // The send-other operation is shown when the preference is on, or whenever the code is
            // not running from a distribution.
            if(UserEditablePreferences.getUserEditablePreferences().getBoolean(showSendOtherPref, false) || !PrivateApiUtilities.isRunningFromADistribution()) {
                ops.add(new SendOtherSequencesOperation());
            }
            ops.add(new SendSequenceVariantsOperation());
            if(PrivateApiUtilities.showDevOnlyTools()) {
                ops.add(new AnnotatePredictedProductsOperation());
                ops.add(new SaveConstructDesignsOperation());
            }
        }
        return ops.toArray(new DocumentOperation[0]);
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The JSON exporter is offered only in headless mode or when developer tools are shown;
        // otherwise an empty array is returned.
        if(!Geneious.isHeadless() && !PrivateApiUtilities.showDevOnlyTools()) {
            return new DocumentFileExporter[0];
        }
        return new DocumentFileExporter[]{new LumaJSONExporter()};
    }

    @Override
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new LumaService()};
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        ensureNoteType();
        LumaUtils.getNoteType();
        // Reacts only to the show-send-other key, so changes to other preferences do not rebuild
        // the plugin's operation list.
        UserEditablePreferences.getUserEditablePreferences().addPreferenceChangeListener(evt -> {
            if(evt.getKey().equals(showSendOtherPref)) {
                firePluginChangedListeners();
            }
        });
    }

    /**
     * Synchronized on the class so two callers cannot both find the type missing and both create
     * it. It is created only when no type has this code yet.
     */
    private static synchronized void ensureNoteType() {
        boolean haveNoteType = DocumentNoteUtilities.getNoteType(SIRNA_NOTE_TYPE) != null;
        if(!haveNoteType) {
            DocumentNoteType type = DocumentNoteUtilities.createNewNoteType("siRNA Details", SIRNA_NOTE_TYPE, "", java.util.List.of(
                    DocumentNoteField.createTextNoteField("Antisense", "Bases of antisense strand", ANTISENSE_FIELD_NAME, Collections.<String>emptyList(), false)
            ), true);
            DocumentNoteUtilities.setNoteType(type);
        }
    }
}
