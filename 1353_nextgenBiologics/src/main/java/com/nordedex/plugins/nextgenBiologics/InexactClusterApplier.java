/*
 * Applies inexact clustering to each gene cluster of a clustering document and adds the result to
 * every entry as a new labelled translation. For each cluster, a first pass over the document's
 * entries gathers the single translation stored under the cluster's name, and ClusterMatcher
 * groups them. A second pass rewrites every entry into a new temporary file, which then replaces
 * the document's output file. The document's description cache, name list and column helper are
 * updated as part of the same step. Progress is split first per cluster and then into three equal
 * steps within each cluster.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class InexactClusterApplier {

    /**
     * Each gene cluster gets an equal share of the progress and its own timed log entry, and
     * clusters are handled one after another in list order.
     */
    static void applyInexactClustering(ClusteringDocument clusteringDocument, ProgressListener progress) throws DocumentOperationException {
        List<Cluster> clusters = clusteringDocument.getGeneClusters();
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, clusters.size());
        for(Cluster cluster : clusters) {
            compositeProgress.beginSubtask("Clustering: " + cluster.getLabel());
            long startTime = clusteringDocument.logger.start();
            applyClustering(clusteringDocument, cluster, compositeProgress);
            clusteringDocument.logger.log(startTime, "Inexact clustering for " + cluster.getLabel());
        }
    }

    /**
     * The three progress subtasks are, in order: gather translations, cluster them, and rewrite
     * the entries. The third one is started even when there turn out to be no clusters.
     */
    private static void applyClustering(ClusteringDocument clusteringDocument, Cluster cluster, ProgressListener progress) throws DocumentOperationException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 3);
        compositeProgress.beginSubtask();
        String inputName = cluster.name;
        List<TranslationMatch> translations = collectTranslations(clusteringDocument, inputName, compositeProgress);
        compositeProgress.beginSubtask();
        String label = cluster.getLabel();
        ClusterMatcher.ClusterResult results = ClusterMatcher.clusterSequenceCounts(translations, cluster.getCriterion(), ClusterMatcher.getScores(cluster.method), compositeProgress);
        compositeProgress.beginSubtask();
        // With no clusters, nothing is cached, the output file is kept as it is, and the label is
        // not added to allNames or the column helper.
        if(results.clusters.isEmpty()) {
            Logs.info("No clusters for " + inputName + " to apply " + cluster.isInexact());
            return;
        }

        // Both maps keep the order of results.clusters. If two entries share a sequence or a rank,
        // the later one overwrites the earlier.
        Map<String, Integer> rankBySequence = new LinkedHashMap<>();
        Map<Integer, String> descriptionByRank = new LinkedHashMap<>();
        for(ClusterMatcher.ClusterEntry entry : results.clusters) {
            rankBySequence.put(entry.getSequence(), entry.getRank());
            descriptionByRank.put(entry.getRank(), NextgenBiologicsInexactClusteringOperation.describeCluster(entry));
        }
        // The descriptions are cached before the file is written, so they stay in the cache even
        // if writing then fails with an IOException.
        clusteringDocument.putCache(label, descriptionByRank);
        try {
            File tempFile = FileUtilities.createTempFile("clusteringInputPlusInexactClusters", "", false);
            GeneiousObjectOutputStream outputStream = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 1000);
            NextgenBiologicsAnnotator.processClusteringEntries(clusteringDocument, compositeProgress, clusteringInput -> {
                writeTranslatedClusters(clusteringInput, results, outputStream, inputName, label, clusteringDocument.useBeforeCollapsingFrequencies);
            });
            // The stream is closed before the swap so the new file is complete. The old output
            // file is deleted only after that.
            outputStream.close();
            clusteringDocument.outputFile.delete();
            clusteringDocument.outputFile = tempFile;
            // The label is registered only after the new file has taken the old one's place.
            clusteringDocument.allNames.add(label);
            clusteringDocument.columnHelper.addClusters(label, rankBySequence);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Every entry is written, whether or not it matched. An entry whose translation is in a
     * cluster gains a translation under the new label that holds that cluster's sequence, so the
     * rewritten file still has every input entry.
     */
    private static void writeTranslatedClusters(ClusteringInput clusteringInput, ClusterMatcher.ClusterResult results, GeneiousObjectOutputStream outputStream, String inputName, String label, boolean includePreTrimmingFrequencies) throws DocumentOperationException {
        TranslationMatch translatedRegion = translateCluster(inputName, clusteringInput, includePreTrimmingFrequencies);
        if(translatedRegion != null) {
            ClusterMatcher.ClusterEntry mappedCluster = results.clustersBySequence.get(translatedRegion.key);
            if(mappedCluster != null) {
                Translation t = new Translation(mappedCluster.getSequence(), null, null);
                clusteringInput.translations.put(label, t);
            }
        }
        try {
            clusteringInput.writeTo(outputStream);
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Returns null when the entry has no translation under that name. The translation must hold
     * exactly one value, otherwise an IllegalStateException is thrown. The second argument is the
     * entry's frameOffset when the flag is set, and 1 otherwise.
     */
    private static TranslationMatch translateCluster(String cluster, ClusteringInput clusteringInput, boolean includePreTrimmingFrequencies) {
        Translation translation = clusteringInput.translations.get(cluster);
        if(translation != null) {
            if(translation.values.size() == 1) {
                return new TranslationMatch(translation.values.get(0), includePreTrimmingFrequencies ? clusteringInput.frameOffset : 1);
            } else {
                throw new IllegalStateException("Translation size is " + translation.values.size() + ": " + translation.values);
            }
        }
        return null;
    }

    /**
     * This is the first of the two passes over the entries. Entries without a translation under
     * inputName add nothing to the list.
     */
    private static List<TranslationMatch> collectTranslations(ClusteringDocument clusteringDocument, String inputName, ProgressListener progress) throws DocumentOperationException {
        List<TranslationMatch> translations = new ArrayList<>();
        NextgenBiologicsAnnotator.processClusteringEntries(clusteringDocument, progress, clusteringInput -> {
            addTranslation(inputName, clusteringInput, translations, clusteringDocument.useBeforeCollapsingFrequencies);
        });
        return translations;
    }

    private static void addTranslation(String cluster, ClusteringInput clusteringInput, List<TranslationMatch> translations, boolean includePreTrimmingFrequencies) {
        TranslationMatch translatedRegion = translateCluster(cluster, clusteringInput, includePreTrimmingFrequencies);
        if(translatedRegion != null) {
            translations.add(translatedRegion);
        }
    }
}
