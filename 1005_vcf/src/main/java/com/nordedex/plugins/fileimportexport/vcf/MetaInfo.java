/*
 * Models one VCF meta-information header entry (##INFO, ##FORMAT, ##FILTER or ##ALT) and turns it
 * into a sequence annotation qualifier. parse reads a header line into a type, id, description
 * and, for INFO and FORMAT, a number and value type. It then resolves the entry against the
 * registries. A standard field is matched by type and id and gets its display name. An extended
 * field is matched by type, id and exact description, and the shared constant is returned.
 * Otherwise a short description doubles as the name. Both registries are built once as static
 * state when their classes load, and instances never change after construction.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Util;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A meta-information field for use within a VCF file.
 */
class MetaInfo {

    /**
     * Header section the entry belongs to; parse keeps number and valueType only for INFO and
     * FORMAT entries.
     */
    final Type type;
    final String id;
    /**
     * Kept as text because the Number attribute may be a count, a letter such as A or G, or ".";
     * it is null when parse saw no Number key on an INFO or FORMAT line.
     */
    private final String number;
    private final ValueType valueType;
    /**
     * Display name. It is null for the standard constants and for parsed entries with long
     * descriptions, in which case toQualifier falls back to the id.
     */
    final String name;
    /**
     * Must not be null: equals, hashCode and toQualifier dereference it directly.
     */
    private final String description;


    /**
     * @param useAlternativeName if true, no qualifier is created for a field whose id equals its description.
     * @return A qualifier, or null if none is created
     */
    public SequenceAnnotationQualifier toQualifier(boolean useAlternativeName) {
        // With alternative naming, an entry whose description only repeats its id yields no
        // qualifier; for example, id "VF" with description "VF" returns null.
        if (useAlternativeName && id.equals(description)) {
            return null;
        }
        // Examples: name "Combined Depth" with id "DP" gives "Combined Depth (DP)"; name "CDS"
        // with id "CDS" gives just "CDS"; no name with id "DP" gives "DP".
        String qualifierName = name == null ? id : name + (id.equalsIgnoreCase(name) ? "" : " (" + id + ")");
        // The value is empty when the description equals the name ignoring case, which is always
        // so for the short descriptions that parse copies into the name.
        return new SequenceAnnotationQualifier(
                qualifierName,
                description.equalsIgnoreCase(name) ? "" : description
        );
    }

    /**
     * Has id and description both "UNKNOWN" and no name. toQualifier therefore gives a qualifier
     * named and valued "UNKNOWN", or null when alternative naming is on.
     */
    public static final MetaInfo UNKNOWN_INFO = new MetaInfo(MetaInfo.Type.INFO, "UNKNOWN", ".",
            ValueType.UNKNOWN, "UNKNOWN");

    /**
     * The constants here are built without a name; their display names come from the descriptions
     * map. Static initialisers run in textual order, so the constants must stay above
     * descriptions, and descriptions above allInfos. Otherwise the builders would receive null,
     * which ImmutableMap rejects.
     */
    public static class StandardFields {
        private StandardFields() {}

