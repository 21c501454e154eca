/*
 * Runs a BLAST search for one query sequence against the service chosen in LinnaeusBlastOptions
 * and turns the hits into a species-level taxonomic tree, returned as a single new document.
 * performOperation drives three progress steps in a fixed order: the search, taxonomy lookup for
 * the hits, and tree building. Each step calls static BlastHitTreeBuilder methods that all work on
 * the same shared list of hits. When the options ask for an alignment, the tree is packaged
 * together with the aligned sequences; otherwise the tree is wrapped alone.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.trees.SimpleRootedTree;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class LinnaeusBlastOperation extends DocumentOperation {
    /**
     * Puts the action in the Tools main menu at position 0.27 and in the popup menu, and flags it
     * as pro-only.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Linnaeus Blast...", "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results", IconUtilities.getIcons("linnaeus32.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.27).setProOnly(true).setInPopupMenu(true);
    }

    public String getHelp() {
        return "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";
    }

    /**
     * Accepts either no selection or one or more documents of any type; getOptions decides whether
     * the selection can seed the query.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(),
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Only a single selected document is passed on, so with zero or several documents the
        // options start with an empty query.
        return new LinnaeusBlastOptions(documents.length == 1 ? documents[0] : null);
    }

    /**
     * Expects options to be the LinnaeusBlastOptions built by getOptions, or the cast below throws
     * ClassCastException. It throws DocumentOperationException for an empty query, a failed search
     * or zero hits, so a returned list always holds exactly one document.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener listener, Options options) throws DocumentOperationException {
        File urlForImage = new File("resources/images/linnaeus_progress.gif");
        listener.setImage(Toolkit.getDefaultToolkit().createImage(urlForImage.getAbsolutePath()));
        LinnaeusBlastOptions linnaeusOptions = (LinnaeusBlastOptions)options;

        DatabaseService blastService = linnaeusOptions.getBlastService();

        // Splits progress into three subtasks weighted 0.8, 0.1 and 0.1. The three beginSubtask
        // calls below step through them in this order, so the search fills 80% of the bar and
        // taxonomy and tree building 10% each.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(listener, 0.8, 0.1, 0.1);
        String pre = "Linnaeus Blast: Blast a sequence, and build a taxonomic tree of the results.<br>";
        compositeProgressListener.beginSubtask(pre + "Step 1. Blast");
        String query = linnaeusOptions.getQuery();
        Logs.temp("query ="+query);
        // getQuery has already removed whitespace and hyphens, so a query made only of those
        // arrives here as an empty string and is rejected before any search is sent.
        if(query.length() < 1) {
            throw new DocumentOperationException("Cannot blast on empty query");
        }

        List rawResults;
        try {
            // Extra search parameters: the nr database, the chosen E-value cutoff as a double, the
            // hit limit as a string, and a linnaeusBlast flag set to "true".
            Map<String, Object> queryExtendedParameters = new HashMap<String, Object>();
            queryExtendedParameters.put("blastDatabase", "nr");
            queryExtendedParameters.put("EXPECT", linnaeusOptions.getMaxEValue());
            queryExtendedParameters.put("maxHits", ""+linnaeusOptions.getMaxHits());
            queryExtendedParameters.put("linnaeusBlast", "true");
            // The search reports its progress to the first subtask, the one weighted 0.8.
            rawResults = blastService.retrieve(Query.Factory.createExtendedQuery(query, queryExtendedParameters), compositeProgressListener);
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            throw new DocumentOperationException("Blast failed: " + e.getMessage(), e);
        }
        // The raw list is untyped; validateSequenceLengths produces the typed hit list and
        // renameDuplicateHits then works on that list. The emptiness check runs on the list after
        // both calls, not on the raw results.
        List<BlastHit> results = BlastHitTreeBuilder.validateSequenceLengths(rawResults);
        BlastHitTreeBuilder.renameDuplicateHits(results);

        if(results.size() < 1) {
            throw new DocumentOperationException("Did not find any matching blast results"); 
        }
        compositeProgressListener.beginSubtask(pre + "Step 2. Get taxonomies");
        // Both calls run on the same hit list that the tree and alignment steps read afterwards,
        // so they must come before step 3.
        BlastHitTreeBuilder.fillMissingSpecies(results);
        BlastHitTreeBuilder.lookupTaxonomies(results, compositeProgressListener);

        compositeProgressListener.beginSubtask(pre + "Step 3. Build trees");


        // Builds the tree at species level from the query and the hits, using the tree-building
        // operation held by the options; applyHitAttributes then works on that tree with the same
        // hits.
        SimpleRootedTree tree = BlastHitTreeBuilder.buildLinnaeusTree(TaxonomyDocument.TaxonomicLevel.Species, query, results, linnaeusOptions.getTreeOperation(), compositeProgressListener, linnaeusOptions.buildAlignment());
        BlastHitTreeBuilder.applyHitAttributes(tree, results);
        
        // The input is either the base name or the selected document's name followed by it, e.g.
        // "seq1 Linnaeus Blast Results", passed through getUniqueNameForDocument.
        final String resultsDocumentName = DocumentUtilities.getUniqueNameForDocument(linnaeusOptions.getResultsDocumentName());
        PluginDocument documentToWrap;
        // buildAlignment always returns true in LinnaeusBlastOptions, so this branch is the one
        // taken.
        if (linnaeusOptions.buildAlignment()) {
            AnnotatedPluginDocument apd = BlastHitTreeBuilder.createAlignment(query, results, true);
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) apd.getDocument();
            List<Sequence> sequences = new ArrayList<Sequence>();
            // Copies each aligned row, by index, into a JEBL sequence so the phylogeny document
            // can pair the tree with its sequences.
            for(int i=0; i<alignmentDocument.getNumberOfSequences(); i++) {
                sequences.add(alignmentDocument.getSequenceAsJeblSequence(i));
            }

            documentToWrap = new DefaultPhylogenyDocument(Collections.<jebl.evolution.trees.Tree>singletonList(tree), sequences, resultsDocumentName, "", null, false);
        } else {
            // A tree-only document stamped with the current date.
            documentToWrap = new DefaultTreeDocument(tree, resultsDocumentName, "", new Date());
        }

        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(documentToWrap));
    }

    public String getUniqueId() {
        return "LinnaeusBlast";
    }
}
