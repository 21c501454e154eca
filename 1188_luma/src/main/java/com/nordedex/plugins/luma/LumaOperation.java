/*
 * Base class for Luma document operations. It wraps option creation and execution in a license
 * check, and execution in a login check too. Each check shows a dialog and then cancels by
 * throwing DocumentOperationException.Canceled. Subclasses implement performLumaOperation and the
 * two message getters. The base class then shows the cancel message if progress was canceled, or
 * the success message if results are non-null.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

abstract class LumaOperation extends DocumentOperation {

    static final String attachedMetadataMessage = "Luma details have been attached to the sequences as meta-data, accessible from the Info tab";

    /**
     * Creates an action in the Luma submenu that is left out of the popup menu, is hidden from
     * workflows and is limited to Pro.
     */
    static GeneiousActionOptions createLumaActionOptions(String name, double inMenuPriority) {
        return GeneiousActionOptions.createSubmenuActionOptions(LumaMenuActions.LUMA_MENU,
                new GeneiousActionOptions(name, null, IconUtilities.getIconsFromPrefix("luma"))
        ).setInPopupMenu(false, inMenuPriority).setAvailableToWorkflows(false).setProOnly(true);
    }


    /**
     * Final so no subclass can skip the license check; subclasses override createOptions instead.
     */
    @Override
    public final Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        checkLicense();
        return createOptions(annotatedDocuments);
    }

    @SuppressWarnings({"RefusedBequest", "UnusedParameters"})
    protected Options createOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return null;
    }

    @Override
    public final List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        // The license is checked before the login, so an unlicensed user sees the upgrade dialog
        // instead of a login prompt.
        checkLicense();
        checkLoggedIn();

        List<AnnotatedPluginDocument> results = performLumaOperation(annotatedDocuments, progress, options);

        // Cancellation is tested first. A null result from an uncanceled run shows no dialog at
        // all.
        if (progress.isCanceled()) {
            Dialogs.showMessageDialog(getCanceledMessage());
        } else if (results != null) {
            Dialogs.showMessageDialog(getSuccessMessage());
        }
        return results;
    }

    protected abstract String getCanceledMessage();
    protected abstract String getSuccessMessage();

    protected abstract List<AnnotatedPluginDocument> performLumaOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException;

    /**
     * Each call adds a new history entry holding a single field. An IOException from the history
     * store is rethrown as a DocumentOperationException that names the document.
     */
    static void addHistoryField(AnnotatedPluginDocument doc, String code, String name, String value) throws DocumentOperationException {
        try {
            DocumentHistoryEntry entry = doc.getDocumentHistory().createDocumentHistoryEntry();
            entry.addField(code, name, value);
            doc.getDocumentHistory().addHistoryEntry(entry);
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to set history for document " + doc.getName(), e);
        }
    }

    private static void checkLicense() throws DocumentOperationException.Canceled {
        if(!LumaUtils.isLumaEnabled()) {
            License.GatedFeature.Luma.showLicenseUpgradeRequiredDialog();
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Before canceling, the Luma service is selected so the user lands on its login panel.
     */
    private void checkLoggedIn() throws DocumentOperationException.Canceled {
        if (!LumaService.isLoggedIn()) {
            Dialogs.showMessageDialog("To use the " + getActionOptions().getName() + " operation, please login to Luma");
            PrivateApiUtilities.selectService("LumaService");
            throw new DocumentOperationException.Canceled();
        }
    }
}