        static final MetaInfo ancestralAllele = new MetaInfo(Type.INFO, "AA", "1", ValueType.STRING,
                "Ancestral allele");
        static final MetaInfo alleleCount = new MetaInfo(Type.INFO, "AC", "A", ValueType.INTEGER,
                "Allele count in genotypes, for each ALT allele, in the same order as listed");
        static final MetaInfo alleleFrequency = new MetaInfo(Type.INFO, "AF", "A", ValueType.FLOAT,
                "Allele frequency for each ALT allele in the same order as listed: use this when estimated from " +
                        "primary data, not called genotypes");
        static final MetaInfo totalAlleles = new MetaInfo(Type.INFO, "AN", "1", ValueType.INTEGER,
                "Total number of alleles in called genotypes");
        static final MetaInfo baseQuality = new MetaInfo(Type.INFO, "BQ", "1", ValueType.FLOAT,
                "RMS base quality at this position");
        static final MetaInfo cigar = new MetaInfo(Type.INFO, "CIGAR", "A", ValueType.STRING,
                "CIGAR string describing how to align an alternate allele to the reference allele");
        static final MetaInfo dbSnpMembership = new MetaInfo(Type.INFO, "DB", "1", ValueType.FLAG,
                "dbSNP membership");
        static final MetaInfo combinedDepth = new MetaInfo(Type.INFO, "DP", "1", ValueType.INTEGER,
                "Combined depth across samples, e.g. DP=154");
        static final MetaInfo endPosition = new MetaInfo(Type.INFO, "END", ".", ValueType.INTEGER,
                "End position of the variant described in this record (for use with symbolic alleles)");
        static final MetaInfo hapmap2Membership = new MetaInfo(Type.INFO, "H2", "1", ValueType.FLAG,
                "Membership in hapmap2");
        static final MetaInfo hapmap3Membership = new MetaInfo(Type.INFO, "H3", "1", ValueType.FLAG,
                "Membership in hapmap3");
        static final MetaInfo mappingQuality = new MetaInfo(Type.INFO, "MQ", ".", ValueType.FLOAT,
                "RMS mapping quality, e.g. MQ=52");
        static final MetaInfo mapqZeroCount = new MetaInfo(Type.INFO, "MQ0", "1", ValueType.INTEGER,
                "Number of MAPQ == 0 reads covering this record");
        static final MetaInfo sampleCount = new MetaInfo(Type.INFO, "NS", "1", ValueType.INTEGER,
                "Number of samples with data");
        static final MetaInfo strandBias = new MetaInfo(Type.INFO, "SB", "1", ValueType.FLOAT,
                "Strand bias at this position");
        static final MetaInfo somaticMutation = new MetaInfo(Type.INFO, "SOMATIC", "1", ValueType.FLAG,
                "Indicates that the record is a somatic mutation, for cancer genomics");
        static final MetaInfo validated = new MetaInfo(Type.INFO, "VALIDATED", "1", ValueType.FLAG,
                "Validated by follow-up experiment");
        static final MetaInfo genomes1000Membership = new MetaInfo(Type.INFO, "1000g", "1", ValueType.FLAG,
                "Membership in 1000 Genomes");
        static final MetaInfo genotype = new MetaInfo(Type.FORMAT, "GT", "1", ValueType.STRING,
                "Genotype, encoded as allele values separated by either of / or |");
        /**
         * Shares id DP with combinedDepth. The differing type keeps them distinct keys in
         * descriptions and distinct matches in parse.
         */
        static final MetaInfo sampleDepth = new MetaInfo(Type.FORMAT, "DP", "1", ValueType.INTEGER,
                "Read depth at this position for this sample");
        /**
         * Typed FILTER rather than FORMAT, so parse matches it only against a ##FILTER line with
         * ID FT.
         */
        static final MetaInfo genotypeFilter = new MetaInfo(Type.FILTER, "FT", "1", ValueType.FLAG,
                "Sample genotype filter indicating if this genotype was \"called\"");
        static final MetaInfo genotypeLikelihood = new MetaInfo(Type.FORMAT, "GL", ".", ValueType.FLOAT,
                "Genotype likelihoods comprised of comma separated floating point log10-scaled likelihoods for all " +
                        "possible genotypes given the set of alleles defined in the REF and ALT fields");
        static final MetaInfo heterogeneousPloidyLikelihood = new MetaInfo(Type.FORMAT, "GLE", ".", ValueType.STRING,
                "Genotype likelihoods of heterogeneous ploidy");
        static final MetaInfo phredGenotypeLikelihood = new MetaInfo(Type.FORMAT, "GP", ".", ValueType.FLOAT,
                "Phred-scaled genotye likelihood rounded to the closest integer");
        static final MetaInfo genotypeQuality = new MetaInfo(Type.FORMAT, "GQ", "G", ValueType.FLOAT,
                "Conditional genotype quality, encoded as a phred quality");
        static final MetaInfo haplotypeQualities = new MetaInfo(Type.FORMAT, "HQ", "2", ValueType.FLOAT,
                "Haplotype qualities, two comma separated phred qualities");
        static final MetaInfo phaseSet = new MetaInfo(Type.FORMAT, "PS", ".", ValueType.INTEGER,
                "Phase set");
        static final MetaInfo phasingQuality = new MetaInfo(Type.FORMAT, "PQ", ".", ValueType.INTEGER,
                "Phasing quality, the phred-scaled probability that alleles are ordered incorrectly in a heterozygote");
        static final MetaInfo expectedAlleleCounts = new MetaInfo(Type.FORMAT, "EC", ".", ValueType.INTEGER,
                "Comma separated list of expected alternate allele counts for each alternate allele in the same order " +
                        "as listed in the ALT field");
        /**
         * Keys are compared with equals over all six fields. ImmutableMap keeps insertion order,
         * and that order is the order in which buildAllInfos and parse iterate.
         */
        static final ImmutableMap<MetaInfo, String> descriptions = buildDescriptions();

