package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.Iterator;

public abstract class GffAnnotationReader {
    /**
     * The leading dot marks this qualifier as internal; it is added during reading and removed
     * before annotations leave the importer.
     */
    private static final String HAD_NAME_ATTRIBUTE_KEY = ".hidden_hadNameAttribute";

    public static interface CloseableIterator<T> extends Iterator<T>{
        void close() throws IOException;
    }

    public static interface ReaderOpener {

        /**
         * @param command the command passed to the opener
         * @return A reader for the annotations
         * @throws IOException if an error occurred while trying to open the reader.
         */
        GffAnnotationReader open(String command) throws IOException;

        void close() throws IOException;
    }

    /**
     * Parse the source of annotations.
     * @param featureLookup the feature lookup used while parsing
     * @throws DocumentImportException if the annotations cannot be parsed
     */
    public abstract void parse(RegionAnnotationImporter.FeatureLookup featureLookup) throws DocumentImportException, IOException;

    /**
     * Open an iterator that allows reading of annotations form the file
     * @return an iterator over {@link GFFFeature}s in the file.  This iterator must be closed by {@link CloseableIterator#close()}  when it is no longer in use.
     */
    protected abstract CloseableIterator<GFFFeature> openFeatures() throws IOException;

    /**
     * Open an iterator that allows reading of annotations form the file.
     * @param length the length of the sequence.
     * @param fullSequenceInterval An interval corresponding to the full sequence
     * @param markAnnotationNamesSet if true, mark GFFFeatures that have a name set as having a name.
     * @return an iterator over {@link SequenceAnnotation}s in the file.  This iterator must be closed by {@link CloseableIterator#close()}  when it is no longer in use.
     */
    public CloseableIterator<SequenceAnnotation> getAnnotations(final int length, final SequenceAnnotationInterval fullSequenceInterval, final boolean markAnnotationNamesSet) throws IOException{
        final CloseableIterator<GFFFeature> features = openFeatures();
        return new CloseableIterator<SequenceAnnotation>() {
            public void close() throws IOException {
                features.close();
            }

            public boolean hasNext() {
                return features.hasNext();
            }

            public SequenceAnnotation next() {
                try {
                    GFFFeature feature = features.next();
                    SequenceAnnotation annotation = feature.toAnnotation(fullSequenceInterval, length);
                    if (markAnnotationNamesSet && feature.hasName()) {
                        annotation.addQualifier(createHadNameQualifier());
                    }
                    return annotation;
                } catch (DocumentImportException e) {
                    // Iterator.next cannot throw checked exceptions, so import errors are wrapped
                    // in an unchecked exception for the caller to unwrap.
                    throw new GffDocumentImporter.IterationException(e);
                }
            }

            public void remove() {

            }
        };
    }

    private static SequenceAnnotationQualifier createHadNameQualifier() {
        return new SequenceAnnotationQualifier(HAD_NAME_ATTRIBUTE_KEY, "true");
    }

    /**
     * @param sa possibly an annotation that was return by {@link #getAnnotations(int, SequenceAnnotationInterval, boolean)}
     * @return true iff the annotation had the 'hadName' qualifier and the qualifer was removed.
     *
     */
    static boolean removeHadNameFlag(SequenceAnnotation sa) {
        // An empty value means the marker is absent, since getQualifierValue is compared to ""
        // rather than null.
        if(!"".equals(sa.getQualifierValue(HAD_NAME_ATTRIBUTE_KEY))) {
            sa.removeQualifier(createHadNameQualifier());
            return true;
        }
        return false;
    }
}
