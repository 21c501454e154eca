/*
 * Gives every distinct cluster value an integer ID, separately for each cluster name. accumulate
 * spools each record's label names and weights to a per-cluster temporary file through
 * ClusterRecordBuffer. assignClusterIds then reads each file back, stores unrecognised-value
 * counts in ClusterStats, sorts the values seen on both chains by summed weight and numbers them
 * from 1. Each ID is keyed by the value's hashCode, or by the value itself when two values share a
 * hash, and getClusterId looks it up afterwards. Calls must go in this order: accumulate, then
 * assignClusterIds once, with putIdMap able to predefine a cluster's IDs, then getClusterId.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.StringSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.agrona.collections.Int2IntHashMap;
import org.agrona.collections.Object2IntHashMap;

public class ClusterIdAssigner {
    /**
     * One ID map per cluster name. A map placed here by putIdMap before assignClusterIds runs
     * takes precedence, and that cluster's accumulated records are discarded.
     */
    private final Map<String, ClusterIdMap> idMaps = new HashMap<>();

    /**
     * Spools one cluster's records to disk. Each record is a UTF string, a double weight and four
     * booleans in the order bothChains, lightOnly, heavyOnly, fullLength. assignIds and
     * sortByWeight must read the fields in exactly this order.
     */
    private static class ClusterRecordBuffer {
        File tempFile;
        GeneiousObjectOutputStream output;
        long recordCount = 0;
        private String clusterName;

        public ClusterRecordBuffer(String clusterName) throws IOException {
            this.clusterName = clusterName;
            this.tempFile = FileUtilities.createTempFile("clusterTranslationsOnDisk", true);
            this.output = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 1000);
        }

        /**
         * The file has no end marker, so recordCount is the only thing that tells the readers how
         * many records to read back.
         */
        public void writeRecord(String translation, double weight, SequenceRecord record) throws IOException {
            output.writeUTF(translation);
            output.writeDouble(weight);
            output.writeBoolean(record.bothChains);
            output.writeBoolean(record.lightOnly);
            output.writeBoolean(record.heavyOnly);
            output.writeBoolean(record.fullLength);
            recordCount++;
        }

        /**
         * Used when a cluster's IDs already exist, so the spooled data is never read.
         */
        public void closeAndDelete() throws IOException {
            if(output != null) {
                output.close();
            }
            tempFile.delete();
        }

        /**
         * Counts each distinct value once, because the values come from a set.
         */
        private int countUnrecognised(Set<String> values) {
            int unrecognisedCount = 0;
            for (String value : values) {
                if (!NextgenBiologicsSummary.isRecognisedValue(value)) {
                    ++unrecognisedCount;
                }
            }
            return unrecognisedCount;
        }

        /**
         * Closing the output first flushes the buffered stream so the file can be reread. The
         * first pass collects the distinct values in each category. Unrecognised counts are taken
         * for all, light, heavy and full-length values. Only values flagged as bothChains go on to
         * receive IDs.
         */
        public ClusterIdMap assignIds(ClusterStats stats, ProgressListener progressListener) throws IOException, DocumentOperationException.Canceled {
            output.close();
            StringSet allValues = new StringSet();
            Set<String> bothChainsValues = new StringSet();
            Set<String> lightValues = new StringSet();
            Set<String> heavyValues = new StringSet();
            Set<String> fullLengthValues = new StringSet();
            GeneiousObjectInputStream input = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            boolean isLight;
            boolean isHeavy;
            boolean isBothChains;
            boolean isFullLength;
            String actualName;
            for(int i = 0; i < recordCount; i++) {
                // Progress is reported on every 100th record (0, 100, 200, and so on), and the
                // third argument is true on every 10000th record.
                if(i % 100 == 0) {
                    progressListener.setProgressOrThrow(i, recordCount, i % 10000 == 0);
                }
                actualName = input.readUTF();
                // The weight is not needed in this pass, but it must still be read to keep the
                // stream aligned with the next record.
                input.readDouble(); // weight
                isBothChains = input.readBoolean();
                isLight = input.readBoolean();
                isHeavy = input.readBoolean();
                isFullLength = input.readBoolean();
                allValues.add(actualName);
                if(isBothChains) {
                    bothChainsValues.add(actualName);
                }
                if(isLight) {
                    lightValues.add(actualName);
                }
                if(isHeavy) {
                    heavyValues.add(actualName);
                }
                if(isFullLength) {
                    fullLengthValues.add(actualName);
                }
            }
            input.close();

            int countUnrecognisedAll = countUnrecognised(allValues);
            int countUnrecognisedLight = countUnrecognised(lightValues);
            int countUnrecognisedHeavy = countUnrecognised(heavyValues);
            int countUnrecognisedFullLength = countUnrecognised(fullLengthValues);
            ClusterStats.UnrecognisedCounts unrecognisedCounts = new ClusterStats.UnrecognisedCounts(countUnrecognisedAll, countUnrecognisedLight, countUnrecognisedHeavy, countUnrecognisedFullLength);
            stats.setUnrecognisedCounts(clusterName, unrecognisedCounts);

            // The other sets are no longer used. bothChainsValues is kept because it feeds the ID
            // assignment.
            allValues.clear();
            lightValues.clear();
            heavyValues.clear();
            fullLengthValues.clear();

            // Values whose hashCode collides with another value's are keyed by name, and all the
            // rest by hash, so every value stays distinguishable.
            Set<String> nonUniqueNames = findCollidingNames(bothChainsValues);
            List<String> sortedValues = sortByWeight(bothChainsValues, nonUniqueNames);
            Map<String, Integer> nameToId = new Object2IntHashMap<>(-1);
            Map<Integer, Integer> hashToId = new Int2IntHashMap(-1);

            // IDs follow the sorted order starting at 1. For example, sorted values [A, B, C] get
            // 1, 2 and 3, so -1 is never a real ID.
            int id = 1;
            for (String translation : sortedValues) {
                if(nonUniqueNames.contains(translation)) {
                    // Save translations that will collide as names to avoid issues(we expect it to be rare)
                    nameToId.put(translation, id);
                } else {
                    // By saving hashCode we save memory
                    hashToId.put(translation.hashCode(), id);
                }
                id++;
            }
            Logs.fine("for " + clusterName + " idsByCluster.size=" + nameToId.size() + " idsByHash=" + hashToId.size());
            tempFile.delete();
            return new ClusterIdMap(nameToId, hashToId);
        }

        /**
         * This second pass over the file sums the weight of every bothChains occurrence of each
         * value. For example, a value seen in three such records with weights 0.5, 1 and 2 sums to
         * 3.5. Sums for colliding names are keyed by name and the others by hash, matching the
         * lookups in the comparator. The temporary file is deleted after reading, so this must be
         * the last read.
         */
        private List<String> sortByWeight(Set<String> bothChainsValues, Set<String> nonUniqueNames) throws IOException {
            Map<String, Double> bothChainsWeightsByName = new HashMap<>();
            Map<Integer, Double> bothChainsWeightsByHashCode = new HashMap<>();

            GeneiousObjectInputStream input = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            for(int i = 0; i < recordCount; i++) {
                String actualName = input.readUTF();
                double fraction = input.readDouble();
                boolean isBothChains = input.readBoolean();
                input.readBoolean();
                input.readBoolean();
                input.readBoolean();
                if(isBothChains) {
                    if (nonUniqueNames.contains(actualName)) {
                        Double aDouble = bothChainsWeightsByName.get(actualName);
                        if(aDouble == null)
                            aDouble = 0d;
                        bothChainsWeightsByName.put(actualName, aDouble + fraction);
                    } else {
                        int hash = actualName.hashCode();
                        Double aDouble = bothChainsWeightsByHashCode.get(hash);
                        if(aDouble == null)
                            aDouble = 0d;
                        bothChainsWeightsByHashCode.put(hash, aDouble + fraction);
                    }
                }
            }
            input.close();
            tempFile.delete();

            // Sort the list of values using the weights stored in the map.
            List<String> sortedValues = new ArrayList<>(bothChainsValues);
            // The final order is decided by NextgenBiologicsSummary.compareClusterValues, using
            // the cluster name, both summed weights and both values.
            sortedValues.sort((o1, o2) -> {
                Double fraction1 = bothChainsWeightsByName.get(o1);
                if(fraction1 == null)
                    fraction1 = bothChainsWeightsByHashCode.get(o1.hashCode());
                Double fraction2 = bothChainsWeightsByName.get(o2);
                if(fraction2 == null)
                    fraction2 = bothChainsWeightsByHashCode.get(o2.hashCode());

                return NextgenBiologicsSummary.compareClusterValues(clusterName, fraction1, fraction2, o1, o2);
            });
            return sortedValues;
        }

        // Cluster ids already accepted within the current group of records
        private int lastGroupNumber = -1;
        private final Set<Integer> alreadySeenClusterIds = new HashSet<>();

        /**
         * Records with the same groupNumber are assumed to arrive consecutively, because the seen
         * set is reset whenever the group changes. A negative index from selectClusterIndex always
         * accepts the record. Otherwise a record is accepted only the first time its index appears
         * in the group. For example, indices 0, 0, 1 within group 7 give accept, reject, accept.
         */
        public boolean acceptRecord(SequenceRecord record, ClusterAnnotator ca) {
            if(record.groupNumber != lastGroupNumber) {
                lastGroupNumber = record.groupNumber;
                alreadySeenClusterIds.clear();
            }
            int clusterIdForTranslation = selectClusterIndex(record, this.clusterName, ca);
            if(clusterIdForTranslation < 0) {
                return true;
            }
            return alreadySeenClusterIds.add(clusterIdForTranslation);
        }
    }

    /**
     * Returns every value whose hashCode equals that of a different value. The first value seen
     * for a hash is remembered, and each later different value with the same hash adds both. For
     * example, "Aa" and "BB" both hash to 2112, so both are returned.
     */
    private static Set<String> findCollidingNames(Set<String> values) {
        Set<String> nonUniqueNames = new HashSet<>();
        Map<Integer, String> namesByHash = new HashMap<>();
        for (String valueStr : values) {
            int hash = valueStr.hashCode();
            String nameForHash = namesByHash.get(hash);
            if (nameForHash == null) {
                namesByHash.put(hash, valueStr);
            } else if (!nameForHash.equals(valueStr)) {
                nonUniqueNames.add(nameForHash);
                nonUniqueNames.add(valueStr);
            }
        }
        return nonUniqueNames;
    }

    /**
     * Keyed by cluster name. It becomes null after assignClusterIds, so any later accumulate or
     * assignClusterIds call throws NullPointerException.
     */
    private Map<String, ClusterRecordBuffer> accumulators = new LinkedHashMap<>();

    /**
     * A two-tier lookup: exact names for colliding values and hash codes for the rest, which saves
     * holding most strings in memory.
     */
    private static class ClusterIdMap {

        Map<String, Integer> nameToId;
        Map<Integer, Integer> hashToId;

        /**
         * Splits a ready-made name-to-ID map in the same way assignIds does, so lookups behave
         * identically.
         */
        public ClusterIdMap(Map<String, Integer> idsByCluster) {
            nameToId = new Object2IntHashMap<>(-1);
            hashToId = new Int2IntHashMap(-1);

            Set<String> nonUniqueNames = findCollidingNames(idsByCluster.keySet());
            for (Map.Entry<String, Integer> entry : idsByCluster.entrySet()) {
                if (nonUniqueNames.contains(entry.getKey())) {
                    nameToId.put(entry.getKey(), entry.getValue());
                } else {
                    hashToId.put(entry.getKey().hashCode(), entry.getValue());
                }
            }
        }

        public ClusterIdMap(Map<String, Integer> nameToId, Map<Integer, Integer> hashToId) {
            this.nameToId = nameToId;
            this.hashToId = hashToId;
        }

        /**
         * The name lookup runs first because colliding names are never stored by hash. The result
         * is null when neither map has an entry.
         */
        public Integer getId(String value) {
            Integer id = nameToId.get(value);
            if(id == null)
                id = hashToId.get(value.hashCode());
            return id;
        }
    }

    /**
     * A record is handled only for clusters whose label has names. Its weight is the label
     * fraction, multiplied by countBeforeCollapsing when useBeforeCollapsingFrequencies is set;
     * for example, 0.5 with a count of 4 gives 2.0. Every name in an accepted label is written
     * with that same weight. Buffers are created on the first record for each cluster.
     */
    public void accumulate(SequenceRecord record, ClusterAnnotator ca) throws IOException {
        for (Map.Entry<String, AnnotatedLabel> entry : record.labelsByCluster.entrySet()) {
            String clusterName = entry.getKey();
            AnnotatedLabel label = entry.getValue();
            if (!label.names.isEmpty()) {
                double fraction = label.fraction * (ca.useBeforeCollapsingFrequencies ? record.countBeforeCollapsing : 1);
                ClusterRecordBuffer accumulator = accumulators.get(clusterName);
                if(accumulator == null) {
                    accumulator = new ClusterRecordBuffer(clusterName);
                    accumulators.put(clusterName, accumulator);
                }
                if(accumulator.acceptRecord(record, ca)) {
                    for (String actualName : label.names) {
                        accumulator.writeRecord(actualName, fraction, record);
                    }
                }
            }
        }
    }

    public void assignClusterIds(ClusterStats stats, ProgressListener progress) throws IOException, DocumentOperationException.Canceled {
        // Iterates over a copy of the keys because entries are removed from accumulators inside
        // the loop.
        Set<String> clusterNames = new HashSet<>(accumulators.keySet());
        CompositeProgressListener cpl = new CompositeProgressListener(progress, clusterNames.size());
        for (String clusterName : clusterNames) {
            cpl.beginSubtask("Assigning cluster IDs for " + clusterName);
            ClusterRecordBuffer clusterRecordBuffer = accumulators.remove(clusterName);
            if(idMaps.containsKey(clusterName)) {
                // ids for this cluster are already defined
                clusterRecordBuffer.closeAndDelete();
            } else {
                idMaps.put(clusterName, clusterRecordBuffer.assignIds(stats, cpl));
            }
        }
        accumulators = null;
    }

    /**
     * Only takes effect over accumulated records if called before assignClusterIds. Afterwards it
     * simply replaces any existing map.
     */
    public void putIdMap(String clusterName, Map<String, Integer> idsByName) {
        idMaps.put(clusterName, new ClusterIdMap(idsByName));
    }

    /**
     * Throws IllegalStateException when the cluster has no map, or when the value never received
     * an ID. A value seen only on a single chain, for example, gets no ID.
     */
    public int getClusterId(String clusterName, String actualName) {
        ClusterIdMap idMap = idMaps.get(clusterName);
        if (idMap == null) {
            throw new IllegalStateException("No entry for cluster name " + clusterName + " values = " + idMaps.keySet());
        }
        Integer id = idMap.getId(actualName);
        if (id == null) {
            throw new IllegalStateException("No entry for cluster name:value " + clusterName + ":" + actualName);
        }
        return id;
    }

    /**
     * A return of -1 means no per-group deduplication applies: either there is no template, or the
     * column counts as both heavy and light. An array of at most one index uses element 0 whatever
     * the chain, so the array must not be empty. Otherwise the heavy or light index is used, and
     * an exception is thrown when the column is neither or the chosen index is negative.
     */
    public static int selectClusterIndex(SequenceRecord record, String clusterName, ClusterAnnotator ca) {
        if (!ca.hasTemplate) {
            return -1;
        }
        boolean isHeavy = ca.isHeavyColumn(clusterName);
        boolean isLight = ca.isLightColumn(clusterName);
        if (isHeavy && isLight) {
            return -1;
        }
        int clusterIndex;

        if(record.clusterIndices.length <= 1) {
            clusterIndex = record.clusterIndices[0];
        } else {
            if (isHeavy) {
                clusterIndex = record.heavyClusterIndex;
            } else if (isLight) {
                clusterIndex = record.lightClusterIndex;
            } else {
                throw new IllegalStateException("If this happens, it probably means containsHeavyChain or containsLightChain haven't been correctly implemented for " + clusterName + ". length=" + record.clusterIndices.length);
            }
        }
        if (clusterIndex < 0) {
            throw new IllegalStateException();
        }
        return clusterIndex;
    }
}
