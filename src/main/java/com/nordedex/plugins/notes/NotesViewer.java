/*
 * Shows the properties and meta-data notes of one or more documents in one scrolling view, and
 * lets the user edit them through save, revert, add-note and edit-types actions. The view is built
 * on first paint: a PropertiesPanel sits above a NotesPanel inside an OuterPanel, and the shared
 * scroll pane wraps them. Both panels report edits through listeners that call updateActions,
 * which turns save and revert on only while either panel has changes and the viewer is editable.
 * Saving checks every note first, then removes deleted notes and writes the rest to each document,
 * and resets both panels to their saved state only if that succeeds.
 */
package com.nordedex.plugins.notes;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.InitializeOnFirstPaintComponent;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.notes.notespanel.FieldEditor;
import com.nordedex.utilities.DebugFlags;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;

public class NotesViewer extends DocumentViewer {

    /**
     * Every property edit and note edit is written to each of these documents, not only to the
     * first.
     */
    private AnnotatedPluginDocument[] documents;

    /**
     * When false, updateActions keeps all four actions disabled, and both panels are built with
     * editing turned off.
     */
    private boolean editable;

    /**
     * Stays null until createComponent runs, and rebuildNotesPanel replaces it, so code that reads
     * either panel must run after the view has been created.
     */
    NotesPanel notesPanel;
    PropertiesPanel propertiesPanel;

    public static final Color backgroundColor = Color.white;

    private JPanel outerPanel;
    /**
     * Created once with the viewer and reused by every NotesPanel; addNoteType moves its viewport.
     */
    private JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        // The properties panel is only built in createComponent, so nothing can be printed until
        // the view exists.
        if(propertiesPanel == null) {
            return null;
        }

        String outerHtml = "<html>";
        outerHtml += GuiUtilities.getHtmlHead();
        outerHtml += "<body>";

        outerHtml += propertiesPanel.toHTML() + "<br><br>";

        // Each note adds its own HTML after the properties table, followed by two line breaks, and
        // the whole page is rendered in an HTML editor pane.
        for(NotePanel note : notesPanel.getNotes())  {
            outerHtml += note.toHTML() + "<br><br>";
        }

