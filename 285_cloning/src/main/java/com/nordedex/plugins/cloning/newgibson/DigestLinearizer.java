package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Utility for invoking the standard restriction digest operation on a backbone document and mapping its raw
 * output into the Gibson-specific {@link DigestedBackbone} model.
 */
final class DigestLinearizer {

    private static final String DIGEST_OPERATION_ID = "com.nordedex.plugins.restrictionAnalysis.DigestOperation";

    private DigestLinearizer() {
    }

    /**
     * Digest a backbone document using the supplied enzymes and linearize the result.
     *
     * @param backboneToLinearize backbone document being prepared for Gibson assembly
     * @param enzymesToUse enzymes to digest with, may be null
     * @return digested backbone, or null if the operation returns no result
     * @throws DocumentOperationException if the digest operation cannot be found or run
     */
    @Nullable
    static DigestedBackbone linearize(AnnotatedPluginDocument backboneToLinearize, @Nullable EnzymeSet enzymesToUse)
            throws DocumentOperationException {
        return linearize(backboneToLinearize, enzymesToUse, false);
    }

    /**
     * Digest a backbone document using the supplied enzymes and linearize the result.
     *
     * @param backboneToLinearize backbone document being prepared for Gibson assembly
     * @param enzymesToUse enzymes to digest with, may be null
     * @param produceFragmentSequences passed on to {@link DigestedBackbone}
     * @return digested backbone, or null if the operation returns no result
     * @throws DocumentOperationException if the digest operation cannot be found or run
     */
    @Nullable
    static DigestedBackbone linearize(AnnotatedPluginDocument backboneToLinearize, @Nullable EnzymeSet enzymesToUse,
                                      boolean produceFragmentSequences)
            throws DocumentOperationException {
        // The digest is looked up by operation id at run time, so this fails with a message if
        // that plugin is not loaded.
        DocumentOperation digestOperation = PluginUtilities.getDocumentOperation(DIGEST_OPERATION_ID);
        if (digestOperation == null) {
            throw new DocumentOperationException("The backbone cannot be linearized because the restriction digest operation is not available.");
        }
        
        List<AnnotatedPluginDocument> docsToDigest = List.of(backboneToLinearize);
        
        DigestOptions options = (DigestOptions) digestOperation.getOptions(docsToDigest);
        configureDigest(options, enzymesToUse);
        
        // Run digest operation
        List<AnnotatedPluginDocument> digestResults = digestOperation.performOperation(
            docsToDigest, 
            ProgressListener.EMPTY, 
            options
        );
        
        // Only the first result document is used; any further results are ignored.
        if (digestResults == null || digestResults.isEmpty() || digestResults.get(0) == null) {
            return null;
        }

        // The enzyme list is copied so that DigestedBackbone gets a plain list, which is empty
        // when no enzyme set was given.
        List<RestrictionEnzyme> selectedEnzymes = enzymesToUse == null
                ? Collections.emptyList()
                : new ArrayList<RestrictionEnzyme>(enzymesToUse);
        return DigestedBackbone.fromDigest(digestResults.get(0).getDocument(), backboneToLinearize.getURN(), selectedEnzymes, produceFragmentSequences);
    }

    /**
     * Sets the digest options to the given enzymes and turns off the hitter, cutter and palindrome restrictions.
     * Runs on the UI thread.
     */
    static void configureDigest(DigestOptions options, @Nullable EnzymeSet enzymesToUse) {
        // The option setters run on the UI thread, and this call blocks until they have finished,
        // so the options are fully set before performOperation runs.
        ThreadUtilities.invokeNowOrWait(() -> {
            // Enzyme filtering and the hitter, cutter and palindrome limits are all switched off,
            // so every supplied enzyme is applied.
            options.setFilterEnzymes(false);
            options.setEnzymes(enzymesToUse);
            options.setSeparateFragments(false);
            options.setIncludeSourceDocument(true);
            options.getOption("doRestrictHitters").setValueFromString(Boolean.FALSE.toString());
            options.getOption("doRestrictCutters").setValueFromString(Boolean.FALSE.toString());
            options.getOption("doRestrictPalindromes").setValueFromString(Boolean.FALSE.toString());
        });
    }

}
