/*
 * Saves newly created documents into a writable database folder and can select them afterwards.
 * saveNewDocuments gets a destination from resolveDestination, which either takes the currently
 * selected writable service or shows showDestinationDialog on the Swing event thread. It then
 * wraps the documents in a DocumentCache and copies each one not already in the local repository
 * into that folder. All of this runs under a class-wide lock. The last folder chosen in a dialog
 * is remembered in user preferences under "lastSaveToDestination" and used as the next default.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.iseek.application.ServiceTreeComboBoxNewFolderAction;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.iseek.standard.preferences.StandardPreferences;
import com.nordedex.utilities.EdtUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class NewDocumentSaver {
	/**
	 * Held for the whole save run, so saves from background threads and synchronous callers happen
	 * one at a time.
	 */
	private static final Object saveLock = new Object();
	/**
	 * Per-user preference node that holds the unique ID of the last chosen destination between
	 * sessions.
	 */
	private static final Preferences preferences = Preferences.userNodeForPackage(NewDocumentSaver.class);


	/**
	 * If pluginDocuments is non-null it is used and annotatedDocuments is ignored; otherwise
	 * annotatedDocuments must be non-null. extraDocuments is read only when the
	 * select-new-documents preference is on. Synchronous calls return the saved documents, or an
	 * empty list when no destination is chosen. Asynchronous calls always return null.
	 */
	public static List<AnnotatedPluginDocument> saveNewDocuments(final List<PluginDocument> pluginDocuments, final List<AnnotatedPluginDocument> annotatedDocuments, WritableDatabaseService destination/*null=resolve from preferences or prompt*/,
			final boolean includeSavedDocuments, final boolean markAsUnread, final List<AnnotatedDocument> extraDocuments/*will be included in selection at the end*/,
			boolean synchronous/*if false we spawn a new thread*/, final ProgressListener progressListener, final boolean validateDocuments) {
		
		// Filled inside the runnable. In asynchronous mode it is filled on the background thread
		// and never handed back to the caller.
		final ArrayList<AnnotatedPluginDocument> savedDocuments = new ArrayList<AnnotatedPluginDocument>();

		if(destination == null) {
			destination = resolveDestination(false, null, null);
		}

		// A destination with no parent service is treated as gone, so the dialog is forced open
		// with an explanation instead of applying the preference policy.
		if(destination != null && destination.getParentService() == null) { //make sure it hasn't been removed/disconnected etc
			destination = resolveDestination(true, null, "Some new documents cannot be saved because their original destination folder is no longer available. Choose another folder to save to:");
		}
		if(destination == null) {
			if(synchronous) {
				return savedDocuments;
			}
			return null;
		}
		final WritableDatabaseService destinationFinal = destination;

		Runnable saveRunnable = new Runnable() {
			public void run() {
                synchronized(saveLock) {
                    DocumentCache cache = new DocumentCache();

                    //convert to the annotated plugin documents or annotated documents
                    if(pluginDocuments != null) {
                        // Null entries are skipped, so the cache and the progress subtasks count
                        // only real documents.
                        for(PluginDocument pluginDocument : pluginDocuments) {
                            if(pluginDocument != null) {
                                cache.addDocument(new AnnotatedDocumentImplementation(pluginDocument));
                            }
                        }
                    } else {
                        for(AnnotatedPluginDocument document : annotatedDocuments) {
                            // Each annotated document is cast, so each one must actually be an
                            // AnnotatedDocument.
                            cache.addDocument((AnnotatedDocument) document);
                        }
                    }

                    // Documents are marked unread only when they will not be selected at the end.
                    // Documents already in the local repository keep their read state.
                    if(markAsUnread && !(includeSavedDocuments && StandardPreferences.isSelectNewDocuments())) {
                        for(int i = 0; i < cache.size(); i++) {
                            AnnotatedDocument pluginDocument = cache.getDocument(i);
                            if(!pluginDocument.isInLocalRepository()) {
                                pluginDocument.setUnread(true);
                            }
                        }
                    }

                    // Math.max keeps at least one subtask, so an empty cache still gives the
                    // composite listener a valid count.
                    CompositeProgressListener progress = new CompositeProgressListener(progressListener, Math.max(1, cache.size()));
                    for(AnnotatedDocument document : cache) {
                        progress.beginSubtask();
                        // Cancelling stops the loop and skips selection. Documents saved before
                        // the cancel stay saved.
                        if(progress.isCanceled()) {
                            return;
                        }

                        try {
                            if(validateDocuments) {
                                String error = document.confirmDocumentValid();
                                // An invalid document is reported in a dialog and left out of both
                                // the saved list and the selection.
                                if(error != null) {
                                    Dialogs.showMessageDialog("Invalid document: " + document.getName() + " " + error);
                                    continue; //continue saving other documents
                                }
                            }
                            // Documents already stored are passed through unchanged. Others are
                            // copied, and the copy returned by the folder is what goes into the
                            // list.
                            if(document.isInLocalRepository()) {
                                savedDocuments.add(document);
                            } else {
                                savedDocuments.add(destinationFinal.addDocumentCopy(document, progress));
                            }
                        } catch(DatabaseServiceException e) {
                            // Save errors that happen after cancellation are silent. Otherwise
                            // each error is reported and the loop goes on with the next document.
                            if(!progress.isCanceled()) {
                                e.printStackTrace();
                                ErrorReporter.reportError("Failed to save " + document.getName(), e);
                            }
                        }
                    }

                    if(progress.isCanceled()) {
                        return;
                    }

                    // Saved documents are selected only when includeSavedDocuments is true. The
                    // extra documents are always added to the selection.
                    if(StandardPreferences.isSelectNewDocuments() && destinationFinal != null) {
                        List<URN> urnsToSelect = new ArrayList<URN>();
                        if(includeSavedDocuments) {
                            for(AnnotatedPluginDocument savedDocument : savedDocuments) {
                                urnsToSelect.add(savedDocument.getURN());
                            }
                        }
                        for(AnnotatedDocument extraDocument : extraDocuments) {
                            urnsToSelect.add(extraDocument.getURN());
                        }
                        DocumentUtilities.selectDocuments(urnsToSelect);
                    }
                }
			}
		};

		if(!synchronous) {
			// Runs at minimum priority on its own thread, and the caller gets null right away with
			// no way to see the results.
			Thread t = new Thread(saveRunnable, "handle new documents");
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
			return null;
		} else {
			// The calling thread may block here until any other save holding saveLock finishes.
			saveRunnable.run();//run on the calling thread
		}
		return savedDocuments;
	}

	/**
	 * Opens the plain destination dialog over all available services, with no parent window, no
	 * preselected service and no prompt text.
	 */
	public static WritableDatabaseService promptForDestination(AtomicBoolean dontAskAgain, String warningIfCancelled, String defaultServiceId) {
		return showDestinationDialog(dontAskAgain, warningIfCancelled, defaultServiceId, null, null, null);
	}

	/**
	 * Must run on the event dispatch thread. Returns the chosen writable service, or null on
	 * cancel. dontAskAgain is first reset to false and then set to true if the box was ticked,
	 * whether the user pressed OK or Cancel.
	 */
	public static WritableDatabaseService showDestinationDialog(AtomicBoolean dontAskAgain, String warningIfCancelled,
			String defaultServiceId, Component parent, WritableDatabaseService preselected, String prompt) {
		EdtUtilities.ensureDispatchThread();
		if(dontAskAgain != null) {
			dontAskAgain.set(false);
		}
		OptionsPanel panel = new OptionsPanel();

		List<GeneiousService> services = PrivateServices.getAvailableServices();
		if(preselected != null) {
			// A preselected service narrows the chooser to that single service.
			services = Collections.<GeneiousService>singletonList(preselected);
		}

		Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Select Destination", parent, Dialogs.DialogIcon.NO_ICON);
		if(prompt != null) {
			JComponent textArea = Dialogs.createTextComponentForDialog(prompt, false, options);
			panel.addSpanningComponent(textArea);
		}

		final ServiceTreeComboBox chooser = new ServiceTreeComboBox(services, null, null, false);
		JPanel holder = new JPanel(new BorderLayout(5, 5));
		if(defaultServiceId != null && !defaultServiceId.equals("")) {
			SelectableService serviceById = ServiceManager.getServiceByUniqueId(defaultServiceId);
			// An ID that matches no known service leaves the chooser on its own default.
			if(serviceById != null) {
				chooser.setSelectedService(serviceById.getService());
			}
		}
		holder.add(chooser, BorderLayout.CENTER);
		// Caps the chooser at 400 pixels wide and keeps its preferred height, so a long folder
		// path cannot stretch the dialog.
		if(chooser.getPreferredSize().getWidth() > 400) {
			chooser.setPreferredSize(new Dimension(400, (int) chooser.getPreferredSize().getHeight()));
		}

		JButton newFolderButton = new JButton(new ServiceTreeComboBoxNewFolderAction(chooser, null));
		newFolderButton.setIcon(StandardIcons.folder.getIcons().getIcon16());
		newFolderButton.setRolloverIcon(StandardIcons.folder.getIcons().getIcon16());
		holder.add(newFolderButton, BorderLayout.EAST);

		panel.addSpanningComponent(holder);
		JCheckBox dontAskAgainCheck = new JCheckBox("Don't ask me again");
		// The checkbox is shown only when a holder is given. Without one it stays unticked, so the
		// check below has no effect.
		if(dontAskAgain != null) {
			panel.addSpanningComponent(dontAskAgainCheck);
		}

		boolean didOk = Dialogs.showDialog(options, panel).equals(Dialogs.OK);
		if(dontAskAgainCheck.isSelected() && dontAskAgain != null) {
			dontAskAgain.set(true);
		}
		// Pressing OK while a non-writable service is selected is handled the same as cancelling.
		if(didOk && chooser.getSelectedService() instanceof WritableDatabaseService) {
			return (WritableDatabaseService) chooser.getSelectedService();
		} else {
			// With a warning, Yes confirms the cancel and returns null. No reopens the dialog
			// through promptForDestination with an empty default, so the parent, preselection and
			// prompt are not carried over. This repeats until the user picks a folder or confirms.
			if(warningIfCancelled != null && !warningIfCancelled.equals("")) {
				int confirmCancel = JOptionPane.showConfirmDialog(null, warningIfCancelled, "Are you sure?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if(confirmCancel == JOptionPane.YES_OPTION) {
					return null;
				} else {
					return promptForDestination(dontAskAgain, warningIfCancelled, "");
				}
			} else {
				return null;
			}
		}
	}

	/**
	 * Under the SelectedLocalFolderOtherwiseAsk policy, when a writable service is selected and
	 * forceAsk is false, that service is returned with no dialog and the preference is not
	 * updated. Otherwise the dialog opens, defaulting to the selected writable service or to the
	 * last saved ID. The destination passed in becomes the dialog's only choice.
	 */
	public static WritableDatabaseService resolveDestination(boolean forceAsk, final WritableDatabaseService destination, final String message) {
		GeneiousService selectedService = ServiceManager.getInstance().getSelectedService() == null ? null : ServiceManager.getInstance().getSelectedService().getService();
		final AtomicReference<WritableDatabaseService> result = new AtomicReference<WritableDatabaseService>();
		if(StandardPreferences.getDestinationPolicy() == StandardPreferences.GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk
				&& selectedService instanceof WritableDatabaseService
				&& !forceAsk) {
			result.set((WritableDatabaseService) selectedService);
		} else {
			final String defaultId;
			if(selectedService instanceof WritableDatabaseService) {
				defaultId = selectedService.getUniqueID();
			} else {
				defaultId = preferences.get("lastSaveToDestination", "");
			}
			Runnable showDialogRunnable = new Runnable() {
				public void run() {
					result.set(showDestinationDialog(null, null, defaultId, null, destination, message));
				}
			};
			// Off the event thread, invokeAndWait blocks until the dialog closes. An interruption
			// or an exception inside the dialog is printed and leaves the result null.
			if(!EventQueue.isDispatchThread()) {
				try {
					SwingUtilities.invokeAndWait(showDialogRunnable);
				} catch(InterruptedException e) {
					e.printStackTrace();
				} catch(InvocationTargetException e) {
					e.printStackTrace();
				}
			} else {
				showDialogRunnable.run();
			}

			if(result.get() != null) {
				preferences.put("lastSaveToDestination", result.get().getUniqueID());
			}
		}
		return result.get();
    }
}
