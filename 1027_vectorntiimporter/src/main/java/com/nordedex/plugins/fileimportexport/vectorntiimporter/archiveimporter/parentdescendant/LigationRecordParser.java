/*
 * Parses a note record for one ligation part and builds point-ligation parts from it. Two parser
 * kinds, IntervalRecordParser and CutTypeParser, read from one shared reader: the insert-base tag
 * makes the interval parser read up to the first-cut tag, then a CutTypeParser reads the start
 * cut. The second-cut tag starts the end cut parser. After parsing, buildParts resolves the parent
 * URN from key maps and adjusts the site interval. It returns one of three things: a single oligo
 * fragment, null when there is no parent, or the parent part followed by the interval's own
 * ligation.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.NoteRecordParser;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.VntiImportUtilities;
import com.nordedex.plugins.pointligation.BluntLigation;
import com.nordedex.plugins.pointligation.GeneticCodeLigation;
import com.nordedex.plugins.pointligation.LigationChecker;
import com.nordedex.plugins.pointligation.Ligation;
import com.nordedex.plugins.pointligation.LigationPartFactory;
import com.nordedex.plugins.pointligation.SequenceFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.SequenceType;

/**
 * Represents a "Note Record" for a ligation part: either an oligo, or a region of a parent sequence between two cuts.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class LigationRecordParser extends NoteRecordParser {

    private static final int 
            TAG_PARENT_KEY = 0x46,
            TAG_REVERSE = 0x3c,
            TAG_GENETIC_CODE = 0x03fe;

    public static final int TAG_REVERSE_FLAG = 0x2f;

    private String parentKey = null;
    // Holds the same reader object passed to super, so the nested parsers continue from this
    // parser's position in the stream.
    private final BufferedReader reader2;

    private IntervalRecordParser intervalParser;
    private CutTypeParser startCutParser, endCutParser;

    private GeneticCode geneticCode;
    private boolean reversed = false;

    public LigationRecordParser(BufferedReader reader) {
        super(reader);
        this.reader2 = reader;
        // Created up front, so its getters return zeros and nulls when the insert-base tag never
        // appears.
        intervalParser = new IntervalRecordParser(reader);
    }

    @Override
    protected void handleTaggedLine(int tag, String value) throws DocumentImportException, IOException {
        if(tag == TAG_REVERSE) {
            reversed = "1".equals(value);
        }
        else if(tag == TAG_PARENT_KEY) {
            parentKey = value;
        }
        else if(tag == IntervalRecordParser.TAG_INSERT_BASE) {
            // Order matters here: the interval lines come before the first cut tag, and only then
            // does the start cut section follow. Control comes back to this parser's loop after
            // the nested parser reads until tag 50.
            intervalParser.readUntilTag(CutTypeParser.TAG_FIRST_CUT);
            startCutParser = new CutTypeParser(reader2);
            startCutParser.readUntilTag(50);
        }
        else if(tag == CutTypeParser.TAG_SECOND_CUT) {
            endCutParser = new CutTypeParser(reader2);
            endCutParser.readUntilTag(50);
        }
        else if(tag == TAG_GENETIC_CODE) {
            geneticCode = GeneticCode.valueOf(value);
        }
    }

    // Returns whatever the map holds for parentKey, which is null when the key has no entry.
    public URN findParentUrn(Map<String, URN> urnsByKey) {
        return urnsByKey.get(parentKey);
    }

    /**
     * @return the sequence of the oligo, or null if not an oligo
     */
    public String getOligoSequence() {
        String oligoSequence = intervalParser.getSequence();
        // Relies on both cut sections having been parsed, or this call throws
        // NullPointerException.
        if(startCutParser.getLigationType() != CutTypeParser.LigationType.Oligo) {
            assert oligoSequence == null;
            return null;
        }
        else {
            assert endCutParser.getLigationType() == CutTypeParser.LigationType.Oligo;
            return oligoSequence;
        }
    }

    public SequenceAnnotationInterval getSiteInterval() {
        return intervalParser.getSiteInterval();
    }

    public boolean isReversed() {
        // The reverse flag counts only when no sequence was recorded, so a part that carries an
        // oligo sequence is never reported as reversed.
        return intervalParser.getSequence() == null && reversed;
    }

    public SequenceAnnotationInterval getInterval() {
        return intervalParser.getInsertInterval();
    }

    // The position comes from the length tag of the interval section.
    public int getPosition() {
        return intervalParser.getLength();
    }

    /**
     * @return a list of Ligations parsed for this part. Returns null if no parent document URN could be found.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if there is a problem with the parse
     */
    public List<Ligation> buildParts(int insertPosition, Map<String, URN> urnsByKey, Map<String, URN> aminoAcidUrnsByKey, final SequenceType sequenceType, boolean preferParent, boolean reverse) throws DocumentOperationException {
        String oligoSequence = getOligoSequence();
        URN urn = findParentUrn(urnsByKey);

        // For amino acids, the amino-acid map replaces the lookup when preferParent is set or the
        // nucleotide lookup found nothing. With preferParent set and the key missing from that
        // map, urn becomes null even if the nucleotide map had it.
        if (sequenceType.equals(SequenceType.AMINO_ACID) && aminoAcidUrnsByKey != null && (preferParent || urn == null)) {
            urn = findParentUrn(aminoAcidUrnsByKey);
        }
        // The interval is normalised before the oligo check, so a parent lookup still happens for
        // oligos.
        SequenceAnnotationInterval interval = getIntervalForUrn(urn);
        if(oligoSequence != null) {
            return Collections.<Ligation>singletonList(new SequenceFragment(insertPosition, oligoSequence));
        }
        if(urn == null) {
            return null;
        }
        Ligation p1 = createPart(insertPosition, urn, interval, sequenceType, reverse);
        // Pre-increment puts the parent part at insertPosition and the interval ligation one after
        // it, so 4 gives 4 and 5. p2 is null when no ligation tag was read.
        Ligation p2 = intervalParser.applyPosition(++insertPosition);
        return new NullIgnoringList<Ligation>(Arrays.asList(p1, p2));
    }

    // Both cut specifiers are resolved first, so an unresolvable cut name throws even on the
    // amino-acid path.
    private Ligation createPart(int position, URN urn, SequenceAnnotationInterval interval, SequenceType sequenceType, boolean reverse) throws DocumentOperationException {
        CharSequence startSpec = startCutParser.getCutSpecifier();
        CharSequence endSpec = endCutParser.getCutSpecifier();
        if (sequenceType.equals(SequenceType.AMINO_ACID)) {
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(urn);
            if (document == null) {
                throw new DocumentOperationException("Parent document could not be found");
            }
            if (NucleotideSequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                // Falls back to the default genetic code when the record carried no genetic-code
                // tag.
                return new GeneticCodeLigation(position, urn, -1, Collections.singletonList(interval), geneticCode == null ? GeneticCode.getDefaultGeneticCode() : geneticCode, 0, reverse, true, true);
            } else {
                return new LigationPartFactory.AminoAcidLigation(position, urn, -1, Collections.singletonList(interval), true, false, false);
            }
        }

        if(startSpec == null && endSpec == null) {
            return new BluntLigation(position, urn, -1, interval, true, false, false);
        }
        else {
            return new LigationChecker(position, urn, -1, true, startSpec, endSpec, interval);
        }
    }

    // Returns the raw site interval when there is no parent. Otherwise it normalises the interval
    // against the parent document and flips it if the part is reversed.
    private SequenceAnnotationInterval getIntervalForUrn(URN urn) throws DocumentOperationException {
        SequenceAnnotationInterval interval = getSiteInterval();
        if(urn == null) {
            return interval;
        }
        
        SequenceAnnotationInterval i = VntiImportUtilities.normaliseInterval(urn, interval);
        if(isReversed()) {
            i = i.getReverse();
        }
        return i;
    }

    public String getParentKey() {
        return parentKey;
    }
}
