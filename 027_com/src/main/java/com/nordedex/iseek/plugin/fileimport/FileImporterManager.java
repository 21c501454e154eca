/*
 * Routes files and folders chosen or opened by the user into the document database. Files opened
 * before start-up finishes are queued under the class lock and handed over once the initialised
 * listener fires; later files are imported on their own threads after an optional destination
 * prompt. A directory is offered first to registered folder importers and otherwise walked
 * depth-first, with a child database folder created for each directory level. Flat file lists are
 * grouped by importer in three passes, with feature and alignment extensions last, and files
 * flagged for retry are re-imported into the same result aggregator. Every public import path
 * clears the remembered FASTA and dialog choices before and after it runs, so one import's answers
 * do not leak into the next.
 */
package com.nordedex.iseek.plugin.fileimport;

import ca.weblite.objc.Proxy;

import com.nordedex.core.startup.ApplicationStartup;
import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.timing.ApplicationLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DatabaseFolderImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.ObjcAutoreleasePool;
import com.google.common.collect.ListMultimap;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;
import javax.swing.JFrame;

import jebl.math.MachineAccuracy;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * importer manager
 */
public final class FileImporterManager {


	/**
	 * The {@link ImporterRegistry} that we use as a registrar for importers
	 */
	private static ImporterRegistry importers = new ImporterRegistry();

	/**
	 * Stays null until the first file arrives before initialisation, then collects every such
	 * file. It is read and written only while holding the class monitor.
	 */
	private static List<File> pendingFiles;
	/**
	 * Set to true only inside the initialised listener that is registered when the first early
	 * file is queued. Until then, opened files are queued rather than imported.
	 */
	private static boolean appInitialised = false;

	/**
	 * Preference key for the "don't ask again" answer. When it is true, importWithPrompt passes a
	 * null destination on. For a plain file list, importFilesAndSelect then shows its own "Select
	 * destination folder:" chooser.
	 */
	private static final String DONT_ASK_IMPORT_AFTER_INIT_KEY = "dontAskImportAfterInitialised";
	/**
	 * Held around the destination chooser in importWithPrompt, so import threads started close
	 * together show their choosers one at a time instead of overlapping.
	 */
	private static final Object resultsLock = new Object();

	// extensions whose files are imported last, after all other files
	private static final Set<String> alignmentExtensions = new HashSet<>(Arrays.asList("sam", "bam", "bed", "vcf"));

	/**
	 * Files with these extensions are grouped in the second pass of importFilesWithAggregator.
	 * That places them after files matching neither set and before the alignment extensions above.
	 */
	private static final Set<String> featureExtensions = new HashSet<>(Arrays.asList("gff", "gff3", "gtf"));


	/**
	 * Registration goes into the shared static registry, so the importer is considered by every
	 * later grouping call from any thread.
	 */
	public static void addFileImporter(DocumentFileImporter importer) {
		importers.addFileImporter(importer);
	}

	/**
	 * Folder importers added here are asked, in registry order, by tryFolderImporters before a
	 * directory is walked file by file.
	 */
	public static void addFolderImporter(DatabaseFolderImporter importer) {
		importers.addFolderImporter(importer);
	}
	
	/**
	 * User-level preferences node for this class's package. In this class it holds only the
	 * don't-ask flag.
	 */
	private static Preferences getPreferences() {
		return Preferences.userNodeForPackage(FileImporterManager.class);
	}

	/**
	 * Handles a file opened with the application: plugins are installed, other files are imported.
	 * Files opened before the application has initialised are queued until it has.
	 * @param file The {@link java.io.File} to open
	 */
	public static void handleOpenedFile(final File file) {
        // The same monitor guards the initialised listener, so queueing a file and draining the
        // queue cannot interleave. A file arriving during the drain waits, then sees
        // appInitialised true and is imported directly.
        synchronized (FileImporterManager.class) {
            // app initialised means Geneious has fully opened/launched.
            if(appInitialised) {
                // The suffix test is case-sensitive. Plugin files are installed on the calling
                // thread while the lock is held; they are not imported.
                if (file.getName().endsWith(".gplugin")) {
                    PluginInstaller.installPlugin(file, null);
                } else {
                    // Run in separate thread
                    new Thread("Import from double click") {
                        @Override
                        public void run() {
                            promptAndImport(Collections.singletonList(file));
                        }
                    }.start();
                }
            } else {
                // Only the first early file creates the list and registers the listener. Later
                // early files are just appended at the else branch.
                if(pendingFiles == null) {
                    pendingFiles = new ArrayList<File>();
                    pendingFiles.add(file);
                    ApplicationStartup.addInitialisedListener(new SimpleListener() {
                        public void objectChanged() {
                            synchronized(FileImporterManager.class) {
                                // Makes the drain run at most once, even if the listener is
                                // notified again.
                                if(appInitialised) {
                                    return;
                                }

                                appInitialised = true;
                                // Plugins are installed immediately, and the remaining files are
                                // gathered so the user gets a single prompt. For example, early
                                // files a.fasta, b.gplugin and c.gb install b and prompt once for
                                // "2 files".
                                List<File> toImport = new ArrayList<File>();
                                for(File pendingFile : pendingFiles) {
                                    if(pendingFile.getName().endsWith(".gplugin")) {
                                            PluginInstaller.installPlugin(pendingFile, null);
                                    } else {
                                        toImport.add(pendingFile);
                                    }
                                }

                                if(!toImport.isEmpty()) {
                                    // Called inside the lock. importWithPrompt shows its chooser
                                    // on this thread and then starts the import on a background
                                    // thread.
                                    promptAndImport(toImport);
                                }
                            }
                        }
                    });
                } else {
                    pendingFiles.add(file);
                }
			}
		}
	}