        outerHtml += "</body></html>";
        DebugLog.log(outerHtml);
        return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(new GEditorPane("text/html", outerHtml));

    }

    @Override
    public ActionProvider getActionProvider() {
        // Save goes in the save slot; the add and edit-types actions are returned, in that order,
        // as the other actions.
        return new ActionProvider() {
            public GeneiousAction getSaveAction() {
                return saveAction;
            }

            public List<GeneiousAction> getOtherActions() {
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
                actions.add(addAction);
                actions.add(editTypesAction);
                return actions;
            }
        };
    }

    private void initPanels() {
        // PropertiesPanel only accepts a SimpleListener, so its event is passed on, with a null
        // event, to this same ChangeListener, and an edit in either panel runs updateActions.
        final ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateActions();
            }
        };
        notesPanel.addChangeListener(listener);
        propertiesPanel.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                listener.stateChanged(null);
            }
        });
        // On a rebuild the old notes panel is still inside outerPanel, so it is cleared before the
        // new notes panel and the properties panel are added.
        outerPanel.removeAll();
        outerPanel.add(notesPanel, BorderLayout.CENTER);
        outerPanel.add(propertiesPanel, BorderLayout.NORTH);
    }

    private void rebuildNotesPanel() {
        // The old panel is passed into the new one; after that, initPanels swaps the new panel
        // into the layout and updateActions picks up its note count.
        notesPanel = new NotesPanel(documents, notesPanel, editable, scrollPane, addAction);
        initPanels();
        updateActions();
    }

    NotesViewer(AnnotatedPluginDocument[] documents, boolean editable) {
        this.documents = documents;
        this.editable = editable;
        // Field initializers have already run by this point, so saveAction exists here; it starts
        // disabled because nothing has been edited yet.
        saveAction.setEnabled(false);
    }

    public JPanel createView() {
        return new InitializeOnFirstPaintComponent("Initializing Properties View") {
            // Left empty: all panel construction happens in createComponent below.
            public void initialize(ProgressListener progressListener) throws DocumentOperationException {

            }

            public JComponent createComponent() {
                outerPanel = new OuterPanel();
                outerPanel.setLayout(new BorderLayout());
                notesPanel = new NotesPanel(documents, editable, scrollPane, addAction);

                propertiesPanel = new PropertiesPanel(documents, editable);

                // outerPanel becomes the viewport's view, so OuterPanel's Scrollable methods
                // control how it scrolls.
                scrollPane.setViewportView(outerPanel);
                scrollPane.getViewport().setBackground(Color.white);

                initPanels();
                updateActions();
                return scrollPane;
            }
        };
    }

    /**
     * It tracks the viewport width, so the panels fit the visible width with no horizontal
     * scrolling, but not its height, so tall content scrolls vertically; each unit step is 15
     * pixels and each block step is 60.
     */
    private static final class OuterPanel extends GPanel implements Scrollable {

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return super.getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 15;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 60;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }


    private final GeneiousAction saveAction = new NordedexAction(
            new NordedexActionOptions("Save", "save the changes you have made", StandardIcons.save.getIcons(),
                    null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, false, 0.5)) {

        public void actionDone(ActionEvent e) {
            // Set inside the task only after saveAllNotes succeeds and the properties have been
            // saved; if a check fails, both panels keep their edits and save stays enabled.
            final AtomicBoolean saved = new AtomicBoolean(false);
            DelayDialog.executeTask(null, "Saving...", new Runnable() {
                public void run() {
                    if(saveAllNotes()) {
                        propertiesPanel.saveChanges();
                        saved.set(true);
                    }
                }
            });
            if(saved.get()) {
                propertiesPanel.populateToSavedState();                
                notesPanel.populateToSavedState();
            }
            updateActions();
        }
    };

    final void updateActions() {
        // Save and revert depend on the same test: an edit in either panel while the viewer is
        // editable.
        revertAction.setEnabled((notesPanel.hasChanges() || propertiesPanel.hasChanges()) && editable);
        saveAction.setEnabled((notesPanel.hasChanges() || propertiesPanel.hasChanges()) && editable);
        // For example, 3 notes shown out of 5 note types keeps Add enabled; with 5 of 5, Add is
        // disabled.
        addAction.setEnabled(editable && notesPanel.getNotes().size() < DocumentNoteUtilities.getAllNoteTypes().size());
        editTypesAction.setEnabled(editable);
    }

    private final GeneiousAction revertAction = new GeneiousAction("Revert Changes",
            "revert the changes you have made", null, null, GeneiousActionOptions.MainMenu.NotPresent,
            false, true, null) {

        public void actionPerformed(ActionEvent e) {
            // Each panel is revalidated after being reset so its layout matches the restored
            // values; updateActions then recomputes save and revert from hasChanges.
            notesPanel.populateToSavedState();
            notesPanel.revalidate();
            propertiesPanel.populateToSavedState();
            propertiesPanel.revalidate();
            
            updateActions();
        }

    };


    /**
     * Every note is checked before anything is written, so a note that breaks its constraints, or
     * a field editor that refuses confirmSave, returns false with no document changed; only a
     * constraint failure shows a message.
     */
    boolean saveAllNotes() {
        DebugLog.log("saving notes...");

        List<NotePanel> toDelete = notesPanel.getDeletedNotes();
        List<NotePanel> notes = notesPanel.getNotes();
        for(NotePanel note : notes) {
            if(!note.conformsToConstraints()) {
                Dialogs.showMessageDialog(
                        "One or more meta-data fields don't conform to constraints.\n" +
                        "Please correct them before saving your notes.", "Constraints",
                        GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
                return false;
            }
            
            for(FieldEditor editor : note.getNotesComponents()) {
                if(!editor.confirmSave()) {
                    return false;
                }
            }
        }

        // Each deleted note's code is removed from every document, and each document's notes are
        // saved straight after the removal.
        for(NotePanel note : toDelete) {
            for(AnnotatedPluginDocument document : documents) {
                AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
                documentNotes.removeNote(note.getCode());
                documentNotes.saveNotes();
            }
        }
        for(NotePanel note : notes) {
            // Notes that report no changes and mixed values are skipped, so nothing is written for
            // them.
            if(note.hasNoChangesAndIsMultiValue()) {
                DebugLog.log(note.getName() + " is multivalue!");
                continue;
            }

            for(AnnotatedPluginDocument document : documents) {
                AnnotatedPluginDocument.DocumentNotes documentNotes = NoteUtilities.saveNotes(document, note);
                // A null result from NoteUtilities.saveNotes means there is nothing to save for
                // that document.
                if(documentNotes != null) {
                    documentNotes.saveNotes();
                }
            }
        }
        toDelete.clear();
        return true;
    }




    /**
     * An action that carries a note-type code alongside its display name.
     */
    abstract class NoteTypeAction extends GeneiousAction {
        private String code;

        public NoteTypeAction(String name, String code) {
            super(name);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Asks the user to pick a note type from a sorted list; returns the chosen type, or null if
     * the dialog ends without Add or a double-click.
     */
    private DocumentNoteType chooseNoteType() {
        JPanel panel = new GPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));


        List<DocumentNoteType> noteTypes = DocumentNoteUtilities.getAllNoteTypes();
        // The list from getAllNoteTypes is sorted in place by name, ignoring case, so "alpha",
        // "Beta" and "gamma" keep that order.
        Collections.sort(noteTypes, new Comparator() {
            public int compareByName(DocumentNoteType noteType1, DocumentNoteType noteType2) {
                return noteType1.getName().compareToIgnoreCase(noteType2.getName());
            }

            public int compare(Object o1, Object o2) {
                return compareByName((DocumentNoteType) o1, (DocumentNoteType) o2);
            }
        });

        final NoteList noteList = new NoteList(noteTypes, notesPanel.getNotes());
        // A double-click with a type selected sets this flag and closes the dialog window; the
        // flag makes that count as Add, whatever button result showDialog returns.
        final AtomicBoolean doubleClicked = new AtomicBoolean(false);
        noteList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() == 2 && noteList.getSelectedNoteType() != null) {
                    doubleClicked.set(true);

                    Window w = (Window) noteList.getTopLevelAncestor();
                    w.dispose();
                }
            }
        });
        JScrollPane listScrollPane = new JScrollPane(noteList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
            @Override
            public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize();
                // The preferred height is the smaller of the maximum height and 350 pixels, so a
                // long list scrolls instead of making the dialog taller.
                return new Dimension(d.width, Math.min(super.getMaximumSize().height, 350));
            }

        };

        listScrollPane.getVerticalScrollBar().setUnitIncrement(20);
        panel.add(listScrollPane);

        final String ADD = "Add";
        if(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{ADD, "Cancel"}, "Add Meta-Data", null,
                Dialogs.DialogIcon.NO_ICON), panel).equals(ADD) || doubleClicked.get()) {
            return noteList.getSelectedNoteType();
        }

        return null;
    }

    private void addNoteType(DocumentNoteType noteType) {
        DebugFlags.isBatchTest();


        // A type that is missing only triggers a message; the method still goes on to add a panel
        // for its code.
        if(DocumentNoteUtilities.getNoteType(noteType.getCode()) == null) {
            Dialogs.showMessageDialog(
                    "The meta-data type that you tried to add does not exist.  If " +
                            "the meta-data type exists on a shared database, you will have to " +
                            "connect to that database in order to use the meta-data.",
                    "Missing Meta-data Type");
        }
        NotePanel newNote = notesPanel.addNoteTextPanelFromCode(noteType.getCode(), true, false);

        // A null result means no panel was added, so there is nothing to refresh or scroll to.
        if(newNote != null) {
            notesPanel.refresh();
            // A very large y asks the viewport to show the lowest part of the notes.
            scrollPane.getViewport().setViewPosition(new Point(0, Integer.MAX_VALUE));
        }



    }

    private final GeneiousAction addAction = new NordedexAction(
            new GeneiousActionOptions("Add Meta-Data", "Add structured field-based data to this document",
                    IconUtilities.getIcons("add24.png")).setProOnly(true)) {

        public void actionDone(ActionEvent e) {
            // If the chooser returns null (Cancel), nothing is added and the actions stay as they
            // are.
            DocumentNoteType noteType = chooseNoteType();
            if(noteType != null) {
                addNoteType(noteType);
                updateActions();
            }
        }

    };

    private final GeneiousAction editTypesAction = new NordedexAction(
            new GeneiousActionOptions("Edit Meta-Data Types...",
                    "Add, edit or remove types of meta-data",
                    IconUtilities.getIcons("edit16.png", "edit24.png")).setProOnly(true)) {

        public void actionDone(ActionEvent e) {
            // After the types dialog has been shown, the notes panel is rebuilt from the documents
            // so that the notes match the current set of types.
            new EditNoteTypesDialog().setVisible(true);
            rebuildNotesPanel();
        }
    };


    /**
     * Each call builds a new lazily initialized view.
     */
    public JComponent getComponent() {
        return createView();
    }

}
