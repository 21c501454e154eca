/*
 * Turns one feature element of a SnapGene XML block into a Geneious annotation: the constructor
 * reads direction, segments and "Q" qualifier children, then toAnnotation packs the result. Each
 * segment range becomes an interval through SnapGeneUtils.parseInterval, with the feature's one
 * direction applied to all of them. Qualifiers go through parseQualifiers, which matches the XML
 * name against the SnapGeneQualifier table (or infers a fallback from the value's attribute
 * names), collects each "V" element's expected attributes and hands them to buildQualifier to
 * format a single value string. The constructor then adjusts some qualifiers and may swap a
 * secondary-structure feature's type based on its qualifier.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.Logs;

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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * A feature annotation as read from an xml block in a .dna file
 */
public class SnapGeneFeature {

    /**
     * Filled in file order from standard segments only; gaps leave no entry, so a feature with
     * only gaps ends up with no intervals.
     */
    private final List<SequenceAnnotationInterval> intervals;

    private final List<SequenceAnnotationQualifier> qualifiers;

    private final String featureName;


    /**
     * Never empty: an empty type attribute becomes "misc_feature".
     */
    private final String featureType;

    /**
     *
     * @param feature The root element of the feature to parse, for example the "<Feature>" or "<Primer>" element.
     * @param sequenceLength The length of the associated sequence. This is needed if the annotation exists over the origin.
     * @throws DocumentImportException If the annotation does not have the correct data
     */
    @SuppressWarnings("unchecked")
    SnapGeneFeature(Element feature, int sequenceLength) throws DocumentImportException {
        // May be replaced below when a SecStr feature carries a sec_str_type qualifier.
        String type = feature.getAttributeValue("type");
        // A missing name becomes an empty annotation name rather than failing the import.
        this.featureName = Objects.requireNonNullElse(feature.getAttributeValue("name"), "");
        String directionality = feature.getAttributeValue("directionality"); //One of 0,1,2,3
        String swappedNumbering = feature.getAttributeValue("swappedSegmentNumbering"); //1 if true, 0 if false.

        // A feature has one direction attribute, so the same direction is given to every interval.
        Direction defaultDirection = parseDirection(directionality);



        intervals = new LinkedList<>();
        qualifiers = new LinkedList<>();

        // Segments must be "standard" or "gap" (any case); a missing or other type aborts the
        // whole import with an exception.
        for (Element segment : (List<Element>) feature.getChildren("Segment")) {
            String segmentType = segment.getAttributeValue("type");
            if (segmentType == null) {
                throw new DocumentImportException("Annotation interval has no segment type");
            }

            if (segmentType.equalsIgnoreCase("gap")) {
                //Gap segments are skipped
                continue;
            } else if (!segmentType.equalsIgnoreCase("standard")) {
                throw new DocumentImportException("Unknown annotation interval segment type: " + segmentType);
            }

            //In the xml file, positions are indexed starting at 1
            String range = segment.getAttributeValue("range");
            try {
                // Ranges are 1-based "start-end"; when end is below start the feature wraps the
                // origin, so on a 1000 bp sequence "950-50" becomes 950..1050.
                SequenceAnnotationInterval interval = SnapGeneUtils.parseInterval(range, defaultDirection, sequenceLength);
                intervals.add(interval);
            } catch (NumberFormatException e) {
                throw new DocumentImportException("Wrong format for annotation interval: " + range);
            }
        }

        // Reverses the collected interval list, so segments read as A, B, C are stored as C, B, A.
        if("1".equals(swappedNumbering)) {
            Collections.reverse(intervals);
        }
        for (Element qElement : (List<Element>) feature.getChildren("Q")) {
            List<SequenceAnnotationQualifier> parsedQuals = parseQualifiers(qElement);
            for (SequenceAnnotationQualifier parsedQual : parsedQuals) {
                // Only applies to features with more than one interval, where the translation
                // arrives split by commas; "MK,LV" becomes "MKLV".
                if(intervals.size() > 1 && parsedQual.getName().equalsIgnoreCase("translation")) {
                    String translation = parsedQual.getValue();
                    translation = translation.replace(",", ""); // Inter codon commas do not get stored
                    parsedQual = new SequenceAnnotationQualifier("translation", translation);
                }

                //Skip codon_start qualifiers with a value of -1
                if(parsedQual.getName().equals("codon_start") && parsedQual.getValue().equals("-1")) {
                    continue;
                }
                //Map the snapgene sec str value to the geneious type
                if(parsedQual.getName().equals("sec_str_type") && type.equals("SecStr")) {
                    try {
                        SecStr snapGeneSecStr = SecStr.valueOf(parsedQual.getValue());
                        switch (snapGeneSecStr) {
                            case helix:
                                type = "helix";
                                break;
                            case turn:
                                type = "turn";
                                break;
                            case sheet:
                                type = "strand";
                                break;
                        }
                    } catch (IllegalArgumentException e) {
                        assert false : "Expected one of " + Arrays.toString(SecStr.values()) + ", but was " + parsedQual.getValue();
                    }
                    
                }
                qualifiers.add(parsedQual);
            }
        }

        // Runs after the qualifier loop so that any secondary-structure remapping above is used.
        this.featureType = defaultFeatureType(type);
    }
    
