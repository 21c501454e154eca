/*
 * Assembles a feature's display name from its qualifiers as a prefix, a base name and a suffix.
 * applyQualifier routes each qualifier by its case-insensitive name and the feature key: prefix
 * qualifiers, gene, short notes and labels replace the prefix, while number or organism qualifiers
 * set the suffix. prefixSource records where the prefix came from and decides which later
 * qualifiers can replace it; a label prefix blocks addPrefixPart and drops the suffix. build fixes
 * the final name, and until then getName combines the prefix and suffix.
 */
package com.nordedex.fileimportexport;

public class NamePrefixAndSuffix {
    private String prefix = "";
    private NamePrefixSource prefixSource = NamePrefixSource.Other;
    private String suffix = "";
    private String baseName = "";
    /**
     * Null until build runs; getName uses this to choose between the built name and the parts.
     */
    private String name = null;

    private enum NamePrefixSource {
        Other,
        Gene,
        Note,
        Label
    }

    String getPrefix() {
        return prefix;
    }

    boolean isFromGene() {
        return prefixSource.equals(NamePrefixSource.Gene);
    }

    private void appendToPrefix(String prefixPart) {
        if(!isPrefixEmpty()) {
            prefix += " ";
        }
        prefix += prefixPart;
    }

    void addPrefixPart(String prefixPart) {
        // A part already contained in the prefix, ignoring case, is skipped, and every part is
        // skipped once a label has set the prefix.
        if(prefixContains(prefixPart) || isFromLabel()) {
            return;
        }
        appendToPrefix(prefixPart);
    }

    private boolean prefixContains(String newBit) {
        newBit = newBit.toLowerCase();
        String lowerCaseOurString = prefix.toLowerCase();

        // Any two parts that mention rna count as duplicates: with prefix 'tRNA', adding 'rRNA' is
        // skipped.
        if (lowerCaseOurString.contains("rna") && newBit.contains("rna")) {
            return true;
        }
        return (lowerCaseOurString.contains(newBit));
    }

    void appendSuffix() {
        // Moves the suffix into the prefix itself, so getPrefix includes it afterwards.
        if(!suffix.equals("") && !isFromLabel()) {
            prefix += " " + suffix;
        }
    }

    private boolean isFromLabel() {
        return prefixSource.equals(NamePrefixSource.Label);
    }

    /**
     * Only number on an exon or intron, or organism on a source, becomes the suffix.
     */
    private boolean isNumberOrOrganismQualifier(String qLower, String element) {
        return  (qLower.equals("number") && (element.equalsIgnoreCase("exon") || element.equalsIgnoreCase("intron"))) ||
                (qLower.equals("organism") && element.equalsIgnoreCase("source"));
    }

    private boolean isLabelQualifier(String qLower) {
        return qLower.equals("label") && isNoteOrEmptyPrefix();
    }

    /**
     * sec_str_type and region_name always replace the prefix; name is taken only while the prefix
     * is empty and the value is under 35 characters.
     */
    private boolean isPrefixQualifier(String qLower, String element, String value) {
        return  qLower.equals("sec_str_type")
                || qLower.equals("region_name")
                || (qLower.equals("product") && isNoteOrEmptyPrefix())
                || (qLower.equals("name") && isPrefixEmpty() && value.length() < 35)
                || qLower.equals("site_type") && element.equalsIgnoreCase("site") && isNoteOrEmptyPrefix();
    }

    private boolean isNoteOrEmptyPrefix() {
        return isPrefixEmpty() || prefixSource.equals(NamePrefixSource.Note);
    }

    boolean isPrefixEmpty() {
        return prefix.equals("");
    }

    private boolean isNoteQualifier(String qLower, String value, String element) {
        // A note becomes the prefix only when it is under 35 characters and either the feature is
        // misc_feature or site or the prefix is still empty.
        return (element.equalsIgnoreCase("misc_feature") || element.equalsIgnoreCase("site") || isPrefixEmpty()) && qLower.equals("note") && value.length() < 35;
    }

    void applyQualifier(String qualifier, String value, String element) {
        String qLower = qualifier.toLowerCase();
        // The checks run in priority order and only the first match applies. Example: product on a
        // feature whose prefix came from gene fails the prefix check, because the prefix is
        // neither empty nor from a note, and matches nothing later, so the gene name stays.
        if (isPrefixQualifier(qLower, element, value)) {
            setPrefixFromLabel(value);
        } else if (isNumberOrOrganismQualifier(qLower, element)) {
            // Resetting the source to Other also lifts a label's block on prefix parts and on the
            // suffix.
            prefixSource = NamePrefixSource.Other;
            suffix = value;
        } else if (isGeneQualifier(qLower)) {
            setPrefix(value, NamePrefixSource.Gene);
        } else if (isNoteQualifier(qLower, value, element)) {
            setPrefix(value, NamePrefixSource.Note);
        } else if (isLabelQualifier(qLower)) {
            setPrefix(value, NamePrefixSource.Label);
        }
    }

    private boolean isGeneQualifier(String qLower) {
        return qLower.equals("gene");
    }

    /**
     * Marks the source as Other, so a later gene qualifier, or a short note on misc_feature or
     * site, can still replace this prefix.
     */
    private void setPrefixFromLabel(String value) {
        prefix = value;
        prefixSource = NamePrefixSource.Other;
    }

    private void setPrefix(String value, NamePrefixSource prefixSource) {
        this.prefix = value;
        this.prefixSource = prefixSource;
    }


    /**
     * Same as {@link #applyQualifier(String, String, String)}.
     */
    void addQualifier(String qualifier, String value, String element) {
        applyQualifier(qualifier, value, element);
    }

    boolean hasPrefix() {
        return !isPrefixEmpty();
    }

    /**
     * Sets the name part (e.g. the feature key) placed between the prefix and the suffix by {@link #build()}.
     */
    void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    /**
     * Puts the name together: prefix, base name and suffix, separated by spaces, skipping empty parts (the suffix
     * is left out when the prefix came from a label, as in {@link #appendSuffix()}).
     */
    void build() {
        // Example: prefix rpoB, base name CDS and no suffix give 'rpoB CDS'; an exon with number 2
        // and no prefix gives 'exon 2'.
        name = join(join(prefix, baseName), isFromLabel() ? "" : suffix);
    }

    /**
     * @return the name from {@link #build()}, or before that the prefix and suffix found so far
     */
    String getName() {
        return name != null ? name : join(prefix, suffix);
    }

    boolean isEmpty() {
        return getName().equals("");
    }

    /**
     * Joins with one space and leaves out whichever side is empty.
     */
    private static String join(String first, String second) {
        if (first.equals("")) {
            return second;
        }
        return second.equals("") ? first : first + " " + second;
    }
}