	/**
	 * Show a prompt asking the user where the files should be imported. Creates a background thread and returns
	 * immediately
	 *
	 * @param files The files to import. Must be non null.
	 */
	private static void importWithPrompt(final List<File> files) {
		// Label for the chooser text: the file's own name for one file, otherwise a count such as
		// "3 files".
		final String name = files.size() == 1 ? files.get(0).getName() : files.size() + " files";
		WritableDatabaseService selection = null;
		Preferences preferences = getPreferences();
		boolean dontAsk = preferences.getBoolean(DONT_ASK_IMPORT_AFTER_INIT_KEY, false);
		// With the flag set, selection stays null and the destination is chosen later in the
		// import path.
		if (!dontAsk) {
			final AtomicBoolean dontAsk2 = new AtomicBoolean(false);
			synchronized (resultsLock) {
				// dontAsk2 is handed to the chooser, and its value afterwards decides whether the
				// flag is stored. A null result ends the method without importing anything.
				selection = ResultsManager.chooseDestinationFolder(true, null, null, dontAsk2, null, "<html>Choose folder to import <b>" + name + "</b> to:</html>");
			}
			if (selection == null) {
				return;
			}
			// The don't-ask flag is persisted only after a folder was actually chosen.
			if (dontAsk2.get()) {
				preferences.putBoolean(DONT_ASK_IMPORT_AFTER_INIT_KEY, true);
			}
		}

		final WritableDatabaseService newDb = selection;
		// Flat list source. Depth -1 is what every list source in this class reports; only the
		// directory walk passes a caller-given depth.
		importFilesInBackground(new FileUtils.FileSource() {
			public File[] getFiles() {
				return files.toArray(new File[files.size()]);
			}

			public int getDirectoryDepth() {
				return -1;
			}
		}, newDb);
	}

	/**
	 * Returns at once. importDirectory reports its own errors in dialogs, so nothing propagates
	 * back to the caller.
	 */
	public static void importDirectoryInBackground(final File directory, final WritableDatabaseService destination, final int treeDepthOfDirectory) {
		Runnable importRunnable = new Runnable() {
			public void run() {
				importDirectory(directory, destination, treeDepthOfDirectory);
			}
		};
		new Thread(importRunnable, ".import directory").start();
	}

	/**
	 * Strips the base path and one separator character. For example, base /tmp/x and file
	 * /tmp/x/a/b.fa give "a/b.fa". A file outside the base keeps its absolute path.
	 */
	private static String relativePath(File base, File file) {
        String filePath = file.getAbsolutePath();
        String basePath = base.getAbsolutePath();
        if (filePath.startsWith(basePath)) {
            return filePath.substring(basePath.length() + 1);
        }
        return filePath;
	}

	/**
	 * Reset the import state (remembered dialog choice and FASTA importer state) so we can
	 * start a fresh import rather than using state left over from a prior import.
	 */
	private static void resetImportState() {
		// Clears the remembered answer to the import-as-alignment dialog and the FASTA importer's
		// static remembered choice. Callers run this both before and after an import, so a prior
		// answer is never reused silently.
		Dialogs.resetDialogPreference("importCurrentSequencesAsAlignmentRatherThanAsSeparateSequences");
		FastaImporter.rememberedChoice = null;
	}

	private static void importDirectory(final File rootDir, WritableDatabaseService destination, int maxDepth) {
        // Timer feeds logIfSlow below, which logs only when the whole import takes more than 1000
        // ms.
        long startTime = ApplicationLog.startTimer();
        final ProgressFrame progressFrame = new ProgressFrame("Importing Directory", "Importing directory");

        List<File> skippedFiles = new ArrayList<File>();

		resetImportState();
		try {
			// A folder importer gets the first chance at the directory. A null result makes the
			// directory get walked file by file instead.
			if (tryFolderImporters(rootDir, destination, progressFrame) == null) {
				importDirectoryRecursively(rootDir, destination, maxDepth, progressFrame, skippedFiles);
			}
		} catch (DocumentImportException.Canceled canceled) {
			// Cancellation closes the progress frame without showing an error dialog.
			progressFrame.cancel();
		} catch (DocumentImportException e) {
			showImportError(e);
		} catch (IOException e) {
			showImportError(e);
		} catch (DatabaseServiceException e) {
			showImportError(e);
		} finally {
			// Runs on every outcome, so the remembered choices are cleared and the progress frame
			// is completed even after an error.
			resetImportState();
			progressFrame.setComplete();
		}
        // Choices remembered during the walk (the recursion uses AskUserOnce) are dropped only
        // after the whole tree has been processed.
        SequenceListBuilder.clearRememberedChoices();

        ApplicationLog.logIfSlow(startTime, 1000L, "ImportDirectory");

        // skippedFiles is filled by the registry's grouping across all folders. The files are
        // listed relative to the root so the user can find them.
        if ((!skippedFiles.isEmpty())) {
            StringBuilder msg = new StringBuilder("<html>The import format for these files is unknown or ambiguous.<br/>" +
                    "Use <i>Import Files...</i> to select an import format for each file.<br/>");
            for (File file : skippedFiles) {
                msg.append("<br/>").append(relativePath(rootDir, file));
            }
            Dialogs.showMessageDialog(msg.toString(), "Import Directory skipped files");
        }
    }

