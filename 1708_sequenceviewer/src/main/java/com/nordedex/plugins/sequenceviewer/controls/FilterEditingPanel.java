/*
 * Edits a filter expression as rows of field, condition and value, and keeps those rows and the
 * associated search field's text in step in both directions. populateGuiFromText parses text with
 * Filterer into rows, and getTextFromGui writes rows back out as text. The populatingGui and
 * populatingText flags stop each direction from setting off the other. Recent and saved filters
 * are stored as small XML lists in user Preferences under preferenceKey plus a "Recent" or "Saved"
 * suffix, newest first and capped at 15 by addRecentOrSaved, and are offered through toolbar
 * submenus or a popup menu.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions;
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
import com.nordedex.plugins.sequenceviewer.Filterer.Constraint;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationValueFormatter;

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

import unnamed.NaturalComparator;

/**
 * termsPanelHolder shows either the row editor or a message label, depending on whether the
 * current text could be turned into rows.
 */
public class FilterEditingPanel extends JPanel {
    public static final String SAVE_CURRENT_FILTER = "Save Current Filter";
    public static final String DELETE_SAVED_FILTER = "Delete Saved Filter...";
    private boolean showHelpButton;
    /**
     * The search box whose text is read at construction, written whenever rows change, and set
     * directly by recent or saved filter actions.
     */
    private final SearchPanel associatedField;
    private final List<String> specialFieldsForShowingInHelp;
    /**
     * Prefix only: RECENT_SUFFIX or SAVED_SUFFIX is appended to form the real Preferences key.
     */
    final String preferenceKey;
    /**
     * Notified to close the panel on Escape or Enter, and before the help dialog is shown.
     */
    private final SimpleListener dismissNowListener;

