/*
 * Turns one Polymorphism annotation on a sequence document into one VCF data line. The constructor
 * reads the annotation's qualifiers, pads insertions and deletions with a neighbouring base taken
 * from the document sequence, fills in missing alleles, converts the p-value into a Phred-scaled
 * quality and a percentage into a fraction, and seeds the INFO map. The second constructor then
 * swaps in caller-supplied FILTER, INFO and FORMAT values. toString writes the columns
 * tab-separated in getHeader order, with FORMAT keys and values only when there are any.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.fileimportexport.vcf.VcfRecordParser.Variant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VcfRecord {

    /**
     * The VCF marker for a missing or unknown value; any column with nothing to report is written
     * as this.
     */
    private final static String MISSING = ".";

    private String documentName;
    private int startPosition;
    private int endPosition;

    private String variantId;
    private String refAllele;
    private String altAllele;
    private String quality;
    private List<String> filters;
    private Map<String, String> infoFields;
    private Map<String, String> formatFields;

    /**
     * Lists the eight fixed columns in the same order toString writes them.
     */
    static String getHeader() {
        return "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO";
    }

    /**
     * Keys never written into multi-entry FILTER, INFO or FORMAT output.
     */
    private static final List<String> IGNORED_KEYS = Collections.singletonList("GT");

    private static final Pattern SCIENTIFIC_PATTERN = Pattern.compile("\\d+\\.\\d+[Ee][+-]?\\d+");

    // Keys will be output in the order they are added
    public VcfRecord(final SequenceDocument doc, SequenceAnnotation annotation) {
        if (!annotation.getType().equals("Polymorphism")) {
            throw new IllegalArgumentException("<html><b>Could not export these documents</b><br><br>Annotations must be of type polymorphism.</html>");
        }
        // The name becomes the CHROM column, and VCF does not allow whitespace there.
        this.documentName = underscoreSpaces(doc.getName());
        this.startPosition = minPosition(annotation);
        this.endPosition = maxPosition(annotation);
        refAllele = annotation.getQualifierValue("Reference Nucleotide(s)");
        altAllele = annotation.getQualifierValue("Variant Nucleotide(s)");

        Variant variant = Variant.classify(refAllele, altAllele);
        // Positions are read as 1-based, so charAt(p-1) is the base at position p. At position 1
        // there is no base before the variant, so the base after it is appended instead of
        // prepended.
        if(variant.type == Variant.VariantType.Insertion) {
            //an insertion doesn't match any bases in the document so we should ensure alleles and start position are correct
            if(startPosition == 1) {
                char base = doc.getCharSequence().charAt(maxPosition(annotation));
                refAllele = refAllele + base;
                altAllele = altAllele + base;
            }
            else {
                // An insertion whose minimum index lies past its maximum sits between two bases.
                // For example, min 11 and max 10 give start 10, and the base at index 9 (position
                // 10) is prepended to both alleles.
                if(startPosition > endPosition) {
                    startPosition--;
                }
                char base = doc.getCharSequence().charAt(startPosition-1);
                refAllele = base + refAllele;
                altAllele = base + altAllele;
            }
        }
        else if(variant.type == Variant.VariantType.Deletion) {
            //a deletion doesn't match any bases in the document so we should ensure alleles and start position are correct
            if(startPosition == 1) {
                char base = doc.getCharSequence().charAt(maxPosition(annotation));
                refAllele = refAllele + base;
                altAllele = altAllele + base;
            }
            else {
                // The record is moved to start at the base before the deletion. A deletion of
                // positions 20..22 gets start 19 and the base at index 18, which is position 19.
                startPosition--;
                char base = doc.getCharSequence().charAt(minPosition(annotation)-2);
                refAllele = base + refAllele;
                altAllele = base + altAllele;
            }
        }

        // An unknown reference is read from the document over positions start..end inclusive and
        // upper-cased. An empty stretch becomes ".".
        if("".equals(refAllele) || "?".equals(refAllele)) {
            refAllele = doc.getCharSequence().subSequence(startPosition>0?startPosition-1:0, endPosition)+"";
            if("".equals(refAllele)) {
                refAllele = MISSING;
            }
            else {
                refAllele = refAllele.toUpperCase();
            }
        }
        if("".equals(altAllele) || "?".equals(altAllele)) {
            altAllele = MISSING;
        }

        variantId = annotation.getQualifierValue("Variant ID");

        String pValue = annotation.getQualifierValue("Variant P-Value");
        // Falls back to the approximate p-value when the exact one is empty. If both are empty,
        // quality stays ".".
        if ("".equals(pValue)) {
            pValue = annotation.getQualifierValue("Variant P-Value (approximate)");
        }
        this.quality = MISSING;
        if(pValue.length() > 0) {
            this.quality = toPhredScore(pValue);
        }
        
        // Left empty here, so filterField writes ".".
        filters = new ArrayList<String>(1); // FILTER is not a mandatory field, MISSING represents unknown

        String variantFrequecy = annotation.getQualifierValue("Variant Frequency");
        // Only the text before the first space is kept.
        int spaceIndex = variantFrequecy.indexOf(" ");
        if(spaceIndex >= 0) {
            variantFrequecy = variantFrequecy.substring(0, spaceIndex);
        }
        if(variantFrequecy.endsWith("%")) {
            String woPercent = variantFrequecy.substring(0, variantFrequecy.length()-1).trim();
            int formatLength;
            // The output keeps two more decimals than the percentage had. "45.5%" gives 3 decimals
            // and "0.455"; "45%" gives 2 decimals and "0.45".
            if (woPercent.contains(".")) {
                formatLength = woPercent.length() - 1 - woPercent.indexOf(".") + 2;
            } else {
                formatLength = 2 ;
            }
            variantFrequecy = String.format("%."+formatLength+"f", Double.parseDouble(woPercent)/100);
        }
        infoFields = new LinkedHashMap<String, String>();
        // NS is the VCF count of samples with data, always one here. DP and AF are added only when
        // their source text is non-empty, in this insertion order.
        infoFields.put("NS", "1");
        if (!"".equals(annotation.getQualifierValue("Coverage"))) {
            infoFields.put("DP", annotation.getQualifierValue("Coverage"));
        }
        if (!"".equals(variantFrequecy)) {
            infoFields.put("AF", variantFrequecy);
        }
    }

    public VcfRecord(final SequenceDocument doc, SequenceAnnotation annotation, final Map<MetaInfoKey, String> extraMetaInfo){
        // Runs the full single-annotation setup first, so positions, alleles, ID and quality are
        // kept. Then FILTER, FORMAT and INFO are rebuilt from the supplied metadata only, which
        // drops the NS, DP and AF entries made above.
        this(doc, annotation);

        filters = new ArrayList<String>();
        formatFields = new LinkedHashMap<String, String>();
        infoFields = new LinkedHashMap<String, String>();

        for (Map.Entry<MetaInfoKey, String> entry : extraMetaInfo.entrySet()) {
            String key = entry.getKey().getName();
            String value = entry.getValue();

            if (entry.getKey().getType() == MetaInfo.Type.FILTER) {
                // For FILTER entries it is the value, not the key's name, that is recorded.
                filters.add(value); 
            } else if (entry.getKey().getType() == MetaInfo.Type.FORMAT) {
                formatFields.put(key, value);
            } else if (entry.getKey().getType() == MetaInfo.Type.INFO){
                // Spaces are removed from INFO values because the INFO column is written as one
                // unbroken key=value list.
                infoFields.put(key, value.replace(" ",""));
            }
        }

    }

    /**
     * With no intervals this returns Integer.MAX_VALUE; maxPosition returns 0 in the same case.
     */
    private static int minPosition(SequenceAnnotation annotation) {
        int min = Integer.MAX_VALUE;
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            min = Math.min(min, interval.getMinimumIndex());
        }
        return min;
    }

    private static int maxPosition(SequenceAnnotation annotation) {
        int max = 0;
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            max = Math.max(max, interval.getMaximumIndex());
        }
        return max;
    }

    private String underscoreSpaces(String name) {
        return name.replace(" ", "_");
    }

    private String idOrMissing() {
        return ((variantId != null) && (!(variantId.length() == 0))) ? variantId : MISSING;
    }

    public String getDocumentName() {
        return documentName;
    }

    private int getStartPosition() {
        return startPosition;
    }

    private int getEndPosition() {
        return endPosition;
    }

    private String getRefAllele() {
        return refAllele;
    }

    private String getAltAllele() {
        return altAllele;
    }

    public String getQuality() {
        return quality;
    }

    /**
     * A single filter is returned exactly as stored. Two or more are joined with ";", skipping
     * null entries and ignored keys.
     */
    private String filterField() {
        if (filters == null || filters.isEmpty()) {
            return MISSING;
        } else if (filters.size() == 1) {
            return filters.get(0);
        } else {
            StringBuilder value = new StringBuilder();
            for (String key : filters) {
                if (key != null && !IGNORED_KEYS.contains(key)) {
                    value.append(key);
                    value.append(";");
                }
            }
            // Removes the trailing separator. If every entry was skipped, the result is an empty
            // string rather than ".".
            if (value.lastIndexOf(";") !=-1 ) {
                value.deleteCharAt(value.lastIndexOf(";"));
            }

            return value.toString();

        }
    }

    public Map<String, String> getInfo() {
        return infoFields;
    }

    /**
     * Writes key=value pairs joined by ";" in insertion order, skipping null values and ignored
     * keys. Values ending in "%" become fractions, so "12.5%" is written as "0.125".
     */
    private String infoField() {
        if (infoFields == null || infoFields.isEmpty()) {
            return MISSING;
        } else {
            StringBuilder value = new StringBuilder();
            for (Map.Entry<String, String> entry : infoFields.entrySet()) {
                if (infoFields.get(entry.getKey()) == null || IGNORED_KEYS.contains(entry.getKey())) {
                    continue;
                }
                String prop = entry.getValue();
                value.append(entry.getKey()).append("=")
                        .append((prop.endsWith("%") ? percentToFraction(prop) : prop)).append(";");
            }
            if (value.lastIndexOf(";") !=-1 ) {
                value.deleteCharAt(value.lastIndexOf(";"));
            }

            return value.toString();
        }
    }

    private String formatKeys(){
        if(formatFields == null || formatFields.isEmpty()) {
           return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> stringStringEntry : formatFields.entrySet()) {
                // A lone FORMAT field whose value cannot be parsed as a number (percentToFraction
                // gives ".") suppresses the whole key list.
                if ((formatFields.size() == 1) && (MISSING.equals(percentToFraction(stringStringEntry.getValue())))) {
                    return "";
                } else if ((stringStringEntry.getValue() == null) || IGNORED_KEYS.contains(stringStringEntry.getKey())){
                    continue;
                }
                sb.append(stringStringEntry.getKey()).append(":");
            }
            if (sb.lastIndexOf(":") !=-1 ) {
                sb.deleteCharAt(sb.lastIndexOf(":"));
            }
            return sb.toString();
        }
    }

    /**
     * Values are joined by ":" in the same map order as formatKeys, with percentages turned into
     * fractions. A result of exactly "." is written as empty.
     */
    private String formatValues(){
        if (formatFields == null || formatFields.isEmpty()) {
            return "";
        } else  {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> stringStringEntry : formatFields.entrySet()) {
                if ((stringStringEntry.getKey() == null) || IGNORED_KEYS.contains(stringStringEntry.getKey())){
                    continue;
                }
                sb.append(stringStringEntry.getValue().endsWith("%") ? percentToFraction(stringStringEntry.getValue()) : stringStringEntry.getValue()).append( ":");
            }
            if (sb.lastIndexOf(":") !=-1 ) {
                sb.deleteCharAt(sb.lastIndexOf(":"));
            }
            return MISSING.equals(sb.toString()) ? "" : sb.toString();
        }
    }

    /**
     * Concatenates name, start, end and both alleles with no separators, upper-cased, so records
     * that differ only in letter case share a key.
     */
    public String getUniqueKey() {
        return (getDocumentName()+getStartPosition()+getEndPosition()+refAllele+altAllele).toUpperCase();
    }

    /**
     * Cuts the text at the first "%" and divides by 100, keeping two more decimals than the input
     * had. "7%" gives "0.07". Unparseable text is logged and becomes "." instead of throwing.
     */
    private String percentToFraction(final String decimal) throws NumberFormatException {
        String noPercent = (decimal.contains("%") ? decimal.substring(0, decimal.indexOf("%")) : decimal);
        int formatLength;
        if (noPercent.contains(".")) {
            formatLength = noPercent.length() - 1 - noPercent.indexOf(".") + 2;
        } else {
            formatLength = 2 ;
        }
        try {
            return String.format("%." + formatLength + "f", Double.parseDouble(noPercent) / 100);
        } catch (NumberFormatException e) {
            Logs.warning(e.getMessage());
            return MISSING;
        }
    }

    private static final String MAX_PHRED_SCORE = "3200";

    /**
     * Quality is -10·log10(p). For example, p 0.01 gives "20.00" and p 1 gives "0.00". Values
     * outside [0,1] give ".".
     */
    public static String toPhredScore(String pValue) {
        double phredScore;
        String formattedScore;
        try {
            double value = Double.parseDouble(pValue);
            if(value < 0 || value > 1) {
                return MISSING;
            }
            if(value == 1) {
                phredScore = 0;
            }
            else {
                phredScore = -10*Math.log10(value);
                // p 0 gives infinity from log10, and very small p gives huge scores. Both are
                // capped at 3200.
                if(phredScore > Double.parseDouble(MAX_PHRED_SCORE)) {
                    phredScore = Double.parseDouble(MAX_PHRED_SCORE);
                }
            }
            formattedScore = String.format("%.2f", phredScore);
        } catch (NumberFormatException e) {
            // Text that fails to parse but has the d.dE±d shape is given the capped score. Any
            // other unparseable text becomes ".".
            Matcher matcher = SCIENTIFIC_PATTERN.matcher(pValue);
            if (matcher.matches()) {
                formattedScore = String.format("%.2f", Double.parseDouble(MAX_PHRED_SCORE));
            } else {
                formattedScore = MISSING;
            }
        }
        return formattedScore;
    }

    @Override
    public String toString() {
        // FORMAT keys and values are added as two extra tab-separated columns only when FORMAT
        // fields exist. trim drops trailing tabs left when both come out empty.
        return (getDocumentName() + "\t" +
                getStartPosition() + "\t" +
                idOrMissing() + "\t" +
                getRefAllele() + "\t" +
                getAltAllele() + "\t" +
                getQuality() + "\t" +
                filterField() + "\t" +
                infoField() + 
                ((formatFields == null || formatFields.isEmpty() ? "" : "\t" + formatKeys() + "\t" + formatValues()))
        ).trim();
    }


}
