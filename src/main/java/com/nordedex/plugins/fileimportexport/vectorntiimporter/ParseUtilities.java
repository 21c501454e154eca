/*
 * Turns the text fields of Vector NTI feature entries into integers, strand flags, intervals and
 * annotations, throwing DocumentImportException on malformed values. Feature codes map to
 * annotation types through a bundled resource that is read on first use and cached in
 * featureTypes.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Small parsing helpers for the fields of Vector NTI feature entries.
 */
public class ParseUtilities {
    private static final String FEATURE_TYPES_RESOURCE = "/vectorntiimporter/VectorNtiFeatureTypes.txt";
    private static Map<Integer, String> featureTypes = null;

    public static int parseInt(String s) throws DocumentImportException {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new DocumentImportException(s + " is not a valid integer");
        }
    }

    /**
     * @return true for "1" (reverse strand), false for "0"
     */
    public static boolean isReversed(String s) throws DocumentImportException {
        // Only the exact strings 1 and 0 pass; null or any other text throws.
        if ("1".equals(s)) {
            return true;
        } else if ("0".equals(s)) {
            return false;
        }
        throw new DocumentImportException("Direction " + s + " was neither 1 nor 0");
    }

    /**
     * An interval with max &lt; min crosses the origin of a circular sequence, so max is moved past the end.
     */
    public static SequenceAnnotationInterval createInterval(int min, int max, boolean reversed, int sequenceLength) throws DocumentImportException {
        // On a sequence of length 100, min 90 and max 10 become 90 and 110, so the interval runs
        // through the origin.
        if (max < min) {
            max += sequenceLength;
        }
        // Only min more than one past max is rejected, so min equal to max + 1 gets through.
        if (min > max + 1) {
            throw new DocumentImportException("Interval's min value (" + min + ") exceeds its max value (" + max + ")");
        }
        return new SequenceAnnotationInterval(min, max, reversed ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    /**
     * @return the annotation type for a Vector NTI feature code; misc_feature for unknown codes
     */
    public static String getFeatureType(int featureCode) throws IOException, DocumentImportException {
        String type = loadFeatureTypes().get(featureCode);
        return type != null ? type : "misc_feature";
    }

    /**
     * Synchronized so that concurrent first calls parse the resource once. featureTypes is set
     * only after the whole file has parsed, so a failed load leaves it null and the next call
     * tries again.
     */
    private static synchronized Map<Integer, String> loadFeatureTypes() throws IOException, DocumentImportException {
        if (featureTypes != null) {
            return featureTypes;
        }
        InputStream stream = ParseUtilities.class.getResourceAsStream(FEATURE_TYPES_RESOURCE);
        if (stream == null) {
            throw new FileNotFoundException("Couldn't find " + FEATURE_TYPES_RESOURCE);
        }
        Map<Integer, String> types = new HashMap<Integer, String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("%")) {
                    continue;
                }
                // The code is the text before the first space and the type is all the text after
                // it; any line without a space, an empty one included, aborts the load.
                int space = line.indexOf(' ');
                if (space == -1) {
                    throw new DocumentImportException("Incorrectly formatted " + FEATURE_TYPES_RESOURCE + ", missing a space on line: " + line);
                }
                // A later line with the same code overwrites the earlier type.
                types.put(parseInt(line.substring(0, space)), line.substring(space + 1));
            }
        }
        featureTypes = types;
        return types;
    }

    /**
     * A missing name falls back to the description, then the type; names starting with "att" also give the type.
     */
    public static SequenceAnnotation createAnnotation(String name, String type, String description) {
        // Traced: name attB1 with type promoter ends as type attB1; a null name with an empty
        // description and type CDS gets name CDS; all values null or empty give misc_feature for
        // both.
        if (type == null) {
            type = name;
        }
        if (name != null && name.startsWith("att")) {
            type = name;
        }
        if (name == null || name.isEmpty()) {
            if (description != null && !description.isEmpty()) {
                name = description;
            } else if (type != null && !type.isEmpty()) {
                name = type;
            } else {
                type = "misc_feature";
                name = type;
            }
        }
        SequenceAnnotation annotation = new SequenceAnnotation(name, type);
        // The description is kept as a qualifier whenever it is non-null, even if empty or already
        // used as the name.
        if (description != null) {
            annotation.addQualifier("Description", description);
        }
        return annotation;
    }
}
