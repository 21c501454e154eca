/*
 * Presents a modal split-pane dialog for browsing and editing note types. The left side is a
 * single-selection table of visible note types sorted by name, and the right side shows a
 * definition editor for the selected type. Two row-aligned collections back the table: the per-row
 * field panels, and a lazily filled array of definition editors. Selection changes swap the editor
 * shown on the right. OK first validates every loaded editor, then stores the modified types,
 * remembers the divider position and selected row, and closes. A second mode fills in field values
 * for one existing note and writes them to a document's notes after checking each field's
 * constraints.
 */
package com.nordedex.plugins.notes;

import com.nordedex.components.Dialogs;
import com.nordedex.components.ProgressFrame;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.DocumentNotes;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Dialog for adding a note.
 */
public class AddNoteDialog extends JDialog {
    /**
     * Holds the current view as child 0 in CENTER, which updateRightPanel removes and replaces,
     * and the OK/Cancel button strip in SOUTH; in edit-note mode it is replaced by a
     * NoteDefinitionPanel.
     */
    public JPanel rightPanel = new JPanel(new BorderLayout());

    /**
     * The container that holds the panel on the left and the panel on the right.
     */
    private JSplitPane splitPane;

    /**
     * The JTable that lists all of the existing note definitions.
     */
    private JTable annotationTypesTable;

    /**
     * Cancel changes button.
     */
    private JButton btnCancel;

    /**
     * Our preferences store.
     */
    private Preferences PREFERENCES = Preferences.userNodeForPackage(AddNoteDialog.class);

    private javax.swing.JButton btnDeleteNoteType;

    /**
     * Editing screens for each note template. If we don't know the size at creation time we leave elements null meaning we haven't loaded it yet.
     */
    public NoteDefinitionPanel[] panels;

    /**
     * 16-pixel icons for the create and delete buttons, attached only in note-type mode.
     */
    private Icon addIcon = GuiUtils.getIcons("plus").getIcon16();
    private Icon removeIcon = GuiUtils.getIcons("minus").getIcon16();

    /**
     * One AnnotationFieldsPanel per table row; the table model reads it directly, and row i must
     * always match panels[i] because both are indexed by getSelectedRow().
     */
    private ArrayList annotationPanels = new ArrayList();
    /**
     * Maps each note type code to the fields panel last built for it; a later panel for the same
     * code replaces the earlier entry.
     */
    private HashMap annotationCodePanels = new HashMap();

    /**
     * Document whose notes receive the note built by saveNote when an existing note is being
     * edited.
     */
    private AnnotatedPluginDocument editDocument;

    /**
     * ActionListeners told, with a null event, that note types or notes were changed.
     */
    private ArrayList listeners = new ArrayList();
    /**
     * Wired to the delete button; the work happens in deleteNoteType.
     */
    private Action deleteAnnoAction = new AbstractAction("Delete Note Type") {
        public void actionPerformed(ActionEvent e) {
            deleteNoteType();
        }
    };

    /**
     * Wired to the create button; appends an unsaved type through createNoteType.
     */
    private Action createNewAnnoAction = new AbstractAction("Create Note Type") {
        public void actionPerformed(ActionEvent e) {
            createNoteType();
        }
    };


    /**
     * Passing null selects note-type editing mode, and because the dialog is modal, the
     * constructor returns only after the dialog is disposed.
     */
    public AddNoteDialog() {
        super(GuiUtils.getMainFrame());
        setUpDialog(null);
    }

