/*
 * Collects the column definitions for an antibody or generic-sequence annotation table. Every add
 * method funnels into addColumn, which appends a DocumentField and its ColumnMetaData to two
 * parallel lists and rejects a repeated field. getColumnMetaDataMap later pairs those lists by
 * position. The constructor takes a snapshot of the options and of boolean fields stored on the
 * sequence list, records which annotated combination clusters touch heavy or light chains, and
 * reports gene clusters that cannot apply. Chain tests on column names and cluster lookups read
 * that state together with prefixes, overrideNames and chainInfos, which callers must assign
 * before those lookups reach them.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Helper to build up tables
 */
class AnnotationColumnBuilder {
    /**
     * Appended straight to a column name, so a "VDJ Region" column gets a length column named "VDJ
     * Region Length".
     */
    public static final String LENGTH_SUFFIX = " Length";
    /**
     * Appended to a column name to name its ID column, as in "VDJ Region ID".
     */
    public static final String ID_SUFFIX = " ID";
    public final BiologicsChain chain;
    public final boolean nucleotides;
    public final boolean featureNamesOnly;
    public final boolean regionsOnly;
    /**
     * Null means no clustering rules. In that case hasClusterFor accepts every column, getClusters
     * returns null and getNamedClusters returns an empty list.
     */
    public final CombinationRuleParser clusterRules;
    /**
     * Built with the third getClusterRules argument set to true. Only getNamedClusters reads it,
     * and only for its simple clusters.
     */
    private final CombinationRuleParser allClusterRules;
    /**
     * Keyed by region name. put replaces any earlier map for that region, and get returns null for
     * a region never stored.
     */
    private final Map<String, Map<Integer, Map<String, String>>> cachedValues = new HashMap<>();
    public final boolean forceHeaders;
    public final NextgenBiologicsDatabase.DatabaseType databaseType;
    public final boolean hasLinkerDatabase;
    public final boolean hasBeforeCollapsingFrequencies;
    public final boolean useBeforeCollapsingFrequencies;
    public final NextgenBiologicsAnnotationOperationType operationType;
    public final NextgenBiologicsAnnotationStage stage;
    public List<String> prefixes;
    public int[] positions;
    List<SingleTableDocument> tables = new ArrayList<>();
    /**
     * Guards against repeated columns through DocumentField equality, so a second field equal to
     * one already added makes addColumn throw.
     */
    private final Set<DocumentField> addedFields = new HashSet<>();
    /**
     * Kept index-aligned with columnData. Both lists grow only in addColumn, one entry each per
     * call.
     */
    List<DocumentField> fields = new ArrayList<>();
    private final List<BiologicsTableMetaData.ColumnMetaData> columnData = new ArrayList<>();
    List<String> exactColumns = new ArrayList<>();  // Names of columns that are not inexact clustering columns
    ListOnDisk<List<Object>> rowsOnDisk = new ListOnDisk<>();
    ListOnDisk<IntList> indexesOnDisk = new ListOnDisk<>();
    ClusterSettings2 clusterSettings;
    File outputFile;
    GeneiousObjectOutputStream outputStream;
    /**
     * Insertion-ordered, so listColumnNames returns columns in the order they were added here.
     */
    Set<String> columnNames = new LinkedHashSet<>();
    /**
     * Names listed by listColumnNames even without a cluster. isHeavyColumn and isLightColumn
     * treat them as both chains unless preferHeavy is set.
     */
    Set<String> overrideNames = new LinkedHashSet<>();
    Map<String, String> labels = new HashMap<>();
    /**
     * Built with getCombinationClusters(document, false). It is searched only by
     * findStandardCluster.
     */
    final List<CombinationCluster> standardClusters;
    /**
     * Built with getCombinationClusters(document, true). It is the only source
     * collectClusterChains reads to fill heavyColumns and lightColumns.
     */
    final List<CombinationCluster> annotatedClusters;
    
    int columnCount;
    NextgenBiologicsAnnotatorOptions options;
    AnnotatorHelper helper;
    public final NextgenBiologicsAnnotatorOptions.AmbiguousGeneHandling ambiguousGeneHandling;
    public List<ChainInfo> chainInfos;
    public final boolean strictMode;
    public boolean pending;
    public final boolean findGenes;
    public final boolean isCloneMode;
    public final boolean bothChains;
    public boolean enabled;
    public List<DocumentField> fieldList;
    public boolean preferHeavy;
    public boolean includeIds;
    public final AntibodyAnnotatorDocument document;
    /**
     * When null, mapIndex returns indexes unchanged.
     */
    int[] indexMap = null;

    /**
     * Cluster column names whose groups include a heavy-chain region or gene. A name can sit in
     * this set and in lightColumns at once.
     */
    private final Set<String> heavyColumns = new LinkedHashSet<>();
    private final Set<String> lightColumns = new LinkedHashSet<>();
    public final boolean useTemplate;
    public final boolean useSequenceNames;
    public final boolean isGeneric;
    public final boolean hasDatabase;
    public final boolean includeAll;
    public final boolean includeGermline;
    public final AnnotationReporter reporter;

