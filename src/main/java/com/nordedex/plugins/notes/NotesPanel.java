package com.nordedex.plugins.notes;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.notes.notespanel.FieldEditor;
import com.nordedex.utilities.EasedAnimator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel used by NotesViewer.
 */
class NotesPanel extends JPanel {

    /**
     * Set to false here, so any code gated on it stays off.
     */
    public static final boolean DRAW_SPECIAL_NOTES_EXPERIMENTAL = false;
    /**
     * Pixel gap used below each stacked note and for the panel's border. It is public and not
     * final, so changing it affects every NotesPanel.
     */
    public static int SPACING = 10;

    private AnnotatedPluginDocument[] documents;
    private boolean editable;
    private JPanel notesPanel;
    private List<NotePanel> deletedNotes;
    private List<ChangeListener> listeners;
    private final JScrollPane scroll;
    private final AbstractButton addNoteButton;
    /**
     * One relay instance is attached to every NotePanel and forwards its events to all registered
     * listeners. removeChangeListener relies on this same instance being passed in.
     */
    private ChangeListener myListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            for (ChangeListener listener : listeners) {
                listener.stateChanged(e);
            }
        }
    };

    /**
     * Shared setup only; documents and editable are still unset, so the public constructors must
     * assign them before building any notes.
     */
    private NotesPanel(JScrollPane scroll, GeneiousAction action) {
        this.scroll = scroll;
        addNoteButton = action.asToolbarButton();
        addNoteButton.setContentAreaFilled(false);
        addNoteButton.setBorderPainted(false);
        // Only listeners whose class name contains "nordedex" are removed. Swing's own button
        // listeners stay, so clicks still fire the action.
        for (MouseListener listener : addNoteButton.getMouseListeners()) {
            if (listener.getClass().getName().contains("nordedex")) {
                addNoteButton.removeMouseListener(listener);
            }
        }
        addNoteButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        listeners = new ArrayList<ChangeListener>();
        setBackground(NotesViewer.backgroundColor);
    }

    /**
     * @param documents AnnotatedPluginDocument on which to show the meta-data
     * @param isEditable true if notes should be editable
     * @param scroll
     */
    NotesPanel(AnnotatedPluginDocument[] documents, boolean isEditable, JScrollPane scroll, GeneiousAction action) {
        // populateToSavedState reads documents and editable, so it has to come after both
        // assignments.
        this(scroll, action);
        this.documents = documents;
        this.editable = isEditable;
        populateToSavedState();
    }

    /**
     * Constructor intended to create and new NotesPanel based on fields from an older panel that are to be applied to
     * the documents passed in.
     *
     * @param documents documents the new panel will be acting on
     */
    NotesPanel(AnnotatedPluginDocument[] documents, NotesPanel oldPanel, boolean isEditable, JScrollPane scroll, GeneiousAction action) {
        this(scroll, action);
        this.documents = documents;
        this.editable = isEditable;
        // Takes a copy of the old panel's pending deletions, so later deletions on either panel do
        // not show up in the other.
        this.deletedNotes = oldPanel.getDeletedNotes();
        // Must run before addNoteTextPanel, which adds into notesPanel.
        createNotesPanel();
        List<NotePanel> addedPanels = new ArrayList<NotePanel>();
        for (NotePanel oldNote : oldPanel.getNotes()) {
            DocumentNote[] docNotes = new DocumentNote[documents.length];
            for (int i = 0; i < documents.length; i++) {
                // One note per document, in the same order as documents, taken from
                // NoteUtilities.saveNotes for the old note's code.
                docNotes[i] = NoteUtilities.saveNotes(documents[i], oldNote).getNote(oldNote.getCode());
            }
            // Carries over the old note's unsaved-changes flag; the copy is never shown as
            // special.
            NotePanel newNotePanel = new NotePanel(docNotes, oldNote.hasChanges(), false, editable);
            // Fields are matched by description. Fields with no match in the new note, or with a
            // null value, are skipped and keep the new note's value.
            for (FieldEditor field : oldNote.getNotesComponents()) {
                FieldEditor newFieldEditor = newNotePanel.getNotesComponent(field.getDescription());
                if(newFieldEditor != null && !field.isNullValue()) {
                    try {
                        newFieldEditor.writeValue(field.getValue());
                    } catch(IllegalArgumentException ex) {
                        // With assertions disabled a rejected value is ignored and the field keeps
                        // what it had.
                        assert false : ex.getMessage();
                    }
                }
            }
            addedPanels.add(newNotePanel);
            // Every copied note requests focus in turn.
            addNoteTextPanel(newNotePanel, true);
        }
        addResizeListener(addedPanels);
    }

    /**
     * @return true if any of the notes being displayed have changes that haven't been saved
     */
    boolean hasChanges() {
        // Pending deletions alone count as unsaved changes, even if no remaining note was edited.
        if (deletedNotes.size() > 0) {
            return true;
        }
        for(Component child : notesPanel.getComponents()) {
            if(child instanceof NotePanel && ((NotePanel)child).hasChanges()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Listener is notified when the notes being displayed change.
     *
     * @param listener
     * @return true if the listener was successfully added to this panel.
     */
    boolean addChangeListener(ChangeListener listener) {
        return listeners.add(listener);
    }

    /**
     * Listener will no longer be notified when the notes being displayed to the user change
     *
     * @param listener
     * @return true if the listener was successfully removed from this panel
     */
    boolean removeChangeListener(ChangeListener listener) {
        return listeners.remove(listener);
    }

    /**
     * @return A List of NotePanels representing all non-special notes being displayed.
     */
    List<NotePanel> getNotes() {
        return getNotes(false);
    }

    /**
     * @param special whether you want the special notes returned (true) or the non-special notes (false)
     * @return A List of NotePanels representing all notes being displayed that have the requested special
     */
    private List<NotePanel> getNotes(boolean special) {
        // Looks one level below this panel's direct children, which is where the notes inside
        // notesPanel sit. Non-note components such as the add button are skipped.
        List<NotePanel> panels = new ArrayList<NotePanel>();
        for(Component child : getComponents()) {
            if(child instanceof Container) {
                for(Component val : ((Container)child).getComponents()) {
                    if(val instanceof NotePanel) {
                        NotePanel notePanel = ((NotePanel)val);
                        if(notePanel.isSpecialPanel() == special) {
                            panels.add(notePanel);
                        }
                    }
                }
            }
        }
        return panels;
    }

    /**
     * Pulls the saved state of the documents and repopulates the panels with the state of these notes saved in the database.
     * All changes to the notes not saved to the document will be lost.
     */
    void populateToSavedState() {
        // now remove the existing ones and create new ones from the saved state
        deletedNotes = new ArrayList<NotePanel>();
        createNotesPanel();
        List<NotePanel> addedPanels = new ArrayList<NotePanel>();
        {
            List<DocumentNoteType> types = DocumentNoteUtilities.getAllNoteTypes();
            // Counts note types present on at least one document. The placeholder branch below
            // applies only when this is zero, i.e. no document carries any note at all.
            int nonSpecialNotes = 0;
            for (DocumentNoteType type : types) {
                if(hasThisNote(documents, type.getCode())) {
                    nonSpecialNotes ++;
                }
            }
            for(DocumentNoteType type : types) {
                boolean special = isSpecial(type.getCode());
                if(hasThisNote(documents, type.getCode())) {
                    NotePanel newPanel = addNoteTextPanelFromCode(type.getCode(), false, false);
                    addedPanels.add(newPanel);
                } else if(special && nonSpecialNotes == 0 && editable) {
                    NotePanel newPanel = addNoteTextPanelFromCode(type.getCode(), true, true);
                    addedPanels.add(newPanel);
                }
            }
        }
        addResizeListener(addedPanels);
    }

    /**
     * @param code
     * @return true if the note panel with the given code should be displayed as a special note panel, i.e., in a subdued colour.
     */
    public boolean isSpecial(String code) {
        return false;
    }

    /**
     * Clears out any existing Panel and replaces it with the empty notesPanel
     * This must be called before notes are added.
     */
    void createNotesPanel() {
        // Discards the previous notesPanel, the add button's old position and any resize listeners
        // attached to that panel.
        removeAll();
        setLayout(new BorderLayout(0, 0));
        notesPanel = new JPanel(new VerticalStackLayout()) {
            // Preferred height is each child's height plus SPACING, plus the button height again.
            // For example, notes of 50 and 30 with a 20 px button give 50+10+30+10+20+10 = 130,
            // then 130+20 = 150.
            public Dimension getPreferredSize() {
                int h = 0;
                for(Component c : getComponents()) {
                    h += c.getPreferredSize().height + SPACING;
                }
                h += addNoteButton.getPreferredSize().height;
                // Width follows the scroll viewport so notes fit the visible width; without a
                // scroll pane the layout's own width is used.
                return new Dimension(scroll != null ? scroll.getViewport().getWidth() : super.getPreferredSize().width, h);
            }
        };

        notesPanel.setBackground(NotesViewer.backgroundColor);
        // With SPACING 10 this is 20 px at the top and 10 px on the other sides.
        notesPanel.setBorder(new EmptyBorder(2*SPACING, SPACING, SPACING, SPACING));
        this.add(notesPanel, BorderLayout.CENTER);
        // The button is added last so it sits below every note; addNoteTextPanel removes it and
        // re-adds it to keep it last.
        addComponent(addNoteButton);
    }

    /**
     * Resizes the panel so that when a new note is added/removed the panel resizes and doesn't leave white space.
     * @param panels the list of panels whose sizes will be used to calculate the size of the new panel.
     */
    void addResizeListener(final List<NotePanel> panels) {
        // Each call adds another listener. Only the panels passed in are summed, each with
        // 2*SPACING, e.g. 50 and 30 give 50+20+30+20 = 120.
        notesPanel.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                int newHeight = 0;
                for (JPanel panel : panels) {
                    newHeight = (int) (newHeight + panel.getPreferredSize().getHeight()) + SPACING*2;
                }
                notesPanel.setPreferredSize(new Dimension(10, newHeight));
            }
        });
    }

    /**
     * Creates an empty field of type specified by the code parameter and adds it to the panel
     *
     * @param code code of the type of test note to render
     * @param isNew Whether the Note has been added by the user or was in the original documents (for removing special notes when user adds other notes)
     * @param isSpecial Whether the note should be shown as a special note panel
     * @return a NotePanel or null if this field isn't found in this version of geneious of if only 1 special note can be displayed*/
    NotePanel addNoteTextPanelFromCode(String code, boolean isNew, boolean isSpecial) {
        // Unknown note type codes produce no panel.
        if (DocumentNoteUtilities.getNoteType(code) == null) {
            return null;
        } else {
            DocumentNote[] existingNotes = getNotes(documents, code);
            int noteOfTypeCount = 0;

            // check if the fields already exist
            List<NotePanel> currentNotePanels = getNotes();
            for(NotePanel notePanel : currentNotePanels) {
                if(notePanel != null && notePanel.getCode().equals(code)) {
                    noteOfTypeCount++;
                }
            }

            // if added by the user, we want to remove specialnotes, but only if there is no other data for that field
            if(isNew) {
                // a note of the same type can't be added twice
                if(noteOfTypeCount > 0) {
                    // A user can't add a second note of a type that is already displayed; non-new
                    // calls skip this check.
                    return null;
                }
                // look to see if there is a special note already open for this field
                for(NotePanel panel : getNotes(true)) {
                    if(panel.getCode().equals(code)) {
                        panel.activate(false);
                        panel.firstComponentRequestFocus();
                        return panel;
                    }
                }
                // Every slot is given a fresh empty note, including documents that already hold a
                // note of this type.
                for(int i = 0; i < existingNotes.length; i++) {
                    DocumentNoteType type = DocumentNoteUtilities.getNoteType(code);
                    if(type != null) {
                        existingNotes[i] = type.createDocumentNote();
                    }
                }
                // fire a change listener so that clicking add note triggers a save
                myListener.stateChanged(new ChangeEvent(this));
            }
            // Only notes added by the user request focus.
            return addNoteTextPanel(new NotePanel(existingNotes, isNew, isSpecial, editable), isNew);
        }
    }

    /**
     * Inserts the panel before notesButton and listens for delete events.
     * @param notePanel the note to add
     * @param requestFocus true to if the note should request focus
     */
    private  NotePanel addNoteTextPanel(final NotePanel notePanel, boolean requestFocus) {
        // The button is removed so the note lands above it; it is added back at the end of this
        // method.
        notesPanel.remove(addNoteButton);
        // fire a change listener so that clicking add note triggers a save
        notePanel.addChangeListener(myListener);
        // only one kind of note can be "special"
        if(!notePanel.isSpecialPanel()) {

            // remove any special Notes
            for(NotePanel specialNote : getNotes(true)) {
                if(specialNote.isSpecialPanel()) {
                    specialNote.removeChangeListener(myListener);
                    notesPanel.remove(specialNote);
                }
            }
        }
        addComponent(notePanel);
        // when the panel is deleted make sure it is removed from the list of notes,
        // animate it, and make it not listen to changes
        notePanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Recorded before removal so hasChanges reports true and the deletion is kept
                // until the next save.
                deletedNotes.add(notePanel);
                // On Mac the slide animation is skipped and the panel is simply removed.
                if(!SystemUtilities.isMac()) {
                    notePanel.remove();
                    // do a fun animation!
                    int steps = Math.min(notePanel.getPreferredSize().height/10, 12);
                    // Slides content upward from 0 to -(height + SPACING), covering the note and
                    // its gap.
                    EasedAnimator animator = new EasedAnimator(0, -notePanel.getPreferredSize().height-SPACING, EasedAnimator.EaseType.OUT, 5, steps);
                    for(int i = 0; i < steps; i++) {
                        // Paints directly with 20 ms sleeps, so the calling thread is held for
                        // steps × 20 ms, at most 240 ms.
                        Graphics g = notesPanel.getGraphics();
                        // Clipped to start at the note's top, so only the area from the note
                        // downward is repainted.
                        g.clipRect(0, notePanel.getY(), notesPanel.getWidth(), notesPanel.getHeight());
                        int dy = animator.next();
                        g.setColor(notesPanel.getBackground());
                        g.fillRect(0, notePanel.getY(), notesPanel.getWidth(), notesPanel.getHeight());
                        g.translate(0, dy);
                        notesPanel.paint(g);
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException ee) {
                            // ignore
                        }
                    }
                }
                // Removal happens on every platform, after any animation.
                notesPanel.remove(notePanel);
                notePanel.removeChangeListener(myListener);
                notesPanel.revalidate();
                notesPanel.doLayout();
                invalidate();
                // Notifies listeners directly, with this panel as the source.
                for(ChangeListener listener : listeners) {
                    listener.stateChanged(new ChangeEvent(this));
                }
            }
        });
        if(requestFocus) {
            // Focus is requested only after the panel has been added.
            notePanel.firstComponentRequestFocus();
        }
        addComponent(addNoteButton);
        return notePanel;
    }

    /**
     * Only invalidates; the layout is updated on the next validation or an explicit doLayout.
     */
    private void addComponent(JComponent component) {
        notesPanel.add(component);

        notesPanel.invalidate();
    }

    /**
     * Call after any thing that might change the layout of the notesPanel
     * e.g. when components are highlighted/unhighlighted.
     */
    void refresh() {
        // Lays out immediately, then marks this panel invalid for its parent.
        notesPanel.doLayout();
        invalidate();
    }

    /**
     * @return the list of panels that represent deleted notes, to be deleted when changes are next saved.
     */
    List<NotePanel> getDeletedNotes() {
        // Returns a copy, so callers can't alter the pending deletions.
        ArrayList<NotePanel> newArrayList = new ArrayList<NotePanel>();
        newArrayList.addAll(deletedNotes);
        return newArrayList;
    }

    /**
     * Rather than creating new DocumentNotes for an array of documents, get the individual notes for that field for
     * each document to allow individual editing.
     *
     * @param docs array of documents for which the representative notes should be returned (in the same order as in the array)
     * @param code code of the documentNote type to return
     * @return array of Document Notes (as with the documents parameter) of the specified DocumentNoteType
     */
    private DocumentNote[] getNotes(AnnotatedPluginDocument[] docs, String code) {
        // The result lines up index by index with docs; an entry is null where that document lacks
        // the note.
        DocumentNote[] notes = new DocumentNote[docs.length];
        for (int i = 0; i < docs.length; i++) {
            // null if this document has no note of this type
            notes[i] = docs[i].getDocumentNotes(false).getNote(code);
        }
        return notes;
    }

    /**
     * @param docs array of AnnotatedPluginDocuments to test for the note
     * @param code field code to test
     * @return true if ANY of the documents has a note of this type
     */
    private boolean hasThisNote(AnnotatedPluginDocument[] docs, String code) {
        // Stops at the first document that has the note; an empty array gives false.
        for(AnnotatedPluginDocument doc : docs) {
            if(doc.getDocumentNotes(false).getNote(code) != null) {
                return true;
            }
        }
        return false;
    }



}
