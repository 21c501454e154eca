/*
 * A Swing combo box that shows items as labels with optional gray descriptions, greys out disabled
 * items and refuses to select them, and widens its popup to fit the widest rendered cell. The
 * custom renderer records the widest label width in largestCell and finds the hosting
 * BasicComboPopup by walking up from the list. The popup listener then uses both values to resize
 * the popup just before it shows. The item add and remove methods reset largestCell so widths are
 * measured again. A ComboListener puts back the last valid selection whenever a disabled item or
 * separator is chosen.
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

public class GComboBox extends JComboBox {

    /**
     * Captured in init before setSmall runs, so the small size is always derived from the unshrunk
     * font; calling setSmall(true) twice still gives one point smaller, not two.
     */
    private Font originalFont;
    /**
     * Stays null until the renderer first finds the popup; the popup listener does nothing while
     * it is null.
     */
    private BasicComboPopup popup;
    /**
     * Set by the renderer to the list it last drew a labelled item into; the Mac Enter handler
     * reads its highlighted value.
     */
    private JList list;

    public GComboBox(ComboBoxModel combo) {
        super(combo);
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

    /**
     * This constructor and the boolean one start with an empty model, so init's disabled-item
     * check has nothing to inspect.
     */
    public GComboBox() {
        init(false);
    }

    public GComboBox(boolean small) {
        init(small);
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);

        if(editable) {
            // Kept in a final local so the key listener below can read the typed text later.
            final Component ed = getEditor().getEditorComponent();
            if (ed instanceof JTextComponent) {
                GuiUtilities.addEditMenuSupport((JTextComponent)ed);
                GuiUtilities.addUndoSupport((JTextComponent)ed);
                GuiUtilities.addPopupEditMenu((JTextComponent)ed);
            }

            if(SystemUtilities.isMac()) {
                getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                    public void keyPressed(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                            if (popup != null && popup.isVisible()) {
                                // A highlighted list entry wins; with none highlighted, the typed
                                // text itself becomes the selected item as a String.
                                Object selectedValue = list.getSelectedValue();
                                if (selectedValue != null) {
                                    setSelectedItem(selectedValue);
                                }
                                else {
                                    if (ed instanceof JTextComponent) {
                                        setSelectedItem(((JTextComponent)ed).getText());
                                    }
                                }
                            }
                        }
                    }
                });
            }

        }
    }

    public void setSmall(boolean small) {
        // Example: a 13 point original font becomes 12 point when small, and the original font is
        // restored when not small.
        setFont(small ? originalFont.deriveFont(originalFont.getSize() - 1.0f) : originalFont);
    }


    /**
     * -1 means nothing has been measured yet. The value only grows as cells render, and the item
     * mutators reset it.
     */
    private int largestCell = -1;


    /** Text field used as the combo box editor, with a left inset and no redundant text updates. */
    static class ComboTextField extends JTextField {

        public ComboTextField (String text, int columns) {
            super(text, columns);
            setBorder(new javax.swing.border.EmptyBorder(0,5,0,0));
        }

        @Override
        public void setText(String s) {
            // Skipping equal text avoids replacing the document content, and firing the document
            // events that would cause, when the combo box pushes the same value back into the
            // editor.
            if (getText().equals(s)) {
                return;
            }
            super.setText(s);



        }
    }


    private void setEditor() {
        BasicComboBoxEditor editor = new BasicComboBoxEditor();
        ComboTextField tf = new ComboTextField("", 9);
        try {
            // Stores the ComboTextField into the editor's field named editor through reflection.
            // If that fails, the stack trace is printed and the default editor is kept.
            Field field = BasicComboBoxEditor.class.getDeclaredField("editor");
            field.setAccessible(true);
            field.set(editor, tf);
            setEditor(editor);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Replaces the UI's layout: button components (the arrow) go east and every other child
        // goes west.
        setLayout(new BorderLayout());

        for (Component component : getComponents()) {
            if (component instanceof AbstractButton) {
                add(component, BorderLayout.EAST);
            }else {
                add(component, BorderLayout.WEST);
            }

        }
    }


    private void init(boolean small) {
        // Up to 40 rows are shown before the popup list scrolls.
        setMaximumRowCount(40);
        originalFont = getFont();
        setOpaque(false);

        setSmall(small);
        // The reflective editor replacement is applied only when the OS name starts with Windows
        // XP.
        if (System.getProperty("os.name").startsWith("Windows XP")) {
            setEditor();
        }


        setRenderer(new ListCellRenderer() {
            private boolean popupListenerAdded = false;

            @Override
            public Component getListCellRendererComponent(JList jList, Object o, int i,
                                                          boolean selected, boolean cellHasFocus) {
                // Separators stored as items are returned directly as their own component.
                if (o instanceof JSeparator) {
                    return (JSeparator) o;
                }
                // A null item or one whose text is empty renders as a new separator instead of a
                // label.
                if (o!= null && !o.toString().equals("")) {
                    JLabel jLabel = new BasicComboBoxRenderer();

                    String description = null;
                    String text = o.toString();

                    if(o instanceof DescriptionProvider) {
                        description = ((DescriptionProvider)o).getDescription();
                        // Index -1 is the closed box's display area, so descriptions appear only
                        // in the open dropdown.
                        if (i == -1 || description == null || description.length() == 0) {
                            description = null;
                        }
                        else {
                            // Caps the combined length at 200. Example: text 20 and description
                            // 190 give 20+2+190+1=213; maxDescLength is 190-13=177, so the first
                            // 174 characters plus "..." are kept and the total becomes exactly
                            // 200.
                            int fullLengthOfText = text.length() + 2 + description.length() + 1;
                            int maxTextLength = 200;
                            if (fullLengthOfText > maxTextLength) {
                                int maxDescLength = description.length() - (fullLengthOfText - maxTextLength);
                                description = description.substring(0, Math.max(0, maxDescLength - "...".length())) + "...";
                            }
                        }
                    }
                    if (description != null) {
                        String colour = "gray";
                        // Selected rows skip the gray font so the description uses the selection
                        // foreground.
                        String grayPrefix = selected ? "" : "<font color=\""+colour+"\">";
                        String graySuffix = selected ? "" : "</font>";
                        text = "<html>"+text+":  "+grayPrefix+description+graySuffix+"</html>";
                    }
                    jLabel.setText(text);
                    jLabel.setOpaque(true);
                    if (selected) {
                        jLabel.setBackground(jList.getSelectionBackground());
                        jLabel.setForeground(jList.getSelectionForeground());
                    }
                    else {
                        jLabel.setBackground(jList.getBackground());
                        jLabel.setForeground(jList.getForeground());
                    }
                    // Disabled items take the disabled color and the plain list background even
                    // while selected, so they never look highlighted.
                    if(!itemIsEnabled(o)) {
                        jLabel.setForeground(GuiUtilities.getDisabledLabelForegroundColor());
                        jLabel.setBackground(jList.getBackground());
                    }


                    //locate the popup that hosts the list
                    if (popup == null) {
                        // Looks three containers above the list; only a BasicComboPopup found
                        // there is cached.
                        Container list = getGreatGrandparent(jList);
                        if(list instanceof BasicComboPopup) {
                            popup = ((BasicComboPopup)list);
                        }
                    }

                    //on Mac, remove everything from the popup except the scroll pane whenever its properties change
                    if (popup != null && SystemUtilities.isMac() && !popupListenerAdded && popup.getComponents().length > 1) {
                        popupListenerAdded = true;
                        popup.addPropertyChangeListener(new PropertyChangeListener() {
                            @Override
                            public void propertyChange(PropertyChangeEvent evt) {
                                List<Component> componentsToRemove = new ArrayList<Component>();
                                for (Component component : popup.getComponents()) {
                                    if (!(component instanceof JScrollPane)) {
                                        componentsToRemove.add(component);
                                    }
                                }
                                for (Component component : componentsToRemove) {
                                    popup.remove(component);
                                }
                            }
                        });
                    }

                    // Records the widest preferred label width seen since the last reset; the
                    // popup listener reads it.
                    if (jLabel.getPreferredSize().getWidth() > largestCell) {
                        largestCell = (int) jLabel.getPreferredSize().width;
                    }

                    // Saved for the Mac Enter handler in setEditable.
                    list = jList;
                    return jLabel;
                }
                else {
                    return new JSeparator();
                }
            }
        });

        addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                if (popup == null) {
                    return;
                }

                // Clearing the previous override lets the popup report its natural height for the
                // new size.
                popup.setPreferredSize(null);

                // Example: largestCell 180 and a 15 pixel scrollbar give a width of 198. If the
                // box is 250 wide, the method returns and the default popup width stays. Before
                // any render, largestCell is -1, so the width is tiny and the default is kept.
                Dimension prompDimension = new Dimension(largestCell + 3 + (int) new JScrollBar().getPreferredSize().getWidth(), (int) popup.getPreferredSize().getHeight());
                if (prompDimension.getWidth() < getSize().getWidth()) {
                    return;
                }
                // A 1x1 grid makes the single scroll pane fill the enlarged popup.
                popup.setLayout(new GridLayout(1,1));
                popup.setPreferredSize(prompDimension);

                popup.pack();
                popup.revalidate();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }


            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        // Runs during construction, so only the model constructors can have items here. A null or
        // empty selection counts as enabled and is skipped. The exception is thrown only after the
        // last item has also been checked and found disabled.
        if(!itemIsEnabled(getSelectedItem())) {
            //we need to select the first item that is enabled
            for(int i = 0; i < getItemCount(); i++) {
                Object item = getItemAt(i);
                if(itemIsEnabled(item)) {
                    setSelectedIndex(i);
                    break;
                }
                if(i == getItemCount() - 1) {
                    throw new IllegalArgumentException("All items in combobox are disabled. This is not supported because one value" +
                            "must be selected at all times.");
                }
            }
        }
        // The listener takes the selection that exists now as its first valid item.
        addActionListener(new ComboListener(this));

    }

    /**
     * Returns null as soon as any link in the parent chain is missing.
     */
    private Container getGreatGrandparent(JList jList) {
        Container parent = jList.getParent();
        if (parent == null) {
            return null;
        }
        Container grandParent = parent.getParent();
        if (grandParent == null) {
            return null;
        }
        return grandParent.getParent();
    }

    private static class ComboListener implements ActionListener {
        JComboBox comboBox;
        Object lastValidItem;

        ComboListener(JComboBox c) {
            comboBox = c;
            lastValidItem = c.getSelectedItem();
        }
        public void actionPerformed(ActionEvent e) {
            Object newItem = comboBox.getSelectedItem();
            // A cleared selection is ignored and lastValidItem is left unchanged.
            if(newItem == null) {
                return;
            }
            // Restoring the previous item fires another action event; that item passes this check,
            // so it is stored again without looping.
            if(!itemIsEnabled(newItem) || newItem instanceof JSeparator) {
                //the user tried to select a disabled option so go back to what they previously had selected
                comboBox.setSelectedItem(lastValidItem);
            }else {
                //this is a valid selection so we will allow it and save it as the now valid selection
                lastValidItem = newItem;
            }
        }

    }

    /**
     * Anything that does not implement EnabledStateProvider counts as enabled, including null.
     */
    private static boolean itemIsEnabled(Object item) {
        if(item instanceof EnabledStateProvider) {
            if(!((EnabledStateProvider)item).isEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An <code>Object</code> that provides a description that can be displayed in a combo box.
     */
    public interface DescriptionProvider {
        /**
         * Description that can be displayed after the main text of the label in the drop-down
         *
         * @return description to display next to an item in the GComboBox drop-down
         */
        public String getDescription();
    }

    /**
     * Implement this interface if you want to be able to disable values in a combo box
     */
    public interface EnabledStateProvider {
        /**
         * @return <code>true</code> if this value is enabled, <code>false</code> otherwise
         */
        public boolean isEnabled();
    }

    @Override
    public void addItem(Object anObject) {
        super.addItem(anObject);
        // largestCell only ever grows, so each mutator resets it; the next render then measures
        // the current items.
        resetPopupSize();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void insertItemAt(Object anObject, int index) {
        super.insertItemAt(anObject, index);
        resetPopupSize();
    }

    private void resetPopupSize () {
        largestCell = -1;
    }


    @SuppressWarnings("UnusedDeclaration")
    public void removeItem(Object anObject) {
        super.removeItem(anObject);
        resetPopupSize();

    }

    @SuppressWarnings("UnusedDeclaration")
    public void removeItemAt(int anIndex) {
        super.removeItemAt(anIndex);
        resetPopupSize();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void removeAllItems() {
        super.removeAllItems();
        resetPopupSize();
    }

    @Override
    public void setSelectedIndex(int anIndex) {
        // On a non-editable box, -1 is refused with a message and the selection is left unchanged.
        // An editable box may still clear its selection this way.
        if (anIndex == -1 && !isEditable()) {
            System.err.println("Prevented index -1 from being selected in GComboBox");
            return;
        }
        super.setSelectedIndex(anIndex);
    }
}
