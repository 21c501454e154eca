/*
 * Text field with a suggestion popup: each change in text shows the sorted dictionary entries that
 * contain it, ignoring case, in a combo popup under the field. The arrow keys open the popup and
 * move the selection with wrap-around. Enter or a mouse press copies the selected entry into the
 * field, and Escape or loss of focus hides the popup. The placeholder text stands for an empty
 * field and is cleared on focus or on the first key with a character. The settingText flag keeps
 * programmatic setText calls from reopening the popup through the caret listener.
 */
package com.nordedex.plugins.geneiouscloud.permissions;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GTextField;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

public class SetSearchField extends GTextField {
    /**
     * Replaced by a new popup each time showPopup finds matches; the key and mouse handlers always
     * act on the current one.
     */
    private BasicComboPopup popup;
    private Set<String> dictionaries = new LinkedHashSet<>();
    /**
     * Text the popup was last built for; an unforced showPopup with the same text does nothing,
     * and setting it to null makes the next call search again.
     */
    private String prevPrefix;
    private boolean popupEnabled = true;
    private boolean textFieldEnabled = true;
    /**
     * The trailing spaces are part of the text, so every comparison uses this exact string.
     */
    public static String defaultSearchFieldText = "Enter name/email to add...         ";

    public SetSearchField(Set<String> dictionaries) {
        this.dictionaries = dictionaries;
        setEditable(true);
        setOpaque(true);
        // An empty popup gives the key handlers something to query before any match has been
        // shown.
        popup = new BasicComboPopup(new JComboBox());
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    if (!popup.isVisible()) {
                        // The placeholder is cleared first so that it is not used as the filter
                        // text.
                        if(getText().equals(defaultSearchFieldText)) {
                            setText("");
                        }
                        showPopup(getText(), true);
                    }
                    selectNext();
                } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    if (!popup.isVisible()) {
                        if(getText().equals(defaultSearchFieldText)) {
                            setText("");
                        }
                        showPopup(getText(), true);
                    }
                    selectPrev();
                }
                else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && popup.isVisible()) {
                    popup.setVisible(false);
                    e.consume();
                }
                else if (e.getKeyCode() == KeyEvent.VK_ENTER && popup.isVisible()) {
                    String selectedEntry = getSelectedString();
                    if (getSelectedString() != null) {
                        setText(selectedEntry);
                        popup.getSelectionModel().clearSelection();
                    }
                    popup.setVisible(false);
                }
                else if(getText().equals(defaultSearchFieldText) && e.getKeyChar() != '\uFFFF') {
                    setText("");
                }
            }
        });

        // Every caret move runs the unforced search, which prevPrefix turns into a no-op when the
        // text has not changed.
        addCaretListener(e -> {
            showPopup(getText(), false);
        });

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Ctrl-clicks and middle or right clicks leave the popup alone.
                if(e.isControlDown() || e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3) {
                    return;
                }
                showPopup(getText(), true);

                // When no match showed a popup, the prefix is forgotten so that the next caret
                // change searches again.
                if (!popup.isVisible()) {
                    prevPrefix = null;
                }
            }
        });

        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Any text is cleared on focus, including text typed before focus was lost.
                setText("");
            }

            @Override
            public void focusLost(FocusEvent e) {
                popup.setVisible(false);
            }
        });

        cleanText();
    }

    public void setDictionaries(Set<String> dictionaries) {
        this.dictionaries = dictionaries;
    }

    private boolean settingText = false;

    @Override
    public void setText(String t) {
        settingText = true;
        super.setText(t);
        settingText = false;
    }

    public void cleanText() {
        setText(defaultSearchFieldText);
    }

    private void showPopup(String prefix, boolean force) {
        // A forced call skips only the same-text check; the other conditions still stop it.
        if (settingText || !isShowing() || !popupEnabled || !textFieldEnabled || (prefix.equals(prevPrefix) && !force)) {
            return;
        }
        prevPrefix = prefix;

        // Matching is by substring, not prefix, ignoring case: "ab" matches both "Abc" and "xaby".
        List<String> matches = dictionaries.stream().filter(s -> s.toLowerCase().contains(prefix.toLowerCase())).collect(Collectors.toList());
        Collections.sort(matches);
        if (matches.size() == 0) {
            popup.setVisible(false);
            return;
        }

        GComboBox combo = new GComboBox();
        popup = new BasicComboPopup(combo);
        removePopupListeners(combo);
        for (String item : matches) {
            combo.addItem(item);
        }
        // The width matches the field, and the height is the list's preferred height plus 3,
        // capped at 150 pixels.
        popup.setPopupSize(getWidth(),  Math.min((int) popup.getList().getPreferredSize().getHeight() + 3, 150));
        // Placed directly under the field in screen coordinates.
        popup.setLocation(getLocationOnScreen().x, getLocationOnScreen().y + getHeight());
        popup.setInvoker(this);
        // Starting with no selection makes the first Down select index 0.
        popup.getList().clearSelection();
        popup.getList().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                String selectedText = getSelectedString();
                if (selectedText != null) {
                    setText(selectedText);
                }
                popup.setVisible(false);
                prevPrefix = null;
            }
        });

        popup.getList().addListSelectionListener(new ListWithSeparatorListener(popup.getList()));
        popup.setVisible(true);
        // Focus goes back to the field so typing continues while the popup shows.
        requestFocusInWindow();
    }



    /**
     * Removes every popup-menu listener the new combo box carries.
     */
    private void removePopupListeners(GComboBox combo)
    {
        for(PopupMenuListener listener : combo.getPopupMenuListeners())
        {
            combo.removePopupMenuListener(listener);
        }
    }

    /**
     * Keeps the selection off JSeparator items by restoring the last item that was not a
     * separator.
     */
    private static class ListWithSeparatorListener implements ListSelectionListener {
        JList list;
        Object currentItem;

        ListWithSeparatorListener(JList list) {
            this.list = list;
            currentItem = list.getSelectedValue();
        }

        public void valueChanged(ListSelectionEvent e) {
            Object tempItem = list.getSelectedValue();
            if (tempItem == null) {
                return;
            }
            if (tempItem instanceof JSeparator) {
                list.setSelectedValue(currentItem, false);
            } else {
                currentItem = tempItem;
            }
        }
    }

    /**
     * Moves down one and wraps from the last item to 0; with no selection the index is -1 + 1 = 0.
     * The loop steps past indices that did not become selected, for example from 4 of 5 items back
     * to 0.
     */
    private void selectNext() {
        JList list = popup.getList();
        int index = (list.getSelectedIndex() == list.getModel().getSize() - 1) ? 0 : list.getSelectedIndex() + 1;
        list.setSelectedIndex(index);
        while (!list.isSelectedIndex(index) && index < list.getModel().getSize() - 1) {
            index++;
            list.setSelectedIndex(index);
        }
        list.ensureIndexIsVisible(index);
    }

    /**
     * With no selection the index is treated as 0, so Up wraps to the last item; with 5 items both
     * index 0 and no selection go to 4.
     */
    private void selectPrev() {
        JList list = popup.getList();
        int index = list.getSelectedIndex();
        if(index == -1) {
            index = 0;
        }
        index = (index == 0) ? list.getModel().getSize() - 1 : list.getSelectedIndex() - 1;
        list.setSelectedIndex(index);
        while (!list.isSelectedIndex(index) && index > 0) {
            index--;
            list.setSelectedIndex(index);
        }
        list.ensureIndexIsVisible(index);
    }

    @SuppressWarnings("unchecked")
    private String getSelectedString() {
        return (String) popup.getList().getSelectedValue();
    }
}
