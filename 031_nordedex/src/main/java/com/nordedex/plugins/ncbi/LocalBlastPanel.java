/*
 * Lets the user pick a local BLAST install directory, keeps it in per-user preferences under
 * LOCAL_LOCATION, and builds or deletes BLAST databases inside its data folder. Adding starts from
 * a dialog that collects a FASTA path and type. createDatabase then checks the file and settles on
 * a free name ending in .nt or .aa. On a worker thread it copies and checks the FASTA into data
 * (95% of progress), then runs formatdb there (5%). Removing deletes every data file whose name
 * starts with the chosen database's prefix. After either change the service runs createDatabases
 * and addChildServices, then updateButtonStates refreshes the buttons.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.components.Dialogs;
import com.nordedex.components.GButton;
import com.nordedex.components.GLabel;
import com.nordedex.components.OptionsPanel;
import com.nordedex.components.ProgressFrame;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.Execution.Execution;
import com.nordedex.utilities.Execution.ExecutionFactory;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Mutable;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Panel for the local BLAST location and for adding or removing local databases.
 *
 * @see com.nordedex.plugins.ncbi.BlastPanel
 */
public class LocalBlastPanel extends BlastPanel {

    /**
     * Add is enabled only while a local location is stored; Remove also needs at least one
     * database in the service. The constructor and updateButtonStates both apply these rules.
     */
    public final JButton btnAddDatabase = new GButton();
    public final JButton btnRemoveDatabase = new GButton();

    /**
     * Preference key for the parent folder of the last FASTA file picked in the Add dialog, so the
     * chooser reopens there next time.
     */
    public static String addDatabaseLocationKey = "localBlast_add_database_location";

    public Process process;
    public InputStream output;
    public final byte[] buffer = new byte[4096];

    /**
     * Returns the empty string when no location is saved; callers test equals("") to decide
     * whether the buttons can be used.
     */
    @Override
    public String getLocalLocation() {
        return preferences.get("LOCAL_LOCATION","");
    }

