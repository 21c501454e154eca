/*
 * Builds the ordered list of result-table columns for a biologics annotation run, pairing each
 * document field with its column metadata, and answers questions about those columns. The
 * constructor resolves settings from the options, letting values stored on the sequence list
 * document override several of them, then sorts reverse-cluster columns into heavy and light sets.
 * Callers invoke the add*Column methods in the order the columns should appear; each goes through
 * addColumn, which keeps fields and columnMetaData in lockstep and rejects duplicates. Lookups
 * such as findClusters, isHeavyColumn and getPresentNames then consult the cluster rules,
 * regionNames and the name sets that callers fill in.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.AnalysisType;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.Chain;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.ClusterGroup;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.ClusterMethod;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.Clusters;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.ColumnMetaData;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.DataType;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.RegionOrGene;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Holds settings fixed at construction next to mutable state (rows, names, caches, output stream,
 * flags) that no method here writes beyond its initializer, so that state is filled in by other
 * code while the table is produced.
 */
class BiologicsColumnBuilder {
    /**
     * Appended to a region name to name its length column, e.g. "VDJ Region" gives "VDJ Region
     * Length".
     */
    public static final String lengthSuffix = " Length";
    /**
     * Appended by addColumnWithId and addNucleotideIdColumns to name the ID column that
     * accompanies a value column.
     */
    public static final String idSuffix = " ID";
    public final BiologicsChain chain;
    public final boolean includeNucleotides;
    public final boolean excludeGeneStatistics;
    public final boolean annotateGenes;
    /**
     * Cluster rules from getGeneClusters with a last argument of false; featureClusters below uses
     * true, and getGeneClusters() reads its standalone clusters from that second set.
     */
    public final CombinationRules geneClusters;
    private final CombinationRules featureClusters;
    /**
     * Keyed by region name; putCache replaces any earlier entry for the same region, and getCache
     * returns null for a region never stored.
     */
    private final Map<String, Map<Integer, Map<String, String>>> cachedResults = new HashMap<>();
    public final boolean useCustomSettings;
    public final NextgenBiologicsDatabase.DatabaseType databaseType;
    public final boolean hasLinkerDatabase;
    public final boolean beforeCollapsingFrequencies;
    public final boolean useBeforeCollapsingFrequencies;
    public final NextgenBiologicsAnnotationOperationType operationType;
    public final NextgenBiologicsAnnotationStage annotationStage;

    public List<String> regionNames;

    /**
     * Read by remapIndex: when null, segment indexes pass through unchanged.
     */
    public int[] indexMap;
    List<SingleTableDocument> tables = new ArrayList<>();

    /**
     * Tracks every field passed to addColumn so a second add of an equal field fails instead of
     * producing two columns.
     */
    private final Set<DocumentField> seenFields = new HashSet<>();
    List<DocumentField> fields = new ArrayList<>();
    /**
     * Parallel to fields: entry i describes fields.get(i), which getColumnMetaData relies on.
     */
    private final List<BiologicsTableMetaData.ColumnMetaData> columnMetaData = new ArrayList<>();

    /**
     * Filled by addAminoAcidColumns with each region whose name carries no inexact-clustering
     * method suffix.
     */
    List<String> exactClusterNames = new ArrayList<>();
    ListOnDisk<List<Object>> rows = new ListOnDisk<>();
    ListOnDisk<IntList> rowIndexes = new ListOnDisk<>();
    AnalysisContext analysisContext;
    File outputFile;
    GeneiousObjectOutputStream outputStream;
    /**
     * Insertion-ordered, so getPresentNames returns names in the order they were added.
     */
    Set<String> allNames = new LinkedHashSet<>();
    Set<String> ambiguousNames = new LinkedHashSet<>();
    Map<String, String> nameMap = new HashMap<>();
    final List<ClusterCombination> forwardClusters;
    final List<ClusterCombination> reverseClusters;
    int regionCount;
    NextgenBiologicsAnnotatorOptions options;
    ClusterIdAssigner columnHelper;

    public final NextgenBiologicsAnnotatorOptions.AmbiguousGeneHandling ambiguousGeneHandling;
    public List<ChainInstance> clusterEntries;
    public final boolean includeAll;
    public boolean ready;
    public final boolean findGenes;
    public final boolean collapse;
    public final boolean hasReads;
    public boolean initialised;
    public List<DocumentField> extraFields;
    public boolean flagged;
    public boolean withIds;
    public final AntibodyAnnotatorDocument antibodyDocument;
    int[] indexRemap = null;

