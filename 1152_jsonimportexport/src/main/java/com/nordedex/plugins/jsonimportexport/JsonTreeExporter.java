/*
 * Exports a single phylogeny document as one JSON file holding its sequences and a Newick string
 * for its first tree. getOrderedSequences first finds the leaf order of that tree, sorted by node
 * density when there are fewer than 1000 sequences, and converts the sequences to JSON records in
 * that order. A duplicate of the document is then reordered with the same index array and renamed
 * so each sequence is named by its position. The Newick string and consensus info are taken from
 * that renamed copy. The reorder and the renaming must run in that order.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.jsonimportexport.transfer.JsonSequenceAndAnnotations;
import com.nordedex.jsonimportexport.transfer.JsonTree;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.SortedRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;
import jebl.util.ProgressListener;

public class JsonTreeExporter extends DocumentFileExporter {

    @Override
    public String getFileTypeDescription() {
        return "JSON (Tree)";
    }

    @Override
    public String getDefaultExtension() {
        return ".json";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts exactly one DefaultPhylogenyDocument, with a minimum and maximum of 1.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(DefaultPhylogenyDocument.class, 1, 1)};
    }

    @Override
    public Options getOptions() {
        return new JsonTreeExporterOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        // The options do not depend on which documents are selected; each call builds a fresh
        // instance.
        return getOptions();
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options _options) throws IOException {
        try {
            _export(file, documents, progressListener, _options);
        } catch (DocumentOperationException e) {
            throw new IOException(e);
        }
    }

    private void _export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options _options) throws IOException, DocumentOperationException {
        // Assumes the options came from getOptions; any other Options type fails here with a
        // ClassCastException.
        JsonTreeExporterOptions options = (JsonTreeExporterOptions)_options;
        // An empty array is not checked here; it relies on the selection signature requiring
        // exactly one document.
        if(documents.length > 1) {
            throw new IOException(new DocumentOperationException("Cannot export more than one tree at a time"));
        }
        AnnotatedPluginDocument document = documents[0];
        PluginDocument pluginDoc = document.getDocumentOrNull();
        if(pluginDoc == null) {
            throw new IOException("Failed to load " + document);
        }
        DefaultPhylogenyDocument treeDocument = (DefaultPhylogenyDocument) pluginDoc;

        // Reuses the alignment exporter's size check; this works because JsonTreeExporterOptions
        // extends the alignment options.
        JsonAlignmentExporter.ensureNumberOfSequencesIsUnderLimit(treeDocument, options);

        List<? extends Tree> trees = treeDocument.getTrees();
        // Only the first tree is exported; any further trees in the document are ignored.
        if(trees.size() == 0) {
            throw new DocumentOperationException("No trees to export");
        }

        OrderingResults orderingResults = getOrderedSequences(trees.get(0), treeDocument.getSequences());
        List<SequenceDocument> reorderedSequences = orderingResults.reorderedSequences;
        // Guava's Lists.transform returns a lazy view, so each conversion runs when the list is
        // read, e.g. while Jackson serializes it in writeValue.
        List<JsonSequenceAndAnnotations> jsonSequences = Lists.transform(reorderedSequences, sequence -> ConversionUtilities.toJsonSequenceAndAnnotations((SequenceDocument)sequence));

        // Make a copy of the document with the sequence names as their index, since that is how we will refer to them in the Newick string.
        AnnotatedPluginDocument copyWithIndicesAsNames = DocumentUtilities.duplicateDocument(document, false);
        DefaultPhylogenyDocument treeDocumentWithIndicesAsNames = (DefaultPhylogenyDocument) copyWithIndicesAsNames.getDocument();
        // Reorder the sequences according to the tree ordering
        int[] reorderedIndices = orderingResults.reorderedIndices;
        // reorderedIndices[k] holds the original index of the sequence that getOrderedSequences
        // placed k-th, which is the same order used for jsonSequences.
        treeDocumentWithIndicesAsNames.reorderSequences(reorderedIndices);

        // This must run after the reorder, so that each name equals the sequence's new position;
        // renaming first would give names that match the old positions.
        setSequenceNamesToTheirIndices(copyWithIndicesAsNames);

        // The tree is read from the renamed copy, not from the original document.
        String newickString = getNewickString(treeDocumentWithIndicesAsNames.getTrees().get(0));

        // The Newick list always has exactly one entry, for the first tree.
        JsonTree jsonTree = new JsonTree(document.getName(), jsonSequences, Collections.singletonList(newickString));

        jsonTree.setConsensus(ConversionUtilities.getConsensusInfo(treeDocumentWithIndicesAsNames));

        JacksonUtilities.MAPPER.writeValue(file, jsonTree);

        // Progress reaches 1.0 only after the file has been written without an exception.
        progressListener.setProgress(1.0);
    }

    private static void setSequenceNamesToTheirIndices(AnnotatedPluginDocument copyWithIndicesAsNames) throws DocumentOperationException {

        DefaultPhylogenyDocument document = (DefaultPhylogenyDocument) copyWithIndicesAsNames.getDocument();
        // Names become "0", "1", "2", … according to each sequence's current position in the
        // document.
        for (int i = 0; i < document.getNumberOfSequences(); i++) {
            document.setSequenceName(i, "" + i, false);
        }
    }

    private static String getNewickString(Tree tree) {
        String newickString;
        // Only a RootedTree that is not conceptually unrooted gets [&R]; a conceptually unrooted
        // RootedTree takes the else branch and is written with [&U].
        if(tree instanceof RootedTree && !((RootedTree) tree).conceptuallyUnrooted()) {
            newickString = "[&R]" + Utils.toNewick((RootedTree) tree);
        } else {
            // Unrooted trees get a root added so they can be written as Newick; the [&U] prefix marks them as unrooted.
            RootedTree rootedTree = Utils.rootTheTree(tree);
            newickString = "[&U]" + Utils.toNewick(rootedTree);
        }
        return newickString;
    }

    /**
     * Parallel results: reorderedSequences.get(k) is the original
     * sequences.get(reorderedIndices[k]).
     */
    private static class OrderingResults {
        public final List<SequenceDocument> reorderedSequences;
        public final int[] reorderedIndices;

        private OrderingResults(List<SequenceDocument> reorderedSequences, int[] reorderedIndices) {
            this.reorderedSequences = reorderedSequences;
            this.reorderedIndices = reorderedIndices;
        }
    }

    /**
     * Fails with a DocumentOperationException in several cases: the taxa count differs from the
     * sequence count, sequence names repeat, a collected node is internal, a taxon name matches no
     * sequence, or the leaf count differs from the sequence count.
     */
    private static OrderingResults getOrderedSequences(Tree tree, List<SequenceDocument> sequences) throws DocumentOperationException {
        RootedTree rtree = Utils.rootTheTree(tree);
        if(rtree.getTaxa().size() != sequences.size()) {
            throw new DocumentOperationException("Taxa missing from tree, probably due to duplicate names");
        }
        // The sorting and the traversal below work on this copy.
        rtree = (RootedTree) Utils.copyTree(rtree, false);
        // Trees with 1000 or more sequences keep the child order of the copy as it is.
        if(sequences.size() < 1000) {
            // Only smaller trees are sorted by node density
            rtree = new SortedRootedTree(rtree, SortedRootedTree.BranchOrdering.INCREASING_NODE_DENSITY);
        }

        // The doubled size is only a capacity hint.
        List<Node> inOrder = new ArrayList<>( sequences.size() * 2);
        getNodesInOrder(rtree, rtree.getRootNode(), inOrder);

        List<SequenceDocument> seqsInOrder = new ArrayList<>( sequences.size() * 2);
        Map<String, Integer> sequenceIndicesByName = new HashMap<>();
        for (int i = 0; i < sequences.size(); i++) {
            SequenceDocument sequence = sequences.get(i);
            String name = sequence.getName();
            // put returns the previous index for that name, so a non-null result means the name
            // has already been seen.
            if(sequenceIndicesByName.put(name, i) != null) {
                // Duplicate names would cause problems later
                throw new DocumentOperationException("Sequences with duplicate names encountered: " + name + " (probably renamed sequence in old Geneious version)");
            }
        }
        int[] reorderedIndices = new int[sequences.size()];
        int i = 0;
        for (Node n : inOrder) {
            if(!rtree.isExternal(n)) {
                throw new DocumentOperationException("Unsure how to handle non-external nodes");
            }
            String name = rtree.getTaxon(n).getName();
            Integer sequenceIndex = sequenceIndicesByName.get(name);
            if(sequenceIndex == null) {
                throw new DocumentOperationException("Taxon name \"" + name + "\" not found in sequences (probably renamed sequence in old Geneious version)");
            }

            int originalSequenceIndexInt = sequenceIndex;
            SequenceDocument s = sequences.get(originalSequenceIndexInt);
            seqsInOrder.add(s);
            // Example: with sequences [A, B, C] and leaf order C, A, B, this gives
            // reorderedIndices [2, 0, 1] and seqsInOrder [C, A, B].
            reorderedIndices[i] = sequenceIndex;
            i++;
        }
        if(seqsInOrder.size() != sequences.size()) {
            throw new DocumentOperationException("Not all of the sequences in the alignment (" + sequences.size() + ") are in the tree, which contains only " + seqsInOrder.size() + "(" + inOrder.size() + ") nodes.");
        }

        return new OrderingResults(seqsInOrder, reorderedIndices);
    }

    /**
     * Inserts into list <code>inOrder</code> the nodes so that every time we
     * encounter an external node (i.e. a Taxon) we add it to the list.
     * This means that an in order traversal of the tree will give us the
     * Taxon names in the order we want
     *
     * @param tree the tree
     * @param node the current node
     * @param inOrder the list to populate - this should be empty
     */
    private static void getNodesInOrder(RootedTree tree, Node node, List<Node> inOrder) {
        // The recursion goes one call deeper per tree level, so a very unbalanced tree with many
        // leaves gives a deep call stack.
        if(tree.isExternal(node)) {
            inOrder.add(node);
        } else {
            for (Node c : tree.getChildren(node)) {
                getNodesInOrder(tree, c, inOrder);
            }
        }
    }
}
