/*
 * Extends the Swing combo box with per-item enabled state, optional item descriptions, separator
 * rows, and a popup that widens to fit its widest rendered row. Every constructor runs init, which
 * captures the font, installs a custom renderer and a popup listener, moves the selection off a
 * disabled item and finally attaches ComboListener, which snaps any selection of a disabled item
 * or separator back to the last valid one. The renderer also finds the popup, records the list and
 * grows largestCell while it paints rows, and the popup listener reads largestCell when the popup
 * opens. Adding or removing items resets largestCell so the width is measured again.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.text.JTextComponent;

public class GComboBox extends JComboBox{
    public GComboBox(ComboBoxModel aModel) {
        super(aModel);
        init(false);
    }

    public GComboBox(Object[] items) {
        super(items);
        init(false);
    }

    public GComboBox(Vector<?> items) {
        super(items);
        init(false);
    }

    public GComboBox() {
        super();
        init(false);
    }

    /**
     * Builds an empty model through the implicit no-argument super constructor and lets the caller
     * pick the smaller font at once.
     */
    public GComboBox(boolean small){
        init(small);
    }

    @Override
    public void setEditable(boolean aFlag) {
        super.setEditable(aFlag);
        if (aFlag) {
            final Component editorComp = getEditor().getEditorComponent();
            if (editorComp instanceof JTextComponent) {
                GuiUtilities.addEditMenuSupport((JTextComponent)editorComp);
                GuiUtilities.addUndoSupport((JTextComponent)editorComp);
                GuiUtilities.addPopupEditMenu((JTextComponent)editorComp);
            }

            // On Mac, Enter while the popup is open commits the highlighted row, or the typed text
            // if no row is highlighted; popup and list are set only after the renderer has painted
            // a popup row, so before that the listener does nothing.
            if (SystemUtilities.isMac()) {
                getEditor().getEditorComponent().addKeyListener( new KeyAdapter() {
                    @Override
                    public void keyPressed(KeyEvent keyEve) {
                        if (keyEve.getKeyCode() == KeyEvent.VK_ENTER && popup != null && popup.isVisible()) {
                            Object selected = list.getSelectedValue();
                            if (selected != null) {
                                setSelectedItem(selected);
                            } else if (editorComp instanceof JTextComponent) {
                                setSelectedItem(((JTextComponent)editorComp).getText());
                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * Derives from originalFont, not the current font, so repeated calls never shrink further: a
     * 13pt original gives 12pt for true and 13pt again for false. init must set originalFont
     * first.
     */
    public void setSmall(boolean b)
    {
        setFont(b ? originalFont.deriveFont(originalFont.getSize()-1F) : originalFont);
    }

    private Font originalFont;

    static class ComboTextField extends JTextField {


        public ComboTextField(String s, int i) {
            super(s, i);

            setBorder(new EmptyBorder(0,5,0,0));
        }

        /**
         * Skips unchanged text, so the document is not replaced and no document events fire for a
         * no-op update.
         */
        @Override
        public void setText(String s) {

            if (getText().equals(s)) return;

            super.setText(s);
        }
    }

    private BasicComboPopup popup;
    private JList list;

    /**
     * Writes the private editor field of BasicComboBoxEditor through reflection to install
     * ComboTextField; if that fails the stack trace is printed and the default editor stays. The
     * BorderLayout change below runs either way, putting any AbstractButton child east and every
     * other child west.
     */
    private void setEditor() {
        BasicComboBoxEditor editor = new BasicComboBoxEditor();
        JTextField textField = new ComboTextField("", 9);
        try
        {
            Field f = BasicComboBoxEditor.class.getDeclaredField("editor");
            f.setAccessible(true);
            f.set(editor, textField);
            setEditor(editor);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        setLayout(new BorderLayout());

        Component[] components = getComponents();
        for(Component comp : components){
            if(comp instanceof AbstractButton){
                add(comp, BorderLayout.EAST);
            }else{
                add(comp, BorderLayout.WEST);
            }
        }
    }

    /**
     * Widest preferred label width in pixels seen by the renderer since the last reset; -1 means
     * nothing measured yet.
     */
    private int largestCell = -1;

    private void init(boolean small) {

        setMaximumRowCount(40);

        originalFont = getFont();

        setOpaque(false);

        setSmall(small);

        // The editor swap happens only when the os.name property begins with Windows XP.
        if (System.getProperty("os.name").startsWith("Windows XP")) {
            setEditor();
        }

        setRenderer(new ListCellRenderer() {
            // Per-renderer flag so the Mac property listener is attached to the popup just once.
            private boolean popupListenerAdded = false;


            public Component getListCellRendererComponent(final JList jList, final Object object, final int i, final boolean b, final boolean b1) {

                // JSeparator items render as themselves, and null or empty-string items become a
                // new separator.
                if (object instanceof JSeparator) return (JSeparator)object;

                if (object == null || object.toString().equals("")) {
                    return new JSeparator();
                }

                final JLabel jLabel = new BasicComboBoxRenderer();
                String string = object.toString();

                // Descriptions appear only in popup rows: Swing renders the closed box's current
                // value with index -1, which skips this branch.
                if (object instanceof DescriptionProvider) {
                    String description = ((DescriptionProvider)object).getDescription();
                    if (i != -1 && description != null && description.length() != 0) {
                        // The description is cut so name, colon-space, description and one extra
                        // character fit in 200 characters before the ellipsis. Example: a
                        // 50-character name and a 160-character description total 213, 13 over, so
                        // the description keeps its first 147 characters plus "...".
                        int maxLength = 200;
                        if ((string.length() + 2 + description.length()) + 1 > maxLength) {
                            description = description.substring(0, Math.max(0, description.length() - (string.length() + 2 + description.length() + 1 - maxLength))) + "...";
                        }
                        string = "<html>" + string + ":  " + (!b  ? "<font color=\"gray\">" : "") + description + (!b  ? "</font>" : "") + "</html>";
                    }
                }

                jLabel.setText(string);
                jLabel.setOpaque(true);
                if (b) {
                    jLabel.setBackground(jList.getSelectionBackground());
                    jLabel.setForeground(jList.getSelectionForeground());
                } else {
                    jLabel.setBackground(jList.getBackground());
                    jLabel.setForeground(jList.getForeground());
                }

                // Disabled items get the disabled foreground and the plain list background even
                // when selected, so they never look highlighted.
                if (!itemIsEnabled(object)) {
                    jLabel.setForeground(GuiUtilities.getDisabledLabelForegroundColor());
                    jLabel.setBackground(jList.getBackground());
                }

                // The list sits in a viewport inside a scroll pane inside the popup, so the popup
                // is three parents up.
                if (popup == null) {
                    Component greatGrandparent = getGreatGrandparent(jList);
                    if (greatGrandparent instanceof BasicComboPopup) {
                        popup = (BasicComboPopup)greatGrandparent;
                    }
                }

                // On Mac, once the popup holds more than one child, every property change of the
                // popup strips all children except the scroll pane holding the list.
                if (popup != null && SystemUtilities.isMac() && !popupListenerAdded && popup.getComponents().length > 1) {
                    popupListenerAdded = true;
                    popup.addPropertyChangeListener(new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                            List<Component> toRemove = new ArrayList<Component>();
                            Component[] components = popup.getComponents();
                            for (Component component : components) {
                                if (!(component instanceof JScrollPane)) toRemove.add(component);
                            }
                            for (Component component : toRemove) {
                                popup.remove(component);
                            }
                        }
                    });
                }

                // Only grows while rows are painted; it drops back only through resetPopupSize.
                if (jLabel.getPreferredSize().getWidth() > largestCell) {
                    largestCell = jLabel.getPreferredSize().width;
                }
                list = jList;

                return jLabel;
                
            }


        });

        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Until a row has been rendered the popup is unknown and default sizing applies.
                if (popup == null) {
                    return;
                }
                
                // Clearing the earlier override makes the height below the popup's natural height.
                // Width is widest row plus 3 plus a scrollbar width, e.g. 300 + 3 + 15 = 318; if
                // that is narrower than the combo, default sizing is kept.
                popup.setPreferredSize(null);
                Dimension size = new Dimension(largestCell + 3 + (int) new JScrollBar().getPreferredSize().getWidth(), (int) popup.getPreferredSize().getHeight());

                if (size.getWidth() < getSize().getWidth()) {
                    return;
                }

                // A single-cell grid lets the scroll pane fill the enlarged popup.
                popup.setLayout(new GridLayout(1,1));
                popup.setPreferredSize(size);
                popup.pack();
                popup.revalidate();

            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {

            }
        });

        // Must run before ComboListener is created, since that captures the current selection as
        // lastValidItem. An empty model has a null selection, which counts as enabled, so nothing
        // happens; if every item is disabled the loop throws.
        if (!itemIsEnabled(getSelectedItem())) {
            for (int i = 0; i < getItemCount(); i++) {
                if (itemIsEnabled(getItemAt(i))) {
                    setSelectedIndex(i);
                    break;
                } else if (i == getItemCount() - 1) {
                    throw new IllegalArgumentException("All items in combobox are disabled. This is not supported because one value" +
                            "must be selected at all times.");
                }
            }
        }

        addActionListener(new ComboListener(this));
    }

    private Container getGreatGrandparent(JList jList) {
        Container grandparent;
        Container parent = jList.getParent();
        if (parent == null) {
            return null;
        }
        grandparent = parent.getParent();
        if (grandparent == null) {
            return null;
        }
        return grandparent.getParent();
    }

    /**
     * Each action event with an enabled, non-separator selection records it; any other non-null
     * selection is replaced by the last recorded item, which fires one more event that records
     * that item again.
     */
    private static class ComboListener implements ActionListener {
        JComboBox comboBox;
        Object lastValidItem;

        ComboListener(JComboBox comboBox) {
            this.comboBox = comboBox;
            lastValidItem = comboBox.getSelectedItem();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object selectedItem = comboBox.getSelectedItem();
            if (selectedItem == null) {
                return;
            }
            if (itemIsEnabled(selectedItem) && !(selectedItem instanceof JSeparator)) {
                lastValidItem = selectedItem;
            } else {
                comboBox.setSelectedItem(lastValidItem);
            }
        }
    }

    /**
     * Only items implementing EnabledStateProvider can be disabled; any other object, including
     * null, counts as enabled.
     */
    private static boolean itemIsEnabled(Object item) {
        if (item instanceof EnabledStateProvider) {
            if (!((EnabledStateProvider) item).isEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void addItem(Object anObject) {
        super.addItem(anObject);

        resetPopupSize();
    }

    @Override
    public void insertItemAt(Object anObject, int index) {
        super.insertItemAt(anObject, index);

        resetPopupSize();
    }

    private void resetPopupSize() {
        largestCell = -1;
    }

    @Override
    public void removeItem(Object anObject) {
        super.removeItem(anObject);

        resetPopupSize();
    }

    @Override
    public void removeItemAt(int anIndex) {
        super.removeItemAt(anIndex);

        resetPopupSize();
    }

    @Override
    public void removeAllItems() {
        super.removeAllItems();

        resetPopupSize();
    }

    @Override
    public void setSelectedIndex(int anIndex) {
        // A non-editable box refuses index -1, which would clear the selection, and logs to stderr
        // instead; editable boxes may clear it.
        if (anIndex == -1 && !isEditable()) {
            System.err.println("Prevented index -1 from being selected in GComboBox");
            return;
        }
        super.setSelectedIndex(anIndex);
    }

    public static interface DescriptionProvider {
        public String getDescription();
    }

    public static interface EnabledStateProvider {
        public boolean isEnabled();
    }

}
