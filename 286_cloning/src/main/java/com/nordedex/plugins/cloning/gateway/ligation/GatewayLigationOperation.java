package com.nordedex.plugins.cloning.gateway.ligation;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.common.operations.OperationPreconditions;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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

/**
 * Base for Gateway reaction operations that take exactly two circular sequences, a vector and an
 * insert, each identified by its att site type. Subclasses supply the reaction through
 * reaction(boolean).
 */
public abstract class GatewayLigationOperation extends DocumentOperation {
    /**
     * Keyed by insert orientation. The false entry names the product in the menu, help and
     * description text.
     */
    protected final Map<Boolean, GatewayComponent> products;
    private final String reactionName;
    protected final ComponentGrouping vector;
    protected final ComponentGrouping insert;

    protected static class ComponentGrouping {
        final Site site;
        final List<GatewayComponent> components;

        public ComponentGrouping(Site site, List<GatewayComponent> components) {
            this.site = site;
            // The list is wrapped rather than copied, so later changes to the caller's list still
            // show through.
            this.components = Collections.unmodifiableList(components);
        }
    }

    public GatewayLigationOperation(Map<Boolean, GatewayComponent> products, String reactionName, ComponentGrouping forVector, ComponentGrouping forInsert) {
        this.products = products;
        this.reactionName = reactionName;
        vector = forVector;
        insert = forInsert;
    }

    public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions(
                reactionName+" Reaction",
                "Create " + products.get(false) + " using the " +reactionName+" reaction").setProOnly(true
            ).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
    }

    public String getHelp() {
        return "Select " + describeInputs() + " to create " + products.get(false) + " from.";
    }

    private String describeInputs() {
        List<String> inputTypes = new ArrayList<String>();
        // If the vector and insert share a site key, the merged map may hold only one entry, so
        // the help text would list a single input type.
        for(Map.Entry<Site, List<GatewayComponent>> entry : groupings().entrySet()) {
            inputTypes.add(StringUtilities.join(" or ", entry.getValue()) + " (with " + entry.getKey() + " sites)");
        }
        return StringUtilities.join(" and ", inputTypes);
    }

    public static class GatewayLigationOptions extends Options {
        private final BooleanOption keepBothOption = addBooleanOption("keepBoth", "Keep both products of the reaction", false);

        boolean keepBoth() {
            return keepBothOption.getValue();
        }

        public void setKeepBoth(boolean keepBoth) {
            keepBothOption.setValue(keepBoth);
        }
    }

    /**
     * Offers options only when exactly two circular sequences are selected and the reaction's checker
     * does not reject them; otherwise returns {@code null}.
     */
    @Override
    public Options getOptions(final SequenceSelection selection, AnnotatedPluginDocument... parents) throws DocumentOperationException {
        // The selection signature allows more than two documents, but options, and so the
        // operation, are offered only for exactly two.
        if(parents.length != 2) {
            return null;
        }
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument parent : parents) {
            // This cast assumes every parent holds a sequence document, which the nucleotide
            // selection signature guarantees.
            SequenceDocument seq = (SequenceDocument) parent.getDocument();
            sequences.add(seq);
            if(!seq.isCircular()) {
                return null;
            }
        }
        // This uses the same reaction(true) variant as performOperation, so the check matches what
        // will actually run.
        if (reaction(true).checker().rejects(sequences)) {
            return null;
        }
        Options options = new GatewayLigationOptions();
        return options;
    }

    public Map<Site, List<GatewayComponent>> groupings() {
        return CollectionUtilities.mergeMaps(
            CollectionUtilities.mapOf(vector.site, vector.components),
            CollectionUtilities.mapOf(insert.site, insert.components)
        );
    }

    protected boolean keepBoth(Options options) {
        // A null options object means only the primary product is produced.
        return options != null && ((GatewayLigationOptions) options).keepBoth();
    }

    public abstract GatewayReaction reaction(boolean applyEsteraseHack);

    @Override
    public void performOperation(final AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options,
                                 final SequenceSelection selection, final OperationCallback callback) throws DocumentOperationException {
        OperationPreconditions.check();
        // Null options still get an empty element, so linked descendants always receive some xml.
        Element xml = options == null ? new Element("x") : options.valuesToXML("x");
        callback.setOptionsForActivelyLinkedDescendants(xml, Arrays.asList(annotatedDocuments), Collections.<Element>emptyList());
        GatewayReaction reaction = reaction(true);
        boolean keepBoth = keepBoth(options);
        ReactionOutput output = reaction.run(keepBoth, annotatedDocuments);
        for(AnnotatedPluginDocument product : output.documents()) {
            OneStepGatewayOperation.addOutputDocument(callback, product, output);
        }
    }

    /**
     * Re-creates the operation options from xml.
     *
     * @param optionsXML              The xml to generate the options from
     * @param inputDocuments          The documents we are building the operation for
     * @param additionalParentDocuments Further parent documents
     * @return The Options object for this operation
     */
    @Override
    public Options getOptions(final Element optionsXML, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParentDocuments) {
        // A fresh options object is used so that keys missing from the xml keep their defaults,
        // with keepBoth defaulting to false.
        Options options = new GatewayLigationOptions();
        options.valuesFromXML(optionsXML);

        return options;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE)
        };
    }

}
