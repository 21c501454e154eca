/*
 * Aligns a mix of sequence alignments and single sequences by reducing each alignment to its
 * consensus, aligning those consensus sequences together with the plain sequences through another
 * alignment operation, and then expanding each consensus row back into its member sequences. Each
 * input gets a temporary name and is recorded under it in two maps, and the names on the returned
 * rows are used to find the source again, including rows the aligner reverse-complemented. The
 * inner aligner and its settings come from ConsensusAlignmentOptions and are read only after the
 * consensus inputs are built. insertGaps carries the gaps of an aligned consensus row over to each
 * member sequence.
 */
package com.nordedex.plugins.consensusAlignment;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class ConsensusAlignmentOperation extends DocumentOperation {

    public GeneiousActionOptions getActionOptions() {
        return new NordedexActionOptions("Consensus Align", "Align any selection of sequences and/or alignments using the consensus sequence of each alignment", null, GeneiousActionOptions.Category.Alignment, GeneiousActionOptions.MainMenu.Tools, true, false, null, false, 0.49);
    }

    public String getHelp() {
        return "Generates an alignment of all sequences in the selected alignments by using the consensus sequence of each alignment";
    }

   /**
    * Four selections are accepted: two or more alignments with any number of nucleotide sequences
    * or of protein sequences, or exactly one alignment with at least one nucleotide or at least
    * one protein sequence; every signature requires an alignment, so sequences alone never match.
    */
   public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature.DocumentSelectionSignatureAtom alignment = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceAlignmentDocument.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature.DocumentSelectionSignatureAtom nucleotides = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(NucleotideSequenceDocument.class, 0, Integer.MAX_VALUE);
        DocumentSelectionSignature.DocumentSelectionSignatureAtom aminos = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(AminoAcidSequenceDocument.class, 0, Integer.MAX_VALUE);

        DocumentSelectionSignature.DocumentSelectionSignatureAtom singleAlignment = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SequenceAlignmentDocument.class, 1, 1);
        DocumentSelectionSignature.DocumentSelectionSignatureAtom atLeast1Nuc = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE);
        DocumentSelectionSignature.DocumentSelectionSignatureAtom atLeast1Pro = new DocumentSelectionSignature.DocumentSelectionSignatureAtom(AminoAcidSequenceDocument.class, 1, Integer.MAX_VALUE);


        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(alignment, nucleotides),
            new DocumentSelectionSignature(alignment, aminos),
            new DocumentSelectionSignature(singleAlignment, atLeast1Nuc),
            new DocumentSelectionSignature(singleAlignment, atLeast1Pro),
        };
    }

    /**
     * The constructor throws when protein and nucleotide inputs are mixed or when no installed
     * aligner accepts the selection.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new ConsensusAlignmentOptions(documents);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        ConsensusAlignmentOptions o = (ConsensusAlignmentOptions)options;
        // Maps each temporary name to the selected document it stands for, so rows in the
        // aligner's output can be traced back to their source.
        Map<String, AnnotatedPluginDocument> nameMap = new HashMap<String, AnnotatedPluginDocument>();

        // Gaps are ignored when building each consensus, so a consensus position is a gap only
        // where the whole column is gaps, which the check below rejects.
        ConsensusOptions consensusOptions = new ConsensusOptions(false, "consensusAligment", false);
        consensusOptions.setIgnoreGaps(true);
        SequenceType lastType = null;
        int nameIndex = 0;
        List<AnnotatedPluginDocument> consensusDocuments = new ArrayList<AnnotatedPluginDocument>();
        // Holds, per temporary name, the exact sequence handed to the aligner (a consensus or a
        // copied sequence); its length and text are later compared with the aligned row to detect
        // and locate trimming.
        Map<String, SequenceDocument> unalignedMap = new HashMap<String, SequenceDocument>();
        for (AnnotatedPluginDocument doc : documents) {
            // Names run sequence0, sequence1 and so on in selection order, so map keys stay
            // distinct even when two selected documents share a name.
            String name = "sequence"+nameIndex++;
            nameMap.put(name, doc);
            PluginDocument document = doc.getDocumentOrNull();
            SequenceType type = null;
            if(document instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
                // The type of an alignment is taken from its first sequence only.
                type = SequenceUtilities.getSequenceType(alignment.getSequence(0));
                if(lastType != null && type != lastType) {
                    throw new DocumentOperationException("All sequences must be the same type: either protein or nucleotide");
                }
                lastType = type;

                EditableSequenceDocument consensus = ConsensusUtilities.createConsensus(alignment, consensusOptions, ProgressListener.EMPTY);
                if(CharSequenceUtilities.contains(consensus.getCharSequence(), '-')) {
                    throw new DocumentOperationException(" Alignment "+doc.getName()+" has a column consisting entirely of gaps");
                }
                AnnotatedPluginDocument doc2 = DocumentUtilities.createAnnotatedPluginDocument(consensus);
                doc2.setName(name);
                consensusDocuments.add(doc2);
                unalignedMap.put(name, consensus);
            }
            else if(document instanceof SequenceDocument) {
                SequenceDocument sequenceDocument = (SequenceDocument)document;
                type = SequenceUtilities.getSequenceType(sequenceDocument);
                // A copy is renamed and aligned, so the selected document keeps its own name; a
                // null result means the document could not be loaded.
                AnnotatedPluginDocument dupe = DocumentUtilities.duplicateDocument(doc, false);
                if(dupe == null) {
                    throw new DocumentOperationException("Failed to load document during document duplication");
                }
                dupe.setName(name);
                consensusDocuments.add(dupe);
                unalignedMap.put(name, (SequenceDocument)dupe.getDocument());
            }
            else {
                throw new DocumentOperationException("Documents must be alignments or sequences");
            }
            if(lastType != null && type != lastType) {
                throw new DocumentOperationException("All sequences must be the same type: either protein or nucleotide");
            }
            lastType = type;
        }
        // The aligner needs at least two inputs; with fewer there is nothing to align against.
        if(consensusDocuments.size() <= 1) {
            throw new DocumentOperationException("Consensus Alignment: There must be at least 2 documents");
        }
        DocumentOperation operation = o.getAlignmentOperation();

        Options operationOptions1 = o.getSequenceAlignmentOperationOptions();
        List<AnnotatedPluginDocument> results = operation.performOperation(consensusDocuments.toArray(new AnnotatedPluginDocument[0]), progressListener, operationOptions1);

        // A cancelled run returns null instead of a partial alignment, before the results are
        // inspected.
        if(progressListener.isCanceled()) {
            return null;
        }

        if(results == null) {
            throw new DocumentOperationException(operation.getActionOptions().getName()+" of consensus sequences failed");
        }
        // Only the first returned document is used, and the cast requires it to be an alignment.
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)results.get(0).getDocument();

        List<SequenceDocument> finalSequences = new ArrayList<SequenceDocument>();
        List<String> finalAlignment = new ArrayList<String>();
        // Each row of the inner alignment becomes one output row for a plain sequence or one row
        // per member for an alignment, in the inner alignment's row order.
        for(SequenceDocument sd : alignment.getSequences()) {
            String sequenceString = sd.getSequenceString();
            String consensusString = SequenceUtilities.removeGaps(sequenceString).toString();
            String name = sd.getName();
            AnnotatedPluginDocument d = nameMap.get(name);
            boolean isReverse = false;
            // A name not found directly is tried as a reversed-sequence name, the form used for a
            // reverse-complemented row; finding it that way marks the row as reversed and switches
            // to the original key.
            if(d == null) {
                String reversedName = SequenceExtractionUtilities.getReversedSequenceName(name);
                d = nameMap.get(reversedName);
                if(d == null) {
                    throw new RuntimeException("Can't find name "+name);
                }
                isReverse = true;
                name = reversedName;
            }
            SequenceDocument unaligned = unalignedMap.get(name);
            if(unaligned == null) {
                throw new RuntimeException("Can't find unaligned name "+name);
            }
            PluginDocument doc = d.getDocument();

            // Fewer residues in the aligned row than in the input means the aligner trimmed it, so
            // the kept stretch must be located in the input and the same stretch cut from each
            // member.
            boolean shouldExtract = unaligned.getSequenceLength() > consensusString.length();
            List<SequenceAnnotationInterval> intervals = null;
            if(shouldExtract) {
                int length = consensusString.length();
                String seqText = unaligned.getSequenceString().toUpperCase();
                int offset;
                // A reversed row is reverse-complemented back so it can be searched for in the
                // forward input text, which is upper-cased before the search.
                if(isReverse) {
                    String rev = SequenceUtilities.reverseComplement(consensusString).toString();
                    offset = seqText.indexOf(rev);
                    if(offset < 0) {
                        throw new RuntimeException("Should be able to findreverse "+rev+" in "+seqText);
                    }
                }
                else {
                    offset = seqText.indexOf(consensusString);
                    if(offset < 0) {
                        throw new RuntimeException("Should be able to findforward "+consensusString+" in "+seqText);
                    }
                }
                // Intervals are one-based and inclusive: an input of length 10 whose kept stretch
                // of 6 residues starts at index 2 gives the interval 3 to 8.
                intervals = Collections.singletonList(new SequenceAnnotationInterval(offset+1, offset+1+length-1));
            }

            if(doc instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument originalAlignment = (SequenceAlignmentDocument)doc;
                for (SequenceDocument original : originalAlignment.getSequences()) {
                    if(intervals != null) {
                        // Each member is cut to the same interval so its length matches the
                        // residue count of the aligned row, which insertGaps requires.
                        DefaultSequenceDocument extractedIntervals = SequenceExtractionUtilities.extractIntervals(original, null, null, 0, false, intervals, true, false);
                        extractedIntervals.setName(original.getName());
                        original = extractedIntervals;
                    }
                    String originalString = original.getSequenceString();
                    // Members of a reversed row are reverse-complemented so their orientation
                    // matches the aligned row.
                    if(isReverse)  {
                        originalString = SequenceUtilities.reverseComplement(originalString).toString();
                    }
                    // The member's own characters, including its own gaps, fill the non-gap
                    // positions of the aligned consensus row.
                    finalAlignment.add(insertGaps(sequenceString, originalString));
                    // The stored sequence is the ungapped member, while its gapped layout goes
                    // into finalAlignment at the same index.
                    finalSequences.add(SequenceExtractionUtilities.removeGaps(original));
                }
            }
            else {
                // A plain sequence keeps the aligner's gapped row unchanged, paired with the
                // selected document itself.
                finalAlignment.add(sequenceString);
                finalSequences.add((SequenceDocument)doc);
            }
        }
        SequenceDocument[] seqs = finalSequences.toArray(new SequenceDocument[0]);
        String[] seqStrings = finalAlignment.toArray(new String[0]);
        // The two lists stay parallel: entry i of seqs is paired with gapped string i.
        return DocumentUtilities.createAnnotatedPluginDocuments(new DefaultAlignmentDocument(seqs, null, seqStrings, null, null, null));
    }

    /**
     * Returns insertFrom with each gap kept and each non-gap character replaced, in order, by the
     * next character of original; for insertFrom "AC-GT" and original "TTGA" the result is
     * "TT-GA". original must be exactly as long as insertFrom has non-gap characters, otherwise an
     * IllegalStateException is thrown.
     */
    private static String insertGaps(String insertFrom, String original) {
        int originalLength = insertFrom.replace("-", "").length();
        if(originalLength != original.length()) {
            throw new IllegalStateException("Expected "+originalLength+"=="+original.length());  
        }

        StringBuilder result = new StringBuilder();
        int originalIndex = 0;
        for(int i=0;i< insertFrom.length();i++) {
            char newChar = insertFrom.charAt(i);
            if(newChar != '-') {
                newChar = original.charAt(originalIndex++);
            }
            result.append(newChar);
        }
        // Confirms that every character of original was consumed.
        if(originalIndex != original.length()) {
            throw new IllegalStateException("Expected "+originalIndex+"=="+original.length());
        }
        return result.toString();
    }
}
