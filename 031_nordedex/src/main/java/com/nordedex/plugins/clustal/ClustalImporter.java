package com.nordedex.plugins.clustal;

import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.plugins.alignment.a;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousGridDocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousGridImporter;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Rebuilds an alignment document from a result folder written by createGridInput: options.xml,
 * alphabet, the original documents (by URN or zip) and clustal.aln.
 */
public class ClustalImporter extends GeneiousGridImporter {

    /**
     * The sequence alphabet given by the operation. May be null, in which case the alphabet
     * is read from the result folder or detected from the sequences.
     */
    private final SequenceDocument.Alphabet alphabet;

    public ClustalImporter(SequenceDocument.Alphabet alphabet) {
        this.alphabet = alphabet;
    }

    /**
     * The file names read here must match those written in ClustalOperation.createGridInput, or
     * the import finds no options, alphabet or originals.
     */
    protected void _importDocuments(File root, DocumentFileImporter.ImportCallback _callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        try {
            File options = new File(root, "options.xml");
            SAXBuilder relaxedBuilder = new SAXBuilder();
            // external entities are never loaded
            relaxedBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = relaxedBuilder.build(options);
            Options programOptionsParsed = (Options) XMLSerializer.classFromXML(document.detachRootElement());

            // The serialized object holds the full options; the Clustal-specific options are
            // extracted from it.
            ClustalOptions actualOptions = (ClustalOptions) GeneiousGridDocumentOperation.getProgramOptions(programOptionsParsed);
            SequenceDocument.Alphabet localAlphabet = alphabet;
            File alphabetFile = new File(root, "alphabet");
            // An alphabet file written at input time takes precedence over the alphabet passed to
            // the constructor.
            if(alphabetFile.exists()) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(alphabetFile));
                    // Alphabet.valueOf throws IllegalArgumentException, not IOException, for an
                    // unknown name, and that is not caught here; an empty file gives a null line.
                    localAlphabet = SequenceDocument.Alphabet.valueOf(reader.readLine());
                } catch (IOException e) {
                    // no alphabet.
                } finally {
                    GeneralUtilities.attemptClose(reader);
                }
            }

            // URN lookup keeps references to the existing documents; only if any URN fails to
            // resolve are the exported copies in the zip imported instead.
            List<AnnotatedPluginDocument> originalDocuments = loadDocumentsByUrn(new File(root, "originalDocumentURNs.txt"));
            if(originalDocuments == null) {
                originalDocuments = PluginUtilities.importDocuments(new File(root, "originalDocuments.geneious.zip"), ProgressListener.EMPTY);
            }
            AnnotatedPluginDocument[] annotatedDocuments = originalDocuments.toArray(new AnnotatedPluginDocument[originalDocuments.size()]);

            // With no alphabet given or stored, the inputs count as nucleotide when they match a
            // nucleotide selection signature, and as protein otherwise.
            if(localAlphabet == null) {
                localAlphabet = matchesNucleotideSignature(annotatedDocuments) ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
            }

            String resultDescription = ClustalOption.join(actualOptions.getCommandLineOptions());

            _callback.addDocument(createAlignmentDocument(new File(root, "clustal.aln"),
                    new a(annotatedDocuments, localAlphabet),
                    progressListener,
                    resultDescription,
                    ClustalOperation.createAlignmentParams(actualOptions),
                    AlignmentUtilities.a(false, annotatedDocuments)
            ));
        } catch (JDOMException e) {
            // JDOM and serialization failures are reported as import failures so callers see one
            // exception type.
            throw new DocumentImportException("The options were not serialized correctly: " + e.getMessage());
        } catch (XMLSerializationException e) {
            throw new DocumentImportException("The options were not serialized correctly: " + e.getMessage());
        } catch (DocumentOperationException e) {
            throw new DocumentImportException("Could not import the results: " + e.getMessage());
        }

    }

    /**
     * Reads the clustal-formatted alignment from disk, and creates a new alignment document with the given list of sequences.
     * It converts sequences back into their alignment form by adding the gaps from the parameterized CharSequences.
     * <p/>
     * As the format as written to the file specifies, sequences are numbered 1 to N, in the order in which they were
     * given. To ensure the alignment file can be written, the sequences are renamed.  As a consequence, the written
     * sequence name becomes irrelevant, and to find the corresponding document, the only option is to use the
     * numbers.
     *
     * @param alignmentFile   The file containing the alignment result
     * @param sourceInputs   The list of CharSequence objects with which the alignment was built.
     * @param progressListener  A ProgressListener to listen to the operation's progress on
     * @param resultDescription A human readable string describing how the result was generated (e.g. parameters used, etc).
     * @param params        The parameters used to create this alignment
     * @param name          The name to give the newly created alignment
     */
    public AnnotatedPluginDocument createAlignmentDocument(File alignmentFile,
                                                           a sourceInputs,
                                                           ProgressListener progressListener,
                                                           String resultDescription,
                                                           AlignmentScoring params,
                                                           String name)
    throws DocumentOperationException {
        // Fails with DocumentOperationException when the file is empty or holds no alignment.
        SequenceAlignmentDocument processedAlignment = readAlignment(alignmentFile);
        // build an ordered list of the SequenceDocuments which were the inputs
        List<SequenceDocument> alignedSequences = processedAlignment.getSequences();
        // Every input must come back once; otherwise the index mapping below would leave gaps or
        // overflow the arrays.
        if (sourceInputs.g() != alignedSequences.size()) {
            throw new IllegalArgumentException("Number of aligned sequences (" +
                    alignedSequences.size() + ") doesn't match number of sequences to align (" +
                    sourceInputs.g() + ").");
        }
        // map sequence numbers used by clustal with the original numbers
        Map<Integer, Integer> mapping = mapSequenceNumbers(alignedSequences);

        CharSequence[] alignedCharSequences = buildAlignedSequences(sourceInputs, alignedSequences, mapping);

        SequenceAlignmentDocument.ReferencedSequence[] sequences = new SequenceAlignmentDocument.ReferencedSequence[sourceInputs.g()];
        SequenceDocument[] originalSequences = new SequenceDocument[sourceInputs.g()];
        // Arrays are filled in Clustal output order, so originals and referenced sequences line up
        // with the aligned sequences at the same index.
        for (Map.Entry<Integer, Integer> mapPair : mapping.entrySet()) {
            int clustalNumber = mapPair.getKey();
            int inputNumber = mapPair.getValue();
            sequences[clustalNumber] = sourceInputs.c(inputNumber);
            originalSequences[clustalNumber] = sourceInputs.b(inputNumber);
        }
        // The list is a view over the array, so it has the same order and size.
        List<SequenceAlignmentDocument.ReferencedSequence> unmappedSequences = Arrays.asList(sequences);
        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(
                originalSequences,
                unmappedSequences,
                alignedCharSequences,
                resultDescription,
                calculateScore(alignedCharSequences, params),
                name,
                ProgressListener.EMPTY);
        return DocumentUtilities.createAnnotatedPluginDocument(alignment);
    }

    /**
     * Returns one aligned sequence per Clustal result row, in result order, with gaps placed from
     * the Clustal output over the original input residues.
     */
    private CharSequence[] buildAlignedSequences(a sourceInputs,
                                                              List<SequenceDocument> alignedSequences,
                                                              Map<Integer, Integer> mapping)
            throws DocumentOperationException {
        CharSequence[] alignedCharSequences = new CharSequence[alignedSequences.size()];
        // The field alphabet is used here, not the alphabet resolved during import; when the field
        // is null the first aligned sequence decides the alphabet for all rows.
        SequenceDocument.Alphabet alphabet2 = this.alphabet;
        if(alphabet2 == null) {
            // Assumes at least one aligned sequence; an empty list would throw here.
            alphabet2 = SequenceUtilities.getAlphabet(alignedSequences.get(0));
        }
        // restore each aligned sequence using its original input sequence.
        for (int i=0; i<alignedCharSequences.length; i++) {
            String alignedCharSequence = 	alignedSequences.get(i).getSequenceString();
            // mapping.get(i) gives the 0-based input index for result row i, so each aligned row
            // is paired with its own input.
            alignedCharSequences[i] = ClustalOperation.getAlphabetResidues(alphabet2).a(
                    alignedCharSequence, sourceInputs.a(mapping.get(i)));
        }
        return alignedCharSequences;
    }

    /**
     * Sequences are written with their 1-based number as name, so we can map directly
     * between the ordering used by Clustal and the original order in which they were given. This
     * returns a Map with key equal to the position in the Clustal result (0-based), and value equal to the original
     * number (0-based).
     *
     * @param alignedSequences The list of sequences from the resulting alignment (renamed)
     * @return A mapping between the result positions (0-based) to original numbers (0-based).
     */
    private static Map<Integer, Integer> mapSequenceNumbers(List<SequenceDocument> alignedSequences) {
        // LinkedHashMap keeps result order, so iteration visits rows 0..N-1.
        Map<Integer, Integer> mapping = new LinkedHashMap<Integer, Integer>();
        for (int i=0; i<alignedSequences.size(); i++) {
            SequenceDocument alignedSeq = alignedSequences.get(i);
            // Names are 1-based numbers, e.g. name "3" at result row 0 maps 0 -> 2. A non-numeric
            // name throws NumberFormatException.
            int clustalNumber = Integer.parseInt(alignedSeq.getName()) - 1;
            mapping.put(i, clustalNumber);
        }
        return mapping;
    }

    private static SequenceAlignmentDocument readAlignment(File alignmentFile)
        throws DocumentOperationException {
        // Checking for an empty file first gives a clear message instead of a parser error.
        if (alignmentFile.length() == 0) {
            throw new DocumentOperationException("ClustalW did not produce an alignment");
        }
        SequenceAlignmentDocument alignment = null;
        try {
            // Files ending in .fasta are never imported here, so they always end with "we didn't
            // get an alignment back!".
            if(!alignmentFile.getAbsolutePath().toLowerCase().endsWith(".fasta")) {
                List<AnnotatedPluginDocument> results = PluginUtilities.importDocuments(alignmentFile, ProgressListener.EMPTY);

                // Only the first alignment among the imported documents is used.
                for (AnnotatedPluginDocument result : results) {
                    if (DocumentType.isAlignment(result)) {
                        alignment = (SequenceAlignmentDocument)result.getDocument();
                        break;
                    }
                }
            }
            if (alignment == null) {
                throw new DocumentOperationException("we didn't get an alignment back!");
            }
        } catch (DocumentImportException dife) {
            throw new DocumentOperationException(dife.getMessage(), dife);
        } catch (IOException ioex) {
            throw new DocumentOperationException(ioex.getMessage(), ioex);
        }
        return alignment;
    }

    /**
     * Loads the list of original documents at the inputs to the operation by reading the list of URNs from disk.
     * If the files cannot be loaded, null is returned.
     * @param originalDocumentUrns The file from which to read the URNs of the original documents.
     * @return the list of loaded documents, null in the event of any failures.
     * @throws IOException in the event of an error reading the URN file
     */
    private static List<AnnotatedPluginDocument> loadDocumentsByUrn(File originalDocumentUrns) throws IOException {
        // A missing file returns null, which makes the caller fall back to the exported zip.
        if(!originalDocumentUrns.exists()) {
            return null;
        }
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(originalDocumentUrns));
            String line;
            while((line = reader.readLine()) != null) {
                // Blank lines, such as a trailing newline, are skipped.
                if(line.length() > 0) {
                    try {
                        AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(new URN(line));
                        // One unresolved URN discards the whole list, so the caller never mixes
                        // originals with copies.
                        if(document == null) {
                            return null;
                        }
                        documents.add(document);
                    } catch (MalformedURNException e) {
                        // The URNs were written by createGridInput, so a malformed one is
                        // unexpected; without assertions enabled it still returns null.
                        assert false : e.getMessage();
                        return null;
                    }
                }
            }
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return documents;
    }

    private static boolean matchesNucleotideSignature(AnnotatedPluginDocument[] annotatedDocuments) {
        List<AnnotatedPluginDocument> documents = Arrays.asList(annotatedDocuments);

        // Uses the same signatures the nucleotide operation uses to select its inputs: at least 2
        // documents.
        for (DocumentSelectionSignature signature : AlignmentUtilities.a(SequenceDocument.Alphabet.NUCLEOTIDE, true, 2)) {
            if(signature.matches(documents)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Scores a pairwise alignment; returns null for other alignments or when no scoring parameters are given.
     */
    public Double calculateScore(CharSequence[] alignedSequences, AlignmentScoring scores) {
        Double score = null;
        // A score is computed only for exactly two sequences; protein alignments have null params
        // and get no score.
        if (alignedSequences.length == 2 && scores != null) {
            score = DefaultAlignmentDocument.calculateScore(scores.scores, alignedSequences,
                    scores.gapOpenCost, scores.gapExtendCost, scores.freeEndGaps, false);
        }
        return score;
    }
}
