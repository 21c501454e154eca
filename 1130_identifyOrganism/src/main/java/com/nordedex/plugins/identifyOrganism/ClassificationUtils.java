/*
 * Turns delimited taxonomy strings into lists of ranks and reduces several classifications to the
 * prefix they share. Callers get a classification list from a sequence's name, description,
 * taxonomy or organism field with getSequenceNameParts. commonClassificationPrefix then merges
 * lists, or joinClassificationLists does it straight from strings. The Separator enum keeps
 * splitting and joining consistent: splitting trims each part, and joining adds a space after ';'
 * or ','.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods that are used to convert taxonomic classifications into string
 */
public class ClassificationUtils {
    /**
     * Walks the ranks level by level while every classification agrees on the name after its "__"
     * rank prefix. For example, [k__Bacteria, p__Firmicutes] and [k__Bacteria, p__Proteo] with
     * tolerance 0 stop at level 1 and give "k__Bacteria". With includeRank and the semicolon
     * separator, the result becomes "k__Bacteria; p__".
     */
    public static String commonClassificationPrefix(List<List<String>> taxonomicClassifications, int tolerance,
                                                    boolean includeRank, Separator separator) {
        if(taxonomicClassifications.isEmpty()) {
            return "";
        }
        int minLength = Integer.MAX_VALUE;
        int maxLength = Integer.MIN_VALUE;
        for (List<String> taxonomicClassification : taxonomicClassifications) {
            minLength = Math.min(minLength, taxonomicClassification.size());
            maxLength = Math.max(maxLength, taxonomicClassification.size());
        }
        int i = 0;
        List<String> result = new ArrayList<String>();
        // The tolerance is the number of trailing levels that are never compared. If it reaches
        // the length of the shortest list, nothing can be compared, so a fixed low-similarity
        // label is returned.
        if(tolerance >= minLength) {
            return "unclassified_due_to_low_similarity";
        }
        // The loop is bounded by the shortest list and by the longest list minus the tolerance.
        // With lengths 7 and 7 and tolerance 1, at most 6 levels are compared.
        while (i < minLength && i < maxLength-tolerance) {
            boolean match = true;
            String expected = "";
            String token = "";
            // We don't include the ranks but report the taxonomy in greengenes format.
            // This looks like:
            // k__Bacteria; p__Firmicutes; ...
            // and our raw database is like
            // ['k__Bacteria','p__Firmicutes', ...
            for (List<String> taxonomicClassification : taxonomicClassifications) {
                // Take off the d__ or k__ or whatever.  d=Domain=Kingdom, f=Family, etc.  It's OK, its not needed.
                String gotStr = taxonomicClassification.get(i);
                String got = gotStr;
                int startToken = got.indexOf("__");
                if(startToken>=0) {
                    got = got.substring(startToken+2);
                }
                // A rank with an empty name (such as "g__") leaves expected empty. The next
                // classification's value is then taken, so the token reported comes from the first
                // classification with a non-empty name at this level.
                if (expected.length()==0) {
                    expected = got;
                    token = gotStr;
                }
                // An empty name never counts as a conflict, so an unnamed rank agrees with any
                // name at the same level.
                if (got.length()!=0&&!got.equals(expected)) {
                    match = false;
                    break;
                }
            }
            if (!match) {
                break;
            } else {
                i++;
                result.add(token);
            }
        }
        // No level matched, even the first one. This happens when the classifications disagree at
        // the top rank.
        if (result.isEmpty()) {
            return "unclassified_due_to_conflicting_taxonomy";
        }
        // Pads the shared prefix with the bare rank prefixes of the first classification, up to
        // the shortest length. The result shows how deep the classification would have gone.
        if(includeRank) {
            i=result.size();
            while(i < minLength) {
                String part = taxonomicClassifications.get(0).get(i);
                // This picks up the d__ or k__ or whatever.  d=Domain=Kingdom, f=Family, etc.
                int startToken = part.indexOf("__");
                if(startToken >=0) {
                    result.add(part.substring(0, startToken+2));
                }
                i++;
            }
        }
        return StringUtilities.join(separator.getJoiner(), result);
    }
    
    public static String joinClassificationParts(List<String> parts, Separator separator) {
        return StringUtilities.join(separator.getJoiner(), parts);
    }