        /**
         * ImmutableMap's builder throws at build time on a duplicate key, so two constants equal
         * in every field could not both be listed.
         */
        static ImmutableMap<MetaInfo, String> buildDescriptions() {
            return ImmutableMap.<MetaInfo, String>builder()
                    .put(StandardFields.ancestralAllele, "Ancestral allele")
                    .put(StandardFields.alleleCount, "Allele count")
                    .put(StandardFields.alleleFrequency, "Allele frequency")
                    .put(StandardFields.totalAlleles, "Number of alleles")
                    .put(StandardFields.baseQuality, "Base quality")
                    .put(StandardFields.cigar, "CIGAR")
                    .put(StandardFields.dbSnpMembership, "dbSNP membership")
                    .put(StandardFields.combinedDepth, "Combined Depth")
                    .put(StandardFields.endPosition, "End position")
                    .put(StandardFields.hapmap2Membership, "hapmap2 membership")
                    .put(StandardFields.hapmap3Membership, "hapmap3 membership")
                    .put(StandardFields.mappingQuality, "Mapping quality")
                    .put(StandardFields.mapqZeroCount, "MAPQ == 0 count")
                    .put(StandardFields.sampleCount, "Number of samples")
                    .put(StandardFields.strandBias, "Strand bias")
                    .put(StandardFields.somaticMutation, "Somatic mutation")
                    .put(StandardFields.validated, "Validated")
                    .put(StandardFields.genomes1000Membership, "1000 genome membership")
                    .put(StandardFields.genotype, "Genotype")
                    .put(StandardFields.sampleDepth, "Sample Depth")
                    .put(StandardFields.genotypeFilter, "Filter")
                    .put(StandardFields.genotypeLikelihood, "Genotype Likelihood")
                    .put(StandardFields.genotypeQuality, "Genotype Quality")
                    .put(StandardFields.haplotypeQualities, "Haplotype Qualities")
                    .put(StandardFields.heterogeneousPloidyLikelihood, "Genotype Likelihood Heterogeneous Ploidy")
                    .put(StandardFields.phredGenotypeLikelihood, "Phred-Scaled Genotype Likelihood")
                    .put(StandardFields.phaseSet, "Phase Set")
                    .put(StandardFields.phasingQuality, "Phasing Quality")
                    .put(StandardFields.expectedAlleleCounts, "Expected Alternate Allele Counts")
                    .build();
        }

        /**
         * Built after descriptions, which it reads.
         */
        private static final List<MetaInfo> allInfos = buildAllInfos();

