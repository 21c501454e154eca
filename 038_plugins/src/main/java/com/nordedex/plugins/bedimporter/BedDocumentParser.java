/*
 * Handles the records of one track. Each record raises lineCount to the largest interval index it
 * holds, a() reports that value, and a(f) copies it from an earlier parser so the maximum carries
 * across parsers. Once a document is built, any gaps are stripped from its sequence and the
 * annotations are shifted to match. Importing for a track and file is delegated to the shared
 * factory.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.a;
import com.nordedex.fileimportexport.annotationimporter.f;
import com.nordedex.fileimportexport.annotationimporter.n;
import com.nordedex.fileimportexport.annotationimporter.p;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an individual Bed/Bedlike document
 */
public class BedDocumentParser extends a<BedRecord, AnnotationSink> {

    /**
     * Running maximum of interval indexes rather than a count of lines; it starts at zero, so a
     * track with no records reports zero.
     */
    private int lineCount = 0;
    private final BedImportBase.Factory factory;

    BedDocumentParser(BedImportBase.Factory factory) {
        this.factory = factory;
    }

    protected int a() {
        return lineCount;
    }

    /**
     * A null argument leaves the count unchanged; otherwise the wrapped parser must be a
     * BedDocumentParser or the cast fails.
     */
    protected void a(f documentParser) {
        if(documentParser != null) {
            lineCount = ((BedDocumentParser)documentParser.a()).lineCount;
        }
    }

    protected void a(EditableSequenceDocument document) throws DocumentImportException, IOException {
        // Works on a copy of the annotation list, which is written back in both branches below.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(document.getSequenceAnnotations());
        SequenceCharSequence oldSequence = document.getCharSequence();
        String originalName = document.getName();
        // Only sequences that contain '-' need gap removal, and annotation positions are adjusted
        // against the old sequence before the new one is set.
        if (CharSequenceUtilities.contains(oldSequence, '-')) {
            SequenceCharSequence newSequence = SequenceUtilities.removeGaps(oldSequence);
            annotations = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(oldSequence, annotations);
            document.setSequenceAndAnnotations(newSequence, annotations);
        } else {
            document.setSequenceAndAnnotations(oldSequence, annotations);
        }
        if (!originalName.equals(document.getName())) {
            ((Renamable) document).setName(originalName); // setSequenceAndAnnotations has a nasty side-effect of resetting the name
        }
    }

    protected void a(BedRecord data) throws DocumentImportException {
        for(SequenceAnnotation annotation : data.getAnnotations() ) {
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                // For example, intervals ending at 150 and 900 raise a count of 400 to 900;
                // smaller indexes never lower it.
                lineCount = Math.max(lineCount, interval.getMaximumIndex());
            }
        }
    }

    /**
     * Each track and file pair gets its importer from the factory supplied by the import task.
     */
    protected p a(n track, String fileName) throws IOException {
        return factory.createImporter(track, fileName);
    }
}
