/*
 * Chains two GatewayReaction objects supplied to the constructor: a BP reaction on all selected
 * nucleotide sequences, then an LR reaction on the BP output. Inputs that come back unchanged in
 * the BP output are treated as the ones the LR reaction uses directly, and if there are none the
 * operation stops with a "no destination vector" error. If the LR reaction fails, its message is
 * wrapped in a new one that names which inputs went through BP and which were passed straight on.
 */
package com.nordedex.plugins.cloning.gateway.bplr;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * A convenience operation to select which of the documents in the input can be fed into BP reactions, and then perform
 * LR reactions on them
 */
public class OneStepGatewayOperation extends DocumentOperation {

    private GatewayReaction bpReaction;
    private GatewayReaction lrReaction;


    public OneStepGatewayOperation(GatewayReaction bpReaction, GatewayReaction lrReaction) {
        this.bpReaction = bpReaction;
        this.lrReaction = lrReaction;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Placed as a submenu entry of the shared cloning menu, at popup position 0.73.
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("One Step Gateway", "Perform a BP reaction followed by an LR reaction on the selected components").setProOnly(true).setInPopupMenu(true, 0.73);
        return GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.cloningActionOptions, actionOptions);
    }

    @Override
    public String getHelp() {
        return "Select gateway components to perform BP and LR reactions on them in one step";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // At least two nucleotide sequences must be selected, with no upper limit.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE) };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> afterBp = bpReaction.performReaction(false, docs);

        final Set<AnnotatedPluginDocument> originalList = new HashSet<AnnotatedPluginDocument>(Arrays.asList(docs));
        // Sets.intersection returns a view. Example: inputs {donor, insert, vector} with BP output
        // {entryClone, vector} give {vector} here and {donor, insert} as the difference below.
        final Set<AnnotatedPluginDocument> sequenceDocuments = Sets.intersection(originalList, new HashSet<AnnotatedPluginDocument>(afterBp));
        if(sequenceDocuments.isEmpty()) {
            throw new DocumentOperationException("<html><b>Cannot Perform LR Reaction</b><br><br>No destination vector supplied</html>");
        }
        try {
            // LR receives the whole BP output, both the new products and the inputs passed through
            // unchanged.
            return lrReaction.performReaction(false, afterBp.toArray(new AnnotatedPluginDocument[afterBp.size()]));
        } catch (DocumentOperationException e) {
            // These are the inputs that did not reappear in the BP output.
            Set<AnnotatedPluginDocument> donorsAndEntryClones = Sets.difference(originalList, sequenceDocuments);
            throw new DocumentOperationException("<html><b>Cannot Perform LR Reaction</b><br><br>Geneious attempted to perform the LR reaction on:<ul><li>The results of the BP reaction on " + describeDocuments(donorsAndEntryClones)+" <b>AND</b></li>" +
                    "<li>" + describeDocuments(sequenceDocuments) + "</li></ul>" +
                    "The LR reaction failed with the message:<br><br>" +stripHtmlWrapper(e.getMessage()) + "</html>", e);
        }
    }

    private static String stripHtmlWrapper(String message) {
        // Cuts off the leading tag and the last seven characters (the length of "</html>");
        // messages not starting with "<html>" are returned as they are.
        if(message.startsWith("<html>")) {
            return message.substring("<html>".length(), message.length()-"</html>".length());
        }
        return message;
    }

    private String describeDocuments(Set<AnnotatedPluginDocument> documents) {
        // Names are joined by humanJoin in the set's iteration order, which a HashSet does not
        // fix.
        return StringUtilities.humanJoin(Lists.transform(new ArrayList<AnnotatedPluginDocument>(documents), new Function<AnnotatedPluginDocument, String>() {
            public String apply(AnnotatedPluginDocument doc) {
                return doc.getName();
            }
        }));
    }
}