    /**
     * Builds one HTML string and shows it in an OK-only dialog limited to 800 by 900. The
     * conditions list comes from constraintOptionValues, so a condition added there also appears
     * here, and fields is joined with ", ".
     */
    static void showHelpNow(List<String> fields) {
        String html = "<html>";
        html += "<h4>Filtering Introduction</h4><ul>";
        html += "The filter box allows you to type any text and Geneious will show all annotations that contain that text as part of their name, property names, property values, interval positions, or interval direction.<br><br>" +
                "However, sometimes this isn't powerful enough. For example you may wish to restrict your search to only annotations whose gene name contains the text. " +
                "Or restrict the search to annotations which have a value below a certain threshold. These options are explained here.<br><br>";
        html += "You can use the filter popup window to restrict the search to a combination of annotation field/value pairs. All conditions must be met for an annotation to be shown. " +
                "However, more advanced search options are also possible, but only if you don't use the popup window.";
        html += "<h4>Text Examples</h4><ul>";
        html += "<li><b>Direction:Reverse</b> or <b>dir:rev</b> " +
                "- Shows only annotations whose direction is reverse. You can shorten and field or value down as much as you want although " +
                "if you shorten it too much it could match other terms. " +
                "For example <i>dir:rev</i> would also match an annotation with a field called 're<b>dir</b>ect' with a value 'fo<b>rev</b>er'" + "</li>";
        html += "<li><b>min&gt;100 AND max&lt;=500</b> or equivalently <b>min&gt;100 max&lt;=500</b> " +
                "- Shows only annotations whose minimum position is greater than 100 and whose maximum position is less than or equal to 500. " +
                "Note that the use of the word AND is optional. If AND or OR is not specified between terms it is assumed to be AND.</li>";
        html += "<li><b>(min&gt;100 AND max&lt;=500) OR gene:WNT</b> " +
                "- Shows only annotations whose minimum position is greater than 100 and whose maximum position is less than or equal to 500 " +
                "or shows any annotation whose gene name contains WNT" + "</li>";
        html += "<li><b>\"MMTV integration site\"</b> " +
                "- Shows only annotations who contain the text enclosed in quotes. " +
                "If the quotes are omitted the search would instead be for any annotation which contains all 3 terms, but the terms would not necessarily " +
                "need to be adjacent.</li>";
        html += "<li><b>note!:derived</b> or equivalently <b>NOT note:derived</b> " +
                "- Shows only annotations which don't contain the text 'derived' as part of their 'note' field</li>";
        html += "<li><b>p-value&lt;4e-8</b> " +
                "- Shows only annotations with a p-value field less than " + AnnotationValueFormatter.format("4e-8") + "." + "</li>";
        html += "</ul>";
        html += "<h4>Further Notes</h4><ul>";
        html += "<li>Each search term consists of a field name, a condition, and a value. The field name and condition are optional and may be omitted, " +
                "in which case it is assumed the field name is 'Any Field' and the condition is contains.</li>";
        html += "<li>Terms can be separated by AND (equivalent to &), OR (equivalent to |), or nothing, in which case it is assumed to be AND.</li>";
        html += "<li>Conditions available: <ul type=disc>";
        for (ConstraintOptionValue constraintOptionValue : constraintOptionValues) {
            // Each option name was created from a Constraint's toString in createConstraints, and
            // valueOf must accept that name or it throws.
            Constraint constraint = Constraint.valueOf(constraintOptionValue.toString());
            // Short texts can contain < or >, which would otherwise be read as HTML tags inside
            // the dialog.
            html += "<li>" + htmlEncode(constraint.getShortText()) + " (" + constraintOptionValue.getLabel() + ")</li>";
        }
        html += "</ul></li>";
        html += "<li>In addition to all the field names available on your annotations, the following field names are also available: " + StringUtilities.join(", ", fields) + ".</li>";
        html += "<li>All filters (and keywords such as AND) are case insensitive. i.e. it makes no difference whether you type upper or lower case.</li>";
        html += "<li>Quotes (\") must be used around terms that contains spaces or constraints (: ! = &lt; &gt;). For example <b>note:\"transcript variant A2\"</b>.</li>";
        html += "<li>You can right click on the icon that shows the filter panel for quick access to your saved filters.</li>";
        html += "<li>You can press [Enter] or [Shift-Enter] in the text editing filter to jump to the next/previous match. " +
                "[Esc] clears the filter.</li>";
        html += "</ul>";
        html += "</html>";
        DialogOptions dialogOptions = new DialogOptions(Dialogs.OK_ONLY, "Filtering");
        dialogOptions.setMaxWidth(800);
        dialogOptions.setMaxHeight(900);
        Dialogs.showDialog(dialogOptions, html);
    }

    /**
     * True only while termsPanelHolder shows the row editor; while false, getTextFromGui falls
     * back to the search field text and populateTextFromGui does nothing.
     */
    private boolean containsTermsPanel = false;
    /**
     * Each value is a SingleTermOptions row; populateGuiFromText relies on at least one row
     * existing at index 0.
     */
    private Options.MultipleOptions terms;

    private static final String ANY_FIELD_SHORT = "Any";
    private static final String ANY_FIELD_LONG = "Any Field";
    /**
     * Set while rows are filled from text so the terms change listener does not write half-built
     * text back.
     */
    private boolean populatingGui = false;
    /**
     * Set while this panel writes the search field, so that if the write leads back into
     * populateGuiFromText it returns early.
     */
    private boolean populatingText = false;
    /**
     * Built once and re-added to termsPanelHolder each time parsing succeeds after showing a
     * message.
     */
    private JPanel termOptionsPanel;
    private JPanel termsPanelHolder;

    private static final String RECENT_SUFFIX = "Recent";
    private static final String SAVED_SUFFIX = "Saved";