	/**
	 * The first folder importer whose tentative detection returns ACCEPT_FILE handles the
	 * directory; the remaining importers are not asked. Returns that importer's result, or null
	 * when none accepts.
	 */
	private static WritableDatabaseService tryFolderImporters(File rootDir, WritableDatabaseService destination, ProgressListener progress) throws DocumentImportException {
		List<DatabaseFolderImporter> folderImporters = importers.getFolderImporters();
		for (DatabaseFolderImporter folderImporter : folderImporters) {
			if (folderImporter.tentativeAutoDetect(rootDir).equals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE)) {
				if (destination == null) {
					// The destination is prompted for only after an importer has accepted, so a
					// plain directory produces no extra prompt here.
					destination = ResultsManager.chooseDestinationFolder(false, null, null, null, null, null);
				}
				// The progress is split into two equal halves: gathering options, then the import
				// itself.
				CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 2);
				compositeProgressListener.beginSubtask();
				Options options = ImportRunner.getFolderImportOptions(folderImporter, rootDir, destination, compositeProgressListener);
				compositeProgressListener.beginNextSubtask();

				try {
					return folderImporter.importFolder(rootDir, destination, options, compositeProgressListener);
				} catch (IOException e) {
					// Read failures are rewrapped so the caller's DocumentImportException handler
					// reports them.
					throw new DocumentImportException("Failed to import database: " + e.getMessage(), e);
				}
			}
		}
		return null;
	}

	/**
	 * Mirrors the directory tree in the database. Importing /data/run, which has subfolder s1,
	 * into folder F creates F/run and F/run/s1. Subfolders are imported before this folder's own
	 * files. A null return means cancellation or no destination, and each caller up the chain
	 * returns null in turn.
	 */
	@Nullable
	static List<AnnotatedPluginDocument> importDirectoryRecursively(final File rootDir, WritableDatabaseService destination, final int remainingDepth, ProgressListener progress, List<File> skippedFiles) throws DatabaseServiceException, DocumentImportException, IOException {

		// The prompt happens only at the top level, because recursive calls pass the child folder
		// created at this level.
		if (destination == null) {
			destination = ResultsManager.chooseDestinationFolder(false, null, null, null, null, null);
		}
		if (destination != null) {
			// Every level, including the root, gets its own child folder named after the
			// directory.
			destination = destination.createChildFolder(rootDir.getName());
		}
		if (destination == null) {
			return null; //somehow we failed to obtain a database to use
		}

		// Directories whose names start with "." are skipped. The file filter further down applies
		// no such rule to file names.
		File[] subFolders = rootDir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				//skip hidden folders
				return !pathname.getName().startsWith(".") && pathname.isDirectory();
			}
		});
		// listFiles returns null when rootDir is missing, is not a directory, or cannot be read.
		if (subFolders == null) {
			throw new DocumentImportException("Could not find or could not read directory '" + rootDir.getAbsolutePath() + '\'');
		}
		// Equal shares: one per subfolder plus one for this folder's files. Three subfolders give
		// four quarters.
		CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, subFolders.length + 1);
		List<AnnotatedPluginDocument> allDocuments = new ArrayList<AnnotatedPluginDocument>();

		//first import all sub-folders
		for (File subFolder : subFolders) {
			compositeProgressListener.beginSubtask(subFolder.getName());
			// Checked right after each subtask starts, so a cancel stops before the next subfolder
			// begins.
			if (compositeProgressListener.isCanceled()) {
				return null;
			}
			// remainingDepth is passed to every level unchanged.
			List<AnnotatedPluginDocument> subFolderDocs = importDirectoryRecursively(subFolder, destination, remainingDepth, compositeProgressListener, skippedFiles);
			if (subFolderDocs == null) {
				return null; //import cancelled
			}
			allDocuments.addAll(subFolderDocs);
		}

		//and then import the documents in this folder into the database we created for this folder
		compositeProgressListener.beginSubtask();
		if (compositeProgressListener.isCanceled()) {
			return null;
		}
		// The listing happens each time getFiles is called, not when the source is built. An
		// unreadable directory yields an empty array rather than null.
		FileUtils.FileSource folderFiles = new FileUtils.FileSource() {
			@Override
			public File[] getFiles() {
				File[] files = rootDir.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						return pathname.isFile();
					}
				});
				return files == null ? new File[0] : files;
			}

			@Override
			public int getDirectoryDepth() {
				return remainingDepth;
			}
		};
		// Documents are not selected here. Sequence-list questions are asked once (AskUserOnce),
		// recursive grouping is on, and unknown or ambiguous files are added to skippedFiles.
		List<AnnotatedPluginDocument> childDocuments = importFilesAndSelect(folderFiles, destination,
				false, compositeProgressListener, SequenceListBuilder.CreateSequenceListAction.AskUserOnce, ImportUtilities.ImportDocumentType.AskUser, true, skippedFiles);

		allDocuments.addAll(childDocuments);
		return allDocuments;
	}

	/**
	 * A null source is ignored. Otherwise the import runs on its own thread with selection
	 * requested, and imports slower than 1000 ms are logged.
	 */
	public static void importFilesInBackground(final FileUtils.FileSource sources, final WritableDatabaseService destination) {
		if (sources != null) {
			Runnable importRunnable = new Runnable() {
				public void run() {
                    long startTime = ApplicationLog.startTimer();
					importFiles(sources, destination, true);
                    ApplicationLog.logIfSlow(startTime, 1000L, "Import");
				}
			};
			new Thread(importRunnable, ".import files").start();
		}
	}

    /**
     * @param file The file to check if it is an importable zip file
     * @return True if the file is a plain .zip file, false if the file has an extension associated with a compressed
     *         file format, or is a .geneious.zip or .tutorial.zip file.
     */
    static boolean isImportableZip(File file){
        // The name is lower-cased, so "DATA.ZIP" qualifies. The CompressionUtilities check
        // excludes names the application treats as compressed single files.
        String name = file.getName().toLowerCase();
        return name.endsWith(".zip") && !name.endsWith(".geneious.zip") && !name.endsWith(".tutorial.zip") && CompressionUtilities.getCompressedFile(file) == null;
    }

    /**
	 * @param sources Source files to import.
	 * @return The directory the zip file was unzipped to or {@code null} if the files cannot be unzipped
	 */
	private static File unzipSingleArchive(FileUtils.FileSource sources) {
		File zipFile;
		// Applies only when the source holds exactly one file and that file is a plain zip.
		// zipFile is assigned only when the first two tests pass.
		if(sources != null && sources.getFiles().length == 1 && isImportableZip(zipFile = sources.getFiles()[0])) {
			String tempPrefix = FileUtilities.getFileNameWithoutExtension(zipFile);
			File tempDirectory;
			try {
				tempDirectory = FileUtilities.createTempFile(tempPrefix, true);
				tempDirectory.mkdir();
				// Unpacks into the new temp directory. The caller imports that directory and then
				// deletes it.
				FileUtilities.unzip(zipFile, tempDirectory, ProgressListener.EMPTY);
                return tempDirectory;
			} catch (IOException e){
				// A failed unzip is logged quietly and null is returned, so the caller imports the
				// zip as an ordinary file.
				ErrorUtilities.handleExceptionQuietly(e);
			}
		}
  		return null;
	}

    /**
	 * Import multiple files into multiple possible documents with a destination.
	 *
	 * @param sources The source files
     * @param destination Database to add the imported documents to. If null the user will be prompted to select a folder
     *                    the documents will be added to.
	 */
	public static void importFiles(final FileUtils.FileSource sources, WritableDatabaseService destination, final boolean selectImportedDocuments) {

		// A single plain zip is treated as a directory import with depth -1. In that branch the
		// selectImportedDocuments flag has no effect, and the temp directory is deleted after the
		// import.
		File zipDirectory = unzipSingleArchive(sources);
		if (zipDirectory != null) {
			importDirectory(zipDirectory, destination, -1);
			FileUtilities.deleteDirectory(zipDirectory, ProgressListener.EMPTY);
		} else {
			resetImportState();
			try {
				// No progress is passed in here; sequence-list and type questions default to
				// AskUser, and grouping is not recursive.
				importFilesAndSelect(sources, destination, selectImportedDocuments, null,
						SequenceListBuilder.CreateSequenceListAction.AskUser, ImportUtilities.ImportDocumentType.AskUser, false, null);

			} catch (DocumentImportException e) {
				showImportError(e);
			} catch (IOException e) {
				showImportError(e);
			} finally {
				resetImportState();
			}
		}

	}

	/**
	 * FileNotFoundException is tested before IOException because it is a subclass of it. A
	 * cancellation shows nothing, and any other exception, including DatabaseServiceException,
	 * gets a generic error dialog.
	 */
	private static void showImportError(Exception exception) {
		if (exception instanceof FileNotFoundException) {
            Dialogs.showMessageDialog("Unable to open file: File not found",
                "Unable to open file", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
		} else if (exception instanceof IOException) {
            Dialogs.showMessageDialog("Unable to read file: " + exception.getMessage(),
                "Unable to read file", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
        } else if (!(exception instanceof DocumentImportException.Canceled)) {
			ErrorUtilities.showErrorDialog(exception, "Unable to open file", Dialogs.DialogIcon.INFORMATION);
		}
	}

    /**
     * Synchronous variant that throws its failures to the caller instead of showing dialogs.
     */
    public static List<AnnotatedPluginDocument> importFileList(List<File> files, WritableDatabaseService destination) throws DatabaseServiceException, DocumentImportException {
        return importFileListWithAction(files, destination, SequenceListBuilder.CreateSequenceListAction.AskUser);
    }

    public static List<AnnotatedPluginDocument> importFileListWithAction(List<File> files, WritableDatabaseService destination, SequenceListBuilder.CreateSequenceListAction sequenceListAction) throws DatabaseServiceException, DocumentImportException {
        return importFileListWithType(files, destination, sequenceListAction, ImportUtilities.ImportDocumentType.AskUser);
    }

    /**
     * Runs with no progress display (ProgressListener.EMPTY). Read errors come back as
     * DocumentImportException.
     */
    public static List<AnnotatedPluginDocument> importFileListWithType(final List<File> files, WritableDatabaseService destination, SequenceListBuilder.CreateSequenceListAction sequenceListAction, ImportUtilities.ImportDocumentType importType) throws DatabaseServiceException, DocumentImportException {
        FileUtils.FileSource fileSet = new FileUtils.FileSource() {
            public File[] getFiles() {
                return files.toArray(new File[files.size()]);
            }

            public int getDirectoryDepth() {
                return -1;
            }
        };
        File zipDirectory = unzipSingleArchive(fileSet);
        try {
            if (zipDirectory != null) {
                // The zip branch uses a fresh skipped-files list that is never shown. This branch
                // returns null if the recursive import does.
                List<AnnotatedPluginDocument> importedDocuments = importDirectoryRecursively(zipDirectory, destination, -1, ProgressListener.EMPTY, new ArrayList<File>());
                FileUtilities.deleteDirectory(zipDirectory, ProgressListener.EMPTY);
                return importedDocuments;
            } else {
                resetImportState();
                return importFilesAndSelect(fileSet, destination, false, ProgressListener.EMPTY,
                        sequenceListAction, importType, false, null);
            }
        } catch (DocumentImportException.Canceled canceled) {
            // Converts a cancellation into an unchecked error. The given message assumes it cannot
            // occur with the EMPTY listener used here.
            throw new RuntimeException("This should not be possible as a null ProgressListener was supplied to importFilesNow.");
        } catch (IOException e) {
           throw new DocumentImportException(e.getMessage(), e);
        } finally {
            resetImportState();
        }

    }

	/**
	 * Imports the files and then either selects the new documents or marks them unread. Returns
	 * every imported document, or an empty list when no destination is chosen.
	 */
	private static List<AnnotatedPluginDocument> importFilesAndSelect(FileUtils.FileSource sources, WritableDatabaseService destination, boolean selectImportedDocuments, ProgressListener progress, SequenceListBuilder.CreateSequenceListAction createSequenceListAction, ImportUtilities.ImportDocumentType importDocumentType, boolean importRecursively, List<File> skippedFiles) throws DocumentImportException, IOException {
		final AtomicBoolean selectDocuments = new AtomicBoolean(selectImportedDocuments);
		// If the main frame regains focus from another JFrame while the import runs, selection is
		// turned off, so the user's current view is left alone.
		WindowFocusListener focusListener = new WindowFocusListener() {

			@Override
			public void windowLostFocus(WindowEvent e) {
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
				if(e.getOppositeWindow() instanceof JFrame) {
					selectDocuments.set(false);
				}
			}
		};
		if(GuiUtilities.getMainFrame() != null) {
			GuiUtilities.getMainFrame().addWindowFocusListener(focusListener);
		}
		// A null destination triggers a prompt. A second null means nothing is imported and an
		// empty list is returned.
		if (destination == null) {
			destination = ResultsManager.chooseDestinationFolder(false, null, null, null, null, "Select destination folder:");
			if (destination == null) { // user cancelled
				return Collections.emptyList();
			}
		}

		JFrame mainFrame = GuiUtilities.getMainFrame();

		List<AnnotatedPluginDocument> allImportedDocuments = Collections.emptyList();
		try {
			// Measured before importing. If the folder was empty beforehand, nothing is marked
			// unread afterwards.
			boolean destinationServiceWasEmpty = destination.getDocumentCount(false) == 0;
			try {
				// No callback, no alphabet, and import results are not reported.
				allImportedDocuments = importFilesWithAggregator(sources, destination, null, progress, createSequenceListAction, importDocumentType, null, importRecursively, skippedFiles, false);
            } catch (RuntimeException e) {
                Throwable cause = e.getCause();
                // Checked causes wrapped in a RuntimeException are unwrapped into
                // DocumentImportException so callers get a checked import error. Any other
                // RuntimeException is rethrown unchanged.
                if (cause instanceof DocumentOperationException || cause instanceof XMLSerializationException || cause instanceof IOException) {
                    throw new DocumentImportException(cause.getMessage(), cause);
                } else {
                    throw e;
                }
            }
            // Selection is skipped when the view preference is off or more than 100 documents were
            // imported.
            if (!ViewPreferences.isSelectImportedDocuments() || allImportedDocuments.size() > 100) {
                selectDocuments.set(false);
            }
			if (selectDocuments.get()) {
				List<URN> documentsToSelect = new ArrayList<URN>();
				DatabaseService serviceOfLastAdded = null;
				for (AnnotatedPluginDocument annotatedPluginDocument : allImportedDocuments) {
					// A tutorial document replaces anything chosen so far and ends the scan, so
					// only that tutorial is selected.
					if(annotatedPluginDocument.getDocumentClass().getName().contains("TutorialPluginDocument")) {
						// we are opening a tutorial
						// if we opened one we only want to select that one tutorial
						documentsToSelect.clear();
						documentsToSelect.add(annotatedPluginDocument.getURN());
						break;
					}
					DatabaseService database = annotatedPluginDocument.getDatabase();
					if (database == null) {
						continue;
					}
					// Tracks the last database documents were added to. For documents in A, A,
					// then B, the list ends as [B's document]. A document in a database whose ID
					// starts with the last one's ID (a child) is skipped: it is not added, and the
					// last database is not updated.
					if (serviceOfLastAdded != null && database != serviceOfLastAdded) {
						if (database.getUniqueID().startsWith(serviceOfLastAdded.getUniqueID())) {
							//the documents have been added to a child database, just leave them selected
							continue;
						}
						//only select the documents from the last database we added to
						documentsToSelect.clear();
					}
					serviceOfLastAdded = database;
					documentsToSelect.add(annotatedPluginDocument.getURN());
				}
				DocumentUtilities.selectDocuments(documentsToSelect);
			}

			// Unread marking applies only when nothing was selected and the destination already
			// held documents.
			if (!selectDocuments.get() && !destinationServiceWasEmpty) {
				List<AnnotatedPluginDocument> addedDocuments = new ArrayList<AnnotatedPluginDocument>();
				for (AnnotatedPluginDocument doc : allImportedDocuments) {
					// Reference comparison, so only documents placed directly in the destination
					// are marked, not those in child folders.
					if (doc.getDatabase() == destination) {
						// only documents added directly to the destination, not to child folders
						addedDocuments.add(doc);
					}
				}
				markDocumentsUnread(addedDocuments);
			}
		} catch (ProOnlyException e) {
			// Converts the pro-only failure into an import error the callers already handle.
			throw new DocumentImportException(e.getMessage(), e);
		} finally {
			// The focus listener is removed on the way out of the try block so the main frame does
			// not keep a stale reference.
			if(GuiUtilities.getMainFrame() != null) {
				GuiUtilities.getMainFrame().removeWindowFocusListener(focusListener);
			}
		}
		return allImportedDocuments;
	}

	/**
	 * Marks each document unread in list order. Cancelling the progress frame stops the loop, so
	 * later documents stay as they were.
	 */
	private static void markDocumentsUnread(List<AnnotatedPluginDocument> newDocuments) {
		ProgressFrame progress = new ProgressFrame("Marking documents unread", "Marking documents unread");
		for (int i = 0; i < newDocuments.size(); i++) {
			newDocuments.get(i).setUnread(true);
			// Progress is reported after each document as i/size. For 4 documents that is 0, 0.25,
			// 0.5, 0.75, and the frame is completed at the end.
			if (progress.setProgress(((double) i) / newDocuments.size())) {
				//the progress frame was cancelled
				break;
			}
		}
		progress.setComplete();
	}

	/**
	 * Import multiple files into multiple possible documents with a destination. Action is in the foreground (so will
	 * block the user interface) and can be cancelled via the ProgressListener.
	 *
	 * @param sources     The source files
	 * @param destination The destination for the imported documents.
	 * @param callback    Callback that will receive the documents or null in order to add the files to a destination. One of callback or destination should be supplied
	 * @param progress    Progress. If null a progress will be created that will be displayed in a frame.
	 * @param importDocumentType The document type to import as
	 * @param alphabet The alphabet imported sequences will be treated as, or null
	 * @throws java.io.IOException If an error occurs in reading the file. (This includes FileNotFoundExceptions)
	 * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
	 *                             If an error occurs in importing the document
	 */
	static List<AnnotatedPluginDocument> importFilesWithAlphabet(FileUtils.FileSource sources,
                                                                 WritableDatabaseService destination,
                                                                 DocumentFileImporter.ImportCallback callback,
                                                                 ProgressListener progress,
                                                                 SequenceListBuilder.CreateSequenceListAction createSequenceListAction,
                                                                 ImportUtilities.ImportDocumentType importDocumentType,
                                                                 SequenceDocument.Alphabet alphabet) throws IOException, DocumentImportException {
        // Fixed settings for this entry point: no recursive grouping, no skipped-files list, and
        // import results are reported.
        boolean importRecursively = false;
        List<File> skippedFiles = null;
        boolean reportImportResults = true;

		return importFilesInternal(sources, destination, callback, progress, createSequenceListAction, importDocumentType, alphabet, importRecursively, skippedFiles, reportImportResults);
	}

    private static List<AnnotatedPluginDocument> importFilesInternal(FileUtils.FileSource sources, WritableDatabaseService destination, DocumentFileImporter.ImportCallback callback, ProgressListener progress, SequenceListBuilder.CreateSequenceListAction createSequenceListAction, ImportUtilities.ImportDocumentType importDocumentType, SequenceDocument.Alphabet alphabet, boolean importRecursively, List<File> skippedFiles, boolean reportImportResults) throws IOException, DocumentImportException {

        // Writes the depth into the shared static registry before grouping, so imports running at
        // the same time share this setting.
        importers.setDirectoryDepth(sources.getDirectoryDepth());
		ProgressListener compositeProgress = progress;
		// Without a progress listener, callback imports and headless runs get no display; other
		// imports get a visible ProgressFrame.
		if (progress == null) {
			if (callback != null || Geneious.isHeadless()) {
				compositeProgress = ProgressListener.EMPTY;
			} else {
				compositeProgress = new ProgressFrame("Importing Files", "Importing files");
			}
		}
        // Stays indeterminate until createCompositeListener knows the file sizes.
        compositeProgress.setIndeterminateProgress();
		try {
			// Each call starts a new Results aggregator, and retries within the call reuse it.
			return importFilesWithAggregator(sources, destination, callback, compositeProgress, createSequenceListAction, importDocumentType, alphabet, importRecursively, skippedFiles, reportImportResults, new DocumentAggregatingImportCallback.Results());
		} finally {
			if (compositeProgress instanceof ProgressFrame) {
				((ProgressFrame) compositeProgress).setComplete();
			}
		}
	}

	/**
	 * Splits the same sources into three groups: files with neither special extension, feature
	 * files, and alignment files. It imports them in that order, so ref.fasta, genes.gff and
	 * reads.bam are handled fasta, then gff, then bam. Documents from every group and every retry
	 * accumulate in the aggregator, and the aggregator's list is returned.
	 */
	private static List<AnnotatedPluginDocument> importFilesWithAggregator(FileUtils.FileSource sources,
                                                                           WritableDatabaseService destination,
                                                                           DocumentFileImporter.ImportCallback callback,
                                                                           ProgressListener compositeProgress,
                                                                           SequenceListBuilder.CreateSequenceListAction createSequenceListAction,
                                                                           ImportUtilities.ImportDocumentType importDocumentType,
                                                                           SequenceDocument.Alphabet alphabet,
                                                                           boolean importRecursively,
                                                                           List<File> skippedFiles,
                                                                           boolean reportImportResults,
                                                                           final DocumentAggregatingImportCallback.Results aggregator) throws DocumentImportException {
        ListMultimap<DocumentFileImporter, ImportCandidate> importerMap = importers.groupFilesByImporter(sources, importRecursively, ProgressListener.EMPTY, skippedFiles,
                extension -> !alignmentExtensions.contains(extension) && !featureExtensions.contains(extension));

        ListMultimap<DocumentFileImporter, ImportCandidate> featureImportFiles = importers.groupFilesByImporter(sources, importRecursively, ProgressListener.EMPTY, skippedFiles,
                extension -> featureExtensions.contains(extension));

        ListMultimap<DocumentFileImporter, ImportCandidate> associatedImportFiles = importers.groupFilesByImporter(sources, importRecursively, ProgressListener.EMPTY, skippedFiles,
                extension -> alignmentExtensions.contains(extension));

        CompositeProgressListener progress = createCompositeListener(compositeProgress, importerMap, featureImportFiles, associatedImportFiles);
        // Null means there was nothing of non-zero size to import, for example an empty source or
        // only empty files.
        if (progress == null) {
            return Collections.emptyList();
        }

		Proxy pool = null;
		try {
			// An Objective-C autorelease pool spans the whole import and is released in the
			// finally block.
			pool = ObjcAutoreleasePool.create();
			for(ListMultimap<DocumentFileImporter, ImportCandidate> importMap : Arrays.asList(importerMap, featureImportFiles, associatedImportFiles)) {
                ImportRunner.importGroupedFiles(destination, createSequenceListAction,
						importDocumentType, alphabet, importRecursively, callback, importMap, reportImportResults, progress, aggregator);
				// Files the importers flagged for another attempt are re-imported by a recursive
				// call with the same aggregator and progress.
				if(!aggregator.filesToRetry.isEmpty()) {
					// need to redo the import
					progress.beginSubtask();
					// The retry list is copied and then cleared before recursing, so the recursive
					// call starts with an empty retry list of its own.
					final List<File> retryList = new ArrayList<File>(aggregator.filesToRetry);
					FileUtils.FileSource newsources = new FileUtils.FileSource() {
						@Override
						public File[] getFiles() {
							return retryList.toArray(new File[retryList.size()]);
						}

						@Override
						public int getDirectoryDepth() {
							return -1;
						}
					};
					aggregator.filesToRetry.clear();
					importFilesWithAggregator(newsources, destination, callback, progress, createSequenceListAction, importDocumentType, alphabet, importRecursively, skippedFiles, reportImportResults, aggregator);
					// the import callback has now added documents to aggregator.documents
				}
			}
			return aggregator.documents;
		} finally {
			progress.setComplete();
			if (compositeProgress instanceof ProgressFrame) {
				((ProgressFrame) compositeProgress).setComplete();
			}
			ObjcAutoreleasePool.release(pool);
		}
	}

	/**
	 * Builds a progress listener weighted by each candidate's main-file length. Returns null,
	 * after setting the parent to 1.0, when the total is zero.
	 */
	private static CompositeProgressListener createCompositeListener(ProgressListener parentProgress, ListMultimap<DocumentFileImporter, ImportCandidate> importerMap, ListMultimap<DocumentFileImporter, ImportCandidate> secondImporterMap, ListMultimap<DocumentFileImporter, ImportCandidate> thirdImporterMap) {
		List<ImportCandidate> pairs = new ArrayList<ImportCandidate>(importerMap.values());
		pairs.addAll(secondImporterMap.values());
		pairs.addAll(thirdImporterMap.values());
        boolean hasMultipleFiles = false;
		for(ImportCandidate pair : pairs) {
		    // If any candidate has more than one file, an extra slot is reserved for the
		    // associated files.
		    hasMultipleFiles |= (pair.files.size() > 1);
        }
		double[] fileSizes = new double[pairs.size() + (hasMultipleFiles ? 1 : 0)];
		double totalSize = 0;
		for (int i = 0; i < pairs.size(); i++) {
			fileSizes[i] = pairs.get(i).mainFile.length();
            totalSize+=fileSizes[i];
        }
        if(MachineAccuracy.same(totalSize, 0.0)) {
            //all the files were 0 length so we don't need to do anything
            parentProgress.setProgress(1.0);
            return null;
        }
        //if we are adding an extra pseudo-file for associated files, give it a 50% weighting
        if(hasMultipleFiles) {
            // The extra slot gets half the total. Candidates of 100 and 300 bytes, one with two
            // files, give weights [100, 300, 200].
            fileSizes[fileSizes.length - 1] = totalSize / 2;
        }
        return new CompositeProgressListener(parentProgress, fileSizes);
	}

	/**
	 * No destination is given; documents are collected by the recording callback and returned.
	 * Because a callback is supplied, a null progress listener means no progress display.
	 */
	public static List<AnnotatedPluginDocument> importFileToDocuments(File file, ProgressListener progressListener)
            throws IOException, DocumentImportException {
		DocumentFileImporterThatRecordsDocuments importCallback = new DocumentFileImporterThatRecordsDocuments();

		resetImportState();
		try {
			importFilesWithAlphabet(toSingleFileSource(file), null, importCallback, progressListener, SequenceListBuilder.CreateSequenceListAction.CreateSequenceList, ImportUtilities.ImportDocumentType.AskUser, null);
		} finally {
			resetImportState();
		}
		return importCallback.getDocuments();
	}

	/**
	 * Imports one file into the given service, building sequence lists without asking. A null
	 * progress shows a frame unless headless.
	 */
	public static List<AnnotatedPluginDocument> importFileIntoService(File file, WritableDatabaseService destination,
			ProgressListener progress) throws IOException, DocumentImportException {
		resetImportState();
		try {
			return importFilesWithAlphabet(toSingleFileSource(file), destination, null, progress,
                    SequenceListBuilder.CreateSequenceListAction.CreateSequenceList, ImportUtilities.ImportDocumentType.AskUser, null);
		} finally {
			resetImportState();
		}
	}


	/**
	 * Same as the single-file variant, but the caller chooses the sequence-list action.
	 */
	public static List<AnnotatedPluginDocument> importFileListIntoService(List<File> fileList, WritableDatabaseService destination,
																		  ProgressListener progress, SequenceListBuilder.CreateSequenceListAction createSequenceListAction) throws IOException, DocumentImportException {
		resetImportState();
		try {
			return importFilesWithAlphabet(toFileListSource(fileList), destination, null, progress, createSequenceListAction,
                    ImportUtilities.ImportDocumentType.AskUser, null);
		} finally {
			resetImportState();
		}
	}

	/**
	 * Removal from the shared registry affects only groupings done after this call.
	 */
	public static void removeFileImporter(DocumentFileImporter importer) {
		importers.removeFileImporter(importer);
	}

	public static void removeFolderImporter(DatabaseFolderImporter importer) {
		importers.removeFolderImporter(importer);
	}

	/**
	 * @param file The file to wrap
	 * @return A source consisting of the given file
	 */
	private static FileUtils.FileSource toSingleFileSource(final File file) {
        return new FileUtils.FileSource() {
            public File[] getFiles() {
                return new File[] {file};
            }

            public int getDirectoryDepth() {
                return -1;
            }
        };
	}

	/**
	 * @param files The list of files to wrap
	 * @return A source for the list of files
	 */
	private static FileUtils.FileSource toFileListSource(final List<File> files) {
        return new FileUtils.FileSource() {
            public File[] getFiles() {
                return files.toArray(new File[files.size()]);
            }

            public int getDirectoryDepth() {
                return -1;
            }
        };
	}

	/**
	 * No destination is given, so documents reach only the supplied callback. A null progress
	 * listener means no display.
	 */
	public static List<AnnotatedPluginDocument> importFilesWithCallback(List<File> files, DocumentFileImporter.ImportCallback callback, ImportUtilities.ImportDocumentType importDocumentType, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        ArrayList<AnnotatedPluginDocument> annotatedPluginDocuments = new ArrayList<AnnotatedPluginDocument>();
        importFilesWithAlphabet(new FileUtils.FileSource(){

            @Override
            public File[] getFiles() {
                return files.toArray(new File[0]);
            }

            @Override
            public int getDirectoryDepth() {
                return -1;
            }
        }, null, callback, progressListener, SequenceListBuilder.CreateSequenceListAction.CreateSequenceList, importDocumentType, alphabet);

        // the imported documents go to the callback; the returned list stays empty
        return annotatedPluginDocuments;
    }

    public static List<DocumentFileImporter> getFileImporters() {
		return importers.getFileImporters();
	}

	public static List<DatabaseFolderImporter> getFolderImporters() {
		return importers.getFolderImporters();
	}

	/**
	 * Package-level entry point. Returns once the chooser is done, and the import itself continues
	 * on a background thread.
	 */
	static void promptAndImport(List<File> files) {
		importWithPrompt(files);
	}

	/**
	 * Collects documents for importFileToDocuments. Importers must hand over annotated documents;
	 * the plain PluginDocument overload throws.
	 */
	private static class DocumentFileImporterThatRecordsDocuments extends DocumentFileImporter.ImportCallback {
		final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
		public List<AnnotatedPluginDocument> getDocuments() {
			return documents;
		}

		public AnnotatedPluginDocument addDocument(PluginDocument document) {
			throw new IllegalStateException("add PluginDocument shouldn't get called");
		}

		@Override
		public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
			documents.add(annotatedPluginDocument);
			return annotatedPluginDocument;
		}
	}

}
