/*
 * Holds the shared names for regions, genes, fields and report headers used in antibody and TCR
 * annotation. It also builds ordered name lists from them, two comparators that sort display names
 * by those lists, and helpers that add or remove chain prefixes. Fields initialise in textual
 * order. The base lists come first, then copies of them expanded through the heavy, light and
 * unchained labellers; the first static block then finishes orderedRegionNamesExpanded and builds
 * both comparators over the expanded lists. The second static block fills a two-way map between
 * region types such as V-REGION and their gene or region labels, which regionTypeToGene and
 * geneToRegionType read.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.collect.HashBiMap;
import com.text.comparison.StringComparator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("WeakerAccess")
public class BiologicsConstants {

    public static final String lightPrefix = "Light ";
    public static final String heavyPrefix = "Heavy ";
    public static final String heavyLightPrefix = "Heavy-Light ";

    public static final String vGene = "V Gene";
    public static final String dGene = "D Gene";
    public static final String jGene = "J Gene";
    public static final String cGene = "C Gene";
    /**
     * The order of this list is a sort rank. Gene types come last in orderedRegionNames and first
     * in geneAndRegionNames.
     */
    public static final List<String> geneTypes = Arrays.asList(vGene, dGene, jGene, cGene);

    public static final String vRegionType = "V-REGION";
    public static final String dRegionType = "D-REGION";
    public static final String jRegionType = "J-REGION";
    public static final String cRegionType = "C-REGION";

    public static final String vSegment = "v_segment";
    public static final String dSegment = "d_segment";
    public static final String jSegment = "j_segment";
    public static final String cSegment = "c_segment";

    public static final String domain = "Domain";
    public static final String chainSubtype = "Chain Subtype";
    public static final String heavyHcab = "Heavy (HCAb)";
    public static final String cRegionTruncation = "C-Region Truncation";
    public static final String fr4CGap = "FR4-C Gap";


    public static final String translation = "translation";
    public static final String expectedSequencingErrors = "Expected Sequencing Errors";

    public static final String leadingTruncation = "leadingTruncation";
    public static final String region = "Region";

    public static final String partialTranslation = "Partial Translation";
    public static final String ambiguousPartialTranslation = "Ambiguous Partial Translation";
    public static final String ambiguousTranslation = "Ambiguous Translation";
    public static final String splitFirstCodonTranslation = "Split First Codon Translation";
    public static final String hiddenCodonUsageKey = ".hidden_codonUsage";
    public static final String hiddenBiologicsChainKey = ".hidden_biologicsChain";
    public static final String startLocation = "Start Location";
    public static final String endLocation = "End Location";
    public static final String sourceCodonStart = "Source-codon_start";


    public static final  String hiddenTranslatableKey = ".hidden_translatable";
    public static final String style = "Style";

    public static final String scFvLinker = "scFv Linker";
    public static final String multiChainLinker = "Multi-Chain Linker";


    public static final String vdjRegionType = "VDJ-REGION";
    public static final String vjRegionType = "VJ-REGION";

    public static final String vdjcRegionType = "VDJC-REGION";
    public static final String vjcRegionType = "VJC-REGION";

    public static final String vdjRegion = "VDJ Region";
    public static final String vjRegion = "VJ Region";
    public static final String vdjcRegion = "VDJC Region";
    public static final String vjcRegion = "VJC Region";
    public static final String constantRegion = "Constant Region";

    public static final String multiChainLinkerName = "Multi-Chain Linker";
    public static final String scFvLinkerName = "scFv Linker";

    public static final String multiChainRegion = "Multi-Chain Region";
    public static final String scFvRegion = "scFv Region";
    public static final String matchSuffix = " Match";

    public static final String vdjcPlusVjcRegion = "VDJC + VJC Region";
    public static final String vdjPlusVjRegion = "VDJ + VJ Region";
    public static final String vdjcPlusVdjcRegion = "VDJC + VDJC Region";
    public static final String vdjPlusVdjRegion = "VDJ + VDJ Region";

    public static final String fab = "fAb";
    public static final String igg = "IgG";
    public static final String hcab = "HCAb";

    public static final String templateRegion = "Template Region";
    public static final String templateRegionLabel = "Template Region";
    public static final String templateMatches = "Template Matches";
    public static final String templateRegionName = "Template Region";
    public static final String heavyTemplateRegion = "Heavy Template Region";
    public static final String lightTemplateRegion = "Light Template Region";

    public static List<String> allRegionNames = List.of(
            multiChainRegion,
            scFvRegion,
            vdjRegion,
            vdjcRegion,
            vjRegion,
            vjcRegion,
            templateRegion
    );

    /**
     * Both comparators use this order, not frameCdrOrder, so CDR1 to CDR3 rank ahead of FR1 to
     * FR4.
     */
    public static final List<String> cdrFrNames = Arrays.asList("CDR1", "CDR2", "CDR3", "FR1", "FR2", "FR3", "FR4");
    public static final List<String> frameCdrOrder = Arrays.asList("FR1", "CDR1", "FR2", "CDR2", "FR3", "CDR3", "FR4");
    public static final List<String> frameCdrConstantOrder = Arrays.asList("FR1", "CDR1", "FR2", "CDR2", "FR3", "CDR3", "FR4", constantRegion);
    public static final List<String> heavyChainRegions = Arrays.asList(vdjRegion, vdjcRegion, heavyTemplateRegion);
    public static final List<String> lightChainRegions = Arrays.asList(vjRegion, vjcRegion, lightTemplateRegion);
    public static final List<String> linkerRegions = Arrays.asList(scFvLinker, scFvRegion, multiChainLinker, multiChainRegion);
    public static final List<String> templateOnlyRegions = List.of(templateRegion);
    /**
     * Gives 11 entries in rank order: heavy regions 0 to 2, light 3 to 5, linkers 6 to 9, then
     * "Template Region" at 10. Calling concatFourStreams before its declaration is fine because it
     * is a static method.
     */
    public static final List<String> allChainRegions = concatFourStreams(heavyChainRegions.stream(), lightChainRegions.stream(), linkerRegions.stream(), templateOnlyRegions.stream())
            .collect(Collectors.toList());
    public static final String fullSequenceLabel = "Full Sequence";
    public static final String fullSequenceAlias = fullSequenceLabel;
    public static final String fullSequenceKey = fullSequenceLabel;

    public static final String hiddenLiabilitySourceKey = ".hidden_LiabilitySource";

    public static final String annotatedClusteredSuffix = " Annotated & Clustered";
    public static final String yes = "Yes";

    public static final DocumentField aminoAcidField = DocumentField.createStringField("Amino Acid Fields", "", "aminoAcidFields", false, false);
    public static final DocumentField vjGeneSummaryField = DocumentField.createStringField("V & J Gene Summary",
            AnnotationTypes.cloneColumnDescriptions.getDescription(),
            "vjGeneSummary", true, false);

    public static final String lengthsHeader = "#Lengths";
    public static final String clusterDiversityHeader = "#Cluster Diversity";
    public static final String lengthHeaderPrefix = "#Length ";
    public static final String clustersHeader = "#Clusters";
    public static final String genesHeader = "#Genes";

    public static final String codonUsage = "Codon Usage";
    public static final String geneKey = "gene";
    public static final String geneTypeKey = "gene";

    public static final String chain = "Chain";
    public static final String chainName = "Chain Name";

    public static final String geneRegion = "GeneRegion";

    public static final String accession = "Accession";

    public static final String pseudo = "pseudo";
    public static final String orf = "orf";

    /**
     * Gives 22 ranks: CDR/FR names at 0 to 6, chain regions at 7 to 17 and gene types at 18 to 21.
     * For example "CDR3" is 2, "VDJ Region" is 7 and "V Gene" is 18.
     */
    private static final List<String> orderedRegionNames = concatThreeStreams(cdrFrNames.stream(), allChainRegions.stream(), geneTypes.stream()).collect(Collectors.toList());
    /**
     * Assigned in the static block below, after orderedRegionNames exists, and read by
     * regionNameComparator each time it runs.
     */
    private static final List<String> orderedRegionNamesExpanded;
    public static final Comparator<String> regionNameComparator;
    /**
     * Puts gene types first (0 to 3), then CDR/FR (4 to 10), then chain regions (11 to 21), so
     * gene columns rank ahead of region columns in geneRegionComparator.
     */
    private static final List<String> geneAndRegionNames = concatThreeStreams(geneTypes.stream(), cdrFrNames.stream(), allChainRegions.stream()).collect(Collectors.toList());
    /**
     * Holds four copies of the 22 names: plain, heavy, light and unchained. The labellers run here
     * during class initialisation, using only constant strings and BiologicsChain. Names that
     * applyChain leaves unchanged, such as "VDJ Region" or "scFv Linker", occur more than once,
     * and indexOf finds the plain copy first.
     */
    private static final List<String> geneAndRegionNamesExpanded = concatFourStreams(geneAndRegionNames.stream(),
                                                                                     geneAndRegionNames.stream().map(BiologicsConstants::heavyLabel),
                                                                                     geneAndRegionNames.stream().map(BiologicsConstants::lightLabel),
                                                                                     geneAndRegionNames.stream().map(BiologicsConstants::unchainedLabel)).collect(Collectors.toList());

    /**
     * Streams are concatenated lazily and each input stream can be consumed only once, so every
     * caller passes fresh streams.
     */
    private static <T> Stream<T> concatFourStreams(Stream<T> stream1, Stream<T> stream2, Stream<T> stream3, Stream<T> stream4) {
        return Stream.concat(concatThreeStreams(stream1, stream2, stream3), stream4);
    }
    public static final Comparator<String> geneRegionComparator;
    public static final Set<String> registeredNames = new HashSet<>();
    public static final Set<String> registeredLabels = new HashSet<>();

    static {
        // Builds the same four-part expansion as geneAndRegionNamesExpanded, over the 22
        // orderedRegionNames, giving 88 entries.
        orderedRegionNamesExpanded = concatFourStreams(orderedRegionNames.stream(),
                                                                                     orderedRegionNames.stream().map(BiologicsConstants::heavyLabel),
                                                                                     orderedRegionNames.stream().map(BiologicsConstants::lightLabel),
                                                                                     orderedRegionNames.stream().map(BiologicsConstants::unchainedLabel)).collect(Collectors.toList());
        // Ranks each name by the text before its first '#' in orderedRegionNamesExpanded. Listed
        // names come before unlisted ones, and two unlisted names compare ignoring case. For
        // example, "CDR3#Lengths" against "FR1" gives ranks 2 and 3, so the result is -1 and CDR3
        // sorts first.
        regionNameComparator = (name1, name2) -> {
            String region1 = stripHeaderSuffix(name1);
            String region2 = stripHeaderSuffix(name2);
            int idx1 = orderedRegionNamesExpanded.indexOf(region1);
            int idx2 = orderedRegionNamesExpanded.indexOf(region2);
            int result;
            if (idx1 < 0 && idx2 < 0) {
                result = region1.compareToIgnoreCase(region2);
            } else if (idx1 < 0) {
                result = +1;
            } else if (idx2 < 0) {
                result = -1;
            } else {
                result = idx1 - idx2;
            }
            // A zero result comes from the same stripped region, or from unlisted names equal
            // ignoring case. For example, "CDR3#Lengths" against "CDR3#Length 12" falls through to
            // the header rules, which put #Lengths first.
            if(result == 0) {
                result = compareWithHeaderRules(name1, name2);
            }
            return result;
        };
        // Ranks by the leading token that geneTypeOf extracts. Unlike regionNameComparator,
        // unlisted names sort first, and equal ranks fall back to the full names ignoring case.
        // For example, "J Gene Name" against "V Gene Name" gives ranks 2 and 0, so the result is
        // positive and V sorts first.
        geneRegionComparator = (name1, name2) -> {
            String primaryRegion1 = geneTypeOf(name1);
            String primaryRegion2 = geneTypeOf(name2);
            int idx1 = geneAndRegionNamesExpanded.indexOf(primaryRegion1);
            int idx2 = geneAndRegionNamesExpanded.indexOf(primaryRegion2);
            // If both are not in the list defer to names comparison
            if (idx1 < 0 && idx2 < 0) {
                return name1.compareToIgnoreCase(name2);
            }
            // Listed gene/region types sort after unlisted names
            if (idx1 < 0) {
                return -1;
            } else if (idx2 < 0) {
                return +1;
            } else {
                int diff = idx1 - idx2;
                // If both are of the same gene/region type defer to names comparison
                if (diff == 0) {
                    return name1.compareToIgnoreCase(name2);
                }
                // Different gene/region types so use diff
                return diff;
            }
        };
    }

    public static final String vjGene = "VJ Gene";


    public static final String nucleotidesSuffix = " Nucleotides";
    public static final String identityPercentSuffix = " Identity %";
    public static final String coveragePercentSuffix = " Coverage %";
    public static final String matchesPercentSuffix = " Matches %";

    public static final String sequenceLength = "Sequence Length";

    public static final String annotatedSuffix = " Annotated";

    public static final String nameSuffix = " Name";
    public static final String translationSuffix = " Translation";
    public static final String mismatchesSuffix = " Mismatches";

    public static final String coverageSuffix = " Coverage %";
    public static final String identitySuffix = " Identity %";
    public static final String matchesSuffix = " Matches %";

    public static final String sourcePrefix = "Source-";
    public static final String sourceMatches = "Source-Matches";
    public static final String sourceCoverage = "Source-Coverage";
    public static final String sourceIdentity = "Source-Identity";
    public static final String sourceMismatches = "Source-Mismatches";

    public static final String leadingTrim = "leadingTrim";
    public static final String trailingTrim = "trailingTrim";

    public static final String originalPrefix = "Original-";

    public static final String chainKey = "Chain";

    public static final String sourceRegionType = "sourceRegionType";

    public static final String databaseCh1Translation = "Database CH1 Translation";
    public static final String databaseFullTranslation = "Database Full Translation";

    public static final String databaseFullTranslationSource = "Database Full Translation Source";

    public static final DocumentField reportSummaryField = DocumentField.createStringField("Report Summary", "", "reportSummary", true, false);
    public static final String reportNumberPrefix = "Report#";
    public static final int reportWidth = 150;

    public static final String newline = "\n";
    public static final String comma = ",";
    public static final String colon = ":";

    /**
     * Produces the first label, then ": ", then the remaining labels joined by
     * StringUtilities.join with ", ". It builds the combined column labels below.
     */
    private static String joinWithLabels(String label, String... labels) {
        return label + ": " + StringUtilities.join(", ", Arrays.asList(labels));
    }

    public static final String lightVjGeneLabel  = joinWithLabels("Light VJ Gene",  "Light V Gene",  "Light J Gene");
    public static final String heavyVjGeneLabel  = joinWithLabels("Heavy VJ Gene",  "Heavy V Gene",  "Heavy J Gene");
    public static final String heavyLightVGeneLabel  = joinWithLabels("Heavy-Light V Gene",  "Heavy V Gene",  "Light V Gene");
    public static final String heavyLightJGeneLabel  = joinWithLabels("Heavy-Light J Gene",  "Heavy J Gene",  "Light J Gene");
    public static final String heavyLightCdr3Label  = joinWithLabels("Heavy-Light CDR3",  "Heavy CDR3",  "Light CDR3");

    /**
     * Maps true to the Light chain, false to Heavy and null to no chain; with no chain, applyChain
     * adds "Heavy-Light ". "Full Sequence" in any case comes back unchanged. For example, "CDR3"
     * with null becomes "Heavy-Light CDR3".
     */
    public static String applyChainFlag(String regionName, Boolean isLight) {
        if(regionName.equalsIgnoreCase(fullSequenceLabel)) {
            return regionName;
        }
        return applyChain(regionName, isLight != null ? isLight ? BiologicsChain.Light : BiologicsChain.Heavy : null);
    }

    /**
     * For any name other than "Full Sequence", chainInfo must be non-null, because both its prefix
     * and its chain are read. The prefix goes in front of whatever applyChain returns.
     */
    public static String applyChainSelection(String regionName, ChainInfo chainInfo) {
        if(regionName.equalsIgnoreCase(fullSequenceLabel)) {
            return regionName;
        }
        return chainInfo.getPrefix() + applyChain(regionName, chainInfo.chain);
    }

    /**
     * These case-insensitive checks return "scFv Linker", "Full Sequence" and the six
     * chain-specific region names untouched, whatever the chain. "Multi-Chain Linker" is not among
     * them and does get a prefix.
     */
    private static String applyChain(String regionName, BiologicsChain selectedChain) {
        if(regionName.equalsIgnoreCase(scFvLinker)) {
            return regionName;
        }
        if(regionName.equalsIgnoreCase(fullSequenceLabel)) {
            return regionName;
        }
        if(regionName.equalsIgnoreCase(vdjRegion) || regionName.equalsIgnoreCase(vjRegion) || regionName.equalsIgnoreCase(vdjcRegion) || regionName.equalsIgnoreCase(vjcRegion) || regionName.equalsIgnoreCase(heavyTemplateRegion) || regionName.equalsIgnoreCase(lightTemplateRegion)) {
            // Chain-specific region names are left unchanged
            return regionName;
        }
        String prefix;
        // With no chain, a name that already starts with "Heavy " or "Light " is rejected with
        // IllegalStateException. "Heavy-Light X" passes that check because "Heavy" is followed by
        // '-' rather than a space, and it keeps its prefix without getting a second one.
        if(selectedChain == null) {
            // No Chain selected.
            if(regionName.startsWith(heavyPrefix) || regionName.startsWith(lightPrefix)) {
                throw new IllegalStateException();
            }
            prefix = !regionName.startsWith(heavyLightPrefix) ? heavyLightPrefix : "";
        } else if(selectedChain == BiologicsChain.Unknown) {
            // We do not need to apply a prefix in this case
            return regionName;
        } else {
            // Drops the prefix when the name already carries it, so applying the same chain twice
            // does not double the prefix.
            prefix = selectedChain.getNiceName() + " ";
            if(regionName.startsWith(prefix)) {
                prefix = "";
            }
        }
        return prefix + regionName;
    }

    private static Map<String, String> regionAbbreviationsInverse;
    /**
     * Guava's HashBiMap put throws IllegalArgumentException when a value is already bound to
     * another key, so every gene or region label here must be distinct.
     */
    private static HashBiMap<String, String> regionAbbreviations = HashBiMap.create();
    static {
        regionAbbreviations.put(dRegionType, BiologicsConstants.dGene);
        regionAbbreviations.put(BiologicsConstants.vRegionType, BiologicsConstants.vGene);
        regionAbbreviations.put(jRegionType, jGene);
        regionAbbreviations.put(cRegionType, cGene);
        regionAbbreviations.put(vdjRegionType, vdjRegion);
        regionAbbreviations.put(vjRegionType, vjRegion);
        regionAbbreviations.put(vdjcRegionType, vdjcRegion);
        regionAbbreviations.put(vjcRegionType, vjcRegion);

        // inverse() returns a live view of the same map, so both lookups always agree.
        regionAbbreviationsInverse = regionAbbreviations.inverse();
    }

    /**
     * For example, "V-REGION" gives "V Gene". A type with no entry, such as "CDR3", comes back as
     * given.
     */
    public static String regionTypeToGene(String type) {
        String result = regionAbbreviations.get(type);
        if(result != null) return result;
        return type;
    }
    /**
     * For example, "VJ Region" gives "VJ-REGION". Labels with no entry come back as given.
     */
    public static String geneToRegionType(String gene) {
        String result = regionAbbreviationsInverse.get(gene);
        if(result != null) return result;
        return gene;
    }

    /**
     * Removes at most one leading "Heavy " or "Light ", matching case. "Heavy-Light CDR3" stays
     * unchanged because its first word is followed by '-'.
     */
    public static String stripChainPrefix(String region) {
        if(region.startsWith(heavyPrefix)) return region.substring(heavyPrefix.length());
        if(region.startsWith(lightPrefix)) return region.substring(lightPrefix.length());
        return region;
    }

    private static <T> Stream<T> concatThreeStreams(Stream<T> stream1, Stream<T> stream2, Stream<T> stream3) {
        return Stream.concat(Stream.concat(stream1, stream2), stream3);
    }

    private static String heavyLabel(String key) {
        return BiologicsConstants.applyChainFlag(key, false);
    }
    private static String lightLabel(String key) {
        return BiologicsConstants.applyChainFlag(key, true);
    }
    /**
     * Skips applyChainFlag's Full Sequence check, but applyChain repeats it, so the result is the
     * same for that name.
     */
    private static String unchainedLabel(String key) {
        return BiologicsConstants.applyChain(key, null);
    }

    /**
     * Returns the name cut at the first space after a known start position, giving the gene or
     * region type that the name begins with.
     */
    private static String geneTypeOf(String region) {
        // Starting at 2 skips the space after a one-letter gene name. For "V Gene Name", the first
        // space at or after 2 is at 6, which gives "V Gene". A name of two characters or fewer
        // searches from 0.
        int idx = region.length() > 2 ? 2 : 0;
        // For multi-word region names, the search starts just past the name. For example, "VDJ
        // Region Translation" finds the space at 10 and gives "VDJ Region".
        if(region.startsWith(vdjRegion)) {
            idx = vdjRegion.length();
        }
        if(region.startsWith(vjRegionType)) {
            idx = vjRegionType.length();
        }
        if(region.startsWith(vdjcRegion)) {
            idx = vdjcRegion.length();
        }
        if(region.startsWith(vjcRegionType)) {
            idx = vjcRegionType.length();
        }
        // When there is no space, indexOf returns -1 and the whole name is returned. For example,
        // "CDR3 Identity %" cuts at 4 and gives "CDR3".
        idx = region.indexOf(' ', idx);
        if(idx > 0) {
            return region.substring(0, idx);
        }
        return region;
    }

    /**
     * "#Lengths" does not contain "#Length " because its next character is 's', so the first two
     * checks fire only for a #Lengths name against a "#Length n" name. Similarly, "#Clusters"
     * sorts before "#Cluster Diversity". All other pairs go to StringComparator.
     */
    private static int compareWithHeaderRules(String region1, String region2) {
        // Names containing the special # headers are ordered first, then the general comparison applies
        if(region1.contains(lengthsHeader) && region2.contains(lengthHeaderPrefix)) {
            return -1;
        }
        if(region2.contains(lengthsHeader) && region1.contains(lengthHeaderPrefix)) {
            return +1;
        }
        if(region1.contains(clusterDiversityHeader) && region2.contains(clustersHeader)) {
            return +1;
        }
        if(region2.contains(clusterDiversityHeader) && region1.contains(clustersHeader)) {
            return -1;
        }
        return StringComparator.compare(region1, region2);
    }

    /**
     * Keeps everything before the first '#', including any trailing space. For example,
     * "CDR3#Lengths" gives "CDR3", and a name with no '#' is returned whole.
     */
    private static String stripHeaderSuffix(String region) {
        int hash = region.indexOf('#');
        if(hash >= 0) {
            region = region.substring(0, hash);
        }
        return region;
    }
}