    /**
     * Order matters: terms and termOptionsPanel must exist before populateGuiFromText runs, and
     * the toolbar and key bindings are added after the holder's content is chosen.
     */
    public FilterEditingPanel(boolean showHelpButton,
                              SearchPanel associatedField,
                              List<String> knownFieldNames,
                              List<String> specialFieldsForShowingInHelp,
                              String preferenceKey, SimpleListener dismissNowListener) {
        super(new BorderLayout());
        this.showHelpButton = showHelpButton;
        this.associatedField = associatedField;
        this.specialFieldsForShowingInHelp = specialFieldsForShowingInHelp;
        this.preferenceKey = preferenceKey;
        this.dismissNowListener = dismissNowListener;
        final String currentFilterText = associatedField.getSearchText();

        List<String> knownFieldNamesWithAnyAtBeginning = new ArrayList<String>(knownFieldNames);
        // Any Field is taken out before sorting and reinserted at index 0, so it is first and is
        // the combo default. For example, ["note","Any Field","gene","note"] becomes
        // ["note","gene","note"], then ["gene","note","note"], then ["Any
        // Field","gene","note","note"].
        knownFieldNamesWithAnyAtBeginning.remove(ANY_FIELD_LONG);
        Collections.sort(knownFieldNamesWithAnyAtBeginning, NaturalComparator.getLocaleComparator());

        knownFieldNamesWithAnyAtBeginning.add(0, ANY_FIELD_LONG);
        Options options = new Options(getClass());
        options.setHorizontallyCompact(true);
        options.setVerticallyCompact(true);

        // LinkedHashSet drops repeats but keeps the order, so the example above ends as ["Any
        // Field","gene","note"].
        List<String> uniqueNames = new ArrayList<String>(new LinkedHashSet<String>(knownFieldNamesWithAnyAtBeginning));
        // The SingleTermOptions built here is the template for each row; its field combo defaults
        // to the first name, Any Field.
        terms = options.addMultipleOptions("terms", new SingleTermOptions(uniqueNames), false);
        // Any row edit re-renders the whole expression into the search field.
        terms.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                populateTextFromGui();
            }
        });
        termOptionsPanel = options.getPanel();
        termsPanelHolder = new JPanel();
        termsPanelHolder.setOpaque(false);
        setBackground(SystemColor.control);
        setOpaque(true);

        // Decides whether the holder shows rows or a "not supported" message for the text already
        // in the search field.
        populateGuiFromText(currentFilterText);

        add(termsPanelHolder, BorderLayout.CENTER);

        final GeneiousActionToolbar toolbar = createToolbar();
        toolbar.setBorder(new MatteBorder(0, 0, 1, 0, Color.gray));
        toolbar.setOpaque(false);
        add(toolbar, BorderLayout.NORTH);

        // Escape and Enter both close the panel rather than acting on the focused row.
        addCloseOnEscapeOrEnterListener(dismissNowListener);
    }

    private GeneiousActionToolbar createToolbar() {
        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.userNodeForPackage(getClass()), false, true);
        final Icons icons = IconUtilities.getIcons("expanded.png");

        saveSubMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Saved Filters", "Show saved filters", icons), Collections.<GeneiousAction>emptyList());
        // The positions 0 and 0.1 keep Saved Filters ahead of Recent Filters on the toolbar.
        saveSubMenu.setInMainToolbar(true, 0);
        saveSubMenu.setPopupIcons(icons);

        recentSubMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Recent Filters", "Show recent filters", icons), Collections.<GeneiousAction>emptyList());
        recentSubMenu.setInMainToolbar(true, 0.1);
        recentSubMenu.setPopupIcons(icons);

        GeneiousAction helpAction = createHelpAction();

        toolbar.addAction(saveSubMenu);
        toolbar.addAction(recentSubMenu);
        if (showHelpButton) {
            toolbar.addAction(helpAction, true, true);
        }

        toolbar.setPopupEnabled(false);

        // Submenu contents are read from Preferences now and again whenever populateSubMenus is
        // called.
        populateSubMenus();

        return toolbar;
    }

    /**
     * Rebuilds both submenus from Preferences on each call, so a newly saved filter shows up
     * without recreating the toolbar.
     */
    final void populateSubMenus() {
        recentSubMenu.setSubMenuActions(createRecentActions());
        saveSubMenu.setSubMenuActions(createSaveActions());
    }

    private GeneiousAction.SubMenu saveSubMenu;
    private GeneiousAction.SubMenu recentSubMenu;

    /**
     * Returns one entry per saved filter, a divider only if any exist, then Save and Delete
     * entries. Save stores getTextFromGui, which is the raw search text when no rows are shown.
     * Delete is disabled when nothing is saved.
     */
    public List<GeneiousAction> createSaveActions(){
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        List<String> recentOrSavedValues = getRecentOrSavedValues(preferenceKey + SAVED_SUFFIX);
        for(final String savedValue : recentOrSavedValues){
            actions.add(createActionForFilter(savedValue));
        }

        if(!actions.isEmpty()) {
            actions.add(new GeneiousAction.Divider());
        }
        
        actions.add(new GeneiousAction(SAVE_CURRENT_FILTER) {
            public void actionPerformed(ActionEvent e) {
                addRecentOrSaved(preferenceKey + SAVED_SUFFIX, getTextFromGui());
                // Refreshes the menus so the new filter appears at the top of Saved Filters.
                populateSubMenus();
            }
        });
        GeneiousAction deleteSavedFilter = new GeneiousAction (DELETE_SAVED_FILTER){
            @Override
            public void actionPerformed(ActionEvent e) {
                // With an empty filterText the first saved entry stays preselected, because
                // addRecentOrSaved never stores an empty value that could match.
                promptToDeleteSavedFilter(preferenceKey + SAVED_SUFFIX, "");
            }
        };
        deleteSavedFilter.setEnabled(!recentOrSavedValues.isEmpty());
        actions.add(deleteSavedFilter);

        return actions;
    }

    /**
     * Popup-menu version that needs no panel: picking an entry sets the search text directly, and
     * Save uses the filterText captured when the menu was built, disabled if that text is empty.
     */
    public static void createSaveActions(GPopupMenu menu, String preferenceKey, final String filterText, final SearchPanel associatedField){
        List<String> recentOrSavedValues = getRecentOrSavedValues(preferenceKey + SAVED_SUFFIX);
        for(final String savedValue : recentOrSavedValues){
            menu.add(new GeneiousAction(createPopupItemText(savedValue)) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    associatedField.setSearchText(savedValue);
                }
            });
        }

        if(!recentOrSavedValues.isEmpty()) {
            menu.addSeparator();
        }

        GeneiousAction saveFilter = new GeneiousAction(SAVE_CURRENT_FILTER){
            @Override
            public void actionPerformed(ActionEvent e) {
                FilterEditingPanel.addRecentOrSaved(preferenceKey + SAVED_SUFFIX, filterText);
            }
        };
        saveFilter.setEnabled(!filterText.isEmpty());
        menu.add(saveFilter);

        GeneiousAction deleteSavedFilter = new GeneiousAction (DELETE_SAVED_FILTER){
            @Override
            public void actionPerformed(ActionEvent e) {
                promptToDeleteSavedFilter(preferenceKey + SAVED_SUFFIX, filterText);
            }
        };
        deleteSavedFilter.setEnabled(!recentOrSavedValues.isEmpty());
        menu.add(deleteSavedFilter);
    }

    /**
     * preferenceKey must already carry its suffix. The first saved value is preselected unless a
     * later one equals filterText. With no saved values it returns without a dialog, and it
     * deletes only when the dialog returns "Delete".
     */
    static void promptToDeleteSavedFilter(String preferenceKey, String filterText) {
        List<Options.OptionValue> savedFilterValues = new ArrayList<Options.OptionValue>();
        Options.OptionValue defaultValue = null;
        for(final String savedValue : getRecentOrSavedValues(preferenceKey)){
            Options.OptionValue value = new Options.OptionValue(savedValue, createPopupItemText(savedValue));
            savedFilterValues.add(value);
            if(defaultValue == null) {
                defaultValue = value;
            }
            else if (savedValue.equals(filterText)) {
                defaultValue = value;
            }
        }
        if (defaultValue == null) {
            return;
        }
        Options options = new Options(FilterEditingPanel.class);
        Options.ComboBoxOption<Options.OptionValue> savedFilterOptions = options.addComboBoxOption("filterToDelete", "Delete Filter:", savedFilterValues, defaultValue);
        savedFilterOptions.setRestoreDefaultApplies(false);
        JPanel panel = options.getPanel();

        final String DELETE_ACTION = "Delete";
        if (DELETE_ACTION.equals(Dialogs.showDialog(new DialogOptions(new String[] {DELETE_ACTION, "Cancel" }, "Delete Filter"), panel))) {
            // getName gives the raw filter text, because each option's name is the stored value
            // and only its label is HTML.
            removeRecentOrSaved(preferenceKey, savedFilterOptions.getValue().getName());
        }
    }

    /**
     * Recent filters get only selection entries; they are added through addRecent, not from this
     * menu.
     */
    private List<GeneiousAction> createRecentActions(){
        List<String> recentOrSavedValues = getRecentOrSavedValues(preferenceKey + RECENT_SUFFIX);

        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        for(String savedValue : recentOrSavedValues){
            actions.add(createActionForFilter(savedValue));
        }
        return actions;
    }

    /**
     * Selecting a filter writes it to the search field with populatingText set, so any re-entry
     * into populateGuiFromText is skipped, then rebuilds the rows explicitly from the same value.
     */
    private GeneiousAction createActionForFilter(final String value) {
        return new GeneiousAction(createPopupItemText(value)) {
            public void actionPerformed(ActionEvent e) {
                populatingText = true;
                associatedField.setSearchText(value);
                populatingText = false;
                populateGuiFromText(value);
            }
        };
    }

    /**
     * Wrapping in html makes menus render the label as HTML, so comparison signs are encoded:
     * "min<100" becomes "<html>min&lt;100</html>".
     */
    public static String createPopupItemText(String value) {
        return "<html>" + htmlEncode(value) + "</html>";
    }

    /**
     * Only angle brackets are replaced; other characters, including &, pass through unchanged.
     */
    private static String htmlEncode(String text) {
        return text.replace("<", "&lt;").replace(">", "&gt;");
    }

    private GeneiousAction createHelpAction() {
        return new GeneiousAction(new GeneiousActionOptions("Help", "Help", StandardIcons.help.getIcons())){
            public void actionPerformed(ActionEvent e) {
                showHelp();
            }
        };
    }

    /**
     * The panel is dismissed first, and the dialog is deferred with invokeLater so it opens after
     * the current event finishes.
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
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes both keys work while focus is in any child, such as
     * a row's value box.
     */
    private void addCloseOnEscapeOrEnterListener(final SimpleListener dismissNowListener) {
        this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CloseIt");
        this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "CloseIt");
        this.getActionMap().put("CloseIt", new AbstractAction(){
            public void actionPerformed(ActionEvent e) {
                dismissNowListener.objectChanged();
            }
        });
    }

    /**
     * A missing key yields "" and thus an empty list. An XML parse error is printed and an empty
     * list is returned, so a damaged entry shows no filters.
     */
    private static List<String> getRecentOrSavedValues(String preferenceKey) {
        String xml = Preferences.userNodeForPackage(FilterEditingPanel.class).get(preferenceKey, "");
        List<String> recent = new ArrayList<String>();
        if(xml != null && xml.length() > 0) {
            try{
                Element element = StringUtilities.parseElement(xml);
                List<Element> children = element.getChildren();
                // Each child's text is one entry in document order, which is newest first as
                // written by addRecentOrSaved.
                for(Element child : children){
                    recent.add(child.getText());
                }
            }
            catch(JDOMException e){
                e.printStackTrace();
                return Collections.emptyList();
            }
        }
        return recent;
    }

    /**
     * The root and each child are named "recent" for both recent and saved lists, and the whole
     * stored value is replaced on every save.
     */
    private static void saveRecentOrSavedValues(String preferenceKey, List<String> values){
        Element element = new Element("recent");
        for(String value : values){
            element.addContent(new Element("recent").setText(value));
        }
        Preferences.userNodeForPackage(FilterEditingPanel.class).put(preferenceKey, StringUtilities.formatElement(element));
    }

    /**
     * Empty values are ignored, and an existing copy is moved to the front rather than duplicated.
     * For example, with 15 stored entries a..o, adding "c" keeps 15 with c first; adding a new "p"
     * makes 16, then the sublist drops "o", the oldest.
     */
    public static void addRecentOrSaved(String preferenceKey, String value){
        if(value.isEmpty()) {
            return;
        }

        List<String> recentOrSavedValues = getRecentOrSavedValues(preferenceKey);

        recentOrSavedValues.remove(value);
        recentOrSavedValues.add(0, value);

        if(recentOrSavedValues.size() > 15){
            // The sublist is only iterated by saveRecentOrSavedValues, so its being a view of the
            // longer list does no harm.
            recentOrSavedValues = recentOrSavedValues.subList(0, 15);
        }
        saveRecentOrSavedValues(preferenceKey, recentOrSavedValues);
    }

    /**
     * List.remove deletes the first equal entry; add keeps at most one copy.
     */
    public static void removeRecentOrSaved(String preferenceKey, String value){
        if(value.isEmpty()) {
            return;
        }

        List<String> recentOrSavedValues = getRecentOrSavedValues(preferenceKey);

        recentOrSavedValues.remove(value);
        saveRecentOrSavedValues(preferenceKey, recentOrSavedValues);
    }


    /**
     * Callers pass the prefix only; the Recent suffix is added here.
     */
    public static void addRecent(String prefixKey, String value){
        addRecentOrSaved(prefixKey + RECENT_SUFFIX, value);
    }

    /**
     * Lets outside code tell changes caused by syncing apart from user edits.
     */
    public boolean isPopulating() {
        return populatingGui || populatingText;
    }


    private void populateTextFromGui() {
        // During populateGuiFromText each filled row fires the terms listener; returning here
        // stops partial text being written back.
        if (populatingGui) {
            return;
        }
        if (!containsTermsPanel) {
            return;
        }
        // Called for its effect on the options' state; the returned list is not needed here.
        terms.getValues();

        // populatingText is set around the write so the resulting parse-back is skipped and the
        // rows stay as the user left them.
        String textFromGui = getTextFromGui();
        populatingText = true;
        associatedField.setSearchText(textFromGui);
        populatingText = false;
    }

    /**
     * Rows are joined with single spaces, which the filter syntax treats as AND. A row with Any
     * Field and Contains writes only its value, so "MMTV integration site" becomes "\"MMTV
     * integration site\""; any other row writes field, the condition's short text, then the value.
     */
    final String getTextFromGui() {
        if (!containsTermsPanel) {
            return associatedField.getSearchText();
        }
        StringBuilder text = new StringBuilder();
        List<Options> options = terms.getValues();
        for (Options option : options) {
            SingleTermOptions termOptions = (SingleTermOptions) option;
            String field = termOptions.getField();
            // The combo stores Constraint.toString as the option name, which valueOf turns back
            // into the enum.
            Constraint constraint = Constraint.valueOf(termOptions.getConstraint());
            String termValue = termOptions.getValue();

            if (text.length() > 0) {
                text.append(" ");
            }

            // This matches the parse default: with no field and no condition, Any Field and
            // contains are assumed, so the bare value alone is enough.
            if (isAny(field) && constraint == Constraint.Contains) {
            } else {
                if (isAny(field)) {
                    // The long label is written as "Any" so the text stays short; isAny accepts
                    // both forms.
                    field = "Any";
                }
                appendTextPossiblyContainingSpace(text, field);
                text.append(constraint.getShortText());
            }
            appendTextPossiblyContainingSpace(text, termValue);
        }
        return text.toString();
    }

    /**
     * Quotes are added only when the value contains a space.
     */
    private static void appendTextPossiblyContainingSpace(StringBuilder text, String value) {
        if (value.contains(" ")) {
            text.append("\"").append(value).append("\"");
        } else {
            text.append(value);
        }
    }

    private boolean isAny(String field) {
        return field.equals(ANY_FIELD_SHORT) || field.equals(ANY_FIELD_LONG);
    }

    /**
     * Reuses one row, fills a row per parsed term, and on any parse problem replaces the rows with
     * a message label.
     */
    public void populateGuiFromText(String text) {
        // The text came from the rows themselves, so reparsing it would only rebuild what is
        // already shown.
        if (populatingText) {
            return;
        }
        try {
            populatingGui = true;
            // Continues, passing the last row to terms.a, while terms reports more than one value;
            // the loop must leave row 0 for the term loop below.
            while (terms.getValues().size() > 1) {
                terms.a(terms.getValues().get(terms.getValues().size() - 1));
            }

            List<Filterer.SearchTerm> searchTerms = Filterer.parse(text).getTerms();
            String message = "Nice editing of this expression isn't supported.";
            // A null term list or any invalid term becomes the same ParseException, so expressions
            // that can't be shown as rows get the message instead.
            if (searchTerms == null) {
                throw new Filterer.ParseException(message);
            } else {
                for (Filterer.SearchTerm searchTerm : searchTerms) {
                    if (searchTerm.isInvalid()) {
                        throw new Filterer.ParseException(message);
                    }
                }
            }
            // The message label is swapped out for the rows only on the first successful parse
            // after construction or a failure.
            if (!containsTermsPanel) {
                termsPanelHolder.removeAll();
                termsPanelHolder.add(termOptionsPanel, BorderLayout.CENTER);
                containsTermsPanel = true;
                termsPanelHolder.revalidate();
                termsPanelHolder.repaint();
            }

            // The first term reuses row 0, and each later term adds a row with addValue(true). For
            // example, "min>100 max<=500" gives two terms: row 0 is reused and one row is added.
            for (int i = 0; i < searchTerms.size(); i++) {
                if (i > 0) {
                    terms.addValue(true);
                }
                Filterer.SearchTerm searchTerm = searchTerms.get(i);
                SingleTermOptions termOptions = (SingleTermOptions) terms.getValues().get(i);
                String filterToSelect = searchTerm.getField();
                // A term with no field name is shown as Any Field.
                if (filterToSelect.isEmpty()) {
                    filterToSelect = ANY_FIELD_LONG;
                }
                // Matching is case-insensitive against the combo's names. An unknown field aborts
                // the parse, naming the field in the message.
                boolean selected = termOptions.selectField(filterToSelect);
                if (!selected) {
                    throw new Filterer.ParseException("Field '" + filterToSelect + "' isn't present in these annotations.");
                }
                termOptions.setTermValue(searchTerm.getValue());
                termOptions.setConstraint(searchTerm.getConstraint());
            }
        } catch (Filterer.ParseException e) {
            // containsTermsPanel goes false, so getTextFromGui then returns the search field text
            // unchanged and row edits stop syncing.
            termsPanelHolder.removeAll();
            containsTermsPanel = false;
            termsPanelHolder.add(new GLabel(e.getMessage()), BorderLayout.NORTH);
            termsPanelHolder.revalidate();
            termsPanelHolder.repaint();
            return;
        } finally {
            // Runs on both success and failure, so populatingGui can never stay set and block
            // later row edits.
            populatingGui = false;
        }
    }

    /**
     * The name holds a Constraint's toString and the label its readable text; the Element
     * constructor passes straight to the superclass.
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
     * Filled once by the static block and shared by every row's constraint combo and by the help
     * dialog; Contains is first and so is each row's default.
     */
    private static List<ConstraintOptionValue> constraintOptionValues = new ArrayList<ConstraintOptionValue>();

    static {
        createConstraints();
    }

    private static void createConstraints() {
        constraintOptionValues.add(new ConstraintOptionValue(Constraint.Contains.toString(), "Contains", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Constraint.NotContains.toString(), "Not Contains", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Constraint.Equal.toString(), "Equals", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Constraint.NotEqual.toString(), "Not Equals", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Constraint.Less.toString(), "Less than", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Constraint.LessOrEqual.toString(), "Less or equal", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Constraint.Greater.toString(), "Greater than", ""));
        constraintOptionValues.add(new ConstraintOptionValue(Constraint.GreaterOrEqual.toString(), "Greater or equal", ""));
    }

    /**
     * One filter row: field combo, constraint combo and value text laid out horizontally. Both
     * constructors end by calling initListeners.
     */
    public static class SingleTermOptions extends Options {

        /**
         * @see Options(Element)
         */
        public SingleTermOptions(Element e) throws XMLSerializationException {
            super(e);
            initListeners();
        }

        private SingleTermOptions(List<String> knownFieldNames) {
            beginAlignHorizontally("", false);
            List<Options.OptionValue> fieldOptionValues = new ArrayList<OptionValue>();
            for (String fieldName : knownFieldNames) {
                fieldOptionValues.add(new Options.OptionValue(fieldName, fieldName));
            }
            // get(0) needs a non-empty name list; the panel's list always holds at least Any
            // Field.
            addComboBoxOption("field", "", fieldOptionValues, fieldOptionValues.get(0));

            addComboBoxOption("constraint", "", constraintOptionValues, constraintOptionValues.get(0));

            addStringOption("value", "", "");
            endAlignHorizontally();
            setHorizontallyCompact(true);
            setVerticallyCompact(true);

            initListeners();
        }

        /**
         * Choosing a field or condition moves focus to the value box so the user can type straight
         * away.
         */
        private void initListeners() {
            ((JComboBox) getOption("field").getComponent()).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    getOption("value").getComponent().requestFocusInWindow();
                }
            });
            ((JComboBox) getOption("constraint").getComponent()).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    getOption("value").getComponent().requestFocusInWindow();
                }
            });
        }

        public String getField() {
            return getValueAsString("field");
        }

        public String getConstraint() {
            return getValueAsString("constraint");
        }

        public String getValue() {
            return getValueAsString("value");
        }

        /**
         * Selects the first name equal to filterToSelect ignoring case. It returns false and
         * leaves the current selection unchanged when there is no match.
         */
        public boolean selectField(String filterToSelect) {
            Options.ComboBoxOption taxonOption = (Options.ComboBoxOption) getOption("field");
            for (Object possibleOptionValue : taxonOption.getPossibleOptionValues()) {
                Options.OptionValue taxonOptionValue = (Options.OptionValue) possibleOptionValue;
                String name = taxonOptionValue.getName();
                if (name.equalsIgnoreCase(filterToSelect)) {
                    taxonOption.setValue(taxonOptionValue);
                    return true;
                }
            }
            return false;
        }

        public void setTermValue(String value) {
            setValue("value", value);
        }

        public void setConstraint(Constraint constraint) {
            // Stored by toString to match ConstraintOptionValue names, which getTextFromGui reads
            // back with valueOf.
            setValue("constraint", constraint.toString());
        }
    }

    public void focus() {
        // Focus is requested only when Dialogs.b returns a text component for this panel.
        JTextComponent textComponent = Dialogs.b(FilterEditingPanel.this);
        if (textComponent != null) {
            textComponent.requestFocus();
            textComponent.requestFocusInWindow();
        }
    }
}
