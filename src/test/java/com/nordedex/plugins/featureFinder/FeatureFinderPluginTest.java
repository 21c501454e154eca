/*
 * Tests the feature finder, which copies annotations from documents in a source folder onto
 * matching regions of a target sequence. Before the tests run, a local folder is created and
 * filled with two documents. One is a nucleotide carrier holding an annotated gene; the other is a
 * protein whose whole length is one domain. The tests share that folder. The annotate helper sets
 * the first generator's options (source, similarity, which searches run) and returns what it would
 * add. The tests then check positions, strand, circular wrap, the similarity threshold, search by
 * translation, the protein generator, and that annotations the target already has are not added
 * again.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;

public class FeatureFinderPluginTest {

    /** A 60 bp gene whose translation is the 20 residues below. */
    private static final String GENE = "ATGGCTAAAGGTCTTCGTGAAGCTATTCAAGGTTGGCTTCGTAAAGAATCTCCTCTTGGC";
    /**
     * Twenty residues need 60 bases, so a domain covering residues 1..20 corresponds to the whole
     * of GENE once the target is translated.
     */
    private static final String PROTEIN = "MAKGLREAIQGWLRKESPLG";

    /**
     * Created once in initialize and read by every test through options.setSource; the tests only
     * read from it.
     */
    private static WritableDatabaseService source;

    @BeforeClass
    public static void initialize() throws Exception {
        TestGeneious.initialize();
        // The local documents service is cast to its writable type so a child folder can be
        // created and filled with copies.
        WritableDatabaseService local = (WritableDatabaseService) PluginUtilities.getGeneiousService("LocalDocuments");
        source = local.createChildFolder("Feature Finder Test Features");
        // Eight flanking bases on each side give a 76-base carrier, with GENE at 1-based positions
        // 9..68.
        DefaultNucleotideSequence geneCarrier = new DefaultNucleotideSequence("carrier", "ACGTTGCA" + GENE + "TTGCAACG");
        // 9..68 covers GENE exactly: 8 flank bases plus 1 gives 9, and 8 plus 60 gives 68. The
        // name, type and product qualifier are what the tests expect to see copied.
        SequenceAnnotation gene = new SequenceAnnotation("abcA", "gene", new SequenceAnnotationInterval(9, 68));
        gene.addQualifier("product", "ABC protein");
        geneCarrier.addSequenceAnnotation(gene);
        // addDocumentCopy stores a copy, so later changes to geneCarrier do not reach the folder.
        source.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(geneCarrier), ProgressListener.EMPTY);
        DefaultAminoAcidSequence protein = new DefaultAminoAcidSequence("abcProtein", PROTEIN);
        // The domain spans residues 1..20, the whole protein, so a match anywhere maps back to 60
        // bases of DNA.
        protein.addSequenceAnnotation(new SequenceAnnotation("domain", "Domain", new SequenceAnnotationInterval(1, 20)));
        source.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(protein), ProgressListener.EMPTY);
    }

    /**
     * Seeded random flanks make each target sequence the same on every run. The tests use
     * different seeds so that flanks do not repeat one another.
     */
    private static String randomBases(long seed, int length) {
        Random random = new Random(seed);
        StringBuilder bases = new StringBuilder();
        for (int i = 0; i < length; i++) {
            bases.append("ACGT".charAt(random.nextInt(4)));
        }
        return bases.toString();
    }

    /**
     * Takes the first annotation generator and sets the source folder and the similarity
     * percentage on its options. It switches the nucleotide and protein (translation) searches as
     * requested and turns "gateway" off. It then runs on a single document, so exactly one result
     * is expected. Only the annotations that result would add are returned; the target document
     * itself is not changed.
     */
    private static List<SequenceAnnotation> annotate(SequenceDocument target, int similarity, boolean nucleotideSearch, boolean translationSearch) throws Exception {
        SequenceAnnotationGenerator finder = new FeatureFinderPlugin().getSequenceAnnotationGenerators()[0];
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(target)};
        FeatureFinderOptions options = (FeatureFinderOptions) finder.getOptions(documents, null);
        options.setSource(source);
        options.setSimilarity(similarity);
        options.setValue("nucleotideSearch", nucleotideSearch);
        options.setValue("proteinSearch", translationSearch);
        options.setValue("gateway", false);
        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = finder.generate(documents, null, ProgressListener.EMPTY, options);
        assertEquals(1, results.size());
        return results.get(0).getAnnotationsToAdd();
    }

    /**
     * Keeps annotations whose type equals the given string exactly, in their original order, so
     * tests can ignore other types the finder may add.
     */
    private static List<SequenceAnnotation> ofType(List<SequenceAnnotation> annotations, String type) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            if (annotation.getType().equals(type)) {
                result.add(annotation);
            }
        }
        return result;
    }

    @Test
    public void geneIsFoundOnBothStrandsOfANucleotideSequence() throws Exception {
        String reverse = SequenceUtilities.reverseComplement(GENE).toString();
        DefaultNucleotideSequence target = new DefaultNucleotideSequence("target",
                randomBases(1, 40) + GENE + randomBases(2, 40) + reverse + randomBases(3, 40));
        List<SequenceAnnotation> genes = ofType(annotate(target, 100, true, false), "gene");
        assertEquals(2, genes.size());
        // The order of the two hits is not assumed. The hit starting at 41 is taken as the forward
        // copy and the other as the reverse one.
        SequenceAnnotation forward = genes.get(0).getInterval().getMinimumIndex() == 41 ? genes.get(0) : genes.get(1);
        SequenceAnnotation backward = forward == genes.get(0) ? genes.get(1) : genes.get(0);
        assertEquals(new SequenceAnnotationInterval(41, 100, SequenceAnnotationInterval.Direction.leftToRight), forward.getInterval());
        assertEquals(new SequenceAnnotationInterval(141, 200, SequenceAnnotationInterval.Direction.rightToLeft), backward.getInterval());
        assertEquals("abcA", forward.getName());
        assertEquals("ABC protein", forward.getQualifierValue("product"));
        // The transferred annotation records which source document it came from (the carrier's
        // name) and how similar the match was.
        assertEquals("carrier", forward.getQualifierValue("Transferred From"));
        assertEquals("100.0%", forward.getQualifierValue("Transferred Similarity"));
    }

    @Test
    public void geneCrossingTheOriginOfACircularSequenceIsFound() throws Exception {
        // Layout: the last 40 bases of GENE at 1..40, then 50 random bases at 41..90, then the
        // first 20 bases of GENE at 91..110. Read circularly, the gene starts at 91 and continues
        // over the origin.
        DefaultNucleotideSequence target = new DefaultNucleotideSequence("plasmid", GENE.substring(20) + randomBases(10, 50) + GENE.substring(0, 20));
        target.setCircular(true);
        List<SequenceAnnotation> genes = ofType(annotate(target, 100, true, false), "gene");
        assertEquals(1, genes.size());
        // The gene's 60 bases starting at 91 end at 150 in the coordinates returned here. 150
        // minus the length of 110 gives 40, the last base of the wrapped part.
        assertEquals(91, genes.get(0).getInterval().getMinimumIndex());
        assertEquals(150, genes.get(0).getInterval().getMaximumIndex());   // past the end: wraps to 40
    }

    @Test
    public void similarityThresholdDecidesWhetherAMutatedGeneIsAnnotated() throws Exception {
        char[] mutated = GENE.toCharArray();
        // Each of the two chosen bases is swapped for one that surely differs: an A becomes C and
        // anything else becomes A. Exactly two of 60 sites change.
        mutated[30] = mutated[30] == 'A' ? 'C' : 'A';
        mutated[45] = mutated[45] == 'A' ? 'C' : 'A';
        DefaultNucleotideSequence target = new DefaultNucleotideSequence("target", randomBases(4, 30) + new String(mutated) + randomBases(5, 30));
        // At a 100% threshold the two mismatches reject the gene. At 90% the 96.7% match is
        // accepted, so only the threshold separates the two outcomes.
        assertEquals(0, ofType(annotate(target, 100, true, false), "gene").size());
        List<SequenceAnnotation> genes = ofType(annotate(target, 90, true, false), "gene");
        assertEquals(1, genes.size());
        assertEquals("96.7%", genes.get(0).getQualifierValue("Transferred Similarity"));   // 58 of 60 sites
    }

    @Test
    public void proteinFeatureIsFoundByTranslatingTheSequence() throws Exception {
        // 31 random bases put GENE at 32..91, followed by 29 more, for 120 bases. With nucleotide
        // search off, only the translated search can find the domain.
        DefaultNucleotideSequence target = new DefaultNucleotideSequence("target", randomBases(6, 31) + GENE + randomBases(7, 29));
        List<SequenceAnnotation> domains = ofType(annotate(target, 100, false, true), "Domain");
        assertEquals(1, domains.size());
        // The domain's residues 1..20 map back to the 60 bases 32..91, in the forward direction.
        assertEquals(new SequenceAnnotationInterval(32, 91, SequenceAnnotationInterval.Direction.leftToRight), domains.get(0).getInterval());
        assertEquals("100.0%", domains.get(0).getQualifierValue("Transferred Translation Similarity"));
        assertEquals("", domains.get(0).getQualifierValue("Transferred Similarity"));   // absent
    }

    @Test
    public void proteinFinderFindsTheFeatureInAProtein() throws Exception {
        // The second generator is the protein-to-protein finder. Similarity is not set here, so
        // its default options apply.
        SequenceAnnotationGenerator finder = new FeatureFinderPlugin().getSequenceAnnotationGenerators()[1];
        // Six flanking residues on each side put PROTEIN at 7..26 of the 32-residue target.
        AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("target", "WWHHKK" + PROTEIN + "PPYYCC"))};
        FeatureFinderOptions options = (FeatureFinderOptions) finder.getOptions(documents, null);
        options.setSource(source);
        List<SequenceAnnotation> domains = ofType(finder.generate(documents, null, ProgressListener.EMPTY, options).get(0).getAnnotationsToAdd(), "Domain");
        assertEquals(1, domains.size());
        assertEquals(7, domains.get(0).getInterval().getMinimumIndex());
        assertEquals(26, domains.get(0).getInterval().getMaximumIndex());
        assertEquals("abcProtein", domains.get(0).getQualifierValue("Transferred From"));
    }

    @Test
    public void annotationsTheSequenceAlreadyHasAreNotAddedAgain() throws Exception {
        // 20 random bases put GENE at 21..80, so there is exactly one gene to find.
        DefaultNucleotideSequence target = new DefaultNucleotideSequence("target", randomBases(8, 20) + GENE + randomBases(9, 20));
        List<SequenceAnnotation> found = ofType(annotate(target, 100, true, false), "gene");
        assertEquals(1, found.size());
        for (SequenceAnnotation annotation : found) {
            // Adding the found annotations to the target means the second run sees a sequence that
            // already carries them.
            target.addSequenceAnnotation(annotation);
        }
        // Zero new genes shows that an annotation matching one already present is skipped, not
        // duplicated.
        assertEquals(0, ofType(annotate(target, 100, true, false), "gene").size());
    }
}
