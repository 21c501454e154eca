/*
 * Supplies GFF annotations for one sequence, optionally limited to a region of it. The importer
 * holds the region, the shared merge context and the parser. createFileImporter opens a FeatureSet
 * for a sequence id and wraps it in a FileRegionLoader, which parses features into a FeatureLookup
 * and can report a circular length or the largest feature end. When the region does not start at
 * 1, createAnnotations adds one annotation recording where the imported interval came from, and
 * copyStateFrom lets a new importer take over region, context and parser from an earlier one.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.annotationimporter.base.AbstractAnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.base.FeatureProvider;
import com.nordedex.fileimportexport.annotationimporter.base.FileLoader;
import com.nordedex.fileimportexport.annotationimporter.base.FileOpener;
import com.nordedex.fileimportexport.annotationimporter.base.ImporterEntry;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

public class RegionAnnotationImporter extends AbstractAnnotationImporter<RegionAnnotationImporter.FeatureLookup, FeatureSet> {

    private SequenceAnnotationInterval region;
    private AnnotationMerger.Context index;
    private FeatureSet.ReaderOpener parser;

    RegionAnnotationImporter(FeatureSet.ReaderOpener parser) {
        this.parser = parser;
    }


    SequenceAnnotationInterval getRegion() {
        return region;
    }

    void setRegion(SequenceAnnotationInterval region) {
        this.region = region;
    }

    /**
     * Without a region the length is reported as 1; otherwise it is the region's own length.
     */
    protected int getLength() throws DocumentImportException, IOException {
        if(region != null) {
            return region.getLength();
        }
        return 1;
    }

    // Marks the extracted interval when the region does not start at 1
    SequenceAnnotation createRegionAnnotation(int length) {
        if(region == null || region.getMinimumIndex() == 1) {
            return null;
        }
        // For example, a region starting at 501 with a length of 200 gives the qualifier "501 ->
        // 700", while the annotation itself spans 1 to 200 in the extracted sequence.
        SequenceAnnotation regionAnnotation = new SequenceAnnotation("sequence-region", "extracted region", new SequenceAnnotationInterval(1, length));
        regionAnnotation.addQualifier("Extracted interval", region.getMinimumIndex() + " -> " + (region.getMinimumIndex() + length - 1));
        return regionAnnotation;
    }

    /**
     * A null entry leaves this importer's state as it was; otherwise the entry's importer must be
     * a RegionAnnotationImporter or the cast fails.
     */
    protected void copyStateFrom(ImporterEntry importer) {
        if(importer != null) {
            RegionAnnotationImporter annotationImporter = (RegionAnnotationImporter)importer.getImporter();
            parser = annotationImporter.parser;
            region = annotationImporter.region;
            index = annotationImporter.index;
        }
    }

    protected Collection<? extends SequenceAnnotation> createAnnotations(EditableSequenceDocument doc) {
        // The document's current length, not the region's, sets the span of the region annotation.
        SequenceAnnotation regionAnnotation = createRegionAnnotation(doc.getSequenceLength());
        return regionAnnotation == null ? Collections.<SequenceAnnotation>emptyList() : Collections.singletonList(regionAnnotation);
    }

    void setIndex(AnnotationMerger.Context index) {
        this.index = index;
    }

    AnnotationMerger.Context getIndex() {
        return index;
    }

    @Override
    protected void prepareFeatures(FeatureLookup lookup) {

    }

    @Override
    protected FileRegionLoader createFileImporter(FileOpener<FeatureSet> fileOpener, String id) throws IOException {
        // The FeatureSet is opened from the parser, keyed by the sequence id, as soon as the
        // loader is created.
        return new FileRegionLoader(fileOpener, id, parser.open(id));
    }

    static class FileRegionLoader extends FileLoader<FeatureLookup, FeatureSet> {

        private final FeatureSet source;

        public FileRegionLoader(FileOpener<FeatureSet> fileOpener, String id, FeatureSet source) {
            super(fileOpener, id);
            this.source = source;
        }

        /**
         * Returns the same FeatureSet on every call; load parses that set into the supplied
         * lookup.
         */
        @Override
        protected FeatureSet getDocument() throws DocumentImportException, IOException {
            return source;
        }

        @Override
        protected  void load(FeatureLookup lookup) throws DocumentImportException, IOException {
            source.parse(lookup);
        }


        /**
         * The first result is cached because findCircularLength removes the feature it finds, so a
         * second scan would no longer see it and could return -1 or a different end.
         */
        private Integer cachedLength = null;

        public int getSequenceLength() throws IOException, DocumentImportException {
            if(cachedLength == null) {
                cachedLength = findCircularLength();
            }
            return cachedLength;
        }

        // End of the first feature with an Is_circular attribute, which is removed from the set; -1 if there is none
        private int findCircularLength() throws IOException, DocumentImportException {
            // Only in-memory sets are searched and edited; any other FeatureSet yields -1.
            if(source instanceof GffDocumentImporter.InMemoryFeatureSet) {
                FeatureSet.CloseableIterator<GFFFeature> iterator = source.openFeatures();
                try {
                    while(iterator.hasNext()) {
                        GFFFeature feature = iterator.next();
                        for (String[] attributes : feature.getAttributes()) {
                            // Each attribute is an array whose first element is the attribute
                            // name; its value is not checked.
                            if(attributes[0].equals("Is_circular")) {
                                ((GffDocumentImporter.InMemoryFeatureSet)source).removeFeature(feature);
                                return feature.getEnd();
                            }
                        }
                    }
                } catch (GffDocumentImporter.IterationException e) {
                    // Iteration errors are rethrown as import errors, and the finally block closes
                    // the iterator on every path, including the early return.
                    throw new DocumentImportException(e.getMessage(), e);
                } finally {
                    iterator.close();
                }
            }
            return -1;
        }

        public int findMaxFeatureEnd() throws IOException, DocumentImportException {
            // Starting at 1 means an empty feature set reports 1 rather than 0.
            int maxEnd = 1;
            FeatureSet.CloseableIterator<GFFFeature> iterator = source.openFeatures();
            try {
                while(iterator.hasNext()) {
                    maxEnd = Math.max(maxEnd, iterator.next().getEnd());
                }
            } catch (GffDocumentImporter.IterationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            } finally {
                iterator.close();
            }
            return maxEnd;
        }
    }

    public static class FeatureLookup extends FeatureProvider<GFFFeature> {
        final FeatureLineParser importer;
        final String featureId;
        private final String featureKey;

        FeatureLookup(FeatureLineParser importer, String featureId, String featureKey) {
            this.importer = importer;
            this.featureId = featureId;
            this.featureKey = featureKey;
        }

        /**
         * The lookup covers a single line: featureId is handed to the line parser and any feature
         * it returns is stored under featureKey, so the result holds zero or one entry.
         */
        public Multimap<String, GFFFeature> findFeatures() throws DocumentImportException, IOException {
            Multimap<String, GFFFeature> result = ArrayListMultimap.create();
            final GFFFeature gffFeature = importer.parseLine(featureId);
            if (gffFeature != null) {
                result.put(featureKey, gffFeature);
            }
            return result;
        }
    }
}
