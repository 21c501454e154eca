/*
 * Finds repeated regions within one nucleotide sequence and turns each matching pair into up to
 * two "repeat_region" annotations that share a group number. findRepeatAnnotations first reads
 * existing annotations whose "annotation group" qualifier is "Repeat N", maps their intervals to N
 * and starts new numbering after the highest N. It then indexes the sequence with a v built from
 * the effective word size and +5/-4 nucleotide scores, queries it, and passes each hit to
 * createRepeatAnnotations. That method reuses an existing group when either half is already known
 * and skips halves already recorded under that group. The combined annotations are sorted before
 * they are returned.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.bI;
import unnamed.fT;
import unnamed.v;

public class RepeatFindingAnnotationGenerator extends SequenceAnnotationGenerator {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find repeats (Dev Only)")
                .setInPopupMenu(true)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    @Override
    public String getNameInSequenceViewer() {
        return "Find Repeats (Dev Only)";
    }

    @Override
    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        return new SequenceAnnotationGroup("Repeats", new String[]{"repeat_region"});
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedPluginDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        return new RepeatOptions();
    }

    /**
     * The four integer options have these defaults and ranges: pairs 5 (1–999), mismatch percent 0
     * (0–100), minimum length 20 (4–9999), and an advanced word length 11 (4–13).
     */
    static class RepeatOptions extends Options {

        public final Options.IntegerOption maxMismatches;
        public final Options.IntegerOption maxRepeats;
        public final Options.IntegerOption minRepeatSize;
        public final Options.IntegerOption wordSize;

        public RepeatOptions() {
            maxRepeats = addIntegerOption("maxRepeats", "Max Repeat Pairs:", 5, 1, 999);
            maxMismatches = addIntegerOption("maxMismatches", "Max Mismatches %:", 0, 0, 100);
            minRepeatSize = addIntegerOption("minRepeatSize", "Min Repeat Length:", 20, 4, 9999);
            wordSize = addIntegerOption("wordSize", "Word Length:",11,4,13);
            wordSize.setDescription("A BLAST-like search is performed to find repeats. This indicates the BLAST word size, " +
                    "which is the minimum number of identical bases a potential repeat must contain.");
            wordSize.setAdvanced(true);
            setHorizontallyCompact(true);
        }

        /**
         * Keeps the seed word no longer than the shortest allowed repeat, e.g. a minimum length of
         * 8 with word length 11 gives 8, and the defaults 20 and 11 give 11.
         */
        public int getEffectiveWordSize() {
            return Math.min(minRepeatSize.getValue(), wordSize.getValue());
        }
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedPluginDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Only the first document is used, since the signature admits exactly one nucleotide
        // sequence.
        List<SequenceAnnotation> annotations = findRepeatAnnotations(progressListener,
                (RepeatOptions) options, (SequenceDocument)annotatedPluginDocuments[0].getDocument());
        return Collections.singletonList(annotations);
    }

    public static List<SequenceAnnotation> findRepeatAnnotations(ProgressListener progressListener,
                                                                  RepeatOptions options, SequenceDocument sequenceDocument)
            throws DocumentOperationException {
        // Numbering starts at 1 and rises to one past the highest existing repeat number, e.g.
        // existing "Repeat 3" and "Repeat 7" make new groups start at 8.
        int groupIndex = 1;
        final Map<SequenceAnnotationInterval,Integer> intervalToGroup = new HashMap<SequenceAnnotationInterval, Integer>();
        for (SequenceAnnotation annotation : sequenceDocument.getSequenceAnnotations()) {
            String groupNumber = annotation.getQualifierValue("annotation group");
            // "Repeat " is seven characters long, so substring(7) is the number; a value such as
            // "Repeat x" fails the parse and is skipped.
            if(groupNumber.startsWith("Repeat ")) {
                try {
                    int repeatIndex = Integer.parseInt(groupNumber.substring(7));

                    for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                        // Every interval of the annotation is mapped to its group, and a later
                        // annotation with an equal interval overwrites the earlier entry.
                        intervalToGroup.put(interval, repeatIndex);
                    }
                    groupIndex = Math.max(repeatIndex+1, groupIndex);
                } catch(NumberFormatException ignored) {
                    // not a repeat group number; skip it
                }
            }
        }

        SequenceCharSequence sequenceString = sequenceDocument.getCharSequence();

        // Progress is split into two subtasks, one for building the index and one for the search
        // that follows.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
        v blastN = new v(fT.a(options.getEffectiveWordSize()),
                new NucleotideScores(5.0F, -4.0F), 1);
        blastN.a(sequenceString);
        blastN.a(compositeProgress);
        compositeProgress.beginNextSubtask();

        v.d parameters = new v.d();
        final int minLength = options.minRepeatSize.getValue();
        // The callback compares each hit's d, which later serves as the repeat length, against the
        // minimum repeat length.
        parameters.a(new v.d.a() {
            @Override
            public boolean a(int sequenceIndex, v.e hit) {
                return hit.d < minLength;
            }
        });
        parameters.e(0);
        parameters.g(options.maxMismatches.getValue());
        // The result limit is twice the requested pair count, e.g. 10 for the default of 5.
        List<v.e> result = blastN.a(0,parameters, options.maxRepeats.getValue() * 2);
        bI.a("Got " + result.size() + " blast results");
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for (v.e e : result) {
            // groupIndex advances once per hit whether or not createRepeatAnnotations uses it, so
            // group numbers can skip values.
            annotations.addAll(createRepeatAnnotations(e,sequenceString.length(), groupIndex++,intervalToGroup));
        }
        Collections.sort(annotations,new Comparator<SequenceAnnotation>() { // sort by length of the first interval, then by its start
            public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                SequenceAnnotationInterval i1 = o1.getIntervals().get(0);
                SequenceAnnotationInterval i2 = o2.getIntervals().get(0);

                int comparison = i1.getLength() - i2.getLength();
                if (comparison != 0) {
                    return comparison;
                }

                return i1.getMinimumIndex() - i2.getMinimumIndex();
            }
        });
        bI.a("Got " + annotations.size() + " annotation results");
        return annotations;
    }

    /**
     * Convert the blast result to repeat annotations.
     * @param e the blast result.
     * @param sequenceLength the sequence length, for reverse indexing.
     * @param groupIndex the group number to use if neither half already belongs to a group.
     * @param intervalToGroup existing interval group assignments, updated with the new annotations.
     * @return a repeat annotation for each half of the repeat that is not already annotated.
     */
    private static List<SequenceAnnotation> createRepeatAnnotations(
            v.e e, int sequenceLength, int groupIndex,
            Map<SequenceAnnotationInterval, Integer> intervalToGroup) {
        bI.a("result=" + e);

        // Worked example: c = 9 and d = 20 give the interval 10..29.
        final SequenceAnnotationInterval location1 = new SequenceAnnotationInterval(e.c+1,e.c+e.d); // blast uses 0 based numbering, geneious uses 1 based.
        int index2 = e.b;
        // When e.a is set, the second position is mapped back from the other end: length 100, b =
        // 10 and d = 20 give index2 = 70, which becomes interval 71..90, right to left.
        if(e.a) {
            index2 = sequenceLength - index2 - e.d;
        }
        final SequenceAnnotationInterval location2 = new SequenceAnnotationInterval(index2+1,index2+e.d, e.a ?  SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);

        SequenceAnnotationInterval int1 = location1;
        SequenceAnnotationInterval int2 = location2;
        // Puts the half with the lower start first, so each pair is keyed by position whatever the
        // hit order.
        if(int1.getMinimumIndex() > int2.getMinimumIndex()) {
            SequenceAnnotationInterval temp = int1;
            int1 = int2;
            int2 = temp;
        }
        // A pair reading left-pointing then right-pointing is flipped whole, so the leftmost half
        // always points right and both orientations of one repeat map to the same keys.
        if(int1.getDirection().isDirectedLeft() && int2.getDirection().isDirectedRight()) {
            int1 = int1.reverse();
            int2 = int2.reverse();
        }
        bI.a("Repeat " + int1 + " / " + int2);
        Integer i1 = intervalToGroup.get(int1);
        Integer i2 = intervalToGroup.get(int2);
        // When neither half is known as given, the reversed intervals are tried; if either
        // matches, both halves adopt the reversed orientation so they line up with the existing
        // annotations.
        if(i1 == null && i2 == null) {
            i1 = intervalToGroup.get(int1.reverse());
            i2 = intervalToGroup.get(int2.reverse());
            if(i1 != null || i2 != null) {
                int1 = int1.reverse();
                int2 = int2.reverse();
            }
        }

        if(i1 != null && i2 != null && !i1.equals(i2)) {
            // halves belong to different groups; use the first half's group
            groupIndex = i1;
        }
        else if(i1 != null) {
            groupIndex = i1;
        } else if(i2 != null) {
            groupIndex = i2;
        }
        bI.a("Repeat " + int1 + " / " + int2 + " group =" + groupIndex);
        Integer finalGroup = groupIndex;

        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>();
        // A half is annotated only if it is not already recorded under the final group; recording
        // it here stops later hits from duplicating it, so each call yields zero, one or two
        // annotations.
        if(!finalGroup.equals(intervalToGroup.get(int1))) {
            annotationList.add(createRepeatAnnotation(int1, groupIndex, e.d, e.e));
            intervalToGroup.put(int1, groupIndex);
            bI.a("Put1 " + int1 + " as " + groupIndex);
        }
        if(!finalGroup.equals(intervalToGroup.get(int2))) {
            annotationList.add(createRepeatAnnotation(int2, groupIndex, e.d, e.e));
            intervalToGroup.put(int2, groupIndex);
            bI.a("Put2 " + int2 + " as " + groupIndex);
        }
        return annotationList;
    }

    /**
     * With count 3, length 1234 and mismatches 4, the name is "Repeat 3 (1,234 bases)" and
     * Identical Bases is 1,230; the mismatch qualifier appears only when mismatches is above zero.
     */
    static SequenceAnnotation createRepeatAnnotation(SequenceAnnotationInterval location2, int count, int length, int mismatches) {
        SequenceAnnotation annotation = new SequenceAnnotation(String.format("Repeat %d (%,d bases)",count,  length), "repeat_region", new SequenceAnnotationInterval[]{ location2});
        annotation.addQualifier("Identical Bases",StringUtilities.commaFormat(length - mismatches));
        if(mismatches > 0) {
            annotation.addQualifier("Mismatched Bases", mismatches+"");
        }
        // This "Repeat N" value is what findRepeatAnnotations parses on a later run to reuse
        // groups and continue numbering.
        annotation.addQualifier("annotation group","Repeat " + count);
        return annotation;
    }

}
