/*
 * Finds, imports and checks the reference sequences named in a SAM file, then hands them to a
 * SequenceListConsumer. It first looks beside the SAM file for one file named after it, or else
 * one file per reference name; failing both, the user picks a file. Each file goes through the
 * host's document importer with a SequenceDocumentImportCallback. That callback renames sequences
 * where needed, checks each named reference is long enough for its furthest read, and passes it
 * on. References still missing after all files are read cause a DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.common.privateapi.ImportUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Imports the reference sequence(s) the SAM File uses. Supports both a single reference file with multiple sequences
 * in it and multiple files, either organized into a directory or not.
 */
class ReferenceImporter {
    /**
     * Supplies the reference names with their per-reference stats, and says whether all references
     * go to the consumer as one list.
     */
    private SamLineProcessor settings;
    /**
     * SAM file name without its last extension, used to look for a reference file of the same
     * name.
     */
    private final String baseName;


    ReferenceImporter(SamLineProcessor settings, String fileName) {
        this.settings = settings;
        // Cuts at the last dot: "reads.sam" gives "reads", "a.b.sam" gives "a.b", and a name
        // without a dot is kept whole.
        baseName = fileName.substring(0, fileName.contains(".") ? fileName.lastIndexOf(".") : fileName.length());
    }

    /**
     * referenceFiles may be null, in which case files are found beside location or chosen by the
     * user.
     */
    void importReferences(File location, SequenceListConsumer listener, ProgressListener progress,
                          List<File> referenceFiles)
            throws DocumentImportException, IOException
    {
        // With no references there is nothing to import; returning here also keeps describeMissing
        // from reading the first name of an empty set.
        if (settings.getReferenceStats().isEmpty()) {
            return;
        }
        if (referenceFiles == null) {
            referenceFiles = findReferenceFiles(location);
        }
        // In single-reference mode all sequences are gathered first and the consumer is called
        // once with the whole list; otherwise it is called once per sequence as each file is read.
        if (settings.isSingleReferenceOnly()) {
            List<SequenceDocument> references = collectSequences(referenceFiles, progress);
            if (references.size() == 0) {
                throw new DocumentImportException("Reference sequences in SAM file and reference sequence file(s) " +
                        "do not match");
            }
            listener.accept(references);
        } else {
            importFrom(referenceFiles, listener, progress);
        }
    }

    /**
     * Runs importFrom with a consumer that only appends, so the result holds every sequence that
     * passed the checks, in file order.
     */
    private List<SequenceDocument> collectSequences(List<File> referenceFiles,
                                                    ProgressListener progress)
            throws DocumentImportException {
        final List<SequenceDocument> references = new ArrayList<SequenceDocument>();
        importFrom(referenceFiles, new SequenceListConsumer() {
            @Override
            public void accept(List<SequenceDocument> list) throws DocumentImportException {
                references.addAll(list);
            }
        }, progress);
        return references;
    }

    /**
     * Unchecked wrapper that lets errors leave callback methods whose signatures declare no
     * checked exceptions; importFrom turns it back into a DocumentImportException.
     */
    static final class InternalCallbackException extends RuntimeException {

        private InternalCallbackException(String message, Throwable cause) {
            super(message, cause);
        }

        private InternalCallbackException(String message) {
            super(message);
        }
    }

