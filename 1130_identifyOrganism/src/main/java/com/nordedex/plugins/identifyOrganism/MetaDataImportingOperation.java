/*
 * Imports per-sequence descriptions from a text file onto a copy of one selected sequence list.
 * performOperation first reads the whole file into a name-to-description map. It then walks the
 * list's sequences in order, copies each one with its description replaced by the mapped value,
 * and feeds the copies into an on-disk list builder. The built list is wrapped as a new document
 * named after the input plus '+' and handed to the callback. The options must be the
 * MetaDataImportOptions from getOptions, because performOperation casts to that type to read the
 * file path.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Reads sequence meta-data from a tab or space separated file and
 * creates and new sequence list with correct descriptions
 * <p/>
 * Experimental and undocumented but might be handy from time to time
 */
public class MetaDataImportingOperation extends DocumentOperation {
    /**
     * Used both as the action's description and as its help text.
     */
    public static final String description = "Takes a tab or space separate file and attaches the data to an existing selected sequence list";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Import Sequence Meta-data (dev only)", description)
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Import);
    }

    public String getHelp() {
        return description;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Enabled only when exactly one sequence list is selected, so performOperation can read
        // documents[0] without checking the array length.
        return new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(SequenceListDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The options don't depend on the selection; the same single file chooser is built every
        // time.
        return getGeneralOptions();
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new MetaDataImportOptions();
    }


    /**
     * Holds only the file chooser; performOperation reads fileOption directly, which works because
     * this class is nested in the operation.
     */
    public static class MetaDataImportOptions extends Options {
        private final FileSelectionOption fileOption;

        public MetaDataImportOptions() {
            super(MetaDataImportOptions.class);
            fileOption = addFileSelectionOption("file", "Meta-data file:", "");
        }
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        MetaDataImportOptions metaDataOptions = ((MetaDataImportOptions) options);

        File file = new File(metaDataOptions.fileOption.getValue());

        BufferedReader reader = null;
        // Maps sequence name to description; if a name appears on several lines the last one wins,
        // because put replaces the earlier value.
        Map<String, String> values = new HashMap<String, String>();
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            int lineNumber = 1;
            // Each line splits at its first tab, and at its first space only when it has no tab:
            // "seq 1\tgut sample" gives name "seq 1", while "seq1 gut sample" gives "seq1" and
            // "gut sample". A line with neither, including a blank line, aborts the import and
            // reports its 1-based line number.
            while ((line = reader.readLine()) != null) {
                int pos = line.indexOf('\t');
                if (pos < 0) pos = line.indexOf(' ');
                if (pos < 0) {
                    throw new DocumentOperationException("Can't find tab or space in line " + lineNumber);
                }
                String name = line.substring(0, pos);
                String description = line.substring(pos + 1);
                values.put(name, description);
                lineNumber++;
            }
        } catch (IOException e) {
            // I/O failures are rethrown as operation exceptions; the finally block still closes
            // the reader.
            throw new DocumentOperationException(e);
        } finally {
            GeneralUtilities.attemptClose(reader);
        }

        AnnotatedPluginDocument annotatedDocument = documents[0];
        SequenceListDocument sequenceListDocument = (SequenceListDocument) (annotatedDocument).getDocument();
        // Mixed lists are refused because the builder below takes a single alphabet.
        if (sequenceListDocument.getNucleotideSequences().size() > 0 && sequenceListDocument.getAminoAcidSequences().size() > 0) {
            throw new DocumentOperationException("Can't handle mixed nucleotide and protein lists");
        }
        // A list with no nucleotide sequences is treated as protein, so an empty list yields an
        // empty protein list.
        List<? extends SequenceDocument> sequences = sequenceListDocument.getNucleotideSequences().isEmpty() ? sequenceListDocument.getAminoAcidSequences() : sequenceListDocument.getNucleotideSequences();

        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, sequenceListDocument.getNucleotideSequences().isEmpty() ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE, false);

        int count = 0;

        // Progress is split into three subtasks weighted 8:1:1: copying sequences, building the
        // list, and adding the result; beginNextSubtask moves from one to the next.
        CompositeProgressListener compoundProgress = new CompositeProgressListener(progressListener, 8, 1, 1);

        for (SequenceDocument s : sequences) {
            // setProgress returns true once the user cancels, which stops the loop before more
            // copies are made.
            if (compoundProgress.setProgress(count++, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }

            String name = s.getName();
            String value = values.get(name);
            // Every sequence must have a line in the file, matched by exact name; extra lines in
            // the file are ignored.
            if (value == null) {
                throw new DocumentOperationException("Can't find value for '" + name + "'");
            }
            // The source sequence is left unchanged; only the editable copy gets the new
            // description.
            DefaultSequenceDocument editable = SequenceUtilities.createSequenceCopyEditable(s);
            editable.setDescription(value);
            builder.addSequence(editable, ProgressListener.EMPTY);
        }

        compoundProgress.beginNextSubtask();

        // The builder reports into the second subtask, and cancellation is checked once it
        // returns.
        DefaultSequenceListDocument list = builder.toSequenceListDocument(compoundProgress);

        if (compoundProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        compoundProgress.beginNextSubtask();

        AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(list);
        // For example, a list named "Samples" produces "Samples+".
        result.setName(annotatedDocument.getName() + '+');

        callback.addDocument(result, false, compoundProgress);
    }

}
