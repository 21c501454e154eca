package com.nordedex.plugins.cloning.gateway.attbpcr;

import com.nordedex.geneious.common.operations.OperationSetup;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Operation that wraps a single nucleotide sequence, either whole or as a primer-defined PCR
 * product, with chosen attB sites plus GGGG padding on both ends.
 */
public class AttBPcrOperation extends DocumentOperation {

    /**
     * Appended to the source document name to name each result; AttBPcrInserter reads it from
     * here.
     */
    public static final String ATTB_SITES_SUFFIX = " with attB sites";

    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(
                "Add attB Sites to PCR Product...", 
                "Create a PCR product with attB sites")
                .setProOnly(true)
                .setInPopupMenu(true, 0.95);
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, actionOptions);
    }

    public String getHelp() {
        return "Select a PCR product or a sequence with primer annotations, to create a PCR product with attB sites appended";
    }

    /**
     * Exactly one nucleotide sequence must be selected, which is why both getOptions overloads
     * read only the first document.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    /**
     * Rebuilds options from saved rerun XML rather than from defaults, so the stored attB sites
     * and PCR choice are restored.
     */
    public Options getOptions(Element optionsXml, List<AnnotatedPluginDocument> selectedAnnotatedDocuments, List<AnnotatedPluginDocument> savedDocuments) throws DocumentOperationException {
        return new AttBPcrOptions(selectedAnnotatedDocuments.get(0), optionsXml);
    }

    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... document) throws DocumentOperationException {
        return new AttBPcrOptions(document[0]);
    }

    /**
     * The options passed in must be an AttBPcrOptions, because the inserter casts them without a
     * check.
     */
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        OperationSetup.beforeOperation();
        AttBPcrInserter inserter = new AttBPcrInserter();
        inserter.addAttBSites(progressListener, options, callback);
    }
}
