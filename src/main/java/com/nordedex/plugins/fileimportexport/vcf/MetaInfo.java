/*
 * Models the meta-information header lines of VCF files (##INFO, ##FORMAT, ##FILTER, ##ALT) as
 * immutable values and turns them into annotation qualifiers. parse reads one definition line and
 * splits its body on commas and '=' signs that fall outside double quotes. It then checks the
 * result against two built-in tables: StandardFields, which supplies a display short name for
 * entries matching on type and id, and ExtendedFields, whose own instances are returned when type,
 * id and description all match. Unmatched fields get their description as short name when it is
 * shorter than 20 characters. toQualifier and getQualifierName build the display name from the
 * short name and id.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Each instance is an immutable value; equals and hashCode compare all six fields, so copies that
 * differ only in short name, as StandardFields.buildFields makes, are distinct.
 */
class MetaInfo {
    /**
     * Same field name could be used in FORMAT and INFO columns. e.g. DP
     */
    enum Type {INFO, FILTER, FORMAT, ALT}
        ;

    /**
     * Header section the line came from; it takes part in every lookup against the built-in
     * tables, so an INFO DP and a FORMAT DP resolve to different entries.
     */
    final Type type;
    /**
     * Must be non-null, like description, because equals, hashCode and toQualifier dereference
     * both without checks.
     */
    final String id;
    /**
     * Number text kept verbatim, such as "1", "A", "G" or "."; parse leaves it null for INFO or
     * FORMAT lines without a Number key and sets "." for FILTER and ALT lines.
     */
    private final String number;
    /**
     * Null for FILTER and ALT lines from parse, and for INFO or FORMAT lines that carry no Type
     * key.
     */
    private final ValueType valueType;
    /**
     * Display name; null means the id alone is shown.
     */
    final String shortName;
    private final String description;

    /**
     * Returns null to suppress an entry whose id equals its description when the caller asks for
     * that; otherwise the qualifier value is the description, blanked when it only repeats the
     * short name.
     */
    public SequenceAnnotationQualifier toQualifier(boolean hideIdIfSameDescription) {
        if(hideIdIfSameDescription && id.equals(description)) {
            return null;
        }
        // Example: shortName "Combined Depth" with id "DP" gives "Combined Depth (DP)", shortName
        // "Xy" with id "XY" gives just "Xy" because case is ignored, and a null shortName gives
        // the bare id.
        String name = shortName == null ? id : shortName + (id.equalsIgnoreCase(shortName) ? "" : " (" + id + ")");
        // String.equalsIgnoreCase(null) is false, so a null shortName keeps the full description
        // as the value.
        return new SequenceAnnotationQualifier(name, description.equalsIgnoreCase(shortName) ? "" : description);
    }

    /**
     * Id and description are both "UNKNOWN" with no short name, so toQualifier(true) returns null
     * for it and toQualifier(false) names it "UNKNOWN".
     */
    public static final MetaInfo unknownInfo = new MetaInfo(Type.INFO, "UNKNOWN", ".", ValueType.UNKNOWN, "UNKNOWN");

    /**
     * Built-in table of reserved INFO, FORMAT and FILTER fields; static fields initialise in
     * declaration order, so the constants must precede descriptionMap and descriptionMap must
     * precede allFields.
     */
    public static class StandardFields {
        private StandardFields() { }