    private void importFrom(List<File> referenceFiles, SequenceListConsumer consumer, ProgressListener progress)
            throws DocumentImportException
    {
        // One progress subtask per reference file.
        CompositeProgressListener monitor =
                new CompositeProgressListener(progress, referenceFiles.size());
        // Starts with every reference name from the SAM file; names are removed as matching
        // sequences are passed on, so whatever remains at the end was never found.
        List<String> missing = new ArrayList<String>(settings.getReferenceStats().keySet());
        int i = 0;
        while (i < referenceFiles.size()) {
            File file = referenceFiles.get(i);
            try {
                // Sequences are renamed after their file only when there are several files.
                SequenceDocumentImportCallback callback = new SequenceDocumentImportCallback(
                        referenceFiles.size() > 1, file) {
                    @Override void onSequence(SequenceDocument sequence) {
                        missing.remove(sequence.getName());
                        try {
                            consumer.accept(Collections.singletonList(sequence));
                        } catch (DocumentImportException e) {
                            throw new InternalCallbackException(e.getMessage(), e);
                        } catch (IOException e) {
                            throw new InternalCallbackException(e.getMessage(), e);
                        }
                    }
                };
                // With three files the second is labelled "Importing reference sequence 2 of 3";
                // with one file the label is "Importing reference sequence" for one reference and
                // "Importing reference sequences" for more.
                monitor.beginSubtask("Importing reference sequence" + (referenceFiles.size() > 1
                        ? " " + (i + 1) + " of " + referenceFiles.size()
                        : (settings.getReferenceStats().size() == 1 ? "" : "s")));
                ImportUtilities.importDocuments(file, callback, ImportUtilities.ActionWhenInvalid.RemoveInvalidBases,
                        monitor
                );
                // Advances only once the file imported without error; any failure leaves the loop
                // through the throws below.
                i++;
            } catch (InternalCallbackException e) {
                throw new DocumentImportException(e.getMessage(), e);
            } catch (IOException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }
        // Checked only after all files, so one file may supply several references and references
        // may be spread across files.
        reportMissing(missing);
    }

    /**
     * Raises nothing when every reference was found; otherwise the message names one missing
     * reference, lists two to four, or gives only the count for five or more.
     */
    private void reportMissing(List<String> missing) throws DocumentImportException {
        if (missing.isEmpty()) {
            return;
        }
        if (missing.size() == 1) {
            throw new DocumentImportException("Reference sequence " + missing.get(0) + " not found in files");
        } else if (missing.size() < 5) {
            throw new DocumentImportException("Reference sequences " + StringUtilities.humanJoin(missing) +
                    " not found in files");
        } else {
            throw new DocumentImportException("" + missing.size() + " reference sequences not found in files");
        }
    }

    /**
     * Looks for files beside the SAM file first; only if that fails is the user asked, and when
     * running from a script it throws instead.
     */
    private List<File> findReferenceFiles(File location) throws DocumentImportException {
        List<File> result = findFilesPerSequence(location);
        if (result != null) {
            return result;
        }
        if (CommonUtilities.isRunningFromScript()) {
            throw new DocumentImportException("Reference sequences in SAM file and reference sequence file(s) " +
                    "do not match");
        }
        return Collections.singletonList(promptForFile(location, describeMissing(settings.getReferenceStats().keySet())));
    }

    /**
     * Three names give "Select file(s) containing 3 reference sequences"; one name gives the
     * single-file prompt naming that reference.
     */
    private static String describeMissing(Set<String> missing) {
        return missing.size() > 1 ? "Select file(s) containing " + missing.size() + " reference sequences" :
                "Select file containing reference sequence " + missing.iterator().next();
    }

    /**
     * Returns the one file named after the SAM file if present, otherwise one file per reference
     * name, or null as soon as any reference has no file.
     */
    private List<File> findFilesPerSequence(File location) {
        File single = findSingleFile(location);
        if (single != null) {
            return Collections.singletonList(single);
        }
        List<File> result = new ArrayList<File>();
        for (String key : settings.getReferenceStats().keySet()) {
            // A null reference name is skipped and needs no file.
            if (key == null) {
                continue;
            }
            File found = findFileFor(location, key);
            if (found == null) {
                return null;
            }
            result.add(found);
        }
        return result;
    }
    private File findSingleFile(File location) {
        // For base name "reads" this tries "reads", "reads.fa", "reads.fasta", "reads.fas" and
        // "reads.fna" in that order, returning the first that exists.
        for (String suffix : Arrays.asList("", ".fa", ".fasta", ".fas", ".fna")) {
            File file = new File(location, baseName + suffix);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Receives each document the host importer reads from referenceFile and passes each accepted
     * sequence to onSequence.
     */
    abstract class SequenceDocumentImportCallback extends DocumentFileImporter.ImportCallback {
        /**
         * Set when there are several reference files, so each sequence takes its file's name.
         */
        private boolean useFileName;
        private File referenceFile;

        SequenceDocumentImportCallback(boolean useFileName, File referenceFile) {
            this.useFileName = useFileName;
            this.referenceFile = referenceFile;
        }

        /**
         * Called for each sequence whose name is a SAM reference and whose length passed the
         * check; importFrom's version also removes the name from its missing list and forwards the
         * sequence.
         */
        abstract void onSequence(SequenceDocument sequence);

        @Override
        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            // With several files the sequence is named after its file without the last extension,
            // so "chr2.fa" gives "chr2".
            if (useFileName) {
                SequenceDocument seq = (SequenceDocument) document;
                if (!(document instanceof NucleotideSequenceDocument)) {
                    throw new InternalCallbackException("This callback can only be used with importers that import " +
                            "NucleotideSequenceDocuments");
                }
                String referenceName = referenceFile.getName();
                if (referenceName.contains(".")) {
                    referenceName = referenceName.substring(0, referenceName.lastIndexOf("."));
                }
                if (!seq.getName().equals(referenceName)) {
                    if (!(seq instanceof Renamable)) {
                        // A sequence that cannot be renamed is first copied into an editable one.
                        seq = SequenceCreation.createEditableSequence(seq);
                    }
                    ((Renamable) seq).setName(referenceName);
                }
            } else if (settings.getReferenceStats().size() == 1) {
                // With one file and exactly one SAM reference, the sequence takes that reference's
                // name whatever it was called.
                if (!(document instanceof NucleotideSequenceDocument)) {
                    throw new InternalCallbackException("This callback can only be used with importers that import " +
                            "NucleotideSequenceDocuments");
                }
                SequenceDocument seq = (SequenceDocument) document;
                String referenceName = settings.getReferenceStats().keySet().iterator().next();
                if (!seq.getName().equals(referenceName)) {
                    if (!(seq instanceof Renamable)) {
                        seq = SequenceCreation.createEditableSequence(seq);
                    }
                    ((Renamable) seq).setName(referenceName);
                    assert referenceName.equals(seq.getName());
                }
            }
            Set<String> missing = settings.getReferenceStats().keySet();
            // A single sequence is checked directly and a sequence list member by member; any
            // other document type is rejected.
            if (DocumentType.isSequence(document)) {
                checkSequence(missing, (SequenceDocument) document);
            } else if (DocumentType.isSequenceList(document)) {
                SequenceListDocument sequenceList = (SequenceListDocument) document;
                for (NucleotideSequenceDocument sequence : sequenceList.getNucleotideSequences()) {
                    checkSequence(missing, sequence);
                }
            } else {
                throw new InternalCallbackException("This callback can only be used with importers that import " +
                        "NucleotideSequenceDocuments");
            }
            // Sequences leave through onSequence; nothing is returned to the host importer.
            return null;
        }

        /**
         * Names that are not SAM references are ignored. A reference is passed on only when its
         * stats hold a maximum read position, and it must be at least that long. A 900-base
         * reference fails when maxPosition is 1000, and the error names the read that reaches
         * there.
         */
        private void checkSequence(Set<String> missing, SequenceDocument sequence) {
            if (missing.contains(sequence.getName())) {
                SamLineProcessor.ReferenceStats stats = settings.getReferenceStats().get(sequence.getName());
                Integer requiredLength = stats.maxPosition;
                if (requiredLength != null) {
                    if (sequence.getSequenceLength() < requiredLength) {
                        throw new InternalCallbackException("Sequence " + sequence.getName() +
                                " contains only " + sequence.getSequenceLength() + " bases." +
                                " It needs at least " + requiredLength + " to accomodate read " +
                                stats.maxPositionName + ".");
                    }
                    onSequence(sequence);
                }
            }
        }

        /**
         * Unwraps the annotated document and handles it as above.
         */
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            return addDocument(document.getDocumentOrThrow(IllegalArgumentException.class));
        }
    }

    /**
     * Same suffix search as findSingleFile, but on the reference name; a null name finds nothing.
     */
    private static File findFileFor(File location, String referenceName) {
        if (referenceName == null) {
            return null;
        }
        for (String suffix : new String[]{"", ".fa", ".fasta", ".fas", ".fna"}) {
            File file = new File(location, referenceName + suffix);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Opens a file chooser at location; cancelling throws Canceled, and only the first chosen file
     * is used.
     */
    private static File promptForFile(File location, String title) throws DocumentImportException {
        FileUtils.UserSelectedFiles files = FileUtils.promptForLoadFile(
                Collections.emptyList(), -1,
                false, true, FileUtils.FileSelectionType.FILES_ONLY, title, "Import", location.toString());
        if (files == null) {
            throw new DocumentImportException.Canceled();
        }
        return files.getFiles()[0];
    }

    /**
     * Receives imported reference sequences, one at a time or as a single list, depending on
     * importReferences' mode.
     */
    interface SequenceListConsumer {
        void accept(List<SequenceDocument> list) throws DocumentImportException, IOException;
    }
}