    /**
     * Fields read by the later steps are assigned before collectClusterChains and
     * checkGeneClusters run. Those two steps need annotatedClusters,
     * useBeforeCollapsingFrequencies, findGenes, clusterRules, stage and reporter to be set first.
     */
    public AnnotationColumnBuilder(BiologicsChain chain, PairedReads reads, NextgenBiologicsAnnotatorOptions options, boolean isCloneMode, boolean includeIds, AntibodyAnnotatorDocument document, boolean includeGermline, DefaultSequenceListDocument sequenceList, AnnotationReporter reporter) throws DocumentOperationException {
        useSequenceNames = options.isUseSequenceNames();
        // A value stored on the sequence list wins over the current option. The option is only the
        // fallback.
        isGeneric = readBooleanField(sequenceList, "biologics_isGenericNonAntibodySequence", options.isGenericNonAntibodySequence());
        this.document = document;
        this.options = options;
        regionsOnly = options.isRegionsOnly();
        this.reporter = reporter;
        helper = new AnnotatorHelper(this.reporter);
        // Clone mode always turns nucleotide columns off, whatever the option says.
        nucleotides = !isCloneMode && options.isIncludeNucleotides();
        ambiguousGeneHandling = options.getAmbiguousGeneHandling();
        strictMode = options.isStrictMode();
        standardClusters = options.getCombinationClusters(document, false);
        annotatedClusters = options.getCombinationClusters(document, true);
        findGenes = readBooleanField(sequenceList, "biologics_findGenes", options.isFindGenes());
        this.isCloneMode = isCloneMode;
        this.includeIds = includeIds;
        // True when paired reads are supplied or when the chain itself covers both chains.
        this.bothChains = reads != null || chain.isBothChains();
        this.chain = chain;
        clusterRules = options.getClusterRules(document, false, false);
        allClusterRules = options.getClusterRules(document, false, true);
        // && binds tighter than ||, so this is clone mode, or else no cluster rules with
        // clustering disabled.
        featureNamesOnly = isCloneMode || clusterRules == null && !options.isClusteringEnabled();
        
        forceHeaders = options.isForceHeaders();
        databaseType = NextgenBiologicsDatabase.getDatabaseType(sequenceList, options);
        includeAll = options.isIncludeAll();
        hasDatabase = readBooleanField(sequenceList, "biologics_hasDatabase", !options.getDatabases().isEmpty());
        hasLinkerDatabase = readBooleanField(sequenceList, "biologics_hasLinkerDatabase", !options.getLinkerDatabases().isEmpty());
        this.includeGermline = includeGermline;
        // A template is used only when a database exists and the sequence is either generic or
        // uses a Template-type database.
        useTemplate = hasDatabase && (isGeneric || databaseType == NextgenBiologicsDatabase.DatabaseType.Template);
        hasBeforeCollapsingFrequencies = readBooleanField(sequenceList, "biologics_hasBeforeCollapsingFrequencies", options.hasBeforeCollapsingFrequencies());
        useBeforeCollapsingFrequencies = readBooleanField(sequenceList, "biologics_useBeforeCollapsingFrequencies", options.isUseBeforeCollapsingFrequencies());
        operationType = NextgenBiologicsAnnotator.getOperationType(sequenceList, document);
        stage = options.getAnnotationStage();
        collectClusterChains();
        checkGeneClusters();
    }

