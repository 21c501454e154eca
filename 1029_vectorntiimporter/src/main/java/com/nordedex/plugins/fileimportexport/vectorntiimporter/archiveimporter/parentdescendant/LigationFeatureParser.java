/*
 * Reads one ligation feature record from an archive stream and turns it into ligation objects. The
 * base reader calls parseValue once per tag: it stores the strand flag and the name key, and it
 * hands the shared stream to a LocationParser and two CutTypeParsers for the nested records. After
 * parsing, createFeatures looks up the parent URN by the name key, unwraps and orients the
 * location interval, and builds either an oligo ligation or a segment or restriction ligation. The
 * getters dereference all three sub-parsers, so tag 72 and the second-ligation tag must both have
 * been read first.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.ArchiveRecordReader;
import com.nordedex.plugins.pointligation.Ligation;
import com.nordedex.plugins.pointligation.OligoLigation;
import com.nordedex.plugins.pointligation.RestrictionLigation;
import com.nordedex.plugins.pointligation.SegmentLigation;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LigationFeatureParser extends ArchiveRecordReader {
    public static final int FEATURE_TAG = 47;

    private static final int NAME_TAG = 70;
    private static final int REVERSE_TAG = 60;

    private String documentKey = null;
    private LocationParser locationParser;
    private CutTypeParser firstCutParser;
    private CutTypeParser secondCutParser;

    /**
     * Kept so that the nested parsers continue from the same stream position and consume their
     * records inline.
     */
    private final BufferedReader reader;
    private boolean reverseStrand = false;

    public LigationFeatureParser(BufferedReader reader) {
        super(reader);
        this.reader = reader;
    }

    @Override
    protected void parseValue(int tagId, String text) throws DocumentImportException, IOException {
        if (tagId == REVERSE_TAG) {
            // Only the exact text "1" marks reverse; any other value clears the flag.
            reverseStrand = "1".equals(text);
        }
        else if (tagId == NAME_TAG) {
            documentKey = text;
        }
        else if (tagId == 72) {
            // location record, followed by the first cut type
            locationParser = new LocationParser(reader);
            // The location parser runs first with the first-ligation tag and the cut parser then
            // reads from where it stopped, so swapping these steps would misread the stream.
            locationParser.parseTag(CutTypeParser.FIRST_LIGATION_TAG);
            firstCutParser = new CutTypeParser(reader);
            firstCutParser.parseTag(50);
        }
        else if (tagId == CutTypeParser.SECOND_LIGATION_TAG) {
            secondCutParser = new CutTypeParser(reader);
            secondCutParser.parseTag(50);
        }
    }

    public URN findUrn(Map<String, URN> urns) {
        return urns.get(documentKey);
    }

    public String getLigationSequence() {
        String locationSequence = locationParser.getLigationSequence();
        // Whether the ligation is oligo is decided by the first cut type alone; the asserts check
        // that the second cut and the location sequence agree, but only when assertions are
        // enabled.
        if (firstCutParser.getLigationType() != CutTypeParser.LigationType.Oligo) {
            assert locationSequence == null;
            return null;
        }
        //Ensure that if one is Oligo then the other is as well
        assert secondCutParser.getLigationType() == CutTypeParser.LigationType.Oligo;
        assert locationSequence != null;
        return locationSequence;
    }
    
    public SequenceAnnotationInterval getInterval() {
        return locationParser.getInterval();
    }
    
    public boolean isReverse() {
        // A location that carries its own ligation sequence is never treated as reversed, whatever
        // the strand flag says.
        return locationParser.getLigationSequence() == null && reverseStrand;
    }
    
    public SequenceAnnotationInterval getSecondInterval() {
        return locationParser.getSecondInterval();
    }
    
    public int getPosition() {
        return locationParser.getPosition();
    }

    /**
     * The interval is resolved before either branch, so a parent lookup happens even when the
     * result is an oligo ligation. When there is no sequence and the name key matches no URN, this
     * returns null rather than an empty list. Otherwise the location feature takes the next id, id
     * + 1.
     */
    public List<Ligation> createFeatures(final int id, Map<String, URN> urns) throws DocumentOperationException {
        String sequence = getLigationSequence();
        URN parentUrn = findUrn(urns);

        SequenceAnnotationInterval interval = resolveInterval(parentUrn);

        if (sequence != null) {
            return Collections.<Ligation>singletonList(new OligoLigation(id, sequence));
        }
        else {
            if(parentUrn == null) {
                return null;
            }
            Ligation ligation = createLigation(id, parentUrn, interval);
            return new NullIgnoringList<Ligation>(Arrays.<Ligation>asList(
                    ligation, locationParser.createFeature(id + 1))
            );
        }
    }

    private Ligation createLigation(final int id, URN parentUrn, SequenceAnnotationInterval interval) throws DocumentOperationException {
        CharSequence firstEnzyme = firstCutParser.getSequence();
        CharSequence secondEnzyme = secondCutParser.getSequence();
        boolean firstHangs = false;
        boolean secondHangs = false;
        // With no enzyme sequence on either cut the ligation is a plain segment, and both overhang
        // flags stay false; if either enzyme is present it becomes a restriction ligation.
        if(firstEnzyme == null && secondEnzyme == null) {
            return new SegmentLigation(id, parentUrn, -1, interval,
                true, firstHangs, secondHangs);
        }
        else {
            return new RestrictionLigation(id, parentUrn, -1, true,
                    firstEnzyme, secondEnzyme, interval);
        }
    }

    private SequenceAnnotationInterval resolveInterval(URN parentUrn) throws DocumentOperationException {
        SequenceAnnotationInterval interval = getInterval();
        if(parentUrn == null) {
            return interval;
        }
        // The parent must resolve to a loaded sequence document, or the cast or the call fails.
        SequenceDocument parent = (SequenceDocument) DocumentUtilities.getDocumentByURN(parentUrn).getDocument();
        // A start past the end means the interval wraps the origin of a circular parent; for
        // example, from 90 to 10 on a 100-long sequence becomes 90 to 110.
        if(interval.getFrom() > interval.getTo()) {
            assert parent.isCircular();
            interval = new SequenceAnnotationInterval(interval.getFrom(), interval.getTo() + parent.getSequenceLength());
        }
        // Reversal is applied after unwrapping, so it acts on the unwrapped bounds.
        if(isReverse()) {
            interval = interval.getReverse();
        }
        return interval;
    }

    public String getDocumentKey() {
        return documentKey;
    }
}
