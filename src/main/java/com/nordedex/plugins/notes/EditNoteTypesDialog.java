/*
 * Provides a modal dialog that lists the visible document note types on the left and shows an
 * editor for the selected one on the right. Name and code entries live in notePanels, which the
 * table model reads as its rows, while NoteDefinitionPanel editors live in panels and are built
 * lazily. selectionChanged looks up both by the same row index and swaps the editor into child
 * slot 0 of rightPanel. OK validates every built editor, writes the changed types, and stores the
 * divider position and selected row. Cancel or closing the window disposes the dialog without
 * saving, but Delete hides the stored type at once.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.virion.jam.framework.JeblDialog;

/**
 * Window shown to allow the editing of annotation types
 */
public class EditNoteTypesDialog extends JeblDialog {

    /**
     * Its BorderLayout center is always child index 0. Every center add passes index 0,
     * selectionChanged removes index 0 first, and bottomPanel is appended after it.
     */
    JPanel rightPanel = new JPanel(new BorderLayout());
    private JSplitPane splitPane;
    private JTable noteTypesTable;
    private JButton btnCancel;
    private JButton btnDeleteNoteType;
    /**
     * Editors indexed by row and filled lazily in selectionChanged. Null entries are rows never
     * shown, and saveNoteTypes skips them.
     */
    NoteDefinitionPanel[] panels;
    /**
     * Per-user preference node for this package, holding the "dividerLocation" and
     * SELECTED_NOTE_KEY integers between openings.
     */
    private Preferences PREFERENCES = Preferences.userNodeForPackage(EditNoteTypesDialog.class);
    private static final String SELECTED_NOTE_KEY = "selectedAnnotation";
    private Icon addIcon = StandardIcons.plus.getIcons().getIcon16();
    private Icon removeIcon = StandardIcons.minus.getIcons().getIcon16();
    /**
     * Name/code entries, inserted in name order on load. NoteTableModel reads its rows straight
     * from this list, so the list order is the table's row order.
     */
    private ArrayList<NoteFieldsPanel> notePanels = new ArrayList<NoteFieldsPanel>();
    /**
     * Shown only when the selected type's stored definition reports that it is kept in a connected
     * non-local database.
     */
    private JLabel nonLocalNoteWarningLabel;

    public EditNoteTypesDialog() {
        super(GuiUtilities.getMainFrame());

        this.setModal(true);
        // Row to reselect on opening. It defaults to 0 and is clamped further down once the rows
        // are known.
        int lastSelected = PREFERENCES.getInt(SELECTED_NOTE_KEY, 0);

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);

        final JButton btnOk = new JButton("OK");
        btnOk.setMnemonic(KeyEvent.VK_C);
        btnOk.setOpaque(false);

