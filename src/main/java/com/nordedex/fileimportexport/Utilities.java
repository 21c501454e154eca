package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

/**
 * Static helpers shared by importers for building sequence and alignment documents and for
 * sniffing GenBank-like files.
 */
public class Utilities {

    /**
     * Utility to create an alignment given the unaligned document and the aligned sequence (with gaps)
     * @param unalignedSequences Unaligned documents corresponding to those in the alignment
     * @param gappedSequences Aligned sequences (with gaps)
     * @param name Name of the alignment document
     * @return Aligned sequence document.
     * @throws IllegalArgumentException If invalid inputs - e.g. different lengths, invalid residues,
     * wrong type (peptide/nucleotide), mixed type of sequence documents.
     */
    public static DefaultAlignmentDocument createAlignmentDocument(List<? extends SequenceDocument> unalignedSequences, List<String> gappedSequences, String name) throws IllegalArgumentException {
        if (unalignedSequences == null || unalignedSequences.size() < 2) throw new IllegalArgumentException("Alignment document must contain at least two sequences");
        if (gappedSequences == null) throw new IllegalArgumentException("List of sequences cannot be null");
        if (unalignedSequences.size() != gappedSequences.size()) {
            throw new IllegalArgumentException("" + unalignedSequences.size() + " documents but only " + gappedSequences.size() + " sequences");
        }
        if (name == null) throw new IllegalArgumentException("Sequence name cannot be null");

        // All documents must be of exactly the same runtime class; a nucleotide and an amino acid
        // document together are rejected here.
        Class type = unalignedSequences.get(0).getClass();
        for (SequenceDocument sequence : unalignedSequences) {
            if (type != sequence.getClass()) throw new IllegalArgumentException("Documents of mixed type");
            String testValidity = SequenceUtilities.containsInvalidResidues(sequence, true, false);
            if (testValidity != null) throw new IllegalArgumentException(testValidity);
        }

        // Every gapped string must match the length of the first one, and its residues are checked
        // against the type of the first unaligned document.
        int sequenceLength = gappedSequences.get(0).length();
        SequenceType sequenceType = SequenceUtilities.getSequenceType(unalignedSequences.get(0));
        for (String sequenceGappedString : gappedSequences) {
            if (sequenceGappedString.length() != sequenceLength) throw new IllegalArgumentException("Sequences (with gaps) not all of the same length");
            String testValidity = SequenceUtilities.containsInvalidResidues(sequenceGappedString, sequenceType, true, false);
            if (testValidity != null) throw new IllegalArgumentException(testValidity);
        }

        // toArray into DefaultSequenceDocument[] throws ArrayStoreException if an element is some
        // other SequenceDocument implementation.
        return new DefaultAlignmentDocument(
                unalignedSequences.toArray(new DefaultSequenceDocument[0]),
                gappedSequences.toArray(new String[0]),
                "",
                null,
                name,
                ProgressListener.EMPTY);
    }

    /**
     * Utility to create a sequence document
     * @param metaData The meta data to attach. Must have sequence type, name
     * @param sequence The string of the sequence
     * @return A new sequence document
     * @throws IllegalArgumentException If the meta data is not valid
     */
    public static DefaultSequenceDocument createSequenceDocument(MetaData metaData, String sequence) throws IllegalArgumentException {
        DefaultSequenceDocument document = createSequenceDocument(metaData.getSequenceType(), metaData.getName(), metaData.getDescription(), metaData.getDate(), metaData.getAnnotations(), sequence);
        if (metaData instanceof SequenceInfo && ((SequenceInfo) metaData).isCircular()) {
            document.setCircular(true);
        }
        return document;
    }

    /**
     * Utility to create a sequence document
     * @param sequenceType Generally one of SequenceType.NUCLEOTIDE or SequenceType.AMINO_ACID.
     *  If null is passed in then this will be determined from the sequence (using Utils.guessSequenceType).
     *  If the sequence type cannot be determined then an IllegalArgumentException is thrown.
     * @param name The name of the sequence.
     * @param desc The description of the sequence.
     * @param date Date sequence was created
     * @param annotations Annotations which will be attached to the new sequence (ignored if null).
     * @param sequence The actual sequence.
     * @return A new sequence document
     * @throws IllegalArgumentException If the sequence is invalid in some way, or if the type was not specified
     * and could not be guessed
     */
    public static DefaultSequenceDocument createSequenceDocument(final SequenceType sequenceType, final String name, final String desc, final Date date, final Iterator<SequenceAnnotation> annotations, String sequence) throws IllegalArgumentException {
        SequenceType actualType = sequenceType;
        if (actualType == null) {
            // An undetermined type is only accepted when the residues allow a guess; if guessing
            // fails the import is rejected.
            actualType = Utils.guessSequenceType(sequence);
            if (actualType == null) {
                throw new IllegalArgumentException("Sequence contains illegal characters");
            }
        }
        // Residue validity is checked before the name, null and empty checks below, so a bad
        // sequence is reported first.
        String invalid = SequenceUtilities.containsInvalidResidues(sequence, actualType, true, false);
        if (invalid != null) throw new IllegalArgumentException(invalid);
        if (name == null) throw new IllegalArgumentException("Sequence name cannot be null");
        String actualDesc = desc;
        if (actualDesc == null) {
            actualDesc = "";
        }
        Date actualDate = date;
        if (actualDate == null) {
            // A missing date becomes the time of import.
            actualDate = new Date();
        }
        if (sequence == null) throw new IllegalArgumentException("Sequence cannot be null");
        if (sequence.length() == 0) throw new IllegalArgumentException("Sequence must have length greater than zero");
        DefaultSequenceDocument documentToAdd;
        // Any type that is not NUCLEOTIDE, including one that was guessed, produces an amino acid
        // document.
        if(actualType.equals(SequenceType.NUCLEOTIDE)){
            documentToAdd = new DefaultNucleotideSequence(name, actualDesc, sequence, actualDate);
        } else {
            documentToAdd = new DefaultAminoAcidSequence(name, actualDesc, sequence, actualDate);
        }
        if(annotations != null) {
            while(annotations.hasNext()) {
                documentToAdd.addSequenceAnnotation(annotations.next());
            }
        }
        return documentToAdd;
    }
    