    /**
     * Constant names must match the sec_str_type values exactly, since valueOf is case-sensitive.
     */
    private enum SecStr {
        helix,
        turn,
        sheet
    }

    /**
     * Maps 1, 2, 3 and 0 to left-to-right, right-to-left, both ways and none; a missing or empty
     * value also means none. Any other integer falls out of the switch and, like a non-number,
     * throws.
     */
    private Direction parseDirection(String directionString) throws DocumentImportException {
        if(directionString == null || directionString.isEmpty()) {
            return Direction.none;
        }

        try {
            switch (Integer.parseInt(directionString)) {
                case 1:
                    return Direction.leftToRight;
                case 2:
                    return Direction.rightToLeft;
                case 3:
                    return Direction.bothWays;
                case 0:
                    return Direction.none;
            }
        } catch(NumberFormatException e) {
            //Handled at end of method
        }
        throw new DocumentImportException("Invalid annotation direction: " + directionString);
    }

    private String defaultFeatureType(String type){
         if(type.isEmpty()) {
            return "misc_feature";
         }
         return type;
    }

    /**
     * Returns zero or more qualifiers for one "Q" element, one for each "V" child that yields a
     * value; an empty name attribute gives an empty list.
     */
    static List<SequenceAnnotationQualifier> parseQualifiers(Element q) {
        String qualElementName = q.getAttributeValue("name");
        if(qualElementName.isEmpty()) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationQualifier> parsedQuals = new ArrayList<>();
        String nameOverride = null;
        SnapGeneQualifier snapGeneQualifier;
        try {
            // Names are lowercased before lookup, so "Note" and "note" both map to the note entry.
            snapGeneQualifier = SnapGeneQualifier.valueOf(qualElementName.toLowerCase());
        } catch(IllegalArgumentException e) {
            //Do some detective work to work out what kind of qualifier this is
            @SuppressWarnings("unchecked")
            List<Element> valueElements = q.getChildren("V");
            if(valueElements == null || valueElements.isEmpty()) {
                return Collections.emptyList();
            }
            @SuppressWarnings("unchecked")
            List<Attribute> underlyingValueTypes = valueElements.get(0).getAttributes();
            if(underlyingValueTypes.isEmpty()) {
                return Collections.emptyList();
            }
            Set<String> primitiveTypeNames = Stream.of("bool", "int", "predef", "range", "text").collect(Collectors.toSet());
            String underlyingValueType = underlyingValueTypes.get(0).getName().toLowerCase();

            // A single attribute named after a basic value type selects the matching unknown_
            // fallback and keeps the element's own name as the key, so <Q name="myTag"><V
            // text="x"/></Q> gives myTag="x".
            if(underlyingValueTypes.size() == 1 && primitiveTypeNames.contains(underlyingValueType)) {
                snapGeneQualifier = SnapGeneQualifier.valueOf("unknown_" + underlyingValueType);
                nameOverride = qualElementName; //Make sure the resulting qualifier uses the VALUE of this element as the key
            } else if(hasDateParts(underlyingValueTypes)) {
                snapGeneQualifier = SnapGeneQualifier.unknown_date;
                nameOverride = qualElementName; //Make sure the resulting qualifier uses the VALUE of this element as the key
            } else {
                assert false : "Unknown qualifier type with multiple value parts: " + qualElementName + ". Please send this document to Alex.";
                Logs.info("Unknown qualifier type with multiple value parts, skipping.");
                return Collections.emptyList();
            }
        }
        @SuppressWarnings("unchecked")
        List<Element> value = q.getChildren("V");
        // Each V element is handled on its own, so a Q with several V children produces several
        // qualifiers with the same name.
        for (Element element : value) {
            if(element == null) {
                continue;
            }
            // Only attributes listed for the qualifier are read, in the order the enum lists them;
            // missing ones are just left out of the map.
            Map<String, String> fields = new LinkedHashMap<>(snapGeneQualifier.expectedAttributes.size());
            for (String fieldName : snapGeneQualifier.expectedAttributes) {
                String fieldValue = element.getAttributeValue(fieldName);
                if(fieldValue == null) {
                    continue;
                }
                //Text fields may be stored in the xml with html markup, so only the body content is kept.
                int bodyStart = fieldValue.indexOf("<body>");
                // Only when "<body>" appears after the first character is the text cut to the body
                // content, so "<html><body>abc</body></html>" becomes "abc".
                if( bodyStart > 0) {
                    int start = bodyStart + "<body>".length();
                    int end = fieldValue.indexOf("</body>");
                    fieldValue = fieldValue.substring(start, end);
                }
                fields.put(fieldName, fieldValue);
            }

            // A V element with none of the expected attributes produces no qualifier.
            if(fields.isEmpty()) {
                continue;
            }
            SequenceAnnotationQualifier parsedQual = buildQualifier(snapGeneQualifier, fields, nameOverride);
            // A null from buildQualifier, for example a bool that is not "1", drops that value.
            if(parsedQual == null) continue;
            parsedQuals.add(parsedQual);
        }
        return parsedQuals;
    }

