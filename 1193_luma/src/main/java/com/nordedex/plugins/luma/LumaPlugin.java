/*
 * Registers the Luma integration with Geneious by supplying its document operations, an optional
 * JSON exporter and the LumaService, and by setting up a note type and a preference listener at
 * startup. No operations are offered until performFirstTimeLogin has stored a flag in the user's
 * Java preferences. Setting that flag fires the plugin-changed listeners. LumaService logout is
 * suppressed while they run, so any LumaService shutdown during that refresh keeps the session. A
 * change to the show-other preference also fires those listeners, because the operation list
 * depends on it.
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
     * Key of the custom note type created in ensureSirnaNoteType; antisenseFieldKey is the key of
     * that type's single text field.
     */
    public static final String sirnaNoteTypeKey = "dotmaticsSirna";
    public static final String antisenseFieldKey = "antisense";

    /**
     * The two keys live in different stores: the first in java.util.prefs under this package's
     * user node, the second in Geneious user-editable preferences.
     */
    private final String hasLoggedInOncePreference = "Luma.hasLoggedInOnce";
    private final String showSendOtherPreference = "Luma.showSendOther";

    /**
     * Only the first call per user does anything. It sets the flag, fires plugin-changed listeners
     * with LumaService logout suppressed, and then restores the previous suppression value rather
     * than forcing it to false.
     */
    public void performFirstTimeLogin() {
        if (!hasLoggedInOnce()) {
            Preferences.userNodeForPackage(LumaPlugin.class).putBoolean(hasLoggedInOncePreference, true);
            boolean oldValue = LumaService.setLogoutSuppressed(true);
            firePluginChangedListeners();
            LumaService.setLogoutSuppressed(oldValue);
        }

    }

    /**
     * Falls back to false when the preference has never been written, so a new user sees no
     * operations.
     */
    private boolean hasLoggedInOnce() {
        return Preferences.userNodeForPackage(LumaPlugin.class).getBoolean(hasLoggedInOncePreference, false);
    }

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
        return "1.4.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        List<DocumentOperation> operations = new ArrayList<DocumentOperation>();
        // The early return gives an empty array until performFirstTimeLogin has run.
        if (!hasLoggedInOnce()) {
            return operations.toArray(new DocumentOperation[0]);
        }
        operations.add(new SendConstructDesignsOperation());
        operations.add(new SendValidationResultsOperation());
        operations.add(new UpdateMetadataOperation());
        operations.add(new RegisterBackbonesOperation());

        UserEditablePreferences preferences = UserEditablePreferences.getUserEditablePreferences();
        // Send Other Sequences is added if the user preference is on, or whenever the code is not
        // running from a distribution.
        if (preferences.getBoolean(showSendOtherPreference, false) || !PrivateApiUtilities.isRunningFromADistribution()) {
            operations.add(new SendOtherSequencesOperation());
        }
        operations.add(new SendSequenceVariantsOperation());
        // These two operations are only available while dev-only tools are shown.
        if (PrivateApiUtilities.showDevOnlyTools()) {
            operations.add(new AnnotatePredictedProductsOperation());
            operations.add(new SaveConstructDesignsOperation());
        }

        return operations.toArray(new DocumentOperation[0]);
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // only show exporter in headless mode or when dev-only tools are enabled.
        if (Geneious.isHeadless() || PrivateApiUtilities.showDevOnlyTools()) {
            return new DocumentFileExporter[]{
                    new LumaJSONExporter()
            };
        } else {
            return new DocumentFileExporter[0];
        }
    }

    public GeneiousService[] getServices() {
        return new GeneiousService[]{new LumaService()};
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        super.initialize(pluginUserDirectory, pluginDirectory);
        ensureSirnaNoteType();
        ProductTranslator.initialize();
        // Listens only for the show-other key, since getDocumentOperations reads that preference;
        // other preference changes do not refresh the plugin.
        UserEditablePreferences.getUserEditablePreferences().addPreferenceChangeListener(e -> {
            if (e.getKey().equals(showSendOtherPreference)) {
                firePluginChangedListeners();
            }
        });
    }

    /**
     * Static and synchronized, so two initializations cannot both pass the existence check and
     * create the note type twice. Returns early if a type with this key already exists.
     */
    private synchronized static void ensureSirnaNoteType() {
        if (DocumentNoteUtilities.getNoteType(sirnaNoteTypeKey) != null) {
            return;
        }
        final String sirnanoteTypeDesc = "siRNA Details";

        // A single text field with no preset values; the note type is registered under
        // sirnaNoteTypeKey with an empty third argument.
        List<DocumentNoteField> properties = List.of(
                DocumentNoteField.createTextNoteField("Antisense", "Bases of antisense strand",
                        antisenseFieldKey, Collections.emptyList(), false));

        DocumentNoteType docNoteType = DocumentNoteUtilities.createNewNoteType(sirnanoteTypeDesc, sirnaNoteTypeKey, "", properties,true);
        DocumentNoteUtilities.setNoteType(docNoteType);
    }
}