    /**
     * Returns a Boolean value unchanged and parses a String with Boolean.parseBoolean, so "TRUE"
     * gives true and "yes" gives false. Null or any other type falls back to defaultValue.
     */
    private static boolean readBooleanField(DefaultSequenceListDocument sequenceList, String fieldCode, boolean defaultValue) {
        Object value = sequenceList.getFieldValue(fieldCode);
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String)value);
        }
        return defaultValue;
    }

    /**
     * Adds four protein-statistic columns for each region the chosen statistics region implies.
     * The method reads both the options parameter and this.options: the parameter supplies the
     * region choice, and the field supplies the chain configuration and pairing.
     */
    void addProteinStatisticsRegions(NextgenBiologicsAnnotatorOptions options, List<ChainInfo> chainInfos, boolean isGeneric) {
        // Uses the isGeneric parameter, while the generic default-region block below reads the
        // field of the same name.
        if (isGeneric && options.getProteinStatisticsRegion() == BiologicsProteinStatisticsRegion.TwoChainsWithLinker) {
            addProteinStatisticColumns(ImgtAnnotationUtils.getLinkedRegionName(chain), new ChainInfo(BiologicsChain.BothWithLinker, null));
        }

        // With several chains in one sequence, or paired chains, a VDJ/VJ or VDJC/VJC choice
        // yields one combined both-chain column set instead of one set per chain.
        boolean expandChains = true;
        if (this.options.getChainConfiguration().isMultipleChainsInSameSequence() || this.options.isPairedChains()) {
            if (options.getProteinStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJ_OR_VJ) {
                expandChains = false;
                // Two heavy chains name the combined region "VDJ + VDJ Region". Otherwise it is
                // "VDJ + VJ Region".
                addProteinStatisticColumns(this.options.isTwoHeavyChains() ? "VDJ + VDJ Region" : "VDJ + VJ Region", new ChainInfo(BiologicsChain.BothNoLinker, null));
            }
            if (options.getProteinStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJC_OR_VJC) {
                expandChains = false;
                addProteinStatisticColumns(this.options.isTwoHeavyChains() ? "VDJC + VDJC Region" : "VDJC + VJC Region", new ChainInfo(BiologicsChain.BothNoLinker, null));
            }
        }

        if (expandChains) {
            // Heavy chains are handled in a first pass and light chains in a second. Heavy
            // statistic columns therefore come before light ones, whatever the order of
            // chainInfos.
            for (ChainInfo chainInfo : chainInfos) {
                if (chainInfo.chain.isHeavy()) {
                    if (options.getProteinStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJ_OR_VJ) {
                        addProteinStatisticColumns(chainInfo.getPrefix() + "VDJ Region", chainInfo);
                    }
                    if (options.getProteinStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJC_OR_VJC) {
                        addProteinStatisticColumns(chainInfo.getPrefix() + "VDJC Region", chainInfo);
                    }
                }
            }
            for (ChainInfo chainInfo : chainInfos) {
                if (chainInfo.chain.isLight()) {
                    if (options.getProteinStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJ_OR_VJ) {
                        addProteinStatisticColumns(chainInfo.getPrefix() + "VJ Region", chainInfo);
                    }
                    if (options.getProteinStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJC_OR_VJC) {
                        addProteinStatisticColumns(chainInfo.getPrefix() + "VJC Region", chainInfo);
                    }
                }
            }
        }
        // Fab, Mab and HCAb each add one extra both-chain column set after any per-chain sets.
        // Only one of the three can match.
        if (options.getProteinStatisticsRegion() == BiologicsProteinStatisticsRegion.Fab) {
            addProteinStatisticColumns("fAb", new ChainInfo(BiologicsChain.BothNoLinker, null));
        }
        else if (options.getProteinStatisticsRegion() == BiologicsProteinStatisticsRegion.Mab) {
            addProteinStatisticColumns("IgG", new ChainInfo(BiologicsChain.BothNoLinker, null));
        }
        else if (options.getProteinStatisticsRegion() == BiologicsProteinStatisticsRegion.HCAb) {
            addProteinStatisticColumns("HCAb", new ChainInfo(BiologicsChain.BothNoLinker, null));
        }
        // getDefaultRegions is generic here, so this adds exactly one set, for "Template Region"
        // when a database is present and for "Full Sequence" otherwise.
        if (this.isGeneric && options.isGenericProteinStatistics()) {
            for (String region : getDefaultRegions()) {
                addProteinStatisticColumns(region, null);
            }
        }
    }

    /**
     * When gene finding is off, collects simple clusters whose source is a gene column and
     * combination clusters that contain gene names. They are reported as info only in the Normal
     * stage. The rule lists themselves are left unchanged.
     */
    private void checkGeneClusters() throws DocumentOperationException.Canceled {
        if (findGenes) {
            return;
        }
        if (clusterRules != null) {
            List<String> nonApplicable = new ArrayList<>();
            for (NamedCluster simple : clusterRules.simpleClusters) {
                if (NextgenBiologicsAnnotator.isGeneColumn(simple.getSource())) {
                    nonApplicable.add(simple.getName());
                }
            }
            for (CombinationCluster combination : clusterRules.combinations) {
                if (combination.toClusters(useBeforeCollapsingFrequencies).isContainsGeneNames()) {
                    nonApplicable.add(combination.group.getName());
                }
            }
            if (!nonApplicable.isEmpty() && stage == NextgenBiologicsAnnotationStage.Normal) {
                reporter.reportInfo("Gene cluster(s) excluded because they are not applicable to this database type and/or settings: " + StringUtilities.join(", ", nonApplicable));
            }
        }
    }

    public boolean isDatabaseAvailable() {
        return hasDatabase;
    }

    /**
     * Puts a cluster's column name into heavyColumns and/or lightColumns for each chain its
     * regions or genes use. A combination spanning a heavy and a light region lands in both sets.
     */
    private void collectClusterChains() {
        for (CombinationCluster cluster : annotatedClusters) {
            BiologicsTableMetaData.Clusters clusters = cluster.toClusters(useBeforeCollapsingFrequencies);
            String name = clusters.getColumnName();
            for (BiologicsTableMetaData.ClusterGroup group : clusters.getClusterGroups()) {
                for (BiologicsTableMetaData.RegionOrGene regionOrGene : group.getRegionOrGenes()) {
                    if (regionOrGene.getChain() == BiologicsTableMetaData.Chain.Heavy) {
                        heavyColumns.add(name);
                    }
                    if (regionOrGene.getChain() == BiologicsTableMetaData.Chain.Light) {
                        lightColumns.add(name);
                    }
                }
            }

        }
    }

    /**
     * The checks run in a fixed order: recorded heavy clusters, recorded light clusters, override
     * names, multi-chain or scFv regions, then substrings. A cluster recorded in both sets returns
     * true here. By substring, "VDJ + VJ Region" counts as heavy because it contains "vdj".
     */
    public boolean isHeavyColumn(String columnName) {
        if (heavyColumns.contains(columnName)) {
            return true;
        }
        if (lightColumns.contains(columnName)) {
            return false;
        }

        if (overrideNames.contains(columnName)) {
            // With preferHeavy, an override name counts as heavy only when it starts with "heavy",
            // ignoring case. Without it, override names count as heavy.
            if (isPreferHeavy()) {
                return (columnName.toLowerCase().startsWith("heavy"));
            }
            return true;
        }
        if (isMultiChainOrScFv(columnName)) {
            return true;
        }
        String lowerColumnName = columnName.toLowerCase();
        return lowerColumnName.contains("heavy") ||
                lowerColumnName.contains("vdj");
    }

    /**
     * Mirrors isHeavyColumn, but checks the light set first. "VDJ Region" is not light, because
     * "vdj" does not contain "vj". "VDJ + VJ Region" is light as well as heavy.
     */
    public boolean isLightColumn(String columnName) {
        if (lightColumns.contains(columnName)) {
            return true;
        }
        if (heavyColumns.contains(columnName)) {
            return false;
        }
        if (overrideNames.contains(columnName)) {
            if (isPreferHeavy()) {
                return (columnName.toLowerCase().startsWith("light"));
            }
            return true;
        }
        if (isMultiChainOrScFv(columnName)) {
            return true;
        }
        String lowerColumnName = columnName.toLowerCase();
        return lowerColumnName.contains("light") ||
                lowerColumnName.contains("vj");
    }

    /**
     * Multi-chain and scFv region columns count as both heavy and light, so both chain tests
     * return true for them.
     */
    private boolean isMultiChainOrScFv(String columnName) {
        return columnName.contains("Multi-Chain Region") || columnName.contains("scFv Region");
    }

    /**
     * Two columns match only when both flags agree. A both-chain column, such as an scFv region,
     * compared with a heavy-only column gives false.
     */
    public boolean sameChainColumns(String columnName1, String columnName2) {
        boolean heavy1 = isHeavyColumn(columnName1);
        boolean heavy2 = isHeavyColumn(columnName2);
        boolean light1 = isLightColumn(columnName1);
        boolean light2 = isLightColumn(columnName2);
        return heavy1 == heavy2 && light1 == light2;
    }

    public boolean isPreferHeavy() {
        return preferHeavy;
    }

    public boolean hasAntibodyDocument() {
        return document != null;
    }

    /**
     * Needs chainInfos to be set. Chains without a name are skipped, and the rest are sorted
     * alphabetically.
     */
    public List<String> sortedChainNames() {
        List<String> names = new ArrayList<>();
        for (ChainInfo chainInfo : chainInfos) {
            if (chainInfo.name != null) {
                names.add(chainInfo.name);
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Keeps the insertion order of columnNames. When clusterRules is null every column passes,
     * because hasClusterFor returns true.
     */
    public List<String> listColumnNames() {
        List<String> result = new ArrayList<>();
        for (String column : columnNames) {
            if (hasClusterFor(column) || overrideNames.contains(column)) {
                result.add(column);
            }
        }
        return result;
    }

    private boolean hasClusterFor(String column) {
        if (clusterRules == null) {
            return true;
        }
        return getClusters(column) != null;
    }

    /**
     * Lookups run in order of precedence: user simple clusters, then combination clusters, then
     * default clusters for "<prefix> Name", "<prefix> Translation" or "<prefix> Nucleotides", then
     * "Template Region". For a prefix "P", "P Translation" gets an exact amino-acid cluster placed
     * on "P". Unmatched names give null.
     */
    public BiologicsTableMetaData.Clusters getClusters(String column) {
        if (clusterRules == null) {
            return null;
        }
        for (NamedCluster simple : clusterRules.simpleClusters) {
            if (simple.getName().equals(column)) {
                return simple.toClusters(useBeforeCollapsingFrequencies);
            }
        }
        for (CombinationCluster combination : clusterRules.combinations) {
            if (combination.group.getName().equals(column)) {
                return combination.toClusters(useBeforeCollapsingFrequencies);
            }
        }
        // Reached only when no rule matched, and needs prefixes to be assigned by then.
        for (String prefix : this.prefixes) {
            if (column.equals(prefix + " Name")) {
                return createClusters(column, prefix, BiologicsTableMetaData.DataType.FeatureNames, BiologicsTableMetaData.ClusterMethod.FeatureName, this.useBeforeCollapsingFrequencies);
            }
            if (column.equals(prefix + " Translation")) {
                return createClusters(column, prefix, BiologicsTableMetaData.DataType.AminoAcid, BiologicsTableMetaData.ClusterMethod.ExactAminoAcid, this.useBeforeCollapsingFrequencies);
            }
            if (column.equals(prefix + " Nucleotides")) {
                return createClusters(column, prefix, BiologicsTableMetaData.DataType.Nucleotide, BiologicsTableMetaData.ClusterMethod.ExactNucleotide, this.useBeforeCollapsingFrequencies);
            }
        }
        if (column.equals("Template Region")) {
            return createClusters(column, column, BiologicsTableMetaData.DataType.FeatureNames, BiologicsTableMetaData.ClusterMethod.FeatureName, this.useBeforeCollapsingFrequencies);
        }
        return null;
    }

    /**
     * Pairs each field with the metadata at the same index and keys the pair by field code. The
     * LinkedHashMap keeps the columns in the order they were added.
     */
    public Map<String, BiologicsTableMetaData.ColumnMetaData> getColumnMetaDataMap() {
        Map<String, BiologicsTableMetaData.ColumnMetaData> result = new LinkedHashMap<>();
        for (int i = 0; i < columnData.size(); i++) {
            DocumentField field = fields.get(i);
            BiologicsTableMetaData.ColumnMetaData metaData = columnData.get(i);
            result.put(field.getCode(), metaData);
        }
        return result;
    }

    /**
     * Builds a Clusters holding one group, which holds one custom-feature region. The group is
     * given the fixed value 100. The region's placement is the prefix for prefix-derived columns
     * and the column name itself for "Template Region".
     */
    private static BiologicsTableMetaData.Clusters createClusters(String column, String placement, BiologicsTableMetaData.DataType dataType, BiologicsTableMetaData.ClusterMethod clusterMethod, boolean useBeforeCollapsingFrequencies) {
        BiologicsTableMetaData.RegionOrGene regionOrGene = BiologicsTableMetaData.RegionOrGene.forCustomFeature(dataType, column, placement);
        BiologicsTableMetaData.ClusterGroup clusterGroup = new BiologicsTableMetaData.ClusterGroup(clusterMethod, 100, List.of(regionOrGene));
        return new BiologicsTableMetaData.Clusters(column, List.of(clusterGroup), useBeforeCollapsingFrequencies);
    }


    /**
     * Returns an empty list whenever clusterRules is null, even though allClusterRules exists.
     * Otherwise simple clusters come from allClusterRules and combinations from clusterRules. Only
     * clusters with their own column are kept, simple ones first.
     */
    public List<NamedCluster> getNamedClusters() {
        if (clusterRules == null) {
            return Collections.emptyList();
        }
        List<NamedCluster> clusters = new ArrayList<>();
        clusters.addAll(allClusterRules.simpleClusters.stream().filter(NamedCluster::hasOwnColumn).collect(Collectors.toList()));
        for (CombinationCluster combination : clusterRules.combinations) {
            if (combination.group.hasOwnColumn()) {
                clusters.add(combination.group);
            }
        }
        return clusters;
    }

    public void putCachedValues(String regionName, Map<Integer, Map<String, String>> integerMapMap) {
        cachedValues.put(regionName, integerMapMap);
    }

    public Map<Integer, Map<String, String>> getCachedValues(String regionName) {
        return cachedValues.get(regionName);
    }

    /**
     * Returns the first standard combination whose group name matches exactly, or null.
     */
    public CombinationCluster findStandardCluster(String name) {
        for (CombinationCluster combination : standardClusters) {
            if (combination.group.getName().equals(name)) {
                return combination;
            }
        }
        return null;
    }

    /**
     * False only for a single Light chain without paired reads.
     */
    public boolean needsHeavyChain() {
        return (bothChains || chain != BiologicsChain.Light);
    }

    /**
     * False only for a single Heavy chain without paired reads.
     */
    public boolean needsLightChain() {
        return (bothChains || chain != BiologicsChain.Heavy);
    }

    public void addColumn(DocumentField field, BiologicsTableMetaData.ColumnMetaData data) {
        // The duplicate check runs before either list grows, so a rejected field leaves fields and
        // columnData the same length.
        if (!addedFields.add(field)) {
            throw new RuntimeException("Duplicate column " + field + " in " + fields);
        }
        fields.add(field);
        columnData.add(data);
    }


    /**
     * chainName is joined to "Template Region" with no separator, so it must carry its own
     * trailing space if one is wanted. With fullColumns set, only cluster and nucleotide-ID
     * columns are added. Otherwise the method adds sequence, germline, identity, coverage and
     * matches columns, plus "Template Matches" with an integer ID.
     */
    public void addTemplateColumns(String chainName, boolean fullColumns, @Nullable ChainInfo chainInfo) throws DocumentOperationException {
        String regionName = chainName + "Template Region";
        if (fullColumns) {
            addClusterAminoAcidColumns(regionName, chainInfo);
            addNucleotideIdColumns(regionName, chainInfo);
        } else {
            addSequenceColumns(regionName, true, chainInfo);
            addGermlineColumns(regionName, chainInfo);
            addDoubleColumn(regionName + " Identity %", ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.GeneOrFeatureIdentityPercentage), AnnotationTypes.CloneColumnDescriptions.identityPercentage(operationType, options.getDatabaseType() == NextgenBiologicsDatabase.DatabaseType.Template, options.isGenericNonAntibodySequence(), !options.getDatabases().isEmpty()));
            addDoubleColumn(regionName + " Coverage %", ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.GeneOrFeatureCoveragePercentage), AnnotationTypes.CloneColumnDescriptions.coveragePercentage(options.getDatabaseType() == NextgenBiologicsDatabase.DatabaseType.Template, options.isGenericNonAntibodySequence(), !options.getDatabases().isEmpty()));
            addDoubleColumn(regionName + " Matches %", ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.GeneOrFeatureMatchesPercentage), AnnotationTypes.CloneColumnDescriptions.matchesPercentage(options.isGenericNonAntibodySequence(), !options.getDatabases().isEmpty()));
            addColumnWithIds(chainName + "Template Matches", true, ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.TemplateNames));
        }
    }


    /**
     * The label comes from ColumnLabels.getDescription. The name is passed as both the field name
     * and its last argument.
     */
    public void addStringColumn(String name, BiologicsTableMetaData.ColumnMetaData data) {
        String label = ColumnLabels.getDescription(name);
        addStringColumn(name, data, label);
    }


    public void addIntegerColumn(String name, BiologicsTableMetaData.ColumnMetaData data) {
        String label = ColumnLabels.getDescription(name);
        addIntegerColumn(name, data, label);
    }

    public void addDoubleColumn(String name, BiologicsTableMetaData.ColumnMetaData data) {
        String label = ColumnLabels.getDescription(name);
        addDoubleColumn(name, data, label);
    }


    public void addStringColumn(String name, BiologicsTableMetaData.ColumnMetaData data, String description) {
        addColumn(DocumentField.createStringField(name, description, name), data);
    }

    public void addIntegerColumn(String name, BiologicsTableMetaData.ColumnMetaData data, String description) {
        addColumn(DocumentField.createIntegerField(name, description, name), data);
    }

    public void addDoubleColumn(String name, BiologicsTableMetaData.ColumnMetaData data, String description) {
        addColumn(DocumentField.createDoubleField(name, description, name), data);
    }

    /**
     * chainInfo must not be null here, because its metadata is read directly. Gene ID columns are
     * strings, and chain names ending in "D Gene" get no Matches % column.
     */
    public void addGeneColumns(String chainName, ChainInfo chainInfo) throws DocumentOperationException {
        addColumnWithIds(chainName, false, chainInfo.getMetaData(BiologicsTableMetaData.DataType.GeneNames));
        addGermlineColumns(chainName, chainInfo);
        addDoubleColumn(chainName + " Identity %", chainInfo.getMetaData(BiologicsTableMetaData.DataType.GeneOrFeatureIdentityPercentage), AnnotationTypes.CloneColumnDescriptions.identityPercentage(operationType, options.getDatabaseType() == NextgenBiologicsDatabase.DatabaseType.Template, options.isGenericNonAntibodySequence(), !options.getDatabases().isEmpty()));
        addDoubleColumn(chainName + " Coverage %", chainInfo.getMetaData(BiologicsTableMetaData.DataType.GeneOrFeatureCoveragePercentage), AnnotationTypes.CloneColumnDescriptions.coveragePercentage(options.getDatabaseType() == NextgenBiologicsDatabase.DatabaseType.Template, options.isGenericNonAntibodySequence(), !options.getDatabases().isEmpty()));

        if (!chainName.endsWith("D Gene")) {
            addDoubleColumn(chainName + " Matches %", chainInfo.getMetaData(BiologicsTableMetaData.DataType.GeneOrFeatureMatchesPercentage), AnnotationTypes.CloneColumnDescriptions.matchesPercentage(options.isGenericNonAntibodySequence(), !options.getDatabases().isEmpty()));
        }
    }

    /**
     * Each call adds four double columns: molecular weight, isoelectric point, charge at pH 7 and
     * extinction coefficient. All of them share one ProteinStatistic metadata object.
     */
    private void addProteinStatisticColumns(String chainName, @Nullable ChainInfo chainInfo) {
        BiologicsTableMetaData.ColumnMetaData chainMetaData = ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.ProteinStatistic);
        addDoubleColumn(NextgenBiologicsAnnotator.getProteinStatisticColumnName("Molecular Weight (kDa)", chainName), chainMetaData, AnnotationTypes.CloneColumnDescriptions.proteinStatistic("Molecular Weight (kDa)", options.getProteinStatisticsRegion(), options.isGenericNonAntibodySequence(), options.isExtendedProteinStatistics()));
        addDoubleColumn(NextgenBiologicsAnnotator.getProteinStatisticColumnName("Isoelectric Point", chainName), chainMetaData, AnnotationTypes.CloneColumnDescriptions.proteinStatistic("Isoelectric Point", options.getProteinStatisticsRegion(), options.isGenericNonAntibodySequence(), options.isExtendedProteinStatistics()));
        addDoubleColumn(NextgenBiologicsAnnotator.getProteinStatisticColumnName("Charge at pH 7", chainName), chainMetaData, AnnotationTypes.CloneColumnDescriptions.proteinStatistic("Charge at pH 7", options.getProteinStatisticsRegion(), options.isGenericNonAntibodySequence(), options.isExtendedProteinStatistics()));
        addDoubleColumn(NextgenBiologicsAnnotator.getProteinStatisticColumnName("Extinction Coefficient", chainName), chainMetaData, AnnotationTypes.CloneColumnDescriptions.proteinStatistic("Extinction Coefficient", options.getProteinStatisticsRegion(), options.isGenericNonAntibodySequence(), options.isExtendedProteinStatistics()));
    }

    /**
     * Adds the named string column. When includeIds is set, it also adds "<name> ID" with the same
     * metadata but the ID data type, stored as an integer if intId is true and as a string
     * otherwise.
     */
    public void addColumnWithIds(String name, boolean intId, BiologicsTableMetaData.ColumnMetaData data) {
        addStringColumn(name, data, AnnotationTypes.CloneColumnDescriptions.column(name));
        if (includeIds) {
            BiologicsTableMetaData.ColumnMetaData idData = data.withDataType(BiologicsTableMetaData.DataType.ID);
            if (intId) {
                addIntegerColumn(name + ID_SUFFIX, idData, AnnotationTypes.CloneColumnDescriptions.id(name));
            } else {
                addStringColumn(name + ID_SUFFIX, idData, AnnotationTypes.CloneColumnDescriptions.id(name));
            }
        }
    }

    /**
     * The columns are added in a fixed order. For "VDJ Region" with IDs and nucleotides on, that
     * gives "VDJ Region", "VDJ Region ID", "VDJ Region Length" and "VDJ Region Nucleotides",
     * followed by any cluster columns. The nucleotide column needs both the nucleotides flag and
     * includeCluster.
     */
    public void addSequenceColumns(String name, boolean includeCluster, @Nullable ChainInfo chainInfo) {
        addColumnWithIds(name, true, ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.AminoAcid));
        addIntegerColumn(name + LENGTH_SUFFIX, ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.Length), AnnotationTypes.CloneColumnDescriptions.length(name));
        if (nucleotides && includeCluster) {
            addStringColumn(name + " Nucleotides", ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.Nucleotide), AnnotationTypes.CloneColumnDescriptions.nucleotides(name));
        }
        // Records the region as an exact column unless inexact clustering treats its name as an
        // inexact clustering column.
        if (!NextgenBiologicsInexactClusteringOperation.isInexactClusteringColumn(name)) {
            exactColumns.add(name);
        }
        addClusterAminoAcidColumns(name, chainInfo);
        addNucleotideIdColumns(name, chainInfo);
    }

    /**
     * For each simple cluster with its own column, a source equal to the region adds an amino-acid
     * cluster column, and a source equal to "<region> Nucleotides" adds a nucleotide one. Both
     * kinds get integer IDs when IDs are on.
     */
    public void addClusterAminoAcidColumns(String regionName, @Nullable ChainInfo chainInfo) {
        if (clusterRules != null) {
            for (NamedCluster simple : clusterRules.simpleClusters) {
                if (simple.hasOwnColumn()) {
                    if (simple.sourceName.equals(regionName)) {
                        addColumnWithIds(simple.getName(), true, ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.AminoAcid));
                    }
                    if (simple.sourceName.equals(regionName + " Nucleotides")) {
                        addColumnWithIds(simple.getName(), true, ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.Nucleotide));
                    }
                }
            }
        }
    }

    /**
     * Matches simple clusters by name prefix and " Nucleotides" suffix, whether or not they have
     * their own column. Only an integer "<name> ID" column is added.
     */
    public void addNucleotideIdColumns(String regionName, @Nullable ChainInfo chainInfo) {
        if (clusterRules != null) {
            for (NamedCluster simple : clusterRules.simpleClusters) {
                if (simple.getName().startsWith(regionName) && simple.getName().endsWith(" Nucleotides")) {
                    addIntegerColumn(simple.getName() + ID_SUFFIX, ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.ID), AnnotationTypes.CloneColumnDescriptions.column(simple.getName() + ID_SUFFIX));
                }
            }
        }
    }

    /**
     * A result named exactly "Score" becomes a double column. Every other result is a string
     * column, and only one named "error", in any case, gets a description; the rest get an empty
     * one.
     */
    public void addLiabilityColumns(NextgenBiologicsLiabilities liabilities, boolean includeCatalyticResidues, List<ChainInfo> chainInfos) {
        for (LiabilityResult result : liabilities.getLiabilityColumns(includeCatalyticResidues, chainInfos)) {
            if ("Score".equals(result.name)) {
                addDoubleColumn(result.name, result.metaData, AnnotationTypes.CloneColumnDescriptions.liabilityScore(operationType));
            } else {
                addStringColumn(result.name, result.metaData, "error".equalsIgnoreCase(result.name) ? AnnotationTypes.CloneColumnDescriptions.liabilityError(options.isGenericNonAntibodySequence()) : "");
            }
        }
    }

    /**
     * Sequence columns first, then germline columns, so the germline columns follow any cluster
     * columns.
     */
    public void addFullColumns(String name, boolean addNucleotides, @Nullable ChainInfo chainInfo) {
        addSequenceColumns(name, addNucleotides, chainInfo);
        addGermlineColumns(name, chainInfo);
    }

    /**
     * Does nothing unless germline differences are enabled. Each name is "<name> <column>" passed
     * through normalizeColumnName. Integer difference counts are added first, then HGVS string
     * columns.
     */
    private void addGermlineColumns(String name, @Nullable ChainInfo chainInfo) {
        if (options.isIncludeGermlineDifferences()) {
            for (String column : ColumnLabels.getGermlineDifferenceColumns(isCloneMode, databaseType, includeGermline, includeAll)) {
                column = name + " " + column;
                column = ColumnLabels.normalizeColumnName(column);
                addIntegerColumn(column, ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.GermlineNumberOfDifferences), AnnotationTypes.CloneColumnDescriptions.germlineDifferences(column));
            }
            for (String column : ColumnLabels.getHgvsColumns()) {
                column = name + " " + column;
                column = ColumnLabels.normalizeColumnName(column);
                addStringColumn(column, ChainInfo.metaDataFor(chainInfo, BiologicsTableMetaData.DataType.HGVS), AnnotationTypes.CloneColumnDescriptions.hgvs(options.isGenericNonAntibodySequence()));
            }
        }
    }

    /**
     * Negative indexes, such as -1, pass through unchanged. With indexMap {2, 0, 1}, index 0 maps
     * to 2. A non-negative index must be below indexMap.length.
     */
    public int mapIndex(int index) {
        if (index < 0) {
            return index;
        }
        if (indexMap != null) {
            return indexMap[index];
        }
        return index;
    }

    /**
     * Generic sequences map to the NGS, single-clone or plain generic analysis type. Other
     * sequences map to the matching antibody type. Any operation type other than NgsAnnotator or
     * SingleClone falls to the last case.
     */
    public BiologicsTableMetaData.AnalysisType getAnalysisType() {
        if (isGeneric) {
            if (operationType == NextgenBiologicsAnnotationOperationType.NgsAnnotator) {
                return BiologicsTableMetaData.AnalysisType.NgsGenericAnnotator;
            } else if (operationType == NextgenBiologicsAnnotationOperationType.SingleClone) {
                return BiologicsTableMetaData.AnalysisType.SingleCloneGenericAnnotator;
            }
            return BiologicsTableMetaData.AnalysisType.GenericAnnotator;
        }
        if (operationType == NextgenBiologicsAnnotationOperationType.NgsAnnotator) {
            return BiologicsTableMetaData.AnalysisType.NgsAnnotator;
        }
        if (operationType == NextgenBiologicsAnnotationOperationType.SingleClone) {
            return BiologicsTableMetaData.AnalysisType.SingleClone;
        }
        return BiologicsTableMetaData.AnalysisType.AntibodyAnnotator;
    }

    /**
     * Generic sequences always get one region, and the database decides which. Antibody sequences
     * get the VDJ and VJ regions only for the VDJ_OR_VJ statistics choice, and an empty list
     * otherwise.
     */
    public List<String> getDefaultRegions() {
        if (isGeneric) {
            if (hasDatabase) {
                return List.of("Template Region");
            } else {
                return List.of("Full Sequence");
            }
        }
        if (options.getProteinStatisticsRegion() == BiologicsProteinStatisticsRegion.VDJ_OR_VJ) {
            return List.of("VDJ Region", "VJ Region");
        }
        return Collections.emptyList();
    }


}