    /**
     * Used by importers to check Java Readers that rely on whether they are "ready" to proceed with reading
     *  to ensure a DocumentImportException is thrown in the case where the Reader has not been instantiated properly 
     *  with text to parse. 
     * @param reader The Reader the importer will parse. 
     * @param errormessage The message to set as the exception message
     * @throws IOException
     * @throws DocumentImportException This exception will be thrown if the Reader has not been instantiated properly.
     */
    public static void readerReady(Reader reader, String errormessage) throws IOException, DocumentImportException {
        // ready() being false is treated as empty or unreadable input; the reader is closed before
        // the exception so the caller need not close it.
        if (!reader.ready()) {
            reader.close();
            throw new DocumentImportException(errormessage);
        }
    }

    public enum GenBankLikeFormat {
        GENBANK_FLAT_OR_DNASTAR,
        VECTOR_NTI_SEQUENCE
    }

    /**
     * Determines whether the file referenced is a VectorNTI file or a DNAStar/Flat file that has same extension.
     * We then use whichever importer is appropriate.
     * @param file The file to determine the format of.
     */
    public static GenBankLikeFormat identifyGenBankLikeFormat(File file) {
        try {
            // The reader is not closed on any path through this method.
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String firstLine = reader.readLine(); // First line is LOCUS...
            // null means the file is not GenBank-like at all, which is different from the default
            // result.
            if (firstLine == null || !firstLine.startsWith("LOCUS")) {
                return null;
            }
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                // VectorNTI markers are only recognised in COMMENT lines, which come before
                // FEATURES; reaching FEATURES first ends the search.
                if (currentLine.startsWith("COMMENT     VNT")
                        || currentLine.startsWith("COMMENT     Vector_NTI_Display_Data_(Do_Not_Edit!)")) { // VectorNTI sequence
                    return GenBankLikeFormat.VECTOR_NTI_SEQUENCE;
                }
                if (currentLine.startsWith("FEATURES")) {
                    return GenBankLikeFormat.GENBANK_FLAT_OR_DNASTAR;
                }
            }
            return GenBankLikeFormat.GENBANK_FLAT_OR_DNASTAR; // Default behaviour
        } catch(IOException e) {
            return null;
        }
    }

    /**
     * Requests the user to specify what type of sequence is in file
     * @param origin the file whose name is shown to the user
     * @return The sequence type specified
     * @throws InterruptedException
     * @throws InvocationTargetException
     */
    public static SequenceType requestSequenceType(final File origin) throws InterruptedException, InvocationTargetException {
        // Tests get nucleotide without showing a dialog.
        if (TestGeneious.isRunningTest()) return SequenceType.NUCLEOTIDE;
        final AtomicReference<SequenceType> result = new AtomicReference<SequenceType>();
        // The dialog is built and shown on the event thread; invokeAndWait blocks the caller until
        // the user answers, so result is set when it is read.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JPanel p = new GPanel(new GridLayout(3, 1));
                p.add(new JLabel("What type of sequence is in " + origin.getName() + "?"));
                ButtonGroup sequenceTypeGroup = new ButtonGroup();
                JRadioButton nuc = new JRadioButton("Nucleotide sequence");
                p.add(nuc);
                sequenceTypeGroup.add(nuc);
                // Nucleotide is preselected, so closing the dialog without changing the choice
                // gives NUCLEOTIDE.
                nuc.setSelected(true);
                JRadioButton prot = new JRadioButton("Protein sequence");
                p.add(prot);
                sequenceTypeGroup.add(prot);
                Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Unknown Sequence Type"), p);
                result.set(nuc.isSelected() ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID);
            }
        });
        return result.get();
    }

    /**
     * Asks the user what type of sequence is in the file, for when the residues do not tell.
     * @param file the file whose name is shown to the user
     * @return the sequence type chosen
     * @throws DocumentImportException if the question could not be asked or was interrupted
     */
    public static SequenceType guessSequenceType(File file) throws DocumentImportException {
        try {
            return requestSequenceType(file);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DocumentImportException("Interrupted while asking for the sequence type of " + file.getName(), e);
        } catch (InvocationTargetException e) {
            throw new DocumentImportException("Could not ask for the sequence type of " + file.getName(), e.getCause());
        }
    }
}
