/*
 * Simulates a restriction digest of nucleotide sequences. getOptions splits the selection into
 * sequences and enzyme set documents to build DigestOptions. performOperation then handles each
 * sequence in turn: getCutSites finds its cut sites, checkForOverlaps rejects overlapping ones,
 * and digest cuts the sequence into fragment documents carrying overhang annotations. Both of
 * those last two calls need the cut-site list sorted. Sequences without cut sites yield no output
 * and are reported together in one message dialog, shown only outside tests and scripted runs.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * DocumentOperation for digesting sequences into fragments at restriction enzyme cut sites.
 */
public class DigestOperation extends DocumentOperation {

    /**
     * Registers the operation as a Tools-menu entry inside the cloning submenu, with its label,
     * tooltip text and 16- and 24-pixel icons.
     */
    private final GeneiousActionOptions actionOptions = GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.SUBMENU_NAME, new NordedexActionOptions(
            "Digest into fragments...",
            "Simulate a restriction enzyme digestion, generating shorter sequence fragments",
            IconUtilities.getIcons("restriction16.png", "restriction24.png"),
            null,
            GeneiousActionOptions.MainMenu.Tools,
            false,
            false,
            null,
            true,
            0.48
    ));

    @Override
    public GeneiousActionOptions getActionOptions() {
        return actionOptions;
    }

    @Override
    public String getHelp() {
        return  "Select one or more nucleotide sequence documents to getDigestedFragments them using restriction enzymes.";
    }


    /**
     * Turns one sequence into fragment documents. Cut sites are flattened into cut positions, each
     * holding a forward-strand and a backward-strand index, and consecutive positions bound each
     * fragment. An end carries an overhang annotation when its two strands are cut at different
     * indices. With no cut sites, the whole sequence comes back as a single document.
     */
    public List<AnnotatedPluginDocument> digest(NucleotideSequenceDocument document, Collection<CutSite> allCutSites) {
        ArrayList<CutSite> cutSites = new ArrayList<CutSite>(allCutSites);
        if(cutSites.isEmpty()) {
            return Collections.singletonList(toAnnotatedDocument(document));
        }
        List<AnnotatedPluginDocument> fragments = new LinkedList<AnnotatedPluginDocument>();
        // Sorting the sites first matters because Collections.sort is stable: positions that
        // compare equal below keep the order of their sites.
        Collections.sort(cutSites);
        List<CutPosition> cutPositions = getCutPositions(cutSites);

        // Orders positions by forward-strand index, then by backward-strand index, so the loop
        // meets cuts in left-to-right order.
        final Comparator<CutPosition> cutPositionSort = new Comparator<CutPosition>() {
            @Override
            public int compare(CutPosition o1, CutPosition o2) {
                int compare = o1.forwardIndex - o2.forwardIndex;
                if(compare == 0) {
                    compare = o1.backwardIndex - o2.backwardIndex;
                }
                return compare;
            }
        };

        Collections.sort(cutPositions, cutPositionSort);

        String sequenceString = document.getSequenceString();
        int sequenceLength = sequenceString.length();

        boolean isCircular = document.isCircular();

        CutPosition previousCutPosition;

        // The first cut is repeated one sequence length further on, so the last fragment runs past
        // the origin back to the first cut. Because previous starts at that same first cut, the
        // first loop pass is skipped and no fragment begins at index 0. For example, with length
        // 100 and first cut (10,14), the extra position is (110,114).
        if(isCircular) {
            previousCutPosition = cutPositions.get(0);
            cutPositions.add(new CutPosition(sequenceLength + previousCutPosition.forwardIndex, sequenceLength + previousCutPosition.backwardIndex));
            Collections.sort(cutPositions, cutPositionSort);
        } else {
            // A linear sequence gets a blunt position at its end and starts from a blunt position
            // at 0, so the first and last fragments reach the sequence ends without overhangs.
            cutPositions.add(new CutPosition(sequenceLength, sequenceLength));
            previousCutPosition = new CutPosition(0,0);
        }

        int newSequenceCount = 0;

        for (CutPosition position : cutPositions) {
            // Positions outside 0..length are clamped so that extraction stays within a linear
            // sequence.
            if(!isCircular) {
                if(position.forwardIndex < 0 || position.backwardIndex < 0) {
                    position = new CutPosition(Math.max(0, position.forwardIndex), Math.max(0, position.backwardIndex));
                }
                if(position.forwardIndex >= sequenceString.length() || position.backwardIndex >= sequenceString.length()) {
                    position = new CutPosition(Math.min(sequenceString.length(), position.forwardIndex), Math.min(sequenceString.length(), position.backwardIndex));
                }
            }
            assert position.forwardIndex >= previousCutPosition.forwardIndex;
            boolean samePositionAsForward = position.forwardIndex == previousCutPosition.forwardIndex;
            boolean noFurtherThanBackwardStrand = position.backwardIndex <= previousCutPosition.backwardIndex;
            // previousCutPosition is still advanced below, so a skipped position becomes the left
            // boundary of the next fragment.
            if(samePositionAsForward && noFurtherThanBackwardStrand) {
                    //If the cut sites are at the same forward position, but the 3' cut site doesn't cut any distance further, ignore this site as the
                //fragment extraction will be nonsensical e.g. if we x has x^, and y has ^y, the current adjacent sites are y and x^
            } else {
                newSequenceCount++;
                // The fragment spans from the leftmost strand cut of the previous position to the
                // rightmost strand cut of this one, so both single-stranded ends are included. The
                // +1 turns a cut index into the 1-based start of an inclusive interval. For
                // example, previous (10,14) and current (30,34) give interval 11..34, which is 24
                // bases.
                int startIndex = Math.min(previousCutPosition.forwardIndex, previousCutPosition.backwardIndex);
                int endIndex = Math.max(position.forwardIndex, position.backwardIndex);
                SequenceAnnotationInterval newSequenceInterval = new SequenceAnnotationInterval(startIndex+1, endIndex, SequenceAnnotationInterval.Direction.leftToRight);
                EditableSequenceDocument newSequenceDocument = SequenceExtractionUtilities.extractIntervals(document, document.getName() + " - Fragment " + newSequenceCount, null, 0, false, Collections.singletonList(newSequenceInterval), false, true);

                List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(newSequenceDocument.getSequenceAnnotations());

                // Overhang coordinates are taken relative to startIndex, so they index the
                // fragment rather than the source sequence.
                SequenceAnnotation newOverhang = createOverhang(previousCutPosition, startIndex, true);
                if(newOverhang != null) {
                    annotations.add(newOverhang);
                }

                newOverhang = createOverhang(position, startIndex, false);
                if(newOverhang != null) {
                    annotations.add(newOverhang);
                }
                // Restriction-site annotations copied into the fragment may reach past its ends;
                // intervals outside 1..fragment length are dropped here.
                trimRestrictionSites(newSequenceDocument.getSequenceLength(), annotations);

                newSequenceDocument.setAnnotations(annotations);
                fragments.add(toAnnotatedDocument(newSequenceDocument));
            }
            previousCutPosition = position;
        }

        return fragments;
    }


    /**
     * Removes each restriction-site interval outside 1..sequenceLength and drops the annotation
     * once it has no intervals left. Annotations of other types are left untouched.
     */
    private static void trimRestrictionSites(int sequenceLength, List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> restrictionSites = SequenceUtilities.getAnnotationsOfType(annotations, "restriction site");
        for (SequenceAnnotation restrictionSite : restrictionSites) {
            List<SequenceAnnotationInterval> intervals = restrictionSite.getIntervals();
            removeOutOfBoundsIntervals(sequenceLength, intervals);
            if(intervals.isEmpty()) {
                annotations.remove(restrictionSite);
            }
        }
    }

    private static void removeOutOfBoundsIntervals(int sequenceLength, List<SequenceAnnotationInterval> intervals) {
        // Iterates over a copy so that removing from intervals inside the loop does not disturb
        // the iteration.
        List<SequenceAnnotationInterval> intervalsCopy = new ArrayList<SequenceAnnotationInterval>(intervals);
        for (SequenceAnnotationInterval interval : intervalsCopy) {
            if(interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > sequenceLength) {
                intervals.remove(interval);

            }
        }
    }

    protected AnnotatedPluginDocument toAnnotatedDocument(final PluginDocument document) {
        return DocumentUtilities.createAnnotatedPluginDocument(document);
    }

    /**
     * Returns null for a blunt cut, where both strands are cut at the same index. Otherwise the
     * stretch between the two strand cuts becomes an interval in fragment coordinates. It points
     * right-to-left when the forward strand is cut further right, and is reversed for the
     * fragment's right end. For example, cut (10,14) at start 10 gives 1..4 left-to-right, while
     * cut (30,34) gives 21..24, which is then reversed.
     */
    private static SequenceAnnotation createOverhang(CutPosition cutPosition, int sequenceStartingIndex, boolean firstOverhang) {
        if(cutPosition.forwardIndex != cutPosition.backwardIndex) {
            int overhangStart = cutPosition.forwardIndex - sequenceStartingIndex;
            int overhangEnd = cutPosition.backwardIndex - sequenceStartingIndex;
            SequenceAnnotationInterval.Direction direction;
            if(cutPosition.forwardIndex > cutPosition.backwardIndex) {
                // The +1 on the smaller end turns a cut index into a 1-based base index, matching
                // the fragment interval built in digest.
                overhangEnd++;
                direction = SequenceAnnotationInterval.Direction.rightToLeft;
            } else {
                overhangStart++;
                direction = SequenceAnnotationInterval.Direction.leftToRight;
            }
            // Only the right-to-left case needs this swap: cut (14,10) at start 10 gives 4 and 1,
            // which are stored as 1..4.
            if(overhangStart > overhangEnd) {
                int temp = overhangStart;
                overhangStart = overhangEnd;
                overhangEnd = temp;
            }
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(overhangStart, overhangEnd, direction);
            if(!firstOverhang) {
                interval = interval.reverse();
            }
            return createOverhangAnnotation(interval);
        }
        return null;
    }

    public static SequenceAnnotation createOverhangAnnotation(SequenceAnnotationInterval interval) {
        return new SequenceAnnotation("Overhang", "overhang", new SequenceAnnotationInterval[] {interval}); 
    }

    /**
     * Concatenates the positions of each site in site order; a site may contribute several
     * positions.
     */
    private static List<CutPosition> getCutPositions(List<CutSite> sites) {
        List<CutPosition> cutPositions = new ArrayList<CutPosition>();
        for(CutSite site : sites) {
            cutPositions.addAll(site.getCutPositions());
        }
        return cutPositions;
    }

    /**
     * Throws an DocumentOperationException if there are overlapping cut sites that the user must be informed of.
     *
     * @param cutSites The cut sites to check for overlaps.
     */
    public static void checkForOverlaps(List<CutSite> cutSites) throws DocumentOperationException {
        List<String> overlappingSites = new ArrayList<String>();
        String CHECK_ENZYME_SELECTION = "Please choose a set of enzymes which do not have overlapping cut sites.";
        for(int i = 1; i < cutSites.size(); i++) {
            CutSite currentSite = cutSites.get(i-1);
            CutSite nextSite = cutSites.get(i);
            if(currentSite.overlapsWith(nextSite)) {
                if(currentSite.getEnzymeName().equals(nextSite.getEnzymeName())) {
                    throw new DocumentOperationException("Cut sites for the enzyme(s) " + nextSite.getEnzymeNames() + " are overlapping. " + CHECK_ENZYME_SELECTION);
                }
                List<String> cellValues = currentSite.getCellValues();
                cellValues.addAll(nextSite.getCellValues());
                StringBuilder html = new StringBuilder();
                html.append("<tr>");
                for (String s : cellValues) {
                    html.append("<td>").append(s).append("</td>");
                }
                html.append("</tr>");
                overlappingSites.add(html.toString());
            }
            // Collection stops once 11 rows exist, and more than 10 overlaps produce the short
            // message without a table.
            if(overlappingSites.size() > 10) {
                break;
            }
        }
        if(overlappingSites.size() != 0) {
            if(overlappingSites.size() > 10) {
                throw new DocumentOperationException("Cut sites are overlapping. "
                        + CHECK_ENZYME_SELECTION);
            }
            throw new DocumentOperationException("Cut sites are overlapping at the following locations:<br><table border=\"1\" bgcolor=\"white\" ><tr><td>Enzyme(s)</td><td>Position</td><td>Cut Site(s)</td><td>Enzyme(s)</td><td>Position</td><td>Cut Site(s)</td>" + StringUtilities.join("", overlappingSites) + "</table>"
                    + "<p>"
                    + CHECK_ENZYME_SELECTION);
        }
    }

    /**
     * Requires at least one nucleotide sequence; enzyme set documents are optional.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(EnzymeSetDocument.class, 0, Integer.MAX_VALUE)
        )};
    }

    @Override
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        List<NucleotideSequenceDocument> sequences = new LinkedList<NucleotideSequenceDocument>();
        List<AnnotatedPluginDocument> sets = new LinkedList<AnnotatedPluginDocument>();

        for (AnnotatedPluginDocument document : annotatedDocuments) {
            PluginDocument d = document.getDocument();
            if(d instanceof NucleotideSequenceDocument) {
                sequences.add((NucleotideSequenceDocument)d);
            } else if(d instanceof EnzymeSetDocument) {
                sets.add(document);
            }
        }

        if(sequences.isEmpty()) {
            throw new IllegalArgumentException("No sequence document selected");                
        }

        return new DigestOptions(sequences, sets, sequenceSelection);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        DigestOptions digestOptions = (DigestOptions)options;

        List<String> namesWithNoSites = new LinkedList<String>();

        List<AnnotatedPluginDocument> results = new LinkedList<AnnotatedPluginDocument>();

        for (AnnotatedPluginDocument annotatedDoc : annotatedDocuments) {
            // A null from getDocumentOrNull fails the instanceof test, so such entries are skipped
            // like non-nucleotide documents.
            PluginDocument doc = annotatedDoc.getDocumentOrNull();
            if(doc instanceof NucleotideSequenceDocument) {
                NucleotideSequenceDocument sequence = (NucleotideSequenceDocument)doc;
                List<CutSite> cutSites = getCutSites(digestOptions, sequence);

                // Sequences with no cut sites produce no output and are only named in the message
                // below. Overlapping sites abort the whole operation with the exception from
                // checkForOverlaps, and fragments built so far are not returned.
                if(cutSites.isEmpty()) {
                    namesWithNoSites.add(sequence.getName());
                } else {
                    checkForOverlaps(cutSites);
                    results.addAll(digest(sequence, cutSites));
                }
            }
        }

        // A single name gets a one-line message; two or more names are listed as HTML bullets
        // together with their count.
        if(!namesWithNoSites.isEmpty() && !PrivateApiUtilities.isRunningFromScript()) {
            String message;
            int listSize = namesWithNoSites.size();
            if(listSize == 1) {
                message = "None of the candidate enzymes cut the sequence '" + namesWithNoSites.get(0) + "'.";
            } else {
                StringBuilder builder = new StringBuilder("No cut sites were found for the following " + listSize + " documents:<ul>");
                for (String name : namesWithNoSites) {
                    builder.append("<li>").append(name).append("</li>");
                }
                builder.append("</ul>");
                message = builder.toString(); 
            }

            if(!TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromScript()) {  // no modal dialog during tests or scripted runs
                Dialogs.showMessageDialog(message, "No fragments produced", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            }
        }

        return results;

    }

    /**
     *
     * @param options Options describing what enzymes to digest with
     * @param sequence   The sequence to digest
     * @return the cut sites found, sorted
     */
    public List<CutSite> getCutSites(DigestOptions options, final NucleotideSequenceDocument sequence) {
        EnzymeSet enzymes = options.enzymes();

        if(options.isUsingAnnotatedCutSitesAsSource()) {
            Map<RestrictionEnzyme, List<SequenceAnnotation>> cutSitesMap = RestrictionSearch.getAnnotatedCutSites(sequence);
            Set<CutSite> cutSites = new HashSet<CutSite>();
            for (RestrictionEnzyme enzyme : enzymes) {
                List<SequenceAnnotation> annotations = cutSitesMap.get(enzyme);
                // One CutSite is made per interval index, so an annotation with several intervals
                // yields several sites.
                for (SequenceAnnotation restrictionSiteAnnotation : annotations) {
                    for(int i=0; i < restrictionSiteAnnotation.getIntervals().size(); i++) {
                        cutSites.add(new CutSite(restrictionSiteAnnotation, i));
                    }
                }
            }
            LinkedList<CutSite> toReturn = new LinkedList<CutSite>(cutSites);
            Collections.sort(toReturn);
            return toReturn;
        } else {
            String sequenceString = sequence.getSequenceString();
            Set<CutSite> cutSites = new HashSet<CutSite>();
            for (RestrictionPattern pattern : enzymes.getPatterns()) {
                List<RestrictionEnzyme> enzymeList = enzymes.getEnzymesForPattern(pattern);
                Set<Object> usedRecognitionSites = new HashSet<Object>();
                boolean isCircular = sequence.isCircular();
                List<Hit> hits = com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSearch.findHits
                        (pattern, sequenceString, isCircular, options.numberOfHits());

                // Enzymes are filtered against this pattern's hits and the excluded regions from
                // the options.
                List<RestrictionEnzyme> filteredEnzymes = EnzymeFilter.filter(hits, enzymeList, options.getExcludedRegions());

                for (RestrictionEnzyme enzyme : filteredEnzymes) {
                    // Among enzymes sharing the same recognition information, only the first
                    // filtered one adds sites. The same hits are therefore recorded once, under
                    // that enzyme's name.
                    if (!usedRecognitionSites.contains(enzyme.recognitionInformation())) {
                        usedRecognitionSites.add(enzyme.recognitionInformation());

                        for (Hit hit : hits) {
                            // Only circular sequences may have a hit whose end lies beyond the
                            // sequence length.
                            assert (hit.getStart() >= 0 && hit.getStart() < sequenceString.length());
                            if (!isCircular) {
                                assert (hit.getEnd() >= 0 && hit.getEnd() <= sequenceString.length());
                            }
                            cutSites.add(new CutSite(enzyme.recognitionInformation(), hit, enzyme.getName()));
                        }
                    }
                }

            }
            LinkedList<CutSite> toReturn = new LinkedList<CutSite>(cutSites);
            Collections.sort(toReturn);
            return toReturn;
        }
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.restrictionAnalysis.DigestOperation";
    }

}
