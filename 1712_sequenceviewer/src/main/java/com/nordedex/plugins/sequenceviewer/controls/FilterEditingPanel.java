/*
 * Edits an annotation filter expression as rows of field, condition and value, kept in step with
 * the text of an associated search field. Edits to the rows rebuild the field's text through
 * getTextFromGui, and populateGuiFromText parses text back into rows; the populatingGui and
 * populatingText flags stop each direction from echoing into the other. Text that cannot be shown
 * as a flat list of terms replaces the rows with an error label, and the field's own text then
 * stays in charge. Recent and saved filters are kept as XML strings in Java Preferences, under
 * preferenceKey plus a "Recent" or "Saved" suffix, and are offered as toolbar submenus and popup
 * items.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.common.text.StringComparators;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.Filterer;
import com.nordedex.plugins.sequenceviewer.annotations.ScientificNotationFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.text.JTextComponent;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.util.SimpleListener;

public class FilterEditingPanel extends JPanel {
    /**
     * Builds the help page as HTML and shows it in a modal OK-only dialog. The list of conditions
     * is built from constraintOptionValues, so it follows the same eight entries, in the same
     * order, as the condition combo box of each row.
     */
    static void showHelpNow(List<String> specialFieldsForShowingInHelp) {
        String html = "<html>";
        html += "<h4>Filtering Introduction</h4><ul>";
        html += "The filter box allows you to type any text and Geneious will show all annotations that contain that text as part of their name, property names, property values, interval positions, or interval direction.<br><br>However, sometimes this isn't powerful enough. For example you may wish to restrict your search to only annotations whose gene name contains the text. Or restrict the search to annotations which have a value below a certain threshold. These options are explained here.<br><br>";
        html += "You can use the filter popup window to restrict the search to a combination of annotation field/value pairs. All conditions must be met for an annotation to be shown. However, more advanced search options are also possible, but only if you don't use the popup window.";

        html += "<h4>Text Examples</h4><ul>";
        html += "<li><b>Direction:Reverse</b> or <b>dir:rev</b> - Shows only annotations whose direction is reverse. You can shorten and field or value down as much as you want although if you shorten it too much it could match other terms. For example <i>dir:rev</i> would also match an annotation with a field called 're<b>dir</b>ect' with a value 'fo<b>rev</b>er'</li>";
        html += "<li><b>min&gt;100 AND max&lt;=500</b> or equivalently <b>min&gt;100 max&lt;=500</b> - Shows only annotations whose minimum position is greater than 100 and whose maximum position is less than or equal to 500. Note that the use of the word AND is optional. If AND or OR is not specified between terms it is assumed to be AND.</li>";
        html += "<li><b>(min&gt;100 AND max&lt;=500) OR gene:WNT</b> - Shows only annotations whose minimum position is greater than 100 and whose maximum position is less than or equal to 500 or shows any annotation whose gene name contains WNT</li>";
        html += "<li><b>\"MMTV integration site\"</b> - Shows only annotations who contain the text enclosed in quotes. If the quotes are omitted the search would instead be for any annotation which contains all 3 terms, but the terms would not necessarily need to be adjacent.</li>";
        html += "<li><b>note!:derived</b> or equivalently <b>NOT note:derived</b> - Shows only annotations which don't contain the text 'derived' as part of their 'note' field</li>";
        html += "<li><b>p-value&lt;4e-8</b> - Shows only annotations with a p-value field less than " + ScientificNotationFormatter.formatScientific("4e-8") + ".</li>";
        html += "</ul>";

        html += "<h4>Further Notes</h4><ul>";
        html += "<li>Each search term consists of a field name, a condition, and a value. The field name and condition are optional and may be omitted, in which case it is assumed the field name is 'Any Field' and the condition is contains.</li>";
        html += "<li>Terms can be separated by AND (equivalent to &), OR (equivalent to |), or nothing, in which case it is assumed to be AND.</li>";
        html += "<li>Conditions available: <ul type=disc>";
        for (ConstraintOptionValue optionValue : constraintOptionValues) {
            // Each option's name came from Constraint.toString(), and valueOf looks up by constant
            // name, so this lookup needs toString() to return the constant's name.
            final Filterer.Constraint constraint = Filterer.Constraint.valueOf(optionValue.toString());
            html += "<li>" + htmlEncode(constraint.getShortText()) + " (" + optionValue.getLabel() + ")</li>";
        }
        html += "</ul></li>";
        html += "<li>In addition to all the field names available on your annotations, the following field names are also available: "+ StringUtilities.join(", ", specialFieldsForShowingInHelp) + ".</li>";
        html += "<li>All filters (and keywords such as AND) are case insensitive. i.e. it makes no difference whether you type upper or lower case.</li>";
        html += "<li>Quotes (\") must be used around terms that contains spaces or constraints (: ! = &lt; &gt;). For example <b>note:\"transcript variant A2\"</b>.</li>";
        html += "<li>You can right click on the icon that shows the filter panel for quick access to your saved filters.</li>";
        html += "<li>You can press [Enter] or [Shift-Enter] in the text editing filter to jump to the next/previous match. [Esc] clears the filter.</li>";
        html += "<li>\"truncated\" is a special search term which matches only annotations that have a truncated interval.</li>";
        html += "</ul>";

        html += "</html>";

        // Caps the dialog at 800 by 900 pixels so the long help text does not grow past that.
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Filtering");
        options.setMaxWidth(800);
        options.setMaxHeight(900);

        Dialogs.showDialog(options, html);
    }

    /**
     * True while termsPanelHolder shows the term rows; false at first and after a parse error,
     * when it shows a label instead. While false, getTextFromGui returns the search field's own
     * text and populateTextFromGui does nothing.
     */
    private boolean containsTermsPanel = false;

    private static final String ANY_FIELD_SHORT = "Any";
    private static final String ANY_FIELD_LONG = "Any Field";

    /**
     * Set while populateGuiFromText rebuilds the rows, so the change listener on terms does not
     * write half-built text back to the search field.
     */
    private boolean populatingGui = false;
    /**
     * Set while this panel writes into the search field; populateGuiFromText returns at once while
     * it is set, so text coming back from the field is not parsed into rows again.
     */
    private boolean populatingText = false;

    /**
     * One SingleTermOptions row per search term; populateGuiFromText trims it to a single row
     * before refilling it.
     */
    private Options.MultipleOptions terms;

    private final SearchPanel associatedField;

    private JPanel termOptionsPanel;
    private JPanel termsPanelHolder;

    private GeneiousAction.SubMenu saveSubMenu;
    private GeneiousAction.SubMenu recentSubMenu;

    private GeneiousActionToolbar.CustomToolbarComponent hideFilteredAnnotationsCheckbox;

    /**
     * Appended to preferenceKey, so recent and saved filters for one key are kept under two
     * separate preference entries.
     */
    private static final String RECENT_SUFFIX = "Recent";
    private static final String SAVED_SUFFIX = "Saved";

    public static final String SAVE_CURRENT_FILTER = "Save Current Filter";
    public static final String DELETE_SAVED_FILTER = "Delete Saved Filter...";

    private final List<String> specialFieldsForShowingInHelp;
    private final SimpleListener dismissNowListener;
    private boolean isDedicatedAnnotationsTable;

    /**
     * Prefix of the preference keys read and written by the recent and saved menus.
     */
    final String preferenceKey;

    /**
     * Fields are assigned before populateGuiFromText and createToolbar run, because both read
     * them.
     */
    public FilterEditingPanel(final boolean isDedicatedAnnotationsTable, SearchPanel associatedField, GeneiousActionToolbar.CustomToolbarComponent hideFilteredAnnotationsCheckbox, List<String> searchableFields, List<String> specialFieldsForShowingInHelp, String preferenceKey, SimpleListener dismissNowListener) {
        super(new BorderLayout());
        this.isDedicatedAnnotationsTable = isDedicatedAnnotationsTable;

        this.associatedField = associatedField;
        this.hideFilteredAnnotationsCheckbox = hideFilteredAnnotationsCheckbox;
        this.specialFieldsForShowingInHelp = specialFieldsForShowingInHelp;
        this.preferenceKey = preferenceKey;
        this.dismissNowListener = dismissNowListener;

        String initialSearchText = associatedField.getSearchText();

        // "Any Field" is taken out, the rest sorted, and "Any Field" put back at index 0, so it
        // becomes the first entry and the default in each row's field combo box.
        List<String> modifiableFields = new ArrayList<String>(searchableFields);
        modifiableFields.remove(ANY_FIELD_LONG);
        Collections.sort(modifiableFields, StringComparators.stringComparator());
        modifiableFields.add(0, ANY_FIELD_LONG);

        Options termOptions = new Options(this.getClass());
        termOptions.setHorizontallyCompact(true);
        termOptions.setVerticallyCompact(true);
        // remove() above drops only the first "Any Field". The LinkedHashSet keeps the first copy
        // of each name, so for ["b", "Any Field", "a", "Any Field"] the result starts with "Any
        // Field" and holds it once.
        ArrayList<String> uniqueFields = new ArrayList<String>(new LinkedHashSet<String>(modifiableFields)); //strip out duplicates but preserve ordering
        terms = termOptions.addMultipleOptions("terms", new SingleTermOptions(uniqueFields), false);
        // Adding, removing or editing a row writes the rebuilt expression back to the search
        // field.
        terms.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                populateTextFromGui();
            }
        });
        termOptionsPanel = termOptions.getPanel();

        termsPanelHolder = new JPanel();
        termsPanelHolder.setOpaque(false);

        setBackground(SystemColor.control);
        setOpaque(true);

        // Decides whether the holder starts with the term rows or with an error label for text
        // that cannot be edited as rows.
        populateGuiFromText(initialSearchText);

        add(termsPanelHolder, BorderLayout.CENTER);

        GeneiousActionToolbar actionToolbar = createToolbar();
        actionToolbar.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));
        actionToolbar.setOpaque(false);
        add(actionToolbar, BorderLayout.NORTH);

        // Escape or Enter anywhere inside the panel calls dismissNowListener.
        addCloseOnEscapeOrEnterListener(dismissNowListener);
    }

    private GeneiousActionToolbar createToolbar() {
        // Both submenus start empty; populateSubMenus at the end of this method fills them from
        // the preferences.
        GeneiousActionToolbar actionToolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(getClass()), false, true);
        Icons icon = IconUtilities.getIcons("expanded.png");
        saveSubMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Saved Filters", "Show saved filters", icon), Collections.<GeneiousAction>emptyList());
        saveSubMenu.setInMainToolbar(true, 0.0);
        saveSubMenu.setPopupIcons(icon);
        recentSubMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Recent Filters", "Show recent filters", icon), Collections.<GeneiousAction>emptyList());
        recentSubMenu.setInMainToolbar(true, 0.1);
        recentSubMenu.setPopupIcons(icon);

        GeneiousAction helpAction = createHelpAction();

        actionToolbar.addAction(saveSubMenu);
        actionToolbar.addAction(recentSubMenu);
        if(hideFilteredAnnotationsCheckbox != null) {
            actionToolbar.addCustomComponent(hideFilteredAnnotationsCheckbox);
        }
        // The help button is added only when the panel is used for a dedicated annotations table.
        if(isDedicatedAnnotationsTable) {
            actionToolbar.addAction(helpAction, true, true);
        }
        actionToolbar.setPopupEnabled(false);
        populateSubMenus();
        return actionToolbar;
    }

    /**
     * Reads both preference lists again each time, so it is called again after a save to refresh
     * the menus. It needs createToolbar to have created the two submenus.
     */
    final void populateSubMenus() {
        recentSubMenu.setSubMenuActions(createRecentActions());
        saveSubMenu.setSubMenuActions(createSaveActions());
    }

    /**
     * Builds the "Saved Filters" submenu: one entry per saved filter, a divider only if any exist,
     * then "Save Current Filter" and "Delete Saved Filter...", which is disabled when nothing is
     * saved.
     */
    public List<GeneiousAction> createSaveActions() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        List<String> savedValues = getRecentOrSavedValues(preferenceKey + SAVED_SUFFIX);

        for(String recent : savedValues) {
            actions.add(createActionForFilter(recent));
        }
        if(!actions.isEmpty()) {
            actions.add(new GeneiousAction.Divider());
        }
        actions.add(new GeneiousAction(SAVE_CURRENT_FILTER) {
            public void actionPerformed(ActionEvent e) {
                // Saves whatever getTextFromGui gives: the rows' text, or the field's raw text
                // while the error label is shown. Empty text is not stored.
                addRecentOrSaved(preferenceKey + SAVED_SUFFIX, getTextFromGui());
                populateSubMenus();
            }
        });
        GeneiousAction deleteSavedFilter = new GeneiousAction(DELETE_SAVED_FILTER) {
            public void actionPerformed(ActionEvent e) {
                // Runs the deletion on a later event so this menu action returns first.
                SwingUtilities.invokeLater(new SavedFilterDeleter(this));
            }
        };
        deleteSavedFilter.setEnabled(!savedValues.isEmpty());
        actions.add(deleteSavedFilter);
        return actions;
    }

    /**
     * Builds the same saved-filter items into a popup menu without a panel instance. Choosing a
     * saved filter only sets the field's text, and filterText is captured when the menu is built,
     * so Save and Delete act on that text.
     */
    public static void createSaveActions(GPopupMenu popupMenu, String preferenceKey, String filterText, final SearchPanel associatedField) {
        List<String> savedValues = getRecentOrSavedValues(preferenceKey + SAVED_SUFFIX);

        for(final String recent : savedValues) {
            GeneiousAction action = new GeneiousAction(createPopupItemText(recent)) {
                public void actionPerformed(ActionEvent e) {
                    associatedField.setSearchText(recent);
                }
            };
            popupMenu.add(action);
        }
        if(!savedValues.isEmpty()) {
            popupMenu.addSeparator();
        }
        GeneiousAction saveAction = new GeneiousAction(SAVE_CURRENT_FILTER) {
            public void actionPerformed(ActionEvent e) {
                addRecentOrSaved(preferenceKey + SAVED_SUFFIX, filterText);
            }
        };
        // Saving is disabled when the current filter text is empty.
        saveAction.setEnabled(!filterText.isEmpty());
        popupMenu.add(saveAction);

        GeneiousAction deleteAction = new GeneiousAction(DELETE_SAVED_FILTER) {
            public void actionPerformed(ActionEvent e) {
                promptToDeleteSavedFilter(preferenceKey + SAVED_SUFFIX, filterText);
            }
        };
        deleteAction.setEnabled(!savedValues.isEmpty());
        popupMenu.add(deleteAction);
    }

    /**
     * preferenceKey here is the full key with its suffix already added. The combo box preselects
     * the saved filter equal to currentFilter, or else the first one; with no saved filters it
     * returns without showing a dialog.
     */
    static void promptToDeleteSavedFilter(String preferenceKey, String currentFilter) {
        List<Options.OptionValue> optionValues = new ArrayList<Options.OptionValue>();
        Options.OptionValue selected = null;
        for (String savedValue : getRecentOrSavedValues(preferenceKey)) {
            Options.OptionValue optionValue = new Options.OptionValue(savedValue, createPopupItemText(savedValue));
            optionValues.add(optionValue);
            if(selected == null || savedValue.equals(currentFilter)) {
                selected = optionValue;
            }
        }
        if(selected == null) {
            return;
        }

        Options options = new Options(FilterEditingPanel.class);
        Options.ComboBoxOption filtersSelector = options.addComboBoxOption("filterToDelete", "Delete Filter:", optionValues, selected);
        filtersSelector.setRestoreDefaultApplies(false);
        JPanel panel = options.getPanel();
        String okText = "Delete";
        // Dialogs.showDialog returns the text of the chosen button, so only the "Delete" button
        // removes anything.
        if(okText.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{okText, "Cancel"}, "Delete Filter"), panel))) {
            // The option's name is the raw saved text; its label is the HTML-encoded display text,
            // so removal goes by name.
            removeRecentOrSaved(preferenceKey, ((Options.OptionValue) filtersSelector.getValue()).getName());
        }
    }

    /**
     * Recent filters get no divider and no save or delete entries; new entries are added through
     * addRecent.
     */
    private List<GeneiousAction> createRecentActions() {
        List<String> recentValues = getRecentOrSavedValues(preferenceKey + RECENT_SUFFIX);
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        for(String recent : recentValues) {
            actions.add(createActionForFilter(recent));
        }

        return actions;
    }

    /**
     * Menu action that applies a stored filter to the search field and to the rows.
     */
    private GeneiousAction createActionForFilter(final String value) {
        return new GeneiousAction(createPopupItemText(value)) {
            public void actionPerformed(ActionEvent e) {
                // populatingText is cleared before populateGuiFromText is called, because that
                // method returns early while the flag is set; the rows are rebuilt explicitly
                // instead.
                populatingText = true;
                associatedField.setSearchText(value);
                populatingText = false;
                populateGuiFromText(value);
            }
        };
    }

    /**
     * Wraps the text in html tags so Swing renders it as HTML. For example "min<100" becomes
     * "<html>min&lt;100</html>", so comparison signs show as typed and are not taken as tags.
     */
    public static String createPopupItemText(String value) {
        return "<html>" + htmlEncode(value) + "</html>";
    }

    /**
     * Escapes only the angle brackets.
     */
    private static String htmlEncode(String value) {
        return value.replace("<", "&lt;").replace(">", "&gt;");
    }

    private GeneiousAction createHelpAction() {
        return new GeneiousAction(new GeneiousActionOptions("Help", "Help", StandardIcons.help.getIcons())) {
            public void actionPerformed(ActionEvent e) {
                showHelp();
            }
        };
    }

    /**
     * Dismisses the panel first through the listener, then shows the modal help dialog on a later
     * event, after that dismissal has been handled.
     */
    private void showHelp() {
        dismissNowListener.objectChanged();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showHelpNow(specialFieldsForShowingInHelp);
            }
        });
    }

    /**
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes both keys work while any child, such as a row's
     * value box, has focus.
     */
    private void addCloseOnEscapeOrEnterListener(final SimpleListener dismissNowListener) {
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CloseIt");
        getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "CloseIt");

        getActionMap().put("CloseIt", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dismissNowListener.objectChanged();
            }
        });
    }

    /**
     * The stored value is an XML element whose children each hold one filter as text, in list
     * order. A missing key gives a new empty list; on a parse error the stack trace is printed and
     * an empty list is returned.
     */
    private static List<String> getRecentOrSavedValues(String key) {
        Preferences preferences = Preferences.userNodeForPackage(FilterEditingPanel.class);
        String value = preferences.get(key, "");
        List<String> recent = new ArrayList<String>();
        if(value != null && value.length() > 0) {
            try {
                Element element = com.nordedex.geneious.publicapi.utilities.StringUtilities.parseElement(value);
                for(Object childObj : element.getChildren()) {
                    Element child = (Element)childObj;
                    recent.add(child.getText());
                }
            } catch (JDOMException e) {
                e.printStackTrace();
                return Collections.emptyList();
            }
        }
        return recent;
    }

    /**
     * Replaces the whole stored value. The root and each child are named "recent" for saved lists
     * too; the reader uses only the children's text.
     */
    private static void saveRecentOrSavedValues(String key, List<String> values) {
        Element element = new Element("recent");
        for(String recentValue : values) {
            Element recentElement = new Element("recent");
            recentElement.setText(recentValue);
            element.addContent(recentElement);
        }
        Preferences preferences = Preferences.userNodeForPackage(FilterEditingPanel.class);
        preferences.put(key, com.nordedex.geneious.publicapi.utilities.StringUtilities.formatElement(element));
    }

    /**
     * Empty values are ignored. A value already in the list moves to the front rather than being
     * listed twice, and only the first 15 entries are kept. For example, adding a new value to a
     * full list of 15 puts it at index 0 and drops the former last entry.
     */
    public static void addRecentOrSaved(String key, String value) {
        if(value.isEmpty()) {
            return;
        }
        List<String> recentValues = getRecentOrSavedValues(key);
        recentValues.remove(value);
        recentValues.add(0, value);
        if(recentValues.size() > 15) {
            recentValues = recentValues.subList(0, 15);
        }
        saveRecentOrSavedValues(key, recentValues);
    }

    /**
     * Removes the first matching entry and writes the list back; if no entry matches, the
     * unchanged list is written again.
     */
    public static void removeRecentOrSaved(String key, String value) {
        if(value.isEmpty()) {
            return;
        }
        List<String> recentValues = getRecentOrSavedValues(key);
        recentValues.remove(value);
        saveRecentOrSavedValues(key, recentValues);
    }

    /**
     * Records the given search text as a recent filter under the given preference key prefix.
     */
    public static void addRecent(String preferenceKeyPrefix, String searchText) {
        // Uses the same key that createRecentActions reads when the prefix equals this panel's
        // preferenceKey.
        addRecentOrSaved(preferenceKeyPrefix + RECENT_SUFFIX, searchText);
    }

    /**
     * True while either sync direction is in progress, so callers can tell changes made by this
     * panel from user edits.
     */
    public boolean isPopulating() {
        return populatingGui || populatingText;
    }

    /**
     * Writes the rows' text to the search field, unless the rows are being rebuilt or are not
     * shown.
     */
    private void populateTextFromGui() {
        if(populatingGui) {
            return;
        }
        if(!containsTermsPanel) {
            return;
        }

        terms.getValues();

        String text = getTextFromGui();
        populatingText = true;
        associatedField.setSearchText(text);
        populatingText = false;
    }

    /**
     * Joins the terms with single spaces. A term with field "Any Field" (or "Any") and condition
     * Contains is written as its value alone; any other term is written as field, then the
     * condition's short text, then the value, with "Any" used for the any-field case. A field or
     * value that holds a space is wrapped in double quotes, so a row (note, Contains, "transcript
     * variant A2") gives note, then the short text of Contains, then "transcript variant A2" in
     * quotes.
     */
    final String getTextFromGui() {
        if(!containsTermsPanel) {
            return associatedField.getSearchText();
        }

        List<Options> allTermOptions = terms.getValues();

        StringBuilder text = new StringBuilder();
        for(Options option : allTermOptions) {
            SingleTermOptions termOptions = (SingleTermOptions) option;
            String field = termOptions.getFieldName();
            // The constraint combo stores Constraint.toString() as each option's name, and that
            // name is read back here through valueOf.
            Filterer.Constraint constraint = Filterer.Constraint.valueOf(termOptions.getConstraintName());
            String value = termOptions.getValueText();

            if(text.length() > 0) {
                text.append(" ");
            }
            if(!(isAny(field) && constraint == Filterer.Constraint.Contains)) {
                if(isAny(field)) {
                    field = "Any";
                }
                appendTextPossiblyContainingSpace(text, field);
                text.append(constraint.getShortText());
            }
            appendTextPossiblyContainingSpace(text, value);
        }

        return text.toString();
    }

    private static void appendTextPossiblyContainingSpace(StringBuilder text, String textToAdd) {
        if(textToAdd.contains(" ")) {
            text.append("\"").append(textToAdd).append("\"");
        } else {
            text.append(textToAdd);
        }
    }

    /**
     * Takes both the short form written into text and the long form used in the field combo box.
     */
    private boolean isAny(String field) {
        return field.equals("Any") || field.equals(ANY_FIELD_LONG);
    }

    /**
     * Rebuilds the rows from filter text. Grouped terms, a null term list, or a field name missing
     * from the field combo box raise ParseException, which puts a message label in place of the
     * rows and clears containsTermsPanel. The finally block clears populatingGui even when an
     * exception is thrown.
     */
    public void populateGuiFromText(String text) {
        if(populatingText) {
            return;
        }
        try {
            populatingGui = true;
            // The first row is kept and reused; the rest are removed from the end. This happens
            // before parsing, so a failed parse also leaves a single row behind.
            while(terms.getValues().size() > 1) {
                terms.removeValue(terms.getValues().get(terms.getValues().size() - 1));
            }
            List<Filterer.SearchTerm> searchTerms = Filterer.parse(text).getTerms();
            String errorMessage = "Nice editing of this expression isn't supported.";
            if(searchTerms == null) {
                throw new Filterer.ParseException(errorMessage);
            }
            for(Filterer.SearchTerm searchTerm : searchTerms) {
                // Text with a grouping such as "(min>100 AND max<=500) OR gene:WNT" cannot be
                // shown as flat rows.
                if(searchTerm.getStartsGroup()) {
                    throw new Filterer.ParseException(errorMessage);
                }
            }
            // The rows panel is swapped in only when a label is shown now, so a valid parse after
            // an error brings the rows back.
            if(!containsTermsPanel) {
                termsPanelHolder.removeAll();
                termsPanelHolder.add(termOptionsPanel, BorderLayout.CENTER);
                containsTermsPanel = true;
                termsPanelHolder.revalidate();
                termsPanelHolder.repaint();
            }
            for(int i = 0; i < searchTerms.size(); i++) {
                if(i > 0) {
                    // Row 0 is the one kept above; each later term gets a newly added row.
                    terms.addValue(true);
                }
                Filterer.SearchTerm searchTerm = searchTerms.get(i);
                SingleTermOptions options = (SingleTermOptions) terms.getValues().get(i);
                String field = searchTerm.getField();
                // A term with no field searches any field.
                if(field.isEmpty()) {
                    field = ANY_FIELD_LONG;
                }
                // Field names match without regard to case; a name not in the combo box cannot be
                // shown and becomes an error message.
                if(!options.selectFieldByName(field)) {
                    throw new Filterer.ParseException("Field '" + field + "' isn't present in these annotations.");
                }
                options.setTermValue(searchTerm.getValue());
                options.setConstraint(searchTerm.getConstraint());
            }
        } catch (Filterer.ParseException e) {
            termsPanelHolder.removeAll();
            containsTermsPanel = false;
            termsPanelHolder.add(new GLabel(e.getMessage()), BorderLayout.NORTH);
            termsPanelHolder.revalidate();
            termsPanelHolder.repaint();
        } finally {
            populatingGui = false;
        }
    }

    /**
     * Option value for one entry of the condition combo box; the second constructor rebuilds one
     * from an XML element.
     */
    private static class ConstraintOptionValue extends Options.OptionValue {
        private ConstraintOptionValue(String name, String label, String description) {
            super(name, label, description);
        }

        public ConstraintOptionValue(Element e) throws XMLSerializationException {
            super(e);
        }
    }

    /**
     * One static list shared by every row's condition combo box and by the help page; its first
     * entry, Contains, is each row's default.
     */
    private static List<ConstraintOptionValue> constraintOptionValues = new ArrayList<ConstraintOptionValue>();
    static {
        createConstraints();
    }

    private static void createConstraints() {
        constraintOptionValues.add(new ConstraintOptionValue(Filterer.Constraint.Contains.toString(), "Contains", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Filterer.Constraint.NotContains.toString(), "Not Contains", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Filterer.Constraint.Equal.toString(), "Equals", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Filterer.Constraint.NotEqual.toString(), "Not Equals", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Filterer.Constraint.Less.toString(), "Less than", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Filterer.Constraint.LessOrEqual.toString(), "Less or equal", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Filterer.Constraint.Greater.toString(), "Greater than", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Filterer.Constraint.GreaterOrEqual.toString(), "Greater or equal", ""));
    }

    /**
     * One term row: a field combo box, a condition combo box and a value text box laid out side by
     * side.
     */
    public static class SingleTermOptions extends Options {

        /**
         * Rebuilds a row from XML and attaches the same focus listeners as a new row.
         */
        public SingleTermOptions(Element e) throws XMLSerializationException {
            super(e);
            focusValueOnChange();
        }

        private SingleTermOptions(List<String> availableFields) {
            beginAlignHorizontally("", false);
            List<OptionValue> fieldOptionValues = new ArrayList<OptionValue>();
            for(String field : availableFields) {
                fieldOptionValues.add(new OptionValue(field, field));
            }
            // Takes the first field as default; availableFields is never empty here, because the
            // panel constructor always puts "Any Field" at index 0.
            addComboBoxOption("field", "", fieldOptionValues, fieldOptionValues.get(0));
            addComboBoxOption("constraint", "", constraintOptionValues, constraintOptionValues.get(0));
            addStringOption("value", "", "");
            endAlignHorizontally();
            this.setHorizontallyCompact(true);
            this.setVerticallyCompact(true);
            focusValueOnChange();
        }

        /**
         * After a field or condition is picked, focus moves to the value box so the user can type
         * the value straight away.
         */
        private void focusValueOnChange() {
            ((JComboBox)getOption("field").getComponent()).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    getOption("value").getComponent().requestFocusInWindow();
                }
            });
            ((JComboBox)getOption("constraint").getComponent()).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    getOption("value").getComponent().requestFocusInWindow();
                }
            });
        }

        public String getFieldName() {
            return getValueAsString("field");
        }

        public String getConstraintName() {
            return getValueAsString("constraint");
        }

        public String getValueText() {
            return getValueAsString("value");
        }

        /**
         * Picks the first field whose name matches without regard to case and returns false if
         * none does, leaving the selection unchanged.
         */
        public boolean selectFieldByName(String field) {
            Options.ComboBoxOption fieldOption = (ComboBoxOption) getOption("field");
            for(Options.OptionValue fieldValue : (List<Options.OptionValue>) fieldOption.getPossibleOptionValues()) {
                if(fieldValue.getName().equalsIgnoreCase(field)) {
                    fieldOption.setValue(fieldValue);
                    return true;
                }
            }
            return false;
        }

        public void setTermValue(String value) {
            setValue("value", value);
        }

        public void setConstraint(Filterer.Constraint constraint) {
            // Uses toString(), matching the names given to constraintOptionValues.
            setValue("constraint", constraint.toString());
        }
    }

    /**
     * Focuses the first text component in the panel, which while rows are shown is normally the
     * first row's value box; does nothing if there is none.
     */
    public void focus() {
        JTextComponent firstTextComponent = Dialogs.getFirstTextComponent(this);
        if(firstTextComponent != null) {
            firstTextComponent.requestFocus();
            firstTextComponent.requestFocusInWindow();
        }


    }
}
