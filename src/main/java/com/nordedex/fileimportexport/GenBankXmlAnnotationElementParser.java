/*
 * Turns one feature element of a GenBank XML record into a SequenceAnnotation. The element names
 * it reads are built by putting the prefix before names such as Feature_key. The location text
 * goes through one GenBankIntervalParser held for the lifetime of this object. Its intervals,
 * foreign-interval qualifiers and join type are copied onto the annotation before the qualifiers
 * from Feature_quals are added. Number errors from every parsed location collect in that shared
 * parser and can be shown together once parsing is done.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Parses a single annotation element of a GenBank-XML file.
 */
public class GenBankXmlAnnotationElementParser {
    public static final String GENEIOUS_NAME = "Geneious name: ";
    public static final String GENEIOUS_TYPE = "Geneious type: ";
    /**
     * Matches the qualifier name that GenBankIntervalParser writes and reads for foreign
     * intervals; NCBI_JOIN_TYPE likewise matches its join type qualifier name.
     */
    public static final String FOREIGN_INTERVAL = "Foreign Intervals";
    public static final String NCBI_FEATURE_KEY = "NCBI Feature Key";
    public static final String NCBI_JOIN_TYPE = "NCBI Join Type";
    /**
     * Shared by every feature parsed with this instance; its results are reset for each location,
     * but its error messages accumulate.
     */
    final GenBankIntervalParser intervalParser;

    private final String prefix;

    public GenBankXmlAnnotationElementParser(int sequenceLength, String prefix, String accession) {
        this.prefix = prefix;

        intervalParser = new GenBankIntervalParser(accession, sequenceLength);
    }

    /**
     * Parses a feature element into an annotation with its intervals and qualifiers.
     * Returns null if the feature has no feature key.
     */
    public SequenceAnnotation parseFeature(Element feature) throws DocumentImportException {
        String name = feature.getChildText(prefix + "Feature_key");

        // A feature with no key yields null rather than an annotation.
        if (name == null || name.length() == 0) {
            return null;
        }

        // The name swaps underscores for spaces, while the type keeps the raw key.
        SequenceAnnotation annotation = new SequenceAnnotation(name.replaceAll("_", " "), name);

        String intervals = feature.getChildText(prefix + "Feature_location");

        intervalParser.parseRangeString(intervals);
        // The parser's interval list is a view that the next parse clears, so it is copied into
        // the annotation right away.
        annotation.getIntervals().addAll(intervalParser.getIntervals());
        annotation.getQualifiers().addAll(intervalParser.getForeignAccessionQualifiers());
        SequenceAnnotationQualifier joinTypeQualifier = intervalParser.getJoinTypeQualifier();
        if(joinTypeQualifier != null) {
            annotation.addQualifier(joinTypeQualifier);
        }

        Element qualifiers = feature.getChild(prefix + "Feature_quals");

        AnnotationFeatureParser featureQualifiers = new AnnotationFeatureParser(qualifiers, prefix, name);
        annotation.getQualifiers().addAll(featureQualifiers.getQualifiers());

        // Variation features become polymorphisms; other features take a display name and type
        // from their qualifiers when those are present.
        if ("variation".equals(annotation.getName())) {
            annotation = toPolymorphism(annotation);
        }
        else {
            if (featureQualifiers.getDisplayName() != null) {
                annotation.setName(featureQualifiers.getDisplayName());
            }

            if (featureQualifiers.getFeatureKey() != null) {
                annotation.setType(featureQualifiers.getFeatureKey());
            }
        }

        return annotation;
    }

    /**
     * Builds a Polymorphism annotation named by the uppercased replace values joined with "/",
     * with an empty value written as "-"; for example, replace values "a" and "" give "A/-". The
     * intervals keep their bounds but are given no direction, and every qualifier other than
     * replace is carried over.
     */
    private static SequenceAnnotation toPolymorphism(SequenceAnnotation annotation) {
        List<String> replaces = new ArrayList<String>();
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if (qualifier.getName().equals("replace")) {
                String replace = qualifier.getValue().toUpperCase();
                if ("".equals(replace)) {
                    replace = "-";
                }
                replaces.add(replace);
            }
            else {
                qualifiers.add(qualifier);
            }
        }

        String polymorphismName = StringUtilities.join("/", replaces);

        SequenceAnnotation polymorphism = new SequenceAnnotation(polymorphismName, "Polymorphism");
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            polymorphism.getIntervals().add(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none));
        }

        polymorphism.getQualifiers().addAll(qualifiers);

        return polymorphism;
    }

    public void showNonFatalErrorMessage() {
        // Nothing is shown when no number errors were recorded, or while tests or scripts are
        // running.
        if(intervalParser.getNumberFormatExceptionMessages().size() != 0) {
            String message = getNonFatalErrorMessage();
            if(!TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromScript() && message != null) {
                Dialogs.showMessageDialog(message);
            }
        }
    }

    public String getNonFatalErrorMessage() {
        List<String> errorMessages = intervalParser.getNumberFormatExceptionMessages();
        int nErrors = errorMessages.size();
        // The wording follows the count: one message ends with "This interval will be ignored.",
        // while several end with "These intervals will be ignored.".
        return "The following problems were found:\n" +
            StringUtilities.join("\n", errorMessages) +
            ".\nTh" + (nErrors == 1 ? "is" : "ese") + " interval" + (nErrors == 1 ? "" : "s") + " will be ignored.";
    }
}
