package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.OutputStreamThatCountsBytesWritten;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.localblast.i;
import com.nordedex.plugins.ncbi.blast.v;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.utilities.x;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Utilities for creating BLAST databases from a set of known sequences.
 */
class BlastDatabaseBuilder {
	/**
	 * Exports the given sequences to a FASTA file and creates a {@code BLAST}
	 * database from these sequences.
	 * <p>
	 * The intermediate FASTA file is deleted when the application exits.
	 *
	 * @param databaseName The name of the newly created database.
	 * @param documents The sequences to export.
	 * @param listener A listener to receive progress notifications.
	 * @throws IOException If an I/O problem occurs while exporting the FASTA file.
	 * @throws DocumentOperationException If the sequence documents cannot be
	 * retrieved from their annotated equivalents.
	 */
	static void exportAndFormat(String databaseName, final AnnotatedPluginDocument[] documents,
			final ProgressListener listener) throws IOException, DocumentOperationException {
		List<SequenceDocument> sequences = collectSequences(documents);
		// Assumes at least one sequence was collected; an empty selection makes get(0) throw. The
		// whole database takes the type of the first sequence.
		SequenceType type = SequenceUtilities.getSequenceType(sequences.get(0));
		String path = resolveDatabasePath(databaseName);
		// A null path means no name was resolved, so nothing is written at all.
		if(path == null) return;
		File outFile = x.a(path + ".fasta");
		// The FASTA copy is only an intermediate for formatdb, so it is removed on exit rather
		// than immediately, since copyAndFormat reads it later in this call.
		outFile.deleteOnExit();
		// Export gets 30% of the progress bar and database creation the remaining 70%.
		CompositeProgressListener progress = new CompositeProgressListener(listener, 0.3, 0.7);
		// The binary file is written first so each FASTA header can carry the byte offset of its
		// record.
		List<Long> addresses = writeRecordOffsets(path, sequences, type);
		writeFastaFile(sequences, addresses, type, outFile, progress);
		progress.beginNextSubtask();
		createDatabase(path, outFile.getAbsolutePath(), type, progress, BlastDbPaths.getDatabaseListener(), true);
	}

	/**
	 * Writes the sequences in binary form to the database's sequence file.
	 * Returns a list with the offset -- in bytes -- of each sequence from the
	 * start of the file.
	 *
	 * @param name The name of the {@code BLAST} database.
	 * @param sequences The sequences to store in the file.
	 * @param type The type of the stored sequences.
	 * @return The offset -- in bytes -- of each sequence from the start of the
	 * file.
	 * @throws IOException If an I/O problem occurs.
	 */
	private static List<Long> writeRecordOffsets(String name, List<SequenceDocument> sequences,
			SequenceType type) throws IOException {
		OutputStreamThatCountsBytesWritten rawOutputStream = new OutputStreamThatCountsBytesWritten(
				new BufferedOutputStream(new FileOutputStream(BlastDbPaths.getDatabaseFile(name, type)))
		);
		List<Long> sequenceAddresses = new ArrayList<Long>();
		DataOutputStream dataOutputStream = new DataOutputStream(rawOutputStream);
		try {
			for(SequenceDocument sequence : sequences) {
				// Offsets are read before each write, so the first record is always at 0 and each
				// later one starts where the previous ended.
				long currentBytesWritten = rawOutputStream.getBytesWritten();
				sequenceAddresses.add(Long.valueOf(currentBytesWritten));
				DataInputOutputUtilities.writeSequence(dataOutputStream, sequence, ProgressListener.EMPTY);
			}
		} finally {
			GeneralUtilities.attemptClose(dataOutputStream);
		}
		return sequenceAddresses;
	}

