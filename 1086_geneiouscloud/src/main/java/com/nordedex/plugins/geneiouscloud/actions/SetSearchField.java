/*
 * A text field that suggests entries from a set of strings. As the text changes, a popup lists
 * every entry that contains the text, ignoring case, in alphabetical order. The arrow keys open
 * the popup and step through it, Enter or a mouse press copies the chosen entry into the field,
 * and Escape or loss of focus hides it. A placeholder text is cleared on focus, before the arrow
 * keys open the popup, and on the first typed character. The settingText flag and prevPrefix stop
 * programmatic text changes, and text that has not changed, from rebuilding the popup.
 */
package com.nordedex.plugins.geneiouscloud.actions;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GTextField;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboPopup;

public class SetSearchField extends GTextField
{

    private BasicComboPopup popup;
    /**
     * The given set is stored as is; setDictionaries replaces it, and the change shows at the next
     * popup rebuild.
     */
    private Set<String> dictionaries = new LinkedHashSet<String>();
    /**
     * Holds the text the popup was last built for; null makes the next caret event rebuild the
     * popup.
     */
    private String prevPrefix;
    private boolean popupEnabled = true;
    private boolean textFieldEnabled = true;
    public static String defaultSearchFieldText = "Enter name/email to add...         ";
    public SetSearchField(final Set<String> dictionaries)
    {
        this.dictionaries = dictionaries;
        setEditable(true);
        setOpaque(true);
        // A first popup, so the key handlers can check visibility before showPopup builds a real
        // one and replaces it.
        popup = new BasicComboPopup(new JComboBox());

        addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_DOWN)
                {
                    if (!popup.isVisible())
                    {
                        // The placeholder is cleared first so it is not used as filter text.
                        if(getText().equals(defaultSearchFieldText)) setText("");
                        showPopup(getText(), true);
                    }
                    // Runs after the popup is built, so on a freshly opened list it selects the
                    // first entry.
                    selectNext();
                }
                else if (e.getKeyCode() == KeyEvent.VK_UP)
                {
                    if (!popup.isVisible())
                    {
                        if(getText().equals(defaultSearchFieldText)) setText("");
                        showPopup(getText(), true);
                    }
                    // On a freshly opened list this selects the last entry.
                    selectPrev();
                }
                else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && popup.isVisible())
                {
                    popup.setVisible(false);
                    // The event is consumed so other key listeners do not handle this Escape after
                    // it has closed the popup.
                    e.consume();
                }
                else if (e.getKeyCode() == KeyEvent.VK_ENTER && popup.isVisible())
                {
                    String selectedEntry = getSelectedString();
                    if(getSelectedString() != null) {
                        setText(selectedEntry);
                        popup.getSelectionModel().clearSelection();
                    }
                    popup.setVisible(false);
                }
                else if(getText().equals(defaultSearchFieldText) && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                    setText("");
                }
            }
        });
        // Every caret move, typing included, asks for a rebuild, but one happens only when the
        // text differs from prevPrefix.
        addCaretListener(e -> showPopup(getText(), false));

        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Ctrl-clicks, middle clicks and right clicks leave the popup alone.
                if (e.isControlDown() || e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3)
                {
                    return;
                }

                showPopup(getText(), true);
                if (!popup.isVisible())
                {
                    // When nothing matched, this resets prevPrefix so the next edit rebuilds the
                    // popup even if the text is the same.
                    prevPrefix = null;
                }
            }
        });

        addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                setText("");
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                popup.setVisible(false);
            }
        });
        cleanText();
    }

    public void setDictionaries(Set<String> dictionaries)
    {
        this.dictionaries = dictionaries;
    }

    private boolean settingText = false;
    @Override
    public void setText(String t) {
        // While this flag is true, showPopup returns at once, so text set from code does not open
        // the popup through the caret listener.
        settingText = true;
        super.setText(t);
        settingText = false;
    }
    public void cleanText() {
        setText(defaultSearchFieldText);
    }

    private void showPopup(final String prefix, boolean force)
    {
        // Returns early when the field is not on screen, because getLocationOnScreen below needs a
        // showing component. The same text as last time is skipped unless the call forces a
        // rebuild.
        if (settingText || !isShowing() || !popupEnabled || !textFieldEnabled || (prefix.equals(prevPrefix) && !force))
        {
            return;
        }
        prevPrefix = prefix;


        // Matching is a case-insensitive substring test: "an" matches both "Jane" and "Anna".
        final List<String> ls = dictionaries.stream().filter(s -> s.toLowerCase().contains(prefix.toLowerCase())).collect(Collectors.toList());
        Collections.sort(ls);
        if (ls.size() == 0)
        {
            popup.setVisible(false);
            return;
        }

        // Each rebuild creates a new combo and popup and replaces the field's popup reference, so
        // the key handlers always act on the latest list.
        GComboBox combo = new GComboBox();
        popup = new BasicComboPopup(combo);
        removePopupListeners(combo);

        for (String item : ls)
        {
            combo.addItem(item);
        }
        // set default size
        popup.setPopupSize(getWidth(), Math.min((int) popup.getList().getPreferredSize().getHeight() + 3, 150));
        // place
        popup.setLocation(getLocationOnScreen().x, getLocationOnScreen().y + getHeight());

        popup.setInvoker(this);
        popup.getList().clearSelection();
        
        popup.getList().addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // Copies the selected entry into the field, hides the popup and resets prevPrefix
                // so the next edit rebuilds the popup.
                String selectedText = getSelectedString();
                if (selectedText != null)
                setText(selectedText);
                popup.setVisible(false);
                prevPrefix = null;
            }
        });

        popup.getList().addListSelectionListener(new ListWithSeparatorListener(popup.getList()));
        popup.setVisible(true);
        // Focus is asked back for the field, so typing can go on refining the list while the popup
        // shows.
        requestFocusInWindow();
    }

    private void removePopupListeners(GComboBox combo)
    {
        // Removes every popup menu listener from the new combo before its popup is used on its
        // own.
        Arrays.stream(combo.getPopupMenuListeners()).forEach(listener -> combo.removePopupMenuListener(listener));
    }
    
    /**
     * Keeps JSeparator items from being selected: selecting one snaps back to the last real item,
     * so the separator's index stays unselected.
     */
    private static class ListWithSeparatorListener implements ListSelectionListener {
        JList list;
        Object currentItem;
        ListWithSeparatorListener(JList list) {
            this.list = list;
            currentItem = list.getSelectedValue();
        }
        @Override
        public void valueChanged(ListSelectionEvent e) {
            Object tempItem = list.getSelectedValue();
            if(tempItem == null) return;
            if(tempItem instanceof JSeparator) list.setSelectedValue(currentItem, false);
            else {
                currentItem = tempItem;
            }
        }
    }

    private void selectNext()
    {
        JList list = popup.getList();
        // Wraps from the last entry to the first; with no selection (-1) it moves to index 0.
        int index = list.getSelectedIndex() == list.getModel().getSize() - 1  ? 0 : list.getSelectedIndex() + 1;
        list.setSelectedIndex(index);
        // If the selection did not take, as happens on a separator, it steps forward until a
        // selection takes or the end of the list is reached.
        while(!list.isSelectedIndex(index) && index < list.getModel().getSize() - 1){ index++;list.setSelectedIndex(index);}
        list.ensureIndexIsVisible(index);
    }

    private void selectPrev()
    {
        JList list = popup.getList();
        int index = list.getSelectedIndex() == -1 ? 0 : list.getSelectedIndex();
        // With five entries, no selection or index 0 moves to 4, and index 3 moves to 2.
        index = index == 0 ? list.getModel().getSize() - 1 : list.getSelectedIndex() - 1;
        list.setSelectedIndex(index);
        // Steps backward past entries that refuse selection, stopping at index 0.
        while(!list.isSelectedIndex(index) && index > 0) {index--;list.setSelectedIndex(index);}
        list.ensureIndexIsVisible(index);
    }

    private String getSelectedString()
    {
        return (String) popup.getList().getSelectedValue();
    }
}
