/*
 * Turns one VCF data line into polymorphism annotations grouped by track name. The fixed columns
 * give a position, a reference and comma-separated alternate alleles. ID, QUAL, FILTER, INFO and
 * the first sample's FORMAT values become qualifiers shared by every allele annotation. Each
 * alternate allele yields one annotation: it spans the whole reference in VCF style, and otherwise
 * is trimmed to the changed bases through Variant.classify. When the sample columns carry a GT
 * field, the annotations are regrouped per sample by genotype; otherwise they all go under one
 * group named after the source file.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

class VcfRecordParser {

    private static final String POLYMORPHISM = "Polymorphism";
    private static final String POLYMORPHISM_TYPE = "Polymorphism Type";
    static final String CHANGE = "Change";
    static final String REFERENCE_NUCLEOTIDES = "Reference Nucleotide(s)";
    static final String VARIANT_NUCLEOTIDES = "Variant Nucleotide(s)";
    /**
     * True in VCF-style mode: each allele annotation spans the whole reference and is named after
     * its allele.
     */
    private final boolean namePerAllele;
    private final String sourceName;
    private final List<String> sampleNames;
    private final HeaderCollector headerParser;
    static final String NO_CHANGE = "No change";

    VcfRecordParser(boolean namePerAllele, String sourceName, List<String> sampleNames, HeaderCollector headerParser) {
        this.namePerAllele = namePerAllele;
        this.sourceName = sourceName;
        this.sampleNames = sampleNames;
        this.headerParser = headerParser;
    }

    /**
     * Any Throwable from parsing is printed and rethrown as a DocumentImportException carrying the
     * line text. This includes a non-numeric POS, a genotype index past the alleles, or a failed
     * assert when assertions are on.
     */
    public Multimap<String, SequenceAnnotation> parseLine(String line) throws DocumentImportException {
        try {
            return parseRecord(line);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new DocumentImportException("Error parsing VCF line: '" + line + "'" + ": " + e.getMessage(), e);
        }
    }

    private Multimap<String, SequenceAnnotation> parseRecord(String line) throws DocumentImportException {

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        // Columns in order: CHROM, POS, ID, REF, ALT, QUAL, FILTER, INFO, an optional FORMAT, then
        // one per sample.
        String[] tokens = line.split("\t");

        if(tokens.length < 8) {
            throw new DocumentImportException("Expected at least 8 tokens on line, found only " + tokens.length);
        }

        int start = Integer.parseInt(tokens[1]);
        String id = tokens[2];
        String refNucleotides = tokens[3];
        String alternateNucleotides = tokens[4];
        String quality = tokens[5];
        String filter = tokens[6];
        String info = tokens[7];
        String format = null;
        if(tokens.length >= 9) {
            format = tokens[8];
        }

        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        if(!id.equals("") && !id.equals(".")) {
            qualifiers.add(new SequenceAnnotationQualifier("Variant ID", id));
        }
        // Unlike ID and FILTER, a quality of "." is kept as the value ".".
        if(!quality.equals("")) {
            qualifiers.add(new SequenceAnnotationQualifier("Qual", quality));
        }
        if(!filter.equals("") && !filter.equals(".")) {
            qualifiers.add(new SequenceAnnotationQualifier("Failed Filters", filter));
        }
        qualifiers.addAll(parseInfo(info));
        // Only the first sample column is paired with FORMAT here. With assertions off, a missing
        // sample column just skips these qualifiers.
        if(format != null && !format.equals("")) {
            assert tokens.length >= 10 : "Expected 10 columns in VCF line due to non empty format field.";
            if(tokens.length >= 10) {
                qualifiers.addAll(parseFormat(format, tokens[9]));
            }
        }


        // POS 100 with REF "ACG" gives 100 to 102, the span of the whole reference.
        SequenceAnnotationInterval unionInterval = new SequenceAnnotationInterval(start, start + refNucleotides.length() - 1, SequenceAnnotationInterval.Direction.none);
        for(String alternateNucleotide : alternateNucleotides.split(",")) {
            SequenceAnnotation newAnnotation;
            if(namePerAllele) {
                // For example, REF "ACG" and ALT "T" give an annotation named "T" over 100 to 102
                // with change "ACG->T".
                newAnnotation = createPolymorphism(alternateNucleotide, unionInterval, refNucleotides, alternateNucleotide, refNucleotides + "->" + alternateNucleotide);
            }else {
                newAnnotation = createAnnotation(start, refNucleotides, alternateNucleotide);
            }
            // Classified here as well, because the type qualifier is wanted in both modes, while
            // createAnnotation classifies only for trimming.
            Variant variant = Variant.classify(refNucleotides, alternateNucleotide);
            newAnnotation.addQualifier(POLYMORPHISM_TYPE, variant.type.name);

            // The same qualifier list is added to every allele annotation of the line.
            newAnnotation.addQualifiers(qualifiers);
            annotations.add(newAnnotation);
        }

        // Null means the samples could not be read as genotypes, and the record falls back to one
        // group holding every allele annotation.
        Multimap<String,SequenceAnnotation> genotypesMap = buildGenotypeAnnotations(tokens, annotations, unionInterval);
        if(genotypesMap != null) {
            return genotypesMap;
        }

        Multimap<String, SequenceAnnotation> returnedGroup = ArrayListMultimap.create();
        returnedGroup.putAll(withGenotypeSuffix(sourceName, sampleNames), annotations);
        return returnedGroup;
    }

    static String withGenotypeSuffix(String sourceName, List<String> sampleNames) {
        // With samples the group is "a.vcf"; with no sample columns it is "a.vcf all genotypes".
        return sourceName + (sampleNames.isEmpty() ? " all genotypes" : "");
    }

    private Multimap<String,SequenceAnnotation> buildGenotypeAnnotations(String[] tokens, List<SequenceAnnotation> individualAnnotations, SequenceAnnotationInterval unionInterval) {
        // Needs exactly one column per sample after the nine fixed ones and a GT entry in FORMAT;
        // otherwise the result is null.
        if(sampleNames.isEmpty() || tokens.length != 9 + sampleNames.size()) {
            return null;
        }
        String[] format = tokens[8].split(":");
        List<String> formatList = Arrays.asList(format);
        int gtIndex = formatList.indexOf("GT");
        if(gtIndex == -1) {
            return null;
        }
        Multimap<String, SequenceAnnotation> returnedAnnotations = ArrayListMultimap.create();
        for(int sampleIndex = 0; sampleIndex < sampleNames.size(); sampleIndex++) {
            String sampleColumn = tokens[9+sampleIndex];
            String[] sampleTokens = sampleColumn.split(":");
            if(sampleTokens.length != formatList.size()) {
                // One malformed sample column discards the genotypes of every sample on the line,
                // not just its own.
                return null;
            }
            String genotypeString = sampleTokens[gtIndex];
            List<Integer> genotypes = new ArrayList<Integer>();
            // Unphased "0/1" splits on "/" and phased "1|2" on "|", giving [0,1] and [1,2]; "./."
            // gives [null,null].
            String[] genotypeStrings = genotypeString.split(genotypeString.contains("/") ? "/" : "\\|");
            for(String g : genotypeStrings) {
                if(".".equals(g)) {
                    genotypes.add(null);
                } else {
                    genotypes.add(Integer.parseInt(g));
                }
            }
            String sampleName = sampleNames.get(sampleIndex);
            List<SequenceAnnotation> sampleAnnotations = new ArrayList<SequenceAnnotation>();
            boolean hasVariant = false;
            for(Integer genotype : genotypes) {
                SequenceAnnotation annotation;
                // A "." allele counts as a variant and gets a "?" annotation over the whole
                // reference span.
                if (genotype == null) {
                    hasVariant = true;
                    annotation = createPolymorphism("?", unionInterval, tokens[3], "?", "?");
                } else if(genotype == 0) {
                    // Allele 0 is the reference. It is named by the reference value on the first
                    // allele annotation, which in trimmed mode may be only the deleted bases, or
                    // empty for an insertion.
                    annotation = new SequenceAnnotation(individualAnnotations.get(0).getQualifierValue(REFERENCE_NUCLEOTIDES), POLYMORPHISM, unionInterval);
                    annotation.addQualifier(CHANGE, NO_CHANGE);
                } else {
                    hasVariant = true;
                    // Allele n is the nth ALT allele, stored at index n-1; each sample gets its
                    // own copy.
                    annotation = individualAnnotations.get(genotype-1);
                    annotation = new SequenceAnnotation(annotation);
                }
                sampleAnnotations.add(annotation);
            }
            // A sample whose alleles are all 0, such as "0/0", gets no entry. So a line where
            // every sample matches the reference returns an empty map rather than null.
            if(hasVariant) {
                returnedAnnotations.putAll(sampleName, sampleAnnotations);
            }
        }
        return returnedAnnotations;
    }

    private static final Pattern NUCLEOTIDE_PATTERN = Pattern.compile("[ACGTNacgtn]+");
    private static boolean isNucleotides(String string) {
        // The empty string counts as nucleotides; symbolic alleles such as "<DEL>" or "*" do not.
        return "".equals(string) || NUCLEOTIDE_PATTERN.matcher(string).matches();
    }

    private static SequenceAnnotation createPolymorphism(String displayName, SequenceAnnotationInterval interval, String reference, String variant, String change) {
        SequenceAnnotation annotation = new SequenceAnnotation(displayName, POLYMORPHISM, interval);
        annotation.addQualifier(REFERENCE_NUCLEOTIDES, reference);
        annotation.addQualifier(VARIANT_NUCLEOTIDES, variant);
        annotation.addQualifier(CHANGE, change);
        return annotation;
    }

    // Number of leading characters the two strings share
    private static int commonPrefixLength(String s1, String s2) {
        int prefixLength = 0;
        int maxPrefixLength = Math.min(s1.length(), s2.length());
        for(; prefixLength < maxPrefixLength; prefixLength++) {
            // For example, "ACG" and "AG" share 1 leading character.
            if(s1.charAt(prefixLength) != s2.charAt(prefixLength)) {
                return prefixLength;
            }
        }
        return prefixLength;
    }
    // Number of trailing characters the two strings share
    private static int commonSuffixLength(String s1, String s2) {
        int postfixLength = 0;
        int len1 = s1.length();
        int len2 = s2.length();
        int maxPostfixLength = Math.min(len1, len2);
        // For example, "ACG" and "AG" share the trailing "G", length 1, while "AAA" and "AA" give
        // 2.
        for(; postfixLength < maxPostfixLength; postfixLength++) {
            if(s1.charAt((len1-postfixLength)-1) != s2.charAt((len2-postfixLength)-1)) {
                return postfixLength;
            }
        }
        return postfixLength;
    }

    static class Variant {
        final VariantType type;
        private final int prefixLength;
        private final int suffixLength;
        private final int length;

        enum VariantType {
            Insertion("Insertion"), Deletion("Deletion"), Substitution("Substitution");

            private final String name;

            VariantType(String name) {
                this.name = name;
            }
        }

        private Variant(VariantType type, int prefixLength, int suffixLength, int length) {
            this.type = type;
            this.prefixLength = prefixLength;
            this.suffixLength = suffixLength;
            this.length = length;
        }

        /**
         * A length change counts as a pure deletion or insertion only when the shared prefix and
         * suffix together cover the shorter allele. Anything else, including equal lengths, is a
         * substitution over the whole reference.
         */
        static Variant classify(String ref, String alt) {
            if(!isNucleotides(alt)) {
                // we have something like <DEL>, it can't be an insertion
                return new Variant(VariantType.Substitution, 0, 0, ref.length());
            }
            int refLength = ref.length();
            int altLength = alt.length();
            if(refLength > altLength) {
                int prefixLength = commonPrefixLength(ref, alt);
                int suffixLength = commonSuffixLength(ref, alt);
                // Prefix and suffix can overlap in repeats: REF "AAA" and ALT "AA" give prefix 2
                // and suffix 2, so the suffix is cut to 0 and the deletion is the third base.
                if(prefixLength + suffixLength >= altLength) {
                    suffixLength = altLength - prefixLength;
                }
                // For example, REF "ACG" and ALT "AG" give prefix 1 plus suffix 1, which equals 2,
                // so this is a deletion of "C". REF "ACG" and ALT "T" share nothing and stay a
                // substitution.
                if((suffixLength + prefixLength) == altLength) {
                    return new Variant(VariantType.Deletion, prefixLength, suffixLength, ref.length());
                }
            } else if(ref.length() < alt.length()) {
                int prefixLength = commonPrefixLength(ref, alt);
                int suffixLength = commonSuffixLength(ref, alt);

                if(prefixLength + suffixLength >= refLength) {
                    suffixLength = refLength - prefixLength;
                }
                if((suffixLength + prefixLength) == refLength) {
                    // For example, REF "A" and ALT "AT" give prefix 1 and suffix 0, which matches
                    // the reference length, so this is an insertion of "T".
                    return new Variant(VariantType.Insertion, prefixLength, suffixLength, ref.length());
                }
            }
            return new Variant(VariantType.Substitution, 0, 0, ref.length());
        }

        private SequenceAnnotationInterval intervalAt(int start) {
            // Trims the shared bases from both ends of the reference span: the "ACG" to "AG"
            // deletion at 100 covers 101 to 101.
            return new SequenceAnnotationInterval(start + prefixLength, (start + length) - suffixLength - 1, SequenceAnnotationInterval.Direction.none);
        }
    }

    private static SequenceAnnotation createAnnotation(int start, String ref, String alt) {
        int refLength = ref.length();
        int altLength = alt.length();
        Variant variant = Variant.classify(ref, alt);
        SequenceAnnotationInterval interval = variant.intervalAt(start);
        switch (variant.type) {
            case Substitution:
                return createPolymorphism(alt, interval, ref, alt, ref + "->" + alt);
            case Deletion:
                // Deletion: the reference bases between the shared ends, for example "C" with
                // change "-C"; the annotation is unnamed and its variant is empty.
                String deleted = ref.substring(variant.prefixLength, refLength - variant.suffixLength);
                return createPolymorphism("", interval, deleted, "", "-" + deleted);
            case Insertion:
                // Insertion: the alternate bases between the shared ends, for example "T" with
                // change "+T"; the reference is empty.
                String inserted = alt.substring(variant.prefixLength, altLength - variant.suffixLength);
                return createPolymorphism(inserted, interval, "", inserted, "+" + inserted);
            default:
                throw new IllegalStateException("This enum only has 3 values!");
        }
    }


    private List<SequenceAnnotationQualifier> parseInfo(String info) {
        List<SequenceAnnotationQualifier> qualifiers = new NullIgnoringList<SequenceAnnotationQualifier>();
        if(info == null) {
            return qualifiers;
        }
        // For example, "DP=14;DB;INDEL" gives a DP qualifier from the header collector and Group
        // "DB"; "INDEL" in any case and "." are dropped.
        String[] parts = info.split(";");
        for(String part : parts) {
            String[] pairs = part.split("=");
            if(pairs.length == 1) {
                if(!pairs[0].toLowerCase().equals("indel") && !pairs[0].equals(".")) {
                    //this is a flag, so we just put it in an annotation group
                    qualifiers.add(new SequenceAnnotationQualifier("Group", pairs[0]));
                }
            } else if(pairs.length == 2) {
                qualifiers.add(headerParser.createQualifier(pairs[0], pairs[1]));
            }else {
                // A part with more than one "=" fails only when assertions are enabled; otherwise
                // it is skipped.
                assert false : "Badly formatted VCF info field: '" + info + "'";
            }
        }
        return qualifiers;
    }

    private List<SequenceAnnotationQualifier> parseFormat(String format, String data) {
        List<SequenceAnnotationQualifier> qualifiers = new NullIgnoringList<SequenceAnnotationQualifier>();
        if(format == null || data == null) {
            return qualifiers;
        }

        String[] termsBits = format.split(":");
        String[] dataBits = data.split(":");
        // Fewer data fields than keys is accepted: "GT:DP" with "0/1" gives only GT. More data
        // fields than keys overrun termsBits when assertions are off, and parseLine wraps the
        // resulting exception.
        assert termsBits.length >= dataBits.length : "VCF format field didn't match its data. Format='" + format + "' Data='" + data + "'";
        for(int i = 0; i < dataBits.length; i++) {
            qualifiers.add(headerParser.createQualifier(termsBits[i], dataBits[i]));
        }
        return qualifiers;
    }
}