        /**
         * These constants carry no short name; the display name lives only in descriptionMap, so
         * parse can attach it while keeping the header's own description.
         */
        static final MetaInfo
            ancestralAllele = new MetaInfo(Type.INFO, "AA", "1", ValueType.STRING, "Ancestral allele"),
            alleleCount = new MetaInfo(Type.INFO, "AC", "A", ValueType.INTEGER, "Allele count in genotypes, for each ALT allele, in the same order as listed"),
            alleleFrequency = new MetaInfo(Type.INFO, "AF", "A", ValueType.FLOAT, "Allele frequency for each ALT allele in the same order as listed: use this when estimated from primary data, not called genotypes"),
            alleleNumber = new MetaInfo(Type.INFO, "AN", "1", ValueType.INTEGER, "Total number of alleles in called genotypes"),
            baseQuality = new MetaInfo(Type.INFO, "BQ", "1", ValueType.FLOAT, "RMS base quality at this position"),
            cigar = new MetaInfo(Type.INFO, "CIGAR", "A", ValueType.STRING, "CIGAR string describing how to align an alternate allele to the reference allele"),
            dbSnp = new MetaInfo(Type.INFO, "DB", "1", ValueType.FLAG, "dbSNP membership"),
            combinedDepth = new MetaInfo(Type.INFO, "DP", "1", ValueType.INTEGER, "Combined depth across samples, e.g. DP=154"),
            endPosition = new MetaInfo(Type.INFO, "END", ".", ValueType.INTEGER, "End position of the variant described in this record (for use with symbolic alleles)"),
            hapmap2 = new MetaInfo(Type.INFO, "H2", "1", ValueType.FLAG ,"Membership in hapmap2"),
            hapmap3 = new MetaInfo(Type.INFO, "H3", "1", ValueType.FLAG, "Membership in hapmap3"),
            mappingQuality = new MetaInfo(Type.INFO, "MQ", ".", ValueType.FLOAT, "RMS mapping quality, e.g. MQ=52"),
            zeroMappingQualityCount = new MetaInfo(Type.INFO, "MQ0", "1", ValueType.INTEGER, "Number of MAPQ == 0 reads covering this record"),
            sampleCount = new MetaInfo(Type.INFO, "NS", "1", ValueType.INTEGER, "Number of samples with data"),
            strandBias = new MetaInfo(Type.INFO, "SB", "1", ValueType.FLOAT, "Strand bias at this position"),
            somatic = new MetaInfo(Type.INFO, "SOMATIC", "1", ValueType.FLAG, "Indicates that the record is a somatic mutation, for cancer genomics"),
            validated = new MetaInfo(Type.INFO, "VALIDATED", "1", ValueType.FLAG, "Validated by follow-up experiment"),
            genomes1000 = new MetaInfo(Type.INFO, "1000g", "1", ValueType.FLAG, "Membership in 1000 Genomes"),
            genotype = new MetaInfo(Type.FORMAT, "GT", "1", ValueType.STRING, "Genotype, encoded as allele values separated by either of / or |"),
            sampleDepth = new MetaInfo(Type.FORMAT, "DP", "1", ValueType.INTEGER, "Read depth at this position for this sample"),
            filter = new MetaInfo(Type.FILTER, "FT", "1", ValueType.FLAG, "Sample genotype filter indicating if this genotype was \"called\""),
            genotypeLikelihood = new MetaInfo(Type.FORMAT,"GL","." , ValueType.FLOAT, "Genotype likelihoods comprised of comma separated floating point log10-scaled likelihoods for all possible genotypes given the set of alleles defined in the REF and ALT fields"),
            heterogeneousPloidyLikelihood = new MetaInfo(Type.FORMAT,"GLE",".",ValueType.STRING, "Genotype likelihoods of heterogeneous ploidy"),
            phredGenotypeLikelihood = new MetaInfo(Type.FORMAT,"GP",".",ValueType.FLOAT, "Phred-scaled genotye likelihood rounded to the closest integer"),
            genotypeQuality = new MetaInfo(Type.FORMAT, "GQ", "G", ValueType.FLOAT, "Conditional genotype quality, encoded as a phred quality"),
            haplotypeQualities = new MetaInfo(Type.FORMAT, "HQ", "2", ValueType.FLOAT, "Haplotype qualities, two comma separated phred qualities"),
            phaseSet = new MetaInfo(Type.FORMAT, "PS", ".",ValueType.INTEGER, "Phase set"),
            phasingQuality = new MetaInfo(Type.FORMAT, "PQ", ".",ValueType.INTEGER, "Phasing quality, the phred-scaled probability that alleles are ordered incorrectly in a heterozygote"),
            expectedAlleleCounts = new MetaInfo(Type.FORMAT, "EC",".",ValueType.INTEGER, "Comma separated list of expected alternate allele counts for each alternate allele in the same order as listed in the ALT field");

        /**
         * parse scans these keys comparing only id and type rather than calling get, because get
         * would also need number, value type, short name and description to be equal.
         */
        static final ImmutableMap<MetaInfo, String> descriptionMap = buildDescriptions();