    /**
     * Builds both modes from one method: a null editNote lists all visible note types for editing,
     * while a non-null note shows only that note's fields. The final setVisible(true) blocks until
     * dispose, as the dialog is modal.
     */
    private void setUpDialog(final DocumentNote editNote) {
        this.setModal(true);
        // Last selected row from the previous session; it is clamped to the row count further down
        // once the types are loaded.
        int selectedAnnotationIndex = PREFERENCES.getInt("selectedAnnotation", 0);

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        JButton btnOK = new JButton("OK");
        btnOK.setMnemonic(KeyEvent.VK_C);
        btnOK.setOpaque(false);

        // Closing the window is routed to closeDialog, so it discards changes exactly like Cancel
        // and never applies templates.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowListener() {
            public void windowOpened(WindowEvent e) {
            }

            public void windowClosed(WindowEvent e) {
            }

            public void windowIconified(WindowEvent e) {
            }

            public void windowDeiconified(WindowEvent e) {
            }

            public void windowActivated(WindowEvent e) {
            }

            public void windowDeactivated(WindowEvent e) {
            }

            public void windowClosing(WindowEvent e) {
                closeDialog();
            }
        });
        // Placeholder at index 0 so that the first updateRightPanel call has a child to remove
        // before adding the real editor.
        rightPanel.add(new JPanel(), BorderLayout.CENTER, 0);
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JPanel leftPanel = new JPanel(new BorderLayout());

        annotationTypesTable = new JTable();
        // Read-only one-column model that reads annotationPanels live, so rows appear as soon as
        // the list changes and the table is repainted; each cell shows the row's definition name.
        final AbstractTableModel atModel = new AbstractTableModel() {
            public int getRowCount() {
                return annotationPanels.size();
            }

            public String getColumnName(int i) {
                return "Note Types";
            }

            public int getColumnCount() {
                return 1;
            }

            public Object getValueAt(int row, int col) {
                return ((AnnotationFieldsPanel) annotationPanels.get(row)).getDefinitionName();
            }
        };

        annotationTypesTable.setModel(atModel);

        JButton createButton = new JButton(createNewAnnoAction);
        btnDeleteNoteType = new JButton(deleteAnnoAction);

        if (editNote == null) {
            JPanel leftTop = new JPanel(new BorderLayout());
            annotationTypesTable.setGridColor(Color.WHITE);
            // Overriding getSelectionMode forces single selection, so getSelectedRow always
            // identifies the one type shown on the right.
            annotationTypesTable.setSelectionModel(new javax.swing.DefaultListSelectionModel() {
                public int getSelectionMode() {
                    return ListSelectionModel.SINGLE_SELECTION;
                }
            });

            // Every selection change, including the programmatic ones in createNoteType,
            // selectNoteType and at startup, rebuilds the right-hand view.
            annotationTypesTable.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener() {
                public void valueChanged(javax.swing.event.ListSelectionEvent listSelectionEvent) {
                    updateRightPanel();
                }
            });

            btnCancel = new JButton("Cancel");
            btnCancel.setMnemonic('A');
            btnCancel.setOpaque(false);
            btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    closeDialog();
                }
            });
            JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            JPanel bp = new JPanel(new GridLayout());

            bp.setBackground(Color.white);
            bp.add(this.annotationTypesTable);
            sp.setBackground(Color.white);
            sp.setViewportView(bp);

            btnDeleteNoteType.setIcon(removeIcon);
            createButton.setIcon(addIcon);

            // Stays disabled until updateRightPanel has a type to show.
            btnCancel.setEnabled(false);

            leftPanel.add(new JPanel(), BorderLayout.WEST);

            leftTop.add(new JLabel("Existing Note Types:", JLabel.CENTER), BorderLayout.NORTH);
            leftTop.add(sp, BorderLayout.CENTER);

            JPanel addAndDeleteButtonsPanel = new JPanel(new GridLayout(2, 1, 5, 5));
            addAndDeleteButtonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            addAndDeleteButtonsPanel.add(createButton);
            addAndDeleteButtonsPanel.add(btnDeleteNoteType);

            leftTop.add(addAndDeleteButtonsPanel, BorderLayout.SOUTH);

            // A Mac build drops the right border of the left pane; other platforms keep 3 pixels
            // on every side.
            leftTop.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, (Utils.getPlatform() == Utils.Platform.MAC) ? 0 : 3));

            btnOK.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    applyAndClose();
                }
            });

            // Falls back to the left pane's minimum width when no divider position has been saved
            // yet.
            int dividerLocation = PREFERENCES.getInt("dividerLocation", (int) leftTop.getMinimumSize().getWidth());
            splitPane.setDividerLocation(dividerLocation);
            splitPane.setLeftComponent(leftTop);

            // Loading fills annotationPanels, so the row count used next equals the number of
            // visible note types.
            loadNoteTypes();
            // Allocated before the selection below, because the selection listener calls
            // updateRightPanel, which indexes this array; slots stay null until a type is first
            // shown.
            panels = new NoteDefinitionPanel[annotationTypesTable.getRowCount()];
            // Clamps a stale stored row, for example stored row 5 with 3 types selects row 2; with
            // no types the index becomes -1.
            if (selectedAnnotationIndex >= annotationTypesTable.getRowCount()) selectedAnnotationIndex = annotationTypesTable.getRowCount() - 1;

            annotationTypesTable.getSelectionModel().setSelectionInterval(selectedAnnotationIndex, selectedAnnotationIndex);

            this.setTitle("Edit Note Types...");
        } else {
            // Editing an existing note:
            btnOK.setText("Ok");
            // In edit-note mode the second button is labelled Save and stores the note, while OK
            // only disposes without saving.
            btnCancel = new JButton("Save");
            btnCancel.setMnemonic('A');
            btnCancel.setOpaque(false);
            btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    saveNote(editNote);
                }
            });
            btnOK.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    dispose();
                }
            });


            // Hides the divider, since this mode has no left-hand type list.
            splitPane.setDividerSize(0);
            DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(editNote.getNoteTypeCode());

            // The single row of this mode, prefilled from the edited note; saveNote reads it back
            // as annotationPanels.get(0).
            annotationPanels.add(createFieldsPanel(noteType, new DocumentNote[]{editNote}));

            annotationTypesTable.getSelectionModel().setLeadSelectionIndex(0);
            setTitle("Edit Note");
        }
        leftPanel.add(buttonsPanel, BorderLayout.CENTER);
        rightPanel.add(leftPanel, BorderLayout.SOUTH);
        buttonsPanel.setOpaque(false);
        // Mac puts Cancel before OK, and other platforms put OK first.
        if (Utils.getPlatform() == Utils.Platform.MAC) {
            buttonsPanel.add(btnCancel);
            buttonsPanel.add(btnOK);
        } else {
            buttonsPanel.add(btnOK);
            buttonsPanel.add(btnCancel);
        }
        buttonsPanel.add(javax.swing.Box.createHorizontalStrut(10));

        // Edit mode replaces rightPanel with a definition editor for the note's type before it is
        // added to the split pane.
        if (editNote != null) {
            DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(editNote.getNoteTypeCode());
            rightPanel = new NoteDefinitionPanel(this, noteType);
        } else {
            Logs.warning("called with a null note!");
        }

        splitPane.setRightComponent(rightPanel);
        this.getContentPane().add(splitPane);
        Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();

        //the preferred window size differs depending on whether we're creating new or editing existing

        int preferredHeight = 400;
        // Note-type mode uses 750x400; edit mode is 150 pixels narrower. The dialog is centred on
        // the screen using the 750x400 figures.
        int preferredWidth = 750;

        if (editNote == null) {
            this.setSize(preferredWidth, preferredHeight);
        } else {
            this.setSize(preferredWidth - 150, preferredHeight);
        }

        this.setLocation( (int) (screenSize.getWidth() - preferredWidth) / 2, (int) (screenSize.getHeight() - preferredHeight) / 2);
        updateRightPanel();
        // Enter triggers OK.
        this.getRootPane().setDefaultButton(btnOK);

        this.setVisible(true);
    }

    /**
     * Disposes without saving templates or preferences, so edits in the definition editors are
     * dropped.
     */
    private void closeDialog() {
        this.dispose();
    }

    /**
     * Collects one value per field input, stopping with a message at the first unreadable value or
     * constraint failure, so nothing is written unless every field passes. Null and empty values
     * are skipped, but at least one field must hold a value. With a null note the selected row is
     * used and the write runs on a background thread. Otherwise a new note is stored on
     * editDocument.
     */
    private void saveNote(DocumentNote editDocNote) {
        Map valuesMap = new HashMap();
        DocumentNoteType docType;
        AnnotationFieldsPanel afp;
        if (editDocNote == null) {
            docType = getSelectedNoteType();
            afp = getSelectedPanel();
        } else {
           docType = DocumentNoteUtilities.getNoteType(editDocNote.getNoteTypeCode());
            afp = (AnnotationFieldsPanel) annotationPanels.get(0);
        }

        // No selected row, or a type with no fields (whose input list is never set), leaves
        // nothing to save.
        if (afp == null) return;
        List aifpList = afp.getFieldInputList();
        if (aifpList == null) return;

        for (Object o1 : aifpList) {
            AnnotationFieldInputPanel aifp = (AnnotationFieldInputPanel) o1;
            DocumentNoteField field = aifp.getField();
            Object value;
            // getValue throws on input it cannot parse; the exception message is shown with the
            // field name and the save stops.
            try{
                value = aifp.getValue();
            }
            catch(Exception ex){
                Dialogs.showMessageDialog(this,"Please check input for "+
                "'"+field.getName()+"'"+"\n"+ex.getMessage(),"Invalid Input",1);
                return;
            }
            if (value == null || value.equals("")) continue;
            if(value instanceof String){
                // Strings are stored escaped; createFieldsPanel unescapes them when filling
                // inputs, so both sides must use the same NoteUtils pair.
                value = NoteUtils.escapeText(value+"");
            }
            // Round-trips dates through the compact format so that the stored Date holds only what
            // that format keeps; if parsing fails, the original Date is kept.
            if(value instanceof Date){
               String dateString = NoteUtils.formatCompactDate((Date)value);
               try {
                    value = (value = NoteUtils.parseCompactDate(dateString));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            /*Make sure the field's value conforms to its constraints. If not, 
             *show an error and return */
            boolean conforms = NoteUtils.conformsToConstraints(field, value);
            // Values that meet the field's constraints are stored under the field code, which is
            // the key setFieldValue expects below.
            if(conforms){
                valuesMap.put(field.getCode(), value);
            }else{
                Dialogs.showMessageDialog(this,"The following constraints don't hold for '"+
                        field.getName()+"':\n\n"+
                        Constraint.constraintsToString(field.getConstraints().toArray(new Constraint[0]))
                        ,"Invalid Input",1);
                return;
            }
        }

        // Every field was empty or null, so no note would carry data.
        if(valuesMap.size()==0){
            Dialogs.showMessageDialog(this,
                    "All fields have no value. Please enter at least one value.","Invalid Input",1);
            return;
        }

        if (editDocNote == null) {

            try {
                //the list of existing annotations that match the current one.
                final Set<AnnotatedPluginDocument> exist = new HashSet<AnnotatedPluginDocument>();

                // JOptionPane.YES_OPTION is 0, so when no confirmation is shown the choice counts
                // as Yes and replaceExisting becomes true.
                int selectedOption = 0; //assume 0 by default
                if (afp.isReplacingValue()) {
                    //show dialog asking them to confirm
                    selectedOption = JOptionPane.showConfirmDialog(this, exist.size() + " documents already have this note type, do you wish to replace these", "Replace?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                }                

                // Stops only for Cancel or a closed prompt (2 or -1) on a type that already has
                // notes; Yes and No both go on to the write.
                if ((afp.isEditingThisNote()) && (selectedOption != JOptionPane.YES_OPTION) && (selectedOption != JOptionPane.NO_OPTION)) {
                    return; //bomb out if they click cancel or close the confirm dialog.
                }               

                int note = 0;
                String initialString = "Adding notes";
                if (afp.isEditingThisNote()) {
                    initialString = "Updating notes";
                }
                final ProgressFrame pf = new ProgressFrame(initialString, initialString, 1000, true);
                final int noteCount = note;
                // Yes means documents already holding this type are overwritten; No leaves them
                // out.
                final boolean replaceExisting = (selectedOption == JOptionPane.YES_OPTION);
                pf.incrementProgress(0);


                final DocumentNoteType noteType = docType;
                // Runs off the event thread so the progress frame stays live; each new note gets
                // the same collected field values, and the runnable ends by notifying listeners
                // and applying templates.
                Runnable r = new Runnable() {
                    public void run() {
                        //create the note
                        DocumentNote newNote;
                        for (int i = 0; i < noteCount; i++) {
                            newNote = noteType.createDocumentNote();
                            for (Object o : valuesMap.entrySet()) {
                                Map.Entry entry = (Map.Entry) o;
                                newNote.setFieldValue((String) entry.getKey(), entry.getValue());
                            }

                            AnnotatedPluginDocument current = null;

                            // A document gets the note if it is not in the existing set or if
                            // replacing was confirmed; setNote then saveNotes writes it.
                            if ( (! exist.contains(current)) || replaceExisting) {
                                DocumentNotes existingNotes = current.getDocumentNotes(true);
                                existingNotes.setNote(newNote);
                                existingNotes.saveNotes();
                                if (pf.incrementProgress(1)){
                                    break;//we cancelled
                                }
                            }
                        }

                        pf.setComplete();
                        Utils.invokeNowOrLater(new Runnable(){
                            public void run() {
                            }
                        });
                        notifyListeners();
                        applyAndClose();
                    }
                };
                new Thread(r).start();
                // Hides the dialog while the worker runs; the worker disposes it through
                // applyAndClose.
                this.setVisible(false);
                return; //busy working in background.
            } catch (Exception exc) {
                // On failure, listeners are still notified and the dialog applies templates and
                // closes, so the caller is not left waiting on a hidden dialog.
                exc.printStackTrace();
                notifyListeners();
                applyAndClose();
                return;
            }
        }
        // Edit path: builds a fresh note of the edited type from the collected values, then
        // setNote and saveNotes store it on editDocument before listeners are told.
        DocumentNote newNote = docType.createDocumentNote();
        for (Object o : valuesMap.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            newNote.setFieldValue((String) entry.getKey(), entry.getValue());
        }
        DocumentNotes existingNotes = editDocument.getDocumentNotes(true);
        existingNotes.setNote(newNote);
        existingNotes.saveNotes();
        notifyListeners();
        this.dispose();
    }

    private DocumentNoteType getSelectedNoteType() {
        // Looks the type up by the selected row's definition code; it relies on getSelectedPanel
        // finding a selected row.
        return DocumentNoteUtilities.getNoteType(getSelectedPanel().getDefinitionCode());
    }

    private AnnotationFieldsPanel getSelectedPanel() {
        // -1 means no row is selected, which callers see as a null panel.
        int i = annotationTypesTable.getSelectedRow();
        if (i == -1) return null;
        return (AnnotationFieldsPanel) annotationPanels.get(i);
    }

    /**
     * Validation failure keeps the dialog open for correction; only success saves preferences and
     * disposes.
     */
    private void applyAndClose() {
        if (!saveTemplates()) return;
        savePreferences();
        this.dispose();
    }


    /**
     * @return true if everything goes well, false if we should do more work.
     */
    private boolean saveTemplates() {
        // Validates every loaded editor before storing any, so one invalid definition stops the
        // whole save; null slots are types never opened and have nothing to check.
        try {
            for (NoteDefinitionPanel panel : panels) {
                if (panel != null) {
                    panel.validateChanges();
                }
            }
        } catch (IllegalStateException exception) {
            Dialogs.showMessageDialog(this,
                    "There was a problem saving changes to your note templates:\n" + exception.getMessage(),
                    "Problem saving note templates", 1);
            return false;

        }

        // Only editors reporting changes are written back, which avoids rewriting untouched types.
        for (NoteDefinitionPanel panel : panels) {
            if (panel != null && panel.isModified()) {
                DocumentNoteUtilities.setNoteType(panel.getNoteType());
            }
        }
        return true;
    }

    private void savePreferences() {
        // Read back by setUpDialog on the next open; the stored row can be -1 when nothing is
        // selected.
        PREFERENCES.putInt("dividerLocation", splitPane.getDividerLocation());
        PREFERENCES.putInt("selectedAnnotation", annotationTypesTable.getSelectedRow());
    }

    private void deleteNoteType() {
        // Remembers the row before confirming, so a reopened dialog returns near it.
        PREFERENCES.putInt("selectedAnnotation", annotationTypesTable.getSelectedRow());
        //show confirm box
        if (!Dialogs.showYesNoDialog(
                    "Are you sure you want to delete the selected note type?\n\nThe note type cannot be recovered once deleted and new notes of this type cannot be added." +
                "Existing notes will not be deleted and can still be edited."
                , "Confirm Delete",this,
                    2
            )) return;

        //hide the note type so no new notes of this type can be added
        String id = Utils.xmlNameDecode(getSelectedPanel().getDefinitionCode());
        // Deleting only hides the type and persists it; loadNoteTypes skips invisible types, and
        // notes already using the type stay untouched.
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(id);
        if (noteType != null) {
            noteType.setVisible(false);
            DocumentNoteUtilities.setNoteType(noteType);
        }

        // Copies every editor except the selected row's. For example, with 4 editors and row 1
        // selected, slots 0, 2 and 3 are kept.
        NoteDefinitionPanel[] shorterPanels = new NoteDefinitionPanel[panels.length - 1];
        int offset = 0;
        for (int i = 0; i < shorterPanels.length; i++) {
            if (offset == annotationTypesTable.getSelectedRow()) {
                offset++;
            }
            shorterPanels[i] = panels[offset];
            offset++;
        }
        panels = shorterPanels;
        // Removing the same index from annotationPanels keeps it aligned with the shortened panels
        // array.
        annotationPanels.remove(annotationTypesTable.getSelectedRow());
        // After removal, a selected row equal to the new size means the last row was deleted, so
        // the lead moves to the new last row.
        if (annotationTypesTable.getSelectedRow() == annotationPanels.size()) {
            //we were on the last item, so set the selection to the new last one
            annotationTypesTable.getSelectionModel().setLeadSelectionIndex(annotationPanels.size() - 1);
        }
        //refresh the right hand side definitionPanel
        updateRightPanel();
    }

    /**
     * We've been asked to create a new annotation type, so add it to our table.
     */
    private void createNoteType() {
        // Appends at the end rather than in name order, so the new row's index is the old length
        // in both panels and annotationPanels.
        PREFERENCES.putInt("selectedAnnotation", annotationTypesTable.getSelectedRow());
        int index = this.panels.length;

        NoteDefinitionPanel[] nextPanels = new NoteDefinitionPanel[this.panels.length + 1];
        System.arraycopy(this.panels, 0, nextPanels, 0, this.panels.length);
        // The new editor is created up front, so updateRightPanel will not look up a type for its
        // placeholder code "NewNoteType".
        nextPanels[this.panels.length] = new NoteDefinitionPanel(this);
        this.panels = nextPanels;

        annotationPanels.add(new AnnotationFieldsPanel("New Note Type", "NewNoteType"));
        annotationTypesTable.getSelectionModel().setSelectionInterval(index, index);
        updateRightPanel();
    }


    /**
     * Adds a row for the given type with no note values at its sorted position and selects it,
     * which shows its editor on the right.
     */
    public void selectNoteType(DocumentNoteType noteType) {
        AnnotationFieldsPanel newPanel = createFieldsPanel(noteType, null);

        int insertIndex = insertPanelSorted(newPanel);
        annotationTypesTable.getSelectionModel().setSelectionInterval(insertIndex, insertIndex);
        updateRightPanel();
    }

    /**
     * Inserts before the first row whose name compares greater than or equal to the new one, using
     * case-sensitive String.compareTo. For example, with rows Alpha and Gamma, Beta goes to index
     * 1. Equal names go ahead of the existing row, and a name larger than all goes last.
     */
    private int insertPanelSorted(AnnotationFieldsPanel panel) {
        if (annotationPanels.size() < 1) {
            annotationPanels.add(panel);
            return 0;
        }
        int insert = annotationPanels.size();
        for (int i = 0; i < annotationPanels.size(); i++) {
            AnnotationFieldsPanel selPanel = (AnnotationFieldsPanel) annotationPanels.get(i);
            if (selPanel.getDefinitionName().compareTo(panel.getDefinitionName()) >= 0) {
                insert = i;
                break;
            }

        }
        annotationPanels.add(insert, panel);
        return insert;
    }

    /**
     * Builds one row's input form with a label, an input and a constraints button per field. Each
     * input is prefilled with the value that every given note of this type shares. The two flags
     * that saveNote later reads are set here.
     */
    private AnnotationFieldsPanel createFieldsPanel(final DocumentNoteType annotationType,final  DocumentNote[] notesToShow) {
        GridBagLayout gbl = new GridBagLayout();
        JPanel panelToAddTo = new JPanel(gbl);
        panelToAddTo.setBackground(Color.white);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.insets = new Insets(3, 3, 3, 3);

        Font originalFont = this.getFont();

        AnnotationFieldsPanel AFP = new AnnotationFieldsPanel(annotationType.getName(), annotationType.getCode());
        AFP.setLayout(new BorderLayout());
        EmptyBorder eBorder = new EmptyBorder(5, 5, 5, 5);
        AFP.setBorder(eBorder);
        JPanel northPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        String noteType = annotationType.getName();
        JLabel fieldNameL = new JLabel("Field Name", JLabel.LEFT);
        fieldNameL.setFont(new Font(originalFont.getName(), Font.BOLD, originalFont.getSize()));
        JLabel fieldValueL = new JLabel("Field Value", JLabel.LEFT);
        fieldValueL.setFont(new Font(originalFont.getName(), Font.BOLD, originalFont.getSize()));

        // Constraints with gridwidth REMAINDER end a grid row; each field below sets it on its
        // constraints button, so every field takes one row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        List fieldInputList = new ArrayList();
        boolean existsAnnotation = false;
        boolean hasDifferingValues = false;
        for (int i = 0; i < annotationType.getFields().size(); i++) {
            final DocumentNoteField field = (DocumentNoteField) annotationType.getFields().get(i);
            String fieldName = field.getCode();
            Object firstVisiblevalue = null;
            // Takes the first matching note's value and clears it when a later note of this type
            // has a different non-null value. For example, values a and a give a, while a and b
            // give an empty input and set hasDifferingValues.
            if ((notesToShow != null) && (notesToShow.length > 0)) {
                boolean foundOne = false;
                for (DocumentNote note : notesToShow) {
                    if (note.getNoteTypeCode().equals(annotationType.getCode())) {
                        existsAnnotation = true;
                        Object value = note.getFieldValue(fieldName);
                        if (!foundOne) {
                            firstVisiblevalue = value;
                            foundOne = true;
                        }
                        if (value != null && !value.equals(firstVisiblevalue)) {
                            firstVisiblevalue = null;
                            break;
                        }
                    }
                }
                // A found note with no shared value also counts as differing, including when every
                // note of the type leaves the field null.
                if ((firstVisiblevalue == null) && (foundOne)) {
                    hasDifferingValues = true;
                }
                if (firstVisiblevalue instanceof String) {
                    firstVisiblevalue = NoteUtils.unescapeText((String)firstVisiblevalue);
                }
            }
            // weightx 0 on the label and 1 on the input gives all spare width to the input column;
            // the insets drop the gap between the input and its constraints button.
            AnnotationFieldInputPanel afip = new AnnotationFieldInputPanel(field, firstVisiblevalue);
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            panelToAddTo.add(afip.getLabelComponent(), gbc);
            gbc.weightx = 1;
            gbc.insets = new Insets(3, 3, 3, 0); // remove the right padding
            panelToAddTo.add(afip.getInputComponent(), gbc);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 0;
            gbc.insets = new Insets(3, 0, 3, 3); // restore the padding for constraints button
            panelToAddTo.add(afip.getConstraintsButton(), gbc);
            fieldInputList.add(afip);
            // Set on each pass with the same growing list, so after the loop it holds every field;
            // a type with no fields never sets it, leaving the list null.
            AFP.setFieldInputList(fieldInputList);

            // A new scroll pane is added each pass, but BorderLayout CENTER keeps only the last
            // one, and since a component has one parent, panelToAddTo ends up inside that last
            // pane.
            JScrollPane sp = new JScrollPane(panelToAddTo);
            sp.setBorder(new LineBorder(new Color(150, 150, 200)));

            AFP.add(sp, BorderLayout.CENTER);
        }


        // Makes saveNote ask before replacing when the given notes disagree.
        AFP.setReplacingValue(hasDifferingValues); //we have multiple differing notes so we need to ask if the user wants to replace.
        // True when any given note has this type; saveNote then labels progress as updating and
        // lets Cancel on the prompt stop the save.
        AFP.setEditingThisNote(existsAnnotation);
        JLabel nameTypeLabel = new JLabel(noteType);
        nameTypeLabel.setFont(new Font(originalFont.getFontName(), Font.BOLD, 18));
        northPanel.add(nameTypeLabel);
        AFP.add(northPanel, BorderLayout.NORTH);

        // Re-enabled whenever a row is built; updateRightPanel disables it again when nothing is
        // shown.
        deleteAnnoAction.setEnabled(true);

        // Keyed by type code, so rebuilding a type's panel replaces its entry.
        annotationCodePanels.put(annotationType.getCode(), AFP);
        return AFP;
    }

    private void loadNoteTypes() {
        List<DocumentNoteType> noteTypes = DocumentNoteUtilities.getAllNoteTypes();

        // Types hidden by deleteNoteType are skipped; every remaining type gets a value-free row
        // in name order.
        for (DocumentNoteType noteType : noteTypes) {
            if (!noteType.isVisible()) continue;
            insertPanelSorted(createFieldsPanel(noteType, new DocumentNote[0]));

        }
    }

    /**
     * When the user has selected another note type in the table to the left, update the note type field on the right
     */
    private void updateRightPanel() {
        // Child 0 is always the current view, either the placeholder or an editor, so removing it
        // before adding at index 0 leaves exactly one view in CENTER.
        rightPanel.getComponent(0).setVisible(false);
        rightPanel.remove(0);
        annotationTypesTable.revalidate();
        int index;
        // With a single row, it is shown even when nothing is selected; with none, an empty panel
        // is shown and both buttons are disabled.
        if (annotationPanels.size() < 1) {

            index = -1;//nothing to show
        } else if (annotationPanels.size() == 1) {
            index = 0; //set to the one thing
        } else {
            index = annotationTypesTable.getSelectedRow();
        }
        if (index == -1) {
            JPanel panel = new JPanel();
            rightPanel.add(panel, BorderLayout.CENTER, 0);
            btnCancel.setEnabled(false);
            btnDeleteNoteType.setEnabled(false);
        } else {
            // Editors are built on first view from the row's definition code, and later visits
            // reuse them with their unsaved edits.
            if (panels[index] == null) {
                panels[index] = new NoteDefinitionPanel(this, DocumentNoteUtilities.getNoteType(((AnnotationFieldsPanel) annotationPanels.get(index)).getDefinitionCode()));
            }
            panels[index].setVisible(true);
            rightPanel.add(panels[index], BorderLayout.CENTER, 0);
            btnCancel.setEnabled(true);
            btnDeleteNoteType.setEnabled(true);
        }
        rightPanel.repaint();
        annotationTypesTable.repaint();
    }


    /**
     * Tells anyone listening that we've updated some note types or added some notes.
     */
    private void notifyListeners() {
        // Iterates over a copy, so a listener may add or remove listeners during the callback
        // without a ConcurrentModificationException.
        for (Object listener : ((ArrayList) this.listeners.clone())) {
            ((java.awt.event.ActionListener) listener).actionPerformed(null);
        }
    }

    /**
     * One table row: the type's display name and code, the field inputs built by
     * createFieldsPanel, and two flags that tell saveNote whether to label the work as updating
     * and whether to ask before replacing.
     */
    public class AnnotationFieldsPanel extends JPanel {
        private List<AnnotationFieldInputPanel> fieldInputList;
        private String definitionName;
        private String definitionCode;
        private boolean isEditingThisNote = false;
        private boolean isReplacingValue = false;

        public boolean isEditingThisNote() {
            return isEditingThisNote;
        }

        public boolean isReplacingValue() {
            return isReplacingValue;
        }

        /**
         * The Boolean parameter is unboxed on assignment, so passing null throws
         * NullPointerException.
         */
        public void setReplacingValue(Boolean replacingValue) {
            isReplacingValue=replacingValue;
        }

        public void setEditingThisNote(boolean editingThisNote) {
            isEditingThisNote = editingThisNote;
        }

        public AnnotationFieldsPanel(String noteDesc, String noteCode) {
            definitionName = noteDesc;
            definitionCode = noteCode;
        }

        public void setFieldInputList(List<AnnotationFieldInputPanel> fieldInputList) {
            this.fieldInputList = fieldInputList;
        }

        public List<AnnotationFieldInputPanel> getFieldInputList() {
            return fieldInputList;
        }    

        public String getDefinitionName() {
            return definitionName;
        }

        public String getDefinitionCode() {
            return definitionCode;
        }
    }
}
