/*
 * Exports a single phylogeny document as JSON holding its sequences in the tree's leaf order plus
 * one Newick string. _export loads and checks the document, and getOrderedSequences walks the
 * leaves of the first tree, mapping each taxon name back to a sequence index. A duplicate of the
 * document is reordered by those indices and its sequences renamed to their positions, and both
 * the Newick string and the consensus info are taken from that copy. The original document is not
 * reordered or renamed.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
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
        // Exactly one DefaultPhylogenyDocument can be selected.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(DefaultPhylogenyDocument.class, 1, 1),
        };
    }

    @Override
    public Options getOptions() {
        // Reuses the alignment exporter's options, which supply the sequence-count limit enforced
        // in _export.
        return new JsonAlignmentExporterOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        return getOptions();
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options _options)
            throws IOException
    {
        try {
            // DocumentOperationException is wrapped so the overridden method keeps its
            // IOException-only signature.
            _export(file, documents, progressListener, _options);
        } catch (DocumentOperationException e) {
            throw new IOException(e);
        }
    }

    private void _export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options _options)
            throws IOException, DocumentOperationException
    {
        JsonAlignmentExporterOptions options = (JsonAlignmentExporterOptions)_options;

        // Rejects multiple documents for callers that bypass the selection signature.
        if (documents.length > 1) {
            throw new IOException(new DocumentOperationException("Cannot export more than one tree at a time"));
        }

        AnnotatedPluginDocument document = documents[0];
        PluginDocument pluginDoc = document.getDocumentOrNull();
        if (pluginDoc == null) {
            throw new IOException("Failed to load " + document);
        }

        DefaultPhylogenyDocument treeDocument = (DefaultPhylogenyDocument)pluginDoc;
        options.ensureNumberOfSequencesIsUnderLimit(treeDocument);

        // Only the first tree is used for both the ordering and the Newick output; any further
        // trees are not exported.
        List<? extends Tree> trees = treeDocument.getTrees();
        if (trees.isEmpty()) {
            throw new DocumentOperationException("No trees to export");
        }

        OrderingResults orderingResults = getOrderedSequences(
                trees.get(0),
                treeDocument.getSequences()
        );
        List<SequenceDocument> reorderedSequences = orderingResults.reorderedSequences;

        // Lists.transform returns a lazy view, so each sequence is converted only when the list is
        // read, which happens during writeValue.
        List<JsonSequenceAndAnnotations> jsonSequences =
                Lists.transform(
                        reorderedSequences,
                        (sequence) -> ConversionUtilities.toJsonSequenceAndAnnotations(sequence)
                );

        // Work on a duplicate so the reordering and renaming below do not alter the user's
        // document.
        AnnotatedPluginDocument copyWithIndicesAsNames = DocumentUtilities.duplicateDocument(document, false);
        DefaultPhylogenyDocument treeDocumentWithIndicesAsNames =
                (DefaultPhylogenyDocument)copyWithIndicesAsNames.getDocument();

        int[] reorderedIndices = orderingResults.reorderedIndices;
        // Reordering must come before renaming so each name equals the position in jsonSequences:
        // if leaf order gives indices [2,0,1], old sequence 2 moves to position 0 and is named
        // "0", matching jsonSequences.get(0).
        treeDocumentWithIndicesAsNames.reorderSequences(reorderedIndices);
        setSequenceNamesToTheirIndices(copyWithIndicesAsNames);

        String newickString = getNewickString(treeDocumentWithIndicesAsNames.getTrees().get(0));

        JsonTree jsonTree = new JsonTree(
                document.getName(),
                jsonSequences,
                Collections.singletonList(newickString)
        );
        jsonTree.setConsensus(ConversionUtilities.getConsensusInfo(treeDocumentWithIndicesAsNames));

        JacksonUtilities.MAPPER.writeValue(file, jsonTree);

        // Progress is reported only once, at completion.
        progressListener.setProgress(1);
    }

    static void setSequenceNamesToTheirIndices(AnnotatedPluginDocument copyWithIndicesAsNames) throws DocumentOperationException {
        SequenceAlignmentDocument document = (SequenceAlignmentDocument)copyWithIndicesAsNames.getDocument();

        for (int i = 0; i < document.getNumberOfSequences(); i++) {
            // Each sequence's new name is its decimal position, for example "0", "1", "2".
            document.setSequenceName(i, i+"", false);
        }
    }

    private static String getNewickString(Tree tree) {
        String newickString;
        // A rooted tree that is not conceptually unrooted is written as-is with an [&R] prefix;
        // any other tree is rooted just to produce Newick text and marked [&U].
        if(tree instanceof RootedTree && !((RootedTree) tree).conceptuallyUnrooted()) {
            newickString = "[&R]" + Utils.toNewick((RootedTree) tree);
        } else {
            RootedTree rootedTree = Utils.rootTheTree(tree);
            newickString = "[&U]" + Utils.toNewick(rootedTree);
        }
        return newickString;
    }
    
    private static OrderingResults getOrderedSequences(Tree tree, List<SequenceDocument> sequences) throws DocumentOperationException {
        // Rooting gives the leaf walk a starting node; a taxon count that differs from the
        // sequence count is rejected before any name matching.
        RootedTree rtree = Utils.rootTheTree(tree);
        if (rtree.getTaxa().size() != sequences.size()) {
            throw new DocumentOperationException("Taxa missing from tree, probably due to duplicate names");
        }

        // Sorting is applied to a copy so the document's own tree is not changed.
        Object copy = Utils.copyTree(rtree);

        // Below 1,000 sequences the branches are sorted by increasing node density before leaves
        // are read; at 1,000 or more the copy's existing child order is used.
        if(sequences.size() < 1_000)
            copy = new SortedRootedTree((RootedTree) copy, SortedRootedTree.BranchOrdering.INCREASING_NODE_DENSITY);

        List<Node> inOrder = new ArrayList<>(sequences.size() * 2);
        getNodesInOrder((RootedTree) copy, ((RootedTree) copy).getRootNode(), inOrder);

        List<SequenceDocument> seqsInOrder = new ArrayList<>(sequences.size() * 2);
        Map<String, Integer> sequenceIndicesByName = new HashMap<>();

        // Builds a name-to-index map; a repeated name is rejected because a taxon could then match
        // more than one sequence.
        for (int i = 0; i < sequences.size(); i++) {
            SequenceDocument sequence = sequences.get(i);
            String name = sequence.getName();
            if (sequenceIndicesByName.put(name, i) != null) {
                throw new DocumentOperationException("Sequences with duplicate names encountered: " + name +
                        " (probably renamed sequence in old Geneious version)");
            }
        }

        // reorderedIndices[k] holds the original index of the sequence placed at position k:
        // sequences [A,B,C] with leaf order B,C,A give [1,2,0].
        int[] reorderedIndices = new int[sequences.size()];
        int i = 0;
        for (Node n : inOrder) {
            if (((RootedTree) copy).isExternal(n)) {
                String name = ((RootedTree) copy).getTaxon(n).getName();
                Integer sequenceIndex = sequenceIndicesByName.get(name);
                if(sequenceIndex == null) {
                    throw new DocumentOperationException("Taxon name \"" + name +
                            "\" not found in sequences (probably renamed sequence in old Geneious version)");
                }
                int originalSequenceIndexInt = sequenceIndex;

                SequenceDocument s = sequences.get(originalSequenceIndexInt);
                seqsInOrder.add(s);
                reorderedIndices[i] = sequenceIndex;
                i++;
            } else {
                // getNodesInOrder only collects external nodes, so this branch guards against a
                // traversal that returns anything else.
                throw new DocumentOperationException("Unsure how to handle non-external nodes");
            }
        }

        // Final check that the leaf walk placed exactly one entry for every sequence.
        if(seqsInOrder.size() != sequences.size()) throw new DocumentOperationException("Not all of the sequences in the alignment (" +
                sequences.size() + ") are in the tree, which contains only " + seqsInOrder.size() + "(" +
                inOrder.size() + ") nodes.");

        return new OrderingResults(seqsInOrder, reorderedIndices);
    }

    /**
     * Pairs the reordered sequences with the index array; position k in both refers to the same
     * sequence.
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
     * Depth-first walk that follows each node's child order and collects only leaves, so their
     * left-to-right order becomes the export order.
     */
    private static void getNodesInOrder(RootedTree tree, Node node, List<Node> list) {
        if (tree.isExternal(node)) {
            list.add(node);
        } else {
            for (Node c : tree.getChildren(node)) {
                getNodesInOrder(tree, c, list);
            }
        }
    }
}
