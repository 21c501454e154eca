/*
 * Converts one SnapGene Feature XML element into a sequence annotation. The constructor reads the
 * type, name and directionality, turns each standard Segment child into an interval with
 * SnapGeneIntervalParser, and passes each Q child to parseQualifiers. parseQualifiers maps the
 * qualifier name onto a SnapGeneQualifier constant that lists which V attributes to read.
 * buildQualifier then formats those values into one qualifier per V child. The two static methods
 * need only an element, and toSequenceAnnotation packages the state fixed in the constructor.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom.Attribute;
import org.jdom.Element;

public class SnapGeneFeature {

    /**
     * Filled in segment order, or reversed when swappedSegmentNumbering is 1; gap segments add
     * nothing.
     */
    private final List<SequenceAnnotationInterval> intervals;
    private final List<SequenceAnnotationQualifier> qualifiers;
    private final String type;
    private final String name;

    SnapGeneFeature(Element featureElement, int sequenceLength) throws DocumentImportException {
        // An empty type attribute becomes misc_feature.
        type = typeOrDefault(featureElement.getAttributeValue("type"));
        String nameAtt = featureElement.getAttributeValue("name");
        if(nameAtt == null) {
            name = "";
        }else {
            name = nameAtt;
        }

        String directionString = featureElement.getAttributeValue("directionality");
        String swappedNumberingString = featureElement.getAttributeValue("swappedSegmentNumbering");
        // Parsed once and applied to every segment of the feature.
        SequenceAnnotationInterval.Direction direction = parseDirection(directionString);
        intervals = new LinkedList<SequenceAnnotationInterval>();
        qualifiers = new LinkedList<SequenceAnnotationQualifier>();

        //noinspection unchecked
        for (Element segmentEl : (List<Element>) featureElement.getChildren("Segment")) {
            // Every segment needs a type; only gap (skipped) and standard (parsed) are accepted,
            // ignoring case, and any other type stops the import.
            String segmentType = segmentEl.getAttributeValue("type");
            if(segmentType == null) {
                throw new DocumentImportException("Annotation interval has no segment type");
            }
            if(segmentType.equalsIgnoreCase("gap")) {
                continue;
            }else if(!segmentType.equalsIgnoreCase("standard")) {
                throw new DocumentImportException("Unknown annotation interval segment type: "+segmentType);
            }

            String intervalString = segmentEl.getAttributeValue("range");
            try {
                // A null result and a NumberFormatException both mean the range text is malformed,
                // and both report the range as written.
                SequenceAnnotationInterval interval = SnapGeneIntervalParser.parseInterval(intervalString, direction, sequenceLength);

                if(interval == null) {
                    throw new DocumentImportException("Wrong format for annotation interval: "+intervalString);
                }
                intervals.add(interval);
            } catch (NumberFormatException ex) {
                throw new DocumentImportException("Wrong format for annotation interval: "+intervalString);
            }
        }

        // Reverses the whole list only after all segments are parsed; any value other than "1"
        // keeps the file order.
        if(swappedNumberingString != null && !(swappedNumberingString.isEmpty()) && swappedNumberingString.equals("1")) {
            Collections.reverse(intervals);
        }

        for (final Object o : featureElement.getChildren("Q")) {
            Element qualifierElement = (Element) o;
            for(SequenceAnnotationQualifier qualifier : parseQualifiers(qualifierElement)) {


                // For features split into several intervals, commas are removed from the
                // translation, e.g. "MKV,LL" becomes "MKVLL"; single-interval translations are
                // kept as written.
                if(intervals.size() > 1 && qualifier.getName().equalsIgnoreCase("translation")) {
                    String value = qualifier.getValue();
                    value = value.replace(",", "");
                    qualifier = new SequenceAnnotationQualifier("translation", value);
                }
                if(qualifier.getName().equals("codon_start")) {
                    if(qualifier.getValue().equals("-1")) {
                        //codon_start=-1 is not kept
                        continue;
                    }
                }
                qualifiers.add(qualifier);
            }
        }
    }

    /**
     * Maps 0 to none, 1 to leftToRight, 2 to rightToLeft and 3 to bothWays, and treats a missing
     * or empty value as none. Any other number, or text that is not a number, raises
     * DocumentImportException, which stops the feature's import.
     */
    private SequenceAnnotationInterval.Direction parseDirection(String directionString) throws DocumentImportException {
        if (directionString == null || directionString.isEmpty()) {
            return SequenceAnnotationInterval.Direction.none;
        }
        try {
            int directionId = Integer.parseInt(directionString);
            switch (directionId) {
                case 0:
                    return SequenceAnnotationInterval.Direction.none;
                case 1:
                    return SequenceAnnotationInterval.Direction.leftToRight;
                case 2:
                    return SequenceAnnotationInterval.Direction.rightToLeft;
                case 3:
                    return SequenceAnnotationInterval.Direction.bothWays;
                default:
                    throw new DocumentImportException("Invalid annotation direction: " + directionString);
            }
        } catch (NumberFormatException e) {
            throw new DocumentImportException("Invalid annotation direction: " + directionString);
        }
    }

    private String typeOrDefault(String type) {
        if (type.isEmpty()) {
            return "misc_feature";
        } else {
            return type;
        }
    }

    /**
     * Turns one Q element into zero or more qualifiers, one for each V child that carries any
     * expected attribute. The lower-cased name attribute selects a SnapGeneQualifier constant, and
     * an empty name gives an empty list.
     */
    static List<SequenceAnnotationQualifier> parseQualifiers(Element qualifierElement) {
        String type = qualifierElement.getAttributeValue("name");
        if (type.isEmpty()) {
            return Collections.emptyList();
        }

        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        SnapGeneQualifier snapGeneQualifier;
        String foundQualifierName = null;
        try {
            snapGeneQualifier = SnapGeneQualifier.valueOf(type.toLowerCase());
        }catch (IllegalArgumentException ex) {
            List children = qualifierElement.getChildren("V");
            if(children == null || children.isEmpty()) {
                return Collections.emptyList();
            }


            Element firstChild = (Element) children.get(0);
            List attributes = firstChild.getAttributes();

            if(attributes.isEmpty()) {
                return Collections.emptyList();
            }

            Set<String> expectedNames = Stream.of("bool", "int", "predef", "range", "text").collect(Collectors.toSet());

            String foundAttributeName = ((Attribute)attributes.get(0)).getName().toLowerCase();
            if(attributes.size() == 1 && expectedNames.contains(foundAttributeName)) {
                snapGeneQualifier = SnapGeneQualifier.valueOf("unknown_"+foundAttributeName);
                foundQualifierName = type;
            }else if(!isDateParts(attributes)) {
                //Multi-part values are only supported when they form a date
                assert false : "Unknown qualifier type with multiple value parts: "+type+". Please send this document to Morgan.";
                Log.warning("Unknown qualifier type with multiple value parts, skipping.");
                return Collections.emptyList();
            }else {
                snapGeneQualifier = SnapGeneQualifier.unknown_date;
                foundQualifierName = type;
            }
        }

        for (Object o : qualifierElement.getChildren("V")) {
            Element child = (Element) o;
            if(child == null) {
                continue;
            }
            // Reads only the attributes the constant expects, in its listed order; any other
            // attributes on V are ignored.
            Map<String, String> qualifierValueAttributeMap = new LinkedHashMap<String, String>(snapGeneQualifier.expectedAttributes.size());
            for(String attributeName : snapGeneQualifier.expectedAttributes) {
                String attributeValue = child.getAttributeValue(attributeName);

                if(attributeValue != null) {
                    //keep only the content of the body element
                    int bodyStart = attributeValue.indexOf("<body>");
                    // E.g. "<html><body>abc</body></html>" becomes "abc"; 6 is the length of
                    // "<body>".
                    if(bodyStart > 0) {
                        attributeValue = attributeValue.substring(bodyStart+6, attributeValue.indexOf("</body>"));
                    }
                    qualifierValueAttributeMap.put(attributeName, attributeValue);
                }
            }

            // A V child with none of the expected attributes gives nothing, and buildQualifier can
            // also return null, e.g. for a bool other than 1.
            if(!qualifierValueAttributeMap.isEmpty()) {
                SequenceAnnotationQualifier qualifier = buildQualifier(snapGeneQualifier, qualifierValueAttributeMap, foundQualifierName);
                if(qualifier != null) {
                    qualifiers.add(qualifier);
                }
            }
        }
        return qualifiers;
    }

    /**
     * True only for two or three attributes whose names are all year, month or day, ignoring case,
     * with both year and month present. Year+month and year+month+day qualify; year+day or year
     * alone do not.
     */
    private static boolean isDateParts(List attributes) {
        if(attributes.size() <= 1 || attributes.size() > 3) {
            return false;
        }
        boolean foundYear = false;
        boolean foundMonth = false;

        for (Object attribute : attributes) {
            String attributeName = ((Attribute) attribute).getName();
            if(attributeName.equalsIgnoreCase("year")) {
                foundYear = true;
            }else if(attributeName.equalsIgnoreCase("month")) {
                foundMonth = true;
            }else if(!attributeName.equalsIgnoreCase("day")) {
                return false;
            }

        }
        return foundYear && foundMonth;
    }

    /**
     * Inserts intoBody just after the first "<body>", e.g. "<html><body>x</body></html>" with
     * "GO:" gives "<html><body>GO:x</body></html>". Without that tag the text is prepended, which
     * is the case for values already reduced to their body by parseQualifiers.
     */
    private static String insertIntoBody(String xml, String intoBody) {
        String bodyString = "<body>";
        int bodyStart = xml.indexOf(bodyString);
        String result;
        if(bodyStart >= 0) {
             result = xml.substring(0, bodyStart+bodyString.length())+intoBody + xml.substring(bodyStart+bodyString.length());
        } else {
            result = intoBody+xml;
        }
        return result;
    }

    /**
     * Builds a new annotation on each call; unlike PrimerBindingSite it returns an annotation even
     * when there are no intervals.
     */
    public SequenceAnnotation toSequenceAnnotation() {
        SequenceAnnotation annotation = new SequenceAnnotation(name, type);
        annotation.addIntervals(intervals);
        annotation.addQualifiers(qualifiers);
        return annotation;
    }

    static SequenceAnnotationQualifier buildQualifier(SnapGeneQualifier qualifier, Map<String, String> attributeMap, String foundQualifierName) {
        // The output name is the name found in the file for unknown qualifiers, else the
        // constant's niceName, else the constant name.
        String niceQualifierName = foundQualifierName != null ? foundQualifierName : qualifier.niceName == null ? qualifier.name() : qualifier.niceName;
        // A single value is formatted by its attribute kind, whatever the constant. A bool of 1
        // becomes a flag qualifier with an empty value, and any other bool returns null. Predef
        // underscores become spaces, a range "5-20" becomes "5..20", and int or text values pass
        // through unchanged. Multi-attribute constants with only one attribute present also end
        // here.
        if(attributeMap.size() == 1) {
            String attributeName = attributeMap.keySet().iterator().next();
            if(attributeName.equals("bool")) {
                if("1".equals(attributeMap.get("bool"))) {
                    return new SequenceAnnotationQualifier(niceQualifierName, "");
                }else {
                    return null;
                }
            }else if(attributeName.equals("predef")) {
                return new SequenceAnnotationQualifier(niceQualifierName, attributeMap.get("predef").replace("_", " "));
            } else if(attributeName.equals("range")) {
                return new SequenceAnnotationQualifier(niceQualifierName, attributeMap.get("range").replace("-", ".."));

            }
            return new SequenceAnnotationQualifier(niceQualifierName, attributeMap.values().iterator().next());
        }
        String values = null;
        switch (qualifier) {
            // The predef value plus a colon; when all three attributes are present and bool is 1,
            // "same species:" and the text follow, so predef "P" and text "T" give "P:same
            // species:T".
            case inference:
                values = attributeMap.get("predef")+":";
                if(attributeMap.size() > 2) {
                    if("1".equals(attributeMap.get("bool"))) {
                        values = insertIntoBody(attributeMap.get("text"), values + "same species:");
                    }
                }
                break;
            // predef and text joined by a colon, e.g. predef "taxon" and text "9606" give
            // "taxon:9606".
            case db_xref:
            case mobile_element_type:
            case satellite:
                values = attributeMap.get("predef")+":";
                values = insertIntoBody(attributeMap.get("text"), values);
                break;
            // The file's month is 1-based while Calendar months are 0-based, hence month-1; a
            // missing day becomes 1. The month abbreviation follows the default locale of
            // SimpleDateFormat.
            case collection_date:
            case unknown_date:
                int year = Integer.parseInt(attributeMap.get("year"));
                int month = Integer.parseInt(attributeMap.get("month"));
                String dayString = attributeMap.get("day");
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.set(year, month-1, dayString == null ? 1 : Integer.parseInt(dayString));
                values = new SimpleDateFormat("d MMM yyyy").format(calendar.getTime());
                break;
            case anticodon:
            case transl_except:
                // The range is split on "-" into start and end, so range "34-36" with predef "Met"
                // gives "pos:34..36,aa:Met".
                String[] ranges = attributeMap.get("range").split("-");
                int start = Integer.parseInt(ranges[0]);
                int end = Integer.parseInt(ranges[1]);
                values = String.format("pos:%d..%d,aa:%s", start, end, attributeMap.get("predef"));
                break;
            // Reached when a constant not handled above arrives with more than one value; with
            // assertions enabled this fails, otherwise it logs and drops the qualifier by
            // returning null.
            default:
                String message = "Qualifier " + qualifier.name() +" should have only one attribute: "+
                        attributeMap.entrySet().stream().map(Object::toString).collect(Collectors.joining(","));
                assert false : message+". Please send this document to Morgan.";
                Log.warning("Invalid annotation qualifier, ignoring: "+message);
                return null;
        }
        return new SequenceAnnotationQualifier(niceQualifierName, values);
    }

    /**
     * Known qualifier names, each with the V attributes to read and an optional output name.
     * Constant names are lower-case because parseQualifiers lower-cases the file's name before
     * valueOf; niceName supplies mixed-case output such as EC_number or PCR_primers.
     */
    enum SnapGeneQualifier {

        allele("text"),
        altitude("text"),
        anticodon(Arrays.asList("predef", "range"), null),
        artificial_location("bool"),
        bio_material("text"),
        bound_moiety("text"),
        cell_line("text"),
        cell_type("text"),
        chromosome("text"),
        citation("text"),
        clone("text"),
        clone_lib("text"),
        codon_start("int"),
        collected_by("text"),
        collection_date(Arrays.asList("year", "month", "day"), null),
        compare("text"),
        country("text"),
        cultivar("text"),
        culture_collection("text"),
        db_xref(Arrays.asList("predef", "text"), null),
        dev_stage("text"),
        direction("text", "snapgene_direction"),
        ec_number("text", "EC_number"),
        ecotype("text"),
        environmental_sample("bool"),
        exception("predef"),
        experiment("text"),
        estimated_length("text"),
        focus("bool"),
        frequency("text"),
        function("text"),
        gap_type("predef"),
        gene("text"),
        gene_synonym("text"),
        germline("bool"),
        haplogroup("text"),
        haplotype("text"),
        host("text"),
        identified_by("text"),
        inference(Arrays.asList("predef", "bool", "text"), null),
        isolate("text"),
        isolation_source("text"),
        lab_host("text"),
        label("text"),
        lat_lon("text"),
        linkage_evidence("predef"),
        locus_tag("text"),
        macronuclear("bool"),
        map("text"),
        mating_type("text"),
        metagenome_source("text"),
        mobile_element_type(Arrays.asList("predef", "text"), null),
        mod_base("predef"),
        mol_type("predef"),
        ncrna_class("predef", "ncRNA_class"),
        note("text"),
        number("text"),
        old_locus_tag("text"),
        operon("text"),
        organelle("predef"),
        organism("text"),
        pcr_conditions("text", "PCR_conditions"),
        pcr_primers("text","PCR_primers"),
        phenotype("text"),
        plasmid("text"),
        pop_variant("text"),
        product("text"),
        protein_id("text"),
        proviral("bool"),
        pseudo("bool"),
        pseudogene("predef"),
        rearranged("bool"),
        recombination_class("predef"),
        regulatory_class("predef"),
        replace("text"),
        ribosomal_slippage("bool"),
        rpt_family("text"),
        rpt_type("predef"),
        rpt_unit_range("range"),
        rpt_unit_seq("text"),
        satellite(Arrays.asList("predef", "text"), null),
        segment("text"),
        serotype("text"),
        serovar("text"),
        sex("text"),
        specimen_voucher("text"),
        standard_name("text"),
        strain("text"),
        sub_clone("text"),
        sub_species("text"),
        sub_strain("text"),
        submitter_seqid("text"),
        tag_peptide("range"),
        tissue_lib("text"),
        tissue_type("text"),
        transgenic("bool"),
        type_material("text"),
        variety("text"),
        trans_splicing("bool"),
        transl_except(Arrays.asList("range", "predef"), null),
        transl_table("int"),
        translation("text"),
        /**
         * The unknown_ constants are what the fallback in parseQualifiers selects for unlisted
         * names, by single attribute kind or by date parts.
         */
        unknown_bool("bool"),
        unknown_date(Arrays.asList("year", "month", "day"), null),
        unknown_int("int"),
        unknown_predef("predef"),
        unknown_range("range"),
        unknown_text("text");

        /**
         * Attribute names read from each V child, in this order; buildQualifier's switch handles
         * each constant that lists more than one.
         */
        public final List<String> expectedAttributes;
        /**
         * Output name used in place of the constant name; null keeps the constant name.
         */
        public String niceName;

        SnapGeneQualifier(String expectedAttribute, String niceName) {
            this(Collections.singletonList(expectedAttribute), niceName);
        }

        SnapGeneQualifier(String expectedAttribute) {
            this(Collections.singletonList(expectedAttribute), null);
        }

        SnapGeneQualifier(List<String> expectedAttributes, String niceName) {
            this.expectedAttributes = expectedAttributes;
            this.niceName = niceName;
        }
    }
}
