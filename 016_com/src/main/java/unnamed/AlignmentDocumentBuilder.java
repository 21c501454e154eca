/*
 * Collects one row per extracted region into three parallel lists and turns them into an alignment
 * document. Each accept call converts an interval of a source document into an annotation interval
 * and passes it through the shared IntervalTransform. It then extracts that region twice with
 * RegionAlignmentBuilder and appends one entry to every list. getAlignmentDocument is meant to
 * follow all accept calls: it copies the lists into arrays, hands the referenced sequences and
 * documents to AlignmentUtilities.removeNonMatchingReferencedSequences, and builds a
 * DefaultAlignmentDocument.
 */
package unnamed;

import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.CantLoadDocumentException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

class AlignmentDocumentBuilder implements ResultSink {
    // collected alignment output
    final List<CharSequence> sequences = new ArrayList<CharSequence>();
    /**
     * Index i of sequences, documents and referencedSequences describes the same row, so the three
     * lists must only grow together, as accept does.
     */
    final List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
    /**
     * Holds null for a row unless that row's interval was gap-only outside, in which case it holds
     * the source's referenced sequence.
     */
    final List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences=new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
    // inputs shared by every extracted region
    private final ExtractionOptions extractionDialog;
    private final ExtractType extractType;
    private final IntervalTransform intervalSorter;

    AlignmentDocumentBuilder(ExtractionOptions extractionDialog, ExtractType extractType, IntervalTransform intervalSorter) {
        this.extractionDialog=extractionDialog;
        this.extractType=extractType;
        this.intervalSorter=intervalSorter;
    }

    public DefaultAlignmentDocument getAlignmentDocument() {
        CharSequence[] s = sequences.toArray( new CharSequence[sequences.size()]);
        SequenceDocument[] d = documents.toArray(new SequenceDocument[documents.size()]);
        try {
            AlignmentUtilities.removeNonMatchingReferencedSequences(referencedSequences,d);
        } catch(DocumentOperationException e) {
            // A DocumentOperationException from the referenced-sequence step surfaces to callers
            // as the unchecked CantLoadDocumentException.
            throw new CantLoadDocumentException();
        }
        // The current time in milliseconds, as text, fills the argument after null, and
        // ProgressListener.EMPTY means no progress is reported while building.
        return new DefaultAlignmentDocument(d,referencedSequences,s,
                "", null, ""+System.currentTimeMillis(), ProgressListener.EMPTY);
    }

    private String buildName(boolean gapOnly, SequenceDocument document) {
        return ExtractedNames.createName(gapOnly, document.getName(), extractType, extractionDialog.isModifyingNames(), true);
    }

    public void accept(Interval sq, SequenceDocument ds, SequenceSource source) {
        // gapOnly is tested against the full source sequence, not the extracted region. It later
        // decides both the generated name and whether this row keeps a referenced sequence.
        boolean gapOnly=ExtractionUtilities.isGapOnlyOutside(sq, ds.getCharSequence());
        SequenceAnnotationInterval region = ExtractionUtilities.toAnnotationInterval(
                sq, ds.getSequenceLength(), ds.isCircular());
        // The single region is wrapped in a list because the transform works on lists. The
        // transformed list feeds both extractions, so the named document and the aligned text
        // cover the same positions.
        List<SequenceAnnotationInterval> regionList = intervalSorter.extract(Collections.singletonList(region));
        String name = buildName(gapOnly, ds);
        SequenceDocument extracted = RegionAlignmentBuilder.extractRegion(ds, extractionDialog, name, regionList, true);
        // This second extraction, with the final flag false and a placeholder name, only supplies
        // the characters stored in sequences; the document it returns is not kept.
        SequenceDocument aligned = RegionAlignmentBuilder.extractRegion(ds, extractionDialog, "xxx", regionList, false);
        CharSequence res=aligned.getCharSequence();
        sequences.add(res);
        documents.add(extracted);
        referencedSequences.add(gapOnly ? source.getReferencedSequence() : null);
    }
}
