/*
 * Works out which of the two input documents of a gateway reaction carries each enzyme site. The
 * constructor finds the components in each document and rejects the pair if every component found
 * belongs to one site. It then maps each site to a document. When one document holds exactly one
 * component, that component's site goes to that document and the other site goes to the other
 * document. Otherwise the user is asked which document is the vector, and each site is assigned by
 * its foundInVector flag. Every site lookup reads the table the operation returns from
 * getSiteComponents.
 */
package com.nordedex.plugins.cloning.gateway.bplr;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of which pieces of a gateway reaction came from which document (by enzyme site)
 *
 */
class LigationDocumentMapper {

    /**
     * Filled once by the constructor, keyed by the same Site objects the operation's site table
     * holds, and read only through getDocumentForSite.
     */
    private final Map<Site, AnnotatedPluginDocument> documentsBySite = new HashMap<Site, AnnotatedPluginDocument>();
    private final GatewayLigationOperation operation;

    LigationDocumentMapper(AnnotatedPluginDocument[] documents, GatewayLigationOperation operation) throws DocumentOperationException {
        this.operation = operation;

        // Only the first two documents are read, so the array needs at least two entries.
        // Identification failures surface as DocumentOperationException thrown by findComponents.
        List<GatewayComponent> components0 = findComponents(documents[0]);
        List<GatewayComponent> components1 = findComponents(documents[1]);
        checkSites(components0, components1);

        // A document with exactly one component is taken as proof of that component's site, so the
        // choice needs no dialog. If both documents hold one component, the first document wins
        // this branch.
        if(components0.size() == 1) {
            Site vectorSite = components0.get(0).site;
            documentsBySite.put(vectorSite, documents[0]);
            documentsBySite.put(otherSite(vectorSite), documents[1]);
        } else if(components1.size() == 1) {
            Site vectorSite = components1.get(0).site;
            documentsBySite.put(otherSite(vectorSite), documents[0]);
            documentsBySite.put(vectorSite, documents[1]);
        } else {
            // The dialog names only the first component of the operation's vector site group, and
            // the chosen document's identity then decides where every site goes.
            AnnotatedPluginDocument vectorDocument = askUserForDocument(documents, operation.vectorSiteGroup.components.get(0));
            // The match is by reference, which works because the dialog only offers the entries of
            // this same array.
            AnnotatedPluginDocument fragmentDocument = documents[0] == vectorDocument ? documents[1] : documents[0];
            for (Site site : getComponentsBySite().keySet()) {
                documentsBySite.put(site, site.foundInVector ? vectorDocument : fragmentDocument);
            }
        }
    }

    /**
     * Returns the first site in the table's iteration order that is not the same object as
     * vectorSite. It throws only when the table has no other key.
     */
    private Site otherSite(Site vectorSite) {
        for (Site site : getComponentsBySite().keySet()) {
            if(site != vectorSite) return site;
        }
        throw new IllegalArgumentException("Should only have been 2 sites to choose among");
    }

    /**
     *
     * @param site The site to get the document for
     * @return The document that contains DNA that can be cut with the specified site.
     */
    AnnotatedPluginDocument getDocumentForSite(Site site){
        return documentsBySite.get(site);
    }

    /**
     * Makes sure the components found in the two documents do not all belong to the same site.  Components from
     * different sites are accepted.
     * @throws DocumentOperationException if every component found belongs to one site, naming the components of the other site
     */
    private void checkSites(List<GatewayComponent> components0, List<GatewayComponent> components1) throws DocumentOperationException {
        Site matchSite = null;
        // Sites are compared by identity, and the loop returns as soon as a second distinct site
        // appears. For example, components of sites A and B together pass, while components all of
        // site A fall through to requireOnlySite(A).
        for(GatewayComponent component : (Set<GatewayComponent>) (Set) Maps.set(components0, components1)) {
            Site current = component.site;
            if(matchSite == null) {
                matchSite = current;
            } else if(matchSite != current) {
                return; // components from more than one site were found
            }
        }
        // matchSite stays null when no component was found at all, so every site in the table then
        // counts as missing.
        requireOnlySite(matchSite);
    }

    private void requireOnlySite(Site matchSite) throws DocumentOperationException {
        // Throws on the first table entry whose key differs from matchSite, and its message lists
        // that site's components.
        for(Map.Entry<Site, List<GatewayComponent>> entry : getComponentsBySite().entrySet()) {
            if(entry.getKey() != matchSite) throw new DocumentOperationException(describeMissing(entry.getValue()));
        }
    }

    /**
     * Each combo-box entry carries its document, and the document's name is used for both the
     * entry's name and its label.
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

        static List<DocumentOptionValue> forDocuments(AnnotatedPluginDocument... documents) {
            List<DocumentOptionValue> toReturn = new ArrayList<DocumentOptionValue>();
            for (AnnotatedPluginDocument document : documents) {
                toReturn.add(new DocumentOptionValue(document));
            }
            return toReturn;
        }
    }

    /**
     * Presents a dialog to the user that asks which of the sequences contains the given component.
     * @return the document chosen by the user
     */
    protected AnnotatedPluginDocument askUserForDocument(final AnnotatedPluginDocument[] documents, GatewayComponent component){
        Options o = new Options(GatewayLigationOperation.class);
        List<DocumentOptionValue> options = DocumentOptionValue.forDocuments(documents);
        // The combo box defaults to the first document, so dismissing the dialog without a change
        // returns documents[0].
        final Options.ComboBoxOption<DocumentOptionValue> vectorChooser = o.addComboBoxOption("vector", "Which sequence is the " + component.name + "?", options, options.get(0));
        Dialogs.showOptionsDialog(o, "Identify " + component.name, false);

        return vectorChooser.getValue().getDocument();
    }

    protected static String describeMissing(List<GatewayComponent> components) {
        // The help text of a new BpReactionOperation is appended to the list of missing
        // components.
        return "Neither document was identified as " +
                StringUtilities.join(" or ", components) + ". " +
                new BpReactionOperation().getHelp();
    }

    private List<GatewayComponent> findComponents(AnnotatedPluginDocument document) throws DocumentOperationException {
        // Every component of every site is offered to the matcher, along with the operation's help
        // text for its messages.
        return GatewayComponent.ComponentMatcher.identify(document, allComponents(), operation.getHelp());
    }

    protected List<GatewayComponent> allComponents() {
        List<GatewayComponent> components = new ArrayList<GatewayComponent>();
        // Components are added in the iteration order of the site table's values, one list per
        // site.
        for(List<GatewayComponent> cs : getComponentsBySite().values()) components.addAll(cs);
        return components;
    }

    protected Map<Site, List<GatewayComponent>> getComponentsBySite() {
        return operation.getSiteComponents();
    }
}
