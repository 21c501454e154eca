package com.nordedex.plugins.cloning.restrictionCloning;

import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.sharedCloning.CloningOperation;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

import java.util.List;

import org.jdom.Element;

public class RestrictionCloningOperation extends CloningOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The action is placed in the cloning submenu, available only in the Pro edition, hidden
        // from the popup menu, and usable from workflows.
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions,
                new GeneiousActionOptions(getOperationName2() + "...",
                        "Perform a " + getOperationName2() + " operation on selected nucleotide documents", CloningMenu.CLONING_ICON).setProOnly(true).setInPopupMenu(false, 0.501))
                .setAvailableToWorkflows(true);
    }

    public String getHelp() {
        return "Run a " + getOperationName2() + " operation on two or more nucleotide sequences";
    }

    static String getOperationName2() {
        return "Restriction Cloning";
    }

    @Override
    protected String getOperationName() {
        return getOperationName2();
    }

    @Override
    protected void reportPrimerErrors(List<? extends CloningSequenceWrapper> cloningSequenceWrappers) throws DocumentOperationException {
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Any number of plugin documents, including none, is accepted. The help text's "two or
        // more" is not enforced here.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    /**
     * Called to show the options pane
     *
     * @param documents The documents that have been selected for cloning
     * @return the options dialog
     * @throws DocumentOperationException if we fail to instantiate the options for any reason
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new RestrictionCloningOptions(documents);
    }

    /**
     * Returns the options created without any input documents
     *
     * @return the dialog
     * @throws DocumentOperationException if there is any problem instantiating the options dialog
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return new RestrictionCloningOptions();
    }

    /**
     * Creates the options for the input documents and restores their values from the saved XML.
     *
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if we fail to instantiate the Options dialog or the values can't be restored
     */
    public Options getOptions(
            final Element optionsElement, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParentDocuments
    ) throws DocumentOperationException {
        // The options have to be built from the same input documents before the saved values can
        // be applied to them.
        AnnotatedPluginDocument[] dummy = inputDocuments.toArray(new AnnotatedPluginDocument[inputDocuments.size()]);
        final RestrictionCloningOptions options = new RestrictionCloningOptions(dummy);

        // The XML is upgraded before restoring, so values saved in older layouts can still be
        // read.
        upgradeOptionsXml(optionsElement);
        final Exception[] es = new Exception[1];

        // valuesFromXML runs on the Swing thread because it updates UI-backed options. A lambda
        // cannot throw the checked exception, so it is stored in the array and rethrown
        // afterwards.
        ThreadUtilities.invokeNowOrWait(() -> {
            try {
                options.valuesFromXML(optionsElement, true);
            } catch (CloningSequenceWrapper.CantRerunException e1) {
                es[0] = e1;
            }
        });

        if (es[0] != null) {
            // Only CantRerunException is caught and wrapped here. Any other exception thrown in
            // the lambda is not captured by this array.
            throw new DocumentOperationException(es[0].getMessage(), es[0]);
        }
        return options;
    }
}