        /**
         * Guava's builder rejects duplicate keys when build runs, and the built map iterates in
         * insertion order, which fixes the order of getFields; combinedDepth and sampleDepth share
         * id DP but differ in type, so they are separate keys.
         */
        static ImmutableMap<MetaInfo, String> buildDescriptions() {
            ImmutableMap.Builder<MetaInfo, String> builder = new ImmutableMap.Builder<MetaInfo, String>();

            builder.put(ancestralAllele, "Ancestral allele")
                    .put(alleleCount, "Allele count")
                    .put(alleleFrequency, "Allele frequency")
                    .put(alleleNumber, "Number of alleles")
                    .put(baseQuality, "Base quality")
                    .put(cigar, "CIGAR")
                    .put(dbSnp, "dbSNP membership")
                    .put(combinedDepth, "Combined Depth")
                    .put(endPosition, "End position")
                    .put(hapmap2, "hapmap2 membership")
                    .put(hapmap3, "hapmap3 membership")
                    .put(mappingQuality, "Mapping quality")
                    .put(zeroMappingQualityCount, "MAPQ == 0 count")
                    .put(sampleCount, "Number of samples")
                    .put(strandBias, "Strand bias")
                    .put(somatic, "Somatic mutation")
                    .put(validated, "Validated")
                    .put(genomes1000, "1000 genome membership")
                    .put(genotype, "Genotype")
                    .put(sampleDepth, "Sample Depth")
                    .put(filter, "Filter")
                    .put(genotypeLikelihood, "Genotype Likelihood")
                    .put(genotypeQuality, "Genotype Quality")
                    .put(haplotypeQualities, "Haplotype Qualities")
                    .put(heterogeneousPloidyLikelihood, "Genotype Likelihood Heterogeneous Ploidy")
                    .put(phredGenotypeLikelihood, "Phred-Scaled Genotype Likelihood")
                    .put(phaseSet, "Phase Set")
                    .put(phasingQuality, "Phasing Quality")
                    .put(expectedAlleleCounts, "Expected Alternate Allele Counts")
            ;
            return builder.build();
        }

            /**
             * Copies each key with its short name filled in, in map order; SB gets "Strand-Bias"
             * instead of the map's "Strand bias", and FORMAT DP is appended a second time as
             * "Coverage", so the list holds 30 entries for 29 keys.
             */
            static List<MetaInfo> buildFields() {
                List<MetaInfo> fields = new ArrayList<MetaInfo>();
                for(MetaInfo info : descriptionMap.keySet()) {
                    if("SB".equals(info.getId())) {
                        fields.add(new MetaInfo(info, "Strand-Bias"));
                    } else {
                        fields.add(new MetaInfo(info, descriptionMap.get(info)));
                    }
                }

                // This copy differs from the "Sample Depth" one only in short name, so equals
                // keeps both.
                fields.add(new MetaInfo(sampleDepth, "Coverage"));
                return fields;
            }
            /**
             * Declared after descriptionMap so buildFields sees the finished map during static
             * initialisation.
             */
            private static final List<MetaInfo> allFields = buildFields();

            /**
             * Returns the one list built at class load, not a copy, so every caller shares the
             * same ArrayList.
             */
            public static List<MetaInfo> getFields() {
                return allFields;
            }

            public static ImmutableMap<MetaInfo, String> getDescriptions() {
                return descriptionMap;
            }
        }

    /**
     * Built-in table of further fields; parse returns one of these instances only when type, id
     * and description all match the header line exactly.
     */
    public static class ExtendedFields {
        private ExtendedFields() {}

