package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Works out the display name, the feature key and the qualifier list for one feature element of
 * INSDSeq-style XML.
 */
class AnnotationFeatureParser {
    private String displayName;
    private String featureKey = null;
    private final String namespacePrefix;
    private final List<SequenceAnnotationQualifier> qualifiers;
    private final NamePrefixAndSuffix nameParts = new NamePrefixAndSuffix();
    private boolean hasGeneiousName = false;

    /**
     * @param featureElement is expected to be an annotation, i.e., it has children called qualifier
     * @param namespacePrefix prefix of the qualifier element names
     * @param defaultKey the feature key
     */
    AnnotationFeatureParser(Element featureElement, String namespacePrefix, String defaultKey) {
        this.namespacePrefix = namespacePrefix;
        this.featureKey = defaultKey;
        displayName = defaultKey;
        // map NCBI feature keys to display names
        if (defaultKey.equalsIgnoreCase("sig_peptide")) {
            displayName = "signal peptide";
        } else if (defaultKey.equalsIgnoreCase("mat_peptide")) {
            displayName = "mature peptide";
        } else if (defaultKey.equalsIgnoreCase("misc_RNA")) {
            displayName = "RNA";
        } else if (defaultKey.equalsIgnoreCase("misc_difference")) {
            displayName = "difference";
        } else if (defaultKey.equalsIgnoreCase("misc_feature")) {
            displayName = "misc";
        } else if (defaultKey.equalsIgnoreCase("misc_recomb")) {
            displayName = "recomb";
        }
        qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        // nameParts only gets its data from lastQualifierValue, so the name checks below have to
        // come after that call.
        if (featureElement != null) {
            // pick up name from last qualifier that has one
            String qualifierName = lastQualifierValue(featureElement, namespacePrefix);
            if (!nameParts.getName().equals("")) {
                // For region, site, and misc_feature without a prefix, the key does not go into
                // the name when qualifiers already supply a name.
                if ((defaultKey.equalsIgnoreCase("misc_feature") && !nameParts.hasPrefix())
                        || defaultKey.equalsIgnoreCase("region")
                        || defaultKey.equalsIgnoreCase("site")) {
                    displayName = "";
                }
                else if (defaultKey.equalsIgnoreCase("mat_peptide"))
                {
                    displayName = "peptide";
                }
            }
            nameParts.setBaseName(displayName);
            nameParts.build();
            if (!nameParts.isEmpty()){
                displayName = nameParts.getName().replaceAll("_", " ");
            }
            if (displayName.contains("ribosomal RNA")){
                displayName = displayName.replace("ribosomal RNA", "rRNA");
            }
            if (qualifierName != null) {
                // A name from a "Geneious name:" note or from standard_name wins over everything
                // that was built before.
                displayName = qualifierName;  
            }
        }   
        // The original key is kept as a qualifier whenever the display name hides it, e.g. key
        // "misc_feature" shown as "misc".
        if (!displayName.equals(defaultKey)) {
            qualifiers.add(new SequenceAnnotationQualifier("NCBI Feature Key", defaultKey));
        }
        
    }

    /**
     * Reads all qualifiers of the feature.
     * @param featureElement the feature element
     * @param namespacePrefix prefix of the qualifier element names
     * @return the name given by the last qualifier that has one (if any)
     */
    private String lastQualifierValue(Element featureElement, String namespacePrefix) {
        String result = null;
        // When several qualifiers give a name, the last one in document order wins.
        for (Object obj : featureElement.getChildren(namespacePrefix + "Qualifier")) {
            if (obj instanceof Element) {
                String nextValue = readQualifier((Element)obj);
                if(nextValue != null) {
                    result = nextValue;
                }
            }
        }
        return result;
    }

    String readQualifier(Element qualifierElement) {
        String name = qualifierElement.getChildText(namespacePrefix + "Qualifier_name");
        String value = qualifierElement.getChildText(namespacePrefix + "Qualifier_value");
        if(name != null && name.length() > 0) {
            if (value == null) {
                // A qualifier with a name but no value, such as a flag, is stored with an empty
                // value rather than being skipped.
                value = ""; // e.g., pseudo
            }
            return processQualifier(value, name);
        }
        return null;
    }

    private String processQualifier(String value, String name)
    {
        // phase 1: Interpret Geneious extensions from note.
        if (name.equals("note")) {
            // Geneious name and type notes are consumed here and never added to the qualifier
            // list.
            if (value.startsWith("Geneious name: "))
            {
                hasGeneiousName = true;
                return value.substring("Geneious name: ".length());
            }
            else if (value.startsWith("Geneious type: "))
            {
                featureKey = value.substring("Geneious type: ".length());
                return null;
            }
        }
        // store original qualifier
        qualifiers.add(new SequenceAnnotationQualifier(name, value));
        // phase 2: process known mappings to names
        String lowerName = name.toLowerCase();
        // Gets the current feature key, which an earlier "Geneious type" note or structure
        // qualifier may already have changed.
        nameParts.addQualifier(lowerName, value, featureKey);
        if (lowerName.equals("sec_str_type")) {
            setFeatureKey(mapStructureType(value));
        } else if (lowerName.equals("region_name")) {
            setFeatureKey(mapRegionName(value));
        } else if (lowerName.equals("standard_name") && !hasGeneiousName) {
            return value;
        }
        else return null;
        return null;
    }

    private void setFeatureKey(String newKey) {
        // Unknown region or structure names leave the key unchanged.
        if (newKey != null) {
            featureKey = newKey;
        }
    }

    /**
     * map a GenBank region_name into a Geneious type
     */
    private static String mapRegionName(String name) {
        if ("Helical Region".equalsIgnoreCase(name)) {
            return "helix";
        }
        if ("Beta-strand region".equalsIgnoreCase(name)) {
            return "strand";
        }
        if ("Hydrogen bonded turn".equalsIgnoreCase(name)) {
            return "turn";
        }
        return null;
    }

    /**
     * map a GenBank sec_str value into a Geneious type
     */
    private static String mapStructureType(String structure) {
        if ("helix".equalsIgnoreCase(structure)) {
            return "helix";
        } else if ("sheet".equalsIgnoreCase(structure)) {
            return "strand";
        } else if ("turn".equalsIgnoreCase(structure)) {
            return "turn";
        }		
        return null;
    }

    /**
     * Get the display name that this parser determined using all the
     * information available.
     */
    String getDisplayName() {
        return displayName;
    }

    /**
     * Get the feature key that the parse gleaned from feature key and
     * any Geneious qualifiers.
     */
    String getFeatureKey() {
        return featureKey;
    }

    /**
     * Get the qualifiers that have been picked up from the feature.
     */
    List<SequenceAnnotationQualifier> getQualifiers() {
        return Collections.unmodifiableList(qualifiers);
    }
}
