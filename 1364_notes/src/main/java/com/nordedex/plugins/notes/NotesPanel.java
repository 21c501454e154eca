/*
 * Builds a scrollable Swing panel showing one NoteTextPanel for each note type found on a set of
 * documents, and tracks edits and deletions so callers can tell whether anything needs saving.
 * populateToSavedState or the copying constructor rebuilds the inner notesPanel inside a
 * JScrollPane. Note panels are then added through addNoteTextPanel, which keeps the custom-notes
 * hint as the last child and connects each panel to myListener, which forwards change events to
 * registered listeners. A deleted note moves into deletedNotes, which hasChanges counts as an
 * unsaved change. A license listener is registered at construction to switch the hint text, and
 * removeListenerFromLicense detaches it.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.notes.notespanel.j;
import com.nordedex.utilities.EasedAnimator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

class NotesPanel extends JPanel {
    /**
     * When true, an editable panel over documents that carry no notes at all shows empty
     * placeholder panels for the types isSpecial accepts, so the user can start typing without
     * first choosing a type.
     */
    public static final boolean DRAW_SPECIAL_NOTES_EXPERIMENTAL = true;



    /**
     * setupCustomNotesLabel uses this hint with a pro license and an editable panel, READONLY_TEXT
     * with a pro license and a read-only panel, and FREE_TEXT without a pro license.
     */
    private static final String PRO_TEXT = "<html>Click &quot;Add Custom Note&quot; <br>in the toolbar to add your <br>own custom information.</html>";
    private static final String READONLY_TEXT = "<html>Copy this document into your <br>local database then <br>Click &quot;Add Custom Note&quot; <br>in the toolbar to add your <br>own custom information.</html>";

    private static final String FREE_TEXT =
            "<html>Notes give you the power to add structured information<br>to any document and then use it for sorting, searching and filtering.<br><b>Custom notes are only available in " + License.proVersionName() + "</b></html>";

    /**
     * Sets the notesPanel border, the gap added per child in its preferred height, the doubled gap
     * in the resize listener, and the slide distance when a note is deleted; it is public and not
     * final, so a change affects every panel laid out afterwards.
     */
    public static int SPACING = 10;
    private AnnotatedPluginDocument[] documents;
    private boolean editable;

    private JPanel notesPanel;

    /**
     * Holds the panels the user deleted since the last populateToSavedState; any entry makes
     * hasChanges return true, and the copying constructor starts from a copy of the source panel's
     * list.
     */
    private List<NoteTextPanel> deletedNotes;
    private List<ChangeListener> listeners;
    private JScrollPane scroll;
    private JPanel spacer;
    /**
     * Added to every note panel, so outside code registers once on this panel and receives each
     * note's change event unchanged.
     */
    private ChangeListener myListener = new ChangeListener(){
        public void stateChanged(ChangeEvent e) {
            for (ChangeListener listener : listeners) {
                listener.stateChanged(e);
            }
        }
    };
    /**
     * Reads customNotesHintLabel when it fires, so it updates whichever label
     * setupCustomNotesLabel created most recently.
     */
    private final SimpleListener licenseListener = new SimpleListener() {
        public void objectChanged() {
            customNotesHintLabel.setText(
                    License.isProVersion() ?
                            PRO_TEXT : FREE_TEXT);
        }
    };
    private JComponent customNotesHint;
    private JLabel customNotesHintLabel;

    /**
     * Runs first in both package constructors, while documents is still null and editable still
     * false, so the label built here is replaced once the caller has set those fields.
     */
    private NotesPanel() {
        this.listeners = new ArrayList<ChangeListener>();
        setBackground(NotesViewer.a_4);
        setupCustomNotesLabel();
        License.addLicenseTypeChangeListener(licenseListener);
    }

    /**
     * Shows the notes currently stored on the documents, with no pending deletions.
     */
    NotesPanel(AnnotatedPluginDocument[] documents, boolean editable) {
        this();
        this.documents = documents;
        this.editable = editable;
        setupCustomNotesLabel();
        populateToSavedState();
    }

    /**
     * Rebuilds for a new document array while carrying over the unsaved state of another panel:
     * its deleted-notes list, and for each of its note panels a new panel over the matching notes
     * whose components take the values of the old panel's components.
     */
    NotesPanel(AnnotatedPluginDocument[] documents, NotesPanel from, boolean editable) {
        this();
        this.documents = documents;
        this.editable = editable;

        deletedNotes = from.getDeletedNotes();
        setupCustomNotesLabel();
        createNotesPanel();

        List<NoteTextPanel> noteComponents = new ArrayList<NoteTextPanel>();
        for (NoteTextPanel fromNoteTextPanel : from.getNotes()) {
            // One slot per document, looked up by the source panel's note code, so the array lines
            // up index for index with documents.
            DocumentNote[] notes = new DocumentNote[documents.length];
            for (int i = 0; i < documents.length; i++) {
                notes[i] = m.a(documents[i], fromNoteTextPanel).getNote(fromNoteTextPanel.getCode());
            }
            // Passing the source's hasChanges flag keeps a copied unsaved edit counted as a
            // change; the copy is always created as non-special.
            NoteTextPanel noteTextPanel = new NoteTextPanel(notes, fromNoteTextPanel.hasChanges(), false, this.editable);
            for (j fromNotesComponent : fromNoteTextPanel.getNotesComponents()) {
                j toNotesComponent = noteTextPanel.getNotesComponent(fromNotesComponent.a_4());
                // Components with no counterpart on the new panel are skipped.
                if(toNotesComponent != null && !fromNotesComponent.d()) {
                   try {
                       toNotesComponent.a_10(fromNotesComponent.a_9());
                   } catch(IllegalArgumentException e) {
                       assert false : e.getMessage();
                   }
                }
            }            
            noteComponents.add(noteTextPanel);
            // Each call requests focus, so the last copied note ends up with it.
            addNoteTextPanel(noteTextPanel, true);
        }
        addResizeListener(noteComponents);
    }

    /**
     * Creates a new label and wrapper each time it is called, replacing the previous ones; the
     * icon is left out when the icon resource cannot be found.
     */
    private void setupCustomNotesLabel() {
        Icon icon = null;
        Icons icons = IconUtilities.getIcons("note32.png");
        if (icons != null) {
            icon = icons.getIcon32();
        }
        customNotesHintLabel = new JLabel(
                License.isProVersion() ?
                        (editable ? PRO_TEXT : READONLY_TEXT) : FREE_TEXT, icon, JLabel.LEFT);
        customNotesHintLabel.setFont(new Font("Arial", Font.ITALIC, 14));
        customNotesHint = new JPanel(new FlowLayout(FlowLayout.CENTER));
        customNotesHint.setBorder(new EmptyBorder(5, 5, 5, 5));
        customNotesHint.setOpaque(false);
        customNotesHint.add(customNotesHintLabel);
    }

    /**
     * License keeps a reference to licenseListener, and through it to this panel, until this is
     * called.
     */
    void removeListenerFromLicense() {
        License.removeLicenseTypeChangeListener(licenseListener);
    }

    /**
     * Children other than note panels, such as the hint, are skipped by the instanceof check.
     */
    boolean hasChanges() {
        if(deletedNotes.size() > 0) {
            return true;                 
        }
        for(Component panel : notesPanel.getComponents()) {
            if(panel instanceof NoteTextPanel && ((NoteTextPanel)panel).hasChanges()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first note panel whose values break its type's constraints; a panel with no
     * notes conforms.
     */
    boolean conformsToConstraints() {
        for(Component component : notesPanel.getComponents()) {
            if(component instanceof NoteTextPanel && !((NoteTextPanel)component).conformsToConstraints()) {
                return false;
            }            
        }
        return true;
    }

    boolean addChangeListener(ChangeListener listener) {
        return listeners.add(listener);
    }

    boolean removeChangeListener(ChangeListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Returns only the non-special note panels.
     */
    List<NoteTextPanel> getNotes() {
        return getNotes(false);
    }
    /**
     * Reaches the note panels through this panel's JScrollPane children and their viewport views,
     * and keeps those whose special flag equals getSpecial. Example: with an empty Text
     * placeholder and a saved Date note, getNotes(true) returns only the Text panel.
     */
    private List<NoteTextPanel> getNotes(boolean getSpecial) {
        ArrayList<NoteTextPanel> notes = new ArrayList<NoteTextPanel>();
        for(Component component : getComponents()) {
            if(component instanceof JScrollPane) {
                JScrollPane scroll = (JScrollPane)component;

                Component scrollChild = scroll.getViewport().getView();
                // Assumes the view is a Container; createNotesPanel makes it notesPanel.
                Container scrollChildContainer = (Container)scrollChild;

                for(Component child : scrollChildContainer.getComponents()) {
                    if(child instanceof NoteTextPanel) {
                        NoteTextPanel noteTextPanel = (NoteTextPanel)child;
                        if(noteTextPanel.isSpecialPanel() == getSpecial) {
                            notes.add(noteTextPanel);
                        }
                    }
                }
            }
        }
        return notes;

    }

    /**
     * Drops pending deletions and rebuilds every note panel from the notes saved on the documents,
     * so unsaved edits are lost.
     */
    void populateToSavedState() {
        this.deletedNotes = new ArrayList<NoteTextPanel>();

        createNotesPanel();

        List<NoteTextPanel> noteComments = new ArrayList<NoteTextPanel>();
        List<DocumentNoteType> types = DocumentNoteUtilities.getAllNoteTypes();

        // Counts note types present on at least one document; zero enables the placeholder branch
        // below.
        int numberOfNotes = 0;
        for(DocumentNoteType type : types) {
            if(hasThisNote(documents, type.getCode())){
                numberOfNotes++;
            }
        }

        // Types are visited in the order getAllNoteTypes returns them, which sets the display
        // order. Example: editable and no notes anywhere give placeholders for Text, Date and
        // Number where those types are registered; a single existing note suppresses all of them.
        for (DocumentNoteType type : types) {
            boolean isSpecial = isSpecial(type.getCode());
            if (hasThisNote(documents, type.getCode())) {
                // isNew false shows the stored notes and counts them as unchanged.
                noteComments.add(addNoteTextPanelFromCode(type.getCode(), false, false));
            } else if (DRAW_SPECIAL_NOTES_EXPERIMENTAL && isSpecial && (numberOfNotes == 0) && editable) {
                // isNew true makes blank notes and fires a change event through myListener while
                // the panel is still being populated.
                noteComments.add(addNoteTextPanelFromCode(type.getCode(), true, true));
            }
        }
        // Added last so the hint sits below the notes, including when there are none.
        addComponent(customNotesHint);
        addResizeListener(noteComments);
    }

    public boolean isSpecial(String code) {
        // Matching against these codes is exact and case-sensitive.
        String[] specialNotes = {"Text", "Date", "Number"};
        for(String specialNote : specialNotes) {
            if(specialNote.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run before any note is added, because addNoteTextPanel and addComponent use the
     * notesPanel and scroll created here.
     */
    void createNotesPanel() {
        removeAll();
        setLayout(new BorderLayout(0, 0));
        // Preferred height is the sum of child heights plus SPACING per child; width follows the
        // viewport once scroll is assigned, so the content is no wider than the visible area.
        // Example: children 80 and 40 high with SPACING 10 give 140.
        notesPanel = new JPanel(new h()){
            @Override
            public Dimension getPreferredSize() {
                int height = 0;
                Component[] components = getComponents();
                for (Component component : components) {
                    height += component.getPreferredSize().height + SPACING;
                }
                return new Dimension(
                        scroll != null ?
                                scroll.getViewport().getWidth() :
                                super.getPreferredSize().width,
                        height);
            }
        };
        notesPanel.setBackground(NotesViewer.a_4);
        notesPanel.setBorder(new EmptyBorder(SPACING * 2, SPACING, SPACING, SPACING));
        scroll = new JScrollPane(notesPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scroll.getVerticalScrollBar().setUnitIncrement(15);

        scroll.setBorder(new EmptyBorder(0,0,0,0));
        // A click on empty viewport space moves focus to notesPanel, away from any note field.
        scroll.getViewport().addMouseListener(new MouseListener(){
            public void mouseClicked(MouseEvent e) {
                notesPanel.requestFocus();
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });
        add(scroll,BorderLayout.CENTER);
    }

    /**
     * On each resize, sets notesPanel's preferred size to width 10 and the sum of the given
     * panels' heights plus twice SPACING each; the list is fixed when this is called, so panels
     * added later are not counted.
     */
    void addResizeListener(final List<NoteTextPanel> noteTextPanels) {
        notesPanel.addComponentListener(new ComponentAdapter(){
            @Override
            public void componentResized(ComponentEvent e) {
                int height = 0;
                for(NoteTextPanel textComp : noteTextPanels) {
                    height += (int)textComp.getPreferredSize().getHeight();
                    height += SPACING * 2;
                }
                notesPanel.setPreferredSize(new Dimension(10, height));
            }
        });
    }

    /**
     * With isNew true, returns null and adds nothing when a non-special panel of this code already
     * exists, and reuses and activates an existing placeholder of this code instead of creating
     * one; otherwise it fills in one blank note per document and notifies listeners before adding
     * the panel.
     */
    NoteTextPanel addNoteTextPanelFromCode(final String code, boolean isNew, boolean isSpecial) {
        // Index i belongs to documents[i]; a slot may be null where that document lacks the note.
        DocumentNote[] notes = getNotes(documents, code);

        int thisNoteTypeCount = 0;
        for(NoteTextPanel noteTextPanel : getNotes()) {
            if(noteTextPanel != null && noteTextPanel.getCode().equals(code)) {
                thisNoteTypeCount++;
            }
        }

        if(isNew) {
            if(thisNoteTypeCount > 0) {
                return null;
            }

            //check for special notes
            List<NoteTextPanel> notesList = getNotes(true);
            for(NoteTextPanel noteTextPanel : notesList) {
                if(noteTextPanel.getCode().equals(code)) {
                    noteTextPanel.activate(false);
                    noteTextPanel.firstComponentRequestFocus();
                    return noteTextPanel;
                }
            }

            for(int i = 0; i < notes.length; i++) {
                notes[i] = DocumentNoteUtilities.getNoteType(code).createDocumentNote();
            }
            myListener.stateChanged(new ChangeEvent(this));
        }

        NoteTextPanel noteTextPanel = new NoteTextPanel(notes, isNew, isSpecial, editable);
        return addNoteTextPanel(noteTextPanel, isNew);
    }

    /**
     * The hint is removed first and re-added at the end, so new panels go above it. Adding a
     * non-special panel removes every placeholder, so placeholders disappear once a real note is
     * added.
     */
    private NoteTextPanel addNoteTextPanel(final NoteTextPanel noteTextPanel, boolean requestFocus) {
        notesPanel.remove(customNotesHint);
        noteTextPanel.addChangeListener(myListener);

        //look for special notes and remove them
        if(!noteTextPanel.isSpecialPanel()) {
            List<NoteTextPanel> notesList = getNotes(true);
            for(NoteTextPanel notePanel : notesList) {
                if(notePanel.isSpecialPanel()) {
                    notePanel.removeChangeListener(myListener);
                    notesPanel.remove(notePanel);
                }
            }
        }

        addComponent(noteTextPanel);
        // The panel's action event is its delete request: the panel goes into deletedNotes, so
        // hasChanges stays true until repopulated, is animated away except on Mac, then removed,
        // and listeners are notified.
        noteTextPanel.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                deletedNotes.add(noteTextPanel);
                // the removal is not animated on Mac
                if(!SystemUtilities.isMac()) {
                    noteTextPanel.remove();
                    // Frames are a tenth of the height, capped at 12, and the slide is the full
                    // height plus SPACING. Example: a 90-pixel panel slides -100 pixels over 9
                    // frames, about 20 ms apart.
                    int frames = Math.min(noteTextPanel.getPreferredSize().height / 10, 12);
                    int distance = -noteTextPanel.getPreferredSize().height - SPACING;
                    EasedAnimator anim = new EasedAnimator(0, distance, EasedAnimator.EaseType.OUT,
                            5, frames);
                    for(int i=0; i<frames;i++) {
                        Graphics g = notesPanel.getGraphics();
                        // Clipping from the deleted panel's top down makes only the notes below it
                        // slide upward over it.
                        g.clipRect(0, noteTextPanel.getY(), notesPanel.getWidth(),  notesPanel.getHeight() - noteTextPanel.getY());
                        g.translate(0, anim.getNextValue());
                        notesPanel.paint(g);
                        try {
                            Thread.sleep(20);
                        }
                        catch (InterruptedException e1) {
                            //ignore
                        }
                    }
                }


                // The actual removal comes after the animation, which paints the old layout
                // shifted.
                notesPanel.remove(noteTextPanel);
                noteTextPanel.removeChangeListener(myListener);
                notesPanel.revalidate();
                notesPanel.doLayout();
                invalidate();
                // Inside this anonymous class, this refers to the ActionListener, so that object
                // is the event source the listeners receive.
                for(ChangeListener listener : listeners) {
                    listener.stateChanged(new ChangeEvent(this));
                }

            }
        });
        // Invalidating the scroll pane and its viewport lets the next validation recompute the
        // scroll bounds for the added panel.
        scroll.invalidate();     //invalidation goes on the scroll
        scroll.getViewport().invalidate();
        if(requestFocus) {
            noteTextPanel.firstComponentRequestFocus();
        }

        // Re-added at the end so the hint sits below the newest note.
        notesPanel.add(customNotesHint);

        return noteTextPanel;
    }

    private void addComponent(JComponent jComp) {
        notesPanel.add(jComp);
        notesPanel.invalidate();
    }

    /**
     * Lays out notesPanel at once, then marks this panel invalid for the next validation.
     */
    void refresh() {
        notesPanel.doLayout();
        invalidate();
    }
    void scrollToBottom() {
        // Asks for notesPanel's full height as the top of the view to reach the end.
        scroll.getViewport().setViewPosition(new Point(0, notesPanel.getHeight()));
    }
    List<NoteTextPanel> getDeletedNotes() {
        // A copy, so the copying constructor and other callers cannot change this panel's list.
        ArrayList<NoteTextPanel> deletionsCopy = new ArrayList<NoteTextPanel>();
        deletionsCopy.addAll(deletedNotes);
        return deletionsCopy;
    }

    private DocumentNote[] getNotes(AnnotatedPluginDocument[] documents, String type) {
        DocumentNote[] notes = new DocumentNote[documents.length];
        for(int i = 0; i < documents.length; i++) {
            notes[i] = documents[i].getDocumentNotes(false).getNote(type);
        }
        return notes;
    }

    /**
     * True as soon as one document has a note of this type; false for an empty array.
     */
    private boolean hasThisNote(AnnotatedPluginDocument[] documents, String type) {

        for(AnnotatedPluginDocument document : documents) {
            DocumentNote note = document.getDocumentNotes(false).getNote(type);
            if(note != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the codes of registered types present on any document, in registry order.
     */
    private String[] getDocumentNoteTypes() {
        List<DocumentNoteType> documentNoteTypes = DocumentNoteUtilities.getAllNoteTypes();
        List<String> documentNoteTypeCodes = new ArrayList<String>();
        for(DocumentNoteType documentNoteType : documentNoteTypes) {
            if(hasThisNote(documents, documentNoteType.getCode())) {
                documentNoteTypeCodes.add(documentNoteType.getCode());
            }
        }
        return documentNoteTypeCodes.toArray(new String[0]);
    }

    Component getNotesPanel() {
        return notesPanel;
    }
}
