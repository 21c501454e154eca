package com.nordedex.plugins.cloning.gateway.bplr.lr;

import com.nordedex.geneious.common.j;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayLigationOperation;

import java.util.Collections;

/**
 * LR reaction: attR sites belong to the destination vector and attL sites to the entry clone; the
 * donor map names the expression clone and donor vector outputs.
 */
public class LrReactionOperation extends GatewayLigationOperation {

    public LrReactionOperation() {
        super(
                j.a(
                        j.a(false, GatewayComponent.ExpressionClone),
                        j.a(true, GatewayComponent.DonorVector)
                ),
                "LR",
                new GatewayLigationOperation.SiteComponents(Site.AttR, Collections.singletonList(GatewayComponent.DestinationVector)),
                new GatewayLigationOperation.SiteComponents(Site.AttL, Collections.singletonList(GatewayComponent.EntryClone))
        );
    }

    @Override
    public LrReactionExecutor createReaction(boolean allowPartial) {
        // LR always requires every component to react, so callers must pass true.
        assert allowPartial : "There is no version of the LR reaction where not everything must react";
        return new LrReactionExecutor(componentsByDonor, getComponentsBySite().keySet());
    }

    public String getUniqueId() {
        return "com.nordedex.plugins.cloning.gateway.bplr.LrReactionOperation";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts between two and five nucleotide sequences.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, 5)
        };
    }

}