    /**
     * True only for two or three attributes that are all named year, month or day (any case) and
     * include both year and month; year+month passes, year+day or year+month+hour fail.
     */
    private static boolean hasDateParts(List<Attribute> underlyingValueTypes) {
        if(underlyingValueTypes.size() > 1 && underlyingValueTypes.size() <= 3) {
            boolean foundYear = false;
            boolean foundMonth = false;
            for (Attribute value : underlyingValueTypes) {
                String name = value.getName();
                if(name.equalsIgnoreCase("year")) {
                    foundYear = true;
                }
                else if(name.equalsIgnoreCase("month")) {
                    foundMonth = true;
                }
                else if(!name.equalsIgnoreCase("day")) {
                    return false;
                }
            }
            return foundYear && foundMonth;
        }
        return false;
    }

    /**
     * Returns {@code markupHtml} with the given extra {@code data} inserted immediately inside the {@code <body>} tag.
     * If there is no {@code <body>} tag, inserts the data at the beginning of the string.
     */
    private static String insertIntoBody(String markupHtml, String data) {
        String bodyTag = "<body>";
        int bodyStart = markupHtml.indexOf(bodyTag);
        String result;
        if(bodyStart >= 0) {
            // Inserts right after the opening tag, so ("<html><body>x</body></html>", "p:") gives
            // "<html><body>p:x</body></html>".
            result = markupHtml.substring(0, bodyStart + bodyTag.length()) + data + markupHtml.substring(bodyStart + bodyTag.length());
        } else {
            result = data + markupHtml;
        }

        return result;
    }

    /**
     * Builds a new annotation on each call from the stored name, type, intervals and qualifiers.
     */
    public SequenceAnnotation toAnnotation() {
        SequenceAnnotation annotation = new SequenceAnnotation(featureName, featureType);
        annotation.addIntervals(intervals);
        annotation.addQualifiers(qualifiers);
        return annotation;
    }

