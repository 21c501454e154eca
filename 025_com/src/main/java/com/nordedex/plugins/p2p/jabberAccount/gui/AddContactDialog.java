/*
 * A dialog for adding contacts to a Jabber account's roster, either by typing a username or Jabber
 * ID or, when the server offers a user-search service, by picking rows from a search-results
 * table. At construction setupForm discovers the search service and builds input widgets from its
 * search form. The search panel is built only if that yields a widget; otherwise the basic panel
 * appears without a switch button. changePanels swaps panels and sets searchMode, which tells
 * onAdd whether to read the table selection or the text field. onSearch loads results into a
 * ContactTableModel whose per-row enabledness drives ContactTable's rendering, and
 * RosterUpdateListener marks rows as added when roster entries arrive.
 */
package com.nordedex.plugins.p2p.jabberAccount.gui;

import com.nordedex.geneious.publicapi.components.DialogButtonPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.MoreOptionsButton;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.p2p.global.JabberId;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.ReportedData.Column;
import org.jivesoftware.smackx.ReportedData.Row;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.search.UserSearchManager;

@SuppressWarnings({"FieldCanBeLocal"})
public class AddContactDialog extends JDialog {
    private static final Logger log = Logger.getLogger(AddContactDialog.class.getName());
    private static final String FORM_JID = "JID";
    private static final String FORM_NAME = "Name";
    private static final String FORM_USER_SEARCH = "User Search";

    // Matches any text containing one of < > & ' or "; onSearch refuses to submit a form while any
    // text field matches.
    private static final String ILLEGAL_XML_CHAR_REGEX = "^.*[<>&'\"].*$";

    private JabberAccount account = null;

    // Keyed by search form field variable, holding the widget setupForm built for that field;
    // onSearch looks answers up by the same variable names, so the two must stay in step.
    private Map<String, Component> formMap = new HashMap<String, Component>();
    private JPanel formPanel = new JPanel(new FlowLayout());
    private JPanel searchPanel;
    private JPanel basicPanel;

    private UserSearchManager search;

    // Starts as an empty submit form and is replaced by the server's answer form in setupForm; if
    // no search service is found it stays empty, so onSearch would have no fields to fill.
    private Form submitForm = new Form(Form.TYPE_SUBMIT);

    // One table instance lives for the dialog's lifetime: the search panel's scroll pane, onAdd
    // and RosterUpdateListener all use it, and only its model is replaced on each search.
    private ContactTable userTable = new ContactTable();
    // Entity ID of the discovered search service; while it is null or empty setupForm returns
    // false and no search panel is built.
    private String searchService;

    /**
     * Since Jids are case insensitive, the part of the text entered here before the resource
     * delimiter is converted to lower case.
     */
    private static class LowerCaseUsernameDocument extends PlainDocument {
        protected static final String RESOURCE_DELIMITER = "/";