        /**
         * Copies each standard constant with its display name set, in map order. The result holds
         * 30 entries for the 29 map keys, because FORMAT DP appears twice.
         */
        static List<MetaInfo> buildAllInfos() {
            List<MetaInfo> result = new ArrayList<MetaInfo>();
            for (MetaInfo info : descriptions.keySet()) {
                // SB is named "Strand-Bias" here, while its map entry reads "Strand bias".
                if ("SB".equals(info.getId())) {
                    result.add(new MetaInfo(info, "Strand-Bias"));
                } else {
                    result.add(new MetaInfo(info, descriptions.get(info)));
                }
            }
            // FORMAT DP is appended a second time under the name "Coverage", after its "Sample
            // Depth" copy.
            result.add(new MetaInfo(sampleDepth, "Coverage"));
            return result;
        }

        /**
         * Returns the same list instance built at class load, not a copy.
         */
        public static List<MetaInfo> getAllInfos() {
            return allInfos;
        }

        public static ImmutableMap<MetaInfo, String> getDescriptions() {
            return descriptions;
        }
    }

    /**
     * Additional fields recognised beyond the standard ones.
     */
    public static class ExtendedFields {
        /**
         * Only static members; the constructor blocks instantiation.
         */
        private ExtendedFields() {}

        /**
         * Unlike the standard constants, these carry a name as well as a description. parse
         * returns one of them only when type, id and description all match exactly.
         */
        static final MetaInfo refCount = new MetaInfo(Type.FORMAT, "RO", "1", ValueType.INTEGER,
                "Reference Count", "Reference allele observation count");
        static final MetaInfo altCount = new MetaInfo(Type.FORMAT, "AO", "A", ValueType.INTEGER,
                "Alternate Count", "Alternate allele observation count");
        static final MetaInfo refQualitySum = new MetaInfo(Type.FORMAT, "QR", "1", ValueType.INTEGER,
                "Reference Quality Sum", "Sum of quality of the reference observations");
        static final MetaInfo altQualitySum = new MetaInfo(Type.FORMAT, "QA", "A", ValueType.INTEGER,
                "Alternate Quality Sum", "Sum of quality of the alternate observations");
        /**
         * Shares type FORMAT and id AO with altCount, so in parse only the description tells the
         * two apart.
         */
        static final MetaInfo rawFrequency = new MetaInfo(Type.FORMAT, "AO", "A", ValueType.INTEGER,
                "Variant Raw Frequency", "Variant Raw Frequency");
        static final MetaInfo strandBias50 = new MetaInfo(Type.INFO, "SB50", "1", ValueType.FLOAT,
                "Strand-Bias >50% P-value", "Strand-bias >50% P-value");
        static final MetaInfo strandBias65 = new MetaInfo(Type.INFO, "SB65", "1", ValueType.FLOAT,
                "Strand-Bias >65% P-value", "Strand-bias >65% P-value");
        static final MetaInfo averageQuality = new MetaInfo(Type.INFO, "AVQUAL", "1", ValueType.FLOAT,
                "Average Quality", "Average Quality");
        static final MetaInfo variantSequences = new MetaInfo(Type.INFO, "VARSEQ", ".", ValueType.STRING,
                "Variant Sequences", "Variant Sequences");
        static final MetaInfo polymorphismType = new MetaInfo(Type.INFO, "TYPE", "1", ValueType.STRING,
                "Polymorphism Type", "Polymorphism Type");
        static final MetaInfo cdsCodonNumber = new MetaInfo(Type.INFO, "CDSCN", "1", ValueType.INTEGER,
                "CDS Codon Number", "CDS Codon Number");
        static final MetaInfo cdsPosition = new MetaInfo(Type.INFO, "CDSP", "1", ValueType.INTEGER,
                "CDS Position", "CDS Position");
        static final MetaInfo cdsPositionWithinCodon = new MetaInfo(Type.INFO, "CDSPWC", "1",
                ValueType.INTEGER, "CDS Position Within Codon", "CDS Position Within Codon");
        /**
         * Goes through the five-argument constructor, so name is null and description is "Gene";
         * toQualifier labels it by its id, GENE.
         */
        static final MetaInfo gene = new MetaInfo(Type.INFO, "GENE", "1", ValueType.STRING,
                "Gene");
        static final MetaInfo cds = new MetaInfo(Type.INFO, "CDS", ".", ValueType.STRING,
                "CDS", "CDS");
        static final MetaInfo codonChange = new MetaInfo(Type.INFO, "CDNCHG", ".", ValueType.STRING,
                "Codon Change", "Codon Change");
        static final MetaInfo aminoAcidChange = new MetaInfo(Type.INFO, "AACHG", ".", ValueType.STRING,
                "Amino Acid Change", "Amino Acid Change");
        static final MetaInfo proteinEffect = new MetaInfo(Type.INFO, "PE", ".", ValueType.STRING,
                "Protein Effect", "Protein Effect");
        static final MetaInfo variantFrequency = new MetaInfo(Type.INFO, "VF", "1", ValueType.FLOAT,
                "Variant Frequency", "Variant Frequency");
        static final MetaInfo referenceFrequency = new MetaInfo(Type.INFO, "RF", "1", ValueType.FLOAT,
                "Reference Frequency", "Reference Frequency");