    /**
     * Builds a {@link SequenceAnnotationQualifier} from the given {@code parsedData}.
     * @param nameOverride If non-null, uses this as the qualifier name instead of the default name defined by {@code qualifier}.
     * @return A qualifier derived from {@code parsedData}, or null if this qualifier should be ignored e.g. it has a value that tells us to exclude it.
     */
    static SequenceAnnotationQualifier buildQualifier(SnapGeneQualifier qualifier, Map<String, String> parsedData, String nameOverride) {
        // The name comes from the override first, then niceName, then the constant's own name;
        // ec_number becomes "EC_number".
        String name = nameOverride != null ? nameOverride : (qualifier.niceName == null ? qualifier.name() : qualifier.niceName);
        // A single collected field is formatted by its kind even for multi-attribute qualifiers,
        // so a db_xref with only text keeps just that text.
        if(parsedData.size() == 1) {
            String theKey = parsedData.keySet().iterator().next();
            if(theKey.equals("bool")) {
                // A true bool becomes a flag qualifier with an empty value; any other value drops
                // the qualifier.
                return "1".equals(parsedData.get("bool")) ? new SequenceAnnotationQualifier(name, "") : null;
            }
            if(theKey.equals("predef")) {
                String predef = parsedData.get("predef");
                // Underscores in predefined values become spaces, so "a_b" becomes "a b".
                predef = predef.replace("_", " ");
                return new SequenceAnnotationQualifier(name, predef);
            }
            if(theKey.equals("range")) {
                String range = parsedData.get("range");
                // A range "10-20" is written in GenBank style as "10..20".
                range = range.replace("-", "..");
                return new SequenceAnnotationQualifier(name, range);
            }
            return new SequenceAnnotationQualifier(name, parsedData.values().iterator().next());
        }
        String value;
        switch(qualifier) {
            case unknown_date:
            case collection_date:
                {
                    int year = Integer.parseInt(parsedData.get("year"));
                    int month = Integer.parseInt(parsedData.get("month"));
                    String dayData = parsedData.get("day");

                    Calendar c = GregorianCalendar.getInstance();
                    // Calendar months are 0-indexed, so "- 1" is needed
                    c.set(year, month - 1, dayData == null ? 1 : Integer.parseInt(dayData));
                    SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
                    value = dateFormat.format(c.getTime());
                    break;
                }
            case transl_except:
            case anticodon:
                {
                    String[] range = parsedData.get("range").split("-");
                    int start = Integer.parseInt(range[0]);
                    int end = Integer.parseInt(range[1]);
                    // Range "4-6" with predef "Met" gives "pos:4..6,aa:Met"; the numbers pass
                    // through parseInt, so leading zeros are lost.
                    value = String.format("pos:%d..%d,aa:%s", start, end, parsedData.get("predef"));
                    break;
                }
            case inference:
                value = parsedData.get("predef") + ":";
                // The text is used only when a bool of "1" was also found; otherwise the value is
                // just the predef with a colon, such as "ab:". With bool "1" and text
                // "<body>x</body>", the result is "<body>ab:same species:x</body>".
                if(parsedData.size() > 2 && "1".equals(parsedData.get("bool"))) {
                    value = insertIntoBody(parsedData.get("text"), value + "same species:");
                }
                break;
            case heterogen:
                // Text "X" with int "2" gives "(X,2)".
                value = String.format("(%s,%s)", parsedData.get("text"), parsedData.get("int"));
                break;
            case db_xref:
            case mobile_element_type:
            case satellite:
                // The predef becomes a prefix inside the text's body, so predef "P" with text
                // "123" gives "P:123".
                value = insertIntoBody(parsedData.get("text"), parsedData.get("predef") + ":");
                break;
            default:
                // Reached by multi-field input for a qualifier without a case above; the value is
                // logged and null is returned so it is skipped.
                String message = "Qualifier " + qualifier.name() + " should have only one attribute: " +
                        parsedData.entrySet().stream().map(Object::toString)
                                .collect(Collectors.joining(","));
                assert false : message + ". Please attach this document to the issue!";
                Logs.info("Invalid annotation qualifier, ignoring: " + message);
                return null;
        }
        return new SequenceAnnotationQualifier(name, value);
    }

    /**
     * A mapping of the snapgene xml name to the attributes that are expected for the qualifier.
     */
    enum SnapGeneQualifier {
        /**
         * Each constant name is the lowercase SnapGene qualifier name used for lookup, and its
         * arguments list the V attributes to read plus an optional Geneious name.
         */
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
        circular_rna("bool"),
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
        geo_loc_name("text"),
        germline("bool"),
        haplogroup("text"),
        haplotype("text"),
        heterogen(Arrays.asList("text", "int"), null),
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
        pcr_primers("text", "PCR_primers"),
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
        sec_str_type("predef"),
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

        // Fallbacks for qualifiers with unrecognised names, chosen by value type
        unknown_bool("bool"),
        unknown_date(Arrays.asList("year", "month", "day"), null),
        unknown_int("int"),
        unknown_predef("predef"),
        unknown_range("range"),
        unknown_text("text");

        /**
         * The first entry is what decides which fallback a single-attribute unknown qualifier
         * resolves to, and the order sets the order of the collected fields.
         */
        public final List<String> expectedAttributes;
        /** If non-null, this will be used to give the qualifier another name to match Geneious */
        public final String niceName;

        /**
         * For single-attribute qualifiers that need a different name in Geneious, such as
         * direction becoming snapgene_direction.
         */
        SnapGeneQualifier(String expectedAttribute, String niceName) {
            this(Collections.singletonList(expectedAttribute), niceName);
        }

        SnapGeneQualifier(String expectedAttribute) {
            this(Collections.singletonList(expectedAttribute), null);
        }

        /**
         * Used directly by multi-attribute qualifiers, which pass null so the constant's own name
         * is kept.
         */
        SnapGeneQualifier(List<String> expectedAttributes, String niceName) {
            this.expectedAttributes = expectedAttributes;
            this.niceName = niceName;
        }

    }

}
