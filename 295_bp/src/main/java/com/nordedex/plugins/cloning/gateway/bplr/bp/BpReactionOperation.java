package com.nordedex.plugins.cloning.gateway.bplr.bp;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayComponent;
import com.nordedex.plugins.cloning.gateway.bplr.GatewayLigationOperation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class BpReactionOperation extends GatewayLigationOperation {
    public BpReactionOperation() {
        // The false key maps to EntryClone and the true key to DestinationVector; attP sites are
        // expected on donor vectors and attB sites on expression clones or PCR products.
        super(CollectionUtilities.mergeMaps(new Map[]{
                CollectionUtilities.mapOf(Boolean.valueOf(false), GatewayComponent.EntryClone),
                CollectionUtilities.mapOf(Boolean.valueOf(true), GatewayComponent.DestinationVector)
        }), "BP", new SiteComponents(Site.AttP, Collections.singletonList(GatewayComponent.DonorVector)), new SiteComponents(Site.AttB, Arrays.asList(GatewayComponent.ExpressionClone, GatewayComponent.PcrProduct)));
    }

    public String getUniqueId() {
        return "com.nordedex.plugins.cloning.gateway.bplr.BpReactionOperation";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // At least two nucleotide sequences are needed, with no upper limit.
        return new DocumentSelectionSignature[]{ new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE) };
    }

    @Override
    public BpReactionRunner createRunner(boolean pairedReadMode) {
        // componentsByVectorFlag is passed as the inherited field, not recomputed here.
        return new BpReactionRunner(pairedReadMode, getComponentsBySite(), componentsByVectorFlag);
    }
}
