/*
 * Turns one ligation feature block into LigationPart objects. handleTag records the reverse flag
 * and a name that keys the caller's URN map. On the range block tag and the second cut tag it runs
 * a RangeParser and two CutTypeParsers on the same reader, so each one consumes its sub-block in
 * place. The getters and createFeatures call rangeParser and leftCutParser without null checks, so
 * the range block must have been read first.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.TagBlockParser;
import com.nordedex.plugins.pointligation.DigestPart;
import com.nordedex.plugins.pointligation.FragmentPart;
import com.nordedex.plugins.pointligation.LigationPart;
import com.nordedex.plugins.pointligation.OligoPart;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LigationFeatureParser extends TagBlockParser {
    public final static int FEATURE_TAG = 47;

    private final static int REVERSE_TAG = 60;
    private final static int NAME_TAG = 70;

    private final BufferedReader reader;

    private String documentKey = null;
    private CutTypeParser leftCutParser;
    private CutTypeParser rightCutParser;
    private RangeParser rangeParser;
    private boolean isReverse = false;

    public LigationFeatureParser(BufferedReader reader) {
        super(reader);
        this.reader = reader;
    }

    @Override
    protected void handleTag(int tag, String value) throws DocumentImportException, IOException {
        if(tag == REVERSE_TAG) {
            isReverse = "1".equals(value);
        }
        else if(tag == NAME_TAG) {
            documentKey = value;
        }
        else if(tag == RangeParser.BLOCK_TAG) {
            rangeParser = new RangeParser(reader);
            // The range parser runs up to the left cut type start tag, and the left CutTypeParser
            // follows at once on the same reader. So the left cut block is read as part of
            // handling the range block tag.
            rangeParser.parseUntil(CutTypeParser.CUT_TYPE_START_TAG);
            leftCutParser = new CutTypeParser(reader);
            leftCutParser.parseUntil(50);
        }
        else if(tag == CutTypeParser.CUT_TYPE_SECOND_TAG) {
            rightCutParser = new CutTypeParser(reader);
            rightCutParser.parseUntil(50);
        }
    }

    public URN findDocumentUrn(Map<String, URN> urns) {
        return urns.get(documentKey);
    }

    /**
     * Only an Oligo left cut carries its own sequence. For any other type the range block is
     * expected to hold no sequence text, and null is returned.
     */
    public String getOligoSequence() {
        String blockSequence = rangeParser.getSequenceText();
        if(leftCutParser.getLigationType() != CutTypeParser.LigationType.Oligo) {
            assert blockSequence == null;
            return null;
        }
        assert rightCutParser.getLigationType() == CutTypeParser.LigationType.Oligo;
        assert blockSequence != null;
        return blockSequence;
    }

    public SequenceAnnotationInterval getFeatureInterval() {
        return rangeParser.getPrimaryInterval();
    }

    public boolean isReverse() {
        // A feature that has its own sequence text is never reported as reversed, whatever the
        // reverse tag said.
        return rangeParser.getSequenceText() == null && isReverse;
    }

    public SequenceAnnotationInterval getSecondInterval() {
        return rangeParser.getSecondaryInterval();
    }

    public int getOffset() {
        return rangeParser.getOffset();
    }

    /**
     * The interval is resolved before the oligo check, so the parent document is looked up
     * whenever the name maps to a URN. With an oligo the result is a single OligoPart with the
     * given id. Otherwise the cut part takes id and the range's label part takes id + 1; that
     * label part is null in the list when no label was read.
     */
    public List<LigationPart> createFeatures(int id, Map<String, URN> urns) throws DocumentOperationException {
        String oligoSequence = getOligoSequence();
        URN documentUrn = findDocumentUrn(urns);

        SequenceAnnotationInterval interval = resolveInterval(documentUrn);

        if(oligoSequence != null) {
            return Collections.<LigationPart>singletonList(new OligoPart(id, oligoSequence));
        }
        else if(documentUrn == null) {
            assert false;
            return null;
        }
        else {
            LigationPart ligationFeature = createLigationFeature(id, documentUrn, interval);
            return new NullIgnoringList<LigationPart>(Arrays.asList(ligationFeature, rangeParser.createFeature(++id)));
        }
    }

    private LigationPart createLigationFeature(int id, URN documentUrn, SequenceAnnotationInterval interval) throws DocumentOperationException {
        // No recognised left enzyme means a plain fragment. Otherwise a digest is built from both
        // cut ends' enzyme names, and the right end is expected to have a name too.
        if(leftCutParser.getEnzymeName() == null) {
            assert rightCutParser.getEnzymeName() == null;
            return new FragmentPart(id, documentUrn, -1, interval, true, false, false);
        }
        assert rightCutParser.getEnzymeName() != null;
        return new DigestPart(id, documentUrn, -1, true, leftCutParser.getEnzymeName(), rightCutParser.getEnzymeName(), interval);
    }

    private SequenceAnnotationInterval resolveInterval(URN documentUrn) throws DocumentOperationException {
        SequenceAnnotationInterval interval = getFeatureInterval();
        if(documentUrn == null) {
            return interval;
        }
        SequenceDocument parentSequence = (SequenceDocument) DocumentUtilities.getDocumentByURN(documentUrn).getDocument();
        // A from value greater than the to value marks a range that crosses the origin of a
        // circular parent, and adding the sequence length makes it continuous. For example, from
        // 90 to 10 on a 100-base sequence becomes 90 to 110.
        if(interval.getFrom() > interval.getTo()) {
            assert parentSequence.isCircular();
            interval = new SequenceAnnotationInterval(interval.getFrom(), interval.getTo() + parentSequence.getSequenceLength());
        }
        if(isReverse()) {
            interval = interval.getReverse();
        }
        return interval;
    }
}