        /**
         * Built once at class load from the constants above.
         */
        private static final List<MetaInfo> fields = buildList();


        /**
         * Holds all 20 constants. parse scans them in this order and returns the first match.
         */
        static List<MetaInfo> buildList() {
            ArrayList<MetaInfo> list = new ArrayList<MetaInfo>();
            list.addAll(Arrays.asList(refCount, altCount, refQualitySum, altQualitySum));
            list.addAll(Arrays.asList(aminoAcidChange, averageQuality, cds, cdsCodonNumber, cdsPosition,
                    cdsPositionWithinCodon, codonChange, gene, polymorphismType, proteinEffect, strandBias50,
                    strandBias65, rawFrequency, variantSequences, variantFrequency, referenceFrequency));
            return list;
        }

        public static List<MetaInfo> getList() {
            return fields;
        }
    }

    /**
     * Names must match the text after "##" exactly, because both isHeaderLine and Type.valueOf
     * compare against them.
     */
    static enum Type {
        INFO, FILTER, FORMAT, ALT;
    }
    /**
     * parse maps a Type value to a constant by upper-casing it, for example "Float" to FLOAT.
     * stringName restores the VCF spelling on output.
     */
    static enum ValueType {
        STRING("String"),
        FLOAT("Float"),
        INTEGER("Integer"),
        FLAG("Flag"),
        /**
         * Written as "." by toString, while its constant name is UNKNOWN.
         */
        UNKNOWN(".");

        private final String stringName;

        private ValueType(String stringName) {
            this.stringName = stringName;
        }

        @Override
        public String toString() {
            return stringName;
        }
    }

    /**
     * Sets number to "." and leaves valueType and name null; parse uses it for its first draft of
     * an entry.
     */
    private MetaInfo(Type type, String id, String description) {
        this(type, id, ".", null, null, description);
    }

    /**
     * Sets a name but forces number to "." and valueType to null, discarding any parsed values for
     * those two fields.
     */
    MetaInfo(Type type, String id, String name, String description) {
        this(type, id, ".", null, name, description);
    }

    /**
     * Leaves name null; all standard constants and UNKNOWN_INFO use this form.
     */
    private MetaInfo(Type type, String id, String number, ValueType valueType, String description) {
        this(type, id, number, valueType, null, description);
    }

    /**
     * Every other constructor delegates here; no argument is checked, so null id or description is
     * only caught later by equals or hashCode.
     */
    private MetaInfo(Type type, String id, String number, ValueType valueType, String name, String description) {
        this.type = type;
        this.id = id;
        this.number = number;
        this.valueType = valueType;
        this.name = name;
        this.description = description;
    }

