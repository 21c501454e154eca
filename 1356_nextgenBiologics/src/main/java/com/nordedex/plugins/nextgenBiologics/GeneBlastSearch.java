/*
 * Builds a BLAST index from an "additional features" database and annotates query sequences with
 * the features they match. The constructor turns each feature document into one subject per usable
 * annotation, or one whole-sequence feature, and keeps the annotations in a list parallel to the
 * subject order. search maps each hit back through its subject index to that annotation, which is
 * placed on query coordinates and given hit and alignment qualifiers. Amino acid mode is accepted
 * only with an empty feature list. getFeatureTypes reuses the same query building to list the
 * distinct feature types.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.BlastSettings;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.ProgressListener;

public class GeneBlastSearch {
    private GeneiousBlast blaster;
    /**
     * Kept in the same order as the subjects added to blaster, so a hit's subjectIndex selects its
     * annotation here.
     */
    private List<SequenceAnnotation> annotations = new ArrayList<>();
    private GeneiousBlast.SearchOptions blastOptions;
    /**
     * Serves both as the shortest annotation usable as a subject and as the BLAST word size.
     */
    private static final int MIN_LENGTH = 10;
    private final boolean aminoAcid;

    public static class AnnotatedSequence {
        public final SequenceAnnotation annotation;
        public final CharSequence sequence;

        public AnnotatedSequence(SequenceAnnotation annotation, CharSequence sequence) {
            this.annotation = annotation;
            this.sequence = sequence;
        }
    }

    private static List<AnnotatedSequence> buildQueries(List<AnnotatedPluginDocument> features) throws DocumentOperationException {
        List<AnnotatedSequence> queries = new ArrayList<>();
        // Every feature document is read as nucleotide sequence regardless of its stored alphabet.
        List<SequenceDocument> docs = SequenceUtilities.getSequences(features, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        for (SequenceDocument d : docs) {
            // Spans positions 1 to the sequence length and is used to skip annotations that reach
            // outside the sequence.
            SequenceAnnotationInterval whole = new SequenceAnnotationInterval(1, d.getSequenceLength());
            List<SequenceAnnotation> good = new ArrayList<>();
                for (SequenceAnnotation a : d.getSequenceAnnotations()) {
                    // Invisible annotations are skipped before validation, so an invisible FR, CDR
                    // or gene annotation does not trigger the rejection below.
                    if (a.isInvisible()) {
                        continue;
                    }
                    validateAnnotation(a);
                    // Only single-interval annotations of at least MIN_LENGTH residues inside the
                    // sequence are used, e.g. a nine-residue feature is ignored.
                    if (a.getNumberOfIntervals() == 1 && a.getInterval().getLength() >= MIN_LENGTH && whole.contains(a.getInterval())) {
                        good.add(a);
                    }
                }
                // When nothing qualifies, the whole sequence becomes one misc_feature named after
                // the document, so every sequence contributes at least one subject.
                if (good.isEmpty()) {
                    good.add(new SequenceAnnotation(d.getName(), SequenceAnnotation.PUBLIC_TYPE_MISC_FEATURE, new SequenceAnnotationInterval[] {whole}));
                }
                for (SequenceAnnotation a : good) {
                    SequenceAnnotationInterval i = a.getInterval();
                    // Only the residues of the annotation's interval are extracted, so the subject
                    // string covers just that feature.
                    SequenceDocument part = SequenceExtractionUtilities.extract(d, new SequenceExtractionUtilities.ExtractionOptions(new SequenceAnnotationInterval[]{i}).setResiduesOnly(true));
                    if (part == null) {
                        throw new IllegalStateException();
                    }
                    a = new SequenceAnnotation(a);

                    // Shifts the interval to start at 1 so it is relative to the extracted
                    // subject, e.g. 101..150 becomes 1..50; leftward intervals are then turned to
                    // read left to right.
                    SequenceAnnotationInterval repair = i.offsetBy(-(i.getMinimumIndex() - 1));
                    if (repair.getDirection().isDirectedLeft()) {
                        repair = repair.getReverse();
                    }
                    a.setIntervals(Collections.singletonList(repair));

                    queries.add(new AnnotatedSequence(a, part.getSequenceString()));
                }
            }
        return queries;
    }

    private static void validateAnnotation(SequenceAnnotation a) throws DocumentOperationException {
        if (a.getType().equalsIgnoreCase("cdr") || a.getType().equalsIgnoreCase("fr") || a.getType().equalsIgnoreCase("gene")) {
            throw new DocumentOperationException("The 'additional features' database you selected contains sequences annotated with FR or CDR or GENE annotations. These sequences should instead be part of the 'reference database' for germline gene determination. The feature database has a much looser definition of a sequence match, and therefore highly similar sequences like the various gene families will be annotated to the majority of antibody sequences. This will result in confusion with the germline matches determined by Biologics via the reference database. The purpose of the 'additional features' database is to annotate custom features of interest (signal peptides etc).");
        }
    }

    /**
     * Returns the annotation types sorted and without duplicates, and throws for FR, CDR or gene
     * features just as construction does.
     */
    public static List<String> getFeatureTypes(List<AnnotatedPluginDocument> features) throws DocumentOperationException {
        return buildQueries(features).stream().map(f -> f.annotation.getType()).distinct().sorted().collect(Collectors.toList());
    }

    public GeneBlastSearch(boolean aminoAcid, List<AnnotatedPluginDocument> features, int coverage, int v12Coverage) throws DocumentOperationException {
        // An empty feature list is accepted in either mode and yields an index with no subjects.
        if (aminoAcid && !features.isEmpty()) {
            throw new DocumentOperationException("Sorry, additional feature databases are not yet supported on amino acid sequences");
        }
        this.aminoAcid = aminoAcid;



        List<AnnotatedSequence> buildQueries = buildQueries(features);
        // Uses word size MIN_LENGTH, match score 5 and mismatch score -4, sized for the number of
        // subjects.
        this.blaster = new GeneiousBlast(BlastSettings.withWordSize(MIN_LENGTH), new NucleotideScores(5, -4), buildQueries.size());
        for (AnnotatedSequence p : buildQueries) {
            blaster.addSubjectSequence(p.sequence);
            annotations.add(p.annotation);
        }

        // The index is built once, after all subjects are added, and search relies on it.
        blaster.buildIndex(ProgressListener.EMPTY);
        blastOptions = new GeneiousBlast.SearchOptions();
        blastOptions.setSearchBothStrands(true);
        // A positive v12Coverage enables V12 coverage and sets the initial coverage to half of
        // coverage by integer division (75 gives 37); otherwise the initial coverage is 0.
        boolean doV = v12Coverage > 0;
        int blastcoverage = doV ? coverage / 2 : 0;
        blastOptions.setInitialCoverage(blastcoverage);
        blastOptions.setCoverage(coverage);
        blastOptions.setReturnAllHits(true);
        if (doV) {
            blastOptions.setV12Coverage(v12Coverage);
        }
    }

    /**
     * Returns one annotation per hit, in hit order; the local list hides the field of the same
     * name.
     */
    public List<SequenceAnnotation> search(String query) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = new ArrayList<>();
        List<GeneiousBlast.Hit> hits = blaster.search(query, this.blastOptions);
        for (GeneiousBlast.Hit hit : hits) {
            annotations.add(toAnnotation(hit, query));
        }
        return annotations;
    }


    /**
     * Takes the feature annotation of the hit's subject, keeps its original interval for the
     * truncation flags, and gives the copyWithoutIntervals result the interval the hit covers on
     * the query.
     */
    private SequenceAnnotation toAnnotation(GeneiousBlast.Hit c, String query) {
        SequenceAnnotation queryAnnotation = annotations.get(c.subjectIndex);
        SequenceAnnotationInterval ai = queryAnnotation.getInterval();
        queryAnnotation = queryAnnotation.copyWithoutIntervals();
        SequenceAnnotationInterval i = buildInterval(c, query.length(), ai);
        queryAnnotation.addInterval(i);

        NextgenBiologicsAnnotatorGeneBlast.HitContext v = new NextgenBiologicsAnnotatorGeneBlast.HitContext(c, blaster, query, null, false);

        NextgenBiologicsAnnotatorGeneBlast.addHitQualifiers(v, queryAnnotation, 1.0, aminoAcid);

        // The two alignment strings are stored as qualifiers whose names come from the feature's
        // name, string 1 under the false flag and string 0 under the true flag.
        List<CharSequence> midstrings = c.getAlignmentStrings(false, query, blaster.getSubjectSequence(c.subjectIndex), true, true);
            String axisType = queryAnnotation.getName();


            queryAnnotation.addQualifier(AlignmentQualifiers.qualifierName(aminoAcid, axisType, false), midstrings.get(1).toString());
            queryAnnotation.addQualifier(AlignmentQualifiers.qualifierName(aminoAcid, axisType, true), midstrings.get(0).toString());

        return queryAnnotation;
    }

    /**
     * The query interval runs from queryStart + 1 to queryStart + match length, so queryStart 20
     * with length 50 gives 21..70. A side is flagged as overhanging when the hit leaves subject
     * residues unmatched there or the feature was already truncated on that side. For reversed
     * hits the feature's flags swap sides and the interval is reverse complemented over the query
     * length.
     */
    private SequenceAnnotationInterval buildInterval(GeneiousBlast.Hit c, int queryLength, SequenceAnnotationInterval ai) {
        boolean minTrunc = c.reversed ? ai.isTruncatedAtMaximumIndex() : ai.isTruncatedAtMinimumIndex();
        boolean maxTrunc = c.reversed ? ai.isTruncatedAtMinimumIndex() : ai.isTruncatedAtMaximumIndex();
        boolean leftOverhang = c.subjectStart > 0 || minTrunc;
        boolean rightOverhang = c.subjectStart + c.getSubjectMatchLength() < blaster.getSubjectSequenceLength(c.subjectIndex) || maxTrunc;
        SequenceAnnotationInterval i = new SequenceAnnotationInterval(c.queryStart + 1, c.queryStart + c.getQueryMatchLength(), SequenceAnnotationInterval.Direction.leftToRight, leftOverhang, rightOverhang);
        if (c.reversed) {
            i = i.getReverseComplement(queryLength);
        }
        return i;
    }
}
