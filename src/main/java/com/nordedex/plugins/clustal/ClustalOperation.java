package com.nordedex.plugins.clustal;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.importers.ClustalDocumentImporter;

import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.ResultListener;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Wraps ClustalW as a Geneious alignment operation. It writes the input as FASTA, runs the
 * executable, parses the .aln output, and puts the original residues back before building the
 * alignment document.
 */
public final class ClustalOperation extends DocumentOperation {

    /**
     * Indexed by ClustalW exit code; index 0 means success.
     */
    public static final String[] errorMessages = {
            "success",
            "bad command line option",
            "cannot open sequence file",
            "wrong format in sequence file",
            "sequence file contains only one sequence",
    };

    public static File createTempFileOrThrow(String extension, String description) throws IOException {
        try {
            return File.createTempFile("clustal", extension);
        }
        catch (IOException e) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new IOException("Error creating " + description + ": " + e.getMessage());
        }
    }



    /* Returns the fasta input file for ClustalW */
    public static File writeFastaInput(List sequences, ProgressListener progressLeft) throws IOException   {
        File tempFile = createTempFileOrThrow(".fasta", "clustalw input file");
        String path = tempFile.getPath();
        Logs.info("Writing ClustalW input to " + path);
        List<Sequence> jeblSequences = new LinkedList<Sequence>();
        int i = 0;

        for(Object o : sequences) {
            SequenceDocument d = (SequenceDocument)o;
            SequenceType sequenceType = SequenceUtilities.getSequenceType(d);
            Taxon taxon = Taxon.getTaxon(d.getName());
            taxon.setAttribute("description", d.getDescription());
            // Existing gaps are stripped so ClustalW aligns only residues. restoreGaps strips them
            // the same way, so both sides count residues identically.
            String sequenceString = d.getSequenceString().replaceAll("-", "");
            // Replace ? with N (nucleotides) or X (proteins), U with T and * with X before passing to ClustalW
            if(sequenceType == SequenceType.NUCLEOTIDE) {
                // Lowercase u also becomes uppercase T. restoreGaps compares in upper case and
                // accepts exactly these substitutions (U, ? or * replaced by T, N or X).
                sequenceString = sequenceString.replaceAll("\\?", "N").replaceAll("U", "T").replaceAll("u", "T");
            }
            else {
                sequenceString = sequenceString.replaceAll("\\?", "X").replaceAll("\\*", "X");
            }
            Sequence jeblSequence = new BasicSequence(sequenceType, taxon, sequenceString);
            jeblSequence.setAttribute("description", d.getDescription());
            // Each sequence is exported under its list index as its name, so the names ClustalW
            // writes back can be parsed as indices into the same list. Without this the output
            // rows could not be matched to their source documents.
            jeblSequences.add(new ClustalOperation$SequenceWithOverridenTaxon(jeblSequence, Taxon.getTaxon(Integer.toString(i))));
            i++;
            // Fills the first half of this stage. With 10 sequences, progress reaches 0.5 after
            // the last one.
            progressLeft.setProgress(((double)i)/(2*sequences.size()));
        }

        try {
            FileWriter f = new FileWriter(tempFile);
            FastaExporter fastaExporter = new FastaExporter(f);
            fastaExporter.exportSequences(jeblSequences);
            f.flush();
        }
        catch (IOException e) {
            throw new IOException("Error writing to " + path + ": " + e.getMessage());
        }
        return tempFile;
    }

    /**
     * Runs clustal with the specifed options
     *
     * @pre Options are filled in, sequences have been written to the input file
     *
     * @return True on success and false on a non-zero exit code that is not treated as fatal
     *
     * @exception ExecutionFailedException
     *            On fatal errors.
     */
    public static boolean runClustalW(int type, ClustalOptions inOptions, Vector clustalwOptions, boolean showTerminal, final CompositeProgressListener progressLeft) throws ExecutionFailedException  {

        // Slot 0 holds the executable and the remaining slots hold the options in order. For
        // example, 5 options give 6 arguments.
        String[] args = new String[clustalwOptions.size() + 1];
        int i = 0;

        String totalOptionsString = inOptions.getExecutablePath();
        args[0] = totalOptionsString;

        // This string is only used for logging and error messages, not for the process arguments.
        totalOptionsString = totalOptionsString + " " + ClustalOption.join(clustalwOptions);
        for(Object option : clustalwOptions) {
            i++;
            args[i] = option.toString();
        }
        Execution execution = new Execution(args, progressLeft, new ClustalWOutputListener(progressLeft, type), null, showTerminal);
        Logs.info("Executing " + totalOptionsString);
        
        try {
            final int exitCode = execution.execute();
            // An exit code of -2 from execute() is reported as a failure to invoke the program
            // rather than as a program error.
            if(exitCode == -2) {
                throw new ExecutionFailedException(ClustalW.programName, ExecutionFailedException.ErrorType.ErrorInvokingProgram, totalOptionsString, "");
            }
            else {
                String message = "exit code " + exitCode;
                // Only codes inside the table get a description; negative or larger codes are
                // reported by number only.
                if (exitCode >= 0 && exitCode < errorMessages.length)
                  message += " (" + errorMessages[exitCode] + ")";

                Logs.info("Finished executing clustalw; " + message);
                if(exitCode == 0)   {
                    return true;
                }
                else    {
                    // A non-zero exit after the user cancels returns false instead of raising an
                    // error dialog.
                    if(!progressLeft.isCanceled()) {
                        throw new ExecutionFailedException(ClustalW.programName, ExecutionFailedException.ErrorType.ProgramReturnedAnError, totalOptionsString, message);
                    }
                    else    {
                        return false;
                    }
                }
            }
        }
        catch (IOException e) {
            throw new ExecutionFailedException(ClustalW.programName, ExecutionFailedException.ErrorType.ErrorInvokingProgram, totalOptionsString, e.getMessage());
        }
        catch (InterruptedException e) {
            throw new ExecutionFailedException(ClustalW.programName, ExecutionFailedException.ErrorType.ErrorWhileProgramWasRunning, totalOptionsString, e.getMessage());
        }
    }


    /** Reads a traditional Clustal alignment from a file */
    public static List readAlignment(File file, ProgressListener progressLeft) throws DocumentOperationException {
        String filename = file.getPath();
        FileReader fileReader;
        try {
            fileReader = new FileReader(file);
        }
        catch (FileNotFoundException e) {
            throw new DocumentOperationException("Can't open " + filename + " for reading; " + e.getMessage());
        }
        String s;

        try {
            s = Utils.readerToString(fileReader);
            // Reading the file counts as 0.3 of this stage; parsing fills the rest.
            progressLeft.setProgress(0.3);
            return ClustalDocumentImporter.getAlignmentSequences(s);
        }
        catch (DocumentImportException e)  {
            throw new DocumentOperationException("Error importing " + filename + ": " + e.getMessage());
        }
        catch(IOException e){
            throw new DocumentOperationException("Error importing " + filename + ": " + e.getMessage());
        }
    }



    private DefaultAlignmentDocument runAlignment(final ClustalOptions inOptions, final PluginDocument[] referencedDocuments, Collection clustalwParameters, StandardAlignmentOptions scoreOptions, CompositeProgressListener progressLeft, final List sequences, boolean preserveReferences, String newAlignmentName)
            throws DocumentOperationException {

        int alignmentSize = sequences.size();
        
        // Requires at least one sequence; the first one decides between DNA and PROTEIN for the
        // TYPE option.
        boolean nucleotide = SequenceUtilities.getAlphabet((SequenceDocument)sequences.get(0)).equals(SequenceDocument.Alphabet.NUCLEOTIDE);
        File tmpFile = null;
        File outputTmpFile = null;
        DefaultAlignmentDocument newAlignment = null;
        try {
            progressLeft.setMessage("generating clustalw input");

            try {
                tmpFile = writeFastaInput(sequences, progressLeft);
                outputTmpFile = createTempFileOrThrow(".aln", "clustalw output file");
            }
            catch (IOException e) {
                throw new DocumentOperationException(e.getMessage());
            }
        
            Vector options = new Vector(Arrays.asList(new ClustalOption[] {
                new ClustalOption("ALIGN"),
                new ClustalOption("INFILE", tmpFile.getPath()),
                new ClustalOption("OUTFILE", outputTmpFile.getPath()),
                new ClustalOption("TYPE", (nucleotide ? ClustalOption$ParamValuesType.DNA : ClustalOption$ParamValuesType.PROTEIN).toString())
            }));

            options.addAll(clustalwParameters);

            progressLeft.beginNextSubtask("executing clustalw");

            final Mutable wantRetry = new Mutable(false);
            int maxLength = 0;
            for(SequenceDocument sequence : (List<SequenceDocument>)sequences) {
                int length = sequence.getSequenceString().length();
                if(length > maxLength) {
                    maxLength = length;
                }
            }
            do  {
                wantRetry.setValue(false);
                // Counts gap characters too, since alignment input still contains them at this
                // point.
                boolean showTerminal = maxLength > 1000;
                try {
                    // This runs again only when the install dialog supplies a new executable.
                    // runClustalW reads the path from inOptions on each call, so the new path
                    // takes effect. A false return (cancelled) leaves newAlignment null.
                    if(runClustalW(alignmentSize, inOptions, options, showTerminal, progressLeft)) {
                        progressLeft.beginNextSubtask("reading clustalw output");
    
                        List alignedSequences = ClustalOperation.readAlignment(outputTmpFile, progressLeft);
    
                        PluginDocument[] documents = preserveReferences ? new PluginDocument[alignmentSize] : null;
                        final SequenceDocument[] originalDocuments = new SequenceDocument[alignmentSize];
                        int i = 0;
    
                        String[] alignmentStrings = new String[alignmentSize];
                        for(Object s : alignedSequences)   {
                            Sequence sequence = (Sequence) s;
                            alignmentStrings[i] = sequence.getString();
                            // Output rows can come back in a different order from the input. The
                            // index in the taxon name puts each row beside its own source
                            // document, so alignmentStrings[i] and originalDocuments[i] always
                            // belong together.
                            int documentIndex = Integer.parseInt(sequence.getTaxon().getName());
                            originalDocuments[i] = (SequenceDocument)sequences.get(documentIndex);
                            if(preserveReferences) {
                                documents[i] = referencedDocuments[documentIndex];
                            }
                            i++;
                        }
                        // Fewer rows than inputs is an error. It must be checked before
                        // restoreGaps, which reads every slot of both arrays.
                        if(i < alignmentSize)   {
                            String message = null;
                            if(i > 0)    {
                                message = "only returned " + i;
                            }
                            else    {
                               message  = "did not return any";
                            }
                            throw new DocumentOperationException("The alignment has " + alignmentSize + " sequences, but Clustal " + message);
                        }
                        progressLeft.setComplete();
                        restoreGaps(alignmentStrings, originalDocuments);
                        Double score = null;
                        // A score is only computed for pairs. scoreOptions is null for protein
                        // input or for an unrecognised nucleotide matrix.
                        if(alignmentSize == 2 && scoreOptions != null) {
                            score = DefaultAlignmentDocument.calculateScore(scoreOptions.scores, alignmentStrings, scoreOptions.gapOpenCost, scoreOptions.gapExtendCost, scoreOptions.freeEndGaps, false);
                        }
                        newAlignment = new DefaultAlignmentDocument(
                                originalDocuments,
                                null,
                                alignmentStrings,
                                ClustalOption.join(clustalwParameters),
                                score,
                                newAlignmentName
                        );
                    }
                }
                catch(ExecutionFailedException e) {
                    progressLeft.clearAllProgress();
                    ExecutionFailedDialog dialog = new ExecutionFailedDialog() ;
                    // Picking an executable saves it to preferences and sets wantRetry, which
                    // repeats the loop with the same temporary files.
                    dialog.showErrorDialogAndWait(e, ClustalW.createInstallActions(inOptions.getExecutablePath(),  new ResultListener<File>() {
                        @Override
                        public boolean resultAccepted(File result) {
                            inOptions.setExecutablePath(result.getPath());
                            inOptions.savePreferences();
                            wantRetry.setValue(true);
                            return true;
                        }
                    }));
                }
            }
            while((Boolean)(wantRetry.getValue()));
        }
        finally {
            // delete temporary input and output files
            if (tmpFile != null) {
                tmpFile.delete();
            }
            if (outputTmpFile != null) {
                outputTmpFile.delete();
            }
        }
        return newAlignment;
    }

    private void restoreGaps(String[] alignmentStrings, SequenceDocument[] originalSequences) {
        for(int i = 0; i < alignmentStrings.length; i++) {
            StringBuilder alignmentBuilder = new StringBuilder();

            // Compare case-insensitively and put the original (uppercased) characters back in place of ClustalW's replacements
            String alignedSequenceString = alignmentStrings[i].toUpperCase();
            String originalSequenceString = originalSequences[i].getSequenceString();
            originalSequenceString = originalSequenceString.toUpperCase().replaceAll("-", "");

            int originalSequenceIndex = 0;

            for(int count = 0; count < alignedSequenceString.length(); count++) {
                char ch = alignedSequenceString.charAt(count);
                if(ch == '-') {
                    alignmentBuilder.append("-");
                }
                else {
                    // Every non-gap column uses up one original residue, and the original
                    // character is written back. For example, "ac-u?" is sent as "acTN". If
                    // ClustalW returns "AC-TN", the row is rebuilt as "AC-U?".
                    char origCh = originalSequenceString.charAt(originalSequenceIndex);
                    originalSequenceIndex++;
                    // A character mismatch only logs a warning, and fails only when assertions are
                    // enabled. A residue count mismatch, checked after the loop, always throws.
                    if(ch != origCh && !((origCh == 'U' || origCh == '?' || origCh == '*') && (ch == 'T' || ch == 'N' || ch == 'X'))) {
                        Logs.warning("Incorrect replacement of characters:\noriginal: " + originalSequenceString + "\n" + "new: " + alignedSequenceString);
                        assert false;
                    }
                    alignmentBuilder.append(origCh);
                }
            }
            if(originalSequenceIndex != originalSequenceString.length()) {
                throw new RuntimeException("Alignment sequence length doesnt match original sequence length");
            }
            alignmentStrings[i]= alignmentBuilder.toString();
        }
    }
    
    public DefaultAlignmentDocument align(final ClustalOptions options, PluginDocument[] referencedDocuments, Collection clustalwParameters, StandardAlignmentOptions scoreOptions, ProgressListener progressListener) throws DocumentOperationException{
        // A single selected document is an alignment to realign; anything else is a set of
        // sequences.
        boolean alignAlignments = referencedDocuments.length == 1;

        // The weights cover input generation, execution and output reading, so execution gets 4/6
        // of the bar.
        CompositeProgressListener progressLeft = new CompositeProgressListener(progressListener, new double[] {1, 4, 1});

        boolean preserveReferences = false;
        List<SequenceDocument> sequences;
        String newAlignmentName = null;
        if(alignAlignments) {
            SequenceAlignmentDocument inputAlignment = (SequenceAlignmentDocument) referencedDocuments[0];
            newAlignmentName = referencedDocuments[0].getName() + " (realigned)";
            sequences = inputAlignment.getSequences();
            List la = inputAlignment.getReferencedDocuments();
            // When the alignment has no referenced documents, the new alignment keeps none either.
            preserveReferences = (la != null);
            if(preserveReferences) {
                 referencedDocuments = (PluginDocument[])la.toArray(new PluginDocument[0]);
            }
            else    {
                referencedDocuments = null;
            }
        }
        else
        {
            sequences = new LinkedList<SequenceDocument>();
            for(PluginDocument document : referencedDocuments) {
                sequences.add((SequenceDocument)document);
            }
            preserveReferences = true;
        }

        if(clustalwParameters == null)  {
            throw new DocumentOperationException("Illegal options configured");
        }

        return runAlignment(options, referencedDocuments, clustalwParameters, scoreOptions, progressLeft, sequences, preserveReferences, newAlignmentName);
    }

    public Icons icons = GuiUtils.getIcons("alignment");

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("ClustalW", "ClustalW alignment", icons, GeneiousActionOptions.Category.Alignment, GeneiousActionOptions.MainMenu.Tools, true, true, null, true);
    }

    public String getHelp() {
        return "Generates an alignment using ClustalW";
    }


    public DocumentSelectionSignature[] getSelectionSignatures()  {
        DocumentSelectionSignature[] signatures = new DocumentSelectionSignature[3];
          // Two or more sequences of one alphabet, or exactly one alignment.
          signatures[0] = new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE);
          signatures[1] = new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 2, Integer.MAX_VALUE);
          signatures[2] = new DocumentSelectionSignature(SequenceAlignmentDocument.class,1, 1);
        return signatures;
    }

    public Options getOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        int alignmentSize = 0;
        SequenceDocument.Alphabet alphabet;
        if(documents.length == 1)   {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)documents[0].getDocument();
            List<SequenceDocument>  sequences  = alignment.getSequences();
            alignmentSize = sequences.size();
            // The alphabet is taken from the first sequence only.
            alphabet = SequenceUtilities.getAlphabet(sequences.get(0));
        }
        else    {
               alignmentSize = documents.length;
               alphabet = SequenceUtilities.getAlphabet((SequenceDocument)(documents[0].getDocument()));
        }
        return new ClustalOptions(alphabet, alignmentSize);
    }

    public List performOperation(AnnotatedPluginDocument[] originalAnnotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException   {
        AnnotatedPluginDocument[] annotatedDocuments = originalAnnotatedDocuments;
        
        Map<SequenceDocument, AnnotatedPluginDocument> referencedDocumentsMap = new HashMap<SequenceDocument, AnnotatedPluginDocument>();

        if(annotatedDocuments.length == 1)   {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();

            // Alignment input works on the alignment's referenced documents. Null entries are
            // filled below from the alignment's own sequence at the same index.
            annotatedDocuments = (AnnotatedPluginDocument[])alignment.getReferencedDocuments().toArray(new AnnotatedPluginDocument[0]);
        }

        for(AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            if(annotatedDocument != null) {
                referencedDocumentsMap.put((SequenceDocument)annotatedDocument.getDocument(),annotatedDocument);
            }
        }

        ClustalOptions localOptions = (ClustalOptions)options;
        
        // The set removes duplicate options by their rendered text, because ClustalOption's equals
        // and hashCode compare toString().
        Set<ClustalOption> clustalOptions = new HashSet<ClustalOption>();
        clustalOptions.addAll(localOptions.getClustalOptions());

        Map optionsMap = ClustalOption.toMap(clustalOptions);
        String matrix = localOptions.getMatrix();
        StandardAlignmentOptions scoreOptions;
        if(localOptions.getAlphabet() == SequenceDocument.Alphabet.PROTEIN) {
             scoreOptions = null; 
        }
        else {
            try {
                // valueOf throws IllegalArgumentException for any name outside the enum, such as a
                // protein matrix. In that case no score is computed.
                ClustalOption$ParamValuesNucleotideWeightMatrix nucleotideScores = ClustalOption$ParamValuesNucleotideWeightMatrix.valueOf(matrix);
                double gapOpenCost = localOptions.getGapOpenCost();
                double gapExtendCost= localOptions.getGapExtendCost();
                // Free end gaps depend only on whether ENDGAPS is present; flags map to null
                // values.
                boolean freeEndGaps = optionsMap.containsKey("ENDGAPS");
                scoreOptions = new StandardAlignmentOptions(nucleotideScores.scores, gapOpenCost, gapExtendCost,freeEndGaps);
            }
            catch(NumberFormatException e) {   
                scoreOptions = null;
            }
            catch(IllegalArgumentException e) {
                scoreOptions = null;
            }
        }
        SequenceDocument[] sequenceDocuments = new SequenceDocument[annotatedDocuments.length];
        for(int i = 0; i < sequenceDocuments.length; i++) {
            if(annotatedDocuments[i] == null) {
                SequenceAlignmentDocument sa = (SequenceAlignmentDocument)originalAnnotatedDocuments[0].getDocument();
                sequenceDocuments[i] = sa.getSequence(i);
            }   else
            {
                sequenceDocuments[i] = (SequenceDocument)annotatedDocuments[i].getDocument();
            }
        }

        // Keyed by residue string, so identical sequences collapse to one entry and the last one
        // wins.
        Map<String, SequenceDocument> sequenceDocumentMap = new HashMap<String, SequenceDocument>();
        for(SequenceDocument doc : sequenceDocuments)    {
            sequenceDocumentMap.put(doc.getSequenceString(), doc);
        }
        DefaultAlignmentDocument alignmentDocument = align(localOptions, sequenceDocuments, clustalOptions, scoreOptions, progressListener);

        if(alignmentDocument == null)   {
            // A cancelled run produces no documents.
            return null;
        }

        for(int i = 0; i < alignmentDocument.getSequences().size(); i++)   {
            String sequenceString = alignmentDocument.getSequence(i).getSequenceString();
            
            // Output rows follow ClustalW's order, so references are matched back by gap-free
            // string. Rows with no match keep no reference.
            SequenceDocument sequence = sequenceDocumentMap.get(sequenceString.replace("-", ""));
            AnnotatedPluginDocument referencedDocument = referencedDocumentsMap.get(sequence);
            if(referencedDocument != null) {
                alignmentDocument.setReferencedDocument(i, referencedDocument);
            }
        }

        return DocumentUtilities.createAnnotatedPluginDocuments(alignmentDocument);
    }

}
