/*
 * Builds the dialog for setting binning parameters: a radio choice between the selected local
 * documents and the selected writable folder, plus a binning options panel. The constructor keeps
 * only local documents and enables each choice only when its target exists. If neither a local
 * document nor a writable folder is available, it throws. chooseBinningElement compares parameters
 * shared by the documents with those of the nearest folder up the service tree to prefill the
 * panel, falling back to saved preferences. The operation later reads the choice through
 * isFolderTarget and the parameters through getBinningXml.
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
 * A view that allows the binning parameters to be set for an entire folder or a number of documents in a folder.
 *
 */
public class SetBinningParametersOptions extends Options {
    private final RadioOption<OptionValue> targetOption;
    private final OptionValue folderOptionValue;

    public SetBinningParametersOptions(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        super(SetBinningParametersOptions.class);

        setInScrollPane(true);

        List<AnnotatedPluginDocument> annotatedDocumentsList = new ArrayList<AnnotatedPluginDocument>();

        // Documents outside the local repository are ignored, both for the label and for
        // prefilling.
        for(AnnotatedPluginDocument document : annotatedDocuments) {
            if(document.isInLocalRepository()) {
                annotatedDocumentsList.add(document);
            }
        }

        String documentSelectionLabel;

        // The label names a single document, counts several, or stays generic when none qualify.
        if(annotatedDocumentsList.size() == 0) {
            documentSelectionLabel = "Selected documents";
        }  else if (annotatedDocumentsList.size() == 1) {
            documentSelectionLabel = "Document \"" + annotatedDocumentsList.get(0).getName() + "\"";
        } else {
            documentSelectionLabel = annotatedDocumentsList.size() + " selected documents";
        }

        GeneiousService selectedService = ServiceUtilities.getSelectedService();

        WritableDatabaseService service = null;

        if(isWritableService(selectedService)) {
            service = (WritableDatabaseService) selectedService;
        }

        String folderSelectionLabel;

        if(service != null) {
            folderSelectionLabel = "Folder \"" + service.getFolderName() + "\" and all subfolders";
        } else {
            folderSelectionLabel = "Selected folder";
        }

        // The folder choice is enabled only for a writable, browsable service, and the documents
        // choice only when some local document was selected.
        folderOptionValue = new OptionValue("selectedFolder", folderSelectionLabel, null, service != null);
        OptionValue documentOptionValue = new OptionValue("selectedDocs", documentSelectionLabel, null, annotatedDocumentsList.size() > 0);

        // With neither target available the dialog cannot be built, so it fails with this
        // explanation.
        if(service == null && annotatedDocumentsList.size() == 0) {
            throw new DocumentOperationException("<html><b>Cannot set binning parameters because the selected folder or documents are not local.</b>" +
                    "<br><br>When setting binning parameters for documents, they must first be copied to your local folders. Similarly, binning parameters can only be set on local folders.</html>");
        }

        targetOption = addRadioOption("target", "Set parameters for:", new OptionValue[]{documentOptionValue, folderOptionValue}, documentOptionValue, Options.Alignment.HORIZONTAL_ALIGN);

        BinningSelectionOptions binningOptions = new BinningSelectionOptions(BinningOptions.class, "perDocumentBinning");

        binningOptions.setSelectionEnabled(true);

        Element binningParameters = chooseBinningElement(annotatedDocumentsList, service);

        // Without existing parameters to show, the panel starts from the stored preferences of the
        // binning options.
        if (binningParameters == null) {
            BinningOptions binningOptionsToSave = new BinningOptions("");
            binningOptionsToSave.restorePreferences();
            binningOptions.valuesFromXML(binningOptionsToSave.valuesToXML("binningOptions"));
        } else {
            binningOptions.valuesFromXML(binningParameters);
        }

        addChildOptions("binningOptions", "", null, binningOptions);
    }

    /**
     * Picks the XML used to prefill the panel. Document-shared parameters are used when no folder
     * parameters exist. Folder parameters are used when no document-shared set exists or when both
     * match by their string form. It returns null when both exist but differ, or when neither
     * exists.
     */
    private Element chooseBinningElement(List<AnnotatedPluginDocument> annotatedDocumentsList, WritableDatabaseService service) {
        Options binningOptions = getCommonDocumentOptions(annotatedDocumentsList);

        Options folderOptions = getFolderBinningOptions(service);

        Element binningParameters = null;
        if(binningOptions != null) {
            if(folderOptions == null) {
                binningParameters = binningOptions.valuesToXML("binningOptions");
            } else if(folderOptions.toString().equals(binningOptions.toString())) {
                binningParameters = folderOptions.valuesToXML("binningOptions");
            }
        } else if(folderOptions != null) {
            binningParameters = folderOptions.valuesToXML("binningOptions");
        }
        return binningParameters;
    }
    
    public boolean isFolderTarget() {
        // True when the folder radio value is chosen.
        return targetOption.getValue().equals(folderOptionValue);
    }

    public Element getBinningXml() {
        // Reads the child options added under "binningOptions" in the constructor and serialises
        // the binning options selected there.
        BinningSelectionOptions optionValues = ((BinningSelectionOptions)getChildOptions().get("binningOptions"));
        return optionValues.getSelectedBinningOptions().valuesToXML("binningOptions");
    }

    static boolean isWritableService(GeneiousService selectedService) {
        // A service qualifies only if it is a database service that is not read-only and is
        // browsable.
        return (selectedService != null && selectedService instanceof WritableDatabaseService && !((WritableDatabaseService)selectedService).isReadOnly() && ((WritableDatabaseService)selectedService).isBrowsable());
    }

    /**
     * Returns the binning options shared by all the documents, compared by their string form. It
     * returns null for an empty list, for any document without binning XML and for any difference.
     * Documents whose XML cannot be read are skipped rather than breaking the match.
     */
    private static Options getCommonDocumentOptions(List<AnnotatedPluginDocument> annotatedDocumentsList) {
        BinningOptions binningOptions = null;
        for(AnnotatedPluginDocument document : annotatedDocumentsList) {
            Element binningParameters = null;
            try {
                binningParameters = document.getAdditionalXml("binningOptions", false);
            } catch (IOException e) {
                continue;
            }
            if(binningParameters == null) {
                binningOptions = null;
                break;
            }
            BinningOptions options = new BinningOptions("temp");
            options.valuesFromXML(binningParameters);
            if(binningOptions == null) {
                binningOptions = options;
                continue;
            }
            if(!options.toString().equals(binningOptions.toString())) {
                binningOptions = null;
                break;
            }
        }
        return binningOptions;
    }

    /**
     * Walks from the given service up through its parents and returns the first hidden binning
     * element found as options. A read failure counts as no element. It stops with null at a
     * parent that is not a writable database service.
     */
    private static Options getFolderBinningOptions(WritableDatabaseService service) {
        Options folderOptions = null;
        while(service != null) {
            Element previousBinningParameters = null;
            try {
                previousBinningParameters = service.getHiddenElement("binningOptions", ProgressListener.EMPTY);
            } catch (DatabaseServiceException ignored) {
            }
            if (previousBinningParameters != null) {
                folderOptions = new BinningOptions("temp");
                folderOptions.valuesFromXML(previousBinningParameters);
                break;
            } else {
                GeneiousService parent = service.getParentService();
                if (parent instanceof WritableDatabaseService) {
                    service = (WritableDatabaseService) parent;
                } else {
                    service = null;
                }
            }
        }
        return folderOptions;
    }
}
