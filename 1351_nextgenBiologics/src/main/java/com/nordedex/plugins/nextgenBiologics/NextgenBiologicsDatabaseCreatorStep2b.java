/*
 * Checks each sequence in one selected list against the online record named by its Accession
 * qualifier, and splits the list into found and not-found sequences. Sequences are grouped by
 * accession, and each group is checked against the record downloaded as FASTA from NCBI efetch.
 * When novel exons are not accepted, the sequences still missing are checked again against the
 * GenBank record's CDS regions. A sequence matches if it occurs in the record, in its reverse
 * complement, or in an extended CDS. With novel exons accepted, it also matches if its bases
 * appear in order. Each sequence still unmatched after the last check also gets an alignment, made
 * by the Geneious reference mapper, against the downloaded record.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class NextgenBiologicsDatabaseCreatorStep2b extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Biologics - Database Creator (Step 2b - verify accessions)", "", StandardIcons.database.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        return GeneiousActionOptions.createSubmenuActionOptions(NextgenBiologicsDatabaseCreatorStep1.a, actionOptions);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Requires exactly one selected sequence list.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(DefaultSequenceListDocument.class, 1, 1),
        };
    }

    @Override
    public Options getGeneralOptions() {
        return new Step2Options();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedPluginDocuments) {
        return getGeneralOptions();
    }

    /**
     * Novel exons are off by default. Allowing an extra leading nucleotide is on by default and is
     * passed down as trimLeadingNucleotide.
     */
    public static class Step2Options extends Options {
        private final BooleanOption acceptNovelExonsOption;
        private final BooleanOption extraNucleotideAtStartOfConstantOption;
        public Step2Options() {
            acceptNovelExonsOption = addBooleanOption("acceptNovelExons", "Accept sequences with novel exons", false);
            extraNucleotideAtStartOfConstantOption = addBooleanOption("extraNucleotideAtStartOfConstant", "Allow extra nucleotide at start of constant regions", true);

        }
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options o) throws DocumentOperationException {
        Step2Options options = (Step2Options) o;
        boolean acceptNovelExons = options.acceptNovelExonsOption.getValue();
        boolean useExtraN = options.extraNucleotideAtStartOfConstantOption.getValue();
        // Copied into an ArrayList because the found list is produced later by removing the
        // unmatched sequences from it.
        List<SequenceDocument> sequences = new ArrayList<>(SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY));
        String originalName = annotatedDocuments[0].getName();
        // LinkedHashMap keeps accessions in the order they first appear, so downloads and progress
        // follow the input order. Each group needs one download per check.
        Map<String, List<SequenceDocument>> seqsByAccession = new LinkedHashMap<>();
        for (SequenceDocument seq : sequences) {
            // Throws if any sequence has no accession, which aborts the run before any download.
            String accession = getAccession(seq);
            seqsByAccession.computeIfAbsent(accession, k -> new ArrayList<>()).add(seq);
        }
        List<SequenceDocument> accessionsNotFound = new ArrayList<>();
        // Creates one progress subtask per distinct accession.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, seqsByAccession.size());
        int counter = 1;
        ArrayList<AnnotatedPluginDocument> newDocs = new ArrayList<>();
        for (Map.Entry<String, List<SequenceDocument>> g : seqsByAccession.entrySet()) {
            composite.beginSubtask("Accession " + (counter++) + " of " + seqsByAccession.size() + ": " + g.getKey());
            // Cancellation is checked only between accessions, not during a download.
            if (composite.isCanceled()) throw new DocumentOperationException.Canceled();
            List<SequenceDocument> notFound;
            if (acceptNovelExons) {
                // A single check against the FASTA record, with in-order subsequence matching, and
                // alignments for every miss.
                notFound = fetchUnmatchedSequences(g.getKey(), g.getValue(), true, false, useExtraN, newDocs);
            } else {
                // Check the plain record first, then retry the remaining sequences against its GenBank CDS regions
                List<SequenceDocument> notFoundWithoutAlignments = fetchUnmatchedSequences(g.getKey(), g.getValue(), false, false, useExtraN, null);
                notFound = fetchUnmatchedSequences(g.getKey(), notFoundWithoutAlignments, false, true, useExtraN, newDocs);
            }
            accessionsNotFound.addAll(notFound);
        }
        // What remains after the removal is the found list.
        sequences.removeAll(accessionsNotFound);
        List<AnnotatedPluginDocument> results = new ArrayList<>();
        results.add(createListDocument(sequences, originalName + " (Found)"));
        // The Found list is always returned, even if empty. The Not Found list is returned only
        // when it has entries.
        if (accessionsNotFound.size() > 0) {
            results.add(createListDocument(accessionsNotFound, originalName + " (Not Found)"));
        }

        // The not-found alignments come after the two lists.
        results.addAll(newDocs);

        return results;
    }

    private static AnnotatedPluginDocument createListDocument(List<SequenceDocument> sequenceList, String name) {
        DefaultSequenceListDocument doc = DefaultSequenceListDocument.forBothSequenceTypes(sequenceList, ProgressListener.EMPTY);
        doc.setName(name);
        AnnotatedPluginDocument accessionsSequenceListDoc = DocumentUtilities.createAnnotatedPluginDocument(doc);
        return accessionsSequenceListDoc;
    }

    /**
     * Returns the subset of missingSequences that match no candidate string, in their input order.
     * newDocOutput may be null, in which case no alignments are made.
     */
    private static List<SequenceDocument> fetchUnmatchedSequences(String accession, List<SequenceDocument> missingSequences, boolean trimAtStopCodon, boolean useGenBank, boolean trimLeadingNucleotide, List<AnnotatedPluginDocument> newDocOutput) throws DocumentOperationException {
        // GenBank CDS matching and in-order subsequence matching cannot be combined.
        if (useGenBank && trimAtStopCodon) {
            throw new IllegalArgumentException();
        }

        // Skips the download when nothing is left to check. For example, if every sequence matched
        // the FASTA record, the GenBank check does no work.
        if (missingSequences.isEmpty()) {
            return missingSequences;
        }

        // For example, "X12345cDNA" is looked up as "X12345".
        if (accession.endsWith("cDNA")) {
            accession = accession.substring(0, accession.length() - 4);
        }
        // Requests the FASTA record by default, and the GenBank XML record when CDS regions are
        // needed.
        String url = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=nucleotide&rettype=fasta&id=" + accession;
        if (useGenBank) {
            url = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=nucleotide&retmode=xml&showgi=1&rettype=gbc&id=" + accession;
        }

        List<SequenceDocument> newSequences;
        String contents = "";
        // Retry while the server reports too many requests
        while (true) {
            try {
                GeneralUtilities.println("Download: " + url);
                contents = NextgenBiologicsDatabaseCreatorStep1.b(url);
                break;
            } catch (IOException e) {
                GeneralUtilities.println("Failed for " + url + ": " + e.getMessage());
                // Recognises rate limiting only by the text "code: 429" in the exception message.
                if(e.getMessage().contains("code: 429")) {
                    ThreadUtilities.sleep(1000);
                } else {
                    throw new DocumentOperationException(e);
                }
            }
        }
        // An empty response counts as no match for the whole group, and no alignments are made.
        if (contents.isEmpty()) {
            GeneralUtilities.println("Failed: " + url);
            return missingSequences;
        }
        try {
            // The file suffix tells the importer which format to parse.
            File temp = FileUtilities.createTempFile("bx_", useGenBank ? ".xml" : ".fasta", true);
            FileUtilities.writeTextToFile(temp, contents);
            if (useGenBank) {
                newSequences = SequenceUtilities.getSequences(PluginUtilities.importDocuments(temp, ProgressListener.EMPTY), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            } else {
                newSequences = ImportUtilities.importFastaSequences(temp, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
            }
        } catch (DocumentImportException | IOException e) {
            throw new DocumentOperationException(e);
        }

        // Exactly one record is expected per accession; any other count throws.
        if (newSequences.size() != 1) throw new IllegalStateException();
        SequenceDocument seqFromWebsite = newSequences.get(0);
        // Normalised the same way as the query sequences: upper case, with U replaced by T.
        String linearSeq = seqFromWebsite.getSequenceString().toUpperCase().replace('U', 'T');

        List<String> sequencesToCompare = new ArrayList<>();
        sequencesToCompare.add(linearSeq);
        // The reverse complement catches sequences that lie on the opposite strand.
        sequencesToCompare.add(SequenceUtilities.reverseComplement(linearSeq).toString());
        if (useGenBank) {
            // Extract each CDS, extending its first and last intervals to the sequence ends
            for (SequenceAnnotation sa : SequenceUtilities.getAnnotationsOfType(seqFromWebsite, "CDS", false)) {
                List<SequenceAnnotationInterval> intervals = sa.getIntervals();
                List<SequenceAnnotationInterval> intervals2 = new ArrayList<>();
                for (int i = 0; i < intervals.size(); i++) {
                    SequenceAnnotationInterval intv = intervals.get(i);
                    if (i == 0) {
                        if (intv.getDirection().isDirectedRight()) {
                            intv = new SequenceAnnotationInterval(1, intv.getMaximumIndex(), SequenceAnnotationInterval.Direction.leftToRight);
                        } else {
                            // On the reverse strand, the first interval runs from the record's end
                            // and the last interval ends at base 1.
                            intv = new SequenceAnnotationInterval(seqFromWebsite.getSequenceLength(), intv.getMinimumIndex(), SequenceAnnotationInterval.Direction.rightToLeft);
                        }
                    }
                    if (i == intervals.size() - 1) {
                        if (intv.getDirection().isDirectedRight()) {
                            intv = new SequenceAnnotationInterval(intv.getMinimumIndex(), seqFromWebsite.getSequenceLength(), SequenceAnnotationInterval.Direction.leftToRight);
                        } else {
                            intv = new SequenceAnnotationInterval(intv.getMaximumIndex(), 1, SequenceAnnotationInterval.Direction.rightToLeft);
                        }
                    }
                    intervals2.add(intv);
                }
                SequenceDocument cdsSequence = SequenceExtractionUtilities.extract(seqFromWebsite, new SequenceExtractionUtilities.ExtractionOptions(intervals2));
                assert cdsSequence != null;
                String cdsString = cdsSequence.getSequenceString();
                cdsString = cdsString.toUpperCase().replace('U', 'T');
                sequencesToCompare.add(cdsString);
            }
        }

        List<SequenceDocument> accessionSequencesNotFound = new ArrayList<>();
        for (SequenceDocument s : missingSequences) {
            String actualSequence = s.getSequenceString().toUpperCase().replace('U', 'T');
            // When the extra-nucleotide option is on and NextgenBiologicsDatabaseCreatorStep2.b
            // accepts the sequence, its first base is dropped before comparing. For example,
            // "GACG" is compared as "ACG".
            if (trimLeadingNucleotide && NextgenBiologicsDatabaseCreatorStep2.b(s)) {
                actualSequence = actualSequence.substring(1);
            }
            boolean matched = false;
            // Every candidate is tried with no early exit; a single hit is enough to count as a
            // match.
            for (String s2 : sequencesToCompare) {
                if (s2.contains(actualSequence)) {
                    matched = true;
                }
                // In-order subsequence matching applies only when trimAtStopCodon is true, that
                // is, when novel exons are accepted.
                if (trimAtStopCodon && matchesSubsequence(s2, actualSequence)) {
                    matched = true;
                }
            }
            if (!matched) {
                accessionSequencesNotFound.add(s);

                // Alignments are built only when the caller passes an output list.
                if(newDocOutput != null) {
                    newDocOutput.add(DocumentUtilities.createAnnotatedPluginDocument(
                            assembleNotFoundAlignment(seqFromWebsite, s, ProgressListener.EMPTY)));
                }
            }
        }
        return accessionSequencesNotFound;
    }

    /**
     * Maps the unmatched sequence onto the downloaded record, which is the only reference. Both
     * documents go into the assembler input. The callback keeps the single contig and throws if a
     * second one arrives. The mapper runs with medium sensitivity and no fine tuning, and
     * setStringValueOrCrash requires both option keys to exist.
     */
    private static SequenceAlignmentDocument assembleNotFoundAlignment(SequenceDocument seqFromWebsite, SequenceDocument sequenceToFind, ProgressListener progress) throws DocumentOperationException {
        AnnotatedPluginDocument toFetchDoc = DocumentUtilities.createAnnotatedPluginDocument(seqFromWebsite);
        AnnotatedPluginDocument toFindDoc = DocumentUtilities.createAnnotatedPluginDocument(sequenceToFind);
        List<AnnotatedPluginDocument> docsToAssemble = new ArrayList<>();
        docsToAssemble.add(toFindDoc);
        docsToAssemble.add(toFetchDoc);
        List<AssemblerInput.ReferenceSequence> references = Collections.singletonList(
                new AssemblerInput.ReferenceSequence(toFetchDoc, -1));
        AssemblerInput assemblerInput = new AssemblerInput(docsToAssemble, references, true);

        Assembler mapper = findReferenceAssembler();
        Options options = mapper.getOptions(null, new AssemblerInput.Properties(SequenceUtilities.getNumberOfSequences(toFindDoc, SequenceDocument.Alphabet.NUCLEOTIDE)));
        options.setStringValueOrCrash("sensitivity", "medium");
        options.setStringValueOrCrash("fineTune", "fineTuningNone");
        AtomicReference<SequenceAlignmentDocument> contigReference = new AtomicReference<>(null);
        Assembler.Callback callback = new Assembler.Callback() {
            @Override
            public void addContigDocument(SequenceAlignmentDocument sequenceAlignmentDocument, NucleotideSequenceDocument nucleotideSequenceDocument, boolean b, ProgressListener progressListener) {
                if (contigReference.get() != null) throw new IllegalStateException();
                contigReference.set(sequenceAlignmentDocument);
            }

            @Override
            public void addUnusedRead(AssemblerInput.Read read, ProgressListener progressListener) {
            }
        };
        mapper.assemble(options, assemblerInput, progress, callback);
        DefaultAlignmentDocument alignment = (DefaultAlignmentDocument) contigReference.get();
        alignment.setName("Not Found: " + sequenceToFind.getName() + " in " + seqFromWebsite.getName());
        return alignment;
    }

    /**
     * Looks up the reference mapper by its unique id, and throws if no installed assembler has
     * that id.
     */
    private static Assembler findReferenceAssembler() {
        for (Assembler mapper : PluginUtilities.getAssemblers()) {
            if (mapper.getUniqueId().equals("Geneious.reference")) {
                return mapper;
            }
        }
        throw new RuntimeException("Can't find Geneious mapper");
    }

    // True if every base of cdrSequence appears in order (not necessarily contiguously) in constantSequence
    private static boolean matchesSubsequence(String constantSequence, String cdrSequence) {
        int j = 0;
        for (int i = 0; i < constantSequence.length() && j < cdrSequence.length(); i++) {
            if (normalizeBase(constantSequence.charAt(i)) == normalizeBase(cdrSequence.charAt(j))) {
                j++;
            }
        }
        return j == cdrSequence.length();
    }

    /**
     * Compares bases without regard to case, and treats U as equal to T.
     */
    private static char normalizeBase(char c) {
        c = Character.toUpperCase(c);
        if (c == 'U') {
            c = 'T';
        }
        return c;
    }

    /**
     * The first annotation with a non-empty Accession qualifier wins, so annotation order decides
     * which accession is used.
     */
    private static String getAccession(SequenceDocument seq) throws DocumentOperationException {
        for (SequenceAnnotation annotation : seq.getSequenceAnnotations()) {
            String accession = annotation.getQualifierValue("Accession");
            if (!accession.isEmpty()) {
                return accession;
            }
        }
        throw new DocumentOperationException("Can't find accession for " + seq.getName());
    }
}