        // Closing the window does nothing by itself; the listener below routes it through the same
        // method as Cancel.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowListener() {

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
                EditNoteTypesDialog.this.maybeShowCancelDialog();
            }
        });

        // create an empty right panel
        rightPanel.add(new
                JPanel()
                , BorderLayout.CENTER
                , 0);

        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        // <editor-fold desc="GUI">
        final JPanel bottomPanel = new JPanel(new BorderLayout());
        noteTypesTable = new GTable();

        // The model holds no data of its own: its row count and names come from notePanels, so
        // rows appear only after loadRightPanels fills that list.
        NoteTableModel model = new NoteTableModel();
        noteTypesTable.setModel(model);
        // createNewNoteAction and deleteNoteAction are instance field initialisers, which run
        // before this constructor body, so both are already set here even though they are declared
        // further down.
        final JButton btnIncreaseLabelLength = new JButton(createNewNoteAction);
        btnDeleteNoteType = new JButton(deleteNoteAction);
        JPanel leftPanel = new JPanel(new BorderLayout());
        noteTypesTable.setGridColor(Color.white);
        // Overriding the getter makes the model report single selection whatever mode is set on
        // it, so getSelectedRow identifies the only chosen row.
        noteTypesTable.setSelectionModel(new DefaultListSelectionModel() {
            public int getSelectionMode() {
                return DefaultListSelectionModel.SINGLE_SELECTION;
            }
        });

        // Every selection event, including those raised by this class's own setSelectionInterval
        // calls, rebuilds the right-hand view.
        noteTypesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                EditNoteTypesDialog.this.selectionChanged();
            }
        });


        btnCancel = new JButton("Cancel");
        btnCancel.setMnemonic(KeyEvent.VK_A);
        btnCancel.setOpaque(false);
        btnCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                EditNoteTypesDialog.this.maybeShowCancelDialog();
            }
        });


        JScrollPane tableScrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        JPanel tableViewPort = new JPanel(new GridLayout());

        tableViewPort.setBackground(Color.white);
        tableViewPort.add(noteTypesTable);
        tableScrollPane.setBackground(Color.white);
        tableScrollPane.setViewportView(tableViewPort);

        btnDeleteNoteType.setIcon(removeIcon);
        btnIncreaseLabelLength.setIcon(addIcon);


        // Starts disabled; selectionChanged enables it only while some row's editor is shown.
        btnCancel.setEnabled(false);


        bottomPanel.add(new JPanel(), BorderLayout.WEST);

        leftPanel.add(new JLabel("Existing Types:", JLabel.CENTER), BorderLayout.NORTH);
        leftPanel.add(tableScrollPane, BorderLayout.CENTER);
        JPanel addRemovePanel = new JPanel(new GridLayout(2, 1, 5, 5));
        addRemovePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        addRemovePanel.add(btnIncreaseLabelLength);
        addRemovePanel.add(btnDeleteNoteType);

        leftPanel.add(addRemovePanel, BorderLayout.SOUTH);

        // On Mac the right padding of the left panel is dropped; elsewhere all four sides get 3
        // pixels.
        leftPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, SystemUtilities.isMac() ? 0 : 3));
        btnOk.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                EditNoteTypesDialog.this.disposeNoteDialog();
            }
        });

        // With no saved value, the divider sits one pixel past the left panel's minimum width.
        int dividerLocation = PREFERENCES.getInt("dividerLocation", (int) leftPanel.getMinimumSize().getWidth() + 1);
        splitPane.setDividerLocation(dividerLocation);
        splitPane.setLeftComponent(leftPanel);

        // Must run before the panels array is sized, because that array's length is taken from the
        // row count this call produces.
        loadRightPanels();

        panels = new NoteDefinitionPanel[noteTypesTable.getRowCount()];
        // Clamps a remembered row that no longer exists. With 3 types and a stored 5, row 2 is
        // selected; with no types the row becomes -1.
        if (lastSelected >= noteTypesTable.getRowCount()) {
            lastSelected = noteTypesTable.getRowCount() - 1;
        }
        // Built before the selection below, because that selection fires selectionChanged, which
        // reads this label and the panels array.
        nonLocalNoteWarningLabel = new JLabel("Editing this meta-data type may effect other users", IconUtilities.getIcons("warning16.png").getOriginalIcon(), JLabel.CENTER);
        nonLocalNoteWarningLabel.setToolTipText("This meta-data type is stored in a shared database and editing may effect other users");
        bottomPanel.add(nonLocalNoteWarningLabel, BorderLayout.CENTER);
        noteTypesTable.getSelectionModel().setSelectionInterval(lastSelected, lastSelected);
        this.setTitle("Edit Meta-data Types");
        bottomPanel.add(buttonPanel, BorderLayout.EAST);

        //</editor-fold>

        rightPanel.add(bottomPanel, BorderLayout.SOUTH);

        buttonPanel.setOpaque(false);

        // Cancel comes before OK on Mac, and OK before Cancel elsewhere, followed by a 10-pixel
        // strut.
        if (SystemUtilities.isMac()) {
            buttonPanel.add(btnCancel);
            buttonPanel.add(btnOk);
        } else {
            buttonPanel.add(btnOk);
            buttonPanel.add(btnCancel);
        }
        buttonPanel.add(Box.createHorizontalStrut(10));
        splitPane.setRightComponent(rightPanel);


        getContentPane().add(splitPane);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = 750;
        int height = 400;

        setSize(width, height);
        // Centres the 750x400 window; on a 1920x1080 screen, for example, it is placed at (585,
        // 340).
        setLocation((int) (screenSize.getWidth() - width) / 2,
                (int) (screenSize.getHeight() - height) / 2);

        // Called directly so that the view and the button states are set even when the selection
        // call above raised no event.
        selectionChanged();
        // Makes Enter trigger OK, which runs the save path.
        getRootPane().setDefaultButton(btnOk);
    }

    /**
     * Closes without calling saveNoteTypes, so edits held in editors are dropped; types already
     * hidden by Delete stay hidden.
     */
    private void maybeShowCancelDialog() {
        dispose();
    }

    /**
     * Returns null when no row is selected; otherwise returns the notePanels entry at the table's
     * selected row.
     */
    private NoteFieldsPanel getSelectedNoteFieldsPanel() {
        int selectedRow = noteTypesTable.getSelectedRow();
        if (selectedRow == -1) return null;
        return notePanels.get(selectedRow);
    }

    /**
     * When saving fails the dialog stays open, so the user can correct the problem reported in the
     * message.
     */
    private void disposeNoteDialog() {
        if (saveNoteTypes()) {
            savePreferences();
            dispose();
        }
    }

    /**
     * Validates every built editor before writing anything, so one invalid editor means no type is
     * saved. checkEverything reports a problem by throwing IllegalStateException, whose message is
     * shown to the user, and false keeps the dialog open.
     */
    private boolean saveNoteTypes() {
        try {
            for (NoteDefinitionPanel panel : panels) {
                if (panel != null) {
                    panel.checkEverything();
                }
            }
        } catch (IllegalStateException e) {
            Dialogs.showMessageDialog("There was a problem saving changes to your meta-data templates:\n" + e.getMessage(), "Problem saving note templates", this, Dialogs.DialogIcon.INFORMATION);
            return false;
        }

        // Only editors that report changes are written back through
        // DocumentNoteUtilities.setNoteType.
        for (NoteDefinitionPanel panel : panels) {
            if (panel != null && panel.hasChanges()) {
                DocumentNoteUtilities.setNoteType(panel.getNoteType());
            }
        }
        return true;
    }


    /**
     * Reached only after a successful save, so a failed OK leaves the stored layout untouched.
     */
    private void savePreferences() {
        PREFERENCES.putInt("dividerLocation", splitPane.getDividerLocation());
        PREFERENCES.putInt(SELECTED_NOTE_KEY, noteTypesTable.getSelectedRow());
    }

    private void deleteSelectedNote() {
        // Remembers the current row before asking, whatever the answer turns out to be.
        PREFERENCES.putInt(SELECTED_NOTE_KEY, noteTypesTable.getSelectedRow());
        boolean result = Dialogs.showYesNoDialog(
                "Are you sure you want to delete the selected meta-data type?\n\n" +
                        "The meta-data type cannot be recovered once deleted " +
                        "and new meta-data of this type cannot be added." +
                        "Existing meta-data will not be deleted and can still be edited.",
                "Confirm Delete",
                this, Dialogs.DialogIcon.WARNING);
        if (!result) return;

        // mark the notetype as invisible instead of deleting


        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(getSelectedNoteFieldsPanel().getDefinitionCode());
        // The type is made invisible and stored again rather than removed, which takes effect at
        // once; loadRightPanels skips invisible types on the next opening. A newly created type
        // that was never saved has no stored definition and only leaves the list.
        if (noteType != null) {
            noteType.setVisible(false);
            DocumentNoteUtilities.setNoteType(noteType);
        }


        // Rebuilds the editor array one shorter, skipping the selected row. With 4 editors and row
        // 1 selected, i2 jumps from 1 to 2, so the new array holds old entries 0, 2 and 3.
        NoteDefinitionPanel[] panels = new NoteDefinitionPanel[this.panels.length - 1];

        int i2 = 0;
        for (int i = 0; i < panels.length; i++) {
            if (i2 == this.noteTypesTable.getSelectedRow()) {
                i2++;
            }
            panels[i] = this.panels[i2];
            i2++;
        }

        this.panels = panels;

        // Removing the same row from notePanels keeps both structures on matching indices.
        notePanels.remove(noteTypesTable.getSelectedRow());
        // When the last row was deleted, the selected index now equals the list size, so the lead
        // selection moves to the new last row.
        if (noteTypesTable.getSelectedRow() == notePanels.size()) {
            noteTypesTable.getSelectionModel().setLeadSelectionIndex(notePanels.size() - 1);
        }

        selectionChanged();
    }

    // <editor-fold desc="Create New Note Methods">
    private void createNewNoteType() {
        // Remembers the row that was selected before creating.
        PREFERENCES.putInt(SELECTED_NOTE_KEY, noteTypesTable.getSelectedRow());
        int oldlength = panels.length;
        NoteDefinitionPanel[] panels = new NoteDefinitionPanel[this.panels.length + 1];
        System.arraycopy(this.panels, 0, panels, 0, this.panels.length);

        // The new editor goes at the end and starts blank. Its entry is appended to the end of
        // notePanels rather than sorted in, so both sit at index oldlength.
        panels[this.panels.length] = new NoteDefinitionPanel(this);
        this.panels = panels;

        NoteFieldsPanel noteFieldsPanel = new NoteFieldsPanel("New Meta-data Type", "NewNoteType");
        notePanels.add(noteFieldsPanel);
        // Selecting the new row fires selectionChanged, which finds the editor already built and
        // shows it.
        noteTypesTable.getSelectionModel().setSelectionInterval(oldlength, oldlength);


        selectionChanged();
    }

    /**
     * Used to display a note type that has been created
     *
     * @param noteType - the doument note type to show
     */
    public void addNewNoteType(DocumentNoteType noteType) {

        // Passing null notes leaves every field without a prefilled value and leaves both panel
        // flags false.
        NoteFieldsPanel noteFieldPanel = createNoteFieldsPanel(noteType, null);

        // The sorted position returned here is the row that gets selected.
        int position = addNoteFieldsPanel(noteFieldPanel);

        noteTypesTable.getSelectionModel().setSelectionInterval(position, position);
        selectionChanged();

    }

    /**
     * Method to add an editable note field panel to the list of existing note field panels. The list is sorted alphabetically
     * so this method will return the position in the list that the panel was added. It can then be used to
     * highlight where the note has been added.
     *
     * @param noteFieldsPanel The note field panel to be added to the list
     * @return The position in the list where the panel was added
     */
    private int addNoteFieldsPanel(NoteFieldsPanel noteFieldsPanel) {
        // Shortcut for an empty list; the scan below would also yield 0.
        if (notePanels.size() < 1) {
            notePanels.add(noteFieldsPanel);
            return 0;
        } else {
            int i = 0;
            // The linear scan stops at the first name that is not less than the new one under
            // case-sensitive String.compareTo, so an equal name goes before the existing entries.
            // For example, inserting "Beta" into ["Alpha", "Gamma"] stops at i = 1.
            while (i < notePanels.size() && ((notePanels.get(i).getDefinitionName()).compareTo(noteFieldsPanel.getDefinitionName()) < 0)) {
                i++;
            }
            notePanels.add(i, noteFieldsPanel);
            return i;
        }
    }

    /**
     * Method used to generate a note fields panel for a meta-data type. Fields are filled with the value
     * that the given notes of this type share, if any.
     *
     * @param noteType The meta-data type the panel is being created from
     * @param notes    The meta-data used to populate the fields with existing values
     */
    @SuppressWarnings("unchecked")
    private NoteFieldsPanel createNoteFieldsPanel(DocumentNoteType noteType, DocumentNote[] notes) {

        // Each field takes one grid row with three cells: label, value and constraint panels. The
        // constraint cell ends the row with REMAINDER.
        GridBagLayout valuesPanelLayout = new GridBagLayout();
        JPanel valuesPanel = new JPanel(valuesPanelLayout);
        valuesPanel.setBackground(Color.white);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;

        c.weightx = 1;
        c.weighty = 0;
        c.insets = new Insets(3, 3, 3, 3);

        Font panelFont = getFont();

        // The name and code given here drive the sorting, the table text and the later getNoteType
        // lookup.
        NoteFieldsPanel mainNoteFieldsPanel = new NoteFieldsPanel(noteType.getName(), noteType.getCode());
        mainNoteFieldsPanel.setLayout(new BorderLayout());
        mainNoteFieldsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        String title = noteType.getName();
        JLabel fieldNameLabel = new JLabel("Field Name", JLabel.LEFT);
        fieldNameLabel.setFont(new Font(panelFont.getName(), Font.BOLD, panelFont.getSize()));
        JLabel valueNameLabel = new JLabel("Field Value", JLabel.LEFT);
        valueNameLabel.setFont(new Font(panelFont.getName(), Font.BOLD, panelFont.getSize()));
        c.gridwidth = GridBagConstraints.REMAINDER;
        List<NoteFieldInputPanel> fieldInputPanels = new ArrayList<NoteFieldInputPanel>();

        boolean isEditingANote = false;
        boolean isReplacingValue = false;

        for (DocumentNoteField field : (List<DocumentNoteField>) noteType.getFields()) {

            String fieldCode = field.getCode();
            Object nullableCommonValue = null;
            // Finds the value shared by the given notes of this type. The first matching note sets
            // the candidate, and a later non-null value that differs clears it and stops the scan.
            // A later null does not clear it, but a null first value is cleared by any later
            // non-null one. For example, "a","a" gives "a" and "a","b" gives null.
            if (notes != null && notes.length > 0) {
                boolean first = true;
                for (DocumentNote note : notes) {
                    if (note.getNoteTypeCode().equals(noteType.getCode())) {
                        isEditingANote = true;
                        Object value = note.getFieldValue(fieldCode);
                        if (first) nullableCommonValue = value;
                        first = false;
                        if (value != null && !value.equals(nullableCommonValue)) {
                            nullableCommonValue = null;
                            break;
                        }
                    }
                }
                // If notes of this type exist but share no value, the panel is marked as replacing
                // values. The flag stays set once any field triggers it.
                if (nullableCommonValue == null && !first) {
                    isReplacingValue = true;
                }
                // Shared text is unescaped before it is placed in the input.
                if (nullableCommonValue instanceof String) {
                    nullableCommonValue = NoteUtilities.unescapeNoteText((String) nullableCommonValue);
                }
            }

            NoteFieldInputPanel inputPanel = new NoteFieldInputPanel(field, nullableCommonValue);
            // The label column takes no extra width; the value column set at weight 1 takes all of
            // it.
            c.gridwidth = 1;
            c.weightx = 0;
            valuesPanel.add(inputPanel.getLabelPanel(), c);
            c.weightx = 1;
            // The zero right inset here and the zero left inset below butt the value panel against
            // its constraint panel.
            c.insets = new Insets(3, 3, 3, 0);
            valuesPanel.add(inputPanel.getValuePanel(), c);
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 0;
            c.insets = new Insets(3, 0, 3, 3);
            valuesPanel.add(inputPanel.getConstraintPanel(), c);
            fieldInputPanels.add(inputPanel);
            // Set on every pass with the same growing list; a type with no fields never reaches
            // this line, so its list stays null.
            mainNoteFieldsPanel.setFieldInputList(fieldInputPanels);
            // A new scroll pane wraps valuesPanel on each pass and is added at CENTER;
            // BorderLayout lays out only the last one added.
            JScrollPane scrollPane = new JScrollPane(valuesPanel);
            scrollPane.setBorder(new LineBorder(new Color(150, 150, 200)));

            mainNoteFieldsPanel.add(scrollPane, BorderLayout.CENTER);
        }
        // The flags gathered over all the fields are stored once on the panel.
        mainNoteFieldsPanel.setReplacingValue(isReplacingValue);
        mainNoteFieldsPanel.setEditingThisNote(isEditingANote);
        JLabel noteTypeNameLabel = new JLabel(title);
        noteTypeNameLabel.setFont(new Font(panelFont.getFontName(), Font.BOLD, 18));

        labelPanel.add(noteTypeNameLabel);
        mainNoteFieldsPanel.add(labelPanel, BorderLayout.NORTH);

        // Building any panel re-enables the Delete action; selectionChanged later sets the
        // button's own enabled state.
        deleteNoteAction.setEnabled(true);

        return mainNoteFieldsPanel;

    }

    /**
     * Creates a panel for each visible note type available in Geneious.
     * This is done at initialisation.
     */
    @SuppressWarnings("unchecked")
    private void loadRightPanels() {
        // Only visible types are listed, so types hidden by deleteSelectedNote do not come back.
        // The empty note array makes every field start without a value.
        for (DocumentNoteType noteType : DocumentNoteUtilities.getAllNoteTypes()) {

            if (noteType.isVisible()) {
                NoteFieldsPanel mainNoteFieldsPanel = createNoteFieldsPanel(noteType, new DocumentNote[]{});
                addNoteFieldsPanel(mainNoteFieldsPanel); // sorted insertion
            }
        }

    }

    //</editor-fold>

    private void selectionChanged() {
        // Index 0 is the current center view: either the constructor's placeholder or the
        // previously shown view. It is hidden, then removed, before its replacement is added.
        rightPanel.getComponent(0).setVisible(false);
        rightPanel.remove(0);
        noteTypesTable.revalidate();
        int i;
        // Picks the row to show: none for an empty list, row 0 whenever there is exactly one entry
        // even with no selection, otherwise the selected row, which may be -1.
        if (notePanels.size() < 1) {
            i = -1;

        } else if (notePanels.size() == 1) {
            i = 0;
        } else {
            i = noteTypesTable.getSelectedRow();
        }
        // With no row, the right side shows an empty panel, Cancel and Delete are disabled, and
        // the warning is hidden.
        if (i == -1) {
            JPanel emptyPanel = new JPanel();
            rightPanel.add(emptyPanel, BorderLayout.CENTER, 0);
            btnCancel.setEnabled(false);
            btnDeleteNoteType.setEnabled(false);
            nonLocalNoteWarningLabel.setVisible(false);
        } else {
            // The lookup returns null for an entry that was made by Create and never saved; such
            // an entry gets a blank editor below.
            DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(notePanels.get(i).getDefinitionCode());

            // Each editor is built once per row and then kept, so edits survive switching rows and
            // are seen by saveNoteTypes.
            if (panels[i] == null) {
                if (noteType != null) {
                    panels[i] = new NoteDefinitionPanel(this, noteType);
                } else {
                    panels[i] = new NoteDefinitionPanel(this);
                }
            }
            panels[i].setVisible(true);
            rightPanel.add(panels[i], BorderLayout.CENTER, 0);
            btnCancel.setEnabled(true);
            btnDeleteNoteType.setEnabled(true);

            nonLocalNoteWarningLabel.setVisible(noteType != null && noteType.isStoredInConnectedNonLocalDatbase());
        }
        rightPanel.repaint();
        noteTypesTable.repaint();
    }

    /**
     * ArrayList allows the same listener to be registered twice, and remove drops only the first
     * equal entry.
     */
    private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    public void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }

    //<editor-fold desc="Table Model">
    class NoteTableModel extends AbstractTableModel {
        public NoteTableModel() {
        }

        /**
         * Rows mirror notePanels. The model sends no change events itself; selectionChanged
         * revalidates the table after the list changes.
         */
        public int getRowCount() {
            return notePanels.size();
        }

        public String getColumnName(int column) {
            return "Meta-data Types";
        }

        public int getColumnCount() {
            return 1;
        }

        /**
         * Overload used by the two-argument form, so every column yields the definition name.
         */
        public Object getValueAt(int rowIndex) {
            return notePanels.get(rowIndex).getDefinitionName();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            return this.getValueAt(rowIndex);
        }
    }

    //</editor-fold>

    private Action deleteNoteAction = new AbstractAction("Delete") {
        // Runs deleteSelectedNote, which asks the user to confirm before hiding anything.
        public void actionPerformed(ActionEvent e) {
            deleteSelectedNote();
        }
    };


    private Action createNewNoteAction = new AbstractAction("Create") {
        // Appends a blank type at the end of the list and selects it.
        public void actionPerformed(ActionEvent e) {
            createNewNoteType();
        }
    };


    /**
     * NoteFieldsPanel extended from JPanel to include a list for the 'fieldInputList',
     * together with the name and code of the note definition it shows.
     */
    private static class NoteFieldsPanel extends JPanel {

        /**
         * Set by createNoteFieldsPanel; it stays null for entries made by Create and for types
         * with no fields.
         */
        private List<NoteFieldInputPanel> fieldInputList;
        private String definitionName;
        private String definitionCode;
        /**
         * True when at least one given note had this panel's type code.
         */
        private boolean isEditingThisNote = false;
        /**
         * True when at least one field had matching notes but no shared value.
         */
        private boolean isReplacingValue = false;

        public boolean isEditingThisNote() {
            return isEditingThisNote;
        }

        public boolean isReplacingValue() {
            return isReplacingValue;
        }

        /**
         * Takes a boxed Boolean, so passing null throws NullPointerException when it is unboxed.
         */
        public void setReplacingValue(Boolean replacingValue) {
            isReplacingValue = replacingValue;
        }

        public void setEditingThisNote(boolean editingThisNote) {
            isEditingThisNote = editingThisNote;
        }

        /**
         * Constructor which sets the external definition name and code at time of construction
         *
         * @param definitionName the name of the note definition
         * @param definitionCode the code of the note definition
         */
        public NoteFieldsPanel(String definitionName, String definitionCode) {

            // Name and code are fixed at construction, as the class has no setters for them.
            super();
            this.definitionName = definitionName;
            this.definitionCode = definitionCode;
        }

        public void setFieldInputList(List<NoteFieldInputPanel> fieldInputList) {
            this.fieldInputList = fieldInputList;
        }

        public List<NoteFieldInputPanel> getFieldInputList() {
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
