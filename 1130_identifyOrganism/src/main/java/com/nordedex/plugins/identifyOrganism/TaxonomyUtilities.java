/*
 * Splits, joins and compares taxonomy strings whose levels are separated by one of the Separator
 * characters. getTaxonomyForSequence picks the taxonomy text of a database sequence from its name,
 * description or document fields by matching the chosen option name, rejects a null or empty
 * result, and splits it into trimmed levels. commonTaxonomyPrefix, and commonTaxonomyOf which
 * splits strings first, reduce several level lists to the leading levels they all agree on, or
 * return a fixed label when they cannot. Each Separator constant holds its character, its
 * splitter, the joiner used for output and the option value offered to the user.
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

public class TaxonomyUtilities {
    /**
     * Example with ignoredLevels 0: "k__Life;g__Bos;s__taurus" and "k__Life;g__Bos;s__indicus"
     * agree on levels 0 and 1 and conflict at 2, giving "k__Life; g__Bos"; with includeRanks it
     * becomes "k__Life; g__Bos; s__".
     */
    public static String commonTaxonomyPrefix(List<List<String>> taxonomies, int ignoredLevels, boolean includeRanks, Separator separator) {
        //returns the greatest common taxon levels in a list of taxonomies
        //eg .. for "life:genus:species" and "life:genus:moose" it returns "life:genus"
        if(taxonomies.isEmpty()) return "";

        int minSize = Integer.MAX_VALUE;
        int maxSize = Integer.MIN_VALUE;

        for(List<String> taxonomy : taxonomies) {
            minSize = Math.min(minSize, taxonomy.size());
            maxSize = Math.max(maxSize, taxonomy.size());
        }

        int level = 0;
        List<String> common = new ArrayList<String>();

        // When the ignored levels cover the whole shortest taxonomy, no level can be compared, so
        // a fixed label is returned.
        if(ignoredLevels >= minSize) return "unclassified_due_to_low_similarity";

        // The second bound drops the last ignoredLevels levels of the longest list; sizes 3 and 5
        // with ignoredLevels 1 allow levels 0 to 2.
        while(level < minSize && level < (maxSize - ignoredLevels)) {
            boolean match = true;
            String name = "";
            String rawName = "";
            for(List<String> taxonomy : taxonomies) {
                String raw = taxonomy.get(level);

                //eg taxons at higher levels like kingdom may be preceded by a "k__" prefix
                String stripped = raw;
                // Text up to and including the first "__" is removed, so "k__Bacteria" and
                // "Bacteria" compare as equal.
                int underscores = stripped.indexOf("__");
                if(underscores >= 0) {
                    stripped = stripped.substring(underscores + 2);
                }
                // The reference name is set by the first taxonomy whose stripped level is
                // non-empty, and rawName keeps that taxonomy's unstripped form for the result.
                if(name.length() == 0) {
                    name = stripped;
                    rawName = raw;
                }
                if(stripped.length() == 0) continue; //an empty level doesn't conflict
                if(!stripped.equals(name)) {
                    match = false;
                    break;
                }

            }
            // Only a leading run of agreement is kept; matching levels after a conflict are not
            // added.
            if(!match) {
                break;
            }
            level++;
            common.add(rawName);
        }

        // Reached when the very first compared level already conflicts.
        if(common.isEmpty()) return "unclassified_due_to_conflicting_taxonomy";
        
        // Adds only the rank prefixes, such as "s__", of the first taxonomy's remaining levels up
        // to the shortest length; levels without "__" add nothing.
        if(includeRanks) {
            for(; level < minSize; level++) {
                String levelString = taxonomies.get(0).get(level);
                int preceedingLength = levelString.indexOf("__");
                if(preceedingLength >= 0) {
                    common.add(levelString.substring(0, preceedingLength + 2));
                }
            }
        }

        return StringUtilities.join(separator.getJoiner(), common);
    }

    public static String joinTaxonomy(List<String> taxonomy, Separator separator) {
        return StringUtilities.join(separator.getJoiner(), taxonomy);
    }

    /**
     * For the both option, taxonomy and organism must each be present and are joined so the
     * organism becomes the last level; an option name matching none of the five throws
     * IllegalStateException.
     */
    public static List<String> getTaxonomyForSequence(SequenceDocument sequenceDocument, String mergedDatabaseName, Separator separator) throws DocumentOperationException {
        String string;
        if(mergedDatabaseName.equals(IdentifyOrganismOptions.nameOption.getName())) {
            string = sequenceDocument.getName();
        } else if(mergedDatabaseName.equals(IdentifyOrganismOptions.descriptionOption.getName())) {
            string = sequenceDocument.getDescription();
        } else {
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.getAnnotatedPluginDocumentThatContains(sequenceDocument);

            String taxonomyString = getFieldValueString(sequenceDocument, annotatedDoc, DocumentField.TAXONOMY_FIELD);
            String organismString = getFieldValueString(sequenceDocument, annotatedDoc, DocumentField.ORGANISM_FIELD);
            if(mergedDatabaseName.equals(IdentifyOrganismOptions.taxonomyOption.getName())) {
                string = taxonomyString;
            } else if(mergedDatabaseName.equals(IdentifyOrganismOptions.organismOption.getName())) {
                string = organismString;
            } else if(mergedDatabaseName.equals(IdentifyOrganismOptions.bothOption.getName())) {
                requireField(taxonomyString, "taxonomy", sequenceDocument);
                requireField(organismString, "organism", sequenceDocument);
                string = taxonomyString + separator.getJoiner() + organismString;
            } else {
                throw new IllegalStateException();
            }
        }
        // Throws DocumentOperationException naming the sequence when the chosen source is null or
        // empty.
        requireField(string, mergedDatabaseName, sequenceDocument);
        
        return splitTaxonomy(string, separator);
    }

    private static void requireField(String value, String fieldLabel, SequenceDocument sequenceDocument) throws DocumentOperationException {
        if(value == null || "".equals(value)) {
            throw new DocumentOperationException("Database sequence '" + sequenceDocument.getName() +
            "' does not have a taxonomy value specified in its '" + fieldLabel + "' field. You need to turn off the 'Identify taxonomy' setting if all database sequences do not have taxonomic information");
        }
    }

    /**
     * The sequence's own value is replaced by the annotated document's value when it is null, or
     * whenever the annotated document's class is a SequenceDocument type; any non-String result
     * becomes null.
     */
    private static String getFieldValueString(SequenceDocument sequenceDocument, AnnotatedPluginDocument annotatedDoc, DocumentField field) {
        Object value = sequenceDocument.getFieldValue(field.getCode());
        if(annotatedDoc != null && (value == null || SequenceDocument.class.isAssignableFrom(annotatedDoc.getDocumentClass()))) {
            value = annotatedDoc.getFieldValue(field.getCode());
        }

        if(value instanceof String) {
            return (String) value;
        }
        return null;
    }

    public static List<String> splitTaxonomy(String taxonomy, Separator separator) {
        // Because the splitter trims, "Life; Bos" splits into "Life" and "Bos" without the
        // joiner's space.
        return separator.splitter.splitToList(taxonomy);
    }

    public static String commonTaxonomyOf(List<String> taxonomies, boolean includeRanks, Separator separator) {
        List<List<String>> split = new ArrayList<List<String>>();
        for(String taxonomy : taxonomies) {
            split.add(splitTaxonomy(taxonomy, separator));
        }
        // No levels are ignored here.
        return commonTaxonomyPrefix(split, 0, includeRanks, separator);
    }

    public static List<Options.OptionValue> getOptionValues() {
        // One value per Separator, in declaration order.
        List<Options.OptionValue> optionValues = new ArrayList<Options.OptionValue>();
        for(Separator separator : Separator.values()) {
            optionValues.add(separator.optionValue);
        }
        return optionValues;
    }

    public enum Separator {
        semicolon(';', "semicolon", "; (Semicolon)"),
        space(' ', "space", " (Space)"),
        comma(',', "comma", ", (Comma)");

        private char separator;
        private String label;
        private Splitter splitter;
        private Options.OptionValue optionValue;

        /**
         * The name becomes the option value's name while the label is the text shown for it.
         */
        Separator(char separator, String name, String label) {
            this.separator = separator;
            this.label = label;
            this.splitter = Splitter.on(separator).trimResults();
            this.optionValue = new Options.OptionValue(name, label);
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
         * Throws IllegalArgumentException for any character other than semicolon, space or comma.
         */
        public static Separator forSeparator(char separator) {
            for(Separator presetSeparator : Separator.values()) {
                if(presetSeparator.separator == separator) {
                    return presetSeparator;
                }
            }
            throw new IllegalArgumentException("Invalid separator value: '" + separator + "'");
        }

        /**
         * Matching uses OptionValue.equals against each constant's stored option value.
         */
        public static Separator forOptionValue(Options.OptionValue optionValue) {
            for(Separator presetSeparator : Separator.values()) {
                if(presetSeparator.optionValue.equals(optionValue)) {
                    return presetSeparator;
                }
            }
            throw new IllegalArgumentException("Invalid separator value: " + optionValue);
        }

        /**
         * Other separators are followed by a space, giving "; " or ", ", while space alone stays a
         * single space.
         */
        public String getJoiner() {
            if(this.separator == ' ') {
                //don't include a trailing space
                return " ";
            }
            return this.separator + " ";
            
        }
    }
}