    /**
     * Filled only by classifyClusterChains; a column whose cluster groups mix chains lands in both
     * sets, and isHeavyColumn then answers from heavyColumns first.
     */
    private final Set<String> heavyColumns = new LinkedHashSet<>();
    private final Set<String> lightColumns = new LinkedHashSet<>();
    public final boolean usesTemplateDatabase;
    public final boolean useFeatureNames;
    public final boolean genericNonAntibody;
    public final boolean hasDatabase;
    public final boolean clonal;
    public final boolean legacyMode;
    public final AnnotatorInsights logger;

    /**
     * Field order matters here: classifyClusterChains needs reverseClusters and
     * useBeforeCollapsingFrequencies already assigned, and logExcludedClusters needs findGenes,
     * geneClusters, annotationStage and logger.
     */
    public BiologicsColumnBuilder(BiologicsChain chain, PairedReads reads, NextgenBiologicsAnnotatorOptions options, boolean collapse,
            boolean withIds, AntibodyAnnotatorDocument document, boolean legacyMode, DefaultSequenceListDocument seqDocument, AnnotatorInsights logger) throws DocumentOperationException {
        this.useFeatureNames = options.useFeatureNames();
        // A value stored on the sequence list takes precedence over the option; the option is only
        // the fallback.
        this.genericNonAntibody = readBooleanField(seqDocument, "biologics_isGenericNonAntibodySequence", options.isGenericNonAntibody());
        this.antibodyDocument = document;
        this.options = options;
        this.annotateGenes = options.annotateGenes();
        this.logger = logger;
        this.columnHelper = new ClusterIdAssigner(this.logger);
        // Nucleotide columns are never built when collapsing, whatever the option says.
        this.includeNucleotides = !collapse && options.includeNucleotides();
        this.ambiguousGeneHandling = options.getAmbiguousGeneHandling();
        this.includeAll = options.includeAll();
        // The same options call yields the forward rules with false and the reverse rules with
        // true.
        this.forwardClusters = options.getForwardClusters(document, false);
        this.reverseClusters = options.getForwardClusters(document, true);
        this.findGenes = readBooleanField(seqDocument, "biologics_findGenes", options.findGenes());
        this.collapse = collapse;
        this.withIds = withIds;
        // Both-chain input counts as having reads, so hasHeavyChain and hasLightChain then both
        // return true.
        this.hasReads = reads != null || chain.isBothChains();
        this.chain = chain;
        this.geneClusters = options.getGeneClusters(document, false, false);
        this.featureClusters = options.getGeneClusters(document, false, true);
        // Gene statistics are dropped when collapsing, or when there are no gene clusters and the
        // option does not ask for them.
        this.excludeGeneStatistics = collapse || (geneClusters == null && !options.includeGeneStatistics());
        this.useCustomSettings = options.useCustomSettings();

        this.databaseType = NextgenBiologicsDatabase.getDatabaseType(seqDocument, options);
        this.clonal = options.isClonal();
        this.hasDatabase = readBooleanField(seqDocument, "biologics_hasDatabase", !options.getDatabases().isEmpty());
        this.hasLinkerDatabase = readBooleanField(seqDocument, "biologics_hasLinkerDatabase", !options.getLinkerDatabases().isEmpty());
        this.legacyMode = legacyMode;
        // A template database applies only when a database is present and the run is either
        // generic non-antibody or the database type is Template.
        this.usesTemplateDatabase = hasDatabase && (genericNonAntibody || databaseType == NextgenBiologicsDatabase.DatabaseType.Template);
        this.beforeCollapsingFrequencies = readBooleanField(seqDocument, "biologics_hasBeforeCollapsingFrequencies", options.hasBeforeCollapsingFrequencies());
        this.useBeforeCollapsingFrequencies = readBooleanField(seqDocument, "biologics_useBeforeCollapsingFrequencies", options.useBeforeCollapsingFrequencies());
        this.operationType = NextgenBiologicsAnnotator.getOperationType(seqDocument, document);
        this.annotationStage = options.getAnnotationStage();

        classifyClusterChains();

        logExcludedClusters();
    }

