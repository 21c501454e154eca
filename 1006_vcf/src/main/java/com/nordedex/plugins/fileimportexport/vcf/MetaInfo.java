/*
 * Parses VCF "##" definition lines of the INFO, FILTER, FORMAT and ALT kinds into a key and a
 * description, and turns them into annotation qualifiers. parse takes the ID field as the key and
 * the value of the last field, unquoted, as the description. A table of standard INFO keys can
 * supply a shorter display name. A description under 20 characters serves as both name and value;
 * a longer one keeps the key as the qualifier name. isMetaInfoLine is a prefix test for the same
 * four kinds.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.StringSplitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

class MetaInfo {
    enum Type {INFO, FILTER, FORMAT, ALT}

    private final Type type;
    final String key;
    final String displayName;
    final String value;

    /**
     * The three-argument form leaves displayName null, so toQualifier names the qualifier by its
     * key, and the third argument becomes the value.
     */
    MetaInfo(Type type, String key, String value) {
        this(type, key, null, value);
    }
    MetaInfo(Type type, String key, String displayName, String value) {
        this.type = type;
        this.key = key;
        this.displayName = displayName;
        this.value = value;
    }
    public SequenceAnnotationQualifier toQualifier() {
        return new SequenceAnnotationQualifier(displayName != null ? displayName : key, value);
    }

    static boolean isMetaInfoLine(String line) {
        for (Type type : Type.values()) {
            // Only the prefix is tested; the rest of the line's layout is not checked.
            if (line.startsWith("##" + type.name())) {
                return true;
            }
        }
        return false;
    }

    static MetaInfo parse(String line) throws DocumentImportException {
        if(!line.startsWith("##")) {
            return null;
        }
        int firstEquals = line.indexOf("=");
        // The text between "##" and the first "=" names the type, for example "INFO" from
        // "##INFO=<...>".
        Type type = Type.valueOf(line.substring(2, firstEquals));
        if(type == null) {
            return null;
        }
        // Skips the "=<" after the type and drops the closing ">". For example,
        // "##INFO=<ID=DP,Number=1,Type=Integer,Description="Depth">" leaves
        // "ID=DP,Number=1,Type=Integer,Description="Depth"". That gives key "DP" and, once the
        // quotes are removed, the description "Depth".
        String rest = line.substring(firstEquals + 2, line.length() - 1);
        List<String> parts = StringSplitter.split(Pattern.compile(","), rest);

        String key = parseValue(parts.get(0));
        // The last field is taken as the description; if either field fails parseValue, parse
        // returns null.
        String displayName = parseValue(parts.get(parts.size() - 1));
        if(key == null || displayName == null) {
            return null;
        }
        if(displayName.startsWith("\"") && displayName.endsWith("\"")) {
            displayName = displayName.substring(1, displayName.length() - 1);
        }
        MetaInfo info = new MetaInfo(type, key, displayName);
        if (displayNames.containsKey(info)) {
            return new MetaInfo(info.type, info.key, displayNames.get(info), info.value);
        }
        // "Depth" is under 20 characters, so it becomes both the qualifier name and its value; a
        // longer description becomes the value under the key DP.
        if(displayName.length() < 20) {
            return new MetaInfo(info.type, info.key, displayName, displayName);
        }
        return info;
    }

    private static String parseValue(String metaInfoField) throws DocumentImportException {
        // A field must split into exactly two parts: "ID=DP" gives "DP", while "ID" or "A=B=C"
        // give null.
        List<String> fields = StringSplitter.split(Pattern.compile("="), metaInfoField);
        if(fields.size() != 2) {
            return null;
        }
        return fields.get(1);
    }

    /**
     * Standard INFO keys with their descriptions, each mapped to a shorter display name that parse
     * substitutes when the table holds its entry.
     */
    private static Map<MetaInfo, String> displayNames = new HashMap<MetaInfo, String>();
    static {
        displayNames.put(new MetaInfo(Type.INFO, "AA", "ancestral allele"), "Ancestral allele");
        displayNames.put(new MetaInfo(Type.INFO, "AC", "allele count in genotypes, for each ALT allele, in the same order as listed"), "Allele count");
        displayNames.put(new MetaInfo(Type.INFO, "AF", "allele frequency for each ALT allele in the same order as listed: use this when estimated from primary data, not called genotypes"), "Allele frequency");
        displayNames.put(new MetaInfo(Type.INFO, "AN", "total number of alleles in called genotypes"), "Number of alleles");
        displayNames.put(new MetaInfo(Type.INFO, "BQ", "RMS base quality at this position"), "Base quality");
        displayNames.put(new MetaInfo(Type.INFO, "CIGAR", "cigar string describing how to align an alternate allele to the reference allele"), "CIGAR");
        displayNames.put(new MetaInfo(Type.INFO, "DB", "dbSNP membership"), "dbSNP membership");
        displayNames.put(new MetaInfo(Type.INFO, "DP", "combined depth across samples, e.g. DP=154"), "Depth");
        displayNames.put(new MetaInfo(Type.INFO, "END", "end position of the variant described in this record (for use with symbolic alleles)"), "End position");
        displayNames.put(new MetaInfo(Type.INFO, "H2", "membership in hapmap2"), "hapmap2 membership");
        displayNames.put(new MetaInfo(Type.INFO, "H3", "membership in hapmap3"), "hapmap3 membership");
        displayNames.put(new MetaInfo(Type.INFO, "MQ", "RMS mapping quality, e.g. MQ=52"), "Mapping quality");
        displayNames.put(new MetaInfo(Type.INFO, "MQ0", "Number of MAPQ == 0 reads covering this record"), "MAPQ == 0 count");
        displayNames.put(new MetaInfo(Type.INFO, "NS", "Number of samples with data"), "Number of samples");
        displayNames.put(new MetaInfo(Type.INFO, "SB", "strand bias at this position"), "Strand bias");
        displayNames.put(new MetaInfo(Type.INFO, "SOMATIC", "indicates that the record is a somatic mutation, for cancer genomics"), "Somatic mutation");
        displayNames.put(new MetaInfo(Type.INFO, "VALIDATED", "validated by follow-up experiment"), "Validated");
        displayNames.put(new MetaInfo(Type.INFO, "1000g", "membership in 1000 Genomes"), "1000 genome membership");
    }
}
