/*
 * Reads one feature's key/value entries from a shared reader and turns them into a sequence
 * annotation. If no feature type was read, only a note of the feature's qualifiers is available
 * instead. The constructor consumes entries up to key 50 at once, which leaves the reader just
 * past the feature. The build methods then work only from the collected state.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * State machine for parsing selected keys in a feature
 *
 */
class FeatureParser extends KeyValueParser {
    /**
     * Passed to createInterval together with the positions; the sequence parser supplies its
     * sequence length here.
     */
    private final int frame;

    FeatureParser(BufferedReader reader, int frame) throws DocumentImportException, IOException {
        super(reader);
        this.frame = frame;
        // Field initializers below run before this constructor body, so the qualifier map and
        // defaults already exist when readUntil calls handleEntry from here.
        readUntil(50);
    }

    private String featureType = null;
    private String featureName = null;
    private String label = null;
    private boolean complement = false;
    /**
     * Both positions stay -1 when no 55 or 56 entry is read, and are passed on unchanged.
     */
    private int startPosition = -1;
    private int endPosition = -1;

    private Map<String, String> qualifiers = new HashMap<String, String>();

    @Override
    protected void handleEntry(int key, String value) throws DocumentImportException, IOException {
        if(key == 51){
            int keyword = VectorNtiUtils.parseIndex(value);
            // An index of -1 is skipped, which leaves any earlier feature type in place.
            if(keyword != -1) {
                featureType = VectorNtiUtils.lookupKeyword(keyword);
            }
        }else if(key == 52){
            featureName = value;
        }else if(key == 54){
            label = value;
        }else if(key == 53){
            complement = VectorNtiUtils.parseFlag(value);
        }else if(key == 55){
            startPosition = VectorNtiUtils.parseIndex(value);
        }else if(key == 56){
            endPosition = VectorNtiUtils.parseIndex(value);
        }else if(key == 286){
            // putAll lets a later qualifier entry overwrite an earlier one with the same key.
            qualifiers.putAll(VectorNtiUtils.parseQualifiers(value));
        }
    }

    DocumentNote buildNote() {
        // Returns null when there are no qualifiers; the caller adds the result to a list of
        // notes.
        if(qualifiers.isEmpty()) {
            return null;
        }
        return VectorNtiUtils.createNote(featureName, qualifiers);
    }

    SequenceAnnotation buildAnnotation() {
        if(featureType == null) {
            return null;
        }
        // The name falls back to the label, then to the type. With no 52 entry but a 54 label
        // "ori", the annotation is named "ori"; with neither, it takes the type string.
        if(featureName == null) {
            if(label != null) {
                featureName = label;
            }else{
                featureName = featureType;
            }
        }
        SequenceAnnotation annotation = VectorNtiUtils.createAnnotation(featureName, featureType, label);
        for(Map.Entry<String, String> qualifier : qualifiers.entrySet()) {
            annotation.addQualifier(qualifier.getKey(), qualifier.getValue());
        }

        annotation.addInterval(VectorNtiUtils.createInterval(startPosition, endPosition, complement, frame));
        return annotation;
    }

}