    /**
     * A stored Boolean is returned as is; a String is parsed with Boolean.parseBoolean, so "TRUE"
     * gives true and "yes" gives false; null or any other type yields defaultValue.
     */
    private static boolean readBooleanField(DefaultSequenceListDocument sequenceList, String name, boolean defaultValue) {
        Object value = sequenceList.getFieldValue(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    /**
     * Adds protein-statistic column sets according to the statistics region. The statistics region
     * comes from the parameter, while the multi-chain tests and usesVdjLabels read this builder's
     * own options. In multi-chain mode, VDJ_OR_VJ or VDJC_OR_VJC add one combined set instead of
     * one per chain; otherwise heavy entries are handled before light ones, so heavy columns come
     * first.
     */
    void addStatisticsColumns(NextgenBiologicsAnnotatorOptions options, List<ChainInstance> entries, boolean includeVdjVjFor1_0) {
        // The linker-joined set is added only when the caller asks for it and the region is
        // TwoChainsWithLinker; it is labelled with the chain region name.
        if (includeVdjVjFor1_0 && options.getStatisticsRegion() == BiologicsProteinStatisticsRegion.TwoChainsWithLinker) {
            addProteinStatistics(AntibodyAnnotations.getChainRegionName(chain), new ChainInstance(BiologicsChain.BothWithLinker, null));
        }

        boolean addIndividualLabels = true;
        // Either the annotator settings or the option may mark a sequence as holding several
        // chains.
        if (this.options.getAnnotatorSettings().isMultipleChainsInSameSequence() || this.options.isMultiChainSequence()) {
            if (options.getStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJ_OR_VJ) {
                addIndividualLabels = false;
                // With VDJ labels the prefix is "VDJ + VDJ Region", otherwise "VDJ + VJ Region";
                // prependWord puts it in front of each statistic name.
                addProteinStatistics(this.options.usesVdjLabels() ? "VDJ + VDJ Region" : "VDJ + VJ Region", new ChainInstance(BiologicsChain.BothNoLinker, null));
            }
            if (options.getStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJC_OR_VJC) {
                addIndividualLabels = false;
                addProteinStatistics(this.options.usesVdjLabels() ? "VDJC + VDJC Region" : "VDJC + VJC Region", new ChainInstance(BiologicsChain.BothNoLinker, null));
            }
        }
        if (addIndividualLabels) {
            // Separate passes for heavy and light entries fix column order regardless of the order
            // of entries.
            for (ChainInstance entry : entries) {
                if (entry.chain.isHeavy()) {
                    if (options.getStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJ_OR_VJ) {
                        // Each entry's label prefix keeps per-chain columns distinct, since
                        // addColumn rejects duplicate fields.
                        addProteinStatistics(entry.getLabelPrefix() + "VDJ Region", entry);
                    }
                    if (options.getStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJC_OR_VJC) {
                        addProteinStatistics(entry.getLabelPrefix() + "VDJC Region", entry);
                    }
                }
            }
            for (ChainInstance entry : entries) {
                if (entry.chain.isLight()) {
                    if (options.getStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJ_OR_VJ) {
                        addProteinStatistics(entry.getLabelPrefix() + "VJ Region", entry);
                    }
                    if (options.getStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJC_OR_VJC) {
                        addProteinStatistics(entry.getLabelPrefix() + "VJC Region", entry);
                    }
                }
            }
        }
        // These whole-molecule regions are mutually exclusive and add one combined set labelled
        // "fAb", "IgG" or "HCAb".
        if (options.getStatisticsRegion() == BiologicsProteinStatisticsRegion.Fab) {
            addProteinStatistics("fAb", new ChainInstance(BiologicsChain.BothNoLinker, null));
        } else if (options.getStatisticsRegion() == BiologicsProteinStatisticsRegion.Mab) {
            addProteinStatistics("IgG", new ChainInstance(BiologicsChain.BothNoLinker, null));
        } else if (options.getStatisticsRegion() == BiologicsProteinStatisticsRegion.HCAb) {
            addProteinStatistics("HCAb", new ChainInstance(BiologicsChain.BothNoLinker, null));
        }
        // Template statistics use a null chain instance, so their metadata is built by
        // columnMetaDataFor without a chain.
        if (genericNonAntibody && options.hasTemplateStatistics()) {
            for (String template : getTemplateRegionNames()) {
                addProteinStatistics(template, null);
            }
        }
    }

    /**
     * Does nothing when gene finding is on. Otherwise it collects standalone gene clusters named
     * after gene fields and combined clusters that contain gene names, and logs their labels only
     * during the Normal annotation stage.
     */
    private void logExcludedClusters() throws DocumentOperationException.Canceled {
        if (findGenes) {
            return;
        }
        if (geneClusters != null) {
            List<String> excluded = new ArrayList<>();
            for (ClusterSpec cluster : geneClusters.standaloneClusters) {
                if (NextgenBiologicsAnnotator.isGeneField(cluster.getName())) {
                    excluded.add(cluster.getLabel());
                }
            }
            for (ClusterCombination combination : geneClusters.rules) {
                Clusters clusters = combination.toClusters(useBeforeCollapsingFrequencies);
                if (clusters.isContainsGeneNames()) {
                    excluded.add(combination.combinedCluster.getLabel());
                }
            }

            if (!excluded.isEmpty()) {
                if (annotationStage == NextgenBiologicsAnnotationStage.Normal) {
                    logger.addInfo("Gene cluster(s) excluded because they are not applicable to this database type and/or settings: " + StringUtilities.join(", ", excluded));
                }
            }
        }
    }

    public boolean isDatabaseSet() {
        return hasDatabase;
    }

    // Records which cluster columns refer to heavy and which to light chain regions or genes
    private void classifyClusterChains() {
        // Chains are read through each combination's Clusters, built with the same collapsing flag
        // that findClusters uses.
        for (ClusterCombination combination : reverseClusters) {
            Clusters clusters = combination.toClusters(useBeforeCollapsingFrequencies);
            String name = clusters.getColumnName();
            for (ClusterGroup group : clusters.getClusterGroups()) {
                for (RegionOrGene regionOrGene : group.getRegionOrGenes()) {
                    if (regionOrGene.getChain() == Chain.Heavy) {
                        heavyColumns.add(name);
                    }
                    if (regionOrGene.getChain() == Chain.Light) {
                        lightColumns.add(name);
                    }
                }
            }
        }
    }

    /**
     * Precedence: classified cluster columns first, then ambiguous names (decided by a "heavy"
     * prefix when flagged, otherwise heavy), then multi-chain or scFv regions (always heavy), then
     * substrings. For example, "VDJ Region" lowercases to contain "vdj" and is heavy, while "VJ
     * Region" contains neither "heavy" nor "vdj" and is not.
     */
    public boolean isHeavyColumn(String name) {
        if (heavyColumns.contains(name)) {
            return true;
        }
        if (lightColumns.contains(name)) {
            return false;
        }
        if (this.ambiguousNames.contains(name)) {
            if (isFlagged()) {
                // An unflagged ambiguous name counts as both heavy and light; only a flagged one
                // is split by its prefix.
                return name.toLowerCase().startsWith("heavy");
            }
            return true;
        }
        if (isMultiChainOrScFv(name)) {
            return true;
        }
        name = name.toLowerCase();
        return name.contains("heavy") || name.contains("vdj");
    }

    /**
     * Mirrors isHeavyColumn with the light set checked first. "VJC Region" matches "vj" and is
     * light, while "VDJ Region" does not, because "vj" is not a substring of "vdj".
     */
    public boolean isLightColumn(String name) {
        if (lightColumns.contains(name)) {
            return true;
        }
        if (heavyColumns.contains(name)) {
            return false;
        }
        if (this.ambiguousNames.contains(name)) {
            if (isFlagged()) {
                return name.toLowerCase().startsWith("light");
            }
            return true;
        }
        if (isMultiChainOrScFv(name)) {
            return true;
        }
        name = name.toLowerCase();
        return name.contains("light") || name.contains("vj");
    }

    /**
     * Case-sensitive, unlike the lowercased substring checks that follow it in the callers.
     */
    private boolean isMultiChainOrScFv(String name) {
        return name.contains("Multi-Chain Region") || name.contains("scFv Region");
    }

    /**
     * Two columns match only when both flags agree, so an unflagged ambiguous column (heavy and
     * light) matches only another column that is also both, never a plain heavy one.
     */
    public boolean sameChainAssignment(String column1, String column2) {
        boolean heavy1 = isHeavyColumn(column1);
        boolean heavy2 = isHeavyColumn(column2);
        boolean light1 = isLightColumn(column1);
        boolean light2 = isLightColumn(column2);
        return heavy1 == heavy2 && light1 == light2;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public boolean hasDocument() {
        return antibodyDocument != null;
    }

    /**
     * Requires clusterEntries to be set first; entries without a label are skipped and the rest
     * sorted alphabetically.
     */
    public List<String> getSortedNames() {
        List<String> result = new ArrayList<>();
        for (ChainInstance clusterEntry : this.clusterEntries) {
            if (clusterEntry.label != null) {
                result.add(clusterEntry.label);
            }
        }
        Collections.sort(result);
        return result;
    }

    public List<String> getPresentNames() {
        List<String> result = new ArrayList<>();
        for (String name : allNames) {
            // An ambiguous name is kept even when it has no clusters.
            if (hasClusters(name) || ambiguousNames.contains(name)) {
                result.add(name);
            }
        }
        return result;
    }

    /**
     * Without any gene cluster rules every name counts as having clusters.
     */
    private boolean hasClusters(String name) {
        if (geneClusters == null) {
            return true;
        }
        return findClusters(name) != null;
    }

    /**
     * Searches standalone clusters, then combinations, then columns derived from regionNames, then
     * the template region, returning the first match. With no gene cluster rules it returns null
     * even for region columns. E.g. with "VDJ Region" in regionNames, "VDJ Region Translation"
     * gets an exact amino-acid cluster on that column.
     */
    public Clusters findClusters(String name) {
        if (geneClusters == null) {
            return null;
        }
        for (ClusterSpec cluster : geneClusters.standaloneClusters) {
            if (cluster.getLabel().equals(name)) {
                return cluster.toClusters(useBeforeCollapsingFrequencies);
            }
        }
        for (ClusterCombination combination : geneClusters.rules) {
            if (combination.combinedCluster.getLabel().equals(name)) {
                return combination.toClusters(useBeforeCollapsingFrequencies);
            }
        }

        // Columns of a region get a custom-feature cluster on the column itself
        for (String regionName : regionNames) {
            if (name.equals(regionName + " Name")) {
                return createClusters(name, regionName, DataType.FeatureNames, ClusterMethod.FeatureName, useBeforeCollapsingFrequencies);
            }
            if (name.equals(regionName + " Translation")) {
                return createClusters(name, regionName, DataType.AminoAcid, ClusterMethod.ExactAminoAcid, useBeforeCollapsingFrequencies);
            }
            if (name.equals(regionName + " Nucleotides")) {
                return createClusters(name, regionName, DataType.Nucleotide, ClusterMethod.ExactNucleotide, useBeforeCollapsingFrequencies);
            }
        }
        if (name.equals("Template Region")) {
            return createClusters(name, name, DataType.FeatureNames, ClusterMethod.FeatureName, useBeforeCollapsingFrequencies);
        }
        return null;
    }

    /**
     * Pairs entries by index, so it relies on addColumn having appended to both lists together;
     * LinkedHashMap keeps column order and the key is each field's code.
     */
    public Map<String, ColumnMetaData> getColumnMetaData() {
        Map<String, ColumnMetaData> result = new LinkedHashMap<>();
        for (int i = 0; i < columnMetaData.size(); i++) {
            DocumentField column = fields.get(i);
            ColumnMetaData metaData = columnMetaData.get(i);
            result.put(column.getCode(), metaData);
        }
        return result;
    }

    /**
     * Wraps one custom-feature region in a single cluster group with the fixed value 100, naming
     * the Clusters after the column.
     */
    private static Clusters createClusters(String name, String regionName, DataType dataType, ClusterMethod clusterMethod, boolean collapsed) {
        RegionOrGene regionOrGene = RegionOrGene.forCustomFeature(dataType, name, regionName);
        ClusterGroup clusterGroup = new ClusterGroup(clusterMethod, 100, List.of(regionOrGene));
        return new Clusters(name, List.of(clusterGroup), collapsed);
    }

    /**
     * Returns only inexact clusters: standalone ones taken from featureClusters and combined ones
     * taken from geneClusters.
     */
    public List<ClusterSpec> getGeneClusters() {
        if (geneClusters == null) {
            return Collections.emptyList();
        }
        List<ClusterSpec> result = new ArrayList<>();
        result.addAll(featureClusters.standaloneClusters.stream().filter(ClusterSpec::isInexact).collect(Collectors.toList()));
        for (ClusterCombination combination : geneClusters.rules) {
            if (combination.combinedCluster.isInexact()) {
                result.add(combination.combinedCluster);
            }
        }
        return result;
    }

    public void putCache(String regionName, Map<Integer, Map<String, String>> clusters) {
        cachedResults.put(regionName, clusters);
    }

    public Map<Integer, Map<String, String>> getCache(String regionName) {
        return cachedResults.get(regionName);
    }

    /**
     * Matches on the combined cluster's label and returns the first hit, or null when none match.
     */
    public ClusterCombination findForwardCluster(String name) {
        for (ClusterCombination cluster : forwardClusters) {
            if (cluster.combinedCluster.getLabel().equals(name)) {
                return cluster;
            }
        }
        return null;
    }

    /**
     * Without reads, a Light chain has no heavy chain; reads or both-chain input force true.
     */
    public boolean hasHeavyChain() {
        return hasReads || chain != BiologicsChain.Light;
    }

    public boolean hasLightChain() {
        return hasReads || chain != BiologicsChain.Heavy;
    }

    /**
     * Set.add returns false for an equal field already present, and the exception is thrown before
     * either list changes, so fields and columnMetaData stay aligned.
     */
    public void addColumn(DocumentField field, ColumnMetaData columnMetaData) {
        if (!seenFields.add(field)) {
            throw new RuntimeException("Duplicate column " + field + " in " + fields);
        }
        fields.add(field);

        this.columnMetaData.add(columnMetaData);
    }

    /**
     * The prefix is joined to "Template Region" without a separator, so any spacing must be part
     * of regionName. Linker regions get only cluster and nucleotide ID columns; others get
     * amino-acid, germline, three percentage columns, and a template-matches column with an
     * integer ID.
     */
    public void addTemplateRegionColumns(String regionName, boolean isLinker, @Nullable ChainInstance chainInstance) {
        String templateRegionName = regionName + "Template Region";
        if (isLinker) {
            addMatchingClusterColumns(templateRegionName, chainInstance);
            addNucleotideIdColumns(templateRegionName, chainInstance);
        } else {
            addAminoAcidColumns(templateRegionName, true, chainInstance);
            addGermlineColumns(templateRegionName, chainInstance);
            addDoubleColumn(templateRegionName + " Identity %", ChainInstance.columnMetaDataFor(chainInstance, DataType.GeneOrFeatureIdentityPercentage));
            addDoubleColumn(templateRegionName + " Coverage %", ChainInstance.columnMetaDataFor(chainInstance, DataType.GeneOrFeatureCoveragePercentage));
            addDoubleColumn(templateRegionName + " Matches %", ChainInstance.columnMetaDataFor(chainInstance, DataType.GeneOrFeatureMatchesPercentage));
            addColumnWithId(regionName + "Template Matches", true, ChainInstance.columnMetaDataFor(chainInstance, DataType.TemplateNames));
        }
    }

    /**
     * The plain name is passed as the first and third arguments, and the second is run through
     * ColumnLabels.addNoCoverageSuffix; the integer and double variants below follow the same
     * pattern.
     */
    public void addStringColumn(String name, ColumnMetaData columnMetaData) {
        addColumn(DocumentField.createStringField(name, ColumnLabels.addNoCoverageSuffix(name), name), columnMetaData);
    }

    public void addIntegerColumn(String name, ColumnMetaData columnMetaData) {
        addColumn(DocumentField.createIntegerField(name, ColumnLabels.addNoCoverageSuffix(name), name), columnMetaData);
    }

    public void addDoubleColumn(String name, ColumnMetaData columnMetaData) {
        addColumn(DocumentField.createDoubleField(name, ColumnLabels.addNoCoverageSuffix(name), name), columnMetaData);
    }

    /**
     * Gene names get a string ID column when IDs are on. A region ending in "D Gene" gets no
     * Matches % column, so it has two percentage columns instead of three.
     */
    public void addGeneColumns(String regionName, ChainInstance chainInstance) {
        addColumnWithId(regionName, false, chainInstance.getColumnMetaData(DataType.GeneNames));
        addGermlineColumns(regionName, chainInstance);
        addDoubleColumn(regionName + " Identity %", chainInstance.getColumnMetaData(DataType.GeneOrFeatureIdentityPercentage));
        addDoubleColumn(regionName + " Coverage %", chainInstance.getColumnMetaData(DataType.GeneOrFeatureCoveragePercentage));
        if (!regionName.endsWith("D Gene")) {
            addDoubleColumn(regionName + " Matches %", chainInstance.getColumnMetaData(DataType.GeneOrFeatureMatchesPercentage));
        }
    }

    /**
     * Adds four statistic columns that share one metadata object; chainInstance may be null, as
     * for template regions.
     */
    private void addProteinStatistics(String regionName, ChainInstance chainInstance) {
        ColumnMetaData regionMetaData = ChainInstance.columnMetaDataFor(chainInstance, DataType.ProteinStatistic);
        addDoubleColumn(NextgenBiologicsAnnotator.prependWord("Molecular Weight (kDa)", regionName), regionMetaData);
        addDoubleColumn(NextgenBiologicsAnnotator.prependWord("Isoelectric Point", regionName), regionMetaData);
        addDoubleColumn(NextgenBiologicsAnnotator.prependWord("Charge at pH 7", regionName), regionMetaData);
        addDoubleColumn(NextgenBiologicsAnnotator.prependWord("Extinction Coefficient", regionName), regionMetaData);
    }

    /**
     * The ID column is added only when withIds is set; its metadata is a copy of the region's with
     * DataType.ID, and asInteger chooses an integer or string field.
     */
    public void addColumnWithId(String regionName, boolean asInteger, ColumnMetaData regionMetaData) {
        addStringColumn(regionName, regionMetaData);
        if (withIds) {
            ColumnMetaData idMetaData = regionMetaData.withDataType(DataType.ID);
            if (asInteger) {
                addIntegerColumn(regionName + idSuffix, idMetaData);
            } else {
                addStringColumn(regionName + idSuffix, idMetaData);
            }
        }
    }

    /**
     * Column order is: sequence (plus ID), length, optional nucleotides, matching inexact cluster
     * columns, then nucleotide ID columns. Nucleotides need both the builder flag (false when
     * collapsing) and getNucleotideID.
     */
    public void addAminoAcidColumns(String regionName, boolean getNucleotideID, @Nullable ChainInstance chainInstance) {
        addColumnWithId(regionName, true, ChainInstance.columnMetaDataFor(chainInstance, DataType.AminoAcid));
        addIntegerColumn(regionName + lengthSuffix, ChainInstance.columnMetaDataFor(chainInstance, DataType.Length));
        if (includeNucleotides && getNucleotideID) {
            addStringColumn(regionName + " Nucleotides", ChainInstance.columnMetaDataFor(chainInstance, DataType.Nucleotide));
        }
        if (!NextgenBiologicsInexactClusteringOperation.hasMethodSuffix(regionName)) {
            exactClusterNames.add(regionName);
        }
        addMatchingClusterColumns(regionName, chainInstance);
        addNucleotideIdColumns(regionName, chainInstance);
    }

    /**
     * Only inexact standalone clusters are added, when their name is the region itself (amino-acid
     * data) or the region plus " Nucleotides" (nucleotide data).
     */
    public void addMatchingClusterColumns(String regionName, @Nullable ChainInstance chainInstance) {
        if (geneClusters != null) {
            for (ClusterSpec cluster : geneClusters.standaloneClusters) {
                if (cluster.isInexact()) {
                    if (cluster.name.equals(regionName)) {
                        addColumnWithId(cluster.getLabel(), true, ChainInstance.columnMetaDataFor(chainInstance, DataType.AminoAcid));
                    }
                    if (cluster.name.equals(regionName + " Nucleotides")) {
                        addColumnWithId(cluster.getLabel(), true, ChainInstance.columnMetaDataFor(chainInstance, DataType.Nucleotide));
                    }
                }
            }
        }
    }

    /**
     * Matches on the cluster label's prefix and " Nucleotides" suffix, with no check for exact or
     * inexact clustering, adding an integer ID column for each match.
     */
    public void addNucleotideIdColumns(String regionName, @Nullable ChainInstance chainInstance) {
        if (geneClusters != null) {
            for (ClusterSpec cluster : geneClusters.standaloneClusters) {
                if (cluster.getLabel().startsWith(regionName) && cluster.getLabel().endsWith(" Nucleotides")) {
                    addIntegerColumn(cluster.getLabel() + idSuffix, ChainInstance.columnMetaDataFor(chainInstance, DataType.ID));
                }
            }
        }
    }

    public void addLiabilityColumns(NextgenBiologicsLiabilities liabilities, boolean collapse, List<ChainInstance> segments) {
        List<NamedColumn> columns = liabilities.getColumns(collapse, segments);
        for (NamedColumn column : columns) {
            // Only the column named exactly "Score" is numeric; every other liability column is a
            // string.
            if ("Score".equals(column.name)) {
                addDoubleColumn(column.name, column.data);
            } else {
                addStringColumn(column.name, column.data);
            }
        }
    }

    public void addRegionColumns(String regionName, boolean includeNucleotides, @Nullable ChainInstance chainInstance) {
        addAminoAcidColumns(regionName, includeNucleotides, chainInstance);
        addGermlineColumns(regionName, chainInstance);
    }

    /**
     * Adds nothing unless germline analysis is enabled. The mismatch qualifiers depend on
     * collapse, database type, legacy mode and clonality; each gives an integer difference count,
     * and each HGVS qualifier gives a string column.
     */
    private void addGermlineColumns(String regionName, @Nullable ChainInstance chainInstance) {
        if (options.isGermlineEnabled()) {
            for (String mismatchQualifierName : ColumnLabels.mismatchQualifierNames(collapse, databaseType, legacyMode, clonal)) {
                addIntegerColumn(ColumnLabels.normalizeMismatchLabel(regionName + " " + mismatchQualifierName), ChainInstance.columnMetaDataFor(chainInstance, DataType.GermlineNumberOfDifferences));
            }
            for (String aaHgvsName : ColumnLabels.aaHgvsQualifierNames()) {
                addStringColumn(ColumnLabels.normalizeMismatchLabel(regionName + " " + aaHgvsName), ChainInstance.columnMetaDataFor(chainInstance, DataType.HGVS));
            }
        }
    }

    /**
     * Negative segments pass through unchanged, e.g. -1 stays -1. With indexRemap {2, 0, 1},
     * segment 0 maps to 2; segments at or beyond the array length throw.
     */
    public int remapIndex(int segment) {
        if (segment < 0) {
            return segment;
        }
        if (this.indexRemap != null) {
            return this.indexRemap[segment];
        }
        return segment;
    }

    /**
     * Chooses from a two-by-three table: generic or antibody, crossed with NGS, single clone, or
     * any other operation type as the default.
     */
    public AnalysisType getAnalysisType() {
        if (genericNonAntibody) {
            if (operationType == NextgenBiologicsAnnotationOperationType.NgsAnnotator) {
                return AnalysisType.NgsGenericAnnotator;
            } else if (operationType == NextgenBiologicsAnnotationOperationType.SingleClone) {
                return AnalysisType.SingleCloneGenericAnnotator;
            }
            return AnalysisType.GenericAnnotator;
        } else {
            if (operationType == NextgenBiologicsAnnotationOperationType.NgsAnnotator) {
                return AnalysisType.NgsAnnotator;
            } else if (operationType == NextgenBiologicsAnnotationOperationType.SingleClone) {
                return AnalysisType.SingleClone;
            }
            return AnalysisType.AntibodyAnnotator;
        }
    }

    /**
     * Generic runs get one region, named for whether a database is present; antibody runs get the
     * VDJ and VJ regions only for VDJ_OR_VJ statistics and nothing otherwise.
     */
    public List<String> getTemplateRegionNames() {
        if (genericNonAntibody) {
            if (hasDatabase) {
                return List.of("Template Region");
            } else {
                return List.of("Full Sequence");
            }
        }
        if (options.getStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJ_OR_VJ) {
            return List.of("VDJ Region", "VJ Region");
        } else {
            return Collections.emptyList();
        }
    }

}
