/*
 * Extends the Swing combo box with an optional 1pt-smaller font, entries drawn as separators or
 * with gray descriptions, disabled entries that cannot stay selected, and a drop-down that widens
 * to fit its widest entry. The cell renderer shares state with the rest of the class: it records
 * the widest cell in largestCell and captures the popup and list. The popup listener reads
 * largestCell to size the drop-down, and the Mac Enter handler uses popup and list. Adding or
 * removing items resets largestCell so cells are measured again. Every constructor runs init after
 * the superclass constructor, so these behaviours also cover the initial items.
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

/**
 * Class representing a semi-fixed size combo jcombobox - only the fixed text field is fixed size, the drop down menu
 * is still dynamic.
 *
 */
@SuppressWarnings("serial")
public class GComboBox extends JComboBox{

    /**
     * This interface provides a description for entries in the combo box
     */
    public interface DescriptionProvider {
        /**
         * @return a plain text description for this value.  Should not contain HTML.  If returns null or "" then
         * combo's default string representation will be shown instead
         */
        public String getDescription();
    }

    /**
     * Items that implement this and return false are drawn in the disabled label colour, and
     * ComboListener moves the selection back to the last valid item when one of them is picked.
     */
    public interface EnabledStateProvider {
        /**
         * @return true if the item in the combobox should be selectable by the user.
         */
        public boolean isEnabled();
    }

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
     * Same as the no-argument constructor, but the font starts 1pt smaller than the look-and-feel
     * default.
     */
    public GComboBox(boolean small) {
        super();
        init(small);
    }

