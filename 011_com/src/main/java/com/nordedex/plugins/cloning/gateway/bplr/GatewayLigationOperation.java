package com.nordedex.plugins.cloning.gateway.bplr;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.CloningPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * One Gateway reaction that joins a vector and an insert, each identified by its site group, into
 * a single product of the given component type.
 */
abstract class GatewayLigationOperation extends DocumentOperation {
    protected final GatewayComponent component;
    private final String reactionName;
    protected final SiteGroup vectorSiteGroup;

    protected static class SiteGroup {
        final Site site;
        final List<GatewayComponent> components;

        /**
         * The list is wrapped, not copied, so later changes to the passed list still show through
         * this view.
         */
        SiteGroup(Site site, List<GatewayComponent> components) {
            this.site = site;
            this.components = Collections.unmodifiableList(components);
        }
    }

    protected final SiteGroup insertSiteGroup;

    GatewayLigationOperation(GatewayComponent component, String reactionName, SiteGroup vectorSiteGroup, SiteGroup insertSiteGroup) {
        this.component = component;
        this.reactionName = reactionName;
        this.vectorSiteGroup = vectorSiteGroup;
        this.insertSiteGroup = insertSiteGroup;
    }

    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions options = new GeneiousActionOptions(
                reactionName + " Reaction",
                "Create " + component + " using the " + reactionName + " reaction")
                .setProOnly(true)
                .setInPopupMenu(true, 0.72);

        return GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.cloningActionOptions, options);
    }

    public String getHelp() {
        return "Select " + describeSites() + " to create " + component + " from.";
    }

    private String describeSites() {
        List<String> descriptions = new ArrayList<String>();
        for (Map.Entry<Site, List<GatewayComponent>> entry : getSiteComponents().entrySet()) {
            descriptions.add(StringUtilities.join(" or ", entry.getValue()) + " (with " + entry.getKey() + " sites)");
        }
        return StringUtilities.join(" and ", descriptions);
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly two nucleotide sequences are accepted: one for the vector and one for the
        // insert.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, 2)};
    }

    public Options getOptions(SequenceSelection selectionLocation, AnnotatedPluginDocument... annotatedDocuments)
            throws DocumentOperationException {
        GatewayReactionOptions reactionOptions = getReactionOptions(selectionLocation, annotatedDocuments);
        // Returning null skips the options dialog when both sites have exactly one annotation on
        // each side; performOperation then rebuilds the options itself.
        return reactionOptions.matchesPerfectly() ? null : reactionOptions;
    }

    private GatewayReactionOptions getReactionOptions(SequenceSelection selectionLocation,
                                                      AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Reads two keys, so the vector and insert sites must differ; one shared site would make
        // the map hold one key and next() throw. The sorted map fixes which site comes first.
        Iterator<Site> iterator = getSiteComponents().keySet().iterator();
        Site site1 = iterator.next();
        Site site2 = iterator.next();
        return new GatewayReactionOptions(selectionLocation,
                site1, site2, matchDocuments(annotatedDocuments));
    }

    LigationDocumentMapper matchDocuments(AnnotatedPluginDocument[] originalDocuments) throws DocumentOperationException {
        return new LigationDocumentMapper(originalDocuments, this);
    }

    /**
     * A sorted map gives a stable site order for both the help text and the options built from it.
     */
    protected Map<Site, List<GatewayComponent>> getSiteComponents() {
        return Maps.sortedMap(Maps.p(vectorSiteGroup.site, vectorSiteGroup.components),
                Maps.p(insertSiteGroup.site, insertSiteGroup.components));
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                          ProgressListener progressListener,
                                                          Options options,
                                                          SequenceSelection selectionRange)
            throws DocumentOperationException {
        // Null options mean getOptions found a perfect match and showed no dialog, so the same
        // options are derived again here.
        if (options == null) {
            options = getReactionOptions(selectionRange, annotatedDocuments);
        }
        return Collections.singletonList(new ProductBuilder(component, vectorSiteGroup.site, insertSiteGroup.site,
                annotatedDocuments).createProduct(options));
    }
}
