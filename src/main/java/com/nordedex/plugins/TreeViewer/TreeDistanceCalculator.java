/*
 * Builds a matrix of path lengths between selected tree tips from a tree document. calculate hands
 * off to buildDistanceMatrix. That method first runs an all-pairs shortest-path pass over every
 * node of the tree, internal ones included, summing edge lengths. It then copies out the rows and
 * columns for the requested taxa, or for all external nodes. While copying it records the largest
 * distance and the smallest distance between different taxa, which calculate stores in fields for
 * getMaximum and getMinimum. Cancellation is checked along the way, and null is passed back up
 * through every step.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jebl.evolution.distances.BasicDistanceMatrix;
import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.graphs.Graph;
import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.util.ProgressListener;

public class TreeDistanceCalculator extends DistanceCalculator {
    private final AnnotatedPluginDocument document;
    private final List<Taxon> taxa;
    /**
     * Primitive fields, so the getters return 0.0 before calculate has succeeded.
     */
    private double minimum;
    private double maximum;

    public TreeDistanceCalculator(AnnotatedPluginDocument document, @Nullable List<Taxon> taxa) {
        this.document = document;
        this.taxa = taxa;
    }

    @Override
    DistanceMatrix calculate(ProgressListener progress) throws CalculationFailedException {
        // The static builder reports the bounds through these holders, which serve as
        // out-parameters.
        final AtomicReference<Double> maximum = new AtomicReference<Double>();
        final AtomicReference<Double> minimum = new AtomicReference<Double>();
        DistanceMatrix matrix = buildDistanceMatrix(document, taxa, maximum, minimum, progress);
        // Null means the work was cancelled; the bounds from any earlier run are kept.
        if(matrix == null) {
            return null;
        }
        this.minimum = minimum.get();
        this.maximum = maximum.get();
        return matrix;
    }

    @Override
    Double getMinimum() {
        return minimum;
    }

    @Override
    Double getMaximum() {
        return maximum;
    }

    private static double[][] computeShortestPathDistances(Tree tree, ProgressListener progress) throws CalculationFailedException {
        // Matrix index i refers to allNodes[i]. buildDistanceMatrix maps nodes to indices through
        // a separate list built from tree.getNodes(), so both must see the same node order.
        Node[] allNodes = tree.getNodes().toArray(new Node[tree.getNodes().size()]);

        double[][] distances;

        try {
            // The matrix is sized by all nodes, not just tips, and memory grows with the square of
            // the node count.
            distances = new double[allNodes.length][allNodes.length];
        } catch(Throwable ex) {
            //out of memory exception
            throw new CalculationFailedException("Not enough free memory to calculate matrix");
        }

        //initialize distances as direct edge lengths
        for(int i = 0; i < distances.length; i++) {
            // Cancellation is checked once per row in both passes.
            if(progress.isCanceled()) {
                return null;
            }

            for(int j = 0; j < distances.length; j++) {
                if(i == j) {
                    distances[i][j] = 0;
                } else {
                    try {
                        distances[i][j] = tree.getEdgeLength(allNodes[i], allNodes[j]);
                    } catch(Graph.NoEdgeException e) {
                        // Node pairs without a direct edge start out at MAX_VALUE. Adding two of
                        // these gives infinity, which never beats a real path, so the relaxation
                        // below is not misled.
                        distances[i][j] = Double.MAX_VALUE;
                    }
                }
            }
        }

        // Floyd–Warshall: after pass k, each entry holds the shortest path using intermediates up
        // to node k. If A–B is 1 and B–C is 2, A–C drops from MAX_VALUE to 3 when k is B. The
        // running time is cubic in the node count.
        for(int k = 0; k < distances.length; k++) { //iterate through each possible intermediate vertex
            if(progress.isCanceled()) {
                return null;
            }

            for(int i = 0; i < distances.length; i++) { //iterate through all pairs
                for(int j = 0; j < distances.length; j++) {
                    if(distances[i][k] + distances[k][j] < distances[i][j]) { //means intermediate path is shorter
                        distances[i][j] = distances[i][k] + distances[k][j];
                    }
                }
            }
        }
        return distances;
    }

    /**
     * Builds an additive distance matrix from a tree.
     * @param document the tree document
     * @param taxa the taxa to build a matrix with.  If null all external nodes in the tree will be used.
     * @param maximum will contain the maximum distance in the matrix once it is built.
     * @param minimum will contain the minimum distance in the matrix once it is built.
     * @param progress progress with which you can update and check for cancellation.
     * @return the new matrix.
     * @throws CalculationFailedException if the matrix could not be built
     */
    private static DistanceMatrix buildDistanceMatrix(AnnotatedPluginDocument document, @Nullable List<Taxon> taxa, AtomicReference<Double> maximum, AtomicReference<Double> minimum, ProgressListener progress) throws CalculationFailedException {
        Tree tree = DistanceMatrixViewerFactory.getTree(document);

        double[][] allDistances = computeShortestPathDistances(tree, progress);
        if(allDistances == null) {
            return null;
        }

        // The bounds are reset only after the path pass succeeds.
        maximum.set(0.0);
        minimum.set(Double.MAX_VALUE);

        List<Taxon> allTaxaInMatrix;

        // A supplied list fixes which taxa appear and the row order; otherwise the tree's external
        // nodes are used.
        if(taxa != null) {
            allTaxaInMatrix = taxa;
        } else {
            allTaxaInMatrix = getExternalTaxa(tree);
        }

        List<Node> allNodes = new ArrayList<Node>(tree.getNodes());

        double[][] result;

        try {
            result = new double[allTaxaInMatrix.size()][allTaxaInMatrix.size()];
        } catch(Throwable ex) {
            //out of memory exception
            throw new CalculationFailedException("Not enough free memory to calculate matrix");
        }

        for(int i = 0; i < result.length; i++) {
            if(progress.isCanceled()) {
                return null;
            }


            Taxon taxonA = allTaxaInMatrix.get(i);
            Node nodeA = tree.getNode(taxonA);
            // indexOf does a linear search to find the taxon's node in the shortest-path matrix; a
            // miss prints diagnostic output.
            int indexOfNodeInAllNodesA = allNodes.indexOf(nodeA);
            if (indexOfNodeInAllNodesA < 0) {
                System.out.println("TreeViewer calculate distance matrix negative index");
                System.out.println("taxonA: " + taxonA);
                System.out.println("nodeA: " + nodeA);
                System.out.println("indexOfNodeInAllNodesA: " + indexOfNodeInAllNodesA);
            }


            for(int j = 0; j < result.length; j++) {
                Taxon taxonB = allTaxaInMatrix.get(j);
                Node nodeB = tree.getNode(taxonB);

                int indexOfNodeInAllNodesB = allNodes.indexOf(nodeB);
                if (indexOfNodeInAllNodesB < 0) {
                    System.out.println("TreeViewer calculate distance matrix negative index");
                    System.out.println("taxonB: " + taxonB);
                    System.out.println("nodeB: " + nodeB);
                    System.out.println("indexOfNodeInAllNodesB: " + indexOfNodeInAllNodesB);
                }

                // Every (i, j) entry is looked up separately, so both halves and the diagonal come
                // straight from the path matrix.
                double distance = allDistances[indexOfNodeInAllNodesA][indexOfNodeInAllNodesB];

                if(distance > maximum.get()) {
                    maximum.set(distance);
                }
                // The diagonal is left out of the minimum because a node's distance to itself is 0
                // and would always win. Including it in the maximum changes nothing, since the
                // maximum starts at 0.
                if(i != j && distance < minimum.get()) {
                    minimum.set(distance);
                }
                result[i][j] = distance;
            }
        }
        return new BasicDistanceMatrix(allTaxaInMatrix, result);
    }

    private static List<Taxon> getExternalTaxa(Tree tree) {
        // The taxa follow the order in which getExternalNodes returns the tips, and that order
        // becomes the matrix order.
        return tree.getExternalNodes().stream().map(tree::getTaxon).collect(Collectors.toList());
    }

}
