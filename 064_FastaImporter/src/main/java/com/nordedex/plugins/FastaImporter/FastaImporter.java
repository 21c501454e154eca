package com.nordedex.plugins.FastaImporter;

import com.nordedex.components.Dialogs;
import com.nordedex.components.Dialogs.DialogOptions;
import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.AutoDetectStatus;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.ImportCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.StringBuilderUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.evolution.io.IllegalCharacterPolicy;
import jebl.evolution.io.ImmediateSequenceImporter;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Importer for FASTA documents.
 */
public class FastaImporter extends DocumentFileImporter {

    private Alphabet alphabet;
    private final IllegalCharacterPolicy policy;
    private String fileTypeDescription;
    private String[] extensions;

    /**
     * Creates a new {@link FastaImporter} which imports files of the given {@link Alphabet}, using the given {@link IllegalCharacterPolicy}.
     * If the given {@link Alphabet} is {@code null}, files with either nucleotide or protein sequences can be imported.
     *
     * @param alphabet the {@link Alphabet} for sequences that this importer can import.
     * @param policy   the {@link IllegalCharacterPolicy} for this importer
     */
    public FastaImporter(Alphabet alphabet, IllegalCharacterPolicy policy) {
        this.alphabet = alphabet;
        this.policy = policy;
    }

    /**
     * Creates a new {@link FastaImporter} which imports files of the given {@link Alphabet}, using the given {@link IllegalCharacterPolicy},
     * using the given file type description and file extensions.
     *
     * @param alphabet                the {@link Alphabet} for sequences that this importer can import.  If this is {@code null},
     *                                sequences might be of either {@link Alphabet}
     * @param policy                  the {@link IllegalCharacterPolicy} for this importer
     * @param fileTypeDescription     the text to display for supported file types
     * @param permissibleExtensions   the file extensions supported by this importer.
     */
    public FastaImporter(Alphabet alphabet, IllegalCharacterPolicy policy, String fileTypeDescription, String[] permissibleExtensions) {
        this(alphabet, policy);
        this.fileTypeDescription = fileTypeDescription;
        this.extensions = permissibleExtensions;
    }

    /**
     * @return the supported file extensions for this importer
     */
    public String[] getPermissibleExtensions() {
        if(extensions != null) {
            return extensions;
        }
        return new String[]{".fasta",".fas", ".fa", ".mpfa", ".fna", ".fsa", ".txt", ".seq"};
    }

    /**
     * @return the description of files imported by this importer
     */
    public String getFileTypeDescription() {
        if(fileTypeDescription != null) {
            return fileTypeDescription;
        }
        return "Fasta" +
                (alphabet == null ? " Autodetect" :
                        (alphabet == Alphabet.NUCLEOTIDE ?
                                " Nucleotide" :
                                " Protein"));
    }

