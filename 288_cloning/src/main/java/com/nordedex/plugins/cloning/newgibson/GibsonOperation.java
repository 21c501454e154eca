/*
 * Registers the Gibson/Homology Cloning operation: its entry in the cloning submenu, the documents
 * it accepts, and the GibsonOptions it returns for a selection, for general use or from stored
 * XML.
 */
package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.sharedCloning.CloningOperation;

import java.util.List;

import org.jdom.Element;

public class GibsonOperation extends CloningOperation {

    public String getHelp() {
        return "Select two or more nucleotide sequence documents that shall be ligated in a specified order.";
    }

    /**
     * Accepts any number of plugin documents, zero included.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    /**
     * Shown under the cloning submenu and marked pro-only. It stays out of the popup menu but is
     * available to workflows.
     */
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions
                .createSubmenuActionOptions(CloningMenu.cloningActionOptions, new GeneiousActionOptions(getCloningName() + "...",  "Perform a " + getCloningName() + " operation on selected nucleotide documents", CloningMenu.CLONING_ICON).setProOnly(true))
                .setInPopupMenu(false, 0.51)
                .setAvailableToWorkflows(true);
    }

    static String getCloningName() {
        return "Gibson/Homology Cloning";
    }

    @Override
    protected String getOperationName() {
        return getCloningName();
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new GibsonOptions(documents);
    }

    /**
     * Uses the no-argument GibsonOptions constructor, which builds the options for workflow use
     * with no documents.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return new GibsonOptions();
    }

    /**
     * The options are built from the documents first. upgradeOptionsXml then runs on the XML
     * before valuesFromXML reads it, so the stored values are laid over the document-based
     * defaults.
     */
    public Options getOptions(Element optionsXML, List<AnnotatedPluginDocument> documents,
                              List<AnnotatedPluginDocument> sequenceCandidates) throws DocumentOperationException {
        GibsonOptions opt = new GibsonOptions(documents.toArray(new AnnotatedPluginDocument[documents.size()]));
        upgradeOptionsXml(optionsXML);
        opt.valuesFromXML(optionsXML);
        return opt;
    }

}
