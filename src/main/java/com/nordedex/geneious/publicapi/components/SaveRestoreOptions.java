/*
 * Keeps named snapshots of an operation's option values ("profiles") as hidden XML elements. Each
 * operation has its own hidden folder, named from the operation type and id, in the local database
 * service, and shared profiles are also written to server services. A Swing dialog lists, edits,
 * deletes, imports and exports profiles. It collects changes in pending lists that are written on
 * a background thread only when the user presses Save, and the "Load Profile" menus are rebuilt
 * afterwards. Once initialize has run, each added server service gets a thread that merges its
 * profiles into the local ones, pushes newer shared local profiles back out, and attaches
 * listeners that merge again on every later change. Old operation ids are mapped through an alias
 * table, so older profiles still appear under the current ids.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.NameAlreadyBoundException;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jebl.util.ProgressListener;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Static class that handles the UI and all of the logic for saving, loading and managing Option Profiles.
 */
class SaveRestoreOptions {

    /**
     * Appended to the profile name to suggest an export file name, and used by the import dialog's
     * filter to accept only files with this ending.
     */
    public static final String PROFILE_EXTENSION = ".optionprofile";
    /**
     * Used by both the save dialog and the edit dialog; the edit dialog replaces it with a
     * different tooltip when the profile is already shared.
     */
    private static final String SHARE_PROFILE_TOOLTIP = "Share this profile with users who connect to the same server database as you.  \nIf not shared, the profile exists only on your local computer.";

    /**
     * Background of even-numbered, unselected rows in the profile list; odd rows are white and
     * selected rows use the list's selection colours.
     */
    public static final Color ALTERNATE_ROW_COLOR = new Color(237, 243, 254);
    
    /**
     * Outcome of the name-clash prompt in askRenameOrOverwrite; the constant names double as the
     * radio option value names, so valueOf turns the chosen option back into a constant.
     */
    private static enum RenameResult {
        OVERWRITE, RENAME, CANCEL
    }

    /**
     * Maps old operation unique ids to the ids they are now stored under, so that profiles saved
     * with the old ids can still be found.
     */
    private static class OperationIdBackwardsCompatibility {
        /**
         * Keys are ids that profiles may be requested under; values are the folder id whose
         * profiles are also read for that request by getProfiles. The profiles are then filtered
         * by their resolved id.
         */
        static Map<String, String> operationIdAliases;
        static {
            operationIdAliases = new HashMap<String, String>();
            operationIdAliases.put("com.nordedex.plugins.alignment.AssemblyOperation_Reference", "com.nordedex.plugins.alignment.AssemblyOperation");
            operationIdAliases.put("com.nordedex.plugins.alignment.AssemblyOperation_Denovo", "com.nordedex.plugins.alignment.AssemblyOperation");

            //the profile stores the id of the broad alignment operation so the ids need to be fixed up according to category
            operationIdAliases.put("Category_Operation_GenomeVsGenomeAlignment", "Category_Operation_Alignment");
            operationIdAliases.put("Category_Operation_StructureAlignment", "Category_Operation_Alignment");
            // Maps to itself so that getProfiles still filters this folder's profiles by resolved
            // id, while its equality check skips reading the same folder a second time.
            operationIdAliases.put("Category_Operation_Alignment", "Category_Operation_Alignment");
        }

        /**
         * Works out the actual operation id of a profile from the option values it stores.
         *
         * @param profile The Profile of interest
         * @param aliasId (can be null) The operationId that was found
         * @return the operation unique id or a mapping to it.
         */
        static String resolveOperationId(OptionProfile profile, String aliasId) {
            // This is the id as read from the XML, because the XML constructor calls this method
            // right after fromXML and only then overwrites the field with the result.
            String id = profile.getOperationUniqueId();
            // Assembly profiles are stored under one general id, and the stored options decide
            // which of the two variants they belong to.
            if(id.equals("com.nordedex.plugins.alignment.AssemblyOperation")) {
                Boolean hasReferenceSequence = hasReferenceSequence(profile);
                // Null means the options lack the "data" child option or the useReferenceSequence
                // option inside it, so the general id is kept.
                if(hasReferenceSequence == null) {
                    return id; //couldn't work out which id it should be
                }
                // For example, a stored assembly profile whose useReferenceSequence option is
                // "true" resolves to
                // "com.nordedex.plugins.alignment.AssemblyOperation_Reference".
                return id + (hasReferenceSequence ? "_Reference" : "_Denovo");
            }
            else if(id.equals("Category_Operation_Alignment")) {
                // The category comes from the concrete operation id stored in the profile's
                // "operation" option.
                String category = getAlignmentCategory(profile);
                if(category != null) {
                    return category;
                }

                // These checks are reached only when the stored options give no recognised
                // operation; the caller's alias id then picks the category. The XML constructor
                // passes null, so there such a profile keeps "Category_Operation_Alignment".
                if("Category_Operation_GenomeVsGenomeAlignment".equals(aliasId)) {
                    return "Category_Operation_GenomeVsGenomeAlignment";
                }
                if("Category_Operation_StructureAlignment".equals(aliasId)) {
                    return "Category_Operation_StructureAlignment";
                }
            }
            // Every other id, and alignment profiles with no usable category or alias, come back
            // unchanged.
            return id;
        }

        private static String getAlignmentCategory(OptionProfile profile) {
            // Searches only the direct children of the stored options element for an <option>
            // whose name attribute is "operation".
            Element operationElement = findChildByName("option", "operation", profile.getOptionValues());
            if(operationElement == null) {
                return null;
            }
            String concreteOperationId = operationElement.getText();
            // Prefix matching, so any concrete id starting with one of these strings counts as a
            // general alignment, while the last three groups need an exact match.
            if(startsWithAny(concreteOperationId,
                    new String[]{"Geneious_", "MUSCLE_", "Clustal_Alignment_", "KALIGN_", "MAFFT_",
                                 "com.nordedex.plugins.translationalign.TranslationAlignmentOperation",
                                 "com.nordedex.plugins.consensusAlignment.ConsensusAlignmentOperation",
                                 "com.nordedex.plugins.alignment.ProfileAlignmentOperation",
                                 "realignSection"
            })
                )
            {
                return "Category_Operation_Alignment";
            }
            else if(concreteOperationId.equals("com.nordedex.plugins.lastz.LastzAlignmentOperation") || concreteOperationId.equals("mauve.plugin.MauveOperation")) {
                return "Category_Operation_GenomeVsGenomeAlignment";
            }
            else if(concreteOperationId.equals("com.nordedex.plugins.structureAlign.StructureAlignOperation")) {
                return "Category_Operation_StructureAlignment";
            }
            // An unrecognised concrete operation yields null, which sends resolveOperationId to
            // its alias fallback.
            return null;
        }

        /**
         * Returns at the first matching prefix; an empty array gives false.
         */
        private static boolean startsWithAny(String text, String[] options) {
            for(String option : options) {
                if(text.startsWith(option)) {
                    return true;
                }
            }
            return false;
        }

        private static Boolean hasReferenceSequence(OptionProfile profile) {
            // The reference flag sits one level deeper than the operation option, inside
            // <childOption name="data">.
            Element childOption = findChildByName("childOption", "data", profile.getOptionValues());
            if(childOption == null) {
                return null;
            }
            Element hasReferenceElement = findChildByName("option", "useReferenceSequence", childOption);
            if(hasReferenceElement == null) {
                return null;
            }
            // parseBoolean gives true only for "true" in any letter case; any other text,
            // including empty, gives false.
            return Boolean.parseBoolean(hasReferenceElement.getValue());
        }
        
        /**
         * Linear scan of the direct children that have the given tag; the first whose name
         * attribute equals nameAttribute wins. Each such child is expected to carry a name
         * attribute, since its value is read without a check.
         */
        private static Element findChildByName(String tagName, String nameAttribute, Element parent) {
            List<Element> operations = parent.getChildren(tagName);
            for(Element operation : operations) {
                if(nameAttribute.equals(operation.getAttribute("name").getValue())) {
                    return operation;
                }
            }
            return null;
        }
    }

