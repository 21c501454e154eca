/*
 * Registers the Luma integration with Geneious: its metadata, one LumaService, the Luma document
 * operations and a JSON exporter. Operations are listed only after a first login has been recorded
 * in Java user preferences. promptFirstLogin records it and fires plugin-changed listeners so the
 * lists are rebuilt. initialize registers an siRNA note type and refires those listeners when the
 * showSendOther preference changes.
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
import com.nordedex.plugins.luma.predictedproducts.AnnotatePredictedProductsOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

public class LumaPlugin extends GeneiousPlugin {
    /**
     * Note type code and field code for the siRNA note created in createSirnaNoteType.
     */
    public static final String sirnaNoteType = "dotmaticsSirna";
    public static final String antisenseFieldName = "antisense";
    /**
     * Stored in the Preferences node for this class's package, so it persists between runs.
     */
    private final String hasLoggedInOncePreference = "Luma.hasLoggedInOnce";

    //Hidden setting
    private final String showSendOtherPreference = "Luma.showSendOther";

    /// Record the first login and fire a plugin-changed event so that the Luma [DocumentOperation]s become available.
    public void promptFirstLogin() {
        // Acts only the first time; later calls do nothing.
        if(!hasLoggedInOnce()) {
            Preferences.userNodeForPackage(LumaPlugin.class).putBoolean(hasLoggedInOncePreference, true);
            // Logout is suppressed while listeners run. If that shuts a LumaService down, its
            // _shutdown leaves the shared session connected. The previous flag value is restored
            // afterwards.
            boolean wasSuppressed = LumaService.setLogoutSuppressed(true);
            firePluginChangedListeners();
            LumaService.setLogoutSuppressed(wasSuppressed);
        }
    }

    private boolean hasLoggedInOnce() {
        return Preferences.userNodeForPackage(LumaPlugin.class).getBoolean(hasLoggedInOncePreference, false);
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
        return "Acme Genomics";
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
        List<DocumentOperation> result = new ArrayList<>();
        // Returns an empty array until a first login has been recorded.
        if(hasLoggedInOnce()) {
            result.add(new SendConstructDesignsOperation());
            result.add(new SendValidationResultsOperation());
            result.add(new UpdateMetadataOperation());
            result.add(new RegisterBackbonesOperation());
            // Send-other is offered when the preference is on or when not running from a
            // distribution.
            if (UserEditablePreferences.getUserEditablePreferences().getBoolean(showSendOtherPreference, false) || !PrivateApiUtilities.isRunningFromADistribution()) {
                result.add(new SendOtherSequencesOperation());
            }
            result.add(new SendSequenceVariantsOperation());

            // Dev-only tools add two more operations.
            if(PrivateApiUtilities.showDevOnlyTools()) {
                result.add(new AnnotatePredictedProductsOperation());
                result.add(new SaveConstructDesignsOperation());
            }
        }
        return result.toArray(new DocumentOperation[0]);
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The exporter is offered only headless or with dev-only tools; otherwise an empty array
        // is returned.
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
        createSirnaNoteType();
        LumaUtilities.getLumaNoteType();

        // Only showSendOther refires plugin-changed listeners, so getDocumentOperations runs again
        // with the new value.
        UserEditablePreferences.getUserEditablePreferences().addPreferenceChangeListener(pce -> {
            if (pce.getKey().equals(showSendOtherPreference)) {
                firePluginChangedListeners();
            }
        });
    }

    /**
     * Synchronized and static, so two calls through this method cannot both see the type missing
     * and register it twice. An existing type is left as is.
     */
    private synchronized static void createSirnaNoteType() {
        if (DocumentNoteUtilities.getNoteType(sirnaNoteType) == null) {
            DocumentNoteUtilities.setNoteType(DocumentNoteUtilities.createNewNoteType("siRNA Details", sirnaNoteType, "",
                    List.of(DocumentNoteField.createTextNoteField("Antisense", "Bases of antisense strand", antisenseFieldName,
                            Collections.emptyList(), false)), true));
        }
    }
}
