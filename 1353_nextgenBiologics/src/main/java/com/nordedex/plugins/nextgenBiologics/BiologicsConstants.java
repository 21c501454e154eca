/*
 * Holds the shared keys, labels, region names and document fields for biologics annotation and
 * reporting, and builds two string comparators from them. Base lists of framework/CDR, region and
 * gene names are concatenated, then repeated with heavy, light and heavy-light prefixes to form
 * ranking lists; segmentOrder and geneOrder rank strings by their index in those lists.
 * qualifyWithOptionalChain and qualifyWithChainSpec both pass through applyChainPrefix, which adds
 * a chain prefix but leaves the full sequence, the scFv linker and chain-specific compound region
 * names unchanged. A bidirectional map converts between region keys and display names in either
 * direction. Static initialization order matters, because later lists and the comparators are
 * built from fields declared above them.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.collect.HashBiMap;
import com.textsort.order.StringOrdering;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BiologicsConstants {
    /**
     * The trailing space lets a prefix be joined straight onto a name, giving for example "Heavy V
     * Gene"; it also matches the getNiceName() + " " prefix that applyChainPrefix builds for the
     * Heavy and Light chains.
     */
    public final static String lightPrefix = "Light ";
    public final static String heavyPrefix = "Heavy ";
    /**
     * Because "Heavy-Light " does not start with "Heavy " (a hyphen follows "Heavy", not a space),
     * the startsWith checks on heavyPrefix never match heavy-light names.
     */
    public final static String heavyLightPrefix = "Heavy-Light ";

    //note that these are actually the keys not the names.
    public final static String vGene = "V Gene";
    public final static String dGene = "D Gene";
    public final static String jGene = "J Gene";
    public final static String cGene = "C Gene";

    /**
     * The order V, D, J, C sets the order of gene columns in both segmentOrder and geneOrder.
     */
    public static final List<String> geneTypes = Arrays.asList(vGene, dGene, jGene, cGene);

    public final static String vRegionKey = "V-REGION";
    public final static String dRegionKey = "D-REGION";
    public final static String jRegionKey = "J-REGION";
    public final static String cRegionKey = "C-REGION";

    public final static String vSegment = "v_segment";
    public final static String dSegment = "d_segment";
    public final static String jSegment = "j_segment";
    public final static String cSegment = "c_segment";

    public final static String domain = "Domain";
    public final static String chainSubtype = "Chain Subtype";


    public final static String heavyHcab = "Heavy (HCAb)";

    public final static String cRegionTruncation = "C-Region Truncation";
    public final static String fr4CGap = "FR4-C Gap";

    public final static String translation = "translation";

    public final static String expectedSequencingErrors = "Expected Sequencing Errors";

    //truncation at the 5' end
    public final static String leadingTruncation = "leadingTruncation";
    public final static String region = "Region";
    public final static String partialTranslation = "Partial Translation";
    public final static String ambiguousPartialTranslation = "Ambiguous Partial Translation";
    public final static String ambiguousTranslation = "Ambiguous Translation";
    public final static String splitFirstCodonTranslation = "Split First Codon Translation";
    public final static String hiddenCodonUsage = ".hidden_codonUsage";
    public final static String hiddenBiologicsChain = ".hidden_biologicsChain";

    public final static String startLocation = "Start Location";
    public final static String endLocation = "End Location";
    public final static String sourceCodonStart = "Source-codon_start";

    public final static String hiddenTranslatable = ".hidden_translatable";

    //region style qualifier key
    public final static String style = "Style";

    public static final String scFvLinker = "scFv Linker";
    public static final String multiChainLinker = "Multi-Chain Linker";
    public static final String vdjRegionKey = "VDJ-REGION";
    public static final String vjRegionKey = "VJ-REGION";
    public static final String vdjcRegionKey = "VDJC-REGION";
    public static final String vjcRegionKey = "VJC-REGION";

    public static final String vdjRegion = "VDJ Region";
    public static final String vjRegion = "VJ Region";
    public static final String vdjcRegion = "VDJC Region";
    public static final String vjcRegion = "VJC Region";
    public static final String constantRegion = "Constant Region";
    public static final String multiChainLinkerType = "Multi-Chain Linker";//used for style
    public static final String scFvLinkerType = "scFv Linker";//used for style
    public static final String multiChainRegion = "Multi-Chain Region";
    public static final String scFvRegion = "scFv Region";
    public static final String matchSuffix = " Match";

    public final static String vdjcPlusVjcRegion = "VDJC + VJC Region";
    public final static String vdjPlusVjRegion = "VDJ + VJ Region";
    public final static String vdjcPlusVdjcRegion = "VDJC + VDJC Region";
    public final static String vdjPlusVdjRegion = "VDJ + VDJ Region";

    public final static String fab = "fAb";

    public final static String igg = "IgG";

    public final static String hcab = "HCAb";

    public final static String templateRegion = "Template Region";
    public final static String templateRegionSource = "Template Region";
    public final static String templateMatches = "Template Matches";
    public final static String templateRegionKey = "Template Region";
    /**
     * Evaluates to "Heavy Template Region". applyChainPrefix returns this name and its light
     * counterpart unchanged, so they are never prefixed a second time.
     */
    public final static String heavyTemplateRegion = heavyPrefix + templateRegion;
    public final static String lightTemplateRegion = lightPrefix + templateRegion;

    public static List<String> compoundRegions = List.of("Multi-Chain Region", "scFv Region", "VDJ Region", "VDJC Region", "VJ Region", "VJC Region", "Template Region");

    /**
     * Grouped by type, CDRs before FRs. This list feeds the sort order, whereas frameworkCdrOrder
     * gives the order along the sequence.
     */
    public static final List<String> cdrFrameworkRegions = Arrays.asList("CDR1", "CDR2", "CDR3", "FR1", "FR2", "FR3", "FR4");
    public static final List<String> frameworkCdrOrder = Arrays.asList("FR1", "CDR1", "FR2", "CDR2", "FR3", "CDR3", "FR4");
    public static final List<String> frameworkCdrOrderWithConstant = Arrays.asList("FR1", "CDR1", "FR2", "CDR2", "FR3", "CDR3", "FR4", "Constant Region");

    public static final List<String> heavyRegions = Arrays.asList(vdjRegion, vdjcRegion, heavyTemplateRegion);
    public static final List<String> lightRegions = Arrays.asList(vjRegion, vjcRegion, lightTemplateRegion);
    public final static List<String> linkerRegions = Arrays.asList(scFvLinker, scFvRegion, multiChainLinker, multiChainRegion);
    public final static List<String> templateRegions = List.of(templateRegion);

    /**
     * Heavy, light and linker region names come first and the plain "Template Region" comes last,
     * so the list holds 3 + 3 + 4 + 1 = 11 names.
     */
    public final static List<String> allRegionNames = concatFour(heavyRegions.stream(), lightRegions.stream(), linkerRegions.stream(), BiologicsConstants.templateRegions.stream()).collect(Collectors.toList());

    public final static String fullSequence = "Full Sequence";

    public final static String fullSequenceLabel = "Full Sequence";
    public final static String fullSequenceName = "Full Sequence";

    public final static String hiddenLiabilitySource = ".hidden_LiabilitySource";
    public final static String annotatedAndClusteredSuffix = " Annotated & Clustered";
    public static final String yes = "Yes";

    public final static DocumentField aminoAcidField =
            DocumentField.createStringField("Amino Acid Fields", "", "aminoAcidFields", false, false);

    public static final DocumentField vjGeneSummaryField = DocumentField.createStringField("V & J Gene Summary", "Closest V and J genes with percentages as products of coverage and identity", "vjGeneSummary", true, false);

    public static final String lengthsHeading = "#Lengths";
    public static final String clusterDiversityHeading = "#Cluster Diversity";
    public static final String lengthPrefixHeading = "#Length ";
    public static final String clustersHeading = "#Clusters";

    public static final String genesHeading = "#Genes";
    public static final String codonUsage = "Codon Usage";

    public static final String geneKey = "gene";
    public static final String geneLabel = "gene";
    public static final String chain = "Chain";
    public static final String chainName = "Chain Name";
    public static final String geneRegion = "GeneRegion";
    public static final String accession = "Accession";

    public static final String pseudo = "pseudo";
    public static final String orf = "orf";

    //order must be consistent with other lists in this file
    private static final List<String> baseSortNames = concatThree(cdrFrameworkRegions.stream(),
            allRegionNames.stream(), geneTypes.stream()).collect(Collectors.toList());

    /**
     * Holds four blocks of 22: unprefixed names, then Heavy, Light and Heavy-Light. For example,
     * "CDR1" is at 0, "Heavy CDR1" at 22, "Light CDR1" at 44 and "Heavy-Light CDR1" at 66. Names
     * that the prefixers return unchanged, such as "VDJ Region", appear more than once; indexOf
     * finds the first occurrence, so the unprefixed block decides their rank.
     */
    private static final List<String> sortOrderNames = concatFour(baseSortNames.stream(),
            baseSortNames.stream().map(BiologicsConstants::toHeavyName),
            baseSortNames.stream().map(BiologicsConstants::toLightName),
            baseSortNames.stream().map(BiologicsConstants::toHeavyLightName)).collect(Collectors.toList());

    /**
     * Orders names by their position in sortOrderNames, after removing any '#' suffix. Names not
     * in the list sort after all listed names and are compared with each other case-insensitively.
     * When two names tie, compareLengthAware decides using the full names.
     */
    public static final Comparator<String> segmentOrder = (name1, name2) -> {
        //remove the hash suffix from the segment names so they will sort correctly
        String stripped1 = stripHashSuffix(name1);
        String stripped2 = stripHashSuffix(name2);
        int first = sortOrderNames.indexOf(stripped1);
        int second = sortOrderNames.indexOf(stripped2);
        int result;
        if (first < 0 && second < 0) {
            result = stripped1.compareToIgnoreCase(stripped2);
        } else if (first < 0) {
            result = 1;
        } else if (second < 0) {
            result = -1;
        } else {
            result = first - second;
        }

        // A tie occurs when the stripped names share an index or match case-insensitively. For
        // example, "CDR3#Lengths" and "CDR3#Length 12" both strip to "CDR3" and tie here, and
        // compareLengthAware then puts "#Lengths" first.
        if (result == 0) {
            //equal without the suffix, so compare the full names including the suffix
            result = compareLengthAware(name1, name2);
        }
        return result;
    };

    /**
     * Same 22 names as baseSortNames, but with gene types moved to the front, so gene columns rank
     * before regions in geneOrder.
     */
    private static final List<String> baseGeneSortNames = concatThree(geneTypes.stream(),
            cdrFrameworkRegions.stream(),
            allRegionNames.stream()).collect(Collectors.toList());

    private static final List<String> regionGeneNames = concatFour(baseGeneSortNames.stream(),
            baseGeneSortNames.stream().map(BiologicsConstants::toHeavyName),
            baseGeneSortNames.stream().map(BiologicsConstants::toLightName),
            baseGeneSortNames.stream().map(BiologicsConstants::toHeavyLightName)).collect(Collectors.toList());

    /**
     * Ranks strings by the index of their extracted leading name in regionGeneNames. Equal indexes
     * fall back to a case-insensitive comparison of the whole strings. A string whose name is in
     * the list sorts after one whose name is not, and two unlisted strings compare
     * case-insensitively.
     */
    public static final Comparator<String> geneOrder = (s1, s2) -> {
        int i1 = regionGeneNames.indexOf(extractGeneName(s1));
        int i2 = regionGeneNames.indexOf(extractGeneName(s2));

        if (i1 >= 0 && i2 >= 0) {
            int i3 = i1 - i2;
            if (i3 != 0) {
                return i3;
            } else {
                return (s1.compareToIgnoreCase(s2));
            }

        } else if (i1 >= 0) {
            return 1;
        } else if (i2 >= 0) {
            return -1;
        } else {
            return (s1.compareToIgnoreCase(s2));
        }
    };

    public static final Set<String> registeredNames = new HashSet<>();
    public static final Set<String> registeredAliases = new HashSet<>();

    public final static String vjGene = "VJ Gene";

    public final static String nucleotidesSuffix = " Nucleotides";
    public final static String identityPercentSuffix = " Identity %";
    public final static String coveragePercentSuffix = " Coverage %";
    public final static String matchesPercentSuffix = " Matches %";

    public final static String sequenceLength = "Sequence Length";

    public final static String annotatedSuffix = " Annotated";

    public static final String nameSuffix = " Name";
    public static final String translationSuffix = " Translation";
    public static final String mismatchesSuffix = " Mismatches";
    public static final String coveragePercentLabel = " Coverage %";
    public static final String identityPercentLabel = " Identity %";
    public static final String matchesPercentLabel = " Matches %";

    public static final String sourcePrefix = "Source-";
    public static final String sourceMatches = sourcePrefix + "Matches";
    public static final String sourceCoverage = sourcePrefix + "Coverage";
    public static final String sourceIdentity = sourcePrefix + "Identity";
    public static final String sourceMismatches = sourcePrefix + "Mismatches";

    public static final String leadingTrim = "leadingTrim";
    public static final String trailingTrim = "trailingTrim";
    public static final String originalPrefix = "Original-";
    public static final String chainLabel = "Chain";

    public static final String sourceRegionType = "sourceRegionType";

    public static final String databaseCh1Translation = "Database CH1 Translation";
    public static final String databaseFullTranslation = "Database Full Translation";
    public static final String databaseFullTranslationSource = "Database Full Translation Source";


    public final static DocumentField reportSummaryField = DocumentField.createStringField("Report Summary", "", "reportSummary", true, false);

    public final static String reportNumberPrefix = "Report#";

    public static final int reportWidth = 150;//the width of the report as printed in html

    public static final String newline = "\n";

    public static final String comma = ",";
    public static final String colon = ":";


    /**
     * Evaluates to "Light VJ Gene: Light V Gene, Light J Gene". The same pattern is used for the
     * four lines below.
     */
    public final static String lightVjGeneSummary = labelWithValues("Light VJ Gene", "Light V Gene", "Light J Gene");
    public final static String heavyVjGeneSummary = labelWithValues("Heavy VJ Gene", "Heavy V Gene", "Heavy J Gene");
    public final static String heavyLightVGeneSummary = labelWithValues("Heavy-Light V Gene", "Heavy V Gene", "Light V Gene");
    public final static String heavyLightJGeneSummary = labelWithValues("Heavy-Light J Gene", "Heavy J Gene", "Light J Gene");
    public final static String heavyLightCdr3Summary = labelWithValues("Heavy-Light CDR3", "Heavy CDR3", "Light CDR3");

    private static String labelWithValues(String label, String... values) {
        return label + ": " + StringUtilities.join(", ", Arrays.asList(values));
    }

    private static String toHeavyName(String name) {
        return qualifyWithOptionalChain(name, false);
    }

    private static String toLightName(String name) {
        return qualifyWithOptionalChain(name, true);
    }

    private static String toHeavyLightName(String colName) {
        return applyChainPrefix(colName, null);
    }

    /**
     *
     * @param name the name to qualify
     * @param light if false then heavy, if true then light, if null then both
     */
    public static String qualifyWithOptionalChain(String name, Boolean light) {
        // The full sequence is chain-neutral, so it is returned before any chain is chosen.
        // Otherwise true maps to Light, false to Heavy and null to the heavy-light prefix.
        if (name.equalsIgnoreCase(fullSequence)) {
            return name;
        }
        BiologicsChain biologicsChain = light != null?(light?BiologicsChain.Light:BiologicsChain.Heavy):null;
        return applyChainPrefix(name, biologicsChain);
    }

    public static String qualifyWithChainSpec(String name, ChainKey chainKey){
        if (name.equalsIgnoreCase(fullSequence)) {
            return name;
        }
        // The ChainKey label prefix is placed in front of the chain-prefixed name. The full
        // sequence check above returns the name without either prefix.
        return chainKey.getLabelPrefix()+ applyChainPrefix(name, chainKey.chain);
    }

    /**
     *
     * @param name the input name to qualify
     * @param biologicsChain null for heavy-light
     */
    private static String applyChainPrefix(String name, BiologicsChain biologicsChain) {
        // The checks run in order: the scFv linker, the full sequence, and then the chain-specific
        // compound regions are all returned unchanged before any prefix logic. Only the scFv
        // linker is exempt here, so the multi-chain linker does get a prefix.
        if (name.equalsIgnoreCase(scFvLinker)) {
            return name;
        }
        if (name.equalsIgnoreCase(fullSequence)) {
            return name;
        }
        if (name.equalsIgnoreCase(vdjRegion) || name.equalsIgnoreCase(vjRegion) || name.equalsIgnoreCase(vdjcRegion) || name.equalsIgnoreCase(vjcRegion)
                || name.equalsIgnoreCase(heavyTemplateRegion) || name.equalsIgnoreCase(lightTemplateRegion)) {
            return name;
        } else if (biologicsChain == null) {
            // A name that already carries a single-chain prefix cannot become heavy-light, so it
            // fails with IllegalStateException. A name that already starts with "Heavy-Light " is
            // left as it is, so calling this again has no further effect.
            if (name.startsWith(heavyPrefix) || name.startsWith(lightPrefix)) {
                throw new IllegalStateException();
            }
            if (!name.startsWith(heavyLightPrefix)) {
                name = heavyLightPrefix + name;
            }
            return name;

        } else {
            // Unknown adds no prefix. Every other chain uses its nice name, so Beta turns "CDR3"
            // into "Beta CDR3", and Heavy builds the same text as heavyPrefix.
            if (biologicsChain == BiologicsChain.Unknown) {
                return name;
            }
            String prefix = biologicsChain.getNiceName() + " ";
            if (!name.startsWith(prefix)) {
                name = prefix + name;
            }
            return name;
        }
    }



    private static <T> Stream<T> concatThree(Stream<T> stream1, Stream<T> stream2, Stream<T> stream3) {
        return Stream.concat(Stream.concat(stream1, stream2), stream3);
    }

    private static <T> Stream<T> concatFour(Stream<T> stream1, Stream<T> stream2, Stream<T> stream3, Stream<T> stream4) {
        return Stream.concat(concatThree(stream1, stream2, stream3), stream4);
    }

    /**
     * Returns the text before the first space found at or after a start index. The search starts
     * at index 2 so that the space inside a short label is skipped: in "V Gene IGHV1-2" the space
     * at index 1 is passed over and "V Gene" is returned. For strings beginning with "VDJ Region",
     * "VJ-REGION", "VDJC Region" or "VJC-REGION", the search starts after that prefix, so "VDJ
     * Region foo" gives "VDJ Region". If no later space is found, the whole string is returned.
     */
    private static String extractGeneName(String s) {
        int start = 0;
        if (s.length() > 2) {
            start = 2;
        }
        if (s.startsWith(vdjRegion)) {
            start = vdjRegion.length();
        }
        if (s.startsWith(vjRegionKey)) {
            start = vjRegionKey.length();
        }
        if (s.startsWith(vdjcRegion)) {
            start = vdjcRegion.length();
        }
        if (s.startsWith(vjcRegionKey)) {
            start = vjcRegionKey.length();
        }
        int i = s.indexOf(' ', start);
        if (i > 0) {
            return s.substring(0, i);
        }
        return s;
    }

    /**
     * special compare that puts #Lengths entries before #Length entries and #Cluster Diversity entries after #Clusters entries
     */
    private static int compareLengthAware(String name1, String name2) {
        // This tie-breaker runs only on names that already rank equally. A "#Lengths" entry goes
        // before a "#Length " entry, and a "#Cluster Diversity" entry goes after a "#Clusters"
        // entry. "#Lengths" never contains "#Length " because an 's' follows where the space would
        // be. All other pairs defer to StringOrdering.compare.
        if ((name1.contains(lengthsHeading) && name2.contains(lengthPrefixHeading))) {
            return -1;
        } else if (name2.contains(lengthsHeading) && name1.contains(lengthPrefixHeading)) {
            return 1;
        } //for diversity
        else if (name1.contains(clusterDiversityHeading) && name2.contains(clustersHeading)) {
            return 1;
        } else if (name2.contains(clusterDiversityHeading) && name1.contains(clustersHeading)) {
            return -1;
        }
        return StringOrdering.compare(name1, name2);
    }

    /**
     * return the name without a suffix starting with a #
     */
    private static String stripHashSuffix(String name1) {
        // Cuts at the first '#', so "CDR3#Lengths" becomes "CDR3". A leading '#' leaves an empty
        // string, which matches nothing in sortOrderNames.
        int i = name1.indexOf('#');
        if (i >= 0) {
            name1 = name1.substring(0, i);
        }
        return name1;
    }

    /**
     * Guava's HashBiMap requires unique values and rejects a put whose value is already mapped, so
     * every display name here must be distinct. inverse is a live view of the same map, so it
     * already holds every entry the static block adds.
     */
    private static HashBiMap<String, String> regionNameMap = HashBiMap.create();

    private static Map<String, String> inverse = regionNameMap.inverse();

    static {
        regionNameMap.put(dRegionKey, dGene);
        regionNameMap.put(vRegionKey, vGene);
        regionNameMap.put(jRegionKey, jGene);
        regionNameMap.put(cRegionKey, cGene);
        regionNameMap.put(vdjRegionKey, vdjRegion);
        regionNameMap.put(vjRegionKey, vjRegion);
        regionNameMap.put(vdjcRegionKey, vdjcRegion);
        regionNameMap.put(vjcRegionKey, vjcRegion);
    }

    /**
     * Key to display name, for example "V-REGION" becomes "V Gene". Unmapped keys are returned
     * unchanged, so a string that is already a name passes through as is.
     */
    public static String regionKeyToName(String regionKey) {
        String entry = regionNameMap.get(regionKey);
        if (entry != null) {
            return entry;
        } else {
            return regionKey;
        }
    }

    /**
     * Takes a display name and looks it up in the inverse view, for example "VDJ Region" becomes
     * "VDJ-REGION". Inputs that are not mapped are returned unchanged.
     */
    public static String regionNameToKey(String key) {
        String name = inverse.get(key);
        if (name != null) {
            return name;
        }
        return key;
    }

    /**
     * Removes one leading "Heavy " or "Light ". Heavy-light names are returned whole, because they
     * do not start with "Heavy ".
     */
    public static String stripChainPrefix(String name) {
        if(name.startsWith(BiologicsConstants.heavyPrefix)){
            return name.substring(BiologicsConstants.heavyPrefix.length());
        }
        if(name.startsWith(BiologicsConstants.lightPrefix)){
            return name.substring(BiologicsConstants.lightPrefix.length());
        }
        return name;
    }
}
