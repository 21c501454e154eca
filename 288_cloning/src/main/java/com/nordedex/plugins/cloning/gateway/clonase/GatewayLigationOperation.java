/*
 * Base for an operation that runs a reaction, supplied by subclasses through getReaction, on two
 * selected nucleotide sequences. The constructor fixes the product names, the reaction name and
 * the vector and insert component sets, which feed the menu text, the help text and
 * getComponentsBySite. getOptions offers the keep-both choice only for exactly two circular
 * sequences that the reaction can accept. performOperation records the options, runs the reaction
 * and saves each result through OneStepGatewayOperation.addReactionResult.
 */
package com.nordedex.plugins.cloning.gateway.clonase;

import com.nordedex.geneious.common.ListUtilities;
import com.nordedex.geneious.common.operations.OperationChecks;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

public abstract class GatewayLigationOperation extends DocumentOperation {
    /**
     * Keyed by a boolean; only the false entry is read here, as the product named in the menu and
     * help text.
     */
    protected final Map<Boolean, GatewayComponent> products;
    private final String reactionName;
    protected final ComponentSet vector, insert;

    public static class ComponentSet {
        final Site site;
        final List<GatewayComponent> components;

        /**
         * Wraps the list in a read-only view, so it cannot be changed through this set, though
         * changes made to the list passed in still show.
         */
        public ComponentSet(final Site site, final List<GatewayComponent> components) {
            this.site = site;
            this.components = Collections.unmodifiableList(components);
        }
    }

    public GatewayLigationOperation(final Map<Boolean, GatewayComponent> products,
                                    final String reactionName,
                                    final ComponentSet forVector,
                                    final ComponentSet forInsert)
    {
        this.products = products;
        this.reactionName = reactionName;
        this.vector = forVector;
        this.insert = forInsert;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(reactionName + " Reaction", "Create " + products.get(false) + " using the " + reactionName + " reaction")
                .setProOnly(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
    }

    @Override
    public String getHelp() {
        return "Select " + describeComponents() + " to create " + products.get(false) + " from.";
    }

    /**
     * Builds text such as "A or B (with S sites) and C (with T sites)": one phrase per site from
     * getComponentsBySite, with that site's components joined by "or".
     */
    private String describeComponents() {
        List<String> descriptions = new ArrayList<String>();
        for (Map.Entry<Site, List<GatewayComponent>> entry : getComponentsBySite().entrySet()) {
            descriptions.add(StringUtilities.join(" or ", entry.getValue()) + " (with " + entry.getKey() + " sites)");
        }
        return StringUtilities.join(" and ", descriptions);
    }

    public static class GatewayLigationOptions extends Options {
        /**
         * This is the only option; it defaults to off and becomes the keep-both flag passed to the
         * reaction's run.
         */
        private final BooleanOption keepBothOption = addBooleanOption("keepBoth", "Keep both products of the reaction", false);

        boolean isKeepBoth() {
            return keepBothOption.getValue();
        }

        public void setKeepBoth(boolean keepBoth) {
            this.keepBothOption.setValue(keepBoth);
        }
    }

    @Override
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        // Returns null unless exactly two documents are selected, although the selection signature
        // accepts two or more.
        if(selectedDocuments.length != 2) {
            return null;
        }
        List<NucleotideSequenceDocument> nucDocs = new ArrayList<NucleotideSequenceDocument>();
        for(AnnotatedPluginDocument doc : selectedDocuments) {
            // The cast relies on the selection signature limiting input to nucleotide sequences;
            // any linear sequence ends the check with null.
            NucleotideSequenceDocument nucDoc = (NucleotideSequenceDocument)doc.getDocument();
            nucDocs.add(nucDoc);

            if(!nucDoc.isCircular()) {
                return null;
            }
        }

        // Builds the reaction with the same true argument used in performOperation and asks
        // whether it can react the two sequences.
        GatewayOperation reaction = getReaction(true);
        ReactionPair createdReaction = reaction.createReaction();
        if(createdReaction.cannotReact(nucDocs)) {
            return null;
        }
        return new GatewayLigationOptions();
    }

    public Map<Site, List<GatewayComponent>> getComponentsBySite() {
        return ListUtilities.mergeMaps(
                ListUtilities.mapOf(vector.site, vector.components),
                ListUtilities.mapOf(insert.site, insert.components)
        );
    }

    protected boolean isKeepBoth(Options options) {
        // Null options mean false; any non-null options must be GatewayLigationOptions or the cast
        // fails.
        return options != null && ((GatewayLigationOptions)options).isKeepBoth();
    }

    public abstract GatewayOperation getReaction(boolean generatesKeepAll);

    @Override
    public void performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        OperationChecks.checkCanRun();

        // With null options, an empty element named x is recorded instead of option values.
        Element optionsXml = new Element("x");
        if(options != null) {
            optionsXml = options.valuesToXML("x");
        }
        // Stores the options against the input documents before the reaction runs, with no
        // alternate documents.
        callback.setOptionsForActivelyLinkedDescendants(optionsXml, Arrays.asList(docs), Collections.<AnnotatedPluginDocument>emptyList());
        ReactionResult reactionResult = getReaction(true).run(isKeepBoth(options), docs);
        // Each result is saved through the shared helper, which strips fragment annotations and
        // links intervals back to the inputs.
        for(AnnotatedPluginDocument resultDocument : reactionResult.getDocuments()) {
            OneStepGatewayOperation.addReactionResult(callback, resultDocument, reactionResult);
        }
    }

    @Override
    public Options getOptions(Element optionsXML, List<AnnotatedPluginDocument> documents, List<AnnotatedPluginDocument> alternateDocuments) {
        // Unlike the selection-based getOptions, this always returns options, filled from whatever
        // values the element holds.
        Options options = new GatewayLigationOptions();
        options.valuesFromXML(optionsXML);
        return options;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
       return new DocumentSelectionSignature[] {new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE)};
    }
}
