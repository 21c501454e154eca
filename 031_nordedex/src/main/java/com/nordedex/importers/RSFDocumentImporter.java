/*
 * Reads an RSF file as text, parses it with ExtractRSF through the static parse method, and turns
 * each parsed jebl Sequence into a nucleotide or amino acid document with gaps removed. When every
 * sequence has the same length and at least two are kept, they go to the callback together as one
 * alignment that keeps the gapped strings. Otherwise each one is added as a separate document.
 * Sequences whose documents reject their content are counted, and the count is reported by a
 * DocumentImportException after the other documents have been added.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Import sequences from an RSF (Rich Sequence Format) file.
 * Imports an RSF file as a {@link DefaultAlignmentDocument}
 * or a series of individual sequences.
 */
public class RSFDocumentImporter extends DocumentFileImporter {
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        String sequenceData = Utils.readerToString(new FileReader(file));
        List sequences = parse(sequenceData);

        // The first sequence's length is the reference, and any differing length sets
        // alignmentLength to -1, which later rules out an alignment; for example, lengths 10, 10
        // and 12 give -1.
        int alignmentLength = ((Sequence)sequences.get(0)).getLength();

        for(Iterator it = sequences.iterator(); it.hasNext();) {
            Sequence seq = (Sequence) it.next();
            if (alignmentLength != seq.getLength()) {
                alignmentLength = -1;
                break;
            }
        }


        int skippedCount = 0;
        List<DefaultSequenceDocument> seqList = new ArrayList<DefaultSequenceDocument>();
        List<String> alignment = new ArrayList<String>();
        for (int i = 0; i < sequences.size(); i++) {
            Sequence jebSeq = (Sequence)sequences.get(i);
            DefaultSequenceDocument seq = null;
            try {
                if(jebSeq.getSequenceType() == SequenceType.NUCLEOTIDE) {
                    // Gap characters are stripped for the single-sequence document, while the
                    // gapped string is kept separately in alignment for the alignment document.
                    seq = new DefaultNucleotideSequence(jebSeq.getTaxon().getName(), "Sequence from " + file.getName(), jebSeq.toString().replace("-", ""), new Date(file.lastModified()));
                }
                else if(jebSeq.getSequenceType() == SequenceType.AMINO_ACID) {
                    seq = new DefaultAminoAcidSequence(jebSeq.getTaxon().getName(), "Sequence from " + file.getName(), jebSeq.toString().replace("-", ""), new Date(file.lastModified()));
                }
                else {
                    throw new RuntimeException("Sequence is neither nucleotide or amino acid!");
                }
                // ExtractRSF stores parsed feature annotations under the "annotations" attribute;
                // when they are present, they are set together with the ungapped residues.
                List<SequenceAnnotation> annotations = (List<SequenceAnnotation>)jebSeq.getAttribute("annotations");
                if(annotations != null) {
                    List<SequenceAnnotation> newAnnotations = annotations;
                    seq.setSequenceStringAndAnnotations(jebSeq.toString().replace("-", ""), newAnnotations);
                }
            } catch(IllegalArgumentException e) {
                skippedCount++;
            }

            if(seq != null) {
                seqList.add(seq);
                alignment.add(jebSeq.toString());
            }
        }
        // This needs equal lengths (alignmentLength not -1) and at least two usable sequences, so
        // a file with one sequence always yields a plain sequence document.
        if(alignmentLength > 0 && alignment.size() > 1) {
            callback.addDocument(new DefaultAlignmentDocument(seqList.toArray(new SequenceDocument[0]), null, alignment.toArray(new String[0]), null, null, FileUtils.getDocumentName(file)));
        }
        else {
            for(int i = 0; i < seqList.size(); i++) {
                callback.addDocument(seqList.get(i));
            }
        }
        // This is reached only after the valid sequences have already been handed to the callback.
        if(skippedCount > 0) {
            throw new DocumentImportException(skippedCount + " sequences in " + file.getName() + " were not valid sequences, and were not imported");
        }
    }

    public String[] getPermissibleExtensions() {
        return new String[] {".rsf"};
    }

    public String getFileTypeDescription() {
        return "Rich Sequence Format";
    }

    public AutoDetectStatus tentativeAutoDetect(File f, String startOfFile) {
        return startOfFile.trim().equals("!!RICH_SEQUENCE 1.0\n") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }



    /**
     * Parse RSF
     * @param rsfText  RSF text
     * @return list of sequences
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *          couldn't parse
     */
    public static List parse(String rsfText) throws DocumentImportException {
        // Public entry point that parses without progress reporting, using ProgressListener.EMPTY.
        return parse(rsfText, ProgressListener.EMPTY);
    }

    /**
     * Parse RSF
     *
     * @param rsfText  RSF text
     * @param progress for progress reporting
     * @return list of sequences
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *          couldn't parse
     */
    private static List parse(String rsfText, ProgressListener progress) throws DocumentImportException {
        // A new ExtractRSF is made for each call because the parser cuts away its text as it
        // reads.
        ExtractRSF parser = new ExtractRSF(rsfText);
        return parser.parse(progress);
    }


}
