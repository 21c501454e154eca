package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.sharedCloning.CloningOperation;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.List;

import org.jdom.Element;

public class GoldenGateOperation extends CloningOperation {
    public GeneiousActionOptions getActionOptions() {
        // The operation is listed under the cloning submenu, is pro-only, stays out of the popup
        // menu and may be used in workflows.
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, new GeneiousActionOptions(
                getOperationName() + "...", "Perform a " + getOperationName() + " operation on selected nucleotide documents",
                CloningMenu.CLONING_ICON).setProOnly(true).setInPopupMenu(false, 0.521)).setAvailableToWorkflows(true);
    }

    @Override
    protected String getOperationName() {
        return getCloningTypeName();
    }

    static String getCloningTypeName() {
        return "Golden Gate/Type IIS Cloning";
    }

    @Override
    public String getHelp() {
        return "Run " + getOperationName() + " operation on two or more nucleotide sequences";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Any number of documents is accepted here, including zero, so the general options can
        // open with nothing selected.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new GoldenGateOptions(documents);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new GoldenGateOptions();
    }

    public Options getOptions(Element optionsElement, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParentDocuments) throws DocumentOperationException {
        try {
            // The rerun path builds options without the backbone renderer, so restoring saved
            // settings does not trigger auto-arrange or UI rendering work.
            GoldenGateOptions goldenGateOptions = new GoldenGateOptions(inputDocuments.toArray(new AnnotatedPluginDocument[inputDocuments.size()])) {
                @Override
                protected boolean createBackboneRenderer() {
                    return false;
                }
            };
            // Saved XML is upgraded before values are read, so older option layouts still load
            // into the current option set.
            upgradeOptionsXml(optionsElement);
            goldenGateOptions.valuesFromXML(optionsElement, true);
            return goldenGateOptions;
        } catch (CloningSequenceWrapper.CantRerunException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }
}