    /**
     * The source string is matched against the names of the option values. Name and description
     * are read straight from the sequence, and the remaining choices are read as document fields.
     * Any other source throws IllegalStateException.
     */
    public static List<String> getSequenceNameParts(SequenceDocument sequenceDocument, String source, Separator delimiter) throws DocumentOperationException {
        String taxonomyString;
        if(source.equals(IdentifyOrganismOptions.nameValue.getName())) {
            taxonomyString = sequenceDocument.getName();
        }
        else if(source.equals(IdentifyOrganismOptions.descriptionValue.getName())) {
            taxonomyString = sequenceDocument.getDescription();
        }
        else {
            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(sequenceDocument);
            String taxonomy = getFieldString(sequenceDocument, annotatedDocument, DocumentField.TAXONOMY_FIELD);
            String organism = getFieldString(sequenceDocument, annotatedDocument, DocumentField.ORGANISM_FIELD);
            if(source.equals(IdentifyOrganismOptions.taxonomyValue.getName())) {
                taxonomyString = taxonomy;
            }
            else if(source.equals(IdentifyOrganismOptions.organismValue.getName())) {
                taxonomyString = organism;
            }
            else if(source.equals(IdentifyOrganismOptions.taxonomyAndOrganismValue.getName())) {
                requireNonEmptyField(taxonomy, "taxonomy", sequenceDocument);
                requireNonEmptyField(organism, "organism", sequenceDocument);
                // Both fields must be present before they are joined with the separator's joiner.
                // The combined string then splits into taxonomy parts followed by organism parts.
                taxonomyString = taxonomy+delimiter.getJoiner()+organism;
            }
            else {
                throw new IllegalStateException();
            }
        }
        // This check covers every branch, including name and description. An empty or null source
        // value stops the operation with a DocumentOperationException.
        requireNonEmptyField(taxonomyString, source, sequenceDocument);
        return splitClassification(taxonomyString, delimiter);
    }

    private static void requireNonEmptyField(String fieldValue, String fieldName, SequenceDocument sequenceDocument) throws DocumentOperationException {
        if(fieldValue == null || "".equals(fieldValue)) {
            throw new DocumentOperationException("Database sequence '" + sequenceDocument.getName() + "' does not have a taxonomy value specified in its '" + fieldName + "' field. You need to turn off the 'Identify taxonomy' setting if all database sequences do not have taxonomic information");
        }
    }

    /**
     * Reads the value from the sequence itself first. Any value that is not a String is returned
     * as null.
     */
    private static String getFieldString(SequenceDocument documentFacet, AnnotatedPluginDocument annotatedDocument, DocumentField field) {
        Object value = documentFacet.getFieldValue(field.getCode());
        // The containing document's value is used when the sequence has none. It is also used
        // whenever that document's class is a sequence document, in which case it replaces a value
        // already found on the sequence.
        if(annotatedDocument != null && (value == null || SequenceDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass()))) {
            value = annotatedDocument.getFieldValue(field.getCode());
        }
        if(value instanceof String) {
            return (String) value;
        }
        return null;
    }


    public static List<String> splitClassification(String taxonomicClassification, Separator delimiter) {
        return delimiter.getSplitter().splitToList(taxonomicClassification);
    }

    /**
     * Compares whole strings with tolerance 0, so every part up to the maximum length must agree
     * for a full match.
     */
    public static String joinClassificationLists(List<String> taxonomicClassifications, boolean includeRank, Separator delimiter) {
        List<List<String>> splitClassifications = new ArrayList<List<String>>();
        for (String taxonomicClassification : taxonomicClassifications) {
            List<String> splitClassification = splitClassification(taxonomicClassification, delimiter);
            splitClassifications.add(splitClassification);
        }
        return commonClassificationPrefix(splitClassifications, 0, includeRank, delimiter);
    }


    public static List<Options.OptionValue> getSeparatorOptionValues() {
        List<Options.OptionValue> optionValues = new ArrayList<Options.OptionValue>();
        for (Separator separator : Separator.values()) {
            optionValues.add(separator.getOptionValue());
        }
        return optionValues;
    }

    /**
     * Each separator has a fixed character, an option id and a label. Its splitter and option
     * value are built once in the constructor.
     */
    public enum Separator {
        semicolon(';', "semicolon", "; (Semicolon)"),
        space(' ', "space", " (Space)"),
        comma(',', "comma", ", (Comma)");
        private char separator;
        private String label;
        private Splitter splitter;
        private Options.OptionValue optionValue;

        Separator(char separator, String optionId, String label) {
            this.separator = separator;
            this.label = label;
            // Trimming removes the space after each delimiter, so "k__A; p__B" splits into "k__A"
            // and "p__B".
            splitter = Splitter.on(separator).trimResults();
            optionValue = new Options.OptionValue(optionId, label);
        }

        public char getSeparator() {
            return separator;
        }

        public String getLabel() {
            return label;
        }

        public Splitter getSplitter() {
            return splitter;
        }

        public Options.OptionValue getOptionValue() {
            return optionValue;
        }

        /**
         * Linear lookups over the three constants. An unknown character or option value throws
         * IllegalArgumentException.
         */
        public static Separator forSeparator(char delimiter) {
            for (Separator separator : values()) {
                if(separator.separator == delimiter) {
                    return separator;
                }
            }
            throw new IllegalArgumentException("Invalid separator value: '"+delimiter+"'");
        }

        public static Separator forOptionValue(Options.OptionValue optionValue){
            for(Separator separator : values()) {
                if(separator.optionValue.equals(optionValue)) {
                    return separator;
                }
            }
            throw new IllegalArgumentException("Invalid separator value: "+optionValue);
        }

        /**
         * Returns "; " or ", " for punctuation and a single space for the space separator, which
         * avoids a double space.
         */
        public String getJoiner() {
            if(separator == ' ') {
                return " ";
            }
            else {
                return separator+" ";
            }
        }
    }
}