    /**
     * Make a tentative determination whether we can import the given file or not. You should only do quick, non-intensive stuff at this step.
     *
     * @param file     the file to check
     * @param contents a short test string representing the content of the file
     * @return the status to give this file
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String contents) {
        // if this importer has been set up for a specific alphabet of sequences then there is no autodetection step.
        if(alphabet != null) {
            // Importers with a fixed alphabet never claim files during autodetection, so only the
            // null-alphabet instances compete with other formats.
            return AutoDetectStatus.REJECT_FILE;
        }

        contents = contents.trim();

        // if the file begins with '>' or ';' then that's a good indicator that it's FASTA format, but we can't be sure.
        char firstChar = contents.charAt(0);
        return (firstChar == '>' || firstChar == ';') ? AutoDetectStatus.MAYBE : AutoDetectStatus.REJECT_FILE;
    }

    /**
     * import the file and give the created document(s) to the importCallback.
     *
     * @param file                   the file/directory to import
     * @param documentImportCallback when the documents are created, you call importCallback.addDocument(AnnotatedPluginDocument document) with them here
     * @param progressListener       a progressListener so that the user knows something is going on
     * @throws java.io.IOException if there is a problem accessing the file
     */
    public void importDocuments(File file, final ImportCallback documentImportCallback, final ProgressListener progressListener) throws IOException, DocumentImportException {
        CompositeProgressListener composite = new CompositeProgressListener(progressListener,
                new double[] {0.95, 0.01, 0.04});
        composite.beginSubtask("Importing sequences");
        Utils.assertIsNotDispatchThread();
        // For a directory, the first child ending in ".txt" is imported; if there is none, the
        // directory itself is passed on to the parser.
        if(file.isDirectory()) {
            for(File child : file.listFiles()) {
                if(child.getName().endsWith(".txt")) {
                    file = child;
                    break;
                }
            }
        }
        final List<AnnotatedPluginDocument> createdDocuments = new ArrayList<AnnotatedPluginDocument>();
        // A null sequence type lets the parser decide per sequence between nucleotide and amino
        // acid.
        SequenceType sequenceType = alphabet == null ? null : (alphabet == Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID);
        jebl.evolution.io.FastaImporter importer = new jebl.evolution.io.FastaImporter(file, sequenceType);
        if(policy != null) {
            importer.setIllegalCharacterPolicy(policy);
        }
        final List<String> sequenceStrings = new ArrayList<String>();
        final List<String> sequenceNames = new ArrayList<String>();
        try {
            // commonLength is 0 before any sequence, the shared length while all lengths match,
            // and -1 once any two lengths differ; -1 is final.
            final Mutable commonLength = new Mutable(0);
            // outputAlignment becomes true at the first sequence that contains a gap and stays
            // true afterwards.
            final Mutable outputAlignment = new Mutable(false);
            final Date lastModified = new Date(file.lastModified());
            importer.importSequences(new ImmediateSequenceImporter.Callback() {
                public void add(Sequence sequence) {
                      PluginDocument pluginDocument;
                      String name = sequence.getTaxon().getName(),
                             description = (String) sequence.getAttribute("description");

                      // Get the length of the sequence in question, if this is an alignment the
                      // lengths of the sequences will all be the same or something has gone wrong
                      int length = sequence.getLength();
                      int existingLength = (Integer)commonLength.a();

                      // First sequence: remember its length
                      if(existingLength == 0) {
                          commonLength.a(length);
                      } else if(existingLength > 0 && existingLength != length) {
                          // Lengths differ, so the sequences are not all the same length
                          commonLength.a(-1);
                      }

                      // Strip gap characters from the sequence
                      String ungappedSequence;
                      if(sequence instanceof BasicSequence) {
                          byte[] bytes = ((BasicSequence) sequence).getSequenceCharacters();
                          int ungappedNumSequenceCharacters = 0;
                          for(int i = 0, bytesLength = bytes.length; i < bytesLength; i++) {
                              byte aByte = bytes[i];
                              // A first pass counts non-gap bytes so the builder is sized exactly
                              // for the second pass.
                              if((char) aByte != '-') ungappedNumSequenceCharacters++;
                          }

                          StringBuilder ungappedBStringBuilder = new StringBuilder(ungappedNumSequenceCharacters);
                          for(int i = 0, bytesLength = bytes.length; i < bytesLength; i++) {
                              char symbol = (char) bytes[i];
                              if(symbol != '-') ungappedBStringBuilder.append(symbol);
                          }
                          ungappedSequence = StringBuilderUtilities.a(ungappedBStringBuilder);
                          ungappedBStringBuilder = null;
                      } else {
                          ungappedSequence = sequence.getString().replace("-", "");
                      }

                      // The gapped length differs from the ungapped length only when '-'
                      // characters were removed.
                      if(!(Boolean) outputAlignment.a() && length != ungappedSequence.length()) {
                          // The sequence contained gaps
                          outputAlignment.a(true);
                      }

                      // In either case, remember the name and, if required, the sequence string
                      sequenceNames.add(name);
                      // Aligned strings are kept only from the first gapped sequence onward, so
                      // earlier sequences are missing here and are filled in after parsing.
                      if((Boolean) outputAlignment.a()) {
                          // We need to remember the actual aligned strings, rather than the un-gapped sequence strings.
                          sequenceStrings.add(sequence.getString());
                      }

                      // Create the document and add it to the callback
                      if(sequence.getSequenceType() == jebl.evolution.sequences.SequenceType.NUCLEOTIDE) {
                          // Each individual document stores the ungapped sequence; gaps survive
                          // only in the alignment strings.
                          pluginDocument = new DefaultNucleotideSequence(name, description, ungappedSequence, lastModified);
                      } else {
                          pluginDocument = new DefaultAminoAcidSequence(name, description, ungappedSequence, lastModified);
                      }
                      AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(pluginDocument);
                      // The document that the callback returns is the one kept, since later
                      // renaming and alignment building work on the stored instance.
                      annotatedPluginDocument = documentImportCallback.addDocument(annotatedPluginDocument);
                      createdDocuments.add(annotatedPluginDocument);
                }
            }, composite);
            // No alignment is built for fewer than two sequences, or when lengths differ and no
            // sequence had gaps.
            if(sequenceNames.size() < 2 || (((Integer)commonLength.a()).intValue() <= 0 && sequenceStrings.size() < 1)) {
                //done - probably just sequences.
            } else {
                composite.beginSubtask("Examining imported sequences");
                // The first `missing` documents are exactly those added before the first gapped
                // sequence, so inserting at index i keeps the strings in file order. Those strings
                // are ungapped, which is harmless because those sequences had no gaps.
                int missing = createdDocuments.size() - sequenceStrings.size();
                for(int i =0; i < missing; i++) {
                    composite.setProgress((double) i / missing);
                    sequenceStrings.add(i, ((SequenceDocument)createdDocuments.get(i).getDocument()).getSequenceString());
                }
                // Padding is offered only when gaps are present but the lengths do not all match.
                if((Boolean) outputAlignment.a() && ((Integer)commonLength.a()).intValue() <= 0) {
                    final int[] answer = new int[1];
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                answer[0] = JOptionPane.showConfirmDialog(null, "Some sequences contain gaps but not all sequences are of the same length. " +
                                        "Add trailing gaps to shorter sequences?", "Pad sequences", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    // If the dialog is interrupted or fails, answer stays 0, which equals
                    // YES_OPTION, so the sequences are padded.
                    if(answer[0] == JOptionPane.YES_OPTION) {
                        //find longest
                        int maxLength = 0;
                        for(String sequence : sequenceStrings) {
                            maxLength = Math.max(maxLength, sequence.length());
                        }
                        //append gaps
                        for(int i = 0; i < sequenceStrings.size(); i ++) {
                            String sequence = sequenceStrings.get(i);
                            if(sequence.length() < maxLength) {
                                StringBuilder newSequence = new StringBuilder(maxLength);
                                newSequence.append(sequence);
                                // Example: with a longest length of 10, a 7-character string gets
                                // 3 trailing '-' characters.
                                int toAppend = maxLength - sequence.length();
                                for(int j = 0; j < toAppend; j ++) {
                                    newSequence.append('-');
                                }
                                sequence = StringBuilderUtilities.a(newSequence);
                                newSequence = null;
                                sequenceStrings.set(i, sequence);
                            }
                        }
                        // After padding, every string has maxLength characters, so the data is
                        // treated as an alignment.
                        commonLength.a(maxLength);
                    }
                }
                final List<Integer> identicalSequences = new ArrayList<Integer>();
                List<Integer> identicalNames = new ArrayList<Integer>();
                for(int i = 0; i < sequenceNames.size(); i ++) {
                    String name = sequenceNames.get(i);
                    // For each name, earlier entries with the same name are scanned. An identical
                    // string in a valid alignment records j as a duplicate and stops the scan;
                    // otherwise j is only noted as a name clash.
                    for(int j = 0; j < i; j ++) {
                        if(name.equals(sequenceNames.get(j))) {
                            if(((Integer)commonLength.a()).intValue() > 0 && sequenceStrings.get(i).equals(sequenceStrings.get(j))) {
                                // The same earlier index can be added more than once, for example
                                // when three copies are identical.
                                identicalSequences.add(j);
                                identicalNames.add(j);
                                break;
                            } else {
                                if(!identicalNames.contains(j)) {
                                    identicalNames.add(j);
                                }
                            }
                        }
                    }
                }
                // Only a positive common length produces an alignment document; otherwise the
                // plain sequences that were already added are all the import yields.
                if(((Integer)commonLength.a()).intValue() > 0) { //its an alignment
                    AnnotatedPluginDocument[] pluginDocuments;
                    String[] sequenceStringsArray;
                    composite.beginSubtask("Building alignment document");
                    if(!identicalSequences.isEmpty() || !identicalNames.isEmpty()) {
                        final Mutable rename = new Mutable(true);
                        final Mutable discard = new Mutable(true);
                        Utils.invokeNowOrWait(new Runnable() {
                            public void run() {
                                String msg = "This alignment contains some sequences which are either " +
                                "identical or have identical names.";

                                GCheckBox duplicates = new GCheckBox("Rename sequences with identical names " +
                                        "(appends a number)", true, false);

                                GCheckBox identical = new GCheckBox("Discard duplicate sequences " +
                                        "from alignment", true, false);

                                JComponent[] options;
                                // The discard option is shown only when true duplicates exist;
                                // otherwise discard keeps its default of true, but
                                // identicalSequences is empty, so nothing is removed.
                                if(!identicalSequences.isEmpty()) {
                                    options = new JComponent[] {duplicates, identical};
                                } else {
                                    options = new JComponent[] {duplicates};
                                }

                                DialogOptions dialogOptions = new DialogOptions(null, Dialogs.a_2,
                                        "Duplicates Found", 1);
                                Dialogs.a(dialogOptions, msg, options);

                                rename.a(duplicates.isSelected());
                                discard.a(identical.isSelected());
                            }
                        });
                        if((Boolean) rename.a()) {
                            for(int index : identicalNames) {
                                String sequenceString = sequenceStrings.get(index);
                                String name = sequenceNames.get(index);
                                int count = 2;
                                int i;
                                // Every other entry that shares the name is renamed "name 2",
                                // "name 3", and so on, one per pass, until a full pass finds no
                                // clash; the entry at index keeps its original name.
                                do {
                                    for(i = 0; i < sequenceStrings.size(); i++) {
                                        if(i != index && name.equals(sequenceNames.get(i))) {
                                            String newName = name + ' ' + count;
                                            count ++;
                                            sequenceNames.set(i, newName);
                                            AnnotatedPluginDocument annotatedDoc = createdDocuments.get(i);
                                            annotatedDoc.setName(newName);
                                            // The new name is saved to the already-imported
                                            // document as well as to the alignment row.
                                            annotatedDoc.save();
                                            break;
                                        }
                                    }
                                }while(i != sequenceStrings.size());
                            }
                        }
                        // Sorting ascending lets each removal be shifted left by the count of
                        // earlier removals. Example: removing indexes 2 and 5 actually removes 2,
                        // then 4.
                        Collections.sort(identicalSequences);
                        if((Boolean) discard.a()) {
                            int removed = 0;
                            for(int index : identicalSequences) {
                                sequenceStrings.remove(index - removed);
                                sequenceNames.remove(index - removed);
                                createdDocuments.remove(index - removed);
                                removed++;
                            }
                        }
                    }
                    pluginDocuments = createdDocuments.toArray(new AnnotatedPluginDocument[0]);
                    sequenceStringsArray = sequenceStrings.toArray(new String[0]);
                    String alignmentName = FileUtils.a(file);
                    // Rows come from the current documents and strings, so renaming and discarding
                    // must finish before this point.
                    DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(null, pluginDocuments, sequenceStringsArray, null, null, alignmentName);
                    AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument);
                    documentImportCallback.addDocument(annotatedDocument);
                }
            }
            progressListener.setProgress(1.0);
        } catch (ImportException e) {
            throw new DocumentImportException(e.getMessage());
        }
    }
}
