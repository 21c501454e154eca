/*
 * Decides whether a selection of annotated documents suits an operation or viewer, in one of three
 * modes. The modes are a custom matcher, count ranges of nucleotide and protein sequences and
 * alignments set by the static factories, or class atoms (a document class with an inclusive count
 * range) given to the public constructors. The instance matches picks the mode from the fields the
 * builder left: a matcher wins, then a single-alignment range, then the class atoms when no
 * maximum is positive, else a counting pass over each document. The static matches methods accept
 * a selection when any signature in an array does, and isMoreGeneral tests each specific
 * signature's minimal class selection against the general ones.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;

public final class DocumentSelectionSignature {
    /**
     * Count limits are inclusive, and a maximum of zero (the default) means that kind is not
     * wanted. When every maximum is zero or less, matches falls back to the class atoms.
     * minimumAlignments above zero selects the single-alignment mode, where the range bounds the
     * sequence count inside one alignment of sequenceType.
     */
    private int minimumAlignments, maximumAlignments;
    private SequenceType sequenceType;
    private int minimumNucleotideAlignments, maximumNucleotideAlignments;
    private int minimumProteinAlignments, maximumProteinAlignments;
    private int minimumNucleotideSequences, maximumNucleotideSequences;
    private int minimumProteinSequences, maximumProteinSequences;
    /**
     * When set, an alignment adds its sequences to the sequence totals instead of failing, but
     * only if no alignment-count range claims it first.
     */
    private boolean allowAlignedNucleotides, allowAlignedProteins;

    /**
     * Sequences inside alignments make the selection fail, because allowAlignedNucleotides is
     * false.
     */
    public static DocumentSelectionSignature forNucleotideSequences(int minimumNucleotideSequences, int maximumNucleotideSequences) {
        return forNucleotideSequences(minimumNucleotideSequences, maximumNucleotideSequences, false);
    }

    public static DocumentSelectionSignature forNucleotideSequences(int minimumNucleotideSequences, int maximumNucleotideSequences, boolean allowAlignedNucleotides) {
        // A minimum below 1 is refused, so with this signature an empty selection never matches:
        // numNuc stays 0, below the minimum.
        if (minimumNucleotideSequences < 1)
            throw new IllegalArgumentException("minimumNumberOfSequences=" + minimumNucleotideSequences + " but must be at least 1");
        DocumentSelectionSignature result = new DocumentSelectionSignature();
        result.minimumNucleotideSequences = minimumNucleotideSequences;
        result.maximumNucleotideSequences = maximumNucleotideSequences;
        result.allowAlignedNucleotides = allowAlignedNucleotides;
        return result;
    }

    /**
     * With a positive alignment maximum, each nucleotide alignment counts as one alignment
     * document. The sequence range then applies to sequences outside alignments, since
     * allowAlignedNucleotides is forced false.
     */
    public static DocumentSelectionSignature forNucleotideSequencesAndAlignments(
        int minimumNucleotideSequences, int maximumNucleotideSequences,
        int minimumNucleotideAlignments, int maximumNucleotideAlignments) {
        if (minimumNucleotideSequences < 1)
            throw new IllegalArgumentException("minimumNumberOfSequences=" + minimumNucleotideSequences + " but must be at least 1");
        if (minimumNucleotideAlignments < 1)
            throw new IllegalArgumentException("minimumNumberOfSequences=" + minimumNucleotideAlignments + " but must be at least 1");
        DocumentSelectionSignature result = new DocumentSelectionSignature();
        result.minimumNucleotideSequences = minimumNucleotideSequences;
        result.maximumNucleotideSequences = maximumNucleotideSequences;
        result.allowAlignedNucleotides = false;
        result.minimumNucleotideAlignments = minimumNucleotideAlignments;
        result.maximumNucleotideAlignments = maximumNucleotideAlignments;
        return result;
    }

    /**
     * Only the alignment range is set. Any plain nucleotide sequence in the selection makes
     * matches return false, because its sequence maximum stays zero.
     */
    public static DocumentSelectionSignature forNucleotideAlignments(int minimumNucleotideAlignments, int maximumNucleotideAlignments) {
        if (minimumNucleotideAlignments < 1)
            throw new IllegalArgumentException("minimumNumberOfSequences=" + minimumNucleotideAlignments + " but must be at least 1");
        DocumentSelectionSignature result = new DocumentSelectionSignature();
        result.minimumNucleotideAlignments = minimumNucleotideAlignments;
        result.maximumNucleotideAlignments = maximumNucleotideAlignments;
        return result;
    }

    /**
     * @param minimumProteinSequences  the minimum number of protein sequences in the selection
     * @param maximumProteinSequences  the maximum number of protein sequences in the selection
     * @param allowAlignedProteins  whether protein sequences in an alignment should be included in these counts
     * @return a new DocumentSelectionSignature for the given protein sequence counts
     */
    public static DocumentSelectionSignature forProteinSequences(int minimumProteinSequences, int maximumProteinSequences,
                                                                 boolean allowAlignedProteins) {
        if (minimumProteinSequences < 1)
            throw new IllegalArgumentException("minimumNumberOfSequences=" + minimumProteinSequences + " but must be at least 1");
        DocumentSelectionSignature result = new DocumentSelectionSignature();
        result.minimumProteinSequences = minimumProteinSequences;
        result.maximumProteinSequences = maximumProteinSequences;
        result.allowAlignedProteins = allowAlignedProteins;
        return result;
    }

    /**
     * This version of forProteinSequences excludes protein from alignments
     *
     * @param minimumProteinSequences  the minimum number of protein sequences in the selection
     * @param maximumProteinSequences  the maximum number of protein sequences in the selection
     * @return a new DocumentSelectionSignature for the given protein sequence counts including only protein not in alignments
     */
    public static DocumentSelectionSignature forProteinSequences(int minimumProteinSequences, int maximumProteinSequences) {
        return forProteinSequences(minimumProteinSequences, maximumProteinSequences, false);
    }

    /**
     * The protein counterpart of forNucleotideSequencesAndAlignments: protein alignments count one
     * per document and the sequence range covers proteins outside alignments.
     */
    public static DocumentSelectionSignature forProteinSequencesAndAlignments(
        int minimumProteinSequences, int maximumProteinSequences,
        int minimumProteinAlignments, int maximumProteinAlignments) {
        if (minimumProteinSequences < 1)
            throw new IllegalArgumentException("minimumNumberOfSequences=" + minimumProteinSequences + " but must be at least 1");
        if (minimumProteinAlignments < 1)
            throw new IllegalArgumentException("minimumNumberOfSequences=" + minimumProteinAlignments + " but must be at least 1");
        DocumentSelectionSignature result = new DocumentSelectionSignature();
        result.minimumProteinSequences = minimumProteinSequences;
        result.maximumProteinSequences = maximumProteinSequences;
        result.allowAlignedProteins = false;
        result.minimumProteinAlignments = minimumProteinAlignments;
        result.maximumProteinAlignments = maximumProteinAlignments;
        return result;
    }

    public static DocumentSelectionSignature forProteinAlignments(int minimumProteinAlignments, int maximumProteinAlignments) {
        if (minimumProteinAlignments < 1)
            throw new IllegalArgumentException("minimumNumberOfSequences=" + minimumProteinAlignments + " but must be at least 1");
        DocumentSelectionSignature result = new DocumentSelectionSignature();
        result.minimumProteinAlignments = minimumProteinAlignments;
        result.maximumProteinAlignments = maximumProteinAlignments;
        // These assignments repeat the defaults. Plain sequences are therefore rejected, and
        // protein alignments are counted one per document.
        result.minimumNucleotideSequences = 0;
        result.maximumProteinSequences = 0;
        result.allowAlignedNucleotides = false;
        result.allowAlignedProteins = false;
        return result;
    }

    public static DocumentSelectionSignature forNucleotideAndProteinSequences(int minimumNucleotideSequences, int maximumNucleotideSequences,
                                                                              int minimumProteinSequences, int maximumProteinSequences,
                                                                              boolean allowAlignedNucleotides) {
        // No minimum is checked here. The single flag sets both allowAlignedNucleotides and
        // allowAlignedProteins, so alignments of either kind add their sequences to the totals.
        DocumentSelectionSignature result = new DocumentSelectionSignature();
        result.minimumNucleotideSequences = minimumNucleotideSequences;
        result.maximumNucleotideSequences = maximumNucleotideSequences;
        result.minimumProteinSequences = minimumProteinSequences;
        result.maximumProteinSequences = maximumProteinSequences;
        result.allowAlignedNucleotides = allowAlignedNucleotides;
        result.allowAlignedProteins = allowAlignedNucleotides;
        return result;
    }

    /**
     * Uses the single-alignment mode: the selection must be exactly one alignment whose nucleotide
     * sequence count lies in the range. For example, forNucleotideAlignment(2, 10) accepts one
     * alignment of 5 nucleotide sequences and rejects one of 1.
     */
    public static DocumentSelectionSignature forNucleotideAlignment(int minimumAlignments, int maximumAlignments) {
        if (minimumAlignments < 1)
            throw new IllegalArgumentException("minimumNumberOfSequences=" + minimumAlignments + " but must be at least 1");
        DocumentSelectionSignature result = new DocumentSelectionSignature();
        result.minimumAlignments = minimumAlignments;
        result.maximumAlignments = maximumAlignments;
        result.maximumNucleotideSequences = 0;
        result.maximumProteinSequences = 0;
        result.allowAlignedNucleotides = false;
        result.allowAlignedProteins = false;
        result.sequenceType = SequenceType.NUCLEOTIDE;
        return result;
    }

    /**
     * Same mode as forNucleotideAlignment, but matches reads the protein sequence count because
     * sequenceType is AMINO_ACID.
     */
    public static DocumentSelectionSignature forProteinAlignment(int minimumAlignments, int maximumAlignments) {
        if (minimumAlignments < 1)
            throw new IllegalArgumentException("minimumNumberOfSequences=" + minimumAlignments + " but must be at least 1");
        DocumentSelectionSignature result = new DocumentSelectionSignature();
        result.minimumAlignments = minimumAlignments;
        result.maximumAlignments = maximumAlignments;
        result.sequenceType = SequenceType.AMINO_ACID;
        return result;
    }

    /**
     * Leaves atoms and matcher null and every count at zero. Each factory fills in only the fields
     * its mode reads.
     */
    private DocumentSelectionSignature() {}

    /**
     * Decides whether a whole selection of documents is accepted.
     */
    public interface SignatureMatcher {
        boolean matches(List<AnnotatedPluginDocument> documents);
    }

    /** When set, matches() asks it alone. */
    private SignatureMatcher matcher;

    /**
     * @return a signature that accepts a selection when the matcher does. Where only document classes are known
     * (e.g. {@link #matches(DocumentSelectionSignature[], Class[])}) it accepts any non-empty selection.
     */
    public static DocumentSelectionSignature forMatching(SignatureMatcher matcher) {
        DocumentSelectionSignature signature = new DocumentSelectionSignature();
        signature.matcher = matcher;
        // The catch-all atom is what the class-only static matches and isMoreGeneral see, because
        // those paths read atoms and never call the matcher.
        signature.setSignature(new DocumentSelectionSignatureAtom[]{new DocumentSelectionSignatureAtom(com.nordedex.geneious.publicapi.documents.PluginDocument.class, 1, Integer.MAX_VALUE)});
        return signature;
    }

    /**
     * Pairs a document class with an inclusive count range from..to. A selected class counts
     * toward the atom when it is selectionClass or a subclass of it.
     */
    public static final class DocumentSelectionSignatureAtom {
        public final Class selectionClass;
        public final int from;
        public final int to;

        public DocumentSelectionSignatureAtom(Class selectionClass, int from, int to) {
            this.selectionClass = selectionClass;
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DocumentSelectionSignatureAtom) {
                DocumentSelectionSignatureAtom atom = (DocumentSelectionSignatureAtom) obj;
                // Compares the same three values that hashCode combines, so equal atoms hash
                // alike.
                return atom.selectionClass == selectionClass && atom.from == from && atom.to == to;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = 23;
            result = (result * 37) + selectionClass.hashCode();
            result = (result * 37) + from;
            result = (result * 37) + to;
            return result;
        }
    }

    /**
     * Null for signatures built by the count factories. isMoreGeneral therefore treats such a
     * specific signature as not covered.
     */
    private DocumentSelectionSignatureAtom[] atoms;

    private void setSignature(DocumentSelectionSignatureAtom[] atoms) {
        this.atoms = atoms;
    }

    public DocumentSelectionSignature(DocumentSelectionSignatureAtom[] atoms) {
        setSignature(atoms);
    }

    public DocumentSelectionSignature(DocumentSelectionSignatureAtom atom) {
        setSignature(new DocumentSelectionSignatureAtom[]{atom});
    }

    /**
     * Shorthand for a one-atom signature. The public constructors leave every count at zero, so
     * matches decides by the class atoms.
     */
    public DocumentSelectionSignature(Class selectionClass, int from, int to) {
        DocumentSelectionSignatureAtom atom = new DocumentSelectionSignatureAtom(selectionClass, from, to);
        setSignature(new DocumentSelectionSignatureAtom[]{atom});
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes this signature.
     */
    public DocumentSelectionSignatureAtom[] getSignature() {
        return atoms;
    }

    public boolean matches(List<? extends AnnotatedPluginDocument> docs) {
        if (docs == null) {
            // A null selection is treated as empty, so the matcher and every mode below work on a
            // list.
            docs = Collections.emptyList();
        }
        if (matcher != null) {
            // The copy turns the wildcard-typed list into the List of AnnotatedPluginDocument that
            // the matcher takes.
            return matcher.matches(new ArrayList<AnnotatedPluginDocument>(docs));
        }

        if (minimumAlignments > 0) {
            if (docs.size() != 1)
                return false;
            if (!SequenceAlignmentDocument.class.isAssignableFrom(docs.get(0).getDocumentClass()))
                return false;
            DocumentField field;
            if (sequenceType == SequenceType.NUCLEOTIDE)
                field = DocumentField.NUCLEOTIDE_SEQUENCE_COUNT;
            else
                field = DocumentField.PROTEIN_SEQUENCE_COUNT;
            // A missing or non-Integer count reads as 0. That fails the range, because both
            // single-alignment factories require a minimum of at least 1.
            int sequenceCount = getIntFieldValue(docs.get(0), field.getCode());
            return sequenceCount >= minimumAlignments && sequenceCount <= maximumAlignments;
        }

        // No positive maximum means no count limits were set, so the class atoms decide.
        if (maximumNucleotideSequences <= 0 && maximumProteinSequences <= 0 && maximumNucleotideAlignments <= 0 && maximumProteinAlignments <= 0) {
            Class[] docClasses = getDocumentClasses(docs);
            return matchesClasses(docClasses);
        }

        // When neither sequence kind is wanted, documents that are both sequences and alignments
        // skip the sequence branches and reach the alignment branch. Otherwise such documents
        // count as single sequences.
        boolean noSequenceLists = maximumNucleotideSequences == 0 && maximumProteinSequences == 0;
        int numNuc = 0, numNucAlignmentDocs = 0, numProt = 0, numProtAlignmentDocs = 0;
        for (AnnotatedPluginDocument doc : docs) {
            if (NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())
                    && (!noSequenceLists || !SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass()))) {
                // Fails at once instead of counting, because a zero maximum means nucleotide
                // sequences are not allowed at all.
                if (maximumNucleotideSequences == 0) {
                    return false;
                }
                numNuc++;
            } else if (AminoAcidSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())
                    && (!noSequenceLists || !SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass()))) {
                if (maximumProteinSequences == 0) {
                    return false;
                }
                numProt++;
            } else if (SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                // A list adds all its sequences to the running totals; for example, a list of 3
                // nucleotide sequences adds 3 to numNuc.
                int numNucl = getIntFieldValue(doc, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode());
                int numProteins = getIntFieldValue(doc, DocumentField.PROTEIN_SEQUENCE_COUNT.getCode());
                if (maximumProteinSequences == 0 && minimumNucleotideSequences > 0 && numNucl == 0 && numProteins > 0) {
                    return false; // selection contains nothing but protein and we need only nucleotide
                } else if (maximumNucleotideSequences == 0 && minimumProteinSequences > 0 && numProteins == 0 && numNucl > 0) {
                    return false; // selection contains nothing but nucleotide and we need only protein
                }
                numNuc += numNucl;
                numProt += numProteins;
            } else if (SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                // The branches are tried in order. An alignment counts as one nucleotide or
                // protein alignment document when that range is set; otherwise its sequences join
                // the totals if that kind may be aligned; otherwise the selection fails. An
                // alignment holding both kinds goes to the first branch that applies.
                int numNucl = getIntFieldValue(doc, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode());
                int numProteins = getIntFieldValue(doc, DocumentField.PROTEIN_SEQUENCE_COUNT.getCode());
                if (maximumNucleotideAlignments > 0 && numNucl > 0) {
                    numNucAlignmentDocs++;
                } else if (maximumProteinAlignments > 0 && numProteins > 0) {
                    numProtAlignmentDocs++;
                } else if (allowAlignedNucleotides && numNucl > 0) {
                    numNuc += numNucl;
                } else if (allowAlignedProteins && numProteins > 0) {
                    numProt += numProteins;
                } else {
                    return false;
                }
            } else {
                // Any other document class, such as a tree, rules the selection out.
                return false;
            }
        }
        // Sequence ranges are checked only for kinds with a positive maximum.
        if (maximumNucleotideSequences > 0 && isNucleotideCountOutOfRange(numNuc)) {
            return false;
        }
        if (maximumProteinSequences > 0 && isProteinCountOutOfRange(numProt)) {
            return false;
        }
        // With an alignment range, both sequence ranges are checked as well. For
        // forNucleotideSequencesAndAlignments(1, 5, 1, 1), one alignment plus two nucleotide
        // sequences passes; the alignment alone fails on numNuc 0; any protein sequence fails the
        // zero protein maximum.
        if (maximumNucleotideAlignments > 0 && (numNucAlignmentDocs < minimumNucleotideAlignments
                || numNucAlignmentDocs > maximumNucleotideAlignments || isNucleotideCountOutOfRange(numNuc)
                || isProteinCountOutOfRange(numProt))) {
            return false;
        }
        if (maximumProteinAlignments > 0 && (numProtAlignmentDocs < minimumProteinAlignments
                || numProtAlignmentDocs > maximumProteinAlignments || isNucleotideCountOutOfRange(numNuc)
                || isProteinCountOutOfRange(numProt))) {
            return false;
        }
        return true;
    }

    /**
     * Both bounds are inclusive.
     */
    private boolean isNucleotideCountOutOfRange(int numNuc) {
        return numNuc < minimumNucleotideSequences || numNuc > maximumNucleotideSequences;
    }

    private boolean isProteinCountOutOfRange(int numProt) {
        return numProt < minimumProteinSequences || numProt > maximumProteinSequences;
    }

    /**
     * Any absent or non-Integer value becomes 0, so a document lacking the field counts as holding
     * no sequences.
     */
    private static int getIntFieldValue(AnnotatedPluginDocument doc, String fieldCode) {
        Object fieldValue = doc.getFieldValue(fieldCode);
        if (fieldValue instanceof Integer) {
            return (Integer) fieldValue;
        } else {
            return 0;
        }
    }

    /**
     * Collects each document's class, in selection order, for the class-atom check.
     */
    private static Class[] getDocumentClasses(List<? extends AnnotatedPluginDocument> docs) {
        List results = new ArrayList();
        for (AnnotatedPluginDocument doc : docs) {
            results.add(doc.getDocumentClass());
        }
        return (Class[]) results.toArray(new Class[0]);
    }

    /**
     * Signatures are alternatives: an empty array accepts every selection, and otherwise the first
     * signature that accepts decides.
     */
    public static boolean matches(DocumentSelectionSignature[] sigs, List<? extends AnnotatedPluginDocument> docs) {
        if (sigs == null)
            throw new NullPointerException("DocumentOperation.getSignature() cannot return null");
        if (sigs.length == 0)
            return true;
        for (DocumentSelectionSignature sig : sigs) {
            if (sig.matches(docs))
                return true;
        }
        return false;
    }

    @Deprecated
    public static boolean matches(DocumentSelectionSignature[] sigs, Class[] selectionClasses) {
        if (sigs == null)
            throw new NullPointerException("DocumentOperation.getSignature() cannot return null");

        if (sigs.length == 0)
            return true;

        for (DocumentSelectionSignature sig : sigs) {
            if (sig.matchesClasses(selectionClasses))
                return true;
        }
        return false;
    }

    private boolean matchesClasses(Class[] selectionClasses) {
        DocumentSelectionSignatureAtom[] mine = getSignature();
        // With one atom, every selected class must fit it, and a single misfit resets the count to
        // 0, which passes only when from is 0 or less. For example, atom SequenceDocument 1..3
        // accepts two sequence classes, rejects four, and rejects a sequence plus a tree.
        if (mine.length == 1) {
            DocumentSelectionSignatureAtom sigAtom = mine[0];
            int numMatches = 0;
            for (Class selectionClass : selectionClasses) {
                if (sigAtom.selectionClass.isAssignableFrom(selectionClass))
                    numMatches++;
                else {
                    numMatches = 0;
                    break;
                }
            }
            if (numMatches >= sigAtom.from && numMatches <= sigAtom.to) {
                return true;
            }
            return false;
        }

        // have more complicated selection signature
        boolean isMatch = true;
        // Holds the indexes, boxed to Integer, of selected classes claimed by any atom.
        Set indexOfMatchedClasses = new HashSet();
        // Each atom counts every selected class it fits, so one class may count toward several
        // atoms. Each count must lie in its atom's range.
        for (DocumentSelectionSignatureAtom sigAtom : mine) {
            int matchesWithThisSigAtom = 0;
            for (int i = 0; i < selectionClasses.length; i++) {
                Class selectionClass = selectionClasses[i];

                // note that not all of the selected classes have to be mapped to an atom in the signature
                if (sigAtom.selectionClass.isAssignableFrom(selectionClass)) {
                    matchesWithThisSigAtom++;
                    // indicate that this selected class has been used in this signature
                    indexOfMatchedClasses.add(i);
                }
            }
            // if we have a match for this atom, then continue
            // otherwise we have a conclusive non-match
            if (matchesWithThisSigAtom < sigAtom.from || matchesWithThisSigAtom > sigAtom.to) {
                isMatch = false;
                break;
            }
        }

        // A match also needs every selected class to fit at least one atom. For example, atoms
        // NucleotideSequenceDocument 1..1 and TreeDocument 1..1 accept a nucleotide plus a tree,
        // but a second nucleotide breaks the first range.
        isMatch = isMatch && indexOfMatchedClasses.size() == selectionClasses.length;
        if (isMatch) {
            return true;
        } else {
            return false;
        }
    }

    /** @return true if this signature asks for nucleotide sequences (built by forNucleotideSequences) */
    public boolean isNucleotideSequenceSignature() {
        // Also true for the sequence-and-alignment and combined factories whenever their
        // nucleotide minimum is positive.
        return minimumNucleotideSequences > 0;
    }

    public int getNucleotideSequenceMinimum() {
        return minimumNucleotideSequences;
    }

    public int getNucleotideSequenceMaximum() {
        return maximumNucleotideSequences;
    }

    public int getProteinSequenceMinimum() {
        return minimumProteinSequences;
    }

    public int getProteinSequenceMaximum() {
        return maximumProteinSequences;
    }

    /**
     * @return true if the signatures <code>general</code> accept the smallest selection of each of the
     * class-based signatures <code>specific</code> (count-based signatures in <code>specific</code>
     * never count as covered)
     */
    public static boolean isMoreGeneral(DocumentSelectionSignature[] general, DocumentSelectionSignature[] specific) {
        // An empty specific array makes this return true.
        for (DocumentSelectionSignature signature : specific) {
            DocumentSelectionSignatureAtom[] specificAtoms = signature.getSignature();
            if (specificAtoms == null) {
                return false;
            }
            List<Class> classes = new java.util.ArrayList<Class>();
            for (DocumentSelectionSignatureAtom atom : specificAtoms) {
                // Each atom adds its class from times, or once when from is 0, to build a minimal
                // sample selection. For example, atoms NucleotideSequenceDocument 2..5 and
                // TreeDocument 0..1 give nucleotide, nucleotide, tree.
                for (int i = 0; i < Math.max(1, atom.from); i++) {
                    classes.add(atom.selectionClass);
                }
            }
            // Goes through the class-only static matches. An empty general array therefore accepts
            // everything, and a general matcher signature accepts any non-empty list of
            // PluginDocument classes.
            if (!matches(general, classes.toArray(new Class[classes.size()]))) {
                return false;
            }
        }
        return true;
    }
}