        /**
         * Most entries use the six-argument constructor with an explicit short name; gene uses the
         * five-argument one, so its shortName is null and it displays as "GENE".
         */
        static final MetaInfo
                referenceCount = new MetaInfo(Type.FORMAT, "RO", "1", ValueType.INTEGER, "Reference Count", "Reference allele observation count"),
                alternateCount = new MetaInfo(Type.FORMAT, "AO", "A", ValueType.INTEGER, "Alternate Count", "Alternate allele observation count"),
                referenceQualitySum = new MetaInfo(Type.FORMAT, "QR", "1", ValueType.INTEGER, "Reference Quality Sum", "Sum of quality of the reference observations"),
                alternateQualitySum = new MetaInfo(Type.FORMAT, "QA", "A", ValueType.INTEGER, "Alternate Quality Sum", "Sum of quality of the alternate observations"),
                variantRawFrequency = new MetaInfo(Type.FORMAT, "AO", "A", ValueType.INTEGER, "Variant Raw Frequency", "Variant Raw Frequency"),
                strandBias50 = new MetaInfo(Type.INFO, "SB50", "1", ValueType.FLOAT, "Strand-Bias >50% P-value", "Strand-bias >50% P-value"),
                strandBias65 = new MetaInfo(Type.INFO, "SB65", "1", ValueType.FLOAT, "Strand-Bias >65% P-value", "Strand-bias >65% P-value"),
                averageQuality = new MetaInfo(Type.INFO, "AVQUAL", "1", ValueType.FLOAT, "Average Quality", "Average Quality"),
                variantSequences = new MetaInfo(Type.INFO, "VARSEQ", ".", ValueType.STRING, "Variant Sequences", "Variant Sequences"),
                polymorphismType = new MetaInfo(Type.INFO, "TYPE", "1", ValueType.STRING, "Polymorphism Type", "Polymorphism Type"),
                cdsCodonNumber = new MetaInfo(Type.INFO, "CDSCN", "1", ValueType.INTEGER, "CDS Codon Number", "CDS Codon Number" ),
                cdsPosition = new MetaInfo(Type.INFO, "CDSP", "1", ValueType.INTEGER, "CDS Position", "CDS Position"),
                cdsPositionWithinCodon = new MetaInfo(Type.INFO,"CDSPWC","1", ValueType.INTEGER,"CDS Position Within Codon","CDS Position Within Codon"),
                gene = new MetaInfo(Type.INFO,"GENE","1",ValueType.STRING,"Gene"),
                cds = new MetaInfo(Type.INFO,"CDS",".",ValueType.STRING,"CDS","CDS"),
                codonChange = new MetaInfo(Type.INFO,"CDNCHG",".", ValueType.STRING,"Codon Change","Codon Change"),
                aminoAcidChange = new MetaInfo(Type.INFO,"AACHG",".",ValueType.STRING,"Amino Acid Change","Amino Acid Change"),
                proteinEffect = new MetaInfo(Type.INFO,"PE",".",ValueType.STRING,"Protein Effect","Protein Effect"),
                variantFrequency = new MetaInfo (Type.INFO,"VF","1",ValueType.FLOAT,"Variant Frequency","Variant Frequency"),
                referenceFrequency = new MetaInfo (Type.INFO,"RF","1",ValueType.FLOAT,"Reference Frequency","Reference Frequency")
                ;
        /**
         * The four observation-count fields come first; parse scans in this order and returns the
         * first entry whose type, id and description all match.
         */
        static List<MetaInfo> buildFields() {
            List<MetaInfo> fields = new ArrayList<MetaInfo>();
            fields.addAll(Arrays.asList(referenceCount, alternateCount, referenceQualitySum, alternateQualitySum));
            fields.addAll(Arrays.asList(aminoAcidChange,averageQuality,cds,cdsCodonNumber,cdsPosition,cdsPositionWithinCodon,codonChange,gene,polymorphismType,proteinEffect,strandBias50,strandBias65,variantRawFrequency,variantSequences,variantFrequency,referenceFrequency));
            return fields;
        }
        /**
         * Declared after the constants so buildFields sees them initialised.
         */
        private static final List<MetaInfo> allFields = buildFields();

        public static List<MetaInfo> getExtraFields() {
            return allFields;
        }
    }

    /**
     * parse matches header Type values against the constant names after upper-casing, e.g. "Float"
     * to FLOAT; stringName is used only by toString, so a header "Type=." makes parse throw.
     */
    private enum ValueType {
        STRING("String"),
        FLOAT("Float"),
        INTEGER("Integer"),
        FLAG("Flag"),
        CHARACTER("Character"),
        UNKNOWN(".");

        private final String stringName;

        ValueType(String s) {
            stringName = s;
        }

        @Override
        public String toString() {
            return stringName;
        }
    }

    /**
     * Used by parse as a first draft: Number is ".", and value type and short name are null.
     */
    private MetaInfo(Type type, String id, String description) {
        this(type, id, ".", null, null, description);
    }

    /**
     * Fixes Number to "." and leaves value type null; parse uses it to make the description the
     * short name.
     */
    MetaInfo(Type type, String id, String shortName, String description) {
        this(type, id, ".", null, shortName, description);
    }

    /**
     * Leaves the short name null, so the entry displays under its id.
     */
    private MetaInfo(Type type, String id, String number, ValueType valueType, String description) {
        this(type, id, number, valueType, null, description);
    }