	/**
	 * Writes the sequences to a FASTA file.
	 *
	 * @param sequences The set of sequences to store.
	 * @param recordOffsets The offset -- in bytes -- of each sequence from the
	 * start of the binary sequence file, or null.
	 * @param type The sequence type of the exported sequences.
	 * @param position A handle to the FASTA output file.
	 * @param listener A listener to register the progress.
	 * @throws IOException If an I/O problem occurs while writing the FASTA file.
	 * @throws DocumentOperationException If a sequence cannot be read.
	 */
	private static void writeFastaFile(List<SequenceDocument> sequences, List<Long> recordOffsets,
			SequenceType type, File position, CompositeProgressListener listener)
			throws IOException, DocumentOperationException {
		FileWriter writer = null;
		try {
			writer = new FileWriter(position);
			PrintWriter printer = new PrintWriter(writer);
			for(int i = 0; i < sequences.size(); ++i) {
				SequenceDocument record = sequences.get(i);
				// With a null offset list the header reads "ByteAddress=null"; otherwise offsets
				// and sequences must have equal length and order.
				Long address = recordOffsets == null ? null : recordOffsets.get(i);
				writeSequenceRecord(record, address, type, listener, printer);
				String progressMessage = "" + "Exporting Sequences (" + (i + 1) + " of " + sequences.size() + ")";
				// Either call returning true means cancellation; the short-circuit skips the
				// message then, and the return still closes the writer in finally.
				if(listener.setProgress((double)i / sequences.size()) || listener.setMessage(progressMessage)) {
					return;
				}
			}
		} finally {
			GeneralUtilities.attemptClose(writer);
		}
	}

	/**
	 * Collects all the sequence documents obtained from the given annotated
	 * plugin documents.
	 *
	 * @param documents The documents from which the sequence documents should
	 * be collected.
	 * @return All the sequence documents contained in the given annotated
	 * plugin documents.
	 * @throws DocumentOperationException If the sequence documents cannot be
	 * retrieved from the annotated plugin documents.
	 */
	private static List<SequenceDocument> collectSequences(final AnnotatedPluginDocument[] documents)
			throws DocumentOperationException {
		List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
		for(AnnotatedPluginDocument doc : documents) {
			PluginDocument pluginDoc = doc.getDocument();
			if(DocumentType.isSequence(pluginDoc)) {
				sequences.add((SequenceDocument)pluginDoc);
			} else { // Must be a SequenceListDocument
				SequenceListDocument list = (SequenceListDocument)pluginDoc;
				// Nucleotides come before amino acids, so a mixed list yields a mixed result typed
				// by its first entry.
				sequences.addAll(list.getNucleotideSequences());
				sequences.addAll(list.getAminoAcidSequences());
			}
		}
		return sequences;
	}

	/**
	 * Writes the record of a single genetic sequence to a FASTA file.
	 *
	 * @param record The sequence record to store.
	 * @param recordOffset The offset -- in bytes -- of the sequence from the
	 * start of the binary sequence file.
	 * @param type The type of the stored sequence.
	 * @param listener A progress listener to register the progress.
	 * @param writer A {@link PrintWriter} to write the output file.
	 * @throws DocumentOperationException If the sequence cannot be read.
	 */
	private static void writeSequenceRecord(SequenceDocument record, Long recordOffset, SequenceType type,
			CompositeProgressListener listener, PrintWriter writer) throws DocumentOperationException {
		// Skip empty sequences and contig summaries
		if(record.getSequenceLength() == 0) {
			return;
		} else if(record instanceof GenBankContigSummarySequence) {
			return;
		}
		
		String sequenceString = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(type,
				record.getSequenceString());
		
		// The original name is quoted and escaped because the FASTA ID below replaces spaces with
		// underscores and loses it.
		String header = " ByteAddress=" + recordOffset + ", GeneiousOriginalName=" + "\"" + escapeQuotes(record.getName()) + "\"";
		if(record.getDescription() != null) {
			header += ", " + record.getDescription();
		}
		
		writer.println(">" + record.getName().replace(' ', '_') + header);
		// Residues are written 1000 per line; cancellation stops partway, leaving a truncated
		// record.
		for(int i = 0, length = sequenceString.length(); i < length && !listener.isCanceled(); i += 1000) {
			writer.println(sequenceString.substring(i, Math.min(i + 1000, length)));
		}
	}

