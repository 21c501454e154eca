/*
 * Splits nucleotide sequences into fragments at restriction cut sites, or at single-point user
 * selections, and returns them as new documents. performOperation collects the sequences and, per
 * sequence, either turns point selections into edges or calls findCutSites, which groups CutSite
 * objects in a map keyed by enzyme or under one null key. Each group goes through digestDocument,
 * which calls digest to cut the sequence. It then names the fragments and wraps them singly or as
 * one list document. digest sorts the edges, extracts the residues between neighbouring edges,
 * adds overhang annotations at each end through makeCutAnnotation, and drops restriction-site
 * intervals that fall outside the fragment.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.d;
import com.nordedex.geneious.common.restrictionAnalysis.j;
import com.nordedex.geneious.common.restrictionAnalysis.l;
import com.nordedex.geneious.common.restrictionAnalysis.m;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

public class DigestOperation extends DocumentOperation {
    private final GeneiousActionOptions actionOptions = GeneiousActionOptions.createSubmenuActionOptions(
            CloningPlugin.cloningActionOptions,
            new GeneiousActionOptions(
                    "Digest into fragments...",
                    "Simulate a restriction enzyme digestion, generating shorter sequence fragments",
                    IconUtilities.getIcons("restriction16.png", "restriction24.png")).setInPopupMenu(true, 0.48).setProOnly(true));

    public GeneiousActionOptions getActionOptions() {
        return actionOptions;
    }

    public String getHelp() {
        return "Select one or more nucleotide sequence documents to digest them using restriction enzymes.";
    }

    /**
     * With no cuts and no extra edges, the original document comes back unchanged as the only
     * element. Otherwise cut-site edges and the extra edges are merged into one list, sorted by
     * field a and then field b. The list is walked with beforeStart holding the previous edge, so
     * each fragment spans from the previous edge to the current one.
     */
    public List<NucleotideSequenceDocument> digest(NucleotideSequenceDocument sequenceDoc, Collection<CutSite> cutList, List<d> additionalEdges) {
        List<CutSite> cuts = new ArrayList<CutSite>(cutList);
        if (cuts.isEmpty() && additionalEdges.isEmpty()) {
            return Collections.singletonList(sequenceDoc);
        }

        List<NucleotideSequenceDocument> resultFrags = new LinkedList<NucleotideSequenceDocument>();
        Collections.sort(cuts);
        List<d> cutPositions = collectCutSites(cuts);
        cutPositions.addAll(additionalEdges);
        Comparator<d> edgeComparator = new Comparator<d>() {
            public int compare(d o1, d o2) {
                int result = o1.a - o2.a;
                if (result == 0) {
                    result = o1.b - o2.b;
                }
                return result;
            }
        };
        Collections.sort(cutPositions, edgeComparator);

        int sequenceLength = sequenceDoc.getSequenceString().length();
        boolean isCircular = sequenceDoc.isCircular();
        d beforeStart;
        if (isCircular) {
            // If circular, add the "wrap around" one to the end
            beforeStart = cutPositions.get(0);
            cutPositions.add(new d(beforeStart, sequenceLength));
            Collections.sort(cutPositions, edgeComparator);
        } else {
            // Zero width at the end, for the right edge of the last fragment
            cutPositions.add(new d(sequenceLength, sequenceLength));
            beforeStart = new d(0, 0);
        }

        int fragNum = 0;
        for (d cutPosition : cutPositions) {
            d range;
            if (isCircular) {
                range = cutPosition;
            } else {
                // For linear sequences each edge is rebuilt through the three-argument d
                // constructor with 0 and the sequence length before it is compared.
                range = new d(cutPosition, 0, sequenceLength);
            }
            assert !(range.a < beforeStart.a);
            boolean startTheSame = range.a == beforeStart.a;
            boolean endReverse = range.b <= beforeStart.b;

            // A fragment is skipped only when the current edge starts where the previous one did
            // and does not end beyond it. This is the case for the self-comparison above, and for
            // duplicate edges.
            if (!startTheSame || !endReverse) {
                fragNum++;
                // The extracted interval is 1-based and inclusive. With beforeStart d(0,0) and
                // range d(40,44), startPos is 0 and endPos is 44, so residues 1 to 44 form the
                // fragment.
                int startPos = Math.min(beforeStart.a, beforeStart.b);
                int endPos = Math.max(range.a, range.b);
                EditableSequenceDocument fragment = SequenceExtractionUtilities.extractIntervals(
                        sequenceDoc,
                        sequenceDoc.getName() + " - Fragment " + fragNum,
                        null,
                        0,
                        false,
                        Collections.singletonList(new SequenceAnnotationInterval(startPos + 1, endPos, SequenceAnnotationInterval.Direction.leftToRight)),
                        false,
                        true);

                List<SequenceAnnotation> existingAnnotations = fragment.getSequenceAnnotations();
                List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(existingAnnotations);
                // Both overhang annotations use startPos as their origin, so their coordinates are
                // relative to the new fragment, not to the parent sequence.
                SequenceAnnotation leftOverhang = makeCutAnnotation(beforeStart, startPos, true);
                if(leftOverhang != null) {
                    newAnnotations.add(leftOverhang);
                }
                SequenceAnnotation rightOverhang = makeCutAnnotation(range, startPos, false);
                if(rightOverhang != null) {
                    newAnnotations.add(rightOverhang);
                }

                // Copied restriction-site annotations can reach past the fragment's ends; they are
                // trimmed here before the annotations are written back.
                removeEmptyAnnotations(fragment.getSequenceLength(), newAnnotations);
                fragment.setAnnotations(newAnnotations);

                resultFrags.add((NucleotideSequenceDocument) fragment);
            }
            beforeStart = range;
        }
        return resultFrags;
    }

    private static void removeEmptyAnnotations(int sequenceLength, List<SequenceAnnotation> annotations) {
        // Only annotations of type "restriction site" are trimmed. Any that lose every interval
        // are dropped from the list passed in, which is the list digest later sets on the
        // fragment.
        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(annotations, "restriction site")) {
            trimIntervals(sequenceLength, annotation);

            if(annotation.getIntervals().isEmpty()) {
                // drop restriction sites left without any interval
                annotations.remove(annotation);
            }
        }
    }

    private static void trimIntervals(int sequenceLength, SequenceAnnotation annotation) {
        // Loops over its own copy of the intervals so that removing through removeInterval cannot
        // disturb the iteration. With a sequence length of 50, an interval 48..52 is removed
        // because its maximum exceeds 50.
        for (SequenceAnnotationInterval interval : new ArrayList<SequenceAnnotationInterval>(annotation.getIntervals())) { //remove intervals outside the sequence
            if(interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > sequenceLength) {
                annotation.removeInterval(interval);
            }
        }
    }

    protected AnnotatedPluginDocument wrapDocument(PluginDocument document) {
        return DocumentUtilities.createAnnotatedPluginDocument(document);
    }

    /**
     * Returns null for a zero-width edge (a equals b), so no overhang is added there. Otherwise
     * both ends are shifted by startBp. For edges d(42,46) and startBp 40, start 2 and end 6
     * become 3..6 left-to-right. For d(46,42), end grows to 3, the ends swap, and the result is
     * 3..6 right-to-left. The interval is reversed for the right end of a fragment, and the
     * annotation is named from edges.a().
     */
    private static SequenceAnnotation makeCutAnnotation(d edges, int startBp, boolean leftFragment) {
        if (edges.a == edges.b) {
            return null;
        }
        int start = edges.a - startBp;
        int end = edges.b - startBp;
        SequenceAnnotationInterval.Direction direction;
        if (edges.a > edges.b) {
            end += 1;
            direction = SequenceAnnotationInterval.Direction.rightToLeft;
        } else {
            start += 1;
            direction = SequenceAnnotationInterval.Direction.leftToRight;
        }
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(start, end, direction);
        if (!leftFragment) {
            interval = interval.reverse();
        }
        return createOverhangAnnotation(interval, edges.a());
    }

    /**
     * Returns an "overhang" annotation, generated by a digest, at the point at which two fragments were separated.
     *
     * @param interval   the interval for the annotation.
     * @param enzymeName the name of the enzyme making the cut. If null, the annotation name will not include the enzyme
     * @return A new annotation.
     */
    public static SequenceAnnotation createOverhangAnnotation(SequenceAnnotationInterval interval, String enzymeName) {
        return new SequenceAnnotation(
                enzymeName == null ? "Overhang" : enzymeName + " overhang",
                "overhang",
                new SequenceAnnotationInterval[]{interval}
        );
    }

    /**
     * Gets a list of positions (holding both start and end positions for an edge) from a collection of CutSites
     *
     * @param cuts List of cuts to collect edges of.
     * @return a <code>List</code> of <code>d</code> that represents the start and end positions of an edge.
     */
    public static List<d> collectCutSites(List<CutSite> cuts) {
        List<d> cutPositions = new ArrayList<d>();
        for (CutSite cut : cuts) {
            // Each CutSite may add several edges; their order here does not matter because digest
            // sorts the combined list.
            cutPositions.addAll(cut.getPositions());
        }
        return cutPositions;
    }

    /**
     * Checks that the cut sites don't overlap with each other.
     *
     * @param cutSites cut sites to check for overlapping.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if the cut sites
     *          do overlap.
     */
    public static void checkOverlaps(List<CutSite> cutSites) throws DocumentOperationException {
        final List<String> overlappingOver10Cuts = new ArrayList<String>();
        Collections.sort(cutSites);
        String pleaseChooseAnotherCombination = "Please choose a set of enzymes which do not have overlapping cut sites.";
        for (int i = 1; i < cutSites.size(); i++) {
            CutSite c1 = cutSites.get(i - 1);
            CutSite c2 = cutSites.get(i);
            if (c1.overlaps(c2)) {
                if (c1.getKey().equals(c2.getKey())) {
                    throw new DocumentOperationException("Cut sites for the enzyme(s) " + c2.getEnzymeName() + " are overlapping. " + pleaseChooseAnotherCombination);
                }

                List<String> allLabels = c1.getLabels();
                allLabels.addAll(c2.getLabels());
                StringBuilder tableEntry = new StringBuilder();
                tableEntry.append("<tr>");
                for (String allLabel : allLabels) {
                    tableEntry.append("<td>")
                            .append(allLabel)
                            .append("</td>");
                }
                tableEntry.append("</tr>");
                overlappingOver10Cuts.add(tableEntry.toString());
            }

            if (overlappingOver10Cuts.size() > 10) { //don't want to have more than 10 messages
                break;
            }
        }

        if (overlappingOver10Cuts.size() != 0) {
            if (overlappingOver10Cuts.size() > 10) {
                throw new DocumentOperationException("Cut sites are overlapping. " + pleaseChooseAnotherCombination);
            } else {
                throw new DocumentOperationException("Cut sites are overlapping at the following locations:<br>" +
                        "<table border=\"1\" bgcolor=\"white\" >" +
                        "<tr><td>Enzyme(s)</td><td>Position</td><td>Cut Site(s)</td>" +
                        "<td>Enzyme(s)</td><td>Position</td><td>Cut Site(s)</td>" +
                        StringUtilities.join("", overlappingOver10Cuts) +
                        "</table><p>" + pleaseChooseAnotherCombination);
            }
        }
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences plus any number of enzyme set documents,
        // including none.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[]{
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(
                                NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE
                        ),
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(
                                EnzymeSetDocument.class, 0, Integer.MAX_VALUE
                        )
                })
        };
    }

    /**
     * Splits the selection into sequences and enzyme set documents for DigestOptions; documents of
     * any other type are ignored. Throws IllegalArgumentException when no sequence is selected.
     */
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... docs) throws DocumentOperationException {
        List<NucleotideSequenceDocument> seqDocs = new LinkedList<NucleotideSequenceDocument>();
        List<AnnotatedPluginDocument> enzymeDocs = new LinkedList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument doc : docs) {
            NucleotideSequenceDocument seqDoc;
            PluginDocument document = doc.getDocument();
            if (document instanceof NucleotideSequenceDocument) {
                seqDoc = (NucleotideSequenceDocument) document;
                seqDocs.add(seqDoc);
            } else if (document instanceof EnzymeSetDocument) {
                enzymeDocs.add(doc);
            }
        }

        if (seqDocs.isEmpty()) {
            throw new IllegalArgumentException("No sequence document selected");
        }
        return new DigestOptions(seqDocs, enzymeDocs, selection);
    }

    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] docs,
            ProgressListener progress,
            Options options,
            SequenceSelection selection) throws DocumentOperationException {
        DigestOptions userOptions = (DigestOptions) options;

        List<String> noCutSiteDocuments = new LinkedList<String>();
        List<AnnotatedPluginDocument> digestResults = new LinkedList<AnnotatedPluginDocument>();
        // Counts only nucleotide documents, because the continue above skips the increment. It
        // therefore matches the sequence indices used in the selection intervals.
        int seqIndex = 0;
        for (AnnotatedPluginDocument annotatedPluginDocument : docs) {
            PluginDocument document = annotatedPluginDocument.getDocumentOrNull();
            if (!(document instanceof NucleotideSequenceDocument)) {
                continue;
            }
            NucleotideSequenceDocument sequenceDoc = (NucleotideSequenceDocument) document;

            // In selection mode, only zero-length selection intervals on this sequence become
            // edges; ranges are ignored. Each point edge has equal a and b, so no overhang
            // annotations result.
            if (userOptions.useSelection()) {
                List<d> edges = new ArrayList<d>();
                for (SequenceSelection.SelectionInterval interval : selection.getIntervals()) {
                    if (interval.getSequenceIndex().getSequenceIndex() == seqIndex &&
                            interval.getFromResidue() == interval.getToResidue()
                            ) // Only do point cuts
 {
                        edges.add(new d(interval.getFromResidue(), interval.getFromResidue()));
                    }
                }
                List<AnnotatedPluginDocument> fragments = digestDocument(sequenceDoc, Collections.<CutSite>emptySet(), edges, userOptions.combineFragments(), false);
                digestResults.addAll(fragments);
            } else {

                Map<l, Set<CutSite>> cuts = findCutSites(userOptions, sequenceDoc);
                if (cuts.isEmpty()) {
                    noCutSiteDocuments.add(sequenceDoc.getName());
                } else {
                    // Without grouping, addCutSite files every site under the single null key, so
                    // the first value in the map holds all of them and is the only set checked for
                    // overlaps.
                    if (!userOptions.groupByEnzyme()) { // Look for overlaps, that would be bad
                        checkOverlaps(new ArrayList<CutSite>(cuts.values().iterator().next()));
                    }
                    for (Set<CutSite> cutList : cuts.values()) {
                        List<AnnotatedPluginDocument> fragments = digestDocument(sequenceDoc, cutList, Collections.<d>emptyList(), userOptions.combineFragments(), userOptions.groupByEnzyme());
                        digestResults.addAll(fragments);
                    }
                }
            }
            seqIndex++;
        }
        // The names are gathered for every sequence without cut sites. The message is built only
        // when a.c() returns false, and the dialog is shown only outside tests. For three such
        // sequences the text reads "No cut sites were found for the following 3 documents:"
        // followed by an HTML list of their names.
        if (!noCutSiteDocuments.isEmpty() && !a.c()) {
            int count = noCutSiteDocuments.size();
            String notRunString;
            if (count == 1) {
                String singleSequenceName = noCutSiteDocuments.get(0);
                notRunString = "None of the candidate enzymes cut the sequence '" + singleSequenceName + "'.";
            } else {
                StringBuilder notRunBuilder = new StringBuilder("No cut sites were found for the following " + count + " documents:" + "<ul>");
                for (String name : noCutSiteDocuments) {
                    notRunBuilder.append("<li>").append(name).append("</li>");
                }
                notRunBuilder.append("</ul>");
                notRunString = notRunBuilder.toString();
            }
            if (!TestGeneious.isRunningTest() && !a.c()) {
                Dialogs.showMessageDialog(notRunString, "No fragments produced", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            }
        }
        return digestResults;
    }

    /**
     * A single fragment, or any count when combining is off, becomes one wrapped document per
     * fragment. Only DefaultNucleotideSequence fragments are renamed, to the digest description
     * plus " - Fragment i" when there are several, with i counted from 1. Otherwise the fragments
     * are wrapped together in one sequence list document named after the digest.
     */
    private List<AnnotatedPluginDocument> digestDocument(NucleotideSequenceDocument sequenceDoc, Set<CutSite> cutSites, List<d> edges, boolean combineFragments, boolean mergeDocs) {
        List<AnnotatedPluginDocument> digestResults = new ArrayList<AnnotatedPluginDocument>();
        List<NucleotideSequenceDocument> frags = digest(sequenceDoc, cutSites, edges);
        if ((frags.size() == 1 || !combineFragments)) {
            for (int i = 0; i < frags.size(); i++) {
                NucleotideSequenceDocument frag = frags.get(i);
                if (frag instanceof DefaultNucleotideSequence) {
                    String fragName = describeDigest(sequenceDoc, cutSites, mergeDocs);
                    if (frags.size() > 1) {
                        fragName += " - Fragment " + (i + 1);
                    }
                    ((Renamable) frag).setName(fragName);
                }
                digestResults.add(wrapDocument(frag));
            }
        } else if (frags.size() > 1) {
            DefaultSequenceListDocument fragments = DefaultSequenceListDocument.forNucleotideSequences(frags);

            fragments.setName(describeDigest(sequenceDoc, cutSites, mergeDocs));
            digestResults.add(wrapDocument(fragments));
        }
        return digestResults;
    }

    private String describeDigest(NucleotideSequenceDocument sequenceDoc, Set<CutSite> cutSites, boolean mergeDocs) {
        String name = "Digestion of " + sequenceDoc.getName();
        if (mergeDocs) {
            // With grouping on, every site in a set shares one key, so any site's enzyme name,
            // here the first one iterated, names the whole digest.
            name += " by " + cutSites.iterator().next().getEnzymeName();
        }
        return name;
    }


    public Map<l, Set<CutSite>> findCutSites(DigestOptions options,
                                                                              NucleotideSequenceDocument seqDoc) throws DocumentOperationException {
        // Keys come from addCutSite: each CutSite's key when grouping by enzyme, otherwise one
        // null key holding every site.
        Map<l, Set<CutSite>> result = new HashMap<l, Set<CutSite>>();
        EnzymeSet enzymeSet = options.getEnzymeSet();
        if (options.isCutByAnnotation()) {
            // Annotation mode: for each enzyme in the set, every interval of each of its cut
            // annotations becomes a separate CutSite, indexed by its position in the interval
            // list.
            Map<m, List<SequenceAnnotation>> cuts = AnnotationCutSites.getCutSites(seqDoc);
            Iterator enzymeIterator = enzymeSet.iterator();
            while (enzymeIterator.hasNext()) {
                m enzyme = (m) enzymeIterator.next();
                List<SequenceAnnotation> enzymeCuts = cuts.get(enzyme);
                for (SequenceAnnotation enzymeCut : enzymeCuts) {
                    for (int i = 0; i < enzymeCut.getIntervals().size(); i++) {
                        CutSite cutSite = new CutSite(enzymeCut, i);
                        addCutSite(result, cutSite, options.groupByEnzyme());
                    }
                }
            }
        } else {
            String seq = seqDoc.getSequenceString();
            // Search mode: for each pattern, the enzymes sharing it are searched together over the
            // whole sequence, honouring circularity, ambiguity and the existing cut positions.
            // CutSitePositions.selectMatches then picks which enzymes to record.
            int[] existingCutPositions = CutSitePositions.getCutPositions(seqDoc);
            for (j pattern : enzymeSet.getPatterns()) {
                List<m> enzymes = enzymeSet.getEnzymesForPattern(pattern);

                // Tracks each enzyme's a() value so that, within one pattern, a repeated value
                // adds no second set of cut sites.
                Set<Object> containedNames = new HashSet<Object>();
                final boolean circularSequence = seqDoc.isCircular();
                List<RestrictionMatch> search = RestrictionSearcher.search(enzymes, seq, circularSequence, options.isIncludeAmbiguous(), existingCutPositions);
                for (m enzyme : CutSitePositions.selectMatches(search, enzymes, options.keepDuplicateCuts())) {
                    if (containedNames.contains(enzyme.a())) {
                        continue;
                    }
                    containedNames.add(enzyme.a());

                    for (RestrictionMatch match : search) {
                        assert match.getStart() >= 0 && match.getStart() < seq.length();
                        assert circularSequence || (match.getEnd() >= 0 && match.getEnd() <= seq.length());
                        CutSite cutSite = new CutSite(enzyme.a(), match, enzyme.a());
                        addCutSite(result, cutSite, options.groupByEnzyme());
                    }
                }
            }
        }
        return result;
    }

    private void addCutSite(Map<l, Set<CutSite>> result, CutSite cutSite, boolean mergeResults) {
        // Grouping on gives one set per key; grouping off sends everything to the null key, so the
        // map then has at most one entry. Each set is a HashSet, so equal cut sites are stored
        // once.
        l key = mergeResults ? cutSite.getKey() : null;
        Set<CutSite> cutSiteList = result.get(key);
        if(cutSiteList == null) {
            cutSiteList = new HashSet<CutSite>();
            result.put(key, cutSiteList);
        }
        cutSiteList.add(cutSite);
    }

    public String getUniqueId() {
        return "com.nordedex.plugins.restrictionAnalysis.DigestOperation";
    }
}