    /**
     * Create a copy of the given field but with a new name.
     */
    private MetaInfo(MetaInfo field, String name) {
        // A null id, number or description becomes "." and a null valueType becomes UNKNOWN, so
        // the copy always has those fields set.
        this(field.getType(), field.getId() == null ? "." : field.getId(), field.getNumber() == null ? "." : field.getNumber(),
                field.getValueType() == null ? ValueType.UNKNOWN : field.getValueType(), name,
                field.getDescription() == null ? "." : field.getDescription());
    }


    /**
     * Checks if the supplied string starts with one of the Type enums
     *
     * @param line Line to check.
     * @return true if it is, false if not.
     */
    static boolean isHeaderLine(String line) {
        // Prefix test only: "##INFO=<ID=DP>" and "##FILTER=..." return true, while
        // "##fileformat=VCFv4.1" returns false; nothing after the type name is examined.
        for (MetaInfo.Type eachType : Type.values()) {
            if (line.startsWith("##" + eachType.name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for lines not starting with "##", or when no id or description is found. It
     * throws DocumentImportException when the text before the first '=' is not a Type name.
     */
    static MetaInfo parse(String line) throws DocumentImportException {
        ImmutableMap<MetaInfo, String> knownDescriptions = StandardFields.getDescriptions();

        if(!line.startsWith("##")) {
            return null;
        }
        int firstEqualsIndex = line.indexOf("=");
        // The type text is everything between "##" and the first '='. The line must contain '=';
        // with none, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        String typeText = line.substring(2, firstEqualsIndex);
        Type type;
        try {
            // Case-sensitive, so "##info=..." fails and raises the import exception.
            type = Type.valueOf(typeText);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException("Could not determine the meta information field's type.");
        }

        String id = null;
        String description = null;
        ValueType valueType = null;
        String number = null;

        String infoString = line.substring(firstEqualsIndex + 1, line.length());
        // The structured form needs both a leading '<' and a trailing '>'; other text falls to the
        // plain comma-separated branch.
        if(infoString.length() > 1 && infoString.charAt(0) == '<' && infoString.charAt(infoString.length() - 1) == '>') {//key-value pairs
            infoString = infoString.substring(1, infoString.length() - 1);
            // Each part is expected to be key=value; keys other than ID, Description, Type and
            // Number are ignored.
            List<String> keyValues = Util.split(Pattern.compile(","), infoString);
            for (String keyValue : keyValues) {
                String key = getKey(keyValue);
                if (key.equals("ID")) {
                    id = getValue(keyValue);
                } else if (key.equals("Description")) {
                    description = getValue(keyValue);
                } else if (key.equals("Type")) {
                    // The whole pair is upper-cased before splitting, so "Type=Integer" gives
                    // "INTEGER". The value must then name a ValueType constant, or valueOf throws
                    // IllegalArgumentException.
                    valueType = ValueType.valueOf(getValue(keyValue.toUpperCase()));
                } else if (key.equals("Number")) {
                    number = getValue(keyValue);
                }
            }
        }
        else { //comma separated values: the id comes first and the description last
            // Plain form: "DP,1,Integer,Total depth" gives id "DP" and description "Total depth";
            // number and valueType stay null.
            List<String> values = Util.split(Pattern.compile(","), infoString);
            id = values.get(0);
            description = values.get(values.size() - 1);
        }

        // For example, "<ID=DP,Number=1>" has no Description and yields null.
        if (id == null || description == null) {
            return null;
        }

        // Removes surrounding double quotes, as in Description="Total depth"; an unquoted
        // description is kept as is.
        if (description.startsWith("\"") && description.endsWith("\"")) {
            description = description.substring(1, description.length() - 1);
        }

        MetaInfo metaInfo = new MetaInfo(type, id, description);
        // FILTER and ALT entries keep number "." and a null valueType, even if the line gave
        // Number or Type.
        if(type.equals(Type.INFO) || type.equals(Type.FORMAT)) {
            metaInfo = new MetaInfo(metaInfo.type, metaInfo.id, number, valueType, metaInfo.description);
        }

        // Standard fields match on type and id only, so the file's own description never blocks a
        // match.
        for (MetaInfo metaInfo1 : knownDescriptions.keySet()) {
            if(metaInfo1.getId().equals(metaInfo.getId()) && metaInfo1.getType().equals(metaInfo.getType())) {
                // Example: "##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Total Depth\">"
                // gives name "Combined Depth" and description "Total Depth". toQualifier then
                // yields "Combined Depth (DP)".
                return new MetaInfo(metaInfo.type, metaInfo.id,  metaInfo.number, metaInfo.valueType, knownDescriptions.get(metaInfo1), description);
            }
        }
        for (MetaInfo metaInfo1 : ExtendedFields.getList()) {
            if(metaInfo1.type.equals(metaInfo.type) && metaInfo1.id.equals(metaInfo.id)&& metaInfo1.description.equals(metaInfo.description)) {
                // Returns the shared constant itself, so its number and value type replace the
                // ones parsed from the line.
                return metaInfo1;
            }
        }
        // Example: id "XD" with description "Total depth" (11 characters) gets name "Total depth".
        // toQualifier gives "Total depth (XD)" with an empty value. The four-argument constructor
        // drops the parsed number and value type.
        if(description.length() < 20) { // a short description is also used as the name
            return new MetaInfo(metaInfo.type, metaInfo.id, description, description);
        }
        // Entries with descriptions of 20 or more characters keep a null name, so their qualifier
        // is named by the id.
        return metaInfo;
    }

    private static String getValue(String keyValue) throws DocumentImportException {
        return splitPair(keyValue, false);
    }

    private static String getKey(String keyValue) throws DocumentImportException {
        return splitPair(keyValue, true);
    }

    /**
     * Splits one key=value pair with an '=' pattern and returns the part before '=' for a key, the
     * part after it for a value.
     */
    private static String splitPair(String keyValue, boolean key) throws DocumentImportException {
        List<String> splitList = Util.split(Pattern.compile("="), keyValue);
        // Anything other than exactly two parts returns null; for example, "Description=a=b"
        // splits into three.
        if(splitList.size() != 2) {
            return null;
        }
        return splitList.get(key ? 0 : 1);
    }

    public Type getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Private getters like this one serve the copying constructor.
     */
    private String getNumber() {
        return number;
    }

    private ValueType getValueType() {
        return valueType;
    }

    private String getDescription() {
        return description;
    }

    /**
     * Compares all six fields, including name, so a renamed copy from buildAllInfos is not equal
     * to its source constant.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetaInfo metaInfo = (MetaInfo) o;

        if (type != metaInfo.type) return false;
        if (!id.equals(metaInfo.id)) return false;
        if (number != null ? !number.equals(metaInfo.number) : metaInfo.number != null) return false;
        if (valueType != metaInfo.valueType) return false;
        if (name != null ? !name.equals(metaInfo.name) : metaInfo.name != null) return false;
        return description.equals(metaInfo.description);

    }

    /**
     * Combines the same six fields as equals, keeping the two consistent for use as map keys.
     */
    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + id.hashCode();
        result = 31 * result + (number != null ? number.hashCode() : 0);
        result = 31 * result + (valueType != null ? valueType.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + description.hashCode();
        return result;
    }

    /**
     * Writes a header line such as "##INFO=<ID=AA,Number=1,Type=String,Description=\"Ancestral
     * allele\">"; name is not written.
     */
    @Override
    public String toString() {
        return "##" + type + "=<ID=" + id + ",Number=" + number + ",Type=" + valueType +
                ",Description=\"" + description + "\">";
    }
}
