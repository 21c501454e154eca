/*
 * Turns single tab-separated VCF data lines into polymorphism annotations grouped under a key.
 * parse guards against low memory and rewraps errors, and parseLine reads the fixed columns into
 * qualifiers that every alternative allele shares. Each comma-separated ALT becomes one
 * annotation, which either spans the whole REF or is narrowed to the changed bases through
 * Variant.classify. When sample names are configured and the line has GT data,
 * createGenotypeAnnotations regroups the annotations by sample name; otherwise they all go under
 * the filename key. The flag, filename, sample list and qualifier factory are fixed for each
 * parser instance.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

class VcfParser {
    private static final String POLYMORPHISM_ANNOTATION_TYPE = "Polymorphism";
    private static final String POLYMORPHISM_TYPE_QUALIFIER = "Polymorphism Type";
    static final String CHANGE_QUALIFIER = "Change";
    static final String REFERENCE_NUCLEOTIDES_QUALIFIER = "Reference Nucleotide(s)";
    static final String VARIANT_NUCLEOTIDES_QUALIFIER = "Variant Nucleotide(s)";
    /**
     * When true, each ALT annotation covers the whole REF span from POS; when false, it is
     * narrowed to the bases that actually differ.
     */
    private final boolean annotateVcfStyle;
    private final String filename;
    /**
     * Sample names in sample-column order; element i corresponds to tab column i+9. An empty list
     * means genotype columns are ignored.
     */
    private final List<String> genotypes;
    private final VcfQualifierFactory metaInfoManager;
    static final String NO_CHANGE_VALUE = "No change";

    private SystemUtilities.LowMemoryChecker lowMemoryChecker = new SystemUtilities.LowMemoryChecker();

    /**
     * Instantiates a new variant annotation parser.
     *
     * @param annotateVcfStyle Whether annotations should be created in the style of traditional VCF annotations, or at the location of the variant
     * @param filename The name of the file being parsed (for checking low memory). <em>Use the same value you will use when passing in VCF lines to {@link #parse(String)}</em>
     * @param genotypes For each genotype column you want to import, add an element to the list giving the name of the sample. Must
     *                  be the same size as there are genotypes, even if the name is null
     * @param metaInfoManager a factory used to create the qualifiers from VCF META info
     */
    VcfParser(
            boolean annotateVcfStyle,
            String filename,
            List<String> genotypes,
            VcfQualifierFactory metaInfoManager)
    {
        this.annotateVcfStyle = annotateVcfStyle;
        this.filename = filename;
        this.genotypes = genotypes;
        this.metaInfoManager = metaInfoManager;
    }

    /**
     * @param line A single line from a VCF file (without the line feed)
     * @throws DocumentImportException if the line does not match the specification
     */
    public Multimap<String, SequenceAnnotation> parse(String line) throws DocumentImportException {
        // Checked at the start of every line, so the import stops at the first line read while
        // memory is low, and the message names the file.
        if(lowMemoryChecker.isLowOnMemory()) {
            throw new DocumentImportException("There is not enough free memory to import " + filename);
        }
        try {
            return parseLine(line);
        } catch (DocumentImportException e) {
            // Allele-count mismatches are rewrapped without the raw line text; any other failure
            // is printed and reported together with the offending line.
            if(e.getMessage().contains("alternative allele count")) {
                throw new DocumentImportException("Could not parse the provided VCF file. " + e.getMessage(), e);
            }
            e.printStackTrace();
            throw new DocumentImportException("Error parsing VCF line: '" + line + "': " + e.getMessage(), e);
        }
    }

    private Multimap<String, SequenceAnnotation> parseLine(String line) throws DocumentImportException {

        List<SequenceAnnotation> variantAnnotations = new ArrayList<SequenceAnnotation>();

        // Columns follow the VCF order CHROM, POS, ID, REF, ALT, QUAL, FILTER, INFO, then optional
        // FORMAT and sample columns; CHROM at index 0 is not read here.
        String[] tokens = line.split("\t");
        if(tokens.length < 8) {
            throw new DocumentImportException("Expected at least 8 tokens on line, found only " + tokens.length);
        }

        String positionString = tokens[1];
        int pos;
        try {
            pos = Integer.parseInt(positionString);
        } catch (NumberFormatException ex) {
            throw new DocumentImportException("Could not parse position: " + positionString);
        }

        String idField = tokens[2];
        String ref = tokens[3];
        String alt = tokens[4];
        String qualField = tokens[5];
        String filterField = tokens[6];
        String infoField = tokens[7];

        // ID and FILTER are dropped when empty or '.', but QUAL only when empty, so a '.' QUAL is
        // still recorded; this list is attached to every alternative's annotation.
        List<SequenceAnnotationQualifier> commonQualifiers = new ArrayList<SequenceAnnotationQualifier>();
        if(!idField.equals("") && !idField.equals(".")) {
            commonQualifiers.add(new SequenceAnnotationQualifier("Variant ID", idField));
        }
        if(!qualField.equals("")) {
            commonQualifiers.add(new SequenceAnnotationQualifier("Qual", qualField));
        }
        if(!filterField.equals("") && !filterField.equals(".")) {
            commonQualifiers.add(new SequenceAnnotationQualifier("Failed Filters", filterField));
        }
        commonQualifiers.addAll(parseInfoQualifiers(infoField));

        // Inclusive span of the REF bases: POS 100 with REF 'ACG' gives 100..102.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(pos, pos+ref.length()-1, SequenceAnnotationInterval.Direction.none);

        // A multi-allelic site such as ALT 'T,G' yields one annotation per alternative, in ALT
        // order; createGenotypeAnnotations relies on that order to map GT index n to element n-1.
        String[] alternatives = alt.split(",");

        for(String alternative : alternatives) {
            SequenceAnnotation a;
            if(annotateVcfStyle) {
                a = createPolymorphismAnnotation(alternative, interval, ref, alternative, ref + " -> " + alternative);
            }
            else {
                a = createVariantAnnotation(pos, ref, alternative);
            }
            // The type is always taken from classify, even in VCF style, where the interval is not
            // narrowed.
            a.addQualifier(POLYMORPHISM_TYPE_QUALIFIER, Variant.classify(ref, alternative).type.name);
            a.addQualifiers(commonQualifiers);
            variantAnnotations.add(a);
        }
        // When genotype output exists it replaces the per-file output entirely; null means the
        // annotations fall back to the filename key.
        Multimap<String, SequenceAnnotation> genotypeAnnotations = createGenotypeAnnotations(tokens, variantAnnotations, interval);
        if(genotypeAnnotations != null) {
            return genotypeAnnotations;
        }

        Multimap<String, SequenceAnnotation> annotations = ArrayListMultimap.create();

        annotations.putAll(filenameKey(filename), variantAnnotations);

        return annotations;
    }

    /**
     * The one place that derives the map key for annotations not split by sample; it returns the
     * filename as it is.
     */
    static String filenameKey(String filename) {
        return filename;
    }

    /**
     * Builds per-sample annotations from the GT subfield of each sample column. It returns null
     * when no sample names were given, the line has no FORMAT column, FORMAT lacks GT, or no
     * sample has an allele of 0 or higher. For GT '0/1' with ALT 'T,G', the sample gets a 'No
     * change' reference annotation plus one built from the T annotation with that sample's FORMAT
     * qualifiers. A sample is added only when it carries a non-reference allele, so a line whose
     * called samples are all 0/0 returns an empty, non-null map.
     */
    private Multimap<String, SequenceAnnotation> createGenotypeAnnotations(String[] tokens, List<SequenceAnnotation> variantAnnotations, SequenceAnnotationInterval interval) throws DocumentImportException {
        if(genotypes.isEmpty() || tokens.length < 9) {
            return null;
        }
        List<String> keys = Arrays.asList(tokens[8].split(":"));
        int gtIndex = keys.indexOf("GT");
        if(gtIndex == -1) {
            return null;
        }
        boolean noteworthy = false;
        Multimap<String, SequenceAnnotation> genotypeAnnotations = ArrayListMultimap.create();
        for(int i=0; i<genotypes.size(); i++) {
            List<Integer> nucleotideIndexes = new ArrayList<Integer>();
            // Sample columns missing from the end of the line are treated as '.', a wholly missing
            // call.
            String genotypeToken = i+9 < tokens.length ? tokens[i+9] : ".";
            List<String> genotypeFields = Arrays.asList(genotypeToken.split(":"));
            if(genotypeToken.equals(".")) {
                nucleotideIndexes.add(null);
            } else if(genotypeFields.size() <= gtIndex) {
                nucleotideIndexes.add(null);
            } else {
                String gt = genotypeFields.get(gtIndex);
                // Unphased calls use '/' and phased calls use '|'; a haploid call such as '1'
                // contains neither and yields a single index. Entries that cannot be parsed become
                // null, just like '.'.
                String[] nucleotideStrings = gt.split(gt.contains("/") ? "/" : "\\|");
                for(String indexString : nucleotideStrings) {
                    if(".".equals(indexString)) {
                        nucleotideIndexes.add(null);
                    }
                    else {
                        try {
                            nucleotideIndexes.add(Integer.parseInt(indexString));
                        } catch (NumberFormatException e) {
                            nucleotideIndexes.add(null);
                        }
                    }
                }
            }

            String sampleName = genotypes.get(i);
            List<SequenceAnnotation> variantAnnotationsForThisGenotype = new ArrayList<SequenceAnnotation>();
            boolean sampleHasVariant = false;
            for(Integer index : nucleotideIndexes) {
                SequenceAnnotation annotation;
                // A no-call produces a '?' placeholder spanning the REF that still carries FORMAT
                // qualifiers, but on its own it makes neither the sample nor the line noteworthy.
                if(index == null) {
                    annotation = createPolymorphismAnnotation("?", interval, tokens[3], "?", "?");
                    annotation.addQualifiers(createFormatQualifiers(keys, genotypeFields));
                }
                else if(index ==0) {
                    noteworthy = true;
                    // The reference call takes its name from the first alternative's
                    // reference-nucleotides qualifier, so variantAnnotations must hold at least
                    // one element; this annotation gets no FORMAT qualifiers.
                    annotation = new SequenceAnnotation(variantAnnotations.get(0).getQualifierValue(REFERENCE_NUCLEOTIDES_QUALIFIER), POLYMORPHISM_ANNOTATION_TYPE, interval);
                    annotation.addQualifier(CHANGE_QUALIFIER, NO_CHANGE_VALUE);
                }
                else {
                    noteworthy = sampleHasVariant = true;
                    // GT index n refers to the nth ALT, which is stored at position n-1.
                    if (index-1 < variantAnnotations.size()) {
                        annotation = new SequenceAnnotation(variantAnnotations.get(index - 1));
                        annotation.addQualifiers(createFormatQualifiers(keys, genotypeFields));
                    }
                    else {
                        // The message contains 'alternative allele count', which parse matches on
                        // so it can report the error without the line text.
                        throw new DocumentImportException("Unexpected alternative allele count: expected " + index + " but found " + variantAnnotations.size() + ".");
                    }
                }
                variantAnnotationsForThisGenotype.add(annotation);
            }
            if(sampleHasVariant) {
                genotypeAnnotations.putAll(sampleName, variantAnnotationsForThisGenotype);
            }
        }
        if(!noteworthy) {
            return null;
        }
        return genotypeAnnotations;
    }
    
    private static final Pattern NUCLEOTIDE_PATTERN = Pattern.compile("[ACGTNacgtn]+");

    /**
     * Empty strings count as nucleotides, while symbolic alleles such as '<DEL>' or '*' do not
     * match, so classify treats them as substitutions.
     */
    private static boolean isNucleotideSequence(String changeTo) {
        return "".equals(changeTo) || NUCLEOTIDE_PATTERN.matcher(changeTo).matches();
    }

    private static SequenceAnnotation createPolymorphismAnnotation(String changeTo, SequenceAnnotationInterval interval,
                                                                   String from, String to, String changeQualifierValue) {
        SequenceAnnotation annotation = new SequenceAnnotation(changeTo, POLYMORPHISM_ANNOTATION_TYPE, interval);
        annotation.addQualifier(REFERENCE_NUCLEOTIDES_QUALIFIER, from);
        annotation.addQualifier(VARIANT_NUCLEOTIDES_QUALIFIER, to);
        annotation.addQualifier(CHANGE_QUALIFIER, changeQualifierValue);
        return annotation;
    }

    /**
     * Counts equal leading characters, bounded by the shorter string: 'ACGT' and 'ACT' give 2.
     */
    private static int commonPrefixLength(String reference, String variant) {
        int shortestLength = Math.min(reference.length(), variant.length());

        for (int i = 0; i < shortestLength; i++) {
            if (reference.charAt(i) != variant.charAt(i)) {
                return i;
            }
        }
        return shortestLength;
    }

    /**
     * Works like commonPrefixLength but from the right end: 'ACGT' and 'AGT' give 2.
     */
    private static int commonSuffixLength(String reference, String variant) {
        int referenceLength = reference.length();
        int variantLength = variant.length();
        int shortestLength = Math.min(referenceLength, variantLength);
        for (int i = 0; i < shortestLength; i++) {
            if (reference.charAt(referenceLength - i - 1) != variant.charAt(variantLength - i - 1)) {
                return i;
            }
        }
        return shortestLength;
    }

    /**
     * Describes how an ALT allele differs from REF: the change type, plus how many bases at each
     * end are shared and so lie outside the changed region.
     */
    static class Variant {
        final VariantType type;
        private final int basesSameAtStart;
        private final int basesSameAtEnd;
        private final int referenceSequenceVariantLength;

        enum VariantType {
            Insertion("Insertion"),
            Deletion("Deletion"),
            Substitution("Substitution");
            private final String name;

            private VariantType(String name) {
                this.name = name;
            }
        }

        private Variant(VariantType type, int basesSameAtStart, int basesSameAtEnd,
                        int referenceSequenceVariantLength) {
            this.type = type;
            this.basesSameAtStart = basesSameAtStart;
            this.basesSameAtEnd = basesSameAtEnd;
            this.referenceSequenceVariantLength = referenceSequenceVariantLength;
        }

        /**
         * The result is a Deletion when REF is longer and the shared prefix plus suffix cover all
         * of ALT, and an Insertion in the mirrored case. Anything else, including equal lengths
         * and non-nucleotide ALTs, is a Substitution with nothing trimmed.
         */
        static Variant classify(String refAllele, String altAllele) {
            if(!isNucleotideSequence(altAllele)) {
                return new Variant(VariantType.Substitution, 0, 0, refAllele.length());
            }

            int referenceLength = refAllele.length();
            int variantLength = altAllele.length();
            
            if (referenceLength > variantLength) {
                int basesSameAtStart = commonPrefixLength(refAllele, altAllele);
                int basesSameAtEnd = commonSuffixLength(refAllele, altAllele);
                // Prefix and suffix can overlap on repeated bases, and clamping stops one ALT base
                // from being counted twice. With REF 'AAA' and ALT 'AA', prefix and suffix are
                // both 2, so the suffix is cut to 0, giving a deletion of the last A.
                if (basesSameAtStart + basesSameAtEnd >= variantLength) {
                    basesSameAtEnd = variantLength - basesSameAtStart;
                }
                // With REF 'ACGT' and ALT 'AT', prefix 1 plus suffix 1 equals the ALT length 2, so
                // the change is a deletion of 'CG'. REF 'ACG' against ALT 'TT' shares nothing and
                // falls through to Substitution.
                if (basesSameAtEnd + basesSameAtStart == variantLength) {
                    return new Variant(VariantType.Deletion, basesSameAtStart, basesSameAtEnd, refAllele.length());
                }
            } else if (refAllele.length() < altAllele.length()) {
                int basesSameAtStart = commonPrefixLength(refAllele, altAllele);
                int basesSameAtEnd = commonSuffixLength(refAllele, altAllele);
                if (basesSameAtStart + basesSameAtEnd >= referenceLength) {
                    basesSameAtEnd = referenceLength - basesSameAtStart;
                }
                // With REF 'A' and ALT 'ATG', prefix 1 plus suffix 0 equals the REF length 1, so
                // the change is an insertion whose added bases are 'TG'.
                if (basesSameAtEnd + basesSameAtStart == referenceLength) {
                    return new Variant(VariantType.Insertion, basesSameAtStart, basesSameAtEnd, refAllele.length());
                }
            }
            return new Variant(VariantType.Substitution, 0, 0, refAllele.length());
        }

        /**
         * Moves both ends of the REF span inward by the shared bases. The deletion ACGT->AT at 100
         * gives 101..102; the insertion A->ATG at 100 gives start 101 and end 100, so the end
         * comes before the start.
         */
        private SequenceAnnotationInterval toInterval(int basePairPosition) {
            return new SequenceAnnotationInterval(
                    basePairPosition + basesSameAtStart,
                    basePairPosition + referenceSequenceVariantLength - basesSameAtEnd - 1,
                    SequenceAnnotationInterval.Direction.none);
        }
    }

    private static SequenceAnnotation createVariantAnnotation(int position, String refAllele, String variantAllele) {
        int refLength = refAllele.length();
        int variantLength = variantAllele.length();
        Variant variantInfo = Variant.classify(refAllele, variantAllele);
        SequenceAnnotationInterval interval = variantInfo.toInterval(position);
        switch(variantInfo.type) {
            case Substitution: {
                return createPolymorphismAnnotation(variantAllele, interval, refAllele, variantAllele, refAllele + " -> " + variantAllele);
            }
            case Deletion: {
                // Keeps only the removed bases: 'ACGT'->'AT' gives 'CG' and the change '-CG', and
                // the annotation name is empty.
                String delRef = refAllele.substring(variantInfo.basesSameAtStart, refLength - variantInfo.basesSameAtEnd);
                return createPolymorphismAnnotation("", interval, delRef, "", "-" + delRef);
            }
            case Insertion: {
                // Keeps only the added bases: 'A'->'ATG' gives 'TG' and the change '+TG', and the
                // reference side is empty.
                String insertion = variantAllele.substring(variantInfo.basesSameAtStart, variantLength - variantInfo.basesSameAtEnd);
                return createPolymorphismAnnotation(insertion, interval, "", insertion, "+" + insertion);
            }
            default: {
                throw new IllegalStateException("This enum only has 3 values!");
            }
        }
    }

    /**
     * Splits INFO into ';'-separated entries. A bare flag becomes a 'Group' qualifier unless it is
     * INDEL in any letter case or '.', and a key=value entry goes through the qualifier factory as
     * INFO unless its value is '.'. An entry with more than one '=' only trips an assertion and
     * otherwise yields nothing.
     */
    private List<SequenceAnnotationQualifier> parseInfoQualifiers(String infoField) {
        List<SequenceAnnotationQualifier> infoQualifiers = new NullIgnoringList<SequenceAnnotationQualifier>();
        if(infoField == null) {
            return infoQualifiers;
        }

        String[] infoFields = infoField.split(";");
        for(String field : infoFields) {
            String[] infoFieldTokens = field.split("=");
            if(infoFieldTokens.length == 1) {
                //entries without a value become "Group" qualifiers, except "INDEL" and "."
                if (!infoFieldTokens[0].toLowerCase().equals("indel") && !infoFieldTokens[0].equals(".")) {
                    infoQualifiers.add(new SequenceAnnotationQualifier("Group", infoFieldTokens[0]));
                }
            }
            else if(infoFieldTokens.length == 2) {
                if(!infoFieldTokens[1].equals(".")) {
                    //entries whose value is "." are omitted from the annotation
                    infoQualifiers.add(metaInfoManager.createQualifier(MetaInfo.Type.INFO, infoFieldTokens[0], infoFieldTokens[1]));
                }
            } else {
                assert false : "Badly formatted VCF info field: '" + infoField + "'";
            }
        }

        return infoQualifiers;
    }

    /**
     * Pairs FORMAT keys with one sample's ':'-separated values by position. Keys beyond the last
     * value are ignored, but more values than keys is an error, and empty or '.' values are
     * skipped.
     */
    private List<SequenceAnnotationQualifier> createFormatQualifiers(List<String> keys, List<String> fields) throws DocumentImportException {
        List<SequenceAnnotationQualifier> qualifiers = new NullIgnoringList<SequenceAnnotationQualifier>();
        if(keys == null || fields == null) {
            return qualifiers;
        }
        if(keys.size() < fields.size()) {
            throw new DocumentImportException("VCF data has more fields than are defined by its format string. Format='" + StringUtilities.join(":", keys) + "' Data='" + StringUtilities.join(":", fields) + "'");
        }
        for(int i=0; i < fields.size(); i++) {
            String key = keys.get(i);
            String field = fields.get(i);
            if(field == null || field.isEmpty() || field.equals(".")) {
                continue;
            }
            qualifiers.add(metaInfoManager.createQualifier(MetaInfo.Type.FORMAT, keys.get(i), field));
        }
        return qualifiers;
    }
}