        /**
         * Keeps the username part, the text before the first /, in lower case while leaving the
         * resource part as typed. Example: with "AB" in the field, inserting "C/Res" at offset 2
         * builds "ab" plus "c", lowercases to "abc", replaces the first two characters and yields
         * "abc/Res".
         */
        @Override
        public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
            // Returns early so the contains and substring calls below never see null.
            if (str == null) {
                return;
            }
            if (str.contains(RESOURCE_DELIMITER)) {
                // A delimiter already before the insert point means the new text falls in the
                // resource part and keeps its case.
                if (getText(0, offset).contains(RESOURCE_DELIMITER)) {
                    super.insertString(offset, str, a);
                    return;
                }
                // Joins the existing text before the offset with the inserted text up to its first
                // delimiter, which together form the username, and lowercases it.
                char[] chars = (getText(0, offset)+str.substring(0, str.indexOf(RESOURCE_DELIMITER))).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = Character.toLowerCase(chars[i]);
                }
                // Only the text before the offset is replaced, so any text that followed the
                // offset ends up after the re-inserted string.
                super.remove(0, offset);
                super.insertString(0, new String(chars)+str.substring(str.indexOf(RESOURCE_DELIMITER)), a);
            } else {
                // Without a delimiter before the insert point the insert lands in the username
                // part and is lowercased; otherwise it is resource text and kept as typed.
                if (!getText(0, offset).contains(RESOURCE_DELIMITER)) {
                    char[] chars = str.toCharArray();
                    for (int i = 0; i < chars.length; i++) {
                        chars[i] = Character.toLowerCase(chars[i]);
                    }
                    super.insertString(offset, new String(chars), a);
                } else {
                    super.insertString(offset, str, a);
                }
            }
        }

        @Override
        public void remove(int offset, int length) throws BadLocationException {
            if (!getText(offset, length).contains(RESOURCE_DELIMITER)) {
                super.remove(offset, length);
            } else {
                super.remove(offset, length);
                // end marks the length of the new username part, the whole text when no delimiter
                // is left.
                int end = getText(0, getLength()).indexOf(RESOURCE_DELIMITER);
                if (end == -1) {
                    end = getLength();
                }
                char[] chars = getText(0, end).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = Character.toLowerCase(chars[i]);
                }                 
                super.remove(0, end);
                // Goes through super so this rewrite does not re-enter the overridden
                // insertString.
                super.insertString(0, new String(chars), null);
            }
        }
    }

    // Backed by the lowercasing document, so anything before the first / is already lower case
    // when onAdd reads it.
    private JTextField jidField = new GTextField(new LowerCaseUsernameDocument(), "", 20);
    // First single-line text widget from the search form, focused by changePanels when switching
    // to search; stays null if the form has no such field.
    private JComponent defaultField = null;

    private JButton simpleButtonAdd = new JButton("Add");
    private JButton searchButtonSearch = new JButton("Search");

    // True while the search panel is showing; onAdd uses it to decide between the table selection
    // and the typed ID.
    private boolean searchMode = false;

    // setupForm must run before createSearchPanel because it fills formPanel and defaultField,
    // which that panel shows and changePanels focuses.
    public AddContactDialog(JabberAccount account) {
        super(GuiUtilities.getMainFrame());
        this.account = account;
        // The listener lets search-result rows switch to Already added as the roster gains entries
        // while the dialog is open.
        account.addListener(new RosterUpdateListener());
        setTitle("Add Contact to " + account.getUsername());
        setLayout(new BorderLayout(5, 5));
        // The window close box does nothing itself; the window listener below routes it to
        // onClose.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // With no usable search form, createBasicPanel(false) leaves out the button that would
        // switch to the missing search panel.
        if (setupForm()) {
            searchPanel = createSearchPanel();
            basicPanel = createBasicPanel(true);
        } else {
            basicPanel = createBasicPanel(false);
        }

        add(basicPanel);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onClose();
            }
        });
        // Escape anywhere in the dialog closes it the same way as the close box.
        this.getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onClose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        pack();
        setLocationRelativeTo(getOwner());
    }

    private void onClose() {
        dispose();
    }

    // Adds the contact or contacts chosen in the current mode. In search mode each selected row is
    // added, with the Name column as nickname, falling back to the JID's user part, and a
    // successful add marks that row Approval pending. In basic mode a bare username gets the
    // account's host appended, so "alice" on host h becomes "alice@h", while a full ID is stripped
    // of its resource, and the user is told whether the add succeeded.
    private void onAdd() {
        String jid = null;
        if (searchMode) {
            for(int row : userTable.getSelectedRows()) {
                try {
                    // getColumn throws IllegalArgumentException when no column carries the JID
                    // label; the outer catch reports that and the loop carries on with the next
                    // selected row.
                    int jidColumn = userTable.getColumn(FORM_JID).getModelIndex();

                    Object temp = userTable.getValueAt(row, jidColumn);
                    jid = temp == null ? null : StringUtils.parseBareAddress(temp.toString());

                    String name = null;
                    // A missing Name column only costs the nickname; the contact is still added
                    // with the fallback below.
                    try {
                        int nameColumn = userTable.getColumn(FORM_NAME).getModelIndex();
                        temp =  userTable.getValueAt(row, nameColumn);
                        name = temp == null ? null : temp.toString();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        log.warning("Could not obtain name: " + e.toString());
                    }
                    if (name == null || "".equals(name)) {
                        name = StringUtils.parseName(jid);
                    }

                    // An invalid JID returns from the whole method, so later selected rows are not
                    // attempted.
                    if (!validateJid(jid)) {
                        return;
                    }

                    if (!account.addContact(jid, name)) {
                        JOptionPane.showMessageDialog(this, "Could not add contact " + jid);
                    } else {
                        userTable.setApprovalPending(row);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    log.warning(e.toString());
                    JOptionPane.showMessageDialog(this, "Could not add contact " + jid);
                }
            }
        } else {
            // The text is already lower case before any /, thanks to LowerCaseUsernameDocument.
            String jid2add = jidField.getText();
            if (!jid2add.contains("@")) {
                jid2add += "@" + account.getHost();
            } else {
                jid2add = StringUtils.parseBareAddress(jid2add);
            }

            if (!validateJid(jid2add)) {
                return;
            }

            // A JID already on the roster gets an information dialog and is not passed to
            // addContact.
            if (account.getRoster().contains(jid2add)) {
                Dialogs.showMessageDialog("You already have " + jid2add + " as a contact",
                        "Contact Not Added", this, Dialogs.DialogIcon.INFORMATION);
                return;
            }

            // When addContact fails for the account's own JID, the message adds that an account
            // cannot add itself.
            if (!account.addContact(jid2add, StringUtils.parseName(jid2add))) {
                JOptionPane.showMessageDialog(this, "Could not add contact " + jid2add +
                        (account.isSameAccountJid(jid2add) ? "\nAn account cannot add itself as a contact" : ""));
                return;
            }

            Dialogs.showMessageDialog("Contact " + jid2add + " successfully added",
                "Contact Added", this, Dialogs.DialogIcon.INFORMATION);

        }
    }

    // Copies each widget's value into submitForm, lowercasing text answers, runs the search
    // against searchService, then rebuilds the table with one column per reported column. Result
    // rows whose bare JID is this account's own or whose user part is "admin" are dropped.
    // XMPPException is only logged; IllegalStateException also resets the account's connection.
    private void onSearch() {
        try {
            Iterator<FormField> services = submitForm.getFields();
            while(services.hasNext()) {
                FormField current = services.next();

                // Fields that setupForm built no widget for get no widget here and so are left
                // unanswered.
                Component field = formMap.get(current.getVariable());
                if (field instanceof JTextField) {
                    String fieldData = ((JTextField)field).getText();
                    // One bad field stops the search before anything is sent.
                    if (Pattern.matches(ILLEGAL_XML_CHAR_REGEX, fieldData)) {
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                                "Bad Character", null, Dialogs.DialogIcon.INFORMATION );
                        Dialogs.showDialog(options, "The characters &lt;, &gt;, &, ' and \" can't be used in a search");
                        return;
                    }
                    // Text answers are lowercased to match the lowercase usernames entered
                    // elsewhere.
                    submitForm.setAnswer(current.getVariable(), fieldData == null ? "" : fieldData.toLowerCase());
                } else if (field instanceof JCheckBox) {
                    submitForm.setAnswer(current.getVariable(), ((JCheckBox)field).isSelected());
                }
            }

            ReportedData data = search.getSearchResults(submitForm, searchService);
            Vector<String> columnNames = new Vector<String>();
            Vector<Vector<String>> row_data = new Vector<Vector<String>>();

            Iterator<ReportedData.Column> columns = data.getColumns();
            while(columns.hasNext()) {
                columnNames.add(columns.next().getLabel());
            }

            Iterator<Row> rows = data.getRows();
            while (rows.hasNext()) {
                boolean found = false;
                Row row = rows.next();
                Vector<String> row1Data = new Vector<String>();
                Iterator<ReportedData.Column> columns2 = data.getColumns();
                while(columns2.hasNext()) {
                    Column column = columns2.next();
                    // Only the first value of each cell's value list is kept.
                    String val = row.getValues(column.getVariable()).next().toString();
                    // The JID column is recognised by its label, the same label ContactTableModel
                    // and onAdd look for.
                    if (FORM_JID.equals(column.getLabel())) {
                        val = StringUtils.parseBareAddress(val);
                        if (account.getJid().equals(val) || "admin".equals(StringUtils.parseName(val))) {
                            found = true;
                            // Leaving the column loop early leaves this row incomplete, but found
                            // keeps it out of the results.
                            break;
                        }
                    }
                    row1Data.add(val);
                }

                if (!found) {
                    row_data.add(row1Data);
                }
            }

            // A fresh ContactTableModel recomputes each row's roster status, so rows already added
            // show as disabled.
            userTable.setModel(new ContactTableModel(row_data, columnNames));
            repaint();

        } catch (XMPPException e) {
            log.severe(e.toString());
        } catch (IllegalStateException e) {
            account.resetConnection();
            log.severe(e.toString());
        }
    }

    // Discovers a search service on the connected server and builds widgets from its search form.
    // A discovered item is taken when named "User Search" or when its entity ID starts with
    // "search"; if several match, the last one wins. Single-line text fields get a label and a
    // text box, the first of which becomes defaultField; boolean fields become checkboxes ticked
    // by default; other field types are skipped. Returns true only once a widget has been made,
    // and XMPPException or IllegalStateException is logged and returns whatever hasForm holds
    // then.
    private boolean setupForm() {
        boolean hasForm = false;
        try {
            // Discovery needs a live connection, so a disconnected account gets only the basic
            // panel.
            if (!account.isConnected2()) {
                return false;
            }
            XMPPConnection con = account.getXmppConnection();
            // Reuses the discovery manager registered for the connection and creates one when none
            // is.
            ServiceDiscoveryManager manager = ServiceDiscoveryManager.getInstanceFor(con);
            if (manager == null) {
                manager = new ServiceDiscoveryManager(con);
            }
            if (manager == null) {
                log.warning("No ServiceDiscoveryManager");
                return false;
            }
            DiscoverItems items = manager.discoverItems(con.getServiceName());
            Iterator<DiscoverItems.Item> services = items.getItems();

            while(services.hasNext()) {
                DiscoverItems.Item current = services.next();
                String entityId = current.getEntityID();
                log.fine(entityId);
                if (FORM_USER_SEARCH.equals(current.getName()) ||
                        (entityId != null && entityId.startsWith("search"))) {
                    searchService = entityId;
                }
            }

            if (searchService == null || "".equals(searchService)) {
                log.warning("No search service");
                return false;
            }

            search = new UserSearchManager(account.getXmppConnection());
            Form form = search.getSearchForm(searchService);
            // The answer form mirrors the search form's fields and is what onSearch fills and
            // submits.
            submitForm = form.createAnswerForm();

            Iterator<FormField> fields = form.getFields();
            while(fields.hasNext()) {
                FormField current = fields.next();
                JComponent component;
                if (FormField.TYPE_TEXT_SINGLE.equals(current.getType())) {
                    component = new GTextField(20);
                    if (defaultField == null){
                        defaultField = component;
                    }
                    formPanel.add(new Label(current.getLabel()));
                } else if (FormField.TYPE_BOOLEAN.equals(current.getType())) {
                    component = new JCheckBox(current.getLabel(), true);
                } else {
                    continue;
                }

                formMap.put(current.getVariable(), component);
                formPanel.add(component);

                hasForm = true;
            }
        } catch (XMPPException e) {
            e.printStackTrace();
            log.warning("Could not set up us the search service: " + e.toString());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            log.warning("Could not set up us the search service: " + e.toString());
        }
        return hasForm;
    }

    // Builds the username entry panel; add_search decides whether the switch-to-search button
    // appears. Button order follows the platform, Done before Add on Mac and Add first elsewhere,
    // and Add becomes the root pane's default button so Enter in the field runs onAdd.
    private JPanel createBasicPanel(boolean add_search) {
        JPanel p = new JPanel(new BorderLayout(5, 5));

        JPanel nameHintPanel = new JPanel(new BorderLayout(0, 0));
        JPanel fieldPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JPanel hintPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        JPanel buttonPanel = new JPanel(new FlowLayout());
        final JButton button_close = new JButton("Done");
        MoreOptionsButton contact_search = new MoreOptionsButton(true, false);

        contact_search.setText("Search For Contact", "Enter Contact ID");

        JLabel username = new JLabel("Username:");
        username.setLabelFor(jidField);

        fieldPanel.add(username);
        fieldPanel.add(jidField);

        final JLabel hintLabel = new JLabel("Enter Username or full Jabber ID for contact to add");
        hintLabel.setForeground(new Color(102, 102, 102));
        hintLabel.setFont(hintLabel.getFont().deriveFont(12f));
        hintPanel.add(hintLabel);

        if (add_search) {
            buttonPanel.add(contact_search);
            buttonPanel.add(Box.createHorizontalStrut(30));
        }

        if (SystemUtilities.isMac()) {
            buttonPanel.add(button_close);
            buttonPanel.add(simpleButtonAdd);
        } else {
            buttonPanel.add(simpleButtonAdd);
            buttonPanel.add(button_close);
        }

        nameHintPanel.add(fieldPanel, BorderLayout.NORTH);
        nameHintPanel.add(hintPanel, BorderLayout.CENTER);

        p.add(nameHintPanel, BorderLayout.NORTH);
        p.add(buttonPanel, BorderLayout.SOUTH);

        getRootPane().setDefaultButton(simpleButtonAdd);
        contact_search.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Also moves the Enter default button and focus to the search panel;
                // ensureWindowIsOnScreen follows because pack may grow the dialog.
                changePanels(true);
                GuiUtilities.ensureWindowIsOnScreen(AddContactDialog.this);
            }
        });
        simpleButtonAdd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onAdd();
            }
        });
        button_close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onClose();
            }
        });

        return p;
    }

    // Builds the search panel: the form widgets on top, the results table in a scroll pane in the
    // middle, and along the bottom a button back to the basic panel plus Search, Close and Add
    // selected contacts.
    private JPanel createSearchPanel() {
        JPanel p = new JPanel(new BorderLayout(5, 5));

        final JScrollPane scrollPane = new JScrollPane(userTable);
        MoreOptionsButton contact_search = new MoreOptionsButton(false, false);
        contact_search.setText("Search For Contact", "Enter Contact ID");

        GPanel southPanel = new GPanel(new BorderLayout(5,0));
        final AbstractAction addSelectedAction = new AbstractAction("Add selected contacts") {
            public void actionPerformed(ActionEvent actionEvent) {
                onAdd();
            }
        };
        Action close = new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                onClose();
            }
        };
        Action search = new AbstractAction("Search") {
            public void actionPerformed(ActionEvent e) {
                onSearch();
            }
        };

        DialogButtonPanel dialogButtons = new DialogButtonPanel(search, close, addSelectedAction);
        southPanel.add(dialogButtons, BorderLayout.EAST);
        southPanel.add(new GPanel(),BorderLayout.CENTER);
        southPanel.add(contact_search, BorderLayout.WEST);

        p.add(formPanel, BorderLayout.NORTH);
        p.add(scrollPane, BorderLayout.CENTER);
        p.add(southPanel, BorderLayout.SOUTH);
        // Add selected starts disabled; the focus listener below enables it when the table gains
        // focus with a row selected and disables it when the table loses focus with none selected.
        addSelectedAction.setEnabled(false);

        contact_search.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changePanels(false);
            }
        });

        // The panel's affirmative button replaces the earlier plain Search button, and
        // changePanels makes it the default button while this panel shows.
        searchButtonSearch = dialogButtons.getAffirmativeButton();

        userTable.addFocusListener(new FocusListener(){
            public void focusGained(FocusEvent e) {
                if(userTable.getSelectedRow()!=-1) {
                    addSelectedAction.setEnabled(true);
                }
            }
            public void focusLost(FocusEvent e) {
                if(userTable.getSelectedRow()==-1) {
                    addSelectedAction.setEnabled(false);
                }
            }
        });

        return p;
    }

    // Swaps the dialog's content between the two panels, moves the Enter default button and
    // keyboard focus to the matching controls, and sets searchMode for onAdd; pack then resizes
    // the dialog to the new panel.
    private void changePanels(boolean to_search) {
        if (to_search) {
            remove(basicPanel);
            add(searchPanel);
            getRootPane().setDefaultButton(searchButtonSearch);
            defaultField.grabFocus();
            searchMode = true;
        } else {
            remove(searchPanel);
            add(basicPanel);
            getRootPane().setDefaultButton(simpleButtonAdd);
            jidField.grabFocus();
            searchMode = false;
        }
        pack();
        repaint();
    }

    /**
     * @param jid
     * @return true if it's valid, false otherwise
     */
    private boolean validateJid(String jid) {
        // A JID must be non-null, pass JabberId.isValid and contain @, so a bare username such as
        // "alice" fails here whatever isValid says.
        if (jid == null || !JabberId.isValid(jid) || !jid.contains("@")) {
            JOptionPane.showMessageDialog(this, jid + " is not a valid Jabber ID. Please enter an address of the form user@" + JabberAccount.defaultHost + ".");
            return false;
        }
        return true;
    }

    // Results model that appends a Status column and tracks per-row enabledness. Each row's JID,
    // from the column labelled JID, is looked up in the roster: known entries are disabled and
    // shown as Approval pending or Already added by subscription status, and unknown ones stay
    // enabled as Not yet added.
    private class ContactTableModel extends DefaultTableModel {
        /**
         * One entry per row in row order; ContactTable reads it to grey out rows and setAdded or
         * setApprovalPending switch entries off.
         */
        List<Boolean> enabledness = new ArrayList<Boolean>();
        /**
         * Stays -1 until a column labelled JID is found; RosterUpdateListener also reads it to
         * match rows.
         */
        int jidColumnIndex = -1;

        public ContactTableModel(Vector rowData, Vector columnNames) {
            super(rowData, columnNames);
            Vector<String> status = new Vector<String>();
            for (int i = 0; i < columnNames.size(); i++) {
                if (columnNames.get(i).equals(FORM_JID)) {
                    jidColumnIndex = i;
                }
            }

            for (Vector row : (Vector<Vector>)rowData) {
                String jid = (String)row.get(jidColumnIndex);
                RosterEntry entry = account.getRoster().getEntry(jid);
                if (entry != null) {
                    enabledness.add(false);
                    if (RosterPacket.ItemStatus.SUBSCRIPTION_PENDING.equals(entry.getStatus())) {
                        status.add("Approval pending");
                    } else {
                        status.add("Already added");
                    }
                } else {
                    enabledness.add(true);
                    status.add("Not yet added");
                }
            }
            // Added after all result columns, so setAdded and setApprovalPending find Status at
            // getColumnCount()-1.
            addColumn("Status", status);
        }

        @Override
        public boolean isCellEditable(int i, int i1) {
            // Result cells are never editable.
            return false;
        }

        @Override
        public void addRow(Vector vector) {
            // Rows added later start disabled so enabledness keeps one entry per row.
            super.addRow(vector);
            enabledness.add(false);
        }

        boolean isRowEnabled(int row) {
            return enabledness.get(row);
        }
    }

    private static class ContactTable extends JTable {
        TableModel model = null;
        ContactTable() {
            setDefaultRenderer(Object.class, cellRenderer);
        }

        @Override
        public Component prepareEditor(TableCellEditor editor, final int row, int column) {
            // A disabled row gets a read-only, borderless, unfocusable editor on a white
            // background; other rows get an editable one.
            Component soup = super.prepareEditor(editor, row, column);

            if (isDisabled(row)) {
                ((JTextComponent)soup).setEditable(false);
                ((JComponent)soup).setBorder(null);
                soup.setBackground(Color.white);
                soup.setFocusable(false);
            } else {
                ((JTextComponent)soup).setEditable(true);
                soup.setFocusable(true);
            }

            return soup;
        }

        @Override
        public void setModel(TableModel model) {
            super.setModel(model);
            // Kept so isDisabled can check the model type without a cast on every render.
            this.model = model; 
        }

        /**
         * Called from RosterUpdateListener: disables the row at once and writes Already added into
         * the last column later on the event thread.
         */
        void setAdded(final int row) {
            ((ContactTableModel)getModel()).enabledness.set(row, false);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getModel().setValueAt("Already added", row, getModel().getColumnCount()-1);
                }
            });
        }

        /**
         * Called from onAdd after a successful add: disables the row and writes Approval pending
         * into the last column, both now and once more on the event thread.
         */
        void setApprovalPending(final int row) {
            ((ContactTableModel)getModel()).enabledness.set(row, false);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getModel().setValueAt("Approval pending", row, getModel().getColumnCount()-1);
                }
            });
            getModel().setValueAt("Approval pending", row, getModel().getColumnCount()-1);
        }

        private DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component soup = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Disabled rows render greyed out and transparent, enabled rows normally.
                soup.setEnabled(!isDisabled(row));
                ((JComponent)soup).setOpaque(!isDisabled(row));
                return soup;
            }
        };

        private boolean isDisabled(final int row) {
            // Any model other than ContactTableModel counts as having every row enabled.
            return model instanceof ContactTableModel && !((ContactTableModel)model).isRowEnabled(row);
        }
    }

    // When a roster entry is added, each result row whose JID cell equals the entry's user is
    // marked Already added.
    private class RosterUpdateListener extends AccountListener {

        @Override
        public void entryAdded(RosterEntry entry) {
            super.entryAdded(entry);
            for (int i = 0; i < userTable.getRowCount(); i++) {
                int idx = ((ContactTableModel)userTable.getModel()).jidColumnIndex;
                if (userTable.getValueAt(i, idx).equals(entry.getUser())) {
                    userTable.setAdded(i);
                }
            }
        }
    }
}
