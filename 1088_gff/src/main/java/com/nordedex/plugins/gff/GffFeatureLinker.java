package com.nordedex.plugins.gff;

import com.nordedex.geneious.common.CollectionUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Links GFF features together by their ID fields.
 */
class GffFeatureLinker extends GffAnnotationProcessor{
    private final List<SequenceAnnotation> unkeyedAnnotations = new ArrayList<SequenceAnnotation>();
    private final AnnotationIndex annotationIndex = new AnnotationIndex();
    private class AnnotationIndex {
        private final Map<String, Map<String, SequenceAnnotation>> byIdAndType = new HashMap<String, Map<String, SequenceAnnotation>>();

        void add(String id, String type, SequenceAnnotation sa){
            Map<String, SequenceAnnotation> typeToAnnotation = byIdAndType.get(id);
            if(typeToAnnotation == null) {
                typeToAnnotation = new HashMap<String, SequenceAnnotation>();
                byIdAndType.put(id, typeToAnnotation);
            }
            putAnnotation(typeToAnnotation, type, sa);
        }

        void clear(){
            byIdAndType.clear();
        }

        /**
         * inserts a key and value pair into a map.  If there is already an entry for this key then merge the two annotations
         */
        void putAnnotation(Map<String, SequenceAnnotation> map, String key, SequenceAnnotation value){
            // Annotations sharing both ID and type are merged into one annotation with the union
            // of their intervals, as for a multi-line CDS.
            if(map.containsKey(key)){
                SequenceAnnotation currentAnnotation = map.get(key);

                //if the new annotation starts before the current one, its codon_start replaces the current one
                if (overlapsOutOfOrder(currentAnnotation, value)) {
                    currentAnnotation.removeQualifier("codon_start");
                    String codonStart = value.getQualifierValue("codon_start");
                    if(!codonStart.isEmpty()) {
                        currentAnnotation.setQualifier("codon_start", codonStart);
                    }
                }

                currentAnnotation.addIntervals(value.getIntervals());
            }
            else{
                // Only the first annotation for an ID and type gets a feature id; merged pieces
                // share it.
                String geneiousFeatureName = RegionAnnotationImporter.FeatureLookup.findFeatures();
                value.addQualifier(RegionAnnotationImporter.featureId, geneiousFeatureName);
                map.put(key, value);
            }
        }

        private boolean overlapsOutOfOrder(SequenceAnnotation currentAnnotation, SequenceAnnotation newAnnotation) {
            for (SequenceAnnotationInterval testInterval : newAnnotation.getIntervals()) {
                for (SequenceAnnotationInterval currentInterval : currentAnnotation.getIntervals()) {
                    // For a leftward interval the strand starts at its maximum index, so a larger
                    // maximum means the new piece comes first.
                    if (testInterval.getDirection().isDirectedLeft()) {
                        if (testInterval.getMaximumIndex() > currentInterval.getMaximumIndex()) {
                            return true;
                        }
                    } else if (testInterval.getMinimumIndex() < currentInterval.getMinimumIndex()) {
                        return true;
                    }
                }
            }
            return false;
        }

        List<SequenceAnnotation> getAll(){
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for(Map<String, SequenceAnnotation> typeToAnnotation : byIdAndType.values()){
                annotations.addAll(typeToAnnotation.values());
            }
            return annotations;
        }

        /**
         * get the feature ids of the annotations with the given value of the id field
         */
        List<String> getNamesById(String id){
            Map<String, SequenceAnnotation> typeToAnnotation = byIdAndType.get(id);
            if(typeToAnnotation == null) {
                return Collections.emptyList();
            }
            List<String> names = new ArrayList<String>();
            for(SequenceAnnotation annotation : typeToAnnotation.values()){
                names.add(annotation.getQualifierValue(RegionAnnotationImporter.featureId));
            }
            return names;
        }
    }

    /**
     * Reads annotations and links features to their parents through their ID and Parent fields.
     */
    @Override
    List<SequenceAnnotation> readAnnotations(GffAnnotationReader annotationReader, SequenceAnnotationInterval fullSequenceInterval, int sequenceLength) throws DocumentImportException, IOException {
        loadAnnotations(annotationReader, fullSequenceInterval, sequenceLength);
        return getLinkedAnnotations();
    }

    /**
     * Get annotations with any Parent fields replaced by qualifiers referring to the linked parent features.
     *
     * @return the loaded annotations
     */
    private List<SequenceAnnotation> getLinkedAnnotations(){
        List<SequenceAnnotation> annotations = CollectionUtilities.concatenate(new Collection[]{new ArrayList<SequenceAnnotation>(annotationIndex.getAll()), unkeyedAnnotations});
        for(SequenceAnnotation annotation : annotations){
            processAnnotation(annotation);
            // Qualifiers are copied before the loop because Parent qualifiers are removed from the
            // annotation while iterating.
            for (SequenceAnnotationQualifier sqd : new ArrayList<SequenceAnnotationQualifier>(annotation.getQualifiers())) {
                if("Parent".equals(sqd.getName())) {
                    // Parent may list several IDs separated by commas; each ID can link to several
                    // annotations, one per type.
                    String[] parents = sqd.getValue().split(",");
                    List<SequenceAnnotationQualifier> qualifiersToAdd = new ArrayList<SequenceAnnotationQualifier>();
                    for(String parent : parents) {
                        List<String> names = annotationIndex.getNamesById(parent);
                        for(String name : names){
                            qualifiersToAdd.add(new SequenceAnnotationQualifier(RegionAnnotationImporter.featureKey, name));
                        }
                    }
                    if(!qualifiersToAdd.isEmpty()) {
                        annotation.addQualifiers(qualifiersToAdd);
                    }
                    // The Parent qualifier is removed even when no parent ID was found, so
                    // unresolved parents are dropped.
                    annotation.removeQualifier(sqd);
                }
            }
        }
        return annotations;
    }

    /**
     * Loads annotations from an annotation Reader into the index.
     *
     *
     * @param annotationReader A reader for annotations in the GFF3 format.
     * @param fullSequenceInterval The interval corresponding to the full sequence.
     * @param sequenceLength the length of the sequence
     * @throws DocumentImportException If there was an error reading the annotations
     * @throws java.io.IOException If there was an error reading the annotations
     */
    private void loadAnnotations(GffAnnotationReader annotationReader, SequenceAnnotationInterval fullSequenceInterval, int sequenceLength) throws DocumentImportException, IOException {
        // Both collections are cleared so reusing this linker does not mix in annotations from a
        // previous read.
        unkeyedAnnotations.clear();
        annotationIndex.clear();
        GffAnnotationReader.CloseableIterator<SequenceAnnotation> it = annotationReader.getAnnotations(sequenceLength, fullSequenceInterval, true);
        try {
            while (it.hasNext()) {
                SequenceAnnotation next = it.next();
                String id = next.getQualifierValue("ID");
                // The had-name marker is removed here because the linker asked for it only to
                // strip it before the annotations are returned.
                GffAnnotationReader.removeHadNameFlag(next);
                // Annotations without an ID cannot be parents or be merged, so they are kept apart
                // from the index.
                if ("".equals(id)) {
                    unkeyedAnnotations.add(next);
                } else {
                    annotationIndex.add(id, next.getType(), next);
                }
            }
        }
        catch(GffDocumentImporter.IterationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } finally {
            // The iterator is closed even when reading fails, as getAnnotations requires.
            it.close();
        }

    }
}
