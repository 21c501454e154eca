// Stand-in for org.virion.jam.panels.SearchPanel (JAM Swing toolkit; not served by any registry).
package org.virion.jam.panels;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.virion.jam.util.SimpleListener;

/**
 * A search field. Typing starts a search (or Enter does, when searching as you type is off);
 * clearing the text stops it. Escape clears the text, or, when it is already empty, runs the
 * escape listeners.
 */
public class SearchPanel extends JPanel {
    private final JTextField searchTextField = new JTextField(12);
    private final List<SearchPanelListener> listeners = new CopyOnWriteArrayList<SearchPanelListener>();
    private final List<Runnable> escapePressedWhenEmptyListeners = new CopyOnWriteArrayList<Runnable>();
    private final List<SimpleListener> returnPressedListeners = new CopyOnWriteArrayList<SimpleListener>();
    private final List<SimpleListener> shiftReturnPressedListeners = new CopyOnWriteArrayList<SimpleListener>();
    private final boolean searchAsYouType;
    private final JLabel cancelLabel = new JLabel();
    private final Icon cancelIcon;
    private final Icon cancelRolloverIcon;

    /**
     * @param emptyText       shown as a tool tip while the field is empty
     * @param searchAsYouType whether each change of the text starts a search
     */
    public SearchPanel(String emptyText, boolean searchAsYouType) {
        this(emptyText, null, searchAsYouType, false, null, null, null, null);
    }

    /**
     * @param emptyText       shown as a tool tip while the field is empty
     * @param toolTipText     the tool tip when the field holds text; may be null
     * @param searchAsYouType whether each change of the text starts a search
     */
    public SearchPanel(String emptyText, String toolTipText, boolean searchAsYouType) {
        this(emptyText, toolTipText, searchAsYouType, false, null, null, null, null);
    }

    /**
     * @param emptyText        shown as a tool tip while the field is empty
     * @param toolTipText      the tool tip when the field holds text; may be null
     * @param searchAsYouType  whether each change of the text starts a search
     * @param showSearchButton whether a search icon is shown that starts the search when clicked
     */
    public SearchPanel(String emptyText, String toolTipText, boolean searchAsYouType, boolean showSearchButton) {
        this(emptyText, toolTipText, searchAsYouType, showSearchButton, null, null, null, null);
    }

    /**
     * @param emptyText          shown as a tool tip while the field is empty
     * @param toolTipText        the tool tip when the field holds text; may be null
     * @param searchAsYouType    whether each change of the text starts a search
     * @param showSearchButton   whether a search icon is shown that starts the search when clicked
     * @param shortcutText       the keyboard shortcut that focuses the field, added to the tool tip; may be null
     * @param searchIcon         shown on the left; may be null
     * @param cancelIcon         shown on the right while there is text, clears it when clicked; may be null
     * @param cancelRolloverIcon the cancel icon under the mouse; may be null
     */
    public SearchPanel(String emptyText, String toolTipText, boolean searchAsYouType, boolean showSearchButton,
                       String shortcutText, Icon searchIcon, Icon cancelIcon, Icon cancelRolloverIcon) {
        super(new BorderLayout(2, 0));
        this.searchAsYouType = searchAsYouType;
        this.cancelIcon = cancelIcon;
        this.cancelRolloverIcon = cancelRolloverIcon != null ? cancelRolloverIcon : cancelIcon;
        String tip = emptyText;
        if (toolTipText != null) {
            tip = toolTipText;
        }
        if (shortcutText != null && tip != null) {
            tip = tip + " (" + shortcutText + ")";
        }
        searchTextField.setToolTipText(tip);
        add(searchTextField, BorderLayout.CENTER);

        if (searchIcon != null) {
            JLabel searchLabel = new JLabel(searchIcon);
            if (showSearchButton) {
                searchLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                searchLabel.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        fireSearch();
                    }
                });
            }
            add(searchLabel, BorderLayout.WEST);
        }
        if (cancelIcon != null) {
            cancelLabel.setIcon(cancelIcon);
            cancelLabel.setVisible(false);
            cancelLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    clearSearchText();
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    cancelLabel.setIcon(SearchPanel.this.cancelRolloverIcon);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    cancelLabel.setIcon(SearchPanel.this.cancelIcon);
                }
            });
            add(cancelLabel, BorderLayout.EAST);
        }
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        searchTextField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        searchTextField.addActionListener(e -> {
            fireSearch();
            for (SimpleListener listener : returnPressedListeners) {
                listener.objectChanged();
            }
        });
        searchTextField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), "searchPanelShiftReturn");
        searchTextField.getActionMap().put("searchPanelShiftReturn", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                for (SimpleListener listener : shiftReturnPressedListeners) {
                    listener.objectChanged();
                }
            }
        });
        searchTextField.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "searchPanelEscape");
        searchTextField.getActionMap().put("searchPanelEscape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (getSearchText().isEmpty()) {
                    for (Runnable listener : escapePressedWhenEmptyListeners) {
                        listener.run();
                    }
                } else {
                    clearSearchText();
                }
            }
        });
    }

    private void textChanged() {
        boolean empty = getSearchText().isEmpty();
        cancelLabel.setVisible(!empty && cancelIcon != null);
        if (empty) {
            for (SearchPanelListener listener : listeners) {
                listener.searchStopped();
            }
        } else if (searchAsYouType) {
            fireSearch();
        }
    }

    private void fireSearch() {
        String text = getSearchText();
        if (text.isEmpty()) {
            return;
        }
        for (SearchPanelListener listener : listeners) {
            listener.searchStarted(text);
        }
    }

    /**
     * Tells the listeners the current text again: a search for it, or that searching stopped when it is empty.
     */
    public void fireSearchTextChanged() {
        if (getSearchText().isEmpty()) {
            for (SearchPanelListener listener : listeners) {
                listener.searchStopped();
            }
        } else {
            fireSearch();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        searchTextField.setEnabled(enabled);
    }

    public JTextField getSearchTextField() {
        return searchTextField;
    }

    public String getSearchText() {
        return searchTextField.getText();
    }

    public void setSearchText(String text) {
        searchTextField.setText(text);
    }

    public void clearSearchText() {
        searchTextField.setText("");
    }

    public void addSearchPanelListener(SearchPanelListener listener) {
        listeners.add(listener);
    }

    /**
     * @param listener told when Return (Enter) is pressed in the field
     */
    public void addReturnPressedListener(SimpleListener listener) {
        returnPressedListeners.add(listener);
    }

    /**
     * @param listener told when Shift+Return (Shift+Enter) is pressed in the field
     */
    public void addShiftReturnPressedListener(SimpleListener listener) {
        shiftReturnPressedListeners.add(listener);
    }

    /**
     * @param listener run when Escape is pressed while the field is empty
     */
    public void addEscapePressedWhenEmptyListener(Runnable listener) {
        escapePressedWhenEmptyListeners.add(listener);
    }

    @Override
    public boolean requestFocusInWindow() {
        return searchTextField.requestFocusInWindow();
    }

    @Override
    public boolean hasFocus() {
        return searchTextField.hasFocus();
    }
}