    /**
     * Stores its arguments without checks; callers must pass a non-null id and description.
     */
    private MetaInfo(Type type, String id, String number, ValueType valueType, String shortName, String description) {
        this.type = type;
        this.id = id;
        this.number = number;
        this.valueType = valueType;
        this.shortName = shortName;
        this.description = description;
    }

    /**
     * Copies base with a new short name, replacing a null id, number or description with "." and a
     * null value type with UNKNOWN.
     */
    private MetaInfo(MetaInfo base, String shortName) {
        this(base.getType(),
             base.getId() == null ? "." : base.getId(),
             base.getNumber() == null ? "." : base.getNumber(),
             base.getValueType() == null ? ValueType.UNKNOWN : base.getValueType(),
             shortName,
             base.getDescription() == null ? "." : base.getDescription());
    }

    /**
     * Prefix test only: "##INFO=<...>" and "##FORMAT=..." pass, "##fileformat=..." fails, and any
     * text after the type name, as in "##INFOX", still passes.
     */
    static boolean isHeaderLine(String line){
        for (Type type : Type.values()) {
            if(line.startsWith("##"+type.name())){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for lines not starting with "##" or lacking an id or description; throws
     * DocumentImportException when the text before the first '=' is not a Type name or a Type
     * value is unknown.
     */
    static MetaInfo parse(String definitionLine) throws DocumentImportException {
        ImmutableMap<MetaInfo, String> descriptionMap = StandardFields.getDescriptions();

        if(!definitionLine.startsWith("##")) {
            return null;
        }
        
        int separatorIndex = definitionLine.indexOf("=");
        // For "##INFO=<ID=DP,...>" the first '=' is at index 6, giving "INFO".
        String typeString = definitionLine.substring(2, separatorIndex);

        Type metaInfoType;
        try {
            // Names are case-sensitive, so "##info=" or "##fileformat=" raise the import
            // exception.
            metaInfoType = Type.valueOf(typeString);
        } catch (IllegalArgumentException ex) {
            throw new DocumentImportException("Could not determine the meta information field's type.");
        }

        String id = null;
        String description = null;
        String number = null;
        ValueType valueType = null;
        // Everything after the first '=', so later '=' signs stay in the body.
        String dataSection = definitionLine.substring(separatorIndex + 1, definitionLine.length());

        // The structured form needs at least two characters with '<' first and '>' last, e.g.
        // "<ID=DP,Number=1>".
        if(dataSection.length() > 1 && dataSection.charAt(0) == '<' && dataSection.charAt(dataSection.length()-1) == '>') {
            String content = dataSection.substring(1, dataSection.length()-1);
            Pattern p = Pattern.compile(",");
            // A comma inside a quoted description does not split; keys other than ID, Number, Type
            // and Description are ignored.
            for(String fieldNameValue : splitOutsideQuotes(p, content)) {
                String key = parseKey(fieldNameValue);
                String value = parseValue(fieldNameValue);
                if(key.equals("ID")) {
                    id = value;
                } else if("Number".equals(key)) {
                    number = value;
                } else if ("Type".equals(key)) {
                    // "Integer" becomes INTEGER and "Character" becomes CHARACTER.
                    String typeName = value.toUpperCase();
                    try {
                        valueType = ValueType.valueOf(typeName);
                    } catch (IllegalArgumentException e) {
                        throw new DocumentImportException("Unknown type '" + value + "' in\n" + definitionLine);
                    }
                } else if("Description".equals(key)) {
                    description = value;
                }
            }
        }
        else {
            //assume its unstructured
            Pattern p = Pattern.compile(",");
            // Without angle brackets the first comma-separated piece is the id and the last is the
            // description; with no comma both are the whole section, e.g. "##ALT=DEL" gives id and
            // description "DEL".
            List<String> vals = splitOutsideQuotes(p, dataSection);
            id = vals.get(0);
            description = vals.get(vals.size()-1);
        }
        // A structured body without ID or Description yields no entry.
        if(id == null || description == null){
            return null;
        }
        // Strips one pair of surrounding quotes, so Description="Read depth" stores Read depth.
        if(description.startsWith("\"")&& description.endsWith("\"")) {
            description = description.substring(1, description.length() - 1);
        }
        // Starts with Number "." and no value type; only INFO and FORMAT lines then take the
        // parsed Number and Type, so those keys have no effect for FILTER and ALT.
        MetaInfo metaInfo = new MetaInfo(metaInfoType, id, description);
        if(metaInfoType.equals(Type.INFO) || metaInfoType.equals(Type.FORMAT)) {
            metaInfo = new MetaInfo(metaInfo.type, metaInfo.id, number, valueType, metaInfo.description);
        }
        // A standard field matching on id and type keeps the parsed number, value type and
        // description but takes its short name from descriptionMap, e.g. FORMAT DP gets "Sample
        // Depth" and INFO DP gets "Combined Depth".
        for(MetaInfo existing : descriptionMap.keySet()) {
            if(existing.getId().equals(metaInfo.getId()) && existing.getType().equals(metaInfo.getType())) {
                return new MetaInfo(metaInfo.type, metaInfo.id, metaInfo.number, metaInfo.valueType, descriptionMap.get(existing), description);
            }
        }
        // The built-in instance, with its own number and value type, is returned only when the
        // description also matches exactly, case included.
        for(MetaInfo extra : ExtendedFields.getExtraFields()){
            if(extra.type.equals(metaInfo.type) && extra.id.equals(metaInfo.id) && extra.description.equals(metaInfo.description)){
                return extra;
            }
        }
        //only define a short name if isn't too long
        if(description.length() < 20){
            // Descriptions of up to 19 characters also become the short name, e.g. id "PSX" with
            // "Phase Set" is shown as "Phase Set (PSX)" with an empty value; this constructor sets
            // Number "." and no value type, so the parsed ones are not kept here.
            return new MetaInfo(metaInfo.type, metaInfo.id, description, description);
        }
        // Longer descriptions leave shortName null, so the qualifier is named by id and carries
        // the description.
        return metaInfo;
    }

    private static String parseValue(String fieldNameValue) throws DocumentImportException {
        return splitField(fieldNameValue, false);
    }

    private static String parseKey(String fieldNameValue) throws DocumentImportException {
        return splitField(fieldNameValue, true);
    }

    /**
     * Splits one key=value item on '=' outside quotes and returns null unless there are exactly
     * two parts, so Description="x=y" yields a value but "a=b=c" or a bare "Flag" yield null.
     */
    private static String splitField(String field, boolean key) throws DocumentImportException {
        List<String> keyValue = splitOutsideQuotes(Pattern.compile("="), field);
        if(keyValue.size() != 2) {
            return null;
        }
        return keyValue.get(key ? 0 : 1);
    }

    /**
     * Splits text at each match of separator that is not inside double quotes, so that
     * Description="a, b" stays in one piece.
     */
    private static List<String> splitOutsideQuotes(Pattern separator, String text) {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        // Each character is tested alone against separator, so only a single-character pattern can
        // match; the quote characters themselves stay in the parts.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            // The quote toggles before this test, so an odd number of quotes leaves the rest of
            // the text unsplit.
            if (!quoted && separator.matcher(String.valueOf(c)).matches()) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last part is always added, so empty text gives one empty string and a trailing
        // separator gives a trailing empty part.
        parts.add(part.toString());
        return parts;
    }

    /**
     * @return the name of the annotation qualifier that holds values of this field, as {@link #toQualifier} names it
     */
    public String getQualifierName() {
        // Same expression as in toQualifier, so both produce the same name for an entry.
        return shortName == null ? id : shortName + (id.equalsIgnoreCase(shortName) ? "" : " (" + id + ")");
    }

    public Type getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Private accessors read by the copying constructor.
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
     * Compares all six fields; number, valueType and shortName may be null, but id and description
     * are dereferenced directly.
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
        if (shortName != null ? !shortName.equals(metaInfo.shortName) : metaInfo.shortName != null) return false;
        return description.equals(metaInfo.description);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, which the ImmutableMap keys in StandardFields rely
        // on.
        int result = type.hashCode();
        result = 31 * result + id.hashCode();
        result = 31 * result + (number != null ? number.hashCode() : 0);
        result = 31 * result + (valueType != null ? valueType.hashCode() : 0);
        result = 31 * result + (shortName != null ? shortName.hashCode() : 0);
        result = 31 * result + description.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Renders a structured header line, e.g. combinedDepth gives
        // ##INFO=<ID=DP,Number=1,Type=Integer,Description="Combined depth across samples, e.g.
        // DP=154">; the short name is not written, and a null number or value type prints as
        // "null".
        return "##" + type +
                "=<ID=" + id +
                ",Number=" + number +
                ",Type=" + valueType +
                ",Description=\"" + description + "\">";
    }
    
}
