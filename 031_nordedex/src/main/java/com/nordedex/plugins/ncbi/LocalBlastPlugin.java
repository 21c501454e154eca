/*
 * Supplies one Tools-menu operation that writes the selected sequences to a FASTA file in the user
 * data directory and then has the Custom BLAST service's panel build a database from that file.
 * getOptions will not run until the LOCAL_LOCATION preference is set. performOperation requires
 * every sequence to match the first one's type, nucleotide or protein. Writing the file and
 * building the database share one composite progress listener, so both stages report on one bar.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.components.Dialogs;
import com.nordedex.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.prefs.Preferences;

import jebl.evolution.io.FastaExporter;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class LocalBlastPlugin {
    public static DocumentOperation[] createOperations() {
        return new DocumentOperation[] {
                new DocumentOperation() {

                    public String getHelp() {
                        return null;
                    }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[] {
                        new DocumentSelectionSignature(SequenceDocument.class, 1, Integer.MAX_VALUE)
                };

            }

            public GeneiousActionOptions getActionOptions() {
                return new GeneiousActionOptions("Create BLAST database", "Creates a Custom BLAST database from the selected sequences", GuiUtils.getIcons("database32.png"),
                        GeneiousActionOptions.Category.None, GeneiousActionOptions.MenuLocation.Tools, true, false, null, true);
            }


            // The preference node is keyed on LocalBlast's package, and an empty or absent
            // LOCAL_LOCATION stops the operation before the name options are shown.
            public Options getOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
                Preferences prefs = Preferences.userNodeForPackage(LocalBlast.class);
                if(prefs.get("LOCAL_LOCATION", "").equals("")){
                    throw new DocumentOperationException("You must set up your Custom BLAST database location before you can create databases.");
                }
                return new NameOptions();
            }

            // Returns an empty list whenever it does not throw, because the result is a database,
            // not new documents. The first document sets the expected type, so a nucleotide and a
            // protein selected in either order fail at index 1.
            public List performOperation(AnnotatedPluginDocument[] documents, ProgressListener progress, Options options) throws DocumentOperationException {
                // first check all are of the same type
                final boolean isNucleotide = documents[0].getDocument() instanceof NucleotideSequenceDocument;

                for(int i = 1; i < documents.length; i++){
                    if((documents[i].getDocument() instanceof NucleotideSequenceDocument) != isNucleotide){
                        throw new DocumentOperationException("All sequences must be of the same type (Nucleotide or Protein)");
                    }
                }
                try {

                    String name = ((NameOptions)options).getText();

                    // A blank or whitespace-only name becomes five random lowercase letters,
                    // giving a file such as 'qkxtr.fasta'.
                    if(name.trim().equals("")) name = randomLowercase(5);

                    final File outputFile = Utils.getFileInUserDataDirectory(name + ".fasta");
                    PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
                    FastaExporter exporter = new FastaExporter(pw);
                    int count = 0;
                    ProgressFrame progressFrame = new ProgressFrame("Creating Database", "Loading Sequences", 500, false);
                    // The weights 0.3 and 0.7 give writing the FASTA file the first 30% of the bar
                    // and building the database the other 70%, which starts at beginNextSubtask
                    // below.
                    final CompositeProgressListener subTaskProgress = new CompositeProgressListener(progressFrame, new double[] {0.3, 0.7});
                    for(AnnotatedPluginDocument annotatedDocument : documents){
                        SequenceDocument seqDoc = (SequenceDocument)annotatedDocument.getDocument();
                        if(subTaskProgress.isCanceled()) break;
                        // count rises only for documents actually written, and
                        // NucleotideSummaryGenbankDocument instances are skipped entirely. With 4
                        // documents and 2 written so far, this reads 0.5 of the first stage.
                        subTaskProgress.setProgress((double)count/documents.length);
                        if(!(seqDoc instanceof NucleotideSummaryGenbankDocument)){
                            String seq = seqDoc.getSequenceString();

                            // Spaces in the name become underscores so the identifier is one
                            // token. For example, name 'my seq' with description 'gene' gives the
                            // header '>my_seq gene'.
                            pw.println(">" + seqDoc.getName().replace(' ', '_') + (seqDoc.getDescription() != null ? " " + seqDoc.getDescription() : ""));
                            // write the sequence in lines of at most 1000 residues
                            int size = seq.length();
                            // A 2500-residue sequence is written as lines of 1000, 1000 and 500.
                            // Cancelling stops partway through the current sequence.
                            for(int i = 0; i < size && !subTaskProgress.isCanceled(); i+= 1000){
                                pw.println(seq.substring(i, Math.min(i + 1000, size)));
                            }
                            count++;
                        }
                    }
                    pw.close();
                    // install it
                    GeneiousService service = PluginUtilities.getGeneiousService("Custom BLAST");
                    if(service == null){
                        throw new DocumentOperationException("Can't find the Local Blast service.");
                    }
                    final LocalBlastServices services = (LocalBlastServices)service;
                    Utils.invokeNowOrWait(new Runnable(){
                            public void run() {
                                LocalBlastPanel panel = (LocalBlastPanel)services.getPanel();
                                subTaskProgress.beginNextSubtask();
                                panel.createDatabase(outputFile.getAbsolutePath(), isNucleotide, subTaskProgress);
                    }});
                } catch (IOException e){
                    // An IOException from writing is shown in a message dialog rather than thrown,
                    // and the method still returns normally.
                    Dialogs.showMessageDialog(e.getMessage());
                }


                return new ArrayList();
            }

        }

        };
    }

        /**
         * Each character is 'a' plus nextInt(26), which is 0 to 25, so every letter from 'a' to
         * 'z' is possible. An nChars of zero or less gives an empty string.
         */
        public static String randomLowercase(int nChars){
            StringBuilder sb = new StringBuilder();
            Random rand = new Random();
            for(int i = 0; i < nChars; i++){
                sb.append((char)(rand.nextInt(26) + 'a'));
            }
            return sb.toString();
        }
}