	public static String escapeQuotes(String value){
		StringBuilder b = new StringBuilder();
		for (char c : value.toCharArray()){
			if (c == '"'){
				// A quote becomes backslash-quote and a backslash doubles, e.g. a"b\c becomes
				// a\"b\\c.
				b.append("\\\"");
			}else if (c == '\\'){
				b.append("\\\\");
			}else{
				b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Determines the name under which a BLAST database is stored.
	 *
	 * @param databaseName The name of the BLAST database.
	 * @return The resolved name of the BLAST database, or null.
	 */
	private static String resolveDatabasePath(final String databaseName) {
		if(Geneious.isServer()) {
			return ServerBlastDb.resolveServerPath(databaseName);
		} else if(SwingUtilities.isEventDispatchThread()) {
			return BlastDbPaths.getDatabasePath(databaseName);
		} else { // Not on the event dispatch thread: resolve on it and wait
			final AtomicReference<String> result = new AtomicReference<String>();
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						result.set(BlastDbPaths.getDatabasePath(databaseName));
					}
				});
			} catch(InterruptedException exception) {
				exception.printStackTrace();
			} catch(InvocationTargetException exception) {
				throw new RuntimeException(exception.getCause());
			}
			return result.get();
		}
	}

	static void createDatabase(String databaseName, String inputFile, SequenceType type,
			ProgressListener progressListener, SimpleListener databaseListener, boolean validate) {

		File input = new File(inputFile);
		if(!input.exists()) {
			Dialogs.showMessageDialog('"' + inputFile + '"' + " does not exist.",
					"Cannot find " + input.getName(), GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
			return;
		} else if(input.isDirectory()) {
			Dialogs.showMessageDialog('"' + input.getName() + '"' + " is not a file.",
					"Error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
			return;
		}
		String databaseTargetPath = resolveDatabasePath(databaseName);
		if(databaseTargetPath != null) {
			// The database file lives under "data" in the directory from i.a().b(), named with the
			// resolved path plus a type suffix.
			String dataDirectoryPath = i.a().b();
			String databasePath = dataDirectoryPath + File.separator + "data" + File.separator
					+ databaseTargetPath + BlastDbPaths.getDatabaseSuffix(type);
			File dataFile = new File(databasePath);
			input = input.getAbsoluteFile();
			dataFile = dataFile.getAbsoluteFile();
			progressListener.setMessage("Creating Database");
			copyAndFormat(input, dataFile, type, progressListener, databaseListener, validate);
		}
	}

	/**
	 * Copies the given FASTA file and formats the copied file as a BLAST
	 * database. The copy is deleted on cancelation or error.
	 *
	 * @param inputFile The input FASTA file.
	 * @param outputFile The copy of the input FASTA file.
	 * @param type The type of sequences stored in the FASTA file -- nucleotide
	 * or protein sequences.
	 * @param progressListener A progress listener to receive progress updates.
	 * @param databaseListener A simple listener notified once the
	 * {@code BLAST} database has been formatted.
	 * @param validate Signals if the content of the input file should be sanity
	 * checked before copying it to the output file.
	 */
	private static void copyAndFormat(final File inputFile, final File outputFile, SequenceType type,
			ProgressListener progressListener, final SimpleListener databaseListener, boolean validate) {
		// Copying takes 95% of progress and formatting the last 5%.
		CompositeProgressListener listener = new CompositeProgressListener(progressListener, 0.95, 0.05);
		try {
			if(validate) {
				validateAndCopyFasta(inputFile, outputFile, type, listener);
			} else {
				FileUtilities.copyFile(inputFile, outputFile, FileUtilities.TargetExistsAction.Fail, listener);
			}
			if(listener.isCanceled()) {
				outputFile.delete();
				return;
			}
			listener.beginNextSubtask();
			listener.setMessage("Formatting Database");
			listener.setIndeterminateProgress();
			formatBlastDb(outputFile.getName(), type);
			if(listener.isCanceled()) {
				// formatdb is not interrupted by cancellation; its output is deleted afterwards
				// instead.
				BlastDbPaths.deleteDatabase(outputFile.getName());
			}
			// The listener fires even after cancellation so views refresh after deletion.
			databaseListener.objectChanged();
			listener.setComplete();
		} catch(final IOException exception) {
			outputFile.delete();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Dialogs.showMessageDialog("Could not create database: " + exception.getMessage(),
							"Could not create database", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
				}
			});
			outputFile.delete();
		} catch(DocumentImportException exception) {
			outputFile.delete();
			Dialogs.showMessageDialog("Could not create database: " + exception.getMessage(),
					"Could not create database", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
		}
	}

	public static boolean formatBlastDb(String fileName, SequenceType type) {
		String dataDirectoryPath = i.a().b();
		String formatDbPath = dataDirectoryPath + File.separator + "bin" + File.separator + "formatdb";
		boolean isNucl = type == SequenceType.NUCLEOTIDE;
		// formatdb takes values glued to flags: -p F for nucleotide, -p T for protein.
		String[] args = new String[]{formatDbPath, "-i" + fileName, "-p" + (isNucl ? "F" : "T")};
		BlastLog.info(StringUtilities.join(" ", Arrays.asList(args)));

		//forward output to log.
		final AtomicReference<String> output = new AtomicReference<String>();
		output.set("");
		Execution.OutputListener o = new Execution.OutputListener() {
			public void stdoutWritten(String s) {
				BlastLog.info(s);
				output.set(output.get() + s + "\n");
			}

			public void stderrWritten(String s) {
				BlastLog.warning(s);
				output.set(output.get() + s + "\n");
			}
		};
		Execution execution = new Execution(args, ProgressListener.EMPTY, o, (String) null, true);
		// Runs in the data directory, so a bare file name in -i resolves there.
		execution.setWorkingDirectory(dataDirectoryPath + File.separator + "data");
		int result;
		try {
			result = execution.execute();
			BlastLog.info(output.get());
		} catch(InterruptedException e) {
			BlastLog.info(e.toString());
			e.printStackTrace();
			return false;
		} catch(IOException e) {
			BlastLog.info(e.toString());
			e.printStackTrace();
			return false;
		}
		// Any output at all triggers a dialog; exit code 0 shows warnings, nonzero shows errors
		// and removes the partial database.
		if(!output.get().equals("") && !com.nordedex.geneious.common.privateapi.a.c()) {
			boolean success = result == 0;
			String title = (success ? "Warning" : "Error ") + " Creating Blast Database";
			Dialogs.DialogIcon icon = success ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.ERROR;

			String message = (success ? "Your blast database was created successfully.  Formatdb encountered some warnings:\n" :
					"Creation of blast database failed. Exit code was " + result + ". Formatdb encountered the following errors:\n") + output.get();

			Dialogs.showMessageDialog(message,
					title, GuiUtilities.getMainFrame(), icon);
			if(!success) {
				BlastDbPaths.deleteDatabase(fileName);
				return false;
			}
		}
		return true;
	}

	//checks that names when prefixed with ">" are unique
	public static void validateAndCopyFasta(File fasta, File db, SequenceType type,
			ProgressListener progressListener) throws IOException, DocumentImportException {
		progressListener.setMessage("Copying and Verifying \"" + fasta.getName() + '"');
		BufferedReader reader = new BufferedReader(new FileReader(fasta));
		PrintWriter writer = new PrintWriter(new FileWriter(db));
		String firstLine = reader.readLine();
		if(firstLine == null) {
			throw new DocumentImportException("File " + fasta + " is empty");
		} else if(!firstLine.startsWith(">")) {
			throw new DocumentImportException(fasta.getName() + " is not a valid FASTA file!");
		}
		String name = firstLine.substring(1, firstLine.length());
		writer.println('>' + name);
		HashSet<String> names = new HashSet<String>();
		names.add(name);
		Boolean action = null;
		long numBytesRead = 0;
		int typeDetermined = 0;
		long fileSize = fasta.length();
		boolean stillCheckingForDuplicateNames = true;
		while((firstLine = reader.readLine()) != null && !progressListener.isCanceled()) {
			// Line terminators count as one byte, so CRLF files understate progress slightly.
			numBytesRead += firstLine.length() + 1; // +1 for the newline
			progressListener.setProgress((double)numBytesRead / (double)fileSize);
			if(firstLine.startsWith(">")) {
				name = firstLine.substring(1, firstLine.length());
				if(stillCheckingForDuplicateNames) {
					// Name tracking stops at 1000 names to bound memory; later duplicates pass
					// unchanged.
					if(names.size() >= 1000) {
						stillCheckingForDuplicateNames = false;
						if(action == null) {
							Dialogs.showMessageDialog("There are too many sequences in " +
									"this file for Geneious to keep track of the names in order " +
									"to detect duplicates.", "Duplicate Names Ignored");
						} else if(action) {
							Dialogs.showMessageDialog("There are too many sequences in " +
									"this file for Geneious to keep track of the names in order " +
									"to detect duplicates.  Names will no longer be fixed.", "Duplicate Names Ignored");
						}
					}
					if(!names.add(name)) {
						if(action == null) {
							// The user is asked once; the answer holds for every later duplicate.
							action = Dialogs.showYesNoDialog("<html>Your FASTA file contains multiple sequences" +
									" with the same name.<br>Fix the names? (leaving the names as-is may affect"
									+ " BLAST results)</html>", "Duplicate Names", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
						}
						if(action) {
							// Suffixes start at 2 and skip names already taken, e.g. a second "x"
							// becomes "x_2", a third "x_3".
							int suffix = 2;
							while(true) {
								String newName = name + '_' + suffix;
								++suffix;
								if(names.add(newName)) {
									name = newName;
									break;
								}
							}
						}
					}
				}
				writer.println('>' + name);
			} else {
				// Gap dashes are removed before validation and writing.
				firstLine = firstLine.replace("-", "");
				// The molecule type is set from the first residue line containing T or U; for
				// nucleotide input with neither, later lines keep checking.
				if(typeDetermined == 0) {
					if(type == SequenceType.NUCLEOTIDE) {
						if(firstLine.contains("T") || firstLine.contains("t")) {
							ServerBlastDb.setMoleculeType(db.getName(), v.b);
							typeDetermined = 1;
						} else if(firstLine.contains("U") || firstLine.contains("u")) {
							ServerBlastDb.setMoleculeType(db.getName(), v.c);
							typeDetermined = 1;
						}
					} else {
						ServerBlastDb.setMoleculeType(db.getName(), v.a);
						typeDetermined = 1;
					}
				}
				if(!isValidResidues(firstLine, type)) {
					reader.close();
					writer.close();
					throw new DocumentImportException(fasta.getName() + " is not a valid " +
							BlastProgram.sequenceTypeToString(type) + " FASTA file!");
				}
				String seq = firstLine;
				// Long lines are rewrapped to at most 1000 characters each.
				while(seq.length() > 1000) {
					String thousandBases = seq.substring(0, 1000);
					writer.println(thousandBases);
					seq = seq.substring(1000);
				}
				writer.println(seq);
			}
		}
		reader.close();
		writer.close();
		if(progressListener.isCanceled()) {
			db.delete();
		}
		progressListener.setProgress(1.0);
	}

	public static boolean isValidResidues(String residues, SequenceType type) {
		for(int i = 0; i < residues.length(); ++i) {
			char c = residues.charAt(i);
			if(type == SequenceType.NUCLEOTIDE) {
				if(Nucleotides.getState(c) == null) {
					return false;
				}
			} else if(AminoAcids.getState(c) == null && c != 'U' && c != 'u') {
				Dialogs.showMessageDialog(c + " is invalid in " + residues, "Invalid Residue");
				return false;
			}
		}
		return true;
	}
}