    /**
     * Sets whether the component should have an editable text area or not.
     *
     * @param b Whether the component should have an editable text area or not.
     */
    public void setEditable(boolean b) {
        // The superclass call runs first so that getEditor() returns the editor now in use; the
        // extra support is only added when turning editing on, and turning it off removes nothing.
        super.setEditable(b);
        if(b) {
            final Component editorComponent = getEditor().getEditorComponent();

            if(editorComponent instanceof JTextComponent) {
                GuiUtilities.addEditMenuSupport((JTextComponent)editorComponent);
                GuiUtilities.addUndoSupport((JTextComponent)editorComponent);
                GuiUtilities.addPopupEditMenu((JTextComponent)editorComponent);
            }

            // On Mac, Enter with the drop-down open commits the highlighted list value, or the
            // typed text if nothing is highlighted; popup and list are only set once the renderer
            // has run, so before the first render Enter is ignored here.
            if(SystemUtilities.isMac()) {
                getEditor().getEditorComponent().addKeyListener(new KeyAdapter(){
                    public void keyPressed(KeyEvent e) {
                        if(e.getKeyCode() == KeyEvent.VK_ENTER && popup != null && popup.isVisible()) {
                            if(list.getSelectedValue() != null) {
                                setSelectedItem(list.getSelectedValue());
                            } else {
                                if (editorComponent instanceof JTextComponent) {
                                    setSelectedItem(((JTextComponent)editorComponent).getText());
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets whether this comboBox is 'small', i.e. the font is reduced by 1pt.
     *
     * @param isSmall true if this is to be a small component.
     */
    public void setSmall(boolean isSmall) {
        // Always derives from originalFont rather than the current font, so repeated calls do not
        // shrink it further: a 12pt original gives 11pt when small and 12pt again when not.
        setFont(isSmall ? originalFont.deriveFont((float)(originalFont.getSize()-1)) : originalFont);
    }
    /**
     * Widest preferred cell width in pixels seen by the renderer since the last reset; -1 means
     * nothing has been measured yet.
     */
    private int largestCell = -1;

    /**
     * Text field with a 5px left inset whose setText does nothing when the text is unchanged, so
     * writing back the same text leaves the document contents untouched.
     */
    static class ComboTextField extends JTextField {
        public ComboTextField( String aText, int aColumns ) {
            super(aText, aColumns);
            setBorder(new EmptyBorder(0, 5, 0, 0));
        }

        public void setText( String aText ) {
            if (getText().equals(aText))
                return;

            super.setText(aText);
        }
    }

    /**
     * Builds a basic editor and puts a ComboTextField into its private "editor" field through
     * reflection; if the field cannot be found or set, the stack trace is printed and the default
     * editor stays in place.
     */
    private void setEditor() {
        BasicComboBoxEditor editor = new BasicComboBoxEditor();
        ComboTextField field = new ComboTextField("", 9);

        try {
            Field f = BasicComboBoxEditor.class.getDeclaredField("editor");
            f.setAccessible(true);

            f.set(editor, field);

            setEditor(editor);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }


        setLayout(new BorderLayout());

        // Re-adds each child to the new BorderLayout: buttons (the arrow) go east and every other
        // child goes west.
        for (Component c : getComponents())
            if (c instanceof AbstractButton)
                add(c, BorderLayout.EAST);
            else
                add(c, BorderLayout.WEST);
    }

    /**
     * This is called from the constructors that takes a boolean, to keep track of the original font to know what to set the font back to.
     *
     * @param small If the component should start off small.
     */
    private void init(boolean small) {
        setMaximumRowCount(40);
        // The font is read before setSmall so that setSmall always has an unshrunk font to derive
        // from.
        originalFont = this.getFont();
        setOpaque(false);
        setSmall(small);

        // The custom editor is only installed when the OS name starts with "Windows XP".
        if (System.getProperty("os.name").startsWith("Windows XP"))
            setEditor();

        setRenderer(new ListCellRenderer() {

            private boolean popupListenerAdded = false;

            public Component getListCellRendererComponent(JList aList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // A JSeparator value is returned as is, and a null or empty-string value becomes a
                // new separator, so "" can be used as a separator entry.
                if (value instanceof JSeparator) {
                    return (JSeparator) value;
                }
                if (value == null || value.toString().equals("")) {
                    return new JSeparator();
                }  else {
                    JLabel rendered = new BasicComboBoxRenderer();

                    final String valueText = value.toString();
                    String descriptionString;

                    if (value instanceof DescriptionProvider) {
                        String description = ((DescriptionProvider)value).getDescription();
                        // Index -1 is the rendering in the closed combo's display area, so
                        // descriptions only appear in the drop-down list.
                        if (index != -1 && description != null && description.length() != 0) {
                            int maxLength = 200;
                            // Worked example: a 20-char value with a 190-char description gives
                            // desiredLength 213 and excess 13; 177 characters are kept, made of
                            // the first 174 plus "...".
                            int desiredLength = valueText.length() + 2 + description.length() + 1;
                            if (desiredLength > maxLength) {
                                int excessLength = desiredLength - maxLength;
                                int descriptionLength = description.length();
                                int charactersToKeep = descriptionLength - excessLength;

                                description = description.substring(0, charactersToKeep - 3) + "...";
                            }
                            // The gray tag is left out for the selected row so that the selection
                            // foreground colour applies to the description too.
                            String gray = isSelected ? "" :"<font color=\"gray\">";
                            String endGray = isSelected ? "" : "</font>";
                            descriptionString = "<html>" + valueText + ":  " + gray + description + endGray + "</html>";
                        } else {
                            descriptionString = valueText;
                        }
                    } else {
                        descriptionString = valueText;
                    }
                    rendered.setText(descriptionString);
                    rendered.setOpaque(true);
                    if (isSelected) {
                        rendered.setBackground(aList.getSelectionBackground());
                        rendered.setForeground(aList.getSelectionForeground());
                    } else {
                        rendered.setBackground(aList.getBackground());
                        rendered.setForeground(aList.getForeground());
                    }
                    // Disabled items always get the disabled foreground and the plain list
                    // background, even when selected.
                    if (!itemIsEnabled(value)) {
                        rendered.setForeground(GuiUtilities.getDisabledLabelForegroundColor());
                        rendered.setBackground(aList.getBackground());
                    }

                    if (popup == null) {
                        // The popup is found by walking three parents up from the list; the result
                        // is kept only if it is a BasicComboPopup, and lookup is retried on each
                        // render until it succeeds.
                        Container cont = getGreatGrandparent(aList);

                        if (cont instanceof BasicComboPopup)
                            popup = (BasicComboPopup) cont;
                    }

                    // Mac only, registered at most once per renderer and only once the popup has
                    // more than one child: on every property change of the popup, every child that
                    // is not a JScrollPane is removed.
                    if (popup != null && SystemUtilities.isMac() && !popupListenerAdded) {
                        if (popup.getComponents().length > 1) {
                            popupListenerAdded = true;

                            popup.addPropertyChangeListener(new PropertyChangeListener(){
                                public void propertyChange(PropertyChangeEvent evt) {
                                    List<Component> toRemove = new ArrayList<Component>();

                                    for (Component c1 : popup.getComponents())
                                        if (!(c1 instanceof JScrollPane))
                                            toRemove.add(c1);

                                    for (Component c1 : toRemove)
                                        popup.remove(c1);
                                }
                            });
                        }

                    }

                    // Records the widest cell for the popup listener, and keeps the list so the
                    // Mac Enter handler can read its selection.
                    if (rendered.getPreferredSize().getWidth() > largestCell)
                        largestCell = (int)rendered.getPreferredSize().width;
                    list = aList;
                    return rendered;
                }
            }
        });

        addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                if(popup == null) {
                    return;
                }

                // Clearing the preferred size first makes the height below the popup's natural
                // height instead of a size set on an earlier opening.
                popup.setPreferredSize(null);

                // Width is the widest cell plus 3 plus a scrollbar's preferred width: with
                // largestCell 250 and a 15px scrollbar this gives 268.
                Dimension popupDim = new Dimension(largestCell + 3 + (int)new JScrollBar().getPreferredSize().getWidth(), (int)popup.getPreferredSize().getHeight());

                // If that is narrower than the combo itself, the popup keeps its default sizing.
                if (popupDim.getWidth() < getSize().getWidth())
                    return;

                // A 1x1 grid lets the single scroll pane fill the enlarged popup.
                popup.setLayout(new GridLayout(1,1));
                popup.setPreferredSize(popupDim);
                popup.pack();
                popup.revalidate();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

            public void popupMenuCanceled(PopupMenuEvent e) {}
        });

        // If the initial selection is disabled, the first enabled item is selected, and an
        // exception is thrown when every item is disabled; an empty or null selection counts as
        // enabled, so an empty combo passes.
        if (!itemIsEnabled(getSelectedItem())) {
            for (int i = 0; i < getItemCount(); i++) {
                Object item = getItemAt(i);
                if (itemIsEnabled(item)) {
                    setSelectedIndex(i);
                    break;
                } else if (i == getItemCount() - 1) {
                    throw new IllegalArgumentException("All items in combobox are disabled. This is not supported because one value" +
                            "must be selected at all times.");
                }
            }
        }

        // Registered last so that the listener's starting lastValidItem is the selection settled
        // above.
        addActionListener(new ComboListener(this));
    }

    /**
     * Returns null if the list or its parent has no parent yet, for example before the popup has
     * been built.
     */
    private Container getGreatGrandparent(JList aList) {
        Container parent = aList.getParent();
        if (parent == null)
            return null;

        Container grandParent = parent.getParent();

        if (grandParent == null)
            return null;

        Container greatGrandParent = grandParent.getParent();
        return greatGrandParent;
    }

    private BasicComboPopup popup;
    private JList list;

    /**
     * Puts back the last enabled, non-separator selection whenever a disabled item or JSeparator
     * is chosen; a null selection is ignored and leaves lastValidItem unchanged.
     */
    private static class ComboListener implements ActionListener {
        JComboBox comboBox;
        Object lastValidItem;

        ComboListener(JComboBox comboBox) {
            this.comboBox = comboBox;
            lastValidItem = comboBox.getSelectedItem();
        }

        public void actionPerformed(ActionEvent evt) {
            Object selectedItem = comboBox.getSelectedItem();
            if(selectedItem == null) {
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
     * Anything that does not implement EnabledStateProvider, including null, counts as enabled.
     */
    private static boolean itemIsEnabled(Object selectedItem) {
        if (selectedItem instanceof EnabledStateProvider && !((EnabledStateProvider)selectedItem).isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * Every add and remove resets largestCell so the next render measures again and the popup can
     * shrink as well as grow.
     */
    public void addItem(Object anObject) {
        super.addItem(anObject);
        resetPopupSize();
    }

    public void insertItemAt(Object anObject, int index) {
        super.insertItemAt(anObject, index);
        resetPopupSize();
    }
    private void resetPopupSize() {
        largestCell = -1;
    }

    public void removeItem(Object anObject) {
        super.removeItem(anObject);
        resetPopupSize();
    }

    public void removeItemAt(int anIndex) {
        super.removeItemAt(anIndex);
        resetPopupSize();
    }

    public void removeAllItems() {
        super.removeAllItems();
        resetPopupSize();
    }


    private Font originalFont;

    /**
     * Clearing the selection with index -1 is refused for non-editable combos, with a note on
     * stderr; editable combos pass it through.
     */
    public void setSelectedIndex(int index) {
        if(index == -1 && !isEditable()) {
            System.err.println("Prevented index -1 from being selected in GComboBox");
            return;
        }
        super.setSelectedIndex(index);
    }
}