    @Override
    public void setLocalLocation(String localLocation) {
        // flush writes the value to the backing store at once; a BackingStoreException is ignored,
        // so the value may then live only in memory for this session.
        preferences.put("LOCAL_LOCATION", localLocation);
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            // Not much we can do
        }
        ((LocalBlastServices) service).saveDatabaseLocation(localLocation);
        // The service gets the new location before createDatabases and addChildServices rebuild
        // its database list, and the buttons are re-evaluated last.
        service.createDatabases();
        service.addChildServices();
        updateButtonStates();
    }

    @Override
    public void updateLocation(String text) {
        // Final fields can still be null if this override runs during the superclass constructor,
        // before this class's field initializers. The test reads the stored location, not the text
        // argument.
        if(btnAddDatabase != null) {
            btnAddDatabase.setEnabled(!getLocalLocation().equals(""));
        }
        
        ((LocalBlastServices) service).saveDatabaseLocation(text);

        super.updateLocation(text);
    }

    /**
     * Calls the superclass version directly; calling this.updateButtonStates here would reach the
     * override again, whose Runnable calls refreshPanel, and recurse without end.
     */
    private void refreshBase() {
        super.updateButtonStates();
    }

    @Override
    public void updateButtonStates() {
        // Wrapped in a Runnable for Utils.invokeNowOrLater because createDatabase calls this from
        // its worker thread, and Swing components are touched here.
        Utils.invokeNowOrLater(new Runnable() {
            public void run() {
                if(btnAddDatabase != null) {
                    btnAddDatabase.setEnabled(!getLocalLocation().equals(""));
                }
                if(btnRemoveDatabase != null) {
                    btnRemoveDatabase.setEnabled(!getLocalLocation().equals("") && service.databases.size() > 0);
                }
                // Runs the superclass button logic after these two buttons are set, through
                // refreshPanel and refreshBase.
                refreshPanel(LocalBlastPanel.this);
            }
        });
    }

    /**
     * One static node shared by all instances. Other methods call
     * Preferences.userNodeForPackage(LocalBlast.class) again, which resolves to this same node
     * path, so LOCAL_LOCATION is the same value everywhere.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(LocalBlast.class);

    public LocalBlastPanel(final LocalBlastServices services) {
        super(services, "local");
        btnAddDatabase.setText(License.proOnlyName("Add database..."));
        btnAddDatabase.setEnabled(!getLocalLocation().equals(""));
        btnRemoveDatabase.setText(License.proOnlyName("Remove database..."));
        btnRemoveDatabase.setEnabled(!getLocalLocation().equals("") && services.databases.size() > 0);
        btnRemoveDatabase.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Labels are built in services.databases order, so the combo's selected index maps
                // straight back to the database fetched below. For example, a nucleotide database
                // named ecoli shows as "ecoli (Nucleotide)".
                String[] dbNames = new String[services.databases.size()];
                for (int i = 0; i < dbNames.length; i++) {
                    BlastDatabase database = (BlastDatabase) services.databases.get(i);
                    dbNames[i] = database.name + (database.isNucleotide ? " (Nucleotide)" : " (Protein)");
                }
                
                JComboBox combo = new JComboBox(dbNames);
                
                OptionsPanel p = new OptionsPanel();
                p.addComponentWithLabel("Select the database to remove", combo, true);
                // Two steps guard deletion: the selection panel must be accepted, then the confirm
                // dialog (remembered under "ConfirmRemoveDatabase") must return "Yes".
                if(Dialogs.showOptionsPanel(p, "Remove Database", null)) {
                    if(Dialogs.showDontAskAgainDialog(new Dialogs.DialogOptions(new String[]{"Yes", "No"}, "Confirm"),"The database " + dbNames[combo.getSelectedIndex()] + " will be removed from your hard drive.  This operation cannot be undone.\n" +
                            "Are you sure you wish to continue?", "ConfirmRemoveDatabase", "Don't ask me again").equals("Yes")) {
                        BlastDatabase database = (BlastDatabase) services.databases.get(combo.getSelectedIndex());
                        // Rebuilds the prefix the same way createDatabase names files: spaces
                        // become underscores, then the type suffix is added. For example, baseName
                        // "my db" as protein gives "my_db.aa", and every data file starting with
                        // that prefix is removed.
                        String dbName = database.baseName.replaceAll(" ", "_") + (database.isNucleotide ? ".nt" : ".aa");
                        deleteDatabaseFiles(LocalBlastPanel.this, dbName);
                        // The service list is rebuilt before the buttons are re-evaluated, so
                        // Remove disables once the last database is gone.
                        services.createDatabases();
                        services.addChildServices();
                        updateButtonStates();
                    }
                }
            }
        });

        btnAddDatabase.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JPanel panel = new JPanel();
                GridBagLayout layout = new GridBagLayout();
                panel.setLayout(layout);

                JLabel notice = new JLabel("Select a FASTA file");
                notice.setHorizontalAlignment(SwingConstants.LEFT);
                                
                GLabel nWords = new GLabel("<html>Geneious can create a BLAST database from a FASTA file." +
                                           "<br>Select a FASTA file and choose whether it is a Protein or a Nucleotide database.</html>", true);
                                
                GLabel pWords = new GLabel("Select a FASTA file and choose whether it is a Protein or a Nucleotide database.", true);
                
                pWords.setOpaque(true);
                pWords.setBackground(Color.cyan);
                
                final JTextField fastaURL = new JTextField(30);
                final GButton browseButton = new GButton("Browse...");
                JPanel filePan = new JPanel();
                filePan.setLayout(new BorderLayout(5, 0));
                filePan.add(fastaURL, BorderLayout.CENTER);
                filePan.add(browseButton, BorderLayout.EAST);

                final JRadioButton proteinButton = new JRadioButton("Protein Database");
                JRadioButton nucleoButton = new JRadioButton("Nucleotide Database", true);
                final ButtonGroup proOrNuc = new ButtonGroup();
                proOrNuc.add(proteinButton);
                proOrNuc.add(nucleoButton);  
                
                // Matched case-insensitively by the chooser's filter below; directories are
                // accepted too so the user can move between folders.
                final String[] fastaExtensions = new String[] { ".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa" };
                                
                browseButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // A blank or stale saved path fails isDirectory, and the chooser then
                        // keeps its own default folder.
                        File defaultToDirectory = new File(Preferences.userNodeForPackage(LocalBlast.class).get(addDatabaseLocationKey, ""));
                        JFileChooser chooser = new JFileChooser();
                        if (defaultToDirectory.isDirectory()) {
                            chooser.setCurrentDirectory(defaultToDirectory);
                        }
                        chooser.setFileFilter(new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                for(String ext : fastaExtensions) {
                                    if (file.getName().toLowerCase().endsWith(ext)) {
                                        return true;
                                    }
                                }
                                return file.isDirectory();
                            }

                            @Override
                            public String getDescription() {
                                return "Fasta File or Folder";
                            }
                        });
                        if (chooser.showOpenDialog(GuiUtils.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
                            // Stores the folder holding the chosen file, not the file, so the next
                            // Browse opens beside it.
                            Preferences.userNodeForPackage(LocalBlast.class).put(addDatabaseLocationKey, chooser.getSelectedFile().getParentFile().getAbsolutePath());
                            fastaURL.setText(chooser.getSelectedFile().getAbsolutePath());
                        }
                    }
                });

                // The same constraints object is reused: GridBagLayout.setConstraints stores a
                // copy, and REMAINDER ends a row. nucleoButton is added with default constraints,
                // so it sits left of proteinButton, which closes that row.
                GridBagConstraints constraints = new GridBagConstraints();
                constraints.anchor = GridBagConstraints.WEST;
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                layout.setConstraints(nWords, constraints);
                panel.add(nWords, constraints);

                JLabel spacer = new JLabel(" ");
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                layout.setConstraints(spacer, constraints);
                panel.add(spacer, constraints);

                constraints.gridwidth = GridBagConstraints.REMAINDER;
                layout.setConstraints(notice, constraints);
                panel.add(notice);

                panel.add(nucleoButton);
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                layout.setConstraints(proteinButton, constraints);
                panel.add(proteinButton);
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                layout.setConstraints(filePan, constraints);
                panel.add(filePan);

                // Runs only when the dialog is accepted. The path comes from the text field, which
                // the user may also type into, and Nucleotide is the default type.
                if (Dialogs.showPanelDialog(panel,"Add Database", -1)) {
                    createDatabase(fastaURL.getText(), nucleoButton.isSelected());
                }
            }
        });
        buttonPanel.add(btnAddDatabase);
        buttonPanel.add(btnRemoveDatabase);
    }

    /**
     * Creates a database with a dialog showing progress
     *
     * @param fastaFilePath path of the FASTA file
     * @param isNucleotide  what type of database is it
     */
    public void createDatabase(final String fastaFilePath, final boolean isNucleotide) {
        // Overload that reports to a new ProgressFrame titled "Creating Database".
        createDatabase(fastaFilePath, isNucleotide, new ProgressFrame("Creating Database", "", 500, false));
    }

    /**
     * Creates a database, reporting to the given progress listener
     *
     * @param fastaFilePath path of the FASTA file
     * @param isNucleotide  what type of database is it
     * @param progress      receives the progress
     */
    public void createDatabase(final String fastaFilePath, final boolean isNucleotide, final ProgressListener progress) {
        // These checks run on the calling thread before any worker starts. A missing path or a
        // directory shows an error dialog and returns without touching progress.
        File tempFastaFile = new File(fastaFilePath);
        if(!tempFastaFile.exists()) {
            Dialogs.showMessageDialog(GuiUtils.getMainFrame(),"\"" + fastaFilePath + "\"" + " does not exist.", "Cannot find " + tempFastaFile.getName(), 0);
            return;
        }
        if(tempFastaFile.isDirectory()) {
            Dialogs.showMessageDialog(GuiUtils.getMainFrame(),"\"" + tempFastaFile.getName() + "\"" + " is not a file.", "Error", 0);
            return;
        }
        // Drops only the last extension and then replaces spaces. For example, "My Seqs.fasta" as
        // nucleotide becomes "My_Seqs.nt", "a.b.fa" keeps "a.b", and a name with no dot is used
        // whole.
        String fastaName = tempFastaFile.getName().lastIndexOf(".") != -1 ? tempFastaFile.getName().substring(0,tempFastaFile.getName().lastIndexOf(".")) : tempFastaFile.getName();
        fastaName = fastaName.replaceAll(" ", "_");
        String dbName = fastaName + (isNucleotide ? ".nt" : ".aa" );                    //add .nt or .aa to indicate what type of database it is

        //check if the database name is already in use
        String localLocation = Preferences.userNodeForPackage(LocalBlast.class).get("LOCAL_LOCATION","");
        // While the target file already exists the user is asked for another name. Cancel ends the
        // method; each new name gets spaces replaced and the same suffix, then is checked again.
        File newFile = new File(localLocation + File.separator + "data" + File.separator + dbName);
        while(newFile.exists() && dbName != null) {
            String newName = promptForNewName(fastaName);
            if(newName == null) return;
            newName = newName.replaceAll(" ", "_");
            dbName = newName + (isNucleotide ? ".nt" : ".aa" );
            newFile = new File(localLocation + File.separator + "data" + File.separator + dbName);
        }
        
        // Absolute, final copies so the anonymous thread below can use them.
        final File newDatabaseFile = newFile.getAbsoluteFile();
        final File inputFastaFile = tempFastaFile.getAbsoluteFile();

        progress.setMessage("Creating Database");
        
        // The first subtask (copy and check) gets 95% of the bar and formatting the last 5%.
        final CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] {0.95, 0.05});
        // Work runs on a new thread, so this method returns before the database exists; callers
        // see the result only through progress and the service refresh.
        new Thread(){
            public void run(){
                try{
                    //copy the fasta from to the data directory and verify that it is valid
                    copyAndVerifyFasta(inputFastaFile, newDatabaseFile, isNucleotide, compositeProgress);

                    // Cancelling during the copy deletes the partial file and stops before
                    // formatting, the service refresh and the final progress call.
                    if(compositeProgress.isCanceled()) {
                        newDatabaseFile.delete();
                        return;
                    }

                    compositeProgress.beginNextSubtask();
                    compositeProgress.setMessage("Formatting Database");
                    compositeProgress.setIndeterminateProgress();
                    formatDatabase(newDatabaseFile.getName(), isNucleotide);
                    if(compositeProgress.isCanceled()) {
                        // Cancelling during formatting removes every file with the new database's
                        // prefix; the service refresh below still runs, so its list matches the
                        // disk.
                        LocalBlastPanel.this.deleteDatabaseFiles(newDatabaseFile.getName());
                    }

                    LocalBlastPanel.this.service.createDatabases();
                    LocalBlastPanel.this.service.addChildServices();
                    updateButtonStates();

                    if(compositeProgress.isCanceled()) {
                        return;
                    }
                }
                catch(final IOException e){
                    progress.setProgress(1.0);
                    newDatabaseFile.delete();
                    SwingUtilities.invokeLater(new Runnable () {
                        public void run(){
                            Dialogs.showMessageDialog(GuiUtils.getMainFrame(), "Could not create database: " + e.getMessage(), "Could not create database", 0);
                        }
                    });
                    newDatabaseFile.delete();
                }
                catch(final DocumentImportException e){
                    progress.setProgress(1.0);
                    newDatabaseFile.delete();
                    Dialogs.showMessageDialog(GuiUtils.getMainFrame(), "Could not create database: " + e.getMessage(), "Could not create database", 0);
                }
                // Reached after a normal run or either catch, but not after the cancel returns,
                // and closes the progress at 1.0.
                progress.setProgress(1.0);
            }
        }.start();
    }


    /**
     * Static bridge to the private deleteDatabaseFiles; returns the number of matching files it
     * tried to delete.
     */
    public static int deleteDatabaseFiles(LocalBlastPanel instance, String databaseName) {
        return instance.deleteDatabaseFiles(databaseName);
    }
    private int deleteDatabaseFiles(String databaseName) {
        // Only names ending in .nt or .aa (any case) are used as a prefix; anything else deletes
        // nothing and returns 0.
        if(!databaseName.toLowerCase().endsWith(".nt") && !databaseName.toLowerCase().endsWith(".aa")) {
            return 0;
        }
        File dataDir = new File(getLocalLocation() + File.separator + "data");
        int count = 0;
        if(dataDir.isDirectory()) {
            for(File f : dataDir.listFiles()) {
                // Prefix match catches the copied FASTA and any other file whose name starts with
                // it. count grows per match whether or not delete succeeds.
                if(f.getName().startsWith(databaseName)) {
                    f.delete();
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * @param dbName name of file to format
     * @param isNuc  is it a nucleotide database
     * @return true if succesful
     */
    public boolean formatDatabase(String dbName, boolean isNuc) {
        String localLocation = Preferences.userNodeForPackage(LocalBlast.class).get("LOCAL_LOCATION","");

        // The formatdb path has no platform extension; it runs with the data folder as working
        // directory, set below.
        String formatDB = localLocation + File.separator + "bin" + File.separator + "formatdb";
        String dbExt = isNuc ? ".nt" : ".aa";

        String dataDir = ".." + "/"+"data" + "/";
        final String dbPath = dataDir + dbName;

        // -i names the FASTA relative to the data folder, and -p is F for nucleotide and T for
        // protein.
        String[] args = new String[] {
            formatDB,
            "-i" + dbName,
            "-p" + (isNuc ? "F" : "T")
        };
        
        // Built only for the log line below; the arguments are passed to the execution as an
        // array.
        String commandText = "";
        for(String arg : args) {
            commandText += arg  + " ";
        }
       
        Logs.info(commandText);
        // Collects both stdout and stderr lines, each ending in a newline, from the listener
        // callbacks.
        final Mutable<String> allText = new Mutable<String>();
        allText.set("");
        Execution.OutputListener processListener = new Execution.OutputListener() {
            public void outputLine(String outLine) {
                Logs.info(outLine);
                allText.set(allText.get() + outLine + "\n");
            }

            public void errorLine(String errLine) {
                Logs.warning(errLine);                 
                allText.set(allText.get() + errLine + "\n");
            }

            public void finished(boolean scheduled) {

            }
        };
        
        // ProgressListener.EMPTY means the tool reports no progress here; the caller shows an
        // indeterminate bar instead.
        Execution formatdbEx = ExecutionFactory.createExecution(args, ProgressListener.EMPTY, processListener, true);
        // Needed so the bare file name in -i resolves inside the data folder.
        formatdbEx.setWorkingDirectory(localLocation + File.separator + "data");
        try {
            formatdbEx.execute();
            Logs.info(allText.get());
        } catch (InterruptedException e) {
            Logs.info(e.toString());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Logs.info(e.toString());
            e.printStackTrace();
            return false;
        }

        // Any output at all, stdout included, is shown as warnings unless running from a script;
        // the method still returns true in that case.
        if(!allText.get().equals("") && !PrivateApiUtilities.isRunningFromScript()) {
            Dialogs.showMessage("formatdb reported the following warnings:\n" + allText.get());
        }
        
        return true;
    }

    /**
     * Copies a fasta file to somewhere else, while verifying that it is a fasta file.
     *
     * @param inputFastaFile     - the file from which to copy from
     * @param outputFastaFile    - the file to copy to
     * @param isNucleotide       - are you copying a nucleotide? (or a protein)
     * @param progress           - receives the progress
     * @throws DocumentImportException - if the document to copy from is not a valid Fasta file
     * @throws IOException             - is thrown if something goes wrong with copying
     */
    public void copyAndVerifyFasta(File inputFastaFile, File outputFastaFile, boolean isNucleotide, ProgressListener progress) throws IOException, DocumentImportException {
        // Streams the input line by line: headers are copied, possibly renamed, and sequence lines
        // are checked, stripped of gaps and rewrapped.
        progress.setMessage("Copying and Verifying \"" + inputFastaFile.getName() + "\"");
        ///read documents and copy across
        FileReader readInputFastaFile = new FileReader(inputFastaFile);
        BufferedReader reader = new BufferedReader(readInputFastaFile);
        PrintWriter output = new PrintWriter(new FileWriter(outputFastaFile));
        String line = reader.readLine();  //get first line

        // An empty file or one whose first line lacks '>' fails at once. The output file was
        // already created by the FileWriter, and createDatabase's catch deletes it.
        if(line == null || !line.startsWith(">")) {
            throw new DocumentImportException(inputFastaFile.getName() + " is not a valid FASTA file!");
        }
        String lastLine = ">" + line.substring(1, line.length());
        output.println(lastLine);
        Set<String> names = new HashSet<String>();
        // The first header goes into the name set too, so a later header equal to it is treated as
        // a duplicate.
        names.add(lastLine.substring(1));
        long progressTotal = 0;
        Boolean fixNames = null;
        // Stops at end of file or on cancel. Progress adds each line's length plus one newline
        // against the file's byte length; for example, a 50-character line in a 1000-byte file
        // adds 0.051. The first line is not counted.
        while ((line = reader.readLine()) != null && !progress.isCanceled()) {
            progressTotal += line.length() + 1;
            progress.setProgress(progressTotal / (double)inputFastaFile.length());
            if (line.startsWith(">")) {         //sequence name
                String name = line.substring(1, line.length());
                //duplicate names may affect BLAST results
                if (!names.add(name)) {
                    // fixNames stays null until the first duplicate, so the user is asked once and
                    // that answer holds for all later duplicates.
                    if (fixNames == null) {
                        String warning = "<html>Your FASTA file contains multiple sequences with the same name.<br>" +
                                "Fix the names? (leaving the names as-is may affect BLAST results)</html>";
                        fixNames = Dialogs.showYesNoDialog(warning, "Duplicate Names", GuiUtils.getMainFrame(), 3);
                    }
                    if (fixNames) {
                        // Tries suffixes from _2 upward until the set accepts one. For example, a
                        // third "seq1" tries "seq1_2" (taken) and becomes "seq1_3". Generated
                        // names enter the set, so a later real "seq1_2" header would become
                        // "seq1_2_2".
                        int index = 2;
                        String uniqueName;
                        do {
                            uniqueName = name + "_" + index;
                            // Candidates past 100 attempts are logged one by one.
                            if (index > 100) {      // log names that need many attempts
                                Logs.info(uniqueName);
                            }
                            index++;
                        } while (!names.add(uniqueName));
                        name = uniqueName;
                    }
                }
                // Everything after '>' counts as the name, so any description on the header line
                // is part of the uniqueness check.
                line = ">" + name;
                output.println(line);
            } else {                            // sequence
                // Gap characters are removed before validation, so aligned FASTA passes.
                line = line.replace("-", "");//strip gaps
                // Both streams are closed before throwing; the partial output is left for
                // createDatabase to delete.
                if(!isValidSequence(line, isNucleotide)) {
                    reader.close();
                    output.close();
                    throw new DocumentImportException(inputFastaFile.getName() + " is not a valid " + (isNucleotide ? "Nucleotide" : "Protein") + " FASTA file!");
                }

                // Wraps long lines at 1000 characters; for example, a 2500-character line is
                // written as 1000, 1000 and 500. An empty line passes validation and is written as
                // a blank line.
                while (line.length() > 1000) {
                    output.println(line.substring(0, 1000));
                    line = line.substring(1000);
                }
                output.println(line);
            }
        }
        reader.close();
        output.close();
        // A cancelled copy is deleted here; progress is set to 1.0 either way.
        if (progress.isCanceled()) {
            outputFastaFile.delete();
        }
        progress.setProgress(1.0);
    }

    /**
     * An empty sequence is valid. Nucleotide mode rejects any character for which
     * Nucleotides.getState returns null, without a dialog. Protein mode also accepts U or u, and
     * shows a dialog naming the first invalid character before returning false.
     */
    public boolean isValidSequence(String seq, boolean isNuc){
        for(int i = 0; i < seq.length(); i++){
            char c = seq.charAt(i);
            if(isNuc) {
                if(Nucleotides.getState(c) == null) {
                    return false;
                }
            }
            else {
                if(AminoAcids.getState(c) == null && c != 'U' && c != 'u') {
                    Dialogs.showMessage(c + " is invalid in " + seq);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null if the user cancels the dialog
     *
     * @param fastaName - the current name
     * @return the new name
     */
    public String promptForNewName(String fastaName) {
        // The field is pre-filled with the current name. The text is returned as typed, even empty
        // or unchanged, and createDatabase's loop checks the resulting file again.
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        JPanel nameQuery = new JPanel(layout);
        final JTextField namePrompt = new JTextField(fastaName, 15);

        GLabel yeah = new GLabel("<html>A database with the name " + fastaName + " already exists.<br>Enter a new name:</html>", false);
        c.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(yeah, c);
        nameQuery.add(yeah, c);

        c.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(namePrompt, c);
        nameQuery.add(namePrompt, c);

        if (Dialogs.showPanelDialog(nameQuery,"Database already exists", -1)) {
            return namePrompt.getText();
        }
        return null;
    }

    /**
     * Opens a file chooser and the preference saved in Preferences.
     *
     * @return The String path of the directory.
     */
    @Override
    public String browseForLocation() {
        // Starts in the saved location only if checkLocalDirectory accepts it; otherwise it uses
        // FileUtils' saved currentDirectoryPath, and a null there makes JFileChooser open in the
        // user's default folder.
        String lastNCBILocation = Preferences.userNodeForPackage(LocalBlast.class).get("LOCAL_LOCATION", "");
        if (checkLocalDirectory(lastNCBILocation) == null) {
            lastNCBILocation = Preferences.userNodeForPackage(FileUtils.class).get("currentDirectoryPath", null);
        }

        JFileChooser fileChooser = new JFileChooser(lastNCBILocation);
        fileChooser.setVisible(true);
        fileChooser.setDialogType(javax.swing.JFileChooser.OPEN_DIALOG);
        fileChooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setApproveButtonText("Select");
        fileChooser.setDialogType(javax.swing.JFileChooser.OPEN_DIALOG);
        fileChooser.setDialogTitle("Select local BLAST directory");

        // The currently focused window is the parent. The absolute path is returned on Select and
        // null on cancel; the path is not checked here.
        if (fileChooser.showDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow(), "Select")
                == JFileChooser.APPROVE_OPTION) {
            return fileChooser.getSelectedFile().getAbsolutePath();
        }
        return null;
    }

    @Override
    public String checkLocalDirectory(String localLocation) {
        // Needs at least five characters so the trailing check below can look at the last five.
        // Since File.separator is one character, a path ending in separator plus "data" is trimmed
        // to its parent; for example, "/opt/blast/data" becomes "/opt/blast", so picking the data
        // folder itself works.
        if(localLocation.length() < 5) {
            return null;
        }
        if(localLocation.substring(localLocation.length() - 5).equals(File.separator + "data")) {
            localLocation = localLocation.substring(0, localLocation.length() - 5);
        }
        File dataDirectory = new File(localLocation + File.separator + "data");
        //check for data directory
        if (!dataDirectory.isDirectory()) return null;
        //check for bin directory
        if (!new File(localLocation + File.separator + "bin").isDirectory()) return null;
        //check various executables

        String extn = "";
        // Only Windows adds ".exe" to the executable names; Mac and Linux use the bare names.
        Utils.Platform osArch = Utils.getPlatform();
        switch (osArch){
            case MAC: extn = ""; ;
                break;
            case WINDOWS: extn = ".exe";
                break;
            case LINUX: extn = ""; ;
                break;
        }

        File formatdbFile = new File(localLocation + File.separator + "bin" + File.separator + "formatdb" + extn);
        // A tool file is rejected only when it neither exists nor can be read. On success the
        // trimmed root is returned, so callers get the normalized location, not the input.
        if (!formatdbFile.exists() && !formatdbFile.canRead()) return null;
        File blastallFile = new File(localLocation + File.separator + "bin" + File.separator + "blastall" + extn);
        if (!blastallFile.exists() && !blastallFile.canRead()) return null;
        return localLocation;
    }

    /**
     * Static entry used from the Runnable in updateButtonStates to reach the superclass button
     * update on a given panel.
     */
    public static void refreshPanel(LocalBlastPanel instance) {
        instance.refreshBase();
    }
}
