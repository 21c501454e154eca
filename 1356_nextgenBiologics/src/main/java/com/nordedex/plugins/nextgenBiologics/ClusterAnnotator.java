/*
 * Gathers the settings and mutable state used to build a clustered annotation table. The
 * constructor resolves flags from the options, letting boolean fields stored on the input document
 * override them. It then sorts secondary cluster columns into heavy and light sets and warns about
 * gene clusters that will not be produced. The add*Column methods append DocumentFields to fields
 * in call order, and addSequenceColumns also registers columns for inexact clustering. Column
 * lookups such as findCluster and isHeavyColumn read prefixes, chainColumns and chainOrderFixed,
 * which callers must fill before using them. tableCache keeps per-table maps through putTable and
 * getTable.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

class ClusterAnnotator {
    /**
     * Appended directly to a column name, so "CDR3" yields "CDR3 Length"; ID_SUFFIX yields "CDR3
     * ID" the same way.
     */
    public static final String LENGTH_SUFFIX = " Length";
    public static final String ID_SUFFIX = " ID";
    public final BiologicsChain chain;
    public final boolean includeNucleotides;
    public final boolean skipClusters;
    public final boolean hasTemplate;
    public final CombinationRules clusterTables;
    /**
     * Combination rules requested with the filter flag set; only its clusters list is read, in
     * getCustomFeatures.
     */
    private final CombinationRules filteredClusters;
    /**
     * Keyed by table name; putTable replaces any earlier map stored under the same name.
     */
    private final Map<String, Map<Integer, Map<String, String>>> tableCache = new HashMap<>();
    public final boolean includeSummary;
    public final NextgenBiologicsDatabase.DatabaseType databaseType;
    public final boolean hasLinkerDatabase;
    public final boolean hasBeforeCollapsingFrequencies;
    public final boolean useBeforeCollapsingFrequencies;
    public final NextgenBiologicsAnnotationOperationType operationType;
    public final NextgenBiologicsAnnotationStage stage;
    /**
     * findCluster loops over this list when no configured cluster matches, so it must be set
     * before such a lookup.
     */
    public List<String> prefixes;
    public int[] positions;
    List<SingleTableDocument> tables = new ArrayList<>();
    List<DocumentField> fields = new ArrayList<>();
    /**
     * Column prefixes registered by addSequenceColumns for inexact clustering, in the order they
     * were added.
     */
    List<String> inexactColumns = new ArrayList<>();
    ListOnDisk<List<Object>> rows = new ListOnDisk<>();
    ListOnDisk<IntList> indexRows = new ListOnDisk<>();
    OutputWriter output;
    File file;
    GeneiousObjectOutputStream outputStream;
    Set<String> knownColumns = new LinkedHashSet<>();
    Set<String> chainColumns = new LinkedHashSet<>();
    Map<String, String> columnAliases = new HashMap<>();
    final List<ClusterRegion> primaryClusters;
    final List<ClusterRegion> secondaryClusters;
    int columnCount;
    NextgenBiologicsAnnotatorOptions options;
    ClusterIdAssigner tracker = new ClusterIdAssigner();
    public final NextgenBiologicsAnnotatorOptions.AmbiguousGeneHandling ambiguousHandling;
    public List<ChainEntry> entries;
    public final boolean groupAmbiguous;
    public boolean flagged;
    public final boolean findGenes;
    public final boolean forwardOnly;
    public final boolean hasPairedReads;
    public boolean initialized;
    public List<DocumentField> extraFields;
    public boolean chainOrderFixed;
    public boolean withIds;
    public final AntibodyAnnotatorDocument document;
    /**
     * When null, mapIndex returns feature numbers unchanged.
     */
    int[] indexMapping = null;
    /**
     * Filled once by indexHeavyLightColumns; one column can appear in both sets.
     */
    private final Set<String> heavyColumns = new LinkedHashSet<>();
    private final Set<String> lightColumns = new LinkedHashSet<>();
    public final boolean templateOnly;
    public final boolean regionOnly;
    public final boolean isGenericSequence;
    public final boolean hasDatabase;
    public final boolean hasAlignment;
    public final boolean isCustom;
    public final ProgressReporter progress;

    public ClusterAnnotator(BiologicsChain chain, PairedReads pairedReads, NextgenBiologicsAnnotatorOptions options, boolean forwardOnly, boolean withIds, AntibodyAnnotatorDocument document, boolean isCustom, DefaultSequenceListDocument input, ProgressListener progressListener) throws DocumentOperationException {
        this.regionOnly = options.isRegionOnly();
        // The value stored on the input document wins over the option. getBooleanField falls back
        // to the option only when the field is missing or has another type.
        this.isGenericSequence = getBooleanField(input, "biologics_isGenericNonAntibodySequence", options.isGenericNonAntibodySequence());
        this.document = document;
        this.options = options;
        this.hasTemplate = options.hasTemplate();

        this.progress = new ProgressReporter(progressListener);
        // Nucleotides are never output for forward-only runs, whatever the option says.
        this.includeNucleotides = !forwardOnly && options.isOutputNucleotides();
        this.ambiguousHandling = options.getAmbiguousGeneHandling();
        this.groupAmbiguous = options.isGroupAmbiguous();
        this.primaryClusters = options.getClusterRegions(document, false);
        this.secondaryClusters = options.getClusterRegions(document, true);
        this.findGenes = getBooleanField(input, "biologics_findGenes", options.isFindGenes());
        this.forwardOnly = forwardOnly;
        this.withIds = withIds;
        // Both chains are covered either when paired reads are supplied or when the chain itself
        // is both chains.
        this.hasPairedReads = pairedReads != null || chain.isBothChains();
        this.chain = chain;

        this.clusterTables = options.getCombinationRules(document, false, false);
        this.filteredClusters = options.getCombinationRules(document, false, true);
        // && binds tighter than ||: clusters are skipped for forward-only runs, or when there are
        // no cluster tables and cluster creation is off.
        this.skipClusters = forwardOnly || clusterTables == null && !options.isCreateClusters();
        this.includeSummary = options.isIncludeSummary();
        this.databaseType = NextgenBiologicsDatabase.getDatabaseType(input, options);
        this.hasAlignment = options.hasAlignment();

        this.hasDatabase = getBooleanField(input, "biologics_hasDatabase", !options.getDatabases().isEmpty());
        this.hasLinkerDatabase = getBooleanField(input, "biologics_hasLinkerDatabase", !options.getLinkerDatabases().isEmpty());

        this.isCustom = isCustom;
        // Requires a database, plus either a generic sequence or a Template database type.
        this.templateOnly = hasDatabase && (isGenericSequence || databaseType == NextgenBiologicsDatabase.DatabaseType.Template);
        this.hasBeforeCollapsingFrequencies = getBooleanField(input, "biologics_hasBeforeCollapsingFrequencies", options.hasBeforeCollapsingFrequencies());
        this.useBeforeCollapsingFrequencies = getBooleanField(input, "biologics_useBeforeCollapsingFrequencies", options.useBeforeCollapsingFrequencies());

        this.operationType = NextgenBiologicsAnnotator.getOperationType(input, document);
        this.stage = options.getStage();

        // Runs after secondaryClusters and useBeforeCollapsingFrequencies are set, because both
        // are read while indexing.
        indexHeavyLightColumns();

        // Runs last, because it needs findGenes, clusterTables, stage and progress, which are all
        // assigned above.
        warnExcludedGenes();
    }

    /**
     * A Boolean is returned as is. A String goes through Boolean.parseBoolean, so "TRUE" gives
     * true and any other text gives false. A missing value or another type gives defaultValue.
     */
    private static boolean getBooleanField(DefaultSequenceListDocument document, String field, boolean defaultValue) {
        Object value = document.getFieldValue(field);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    /**
     * Does nothing when gene finding is on. Otherwise it collects inexact clusters that are gene
     * clusters and combination rules whose clusters contain gene names. The warning is reported
     * only in the Normal stage, listing the names joined by commas.
     */
    private void warnExcludedGenes() throws DocumentOperationException.Canceled {
        if (findGenes) return;
        if (clusterTables != null) {
            List<String> excluded = new ArrayList<>();
            for (InexactClusterSpec cluster : clusterTables.clusters) {
                if (NextgenBiologicsAnnotator.isGeneCluster(cluster.getClusterName())) {
                    excluded.add(cluster.getFullName());
                }
            }
            for (ClusterRegion combination : clusterTables.combinationRules) {
                BiologicsTableMetaData.Clusters cluster = combination.getClusters(useBeforeCollapsingFrequencies);
                if (cluster.isContainsGeneNames()) {
                    excluded.add(combination.spec.getFullName());
                }
            }
            if (!excluded.isEmpty() && stage == NextgenBiologicsAnnotationStage.Normal) {
                progress.warn("Gene cluster(s) excluded because they are not applicable to this database type and/or settings: " + StringUtilities.join(", ", excluded));
            }
        }
    }

    public boolean isDatabaseSearch() {
        return hasDatabase;
    }

    /**
     * A column goes into heavyColumns if any region or gene in any of its groups is on the heavy
     * chain, and into lightColumns likewise, so a column that mixes chains lands in both.
     */
    private void indexHeavyLightColumns() {
        for (ClusterRegion cluster : secondaryClusters) {
            BiologicsTableMetaData.Clusters clusters = cluster.getClusters(useBeforeCollapsingFrequencies);
            String columnName = clusters.getColumnName();
            for (BiologicsTableMetaData.ClusterGroup group : clusters.getClusterGroups()){
                for (BiologicsTableMetaData.RegionOrGene rog : group.getRegionOrGenes()) {
                    if (rog.getChain() == BiologicsTableMetaData.Chain.Heavy){
                        heavyColumns.add(columnName);
                    }
                    if (rog.getChain() == BiologicsTableMetaData.Chain.Light){
                        lightColumns.add(columnName);
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: the heavy set, then the light set (which gives false), then chain
     * columns, then multi-chain names, then a substring test. Chain columns count as heavy unless
     * the chain order is fixed, in which case the name must start with "heavy", ignoring case.
     * Example: "VDJ Region" matches only the final "vdj" test and is heavy, while "VJ Region"
     * contains neither "heavy" nor "vdj" and is not.
     */
    public boolean isHeavyColumn(String columnName) {
        if (heavyColumns.contains(columnName)) return true;
        if (lightColumns.contains(columnName)) return false;
        if (chainColumns.contains(columnName)) {
            if (isChainOrderFixed()) {
                return columnName.toLowerCase().startsWith("heavy");
            }
            return true;
        }
        if (isMultiChainRegion(columnName)) return true;

        String lower = columnName.toLowerCase();

        return lower.contains("heavy") || lower.contains("vdj");
    }

    /**
     * Mirrors isHeavyColumn with "light" and "vj". A column in both indexed sets is reported as
     * light here and as heavy there, because each method checks its own set first. "VDJ Region"
     * does not contain "vj", so it is not light.
     */
    public boolean isLightColumn(String columnName) {
        if (lightColumns.contains(columnName)) return true;
        if (heavyColumns.contains(columnName)) return false;
        if (chainColumns.contains(columnName)) {
            if (isChainOrderFixed()) {
                return columnName.toLowerCase().startsWith("light");
            }
            return true;
        }
        if (isMultiChainRegion(columnName)) return true;

        String lower = columnName.toLowerCase();


        return lower.contains("light") || lower.contains("vj");
    }

    private boolean isMultiChainRegion(String columnName) {
        return columnName.contains("Multi-Chain Region") || columnName.contains("scFv Region");
    }

    /**
     * Both flags must agree. Example: "VDJ Region" (heavy only) against "VJ Region" (light only)
     * gives false, while a multi-chain column, being both heavy and light, matches only another
     * column that is also both.
     */
    public boolean sameChain(String columnName1, String columnName2) {
        boolean heavy1 = isHeavyColumn(columnName1);
        boolean heavy2 = isHeavyColumn(columnName2);
        boolean light1 = isLightColumn(columnName1);
        boolean light2 = isLightColumn(columnName2);
        return heavy1 == heavy2 && light1 == light2;
    }

    public boolean isChainOrderFixed() {
        return chainOrderFixed;
    }

    public boolean hasDocument() {
        return document != null;
    }

    /**
     * entries must be set before this is called. Entries without a name are skipped, and the rest
     * are sorted in natural String order.
     */
    public List<String> getSortedNames() {
        List<String> names = new ArrayList<>();
        for (ChainEntry entry : entries) {
            if (entry.name != null) {
                names.add(entry.name);
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Keeps the insertion order of knownColumns and drops columns that have neither a cluster nor
     * a chain entry. With no cluster tables, hasCluster is always true, so every known column is
     * kept.
     */
    public List<String> getKnownColumns() {
        List<String> columns = new ArrayList<>();
        for (String column : knownColumns) {
            if (hasCluster(column) || chainColumns.contains(column)) {
                columns.add(column);
            }
        }
        return columns;
    }

    private boolean hasCluster(String columnName) {
        if (clusterTables == null) return true;
        return findCluster(columnName) != null;
    }

    /**
     * Search order: exact full names of configured clusters, then combination rules, then clusters
     * generated for prefix plus " Name", " Translation" or " Nucleotides", then "Template Region".
     * Example: prefix "CDR3" and column "CDR3 Translation" give an amino-acid cluster using exact
     * amino-acid matching. With no cluster tables it returns null even for these generated names.
     */
    public BiologicsTableMetaData.Clusters findCluster(String columnName) {
        if (clusterTables == null) return null;
        for (InexactClusterSpec cluster : clusterTables.clusters) {
            if (cluster.getFullName().equals(columnName)) {
                return cluster.toClusters(useBeforeCollapsingFrequencies);
            }
        }
        for (ClusterRegion cluster : clusterTables.combinationRules) {
            if (cluster.spec.getFullName().equals(columnName)) {
                return cluster.getClusters(useBeforeCollapsingFrequencies);
            }
        }
        for (String prefix : prefixes) {
            if (columnName.equals(prefix + " Name")) {
                return makeCluster(columnName, prefix, BiologicsTableMetaData.DataType.FeatureNames, BiologicsTableMetaData.ClusterMethod.FeatureName, useBeforeCollapsingFrequencies);
            }
            if (columnName.equals(prefix + " Translation")) {
                return makeCluster(columnName, prefix, BiologicsTableMetaData.DataType.AminoAcid, BiologicsTableMetaData.ClusterMethod.ExactAminoAcid, useBeforeCollapsingFrequencies);
            }
            if (columnName.equals(prefix + " Nucleotides")) {
                return makeCluster(columnName, prefix, BiologicsTableMetaData.DataType.Nucleotide, BiologicsTableMetaData.ClusterMethod.ExactNucleotide, useBeforeCollapsingFrequencies);
            }
        }
        if (columnName.equals("Template Region")) {
            return makeCluster(columnName, "Template Region", BiologicsTableMetaData.DataType.FeatureNames, BiologicsTableMetaData.ClusterMethod.FeatureName, useBeforeCollapsingFrequencies);
        }
        return null;
    }

    /**
     * Builds a Clusters holding a single cluster group with one custom-feature region, named after
     * the column and tied to featureName.
     */
    private static BiologicsTableMetaData.Clusters makeCluster(String columnName, String featureName, BiologicsTableMetaData.DataType dataType, BiologicsTableMetaData.ClusterMethod clusterMethod, boolean beforeCollapsingFrequencies) {
        BiologicsTableMetaData.RegionOrGene regionOrGene = BiologicsTableMetaData.RegionOrGene.forCustomFeature(dataType, columnName, featureName);
        List<BiologicsTableMetaData.RegionOrGene> regions = List.of(regionOrGene);
        return new BiologicsTableMetaData.Clusters(columnName, List.of(new BiologicsTableMetaData.ClusterGroup(clusterMethod, 100, regions)), beforeCollapsingFrequencies);
    }

    /**
     * Inexact clusters come from filteredClusters, followed by inexact combination-rule specs from
     * clusterTables. The result is an empty list when clusterTables is null.
     */
    public List<InexactClusterSpec> getCustomFeatures() {
        if (clusterTables == null) return Collections.emptyList();

        List<InexactClusterSpec> clusters = new ArrayList<>();
        clusters.addAll(filteredClusters.clusters.stream().filter(InexactClusterSpec::isInexact).collect(Collectors.toList()));
        for (ClusterRegion cluster : clusterTables.combinationRules) {
            if (cluster.spec.isInexact()) {
                clusters.add(cluster.spec);
            }
        }
        return clusters;
    }

    public void putTable(String tableName, Map<Integer, Map<String, String>> featureCluster) {
        tableCache.put(tableName, featureCluster);
    }

    public Map<Integer, Map<String, String>> getTable(String tableName) {
        return tableCache.get(tableName);
    }

    public ClusterRegion findPrimaryCluster(String valueColumn) {
        for (ClusterRegion cluster : primaryClusters) {
            if (cluster.spec.getFullName().equals(valueColumn)) {
                return cluster;
            }
        }
        return null;
    }

    public boolean includesHeavy() {
        return hasPairedReads || chain != BiologicsChain.Light;
    }

    public boolean includesLight() {
        return hasPairedReads || chain != BiologicsChain.Heavy;
    }

    public void addField(DocumentField field) {
        fields.add(field);
    }

    /**
     * chainName is joined to "Template Region" with no space, so it must carry its own separator;
     * "Heavy " gives "Heavy Template Region". The first region gets only match columns, and later
     * calls add the full sequence, statistics and percentage set.
     */
    public void addTemplateColumns(String chainName, boolean firstRegion) {
        String templateColumnName = chainName + "Template Region";
        if (firstRegion) {
            addMatchColumns(templateColumnName);
        } else {
            addSequenceColumns(templateColumnName, true);
            addStatColumns(templateColumnName);
            addDoubleField(templateColumnName + " Identity %");
            addDoubleField(templateColumnName + " Coverage %");
            addDoubleField(templateColumnName + " Matches %");
            addNamedColumn(chainName + "Template Matches", true);
        }
    }

    public void addStringField(String column) {
        addField(DocumentField.createStringField(column, ColumnNames.getDescription(column), column));
    }

    public void addIntegerField(String column) {
        addField(DocumentField.createIntegerField(column, ColumnNames.getDescription(column), column));
    }

    public void addDoubleField(String column) {
        addField(DocumentField.createDoubleField(column, ColumnNames.getDescription(column), column));
    }

    public void addGeneColumns(String regionName) {
        addNamedColumn(regionName, false);
        addStatColumns(regionName);
        addDoubleField(regionName + " Identity %");
        addDoubleField(regionName + " Coverage %");

        // D genes get Identity and Coverage columns but no Matches column.
        if (!regionName.endsWith("D Gene")) {
            addDoubleField(regionName + " Matches %");
        }
    }

    public void addPropertyColumns(String chain) {
        addDoubleField(NextgenBiologicsAnnotator.columnNameForChain("Molecular Weight (kDa)", chain));
        addDoubleField(NextgenBiologicsAnnotator.columnNameForChain("Isoelectric Point", chain));
        addDoubleField(NextgenBiologicsAnnotator.columnNameForChain("Charge at pH 7", chain));
        addDoubleField(NextgenBiologicsAnnotator.columnNameForChain("Extinction Coefficient", chain));
    }

    /**
     * The ID column is added only when withIds is set; it is an integer for regions and a string
     * for gene names.
     */
    public void addNamedColumn(String columnName, boolean isRegion) {
        addStringField(columnName);
        if (withIds) {
            if (isRegion) {
                addIntegerField(columnName + ID_SUFFIX);
            } else {
                addStringField(columnName + ID_SUFFIX);
            }
        }
    }

    /**
     * Order of fields: name (plus ID), length, nucleotides only when both includeNucleotides and
     * hasNucleotides hold, then match columns. The prefix is also registered for inexact
     * clustering unless it is an excluded column.
     */
    public void addSequenceColumns(String columnNamePrefix, boolean hasNucleotides) {
        addNamedColumn(columnNamePrefix, true);
        addIntegerField(columnNamePrefix + LENGTH_SUFFIX);
        if (includeNucleotides && hasNucleotides) {
            addStringField(columnNamePrefix + " Nucleotides");
        }
        if (!NextgenBiologicsInexactClusteringOperation.isExcludedColumn(columnNamePrefix)) {
            inexactColumns.add(columnNamePrefix);
        }
        addMatchColumns(columnNamePrefix);
    }

    /**
     * Adds a named region column for each inexact cluster whose name equals the column or the
     * column plus " Nucleotides". Example: "CDR3" picks up clusters named "CDR3" and "CDR3
     * Nucleotides".
     */
    public void addMatchColumns(String columnName) {
        if (clusterTables != null) {
            for (InexactClusterSpec c : clusterTables.clusters) {
                if (c.isInexact() && (c.clusterName.equals(columnName) || c.clusterName.equals(columnName + " Nucleotides"))) {
                    addNamedColumn(c.getFullName(), true);
                }
            }
        }
    }

    public void addLiabilityColumns(NextgenBiologicsLiabilities liabilities, boolean includeAll, List<ChainEntry> chainEntries) {
        for (String column : liabilities.getColumnNames(includeAll, chainEntries)) {
            // the score column is numeric, all other liability columns are text
            if ("Score".equals(column)) {
                addDoubleField(column);
                continue;
            }
            addStringField(column);
        }
    }

    public void addRegionColumns(String name, boolean hasNucleotides) {
        addSequenceColumns(name, hasNucleotides);
        addStatColumns(name);
    }

    /**
     * Adds nothing unless statistics are included. The set of integer columns depends on
     * forwardOnly, databaseType, isCustom and hasAlignment, and each name is normalized after
     * joining with a space.
     */
    private void addStatColumns(String name) {
        if (options.isIncludeStatistics()) {
            for (String column : ColumnNames.getIntegerColumns(forwardOnly, databaseType, isCustom, hasAlignment)) {
                addIntegerField(ColumnNames.normalize(name + " " + column));
            }
            for (String column : ColumnNames.getStringColumns()) {
                addStringField(ColumnNames.normalize(name + " " + column));
            }
        }
    }

    /**
     * Negative numbers pass through unchanged. Otherwise the number indexes indexMapping when it
     * is set, so a number at or beyond the mapping length throws ArrayIndexOutOfBoundsException.
     */
    public int mapIndex(int featureNumber) {
        if (featureNumber < 0) return featureNumber;

        if (indexMapping != null) {
            return indexMapping[featureNumber];
        }
        return featureNumber;
    }

    /**
     * Two operation types map directly to an analysis type; every other type is split by whether
     * the input is a generic sequence.
     */
    public BiologicsTableMetaData.AnalysisType getAnalysisType() {
        if (operationType == NextgenBiologicsAnnotationOperationType.NgsAnnotator) {
            return BiologicsTableMetaData.AnalysisType.NgsAnnotator;
        } else if (operationType == NextgenBiologicsAnnotationOperationType.SingleClone) {
            return BiologicsTableMetaData.AnalysisType.SingleClone;

        } else {
            return isGenericSequence ? BiologicsTableMetaData.AnalysisType.GenericAnnotator : BiologicsTableMetaData.AnalysisType.AntibodyAnnotator;
        }
    }

    /**
     * Generic sequences default to "Template Region" when a database is present and to "Full
     * Sequence" otherwise; antibody input gets both the VDJ and VJ region columns.
     */
    public List<String> getDefaultColumns() {
        if (isGenericSequence) {
            if (hasDatabase) {
                return List.of("Template Region");
            } else {
                return List.of("Full Sequence");
            }
        } else {
            return List.of("VDJ Region", "VJ Region");
        }
    }
}
