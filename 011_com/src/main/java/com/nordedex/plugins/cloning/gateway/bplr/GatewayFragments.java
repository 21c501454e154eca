/*
 * Assigns the two selected nucleotide sequences to the two Gateway sites of a ligation,
 * reverse-complementing each one where its component matching says so. The constructor matches
 * each document against every component in the operation's site map, then checks that the matches
 * cover more than one site, and only then fills documentsBySite. If either document matched
 * exactly one component, that component's site decides the layout and the other document takes the
 * remaining site. Otherwise the user is asked which document is the vector, and each site goes to
 * the vector or the entry clone according to Site.foundInVector. getDocument2 reads the finished
 * map, and all site and component lookups go through ligationOperation.getSiteMap().
 */
package com.nordedex.plugins.cloning.gateway.bplr;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GatewayFragments {

    /**
     * Filled only by the constructor, with one entry per site it places, so getDocument2 returns
     * null for a site that was never placed.
     */
    private final Map<Site, NucleotideSequenceDocument> documentsBySite = new HashMap<Site, NucleotideSequenceDocument>();
    private final GatewayLigationOperation ligationOperation;

    GatewayFragments(AnnotatedPluginDocument[] documents, GatewayLigationOperation ligationOperation) throws DocumentOperationException {
        this.ligationOperation = ligationOperation;

        // Only the first two selected documents are read, so the array must hold at least two.
        NucleotideSequenceDocument doc1 = getSequenceDocument(documents[0]);
        NucleotideSequenceDocument doc2 = getSequenceDocument(documents[1]);

        // Each map may hold several matched components, and its Boolean values are later passed to
        // reverseIfNeeded as the reverse-complement flag.
        Map<GatewayComponent, Boolean> identification1 = identifyComponents(doc1);
        Map<GatewayComponent, Boolean> identification2 = identifyComponents(doc2);

        // Runs before the first entries are read, so a pair whose matches all fall on one site
        // fails here with a message naming the components of the unmatched site.
        checkIdentifiedSites(identification1.keySet(), identification2.keySet());

        // The first entry of each map is meaningful as an identification only when that map has a
        // single entry, which the branches below check.
        Map.Entry<GatewayComponent, Boolean> id1 = identification1.entrySet().iterator().next();
        Map.Entry<GatewayComponent, Boolean> id2 = identification2.entrySet().iterator().next();
        // Example: doc1 matches only a component of site A, so doc1 goes to A and doc2 to the
        // other site. doc2's reverse flag comes from the first entry of its own map even if that
        // map holds several entries.
        if (identification1.size() == 1) { // We were able to uniquely identify by site
            Site site1 = id1.getKey().site;
            documentsBySite.put(site1, reverseIfNeeded(id1.getValue(), doc1));
            documentsBySite.put(getOtherSite(site1), reverseIfNeeded(id2.getValue(), doc2));
        } else if (identification2.size() == 1) {
            Site site2 = id2.getKey().site;
            documentsBySite.put(getOtherSite(site2), reverseIfNeeded(id1.getValue(), doc1));
            documentsBySite.put(site2, reverseIfNeeded(id2.getValue(), doc2));
        } else { // We must identify the vector by asking the user
            // The dialog question names the first component of the operation's first spec.
            NucleotideSequenceDocument vector = chooseDocument(documents, ligationOperation.firstSpec.documents.get(0));
            NucleotideSequenceDocument entryClone = doc1 == vector? doc2 : doc1;

            for (Site site : getSiteComponents().keySet()) {
                NucleotideSequenceDocument document = site.foundInVector ? vector : entryClone;
                // The reverse flag must come from the matches of the document being placed, so the
                // map is chosen by which document that is.
                Map<GatewayComponent, Boolean> identification = document == doc1 ? identification1 : identification2;
                documentsBySite.put(site,
                        reverseIfNeeded(getValueForSite(site, identification, document.isCircular()), document));
            }
        }
    }

    /**
     * Returns the flag of the first matched component that has this site and the same circularity
     * as the document, and throws IllegalStateException if none does.
     */
    private static boolean getValueForSite(Site site, Map<GatewayComponent, Boolean> input, boolean circular) {
        for (Map.Entry<GatewayComponent, Boolean> entry : input.entrySet()) {
            if(entry.getKey().site == site && entry.getKey().circular == circular) {
                return entry.getValue();
            }
        }
        throw new IllegalStateException("Should have matched at least once");
    }

    private static NucleotideSequenceDocument reverseIfNeeded(boolean rev, NucleotideSequenceDocument doc) {
        return rev ? (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(doc) : doc;
    }

    private static NucleotideSequenceDocument getSequenceDocument(AnnotatedPluginDocument doc) throws DocumentOperationException {
        return (NucleotideSequenceDocument)doc.getDocument();
    }

    /**
     * Returns the first site in the map's key order that is a different object from the given one,
     * and throws if the map holds no other site.
     */
    private Site getOtherSite(Site site) {
        for (Site aSite : getSiteComponents().keySet()) {
            if(aSite != site) {
                return aSite;
            }
        }
        throw new IllegalArgumentException("Should only have been 2 sites to choose among");
    }

    NucleotideSequenceDocument getDocument2(Site site) {
        return documentsBySite.get(site);
    }

    /**
     * Returns as soon as two different sites appear among the components matched in either
     * document. If every match shares one site, or nothing matched at all so previousSite stays
     * null, requireSingleSite throws.
     */
    private void checkIdentifiedSites(Collection<GatewayComponent> doc1Site, Collection<GatewayComponent> doc2Site)
            throws DocumentOperationException {
        Site previousSite = null;
        for (GatewayComponent component : Maps.set(doc1Site, doc2Site)) {
            Site site = component.site;
            if (previousSite == null) {
                previousSite = site;
            } else if(previousSite != site) {
                return;
            }
        }
        requireSingleSite(previousSite);
    }

    /**
     * Throws for the first site in the map that differs from the given one, with a message built
     * from that site's components; with a null site this is the first site of the map.
     */
    private void requireSingleSite(Site site) throws DocumentOperationException {
        for (Map.Entry<Site, List<GatewayComponent>> entry : getSiteComponents().entrySet()) {
            if(entry.getKey() != site) {
                throw new DocumentOperationException(buildUnidentifiedMessage(entry.getValue()));
            }
        }
    }

    /**
     * Combo-box value that carries a selected document and uses its name as both the value name
     * and the label.
     */
    protected static class DocumentOptionValue extends Options.OptionValue {

        private final AnnotatedPluginDocument document;

        public AnnotatedPluginDocument getDocument() {
            return document;
        }

        DocumentOptionValue(AnnotatedPluginDocument document) {
            super(document.getName(), document.getName());
            this.document = document;
        }

        static List<DocumentOptionValue> forDocuments(AnnotatedPluginDocument... docs) {
            List<DocumentOptionValue> values = new ArrayList<DocumentOptionValue>();
            for (AnnotatedPluginDocument doc : docs) {
                values.add(new DocumentOptionValue(doc));
            }
            return values;
        }
    }

    /**
     * The dialog's return value is not checked, so the combo box's current value is read either
     * way, and it defaults to the first document.
     */
    protected NucleotideSequenceDocument chooseDocument(AnnotatedPluginDocument[] documents, GatewayComponent component) throws DocumentOperationException {
        Options options = new Options(GatewayLigationOperation.class);
        List<DocumentOptionValue> values = DocumentOptionValue.forDocuments(documents);
        Options.ComboBoxOption<DocumentOptionValue> cbo = options.addComboBoxOption("vector", "Which sequence is the " + component.name + "?", values, values.get(0));
        Dialogs.showOptionsDialog(options, "Identify " + component.name, false);
        return getSequenceDocument(cbo.getValue().getDocument());
    }

    /**
     * Joins the component names with " or " and appends the BP reaction help text, e.g. "Neither
     * document was identified as X or Y. " followed by that help.
     */
    protected static String buildUnidentifiedMessage(List<GatewayComponent> vector) {
        return "Neither document was identified as " + StringUtilities.join(" or ", vector) + ". "
                    + new BpReactionOperation().getHelp();
    }

    private Map<GatewayComponent, Boolean> identifyComponents(NucleotideSequenceDocument doc1) throws DocumentOperationException {
        return GatewayComponent.ComponentValidator.matchComponents(
                doc1, getAllComponents(), ligationOperation.getHelp());
    }

    /**
     * Flattens the per-site component lists in the site map's iteration order.
     */
    protected List<GatewayComponent> getAllComponents() {
        List<GatewayComponent> components = new ArrayList<GatewayComponent>();
        for (List<GatewayComponent> componentList : getSiteComponents().values()) {
            components.addAll(componentList);
        }
        return components;
    }

    protected Map<Site, List<GatewayComponent>> getSiteComponents() {
        return ligationOperation.getSiteMap();
    }
}