    /**
     * @param operationInfo The {@link OperationInfo} with information about the operation so this dialog can apply to the correct operation
     * @param owner The owner component for positioning the dialog.
     */
    static void showProfilesDialog(final OperationInfo operationInfo, final Component owner) {
        // The dialog's working list. The list model, every button handler and the renderer index
        // into it, so list rows and list positions always correspond.
        final List<OptionProfile> profiles;
        try {
            // If the local profiles can't be read, an error message is shown and no dialog
            // appears.
            profiles = getProfiles(operationInfo.getType(), operationInfo.getIdentifier());
        } catch (DatabaseServiceException e) {
            Dialogs.showMessageDialog("Could not get option profiles from your local database: "+e.getMessage(), "Error retrieving Option Profiles");
            return;
        }

        // The model reads the mutable list directly and never fires change events itself, so
        // refreshProfileList must be called after each change for the JList to repaint.
        final AbstractListModel profilesListModel = new AbstractListModel() {
            public int getSize() {
                return profiles.size();
            }
            public Object getElementAt(int i) {
                return profiles.get(i);
            }
        };

        final JList list = new JList(profilesListModel);
        // With single selection, getSelectedIndex identifies the one profile that Apply,
        // View/Edit, Delete and Export act on.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        GPanel buttonPanel = new GPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));


        final JButton applyButton = new GButton("Apply");
        // Width is unbounded and height is fixed at the preferred height, so the vertical
        // BoxLayout stretches each button to the column width without making it taller.
        applyButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, applyButton.getPreferredSize().height));
        applyButton.setToolTipText("Apply the selected options to your current operation");
        buttonPanel.add(applyButton);

        final JButton editProfileButton = new GButton("View/Edit");
        editProfileButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, editProfileButton.getPreferredSize().height));
        buttonPanel.add(editProfileButton);

        final JButton deleteProfileButton = new GButton("Delete");
        deleteProfileButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, deleteProfileButton.getPreferredSize().height));
        buttonPanel.add(deleteProfileButton);

        final JButton exportButton = new GButton("Export");
        exportButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, exportButton.getPreferredSize().height));
        buttonPanel.add(exportButton);

        final JButton importButton = new GButton("Import");
        importButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, importButton.getPreferredSize().height));
        buttonPanel.add(importButton);

        // The glue takes up the spare height, which keeps the buttons packed at the top.
        buttonPanel.add(Box.createGlue());
        buttonPanel.setBorder(new EmptyBorder(0, 5, 0, 5));

        // Enables the four selection-dependent buttons only while a row is selected; Import never
        // depends on selection.
        final ListSelectionListener selectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Ignores intermediate events fired while the user is still dragging the
                // selection.
                if(e.getValueIsAdjusting()) {
                    return;
                }
                boolean isOptionSelected = list.getSelectedIndex() >= 0;
                applyButton.setEnabled(isOptionSelected);
                editProfileButton.setEnabled(isOptionSelected);
                deleteProfileButton.setEnabled(isOptionSelected);
                exportButton.setEnabled(isOptionSelected);
            }
        };
        list.addListSelectionListener(selectionListener);
        // Fired once by hand so the buttons start in the right state; at this point nothing is
        // selected (index -1), so they start disabled.
        selectionListener.valueChanged(new ListSelectionEvent(list, list.getSelectedIndex(), list.getSelectedIndex(), false));



        // Pending changes, written to the database only if the user chooses Save in
        // saveProfilesPrompt. The delete handler removes a profile from the edited list when it
        // adds it to the deleted list.
        final List<OptionProfile> deletedProfiles = new ArrayList<OptionProfile>();
        final List<OptionProfile> addedOrEditedProfiles = new ArrayList<OptionProfile>();

        // A single label is reused for every row, so each call must set all of its text and
        // colours.
        list.setCellRenderer(new DefaultListCellRenderer() {
            private final JLabel label = new JLabel();

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
                // A null list is replaced by a fresh JList so that the selection colour lookups
                // below still have a list to read from.
                if (list == null) {
                    list = new JList();
                }
                String text = value == null ? "" : value.toString();
                // Profiles with unsaved changes are shown in bold. contains uses
                // OptionProfile.equals, which compares UUIDs, so an edited copy matches its row.
                if (addedOrEditedProfiles.contains(value)) {
                    text = "<html><b>" + text + "</b></html>";
                }
                label.setText(text);
                label.setOpaque(true);
                // For example, unselected rows 0 and 2 get the alternate colour and row 1 is
                // white.
                label.setBackground(isSelected ? list.getSelectionBackground() : index % 2 == 0 ? ALTERNATE_ROW_COLOR : Color.white);
                label.setForeground(isSelected ? list.getSelectionForeground() : Color.black);
                return label;
            }
        });

        // Apply closes the window that holds the list and then copies the selected profile's
        // stored values into the operation's current options.
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(list.getSelectedIndex() < 0) {
                    return;
                }
                // The window is found through the button's root pane, and either a Dialog or a
                // Frame parent is disposed.
                JRootPane rootPane = applyButton.getRootPane();
                if(rootPane != null) {
                    Container parent = rootPane.getParent();
                    if(parent instanceof Dialog) {
                        ((Dialog)parent).dispose();
                    }
                    else if(parent instanceof Frame) {
                        ((Frame)parent).dispose();
                    }
                }
                // The selection is still readable after dispose because the list component itself
                // is untouched.
                OptionProfile selectedProfile = profiles.get(list.getSelectedIndex());
                operationInfo.getCurrentOptions().valuesFromXML(selectedProfile.getOptionValues());
            }
        });

        // Editing loads the profile's values into freshly fetched options and shows them with a
        // name field and a Shared check box. If the user confirms, the profile is replaced at the
        // same row by a new object with the same UUID.
        final ActionListener editListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A selection is assumed: the button is disabled without one, and the double-click
                // handler checks before calling.
                final OptionProfile profile = profiles.get(list.getSelectedIndex());
                final Options options;
                try {
                    // fetchOptions can fail, for example when the selected documents can't produce
                    // options for the operation; the profile is then left unchanged.
                    options = operationInfo.fetchOptions();
                } catch (DocumentOperationException e1) {
                    e1.printStackTrace();
                    Dialogs.showMessageDialog("Could not create options for this operation from your selected documents");
                    return;
                }
                options.valuesFromXML(profile.getOptionValues());

                GTextField nameField = new GTextField(profile.getName(), 30);
                final GPanel panel = new GPanel(new FlowLayout());
                panel.add(new GLabel("Name: "));
                panel.add(nameField);

                JCheckBox shared = new JCheckBox("Shared", profile.isShared());
                shared.setOpaque(false);
                shared.setToolTipText(SHARE_PROFILE_TOOLTIP);
                // A shared profile's box stays checked and disabled, so saving the edit always
                // keeps shared set to true.
                if(profile.isShared()) {
                    shared.setEnabled(false); //'sharing' cannot be undone
                    shared.setToolTipText("A shared profile cannot be un-shared");
                }
                panel.add(shared);

                // The profile being edited is left out of the name check, so keeping its current
                // name passes while any other profile's name is rejected.
                List<OptionProfile> otherProfiles = new ArrayList<OptionProfile>(profiles);
                otherProfiles.remove(profile);
                SaveDialogAction dialogAction = new SaveDialogAction(nameField, otherProfiles);
                // Only when the Save action is accepted is the profile replaced; otherwise the
                // edited options are discarded.
                if(Dialogs.showOptionsDialogCore(options, "Edit Profile", null, panel, new Dialogs.DialogOptions(new Dialogs.DialogAction[] {dialogAction, Dialogs.CANCEL}, "Edit Profile"), false, null))
                {
                    // The index is taken before removal so that the replacement goes back into the
                    // same row.
                    int index = profiles.indexOf(profile);
                    profiles.remove(profile);
                    // Reusing the UUID makes the new object equal to the old one, so the save
                    // overwrites the same hidden element. Its fresh lastModified also lets it win
                    // later merges.
                    final OptionProfile newProfile = new OptionProfile(profile.getOperationType(),
                            profile.getOperationUniqueId(),
                            nameField.getText().trim(),
                            profile.getId(),
                            shared.isSelected(),
                            options.valuesToXML(OptionProfile.OPTIONS_ELEMENT));
                    profiles.add(index, newProfile);
                    refreshProfileList(profiles, profilesListModel, list, selectionListener);
                    // Repeated edits append entries with the same UUID after earlier ones, so when
                    // applyProfileChanges saves them in order, the newest version is written last.
                    addedOrEditedProfiles.add(newProfile);
                }
            }
        };

        editProfileButton.addActionListener(editListener);

        // Deletion asks for confirmation, with a warning and stronger wording when the profile is
        // shared. On confirmation the profile moves from the pending saves to the pending
        // deletions.
        deleteProfileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                OptionProfile selectedProfile = profiles.get(list.getSelectedIndex());

                String rename = "Delete";
                String title = selectedProfile.isShared() ? "Delete Shared Profile" : "Delete Profile";
                Dialogs.DialogIcon icon = selectedProfile.isShared() ? Dialogs.DialogIcon.WARNING : Dialogs.DialogIcon.QUESTION;
                String message = selectedProfile.isShared() ?
                        "<html><b>This profile is shared, are you sure you want to delete it?</b>"+
                        "<br><br>The profile will be deleted from any server databases you are currently connected to and it cannot be recovered.</html>" :
                        "<html><b>Are you sure you want to delete this profile?</b><br><br>It cannot be recoverd once deleted.</html>";
                // showDialog returns the label of the chosen button, so comparing with the first
                // label detects the delete choice.
                if(rename.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {rename, "Cancel"}, title, deleteProfileButton, icon), message))) {
                    // Drops a pending save of this profile so that it isn't written back after the
                    // delete.
                    addedOrEditedProfiles.remove(selectedProfile);
                    deletedProfiles.add(selectedProfile);
                    profiles.remove(selectedProfile);
                    refreshProfileList(profiles, profilesListModel, list, selectionListener);
                    // Clamps the selection when the deleted row was the last one; for example,
                    // with 3 profiles and row 2 deleted, the size becomes 2 and row 1 is selected.
                    if(list.getSelectedIndex() >= profiles.size()) {
                        list.setSelectedIndex(profiles.size()-1);
                    }
                }
            }
        });

        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Returns when nothing is selected (index -1) or the list is empty (size - 1 is
                // -1).
                if(Math.min(list.getSelectedIndex(), profiles.size() - 1) < 0) {
                    return;
                }
                OptionProfile currentProfile = profiles.get(list.getSelectedIndex());
                // The suggested file name is the profile name plus the extension, for example
                // "Fast.optionprofile".
                File chosenFile = FileUtilities.getUserSelectedSaveFile("Export", "Export Selected Profile", currentProfile.getName() +PROFILE_EXTENSION, PROFILE_EXTENSION);

                if(chosenFile == null) {
                    return;
                }
                
                try {
                    // Writes the profile's toXML tree straight to the chosen file; the export
                    // doesn't touch the pending lists or the database.
                    exportProfile(currentProfile, chosenFile);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Dialogs.showMessageDialog("Geneious could not save your profile: "+ex.getMessage(), 
                            "Error saving profile");
                }
            }
        });

        // Import reads a profile file. A profile for this dialog's operation joins the pending
        // saves; a profile for any other operation is saved at once, after the user confirms.
        importButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The filter accepts any file whose name ends with the profile extension.
                File profileFile = FileUtilities.getUserSelectedFile("Import Options Profile", new FilenameFilter() {
                    public boolean accept(File file, String s) {
                        return s.endsWith(PROFILE_EXTENSION);
                    }
                }, JFileChooser.FILES_ONLY);

                if(profileFile == null) {
                    return;
                }
                OptionProfile profile = readProfileFile(profileFile);
                // A null result means readProfileFile has already shown the reason.
                if (profile == null) return;

                String operationId = profile.getOperationUniqueId();
                profile.setOperationId(operationId);
                // Both the operation type and the id resolved while reading the file must match
                // this dialog's operation for the profile to be listed here.
                if (profile.getOperationType() != operationInfo.getType() ||
                    !operationId.equals(operationInfo.getIdentifier()))
                {
                    String operationName = getOperationDisplayName(profile);
                    String dialogMessage;
                    if (operationName != null) {
                        dialogMessage = "This profile is for the operation \"" + operationName + "\"";
                    } else {
                        dialogMessage = "This profile is for an operation that you don't have installed (" + operationId + ")";
                    }

                    // Profiles for other operations bypass the pending lists and go straight to
                    // the local database, which may prompt about a name clash through
                    // saveImportedProfile.
                    boolean shouldIncludeAnyway = Dialogs.showOkCancelDialog(dialogMessage + ". It will be imported but will not appear in this list.", "Profile for another operation", importButton, Dialogs.DialogIcon.INFORMATION);
                    if(shouldIncludeAnyway) {
                        try {
                            saveImportedProfile(profile);
                        } catch (DatabaseServiceException ex) {
                            Dialogs.showMessageDialog("Geneious could not write your profile to the local database: " + ex.getMessage(), "Geneious Database Error", null, Dialogs.DialogIcon.ERROR);
                        }
                    }
                }
                else {
                    // It is marked pending even if a profile with the same UUID is already listed,
                    // so the imported version overwrites it on Save. The contains check keeps the
                    // row from appearing twice.
                    addedOrEditedProfiles.add(profile);
                    if(!profiles.contains(profile)) {
                        profiles.add(profile);
                    }
                    refreshProfileList(profiles, profilesListModel, list, selectionListener);
                }
            }
        });

        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click on a selected row behaves like View/Edit; the edit listener
                // ignores its event, so null is passed.
                if(e.getClickCount()==2 && list.getSelectedIndex() >= 0) {//double click
                    editListener.actionPerformed(null);
                }
            }
        });

        GPanel mainPanel = new GPanel(new BorderLayout());
        mainPanel.add(new GLabel("Profile:"), BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(list);
        // The preferred size sets the initial list area, in pixels, before the dialog packs.
        scroll.setPreferredSize(new Dimension(512, 256));
        mainPanel.add(scroll, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.EAST);

        // Both showing this panel and committing the pending changes happen in saveProfilesPrompt.
        saveProfilesPrompt(operationInfo, owner, addedOrEditedProfiles, deletedProfiles, mainPanel);
    }

    /**
     * Shows the panel with Save and Cancel buttons. On Save the pending lists are written on a new
     * thread. If writing fails, the error is shown on the event thread and the same panel, with
     * the same pending lists, is shown again so the user can retry or cancel.
     */
    private static void saveProfilesPrompt(final OperationInfo info, final Component owner, final List<OptionProfile> addedOrEditedProfiles, final List<OptionProfile> deletedProfiles, final GPanel mainPanel) {
        String save = "Save";
        final Runnable saveTask = new Runnable() {
            public void run() {
                try {
                    applyProfileChanges(addedOrEditedProfiles, deletedProfiles);
                    // The load menus are rebuilt only after every pending change has been written.
                    refreshLoadProfileMenus(info);
                } catch (final DatabaseServiceException e) {
                    e.printStackTrace();
                    // The exception arrives on the worker thread, but the message and the re-shown
                    // panel are Swing UI, so they are handed to the event thread.
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        @Override
                        public void run() {
                            Dialogs.showMessageDialog("Geneious could not save your profiles to the database: "+e.getMessage(), "Error saving profiles");
                            saveProfilesPrompt(info, owner, addedOrEditedProfiles, deletedProfiles, mainPanel);
                        }
                    });
                }
            }
        };

        // Any answer other than Save, including closing the window, discards the pending lists
        // without writing anything.
        boolean shouldSave = save.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{save, "Cancel"}, "Option Profiles", owner, Dialogs.DialogIcon.NO_ICON), mainPanel));

        if(shouldSave) {
            // The database writes run on their own thread so the event thread isn't blocked while
            // servers are updated.
            new Thread("saveProfilesToDatabase") {
                @Override
                public void run() {
                    saveTask.run();
                }
            }.start();
        }
    }

    /**
     * Writes the profile's XML pretty-printed; FileWriter replaces any existing content of the
     * file.
     */
    private static void exportProfile(OptionProfile profile, File saveFile) throws IOException {
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        FileWriter fileWriter = new FileWriter(saveFile);
        xmlOutputter.output(profile.toXML(), fileWriter);
        fileWriter.close();
    }

    /**
     * Tells every listener attached to the model, including the JList's own, that all rows
     * changed, because the model doesn't report changes itself. It then re-runs the selection
     * listener, which reads the list's selection again to set the buttons.
     */
    private static void refreshProfileList(final List<OptionProfile> profiles, AbstractListModel listModel, JList list, ListSelectionListener selectionListener) {
        for (ListDataListener listener : listModel.getListDataListeners()) {
            listener.contentsChanged(new ListDataEvent(list, ListDataEvent.CONTENTS_CHANGED, 0, listModel.getSize()));
        }
        // The clamped index only fills the event; for example, a selection of 4 with 3 profiles
        // left gives min(4, 2) = 2.
        int selectedIndex = Math.min(list.getSelectedIndex(), profiles.size() - 1);
        selectionListener.valueChanged(new ListSelectionEvent(list, selectedIndex, selectedIndex, false));
    }

    /**
     * Saves a new Option Profile for the given options to the Geneious Database
     *
     * @param operationInfo  The {@link OperationInfo} which contains all of the information about the operation that this {@link Options} relates to.
     * @param options the options whose values are saved in the profile
     * @param owner   the owner for the dialog
     */
    public static void saveNewOptionProfileWithDialog(final OperationInfo operationInfo, Options options, JComponent owner) {
        // The existing profiles are used only so that SaveDialogAction can reject a duplicate
        // name.
        final List<OptionProfile> currentProfiles;
        try {
            currentProfiles = getProfiles(operationInfo.getType(), operationInfo.getIdentifier());
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog("Geneious could not read your database: "+e.getMessage(), "Error reading database");
            return;
        }

        // This default is rejected by SaveDialogAction if a profile named "My Profile", in any
        // letter case, already exists.
        GTextField profileName = new GTextField("My Profile");
        profileName.setColumns(20);
        JCheckBox shareProfile = new JCheckBox("Shared");
        shareProfile.setToolTipText(SHARE_PROFILE_TOOLTIP);
        OptionsPanel panel = new OptionsPanel(false, true);
        panel.addComponentWithLabel("Name:", profileName, true);
        panel.addComponent(shareProfile, false);

        SaveDialogAction dialogAction = new SaveDialogAction(profileName, currentProfiles);
        Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[] {dialogAction, Dialogs.CANCEL}, "Save Profile", owner, Dialogs.DialogIcon.NO_ICON), panel);
        // Only the Save action as the result creates the profile; Cancel or closing the dialog
        // leaves everything unchanged.
        if(result == dialogAction) {
            // The new profile gets a random UUID and the current time, and is written at once
            // rather than through the pending lists.
            final OptionProfile profile = new OptionProfile(operationInfo.getType(), operationInfo.getIdentifier(), profileName.getText().trim(), shareProfile.isSelected(), options.valuesToXML(OptionProfile.OPTIONS_ELEMENT));

            try {
                // The overwrite flag here selects local saving: the profile goes to the local
                // folder, and also to server folders when shared.
                saveProfile(profile, true);
            } catch (DatabaseServiceException e) {
                e.printStackTrace();
                Dialogs.showMessageDialog("Geneious could not save your options profile to the database: " + e.getMessage(), "Error saving profile");
            }

            // The menus are refreshed even after a failed save; the refresh reads the database
            // again, so it shows whatever was actually stored.
            refreshLoadProfileMenus(operationInfo);
        }
    }

    /**
     * Validates the profile name when Save is pressed in the save and edit dialogs: it shows a
     * message and returns false for an empty name or a clash.
     */
    private static final class SaveDialogAction extends Dialogs.DialogAction {
        private final JTextField profileName;
        private final List<OptionProfile> currentProfiles;

        private SaveDialogAction(JTextField profileName, List<OptionProfile> currentProfiles) {
            super("Save");
            this.profileName = profileName;
            this.currentProfiles = currentProfiles;
        }

        @Override
        public boolean performed(GDialog dialog) {
            // Trimmed here and by the callers, so " Fast " and "Fast" are the same name.
            String name = profileName.getText().trim();
            if(name.length() == 0) {
                Dialogs.showMessageDialog("Profiles cannot have an empty name", "Invalid Name", dialog, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
            for (OptionProfile profile : currentProfiles) {
                // Case-insensitive: "fast" clashes with an existing "Fast".
                if(profile.getName().equalsIgnoreCase(name)) {
                    Dialogs.showMessageDialog("A profile with the name \"" + name + "\" already exists", "Invalid Name", dialog, Dialogs.DialogIcon.INFORMATION);
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Builds a small form with Replace and Rename radio buttons and a name field placed to the
     * right of Rename. The preselected button follows the previous answer, so repeated clashes
     * keep the last choice. Cancel gives CANCEL, and the returned name is the field's text
     * whatever the choice.
     */
    private static RenameResultAndName askRenameOrOverwrite(String newProfileName, RenameResult previousResult) {
        Options options = new Options(SaveRestoreOptions.class);
        options.addLabel("A profile with the name '"+newProfileName+"' already exists in the database.");
        Options.OptionValue replace = new Options.OptionValue(RenameResult.OVERWRITE.toString(), "Replace existing profile");
        Options.OptionValue rename = new Options.OptionValue(RenameResult.RENAME.toString(), "Rename new profile to");
        Options.OptionValue[] values = new Options.OptionValue[]{replace, rename};
        Options.RadioOption<Options.OptionValue> overwriteOrRename = options.addRadioOption("action", "", values, previousResult == RenameResult.OVERWRITE ? values[0] : values[1], Options.Alignment.VERTICAL_ALIGN);
        overwriteOrRename.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);
        Options.StringOption nameOption = options.addStringOption("name", "", newProfileName);
        overwriteOrRename.addDependent(rename, nameOption, true);
        RenameResult result;
        if(!Dialogs.showOkCancelDialog(options.getPanel(), "Profile already exists", null, Dialogs.DialogIcon.QUESTION)) {
            result = RenameResult.CANCEL;
        }
        else {
            // The radio values were created with the enum constant names, so valueOf maps the
            // choice back exactly.
            result = RenameResult.valueOf(overwriteOrRename.getValue().getName());
        }
        return new RenameResultAndName(nameOption.getValue(), result);
    }

    /**
     * Checks if a Profile with the given name exists in the given database service
     *
     * @param service The service to check
     * @param profileName      The name of the profile
     * @return True if a profile with this name exists, False otherwise
     */
    private static boolean hasProfileNamed(WritableDatabaseService service, String profileName) throws DatabaseServiceException {
        // Every hidden element in the service is deserialised to compare its name, using an exact,
        // case-sensitive match, unlike SaveDialogAction.
        String[] currentProfileIds = service.getHiddenElementNames();
        for (String id : currentProfileIds) {
            try {
                OptionProfile currentProfile = XMLSerializer.classFromXML(service.getHiddenElement(id, ProgressListener.EMPTY), OptionProfile.class);
                if(profileName.equals(currentProfile.getName())) {
                    return true;
                }
            } catch (XMLSerializationException e1) {
                // A corrupt element is printed and skipped so that the scan continues; with
                // assertions enabled, the assert throws instead.
                e1.printStackTrace();//could happen if there was junk in the database
                assert false : e1.getMessage();
            }
        }
        return false;
    }
    
    /**
     * The folder name joins type and id; for example, type Operation with id "X" gives
     * "Operation_X".
     */
    static WritableDatabaseService getProfilesFolder(WritableDatabaseService service, OperationInfo.OperationType operationType, String operationId) throws DatabaseServiceException {
        if(service != null) {
            return service.getHiddenFolder(operationType.toString()+"_"+operationId, false);
        }
        // A null service, such as a missing local database, becomes a DatabaseServiceException for
        // the caller.
        throw new DatabaseServiceException("You do not have a local database service", false);
    }

    /**
     * The three service lookups used by this class go through this interface, so setServiceGetter
     * can substitute other services.
     */
    interface ServiceGetter {
        List<WritableDatabaseService> getWritableDatabaseServiceRoots();
        void addWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener);
        WritableDatabaseService getLocalDatabaseService();
    }
    private static ServiceGetter serviceGetter = new ServiceGetter() {
        @Override
        public List<WritableDatabaseService> getWritableDatabaseServiceRoots() {
            return PluginUtilities.getWritableDatabaseServiceRoots();
        }

        @Override
        public void addWritableDatabaseServiceRootListener(PluginUtilities.WritableDatabaseServicesListener listener) {
            PluginUtilities.addWritableDatabaseServiceRootListener(listener);
        }

        @Override
        public WritableDatabaseService getLocalDatabaseService() {
            // The local service is looked up by the unique id "LocalDocuments" and cast to a
            // writable service.
            return (WritableDatabaseService) PluginUtilities.getGeneiousService("LocalDocuments");
        }
    };

    /**
     * Returns the profile folder for this operation in each writable root, skipping local roots
     * when includeLocal is false. A failure for any root aborts the whole call.
     */
    private static List<WritableDatabaseService> getProfileServices(OperationInfo.OperationType operationType, String operationId, boolean includeLocal) throws DatabaseServiceException{
        List<WritableDatabaseService> services = new ArrayList<WritableDatabaseService>();
        List<WritableDatabaseService> currentServices = serviceGetter.getWritableDatabaseServiceRoots();
        for (WritableDatabaseService current : currentServices) {
            if(!includeLocal) {
                if(current.isLocal()) {
                    continue;
                }
            }
            services.add(getProfilesFolder(current, operationType, operationId));
        }
        return services;
    }

    static WritableDatabaseService getLocalProfilesFolder(OperationInfo.OperationType operationType, String operationId) throws DatabaseServiceException {
        return getProfilesFolder(serviceGetter.getLocalDatabaseService(), operationType, operationId);
    }

    /**
     * Saves the OptionProfile to the Geneious Database: to local services if requested, and to server services if the profile is shared.
     *
     * @param profile the profile to save
     * @param saveLocallyIfNeeded whether the profile is written to local services
     */
    static void saveProfile(OptionProfile profile, boolean saveLocallyIfNeeded) throws DatabaseServiceException {
        // Local roots are included; the filter below decides which folders are written.
        List<WritableDatabaseService> services = getProfileServices(profile.getOperationType(), profile.getOperationUniqueId(), true);
        for (WritableDatabaseService service : services) {
            // A local folder is written only when saveLocallyIfNeeded is true; a server folder
            // only when the profile is shared. For example, an unshared profile saved with true
            // goes only to local folders.
            if((!service.isLocal() || saveLocallyIfNeeded) && (profile.isShared() || service.isLocal())) {
                // The element is keyed by the UUID string, so saving an edited profile replaces
                // its old element instead of adding another.
                service.addHiddenElement(profile.getId().toString(), XMLSerializer.classToXML(OptionProfile.OPTIONS_ELEMENT, profile), ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Will delete a profile from the local database, and for shared profiles sync the deletion to any server databases.
     *
     * Throws an {@link DatabaseServiceException} unless the delete succeeds in each database.
     */
    static void deleteProfile(OptionProfile profile) throws DatabaseServiceException {
        // The local copy is removed first for every profile, shared or not.
        getLocalProfilesFolder(profile.getOperationType(), profile.getOperationUniqueId()).removeHiddenElement(profile.getId().toString());
        if(profile.isShared()) {
            // The in-memory profile becomes a tombstone: server copies are overwritten with a
            // Deleted flag rather than removed. Other clients' merges then see isDeleted and
            // delete their own local copies.
            profile.markAsDeleted();
            List<WritableDatabaseService> services = getProfileServices(profile.getOperationType(), profile.getOperationUniqueId(), true);
            for (WritableDatabaseService service : services) {
                if(!service.isLocal()) {
                    try {
                        Element originalXml;
                        try {
                            // A failed read is treated as the profile being absent from that
                            // service, and the service is skipped.
                            originalXml = service.getHiddenElement(profile.getId().toString(), ProgressListener.EMPTY);
                        } catch(DatabaseServiceException ex) {
                            //element didn't exist
                            continue;
                        }
                        if(originalXml != null) {
                            OptionProfile original = XMLSerializer.classFromXML(originalXml, OptionProfile.class);
                            // Elements already marked deleted are left alone. Only elements that
                            // exist are updated, so a server that never held the profile gets no
                            // tombstone.
                            if(!original.isDeleted()) {
                                service.updateHiddenElement(profile.getId().toString(), XMLSerializer.classToXML(OptionProfile.OPTIONS_ELEMENT, profile), ProgressListener.EMPTY);
                            }

                        }
                    } catch (XMLSerializationException e) {
                        // A server element that can't be parsed stops the deletion and is reported
                        // as a database error naming that service.
                        throw new DatabaseServiceException(e, "Failed to delete profile from database "+service.getUniqueID()+": " + e.getMessage(), false);
                    }
                }
            }
        }
    }

    /**
     * All saves run before all deletions, and the first failure stops the remaining writes.
     */
    static void applyProfileChanges(List<OptionProfile> addedOrEditedProfiles, List<OptionProfile> deletedProfiles) throws DatabaseServiceException{
        for (OptionProfile profile : addedOrEditedProfiles) {
            saveProfile(profile, true);
        }
        for (OptionProfile profile : deletedProfiles) {
            deleteProfile(profile);
        }
    }


    /**
     * Records the folder listeners attached per server service so that serviceRemoved can detach
     * them all.
     */
    private static final Map<WritableDatabaseService, List<ProfilesServiceListener>> listenersByService = new HashMap<WritableDatabaseService, List<ProfilesServiceListener>>();

    /**
     * Watches one service's profile folder for one operation or generator and merges that folder
     * into the local profiles whenever its hidden elements change.
     */
    private static final class ProfilesServiceListener extends DatabaseServiceListener {

        private WritableDatabaseService service;
        private OperationInfo.OperationType operationType;
        private String operationId;

        private ProfilesServiceListener(WritableDatabaseService service, OperationInfo.OperationType operationType, String operationId) throws DatabaseServiceException {
            this.service = service;
            this.operationType = operationType;
            this.operationId = operationId;
            // Attaches only while the service is flagged as propagating, that is, during the sync
            // thread started by serviceAdded. After serviceRemoved clears the flag, a listener
            // constructed late is never attached or recorded.
            synchronized (propagatingServices) {
                Boolean propagating = propagatingServices.get(service.getUniqueID());
                if (propagating != null && propagating) {
                    SaveRestoreOptions.getProfilesFolder(service, operationType, operationId).addDatabaseServiceListener(this);
                    synchronized (listenersByService) {
                        if (!listenersByService.containsKey(service)) {
                            listenersByService.put(service, new ArrayList<ProfilesServiceListener>());
                        }
                        listenersByService.get(service).add(this);
                    }
                }
            }
        }

        @Override public void hiddenElementsChanged() {
            try {
                mergeServiceProfiles(service, operationType, operationId);
            } catch (DatabaseServiceException e) {
                // Errors are shown at most once every 10000 ms. The timestamp is shared by all
                // listeners and sync threads, and no error is shown once the service is shutting
                // down.
                if (!service.hasShutdownOrStartedShuttingDown() && System.currentTimeMillis() > lastErrorTime + 10000) {
                    lastErrorTime = System.currentTimeMillis();
                    // Don't want to spam the user
                    Dialogs.showMessageDialog(
                            "Failed to load profiles for operation '" + operationId + "' from database: " + e.getMessage(),
                            "Failed to Load Profiles",
                            null,
                            Dialogs.DialogIcon.ERROR
                    );
                }
            }
        }

        /**
         * Detaches from the profile folder; the listener stays in no other registry, since
         * serviceRemoved has already removed the service's list.
         */
        public void removeListener() {
            try {
                SaveRestoreOptions.getProfilesFolder(service, operationType, operationId).removeDatabaseServiceListener(this);
            } catch (DatabaseServiceException ignore) {
                // The service is probably already shutdown if this happened
            }
        }
    }

    /**
     * Time of the last error dialog shown; starting at 0 lets the first error through the 10000 ms
     * check.
     */
    private static long lastErrorTime = 0;

    /**
     * Maps a service's unique id to true while its initial sync thread runs and to false once that
     * thread finishes or the service is removed. Synchronised because sync threads and service
     * callbacks write it.
     */
    private static final Map<String, Boolean> propagatingServices = Collections.synchronizedMap(new HashMap<String, Boolean>());

    /**
     * Return true if the database is busy propagating profiles.
     *
     * @param service the database service.
     * @return true if the service is propagating.
     */
    static boolean isPropagating(WritableDatabaseService service) {
        // The flag is looked up by the service's unique id, the same key used by serviceAdded and
        // serviceRemoved.
        return propagatingServices.get(service.getUniqueID());
    }

    /**
     * Registers the listener that starts profile sync for each server service added later; nothing
     * is synchronised until this has been called.
     */
    public static void initialize() {
        // Profiles are not synchronised with the local documents or search results services
        serviceGetter.addWritableDatabaseServiceRootListener(new PluginUtilities.WritableDatabaseServicesListener() {
            public void serviceAdded(final WritableDatabaseService service) {
                if(service.getUniqueID().equals("LocalDocuments") || service.getUniqueID().equals("SearchResults")) return;
                // The flag is set before the thread starts, so the ProfilesServiceListener
                // constructors in that thread attach their listeners.
                propagatingServices.put(service.getUniqueID(), true);
                new Thread("Propagating Options profiles for " + service.getUniqueID()) {
                    @Override
                    public void run() {
                        // For each document operation the thread pulls server profiles into local,
                        // pushes newer shared local profiles out, then listens for changes. A
                        // failure for one operation is reported and the loop continues with the
                        // next.
                        final List<DocumentOperation> operations = PluginUtilities.getDocumentOperations();
                        for (DocumentOperation operation : operations) {
                            try {
                                // Pull and push cover every non-local service, not just the one
                                // just added, while the listener is attached only to the new one.
                                syncLocalProfiles(OperationInfo.OperationType.Operation,operation.getUniqueId());
                                pushSharedProfiles(OperationInfo.OperationType.Operation, operation.getUniqueId());
                                new ProfilesServiceListener(service, OperationInfo.OperationType.Operation, operation.getUniqueId());
                            } catch (DatabaseServiceException e) {
                                if (!service.hasShutdownOrStartedShuttingDown() && System.currentTimeMillis() > lastErrorTime + 10000) {
                                    lastErrorTime = System.currentTimeMillis();
                                    // Don't want to spam the user
                                    Dialogs.showMessageDialog(
                                            "Failed to load profiles for operation '" + operation.getUniqueId() + "' from database: " + e.getMessage(),
                                            "Failed to Load Profiles",
                                            null,
                                            Dialogs.DialogIcon.ERROR
                                    );
                                }
                            }
                        }
                        // Annotation generators get the same pull, push and listen sequence under
                        // the AnnotationGenerator type.
                        List<SequenceAnnotationGenerator> generators = PluginUtilities.getSequenceAnnotationGenerators();
                        for (SequenceAnnotationGenerator generator : generators) {
                            try {
                                syncLocalProfiles(OperationInfo.OperationType.AnnotationGenerator, generator.getUniqueId());
                                pushSharedProfiles(OperationInfo.OperationType.AnnotationGenerator, generator.getUniqueId());
                                new ProfilesServiceListener(service, OperationInfo.OperationType.AnnotationGenerator, generator.getUniqueId());
                            } catch (DatabaseServiceException e) {
                                if (!service.hasShutdownOrStartedShuttingDown() && System.currentTimeMillis() > lastErrorTime + 10000) {
                                    lastErrorTime = System.currentTimeMillis();
                                    // Don't want to spam the user
                                    Dialogs.showMessageDialog(
                                            "Failed to load profiles for annotation generator '" + generator.getUniqueId() + "' from database: " + e.getMessage(),
                                            "Failed to Load Profiles",
                                            null,
                                            Dialogs.DialogIcon.ERROR
                                    );
                                }
                            }
                        }
                        // Cleared after every operation and generator has been handled; from then
                        // on no new listeners attach for this service.
                        propagatingServices.put(service.getUniqueID(), false);
                    }
                }.start();
            }

            // Clears the flag and detaches every listener recorded for the removed service.
            public void serviceRemoved(WritableDatabaseService service) {
                propagatingServices.put(service.getUniqueID(), false);
                List<ProfilesServiceListener> listeners;
                synchronized (listenersByService) {
                    // The service's list is taken out under the lock, so constructors still
                    // running can't add to a list that is about to be discarded.
                    listeners = listenersByService.remove(service);
                }
                if(listeners != null) {
                    for (ProfilesServiceListener listener : listeners) {
                        listener.removeListener();
                    }
                }
            }
        });
    }

    /**
     * True when a different profile (different UUID) has exactly the same name; the profile's own
     * entry is ignored.
     */
    private static boolean hasDuplicateName(List<OptionProfile> profiles, OptionProfile profile) {
        for (OptionProfile current : profiles) {
            if(!current.equals(profile) && current.getName().equals(profile.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each server profile: skip it if a shared local copy with the same UUID is newer; a
     * tombstone deletes the local copy; otherwise it is renamed to avoid name clashes and written
     * over the local copy.
     */
    static void mergeProfilesFromServices(List<OptionProfile> localProfiles, List<WritableDatabaseService> database) throws DatabaseServiceException {
        for (WritableDatabaseService service : database) {
            List<OptionProfile> serviceProfiles = readProfiles(service);
            for(OptionProfile current : serviceProfiles) {
                // indexOf matches by UUID through equals, not by name.
                int currentIndex = localProfiles.indexOf(current);
                OptionProfile localVersion = null;

                if(currentIndex >= 0) {
                    localVersion = localProfiles.get(currentIndex);
                    // Only shared local copies are protected; an unshared local copy with the same
                    // UUID is overwritten even if it is newer, and equal timestamps don't skip
                    // either.
                    if(localVersion.isShared() && current.compareTo(localVersion) < 0) {
                        continue;
                    }
                }
                if(current.isDeleted()) {
                    // Removes the local copy; deleteProfile then updates only server copies not
                    // already marked deleted.
                    deleteProfile(current);
                    continue;
                }
                // Suffix numbering starts at 2.
                int num = 2;
                String originalName = current.getName();
                while(hasDuplicateName(localProfiles, current)) {
                    // Each attempt builds on the original name, so "Fast" becomes "Fast (2)", then
                    // "Fast (3)", never "Fast (2) (3)". The new name is saved only locally.
                    current.setName(originalName + " (" + num + ")");
                    num++;
                }
                try {
                    // Overwrite is allowed, so the write replaces the element with the same UUID.
                    saveProfileLocally(current, true);
                } catch (NameAlreadyBoundException e) {
                    //shouldn't happen when overwriting is allowed
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Merges every non-local service's folder for this operation into the local profiles.
     */
    private static void syncLocalProfiles(OperationInfo.OperationType operationType, String operationId) throws DatabaseServiceException {
        List<OptionProfile> localProfiles = getProfiles(operationType, operationId);
        List<WritableDatabaseService> database = getProfileServices(operationType, operationId, false);
        mergeProfilesFromServices(localProfiles, database);
    }

    /**
     * Merges the profiles stored in the given service into the local profiles
     */
    private static void mergeServiceProfiles(WritableDatabaseService service, OperationInfo.OperationType operationType, String operationId) throws DatabaseServiceException {
        // Same merge as syncLocalProfiles, but from the one service whose listener fired.
        List<OptionProfile> localProfiles = getProfiles(operationType, operationId);
        List<WritableDatabaseService> servicesList = Collections.singletonList(getProfilesFolder(service, operationType, operationId));
        mergeProfilesFromServices(localProfiles, servicesList);
    }

    /**
     * Reads the local profiles again, so a push right after a merge compares against the merged
     * state.
     */
    private static void pushSharedProfiles(OperationInfo.OperationType operationType, String operationId) throws DatabaseServiceException {
        //Push shared local profiles to services
        List<OptionProfile> localProfiles = getProfiles(operationType, operationId);
        List<WritableDatabaseService> database = getProfileServices(operationType, operationId, false);
        pushSharedProfilesTo(localProfiles, database);
    }

    /**
     * Writes each shared local profile that the service lacks, or holds an older copy of by
     * lastModified; equal timestamps push nothing.
     */
    static void pushSharedProfilesTo(List<OptionProfile> localProfiles, List<WritableDatabaseService> database) throws DatabaseServiceException {
        for (WritableDatabaseService service : database) {
            List<OptionProfile> serviceProfiles = readProfiles(service);
            for(OptionProfile current : localProfiles) {
                if(!current.isShared()) {
                    continue;
                }
                int currentIndex = serviceProfiles.indexOf(current);
                if(currentIndex < 0 || current.compareTo(serviceProfiles.get(currentIndex)) > 0) {
                    try {
                        saveProfileToService(service, current, true);
                    } catch (NameAlreadyBoundException e) {
                        //shouldn't happen when overwriting is allowed
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Resolves the local folder from the profile's type and resolved id, then delegates the write.
     */
    static void saveProfileLocally(OptionProfile profile, boolean overWriteIfSameName) throws DatabaseServiceException, NameAlreadyBoundException {
        WritableDatabaseService localProfilesService = getLocalProfilesFolder(profile.getOperationType(), profile.getOperationUniqueId());
        saveProfileToService(localProfilesService, profile, overWriteIfSameName);
    }

    /**
     * With overwrite allowed, the element keyed by the UUID is written whatever the name.
     * Otherwise an existing profile with exactly the same name, under any UUID, blocks the write
     * with NameAlreadyBoundException.
     */
    static void saveProfileToService(WritableDatabaseService service, OptionProfile profile, boolean allowOverwriteOfProfileWithSameName) throws DatabaseServiceException, NameAlreadyBoundException {
        if(allowOverwriteOfProfileWithSameName || !hasProfileNamed(service, profile.getName())) {
            service.addHiddenElement(profile.getId().toString(), XMLSerializer.classToXML(OptionProfile.OPTIONS_ELEMENT, profile), ProgressListener.EMPTY);
        }
        else {
            throw new NameAlreadyBoundException("The profile "+profile.getName()+" already exists for the operation "+profile.getOperationUniqueId());
        }
    }

    /**
     * Reads all of the profiles for the given operation from the local database
     *
     * @return A list of the profiles for the given operation
     * @throws DatabaseServiceException If there was an error reading from the database
     */
    static List<OptionProfile> getProfiles(OperationInfo.OperationType operationType, String operationId) throws DatabaseServiceException {
        // First reads the local folder of the requested id itself.
        List<OptionProfile> loadOptions = readProfiles(getLocalProfilesFolder(operationType, operationId));
        //profiles may also be stored under an older alias of the operation id
        String aliasId = OperationIdBackwardsCompatibility.operationIdAliases.get(operationId);
        // For example, a request for "..._Reference" also reads the "AssemblyOperation" folder and
        // keeps only profiles that resolve to "..._Reference". A stored profile with
        // useReferenceSequence false resolves to "_Denovo" and is dropped.
        if(aliasId != null) {
            if(!aliasId.equals(operationId)) {
                loadOptions.addAll(readProfiles(getLocalProfilesFolder(operationType, aliasId)));
            }
            //only keep the profiles whose operation id matches the requested one
            for(OptionProfile possible : new ArrayList<OptionProfile>(loadOptions)) {
                if(!possible.getOperationUniqueId().equals(operationId)) {
                    loadOptions.remove(possible);
                }
            }
        }
        return loadOptions;
    }

    /**
     * Reads a list of profiles from a given service.
     *
     * @param service the service to retrieve profiles from.  Must not be null.
     * @return a list of profiles.
     * @throws DatabaseServiceException If there was an error reading from the database
     */
    static List<OptionProfile> readProfiles(WritableDatabaseService service) throws DatabaseServiceException {
        // One unreadable element fails the whole read, unlike hasProfileNamed, which skips such
        // elements.
        List<OptionProfile> loadOptions = new ArrayList<OptionProfile>();
        String[] hiddenElementNames = service.getHiddenElementNames();
        for (String elementName : hiddenElementNames) {
            try {
                loadOptions.add(XMLSerializer.classFromXML(service.getHiddenElement(elementName, ProgressListener.EMPTY), OptionProfile.class));
            } catch (XMLSerializationException e) {
                throw new DatabaseServiceException(e, "The options profile appears to be corrupted", false);
            }
        }
        return loadOptions;
    }

    /**
     * Imports a file outside the dialog and reports which operation received it. It stays silent
     * on Cancel, and readProfileFile reports unreadable files itself.
     */
    public static void importAndAddProfile(File profileFile) {
        try {
            OptionProfile profile = readProfileFile(profileFile);
            if (profile == null) return;
            if(saveImportedProfile(profile)) {
                String operationName = getOperationDisplayName(profile);
                String dialogMessage;
                if (operationName != null) {
                    dialogMessage = ". It has been added to the operation \"" + operationName + "\".";
                } else {
                    dialogMessage = " however the profile is for an operation that you don't have installed (" + profile.getOperationUniqueId() + ").";
                }

                Dialogs.showMessageDialog("Geneious successfully imported the option profile \"" + profile.getName() + "\"" + dialogMessage, "Option profile imported", null, Dialogs.DialogIcon.INFORMATION);
            }
        } catch (DatabaseServiceException e) {
            Dialogs.showMessageDialog("Geneious could not write your profile to the local database: " + e.getMessage(), "Geneious Database Error", null, Dialogs.DialogIcon.ERROR);
        }
    }

    /**
     * Uses the toolbar name of the installed operation or generator, and null when none is
     * installed. Any type other than Operation is looked up as an annotation generator.
     */
    private static String getOperationDisplayName(OptionProfile profile) {
        if(profile.getOperationType() == OperationInfo.OperationType.Operation) {
            DocumentOperation operation = PluginUtilities.getDocumentOperation(profile.getOperationUniqueId());
            return operation == null ? null : operation.getActionOptions().getToolbarName();
        }
        else {
            SequenceAnnotationGenerator generator = PluginUtilities.getSequenceAnnotationGenerator(profile.getOperationUniqueId());
            return generator == null ? null : generator.getActionOptions().getToolbarName();
        }
    }
    /**
     * Parses the file and builds a profile from its root element. Every failure shows its own
     * message and returns null.
     */
    private static OptionProfile readProfileFile(File saveFile) {
        try {
            SAXBuilder builder = new SAXBuilder();
            // profile files never need external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = builder.build(saveFile);
            // The XML constructor also resolves the operation id through the alias rules, so
            // callers see the resolved id.
            return new OptionProfile(doc.detachRootElement());
        } catch (JDOMException e) {
            Dialogs.showMessageDialog("Geneious could not read your Profile file.  It may be corrupt: "+e.getMessage(), "Unable to read file", null, Dialogs.DialogIcon.ERROR);
        } catch (FileNotFoundException e) {
            Dialogs.showMessageDialog("Unable to open file: File not found", "Unable to open file", null, Dialogs.DialogIcon.ERROR);
        } catch (IOException e) {
            Dialogs.showMessageDialog("Unable to read file: "+e.getMessage(), "Unable to read file", null, Dialogs.DialogIcon.ERROR);
        } catch (XMLSerializationException e) {
            Dialogs.showMessageDialog("Your Option Profile file may be corrupt: " + e.getMessage(), "Unable to read file", null, Dialogs.DialogIcon.ERROR);
        }
        return null;
    }

    /**
     * @param profile profile to save
     * @return true if it was successfully saved.
     * @throws DatabaseServiceException If an error occurs when reading or writing to the local database
     */
    private static boolean saveImportedProfile(final OptionProfile profile) throws DatabaseServiceException {
        // The first prompt preselects Replace; later prompts preselect the last answer that wasn't
        // Cancel.
        final AtomicReference<RenameResult> lastChoice = new AtomicReference<RenameResult>(RenameResult.OVERWRITE);
        // Tries to save without overwriting; on a clash it asks the user. Replace writes with
        // overwrite and stops, Rename changes the name and retries (which may clash again), and
        // Cancel returns false.
        while(true) {
            try {
                saveProfileLocally(profile, false);
                break;
            }
            catch(NameAlreadyBoundException e) {
                final AtomicReference<RenameResult> choice = new AtomicReference<RenameResult>();
                // The prompt is Swing UI, so it runs on the event thread while this thread waits;
                // the AtomicReferences carry the answer back.
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    public void run() {
                        RenameResultAndName resultAndName = askRenameOrOverwrite(profile.getName(), lastChoice.get());
                        choice.set(resultAndName.getResult());
                        if(resultAndName.getResult() == RenameResult.RENAME) {
                            profile.setName(resultAndName.getName());
                        }
                        if(resultAndName.getResult() != RenameResult.CANCEL) {
                            lastChoice.set(resultAndName.getResult());
                        }
                    }
                });
                if(choice.get().equals(RenameResult.OVERWRITE)) {
                    try {
                        saveProfileLocally(profile, true);
                        break;
                    } catch (NameAlreadyBoundException e1) {
                        //shouldn't happen when overwriting is allowed
                        e1.printStackTrace();
                        throw new RuntimeException(e1);
                    }
                }
                else if(choice.get().equals(RenameResult.CANCEL)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Menus are keyed by their Options, so removeLoadProfilesMenuListeners can drop one. Every
     * registered menu is rebuilt by refreshLoadProfileMenus.
     */
    private static final Map<Options, JMenu> loadProfileMenus = new HashMap<Options, JMenu>();
    /**
     * Returns a menu holding the manage item, a separator and a disabled "Loading Profiles..."
     * placeholder; the background refresh then replaces its contents.
     */
    public static JMenu getLoadProfileMenuAndAddListeners(final OperationInfo operationInfo, final Options options, final Component owner) {
        final JMenu menu = new JMenu("Load Profile");
        final JMenuItem noProfiles = new JMenuItem("Loading Profiles...");
        noProfiles.setEnabled(false);

        GeneiousAction manageAction = createManageProfilesAction(operationInfo, owner);
        menu.add(manageAction.asMenuItem());
        menu.addSeparator();
        menu.add(noProfiles);

        // Registered before the refresh starts, so the refresh snapshot includes this menu.
        synchronized (loadProfileMenus) {
            loadProfileMenus.put(options, menu);
        }
        refreshLoadProfileMenus(operationInfo);

        return menu;
    }

    private static GeneiousAction createManageProfilesAction(final OperationInfo operationInfo, final Component owner) {
        return new GeneiousAction("Manage Profiles...") {
            public void actionPerformed(ActionEvent e) {
                showProfilesDialog(operationInfo, owner);
            }
        }.setProOnly(true);
    }

    /**
     * Reads the profiles on a background thread, using a snapshot of the registered menus. It then
     * rebuilds each menu on the event thread with the manage item, a separator and either one item
     * per profile or a disabled "No Profiles" item.
     */
    private static void refreshLoadProfileMenus(final OperationInfo operationInfo) {
        new Thread("Update load profile menus") {
            @Override
            public void run() {
                final HashMap<Options, JMenu> map;
                synchronized(loadProfileMenus) {
                    // The copy is taken under the lock so that the slow database read and the
                    // Swing rebuild don't hold it.
                    map = new HashMap<Options, JMenu>(loadProfileMenus);
                }
                try {
                    final List<OptionProfile> profileList = getProfiles(operationInfo.getType(), operationInfo.getIdentifier());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            final JMenuItem noProfiles = new JMenuItem("No Profiles");
                            noProfiles.setEnabled(false);

                            for (final Map.Entry<Options, JMenu> entry : map.entrySet()) {
                                entry.getValue().removeAll();
                                // The rebuilt manage item uses each menu's own options panel as
                                // the dialog owner.
                                entry.getValue().add(createManageProfilesAction(operationInfo, entry.getKey().getPanel()).asMenuItem());
                                entry.getValue().addSeparator();

                                if(profileList.isEmpty()) {
                                    entry.getValue().add(noProfiles);
                                }
                                else {
                                    for (final OptionProfile profile : profileList) {
                                        entry.getValue().add(new GeneiousAction(profile.getName()) {
                                            public void actionPerformed(ActionEvent e) {
                                                // Picking a profile loads its stored values into the
                                                // Options that the menu belongs to.
                                                entry.getKey().valuesFromXML(profile.getOptionValues());
                                            }
                                        }.setProOnly(true).asMenuItem());
                                    }
                                }
                            }
                        }
                    });
                } catch (DatabaseServiceException e) {
                    // On a read failure the message is shown and every snapshotted menu is
                    // disabled on the event thread.
                    Dialogs.showMessageDialog("Could not get option profiles from your local database: " + e.getMessage(), "Error retrieving Option Profiles");
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            for (JMenu menu : map.values()) {
                                menu.setEnabled(false);
                            }

                        }
                    });
                }
            }
        }.start();
    }

    /**
     * After removal, later refreshes no longer rebuild this menu.
     */
    public static void removeLoadProfilesMenuListeners(Options options) {
        synchronized (loadProfileMenus) {
            loadProfileMenus.remove(options);
        }
    }

    /**
     * Serialisable snapshot of one operation's option values. Identity is the UUID (equals and
     * hashCode) and ordering is lastModified (compareTo), which merge and push use to pick the
     * newer copy.
     */
    public static class OptionProfile implements XMLSerializable, Comparable<OptionProfile> {
        /**
         * The options element as produced by valuesToXML; toXML renames it and embeds a clone.
         */
        private Element optionValues;

        private String name;

        //identification
        private UUID id;
        private String operationUniqueId;

        private boolean shared;
        private boolean deleted;

        private static final String OPERATION_ID_ELEMENT = "OperationId";
        private static final String NAME_ELEMENT = "Name";
        static final String OPTIONS_ELEMENT = "Options";
        private static final String SHARED_ELEMENT = "Shared";
        private static final String DELETED_ELEMENT = "Deleted";
        private static final String OPERATION_TYPE_ELEMENT = "OperationType";
        private static final String LAST_MODIFIED_ELEMENT = "LastModified";
        private static final String UUID_ELEMENT = "UUID";

        private OperationInfo.OperationType operationType;

        //used for comparison
        Date lastModified;

        /**
         * The id is resolved after fromXML with a null alias, so an alignment profile whose
         * operation isn't recognised keeps the general id.
         */
        public OptionProfile(Element xml) throws XMLSerializationException {
            fromXML(xml);
            this.operationUniqueId = OperationIdBackwardsCompatibility.resolveOperationId(this, null);
        }

        public OptionProfile(OperationInfo.OperationType operationType, String operationUniqueId, String name, boolean shared, Element optionValues) {
            this.operationType = operationType;
            this.operationUniqueId = operationUniqueId;
            this.optionValues = optionValues;
            this.name = name;
            this.shared = shared;
            this.lastModified = new Date();
            this.id = UUID.randomUUID();
        }

        /**
         * A null uuid gets a random one, as in the other constructor.
         */
        public OptionProfile(OperationInfo.OperationType operationType, String operationUniqueId, String name, UUID uuid, boolean shared, Element optionValues) {
            this.operationType = operationType;
            this.operationUniqueId = operationUniqueId;
            this.optionValues = optionValues;
            this.name = name;
            this.shared = shared;
            this.lastModified = new Date();
            if(uuid != null) {
                this.id = uuid;
            }
            else {
                this.id = UUID.randomUUID();
            }
        }

        public Element getOptionValues() {
            return optionValues;
        }

        public String getName() {
            return name;
        }

        public String getOperationUniqueId() {
            return operationUniqueId;
        }

        public boolean isShared() {
            return shared;
        }

        public void markAsDeleted() {
            this.deleted = true;
        }

        public boolean isDeleted() {
            return deleted;
        }

        /**
         * Builds the stored layout. The name is written as CDATA so its characters are kept
         * literally, and Shared and Deleted are written only when true, which fromXML reads back
         * as false when absent.
         */
        public Element toXML() {
            Element rootElement = new Element("OptionsWrapper");

            Element nameElement = new Element(NAME_ELEMENT);
            nameElement.setContent(new CDATA(name));
            rootElement.addContent(nameElement);

            Element operationIdElement = new Element(OPERATION_ID_ELEMENT);
            operationIdElement.setText(operationUniqueId);
            rootElement.addContent(operationIdElement);

            // Renames the profile's own element to "Options" so that fromXML's getChild finds the
            // embedded copy; this changes the field itself.
            this.optionValues.setName(OPTIONS_ELEMENT);

            if(this.shared) {
                Element sharedElement = new Element(SHARED_ELEMENT);
                sharedElement.setText("true");
                rootElement.addContent(sharedElement);
            }

            if(deleted) {
                Element deletedElement = new Element(DELETED_ELEMENT);
                deletedElement.setText("true");
                rootElement.addContent(deletedElement);
            }

            // A clone is embedded because a JDOM element can have only one parent, and the profile
            // keeps its own element.
            rootElement.addContent((Element)optionValues.clone());

            Element lastModifiedElement = new Element(LAST_MODIFIED_ELEMENT);
            // Stored as milliseconds since the epoch and read back with Long.parseLong.
            lastModifiedElement.setText(""+lastModified.getTime());
            rootElement.addContent(lastModifiedElement);

            Element operationTypeElement = new Element(OPERATION_TYPE_ELEMENT);
            operationTypeElement.setText(operationType.toString());
            rootElement.addContent(operationTypeElement);

            Element uuidElement = new Element(UUID_ELEMENT);
            uuidElement.setText(id.toString());
            rootElement.addContent(uuidElement);
            return rootElement;
        }

        public void fromXML(Element element) throws XMLSerializationException {
            // Copies the Options child so the profile holds a detached element of its own.
            optionValues = (Element)element.getChild(OPTIONS_ELEMENT).clone();
            name = element.getChildText(NAME_ELEMENT);
            operationUniqueId = element.getChildText(OPERATION_ID_ELEMENT);
            shared = "true".equals(element.getChildText(SHARED_ELEMENT));
            deleted = "true".equals(element.getChildText(DELETED_ELEMENT));
            if(element.getChild(UUID_ELEMENT) != null) {
                // An existing UUID is kept, so a profile read back from any database keeps its
                // identity and equality.
                id = UUID.fromString(element.getChildText(UUID_ELEMENT));
            }
            else {
                id = UUID.randomUUID(); //this should only happen for backwards compatibility
            }

            if(element.getChildText(OPERATION_TYPE_ELEMENT) != null) {
                // valueOf throws IllegalArgumentException for a type name it doesn't know.
                operationType = OperationInfo.OperationType.valueOf(element.getChildText(OPERATION_TYPE_ELEMENT));
            }
            else {
                operationType = OperationInfo.OperationType.AnnotationGenerator; //just a guess
            }

            if(element.getChild(LAST_MODIFIED_ELEMENT) != null) {
                lastModified = new Date(Long.parseLong(element.getChildText(LAST_MODIFIED_ELEMENT)));
            }
            else {
                lastModified = new Date(0);
            }
        }
        
        /**
         * Orders by modification time only; for example, a profile modified at 2000 ms compares
         * greater than one at 1000 ms, and equal times give 0.
         */
        public int compareTo(OptionProfile that) {
            return this.lastModified.compareTo(that.lastModified);
        }

        @Override
        public String toString() {
            return getName();
        }


        public void setName(String name) {
            this.name = name;
        }

        public OperationInfo.OperationType getOperationType() {
            return operationType;
        }

        public UUID getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OptionProfile profile = (OptionProfile) o;

            // Equality ignores name, options and timestamps, so an edited copy equals its
            // original.
            return id.equals(profile.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        /**
         * Replaces the resolved id that the XML constructor stored.
         */
        public void setOperationId(String operationId) {
            this.operationUniqueId = operationId;
        }
    }

    /**
     * Carries the prompt's answer and the name field's text out of the event-thread runnable.
     */
    private static class RenameResultAndName {
        private final String name;
        private final RenameResult result;

        public RenameResultAndName(String name, RenameResult result) {
            this.name = name;
            this.result = result;
        }

        public String getName() {
            return name;
        }

        public RenameResult getResult() {
            return result;
        }
    }

    /**
     * Replaces the lookup for all later calls; a listener already registered by initialize stays
     * with the service it was registered on.
     */
    public static void setServiceGetter(ServiceGetter serviceGetter) {
        SaveRestoreOptions.serviceGetter = serviceGetter;
    }

}
