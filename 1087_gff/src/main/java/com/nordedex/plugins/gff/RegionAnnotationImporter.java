/*
 * Implements one annotation track for GFF import: it opens a FeatureStore per track name from a
 * shared factory, and through a nested reader it exposes the store together with circular-length
 * and maximum-end scans. A nested lookup resolves a single feature id to the feature stored under
 * one key. When an extracted interval that does not begin at 1 is set, the track also adds a
 * sequence-region annotation that records the original coordinates.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.annotationimporter.core.AbstractFeatureLookup;
import com.nordedex.fileimportexport.annotationimporter.core.AnnotationTrack;
import com.nordedex.fileimportexport.annotationimporter.core.TrackEntry;
import com.nordedex.fileimportexport.annotationimporter.core.TrackImporter;
import com.nordedex.fileimportexport.annotationimporter.core.TrackReader;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.gff.cache.GffCache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

public class RegionAnnotationImporter extends AnnotationTrack<RegionAnnotationImporter.FeatureLookup, FeatureStore> {
    private GffCache gffCache;


    /**
     * Wraps one FeatureStore for a track; the store is both the feature source and the result that
     * the reader returns.
     */
    static class FeatureTrackReader extends TrackReader<FeatureLookup, FeatureStore> {
        private final FeatureStore features;
        /**
         * Null means the circular scan has not run yet; after it runs, -1 means no circular
         * feature was found.
         */
        private Integer circularLength = null;
        
        public FeatureTrackReader(TrackImporter<FeatureStore> reader, String blockName, FeatureStore features) {
            super(reader, blockName);
            this.features = features;
        }

        protected FeatureStore getFeatureSource() throws DocumentImportException, IOException {
            return features;
        }

        @Override
        protected void loadFeatures(FeatureLookup lookup) throws DocumentImportException, IOException {
            features.load(lookup);
        }

        /**
         * The scan runs once and its result is cached, including -1, so later calls do not iterate
         * the store again.
         */
        public int getCircularLength() throws IOException, DocumentImportException {
            if(circularLength == null) {
                circularLength = findCircularLength();
            }
            return circularLength;
        }

        // Returns the end of the first feature marked Is_circular, or -1 if there is none.
        private int findCircularLength() throws IOException, DocumentImportException {
            // Only SequenceFeatureStore instances are scanned; any other store yields -1 without
            // iterating.
            if (features instanceof GffDocumentImporter.SequenceFeatureStore) {
                FeatureStore.FeatureIterator iterator = features.featureIterator();
                try {
                    while(iterator.hasNext()) {
                        GFFFeature feature = (GFFFeature) iterator.next();
                        for (String[] nameValue : feature.getAttributes()) {
                            if(nameValue[0].equals("Is_circular")) {
                                ((GffDocumentImporter.SequenceFeatureStore)features).setSequenceFeature(feature);
                                return feature.getEnd();
                            }
                        }
                    }
                } catch (GffDocumentImporter.IterationException e) {
                    throw new DocumentImportException(e.getMessage(), e);
                } finally {
                    iterator.close();
                }
            }
            return -1;
        }

        /**
         * Returns the largest feature end in the store, at least 1, so an empty store yields 1.
         * Example: ends 40, 250 and 90 give 250. The iterator is closed whether or not iteration
         * fails.
         */
        public int getMaxLength() throws IOException, DocumentImportException {
            int max = 1;
            FeatureStore.FeatureIterator iterator = features.featureIterator();
            try {
                while(iterator.hasNext()) {
                    GFFFeature feature = (GFFFeature) iterator.next();
                    max = Math.max(max, feature.getEnd());
                }                
            } catch (GffDocumentImporter.IterationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            } finally {
                iterator.close();
            }
            return max;
        }

        protected Object getResult() throws DocumentImportException, IOException {
            return getFeatureSource();
        }


    }

    /**
     * Resolves one feature id through a FeatureIndex and files the result under a fixed key.
     */
    public static class FeatureLookup extends AbstractFeatureLookup<GFFFeature> {
        final FeatureIndex feature;
        final String featureId;
        private final String key;

        FeatureLookup(FeatureIndex feature, String name, String key) {
            this.feature = feature;
            this.featureId = name;
            this.key = key;
        }

        /**
         * The returned multimap has at most one entry, and it is empty when the index has no
         * feature for the id.
         */
        public Multimap<String, GFFFeature> getFeatures() throws DocumentImportException, IOException {
            Multimap<String, GFFFeature> retValue = ArrayListMultimap.create();
            GFFFeature feature = this.feature.getFeature(featureId);
            if(feature != null) {
                retValue.put(key, feature);
            }
            return retValue;
        }
    }

    private FeatureStore.Factory featureSource;
    /**
     * Extracted interval this track refers to; when it is null, region length is 1 and no region
     * annotation is made.
     */
    private SequenceAnnotationInterval interval;

    RegionAnnotationImporter(FeatureStore.Factory featureSource) {
        this.featureSource = featureSource;
    }

    @Override
    protected void initializeFeature(FeatureLookup feature) {
    }

    @Override
    protected TrackReader<FeatureLookup, FeatureStore> openReader(TrackImporter<FeatureStore> blockIndex, String track) throws IOException, DocumentImportException {
        return createReader(blockIndex, track);
    }

    protected FeatureTrackReader createReader(TrackImporter<FeatureStore> blockIndex, String trackName) throws IOException {
        // Each reader gets its own store created from the factory for that track name.
        return new FeatureTrackReader(blockIndex, trackName, featureSource.create(trackName));
    }

    SequenceAnnotationInterval getInterval() {
        return interval;
    }

    void setInterval(SequenceAnnotationInterval interval) {
        this.interval = interval;
    }

    protected int getRegionLength() throws DocumentImportException, IOException {
        if (interval != null) {
            return interval.getLength();
        } else {
            return 1;
        }
    }

    SequenceAnnotation createRegionAnnotation(int length) {
        SequenceAnnotation regionAnnotation = null;
        if (interval != null) {
            // An interval that starts at 1 needs no region annotation, because coordinates already
            // line up.
            if(interval.getMinimumIndex() != 1) {
                // The annotation spans the whole new sequence, 1 to length, and its qualifier
                // gives the original range. Example: minimum index 101 and length 50 give "101 ->
                // 150".
                regionAnnotation = new SequenceAnnotation("sequence-region", "extracted region", new SequenceAnnotationInterval(1, length));
                regionAnnotation.addQualifier("Extracted interval",
                        interval.getMinimumIndex() + " -> " + (interval.getMinimumIndex() + length - 1));
            }
        }
        return regionAnnotation;
    }

    /**
     * Takes the factory, interval and cache from another entry's track, which must be a
     * RegionAnnotationImporter; a null entry leaves this track unchanged.
     */
    protected void copyFrom(TrackEntry importer) {
        if (importer != null) {
            RegionAnnotationImporter other = (RegionAnnotationImporter) importer.getTrack();
            this.featureSource = other.featureSource;
            this.interval = other.interval;
            this.gffCache = other.gffCache;
        }
    }

    @Override
    protected Collection<? extends SequenceAnnotation> createAnnotations(EditableSequenceDocument sequence) {
        SequenceAnnotation region = createRegionAnnotation(sequence.getSequenceLength());
        // Yields either no annotations or exactly one region annotation.
        return region == null? Collections.<SequenceAnnotation>emptyList() : Collections.singletonList(region);
    }

    void setGffCache(GffCache gffCache) {
        this.gffCache = gffCache;
    }

    GffCache getGffCache() {
        return gffCache;
    }
}
