/*
 * Builds the dialog for the binning-parameter operation. It collects the local documents in the
 * selection and looks for a selected writable folder, then offers a radio choice between the two
 * targets and embeds a binning options panel. That panel is prefilled from parameters the targets
 * already share, or from the saved defaults. The operation later reads isFolderTarget and
 * getBinningXml from this object. Construction fails when neither target is usable.
 */
package com.nordedex.plugins.alignment.binning;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.common.privateapi.BinningSelectionOptions;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Options class for {@link SetBinningParametersOperation}
 */
public class SetBinningParametersOptions extends Options {

    private final RadioOption<OptionValue> targetOption;
    /**
     * Kept as a field so isFolderTarget can compare the radio's current value against this exact
     * instance.
     */
    private final OptionValue folderOption;

    public SetBinningParametersOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        super(SetBinningParametersOptions.class);
        setInScrollPane(true);

        //filter documents for local only
        List<AnnotatedPluginDocument> localDocs = new ArrayList<AnnotatedPluginDocument>();
        // Documents outside the local repository are dropped without notice, so they neither
        // appear in the label nor receive parameters.
        for(AnnotatedPluginDocument doc : documents) {
            if(doc.isInLocalRepository()) {
                localDocs.add(doc);
            }
        }
        // For example, no local documents give "Selected documents", one named X gives Document
        // "X", and three give "3 selected documents".
        String docLabel = localDocs.size() == 0 ? "Selected documents" : localDocs.size() == 1 ? "Document \"" + localDocs.get(0).getName() + "\"" : localDocs.size() + " selected documents";

        WritableDatabaseService folder = null;
        GeneiousService service = ServiceUtilities.getSelectedService();
        if(isWritableService(service)) {
            folder = (WritableDatabaseService)service;
        }

        String folderLabel = folder == null ? "Selected folder" : "Folder \"" + folder.getFolderName() + "\" and all subfolders";



        // The folder choice is created with its availability tied to whether a writable folder was
        // found. The documents choice below is tied likewise to there being at least one local
        // document.
        folderOption = new OptionValue("selectedFolder", folderLabel, null, folder != null);

        OptionValue docsOption = new OptionValue("selectedDocs", docLabel, null, localDocs.size() > 0);

        // Neither target can take parameters here, so the dialog is refused instead of shown with
        // both choices unavailable.
        if(folder == null && localDocs.size() == 0) {
            throw new DocumentOperationException("<html><b>Cannot set binning parameters because the selected folder or documents are not local.</b><br><br>When setting " +
            "binning parameters for documents, they must first be copied to your local folders. Similarly, binning parameters can only be set on local folders.</html>");
        }

        targetOption = addRadioOption("target", "Set parameters for:", new OptionValue[] { docsOption, folderOption}, docsOption, Alignment.HORIZONTAL_ALIGN);

        BinningSelectionOptions binningOptions = new BinningSelectionOptions(BinningOptions.class, "perDocumentBinning");
        binningOptions.a(true);

        Element existingBinningXml = findExistingBinningXml(localDocs, folder);

        // When the targets have no agreeing stored values, the panel starts from the user's saved
        // binning preferences.
        if(existingBinningXml == null) {
            BinningOptions defaults = new BinningOptions("");
            defaults.restorePreferences();
            binningOptions.valuesFromXML(defaults.valuesToXML("binningOptions"));
        }
        else {
            binningOptions.valuesFromXML(existingBinningXml);
        }

        // Registered under the key that getBinningXml later uses to fetch this panel back.
        addChildOptions("binningOptions", "", null, binningOptions);
    }

    /**
     * Returns the values to prefill with. If only the documents agree, their values are used. If
     * both documents and folder have values, the folder's are used only when the two match as
     * text, and otherwise the result is null. If only the folder chain has values, those are used.
     * For example, documents sharing A under a folder holding B give null, so the defaults are
     * used.
     */
    private Element findExistingBinningXml(List<AnnotatedPluginDocument> localDocs, WritableDatabaseService folder) {

        Options currentDocumentsOptions = getCommonDocumentOptions(localDocs);
        Options currentFolderOptions = getServiceOptions(folder);

        Element existingBinningXml = null;
        //check for differences here
        if(currentDocumentsOptions != null) {
            if(currentFolderOptions == null) {
                existingBinningXml = currentDocumentsOptions.valuesToXML("binningOptions");
            }
            else {
                // Options are compared through their string forms, not field by field.
                if(currentFolderOptions.toString().equals(currentDocumentsOptions.toString())) {
                    existingBinningXml = currentFolderOptions.valuesToXML("binningOptions");
                }
            }
        }
        else if(currentFolderOptions != null) {
            existingBinningXml = currentFolderOptions.valuesToXML("binningOptions");
        }
        return existingBinningXml;
    }

    public boolean isFolderTarget() {
        // Identity with the stored folder choice decides the target; any other selected value
        // means documents.
        return targetOption.getValue().equals(folderOption);
    }

    public Element getBinningXml() {
        // Serialises the embedded panel's values under the same element name the operation writes
        // to documents and folders.
        return ((BinningSelectionOptions)getChildOptions().get("binningOptions")).b().valuesToXML("binningOptions");
    }


    /**
     * A service counts only if it is a database service that is not read-only and is browsable.
     * The operation calls this again at run time for the same check.
     */
    static boolean isWritableService(GeneiousService service) {
        return service != null && service instanceof WritableDatabaseService && !((WritableDatabaseService)service).isReadOnly() && ((WritableDatabaseService)service).isBrowsable();
    }

    /**
     * Yields parameters only when every readable document has them and all of them match as text.
     * The first document without parameters, or the first mismatch, gives null. Documents whose
     * XML cannot be read are skipped rather than failing the check. An empty list gives null.
     */
    private static Options getCommonDocumentOptions(List<AnnotatedPluginDocument> docs) {
        BinningOptions currentOptions = null;
        for(AnnotatedPluginDocument doc : docs) {
            Element docBinningOptionsXml;
            try {
                docBinningOptionsXml = doc.getAdditionalXml("binningOptions", false);
            } catch (IOException e) {
                continue;
            }
            if (docBinningOptionsXml == null) {
                currentOptions = null;
                break;
            }
            BinningOptions docOptions = new BinningOptions("temp");
            docOptions.valuesFromXML(docBinningOptionsXml);
            if(currentOptions == null) {
                currentOptions = docOptions;
            }
            else {
                //check for differences here
                if(!docOptions.toString().equals(currentOptions.toString())) {
                    currentOptions = null;
                    break;
                }
            }
        }
        return currentOptions;
    }

    /**
     * Walks from the given folder up through its parents and returns the first stored parameters
     * found, so the nearest folder wins. A read error counts as no parameters at that level. The
     * walk ends at the first parent that is not a writable database service, and a null start
     * returns null.
     */
    private static Options getServiceOptions(WritableDatabaseService service) {
        Element binningOptionsXml1;
        Options result = null;
        while(service != null) {
            binningOptionsXml1 = null;
            try {
                 binningOptionsXml1 = service.getHiddenElement("binningOptions", ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                // treated as having no options
            }
            if(binningOptionsXml1 != null) {
                result = new BinningOptions("temp");
                result.valuesFromXML(binningOptionsXml1);
                break;
            }

            GeneiousService parentService = service.getParentService();
            if(parentService instanceof WritableDatabaseService) {
                service = (WritableDatabaseService)parentService;
            }
            else {
                service = null;
            }
        }
        return result;
    }
}
