/*
 * Builds a taxon-by-taxon matrix of path lengths through the tree of a document, and records the
 * largest entry and the smallest entry between distinct taxa for later range queries. calculate
 * drives buildMatrix, which fetches the tree and gets all-pairs node distances from
 * computePathDistances. buildMatrix then copies out the rows and columns for the requested taxa.
 * The range fields are only set after a run finishes; a cancelled run returns null and leaves them
 * at their previous values.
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

public class DistanceMatrixBuilder extends DistanceMatrixCalculator {

    private final AnnotatedPluginDocument document;
    /**
     * Taxa to include, in matrix order; null means the tree's external (tip) taxa are used
     * instead.
     */
    private final List<Taxon> taxa;

    /**
     * Filled by calculate; both read 0.0 until a run completes, since primitive fields start at
     * zero.
     */
    private double minDistance, maxDistance;

    public DistanceMatrixBuilder(AnnotatedPluginDocument document, @Nullable List<Taxon> taxa) {
        this.document = document;
        this.taxa = taxa;
    }

    @Override
    DistanceMatrix calculate(ProgressListener listener) throws CalculationFailedException {
        // These holders let the static buildMatrix hand back the range alongside the matrix it
        // returns.
        AtomicReference<Double> maxDistance = new AtomicReference<>();
        AtomicReference<Double> minDistance = new AtomicReference<>();

        DistanceMatrix distanceMatrix = buildMatrix(document, taxa, maxDistance, minDistance, listener);
        // Null means the run was cancelled, so the previously stored range is kept unchanged.
        if (distanceMatrix == null) {
            return null;
        }
        this.minDistance = minDistance.get();
        this.maxDistance = maxDistance.get();

        return distanceMatrix;
    }

    @Override
    Double getMinDistance() {
        return minDistance;
    }

    @Override
    Double getMaxDistance() {
        return maxDistance;
    }

    /**
     * Runs Floyd–Warshall over every node, internal ones included, so memory grows with the square
     * and time with the cube of the node count; returns null if cancelled between rows or passes.
     */
    private static double[][] computePathDistances(Tree tree, ProgressListener progressListener) throws CalculationFailedException {
        Node[] nodes = new Node[tree.getNodes().size()];
        tree.getNodes().toArray(nodes);

        double[][] pathDistances;
        // An array too large for the heap is reported as a calculation failure instead of letting
        // the error escape.
        try {
            pathDistances = new double[nodes.length][nodes.length];
        } catch (Throwable t) {
            throw new CalculationFailedException("Not enough free memory to calculate matrix");
        }
        for (int i = 0; i < pathDistances.length; i++) {
            if (progressListener.isCanceled()) return null;
            for (int j = 0; j < pathDistances.length; j++) {
                if (i == j) {
                    pathDistances[i][j] = 0.0;
                } else {
                    try {
                        pathDistances[i][j] = tree.getEdgeLength(nodes[i], nodes[j]);
                    } catch (Graph.NoEdgeException e) {
                        // Non-adjacent pairs start at Double.MAX_VALUE, so any real path through
                        // an intermediate node compares as shorter.
                        pathDistances[i][j] = Double.MAX_VALUE;
                    }
                }
            }
        }

        // now calculate all paths...

        for (int k = 0; k < pathDistances.length; k++) {
            // Each pass k allows paths through node k; for example, tips A and B hanging from a
            // root by lengths 1 and 2 start at MAX_VALUE and drop to 1 + 2 = 3 when k is the root.
            if (progressListener.isCanceled()) return null;
            for (int i = 0; i < pathDistances.length; i++) {
                for (int j = 0; j < pathDistances.length; j++) {
                    if (pathDistances[i][k] + pathDistances[k][j] < pathDistances[i][j]) {
                        pathDistances[i][j] = pathDistances[i][k] + pathDistances[k][j];
                    }
                }
            }
        }

        return pathDistances;
    }

    private static DistanceMatrix buildMatrix(AnnotatedPluginDocument document, @Nullable List<Taxon> taxa, AtomicReference<Double> maxDistance, AtomicReference<Double> minDistance, ProgressListener progressListener) throws CalculationFailedException {
        Tree tree = DistanceMatrixViewerFactory.getTree(document);

        double[][] pathDistances = computePathDistances(tree, progressListener);
        if (pathDistances == null) return null;

        // Max starts at 0 and min at MAX_VALUE, so with fewer than two taxa min stays MAX_VALUE.
        maxDistance.set(0.0);
        minDistance.set(Double.MAX_VALUE);

        List<Taxon> taxonList = taxa == null ? getExternalTaxa(tree) : taxa;
        // Rows of pathDistances follow the order of tree.getNodes(), so positions in this copy
        // index into that array.
        List<Node> nodeList = new ArrayList<>(tree.getNodes());

        double[][] distances;
        try {
            distances = new double[taxonList.size()][taxonList.size()];
        } catch (Throwable t) {
            throw new CalculationFailedException("Not enough free memory to calculate matrix");
        }
        for (int i = 0; i < distances.length; i++) {
            if (progressListener.isCanceled()) return null;

            for (int j = 0; j < distances.length; j++) {
                // Each taxon is mapped to its node and then to that node's row, using a linear
                // search for every cell.
                int ix = nodeList.indexOf(tree.getNode(taxonList.get(i)));
                int jx = nodeList.indexOf(tree.getNode(taxonList.get(j)));
                double distance = pathDistances[ix][jx];
                if (distance > maxDistance.get()) {
                    maxDistance.set(distance);
                }
                // The diagonal is always 0, so it is kept out of the minimum, which then reflects
                // the closest pair of distinct taxa.
                if (i != j) {
                    if (distance < minDistance.get()) {
                        minDistance.set(distance);
                    }
                }
                distances[i][j] = distance;
            }
        }

        return new BasicDistanceMatrix(taxonList, distances);
    }

    /**
     * Tip taxa, in the tree's external-node order, used when no explicit taxon list is given.
     */
    private static List<Taxon> getExternalTaxa(Tree tree) {
        return tree.getExternalNodes().stream().map(tree::getTaxon).collect(Collectors.toList());
    }
}
