/*
 * Reads one ligation record from a Vector NTI archive and turns it into ligation annotations.
 * While tags are handled, the cut section delegates to a RangeParser and then to a CutTypeParser
 * on the same reader, and a later tag starts a second CutTypeParser. The getters then combine
 * their results. createAnnotations yields a single oligo entry, or null when the source name has
 * no URN, or otherwise the ligation plus any feature from the range section.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.VectorNtiRecordParser;
import com.nordedex.plugins.pointligation.d;
import com.nordedex.plugins.pointligation.g;
import com.nordedex.plugins.pointligation.h;
import com.nordedex.plugins.pointligation.i;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LigationRecordParser extends VectorNtiRecordParser{

     public static final int RECORD_START_CODE = 0x2f;
    private static final int SOURCE_NAME_CODE = 0x46;
    private static final int REVERSE_FLAG_CODE = 0x3c;
    private String sourceName = null;
    /**
     * Kept so that the cut-type parsers created during handleTag read from the same stream as this
     * parser and its RangeParser.
     */
    private final BufferedReader reader4;
    private RangeParser rangeParser;
    private CutTypeParser cutTypeParser;
    private CutTypeParser secondCutTypeParser;
    private boolean reverse = false;

    public LigationRecordParser(BufferedReader reader) {
        super(reader);
        this.reader4 = reader;
        rangeParser = new RangeParser(reader);
    }

    @Override
    protected void handleTag(int code, String value) throws DocumentImportException, IOException {
        if (code == REVERSE_FLAG_CODE){
            // Only the exact value "1" sets the flag; anything else clears it.
            reverse = "1".equals(value);
        }
        else if (code == SOURCE_NAME_CODE){
            sourceName = value;
        }
        else if (code == RangeParser.CUT_SECTION_CODE){
            // The range parser, built on the same reader in the constructor, consumes the range
            // tags up to the first ligation-type tag. The cut-type parser then continues from that
            // point.
            rangeParser.readUntilTag(CutTypeParser.LIGATION_TYPE_TAG);
            cutTypeParser = new CutTypeParser(reader4);
            // the cut type section ends at tag 50
            cutTypeParser.readUntilTag(50);
        }
        else if (code == CutTypeParser.SECOND_LIGATION_TYPE_TAG){
            secondCutTypeParser = new CutTypeParser(reader4);
            secondCutTypeParser.readUntilTag(50);
        }
    }

    public URN lookupUrn(Map<String, URN> descendantSourceNameToApplicableUrn){
        return descendantSourceNameToApplicableUrn.get(sourceName);
    }

    /**
     * @return the name of an Oligo or null if not an oligo gadget
     */
    public String getOligoName(){
        String name = rangeParser.getNotes();
        // Requires that a cut section was read; otherwise cutTypeParser is null and this throws
        // NullPointerException.
        if (cutTypeParser.getLigationType() != CutTypeParser.LigationType.Oligo){
            assert name == null;
            return null;
        }
        assert secondCutTypeParser.getLigationType() == CutTypeParser.LigationType.Oligo;
        return name;
    }

    public SequenceAnnotationInterval getPrimaryInterval(){
        return rangeParser.getSecondaryInterval();
    }

    public boolean isReverse(){
        // The reverse flag is ignored whenever the range section carried a name.
        return rangeParser.getNotes() == null && reverse;
    }

    public SequenceAnnotationInterval getModificationDate(){
        return rangeParser.getModificationDate();
    }

    public int getNotes(){
         return rangeParser.getLength();
     }

    public List<h> createAnnotations(int i, Map<String, URN> descendantSourceNameToApplicableUrn) throws DocumentOperationException {
        String oligoName = getOligoName();
        URN urn = lookupUrn(descendantSourceNameToApplicableUrn);
        // This is computed before the oligo check. So when the source name maps to a URN, its
        // document is fetched even if an oligo result is returned.
        SequenceAnnotationInterval primaryInterval = adjustInterval(urn);

        if (oligoName != null){
            return Collections.<h>singletonList(new d(i, oligoName));
        }
        if (urn == null){
            return null;
        }
        h ligation = createLigation(i, urn, primaryInterval);
        // The feature gets the next index: for example, i = 3 gives the ligation 3 and the feature
        // 4. rangeParser.getFeature returns null when the range section had no feature tag.
        return new NullIgnoringList<h>(Arrays.asList(ligation, rangeParser.getFeature(++i)));
    }

    private h createLigation(int i, URN urn, SequenceAnnotationInterval primaryInterval)
            throws DocumentOperationException {
        CharSequence primaryEnzymeSet = cutTypeParser.getEnzymeSetName();
        CharSequence secondaryEnzymeSet = secondCutTypeParser.getEnzymeSetName();
        // The choice between the two ligation types rests only on whether both enzyme set names
        // are null. It also requires a second cut-type section, since secondCutTypeParser is used
        // without a check.
        if (primaryEnzymeSet == null && secondaryEnzymeSet == null){
            return new i(i, urn, -1, primaryInterval, true, false, false);
        }
        else{
            return new g(i, urn, -1, true, primaryEnzymeSet, secondaryEnzymeSet, primaryInterval);
        }
    }

    /**
     * Adjust for reverse and circular considerations
     *
     * This assumes circular if start > end.
     * @param urn urn of the document that this annotation points to or null, used to get sequence length
     * @return adjusted interval
     * @throws DocumentOperationException
     */
    private SequenceAnnotationInterval adjustInterval(URN urn) throws DocumentOperationException {
        SequenceAnnotationInterval primaryInterval = getPrimaryInterval();
        if (urn == null){
            return primaryInterval;
        }
        SequenceDocument sequence = (SequenceDocument) DocumentUtilities.getDocumentByURN(urn).getDocument();
        // A start after the end is read as wrapping the origin: for example, from 90 to 10 on a
        // sequence 100 long becomes 90 to 110.
        if (primaryInterval.getFrom() > primaryInterval.getTo()){
            assert sequence.isCircular();
            primaryInterval = new SequenceAnnotationInterval(primaryInterval.getFrom(), primaryInterval.getTo() + sequence.getSequenceLength());
        }
        // Reversal comes after the wrap adjustment, so it applies to the extended interval.
        if (isReverse()){
            primaryInterval = primaryInterval.reverse();
        }
        return primaryInterval;
    }

    public String getSourceName() {
        return sourceName;
    }

    /** @return where the ligated piece lies in the descendant (start after end when it wraps the origin) */
    public SequenceAnnotationInterval getLigationInterval() {
        // This is the pair from the range section's start and end tags, not the second pair used
        // by getPrimaryInterval.
        return getModificationDate();
    }

    /** @return the length of the descendant sequence given in the record */
    public int getSequenceLength() {
        return getNotes();
    }
}
