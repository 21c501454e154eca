package com.nordedex.plugins.notes.notespanel;

import com.nordedex.components.WatermarkTextField;
import com.nordedex.plugins.notes.Acceptor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A field that shows a read-only label until it gets focus, then swaps in an editing component.
 * Subclasses supply the component and the conversions, and init must be called before the field is
 * used.
 */
public abstract class NoteFieldComponent<ValueType, EditingComponent extends JComponent> extends JPanel {
    private final WatermarkTextField label;
    private Color oldForeground;
    private String originalValue;
    private final FieldEditor noteFieldEditor;
    private final ChangeListener changeListener;
    private boolean editingComponentShowing = false;
    private EditingComponent editingComponent;
    private boolean hasChanges = false;
    private List<FocusListener> focusListeners;
    private final Acceptor dataChangeListener;
    private ValueType oldValue;
    private final FieldEditor.FocusRequester focusRequester;

    protected NoteFieldComponent(FieldEditor noteFieldEditor, FieldEditor.FocusRequester focusRequester) {
        this.focusRequester = focusRequester;
        this.dataChangeListener = noteFieldEditor.createDataForwarder();
        this.focusListeners = new ArrayList<FocusListener>();
        this.noteFieldEditor = noteFieldEditor;
        this.changeListener = noteFieldEditor.createChangeForwarder();
        // The watermark text is what shows when the label text is empty, that is, when the value
        // is null.
        this.label = new WatermarkTextField(noteFieldEditor.hasMultipleValues ? "Multiple values" : "No value");
        this.oldForeground = label.getForeground();
        label.setEditable(false);
        label.setOpaque(false);
        Insets insets = label.getInsets();
        // Only the left inset is fixed, at 3, so the label text lines up with the text in the
        // editing component.
        label.setBorder(new EmptyBorder(insets.top, 3, insets.bottom, insets.right));
        this.setLayout(new BorderLayout());
        this.add(label, BorderLayout.NORTH);
        label.addMouseListener(getLabelMouseListener());
    }


    /**
     * The label text and originalValue come from defaultValue, while the editing component gets
     * its own value afterwards. Order matters: the editing component must exist before keys, the
     * value or focus listeners are applied to it.
     */
    public void init(ValueType defaultValue) {
        this.originalValue = valueToString(defaultValue);
        label.setText(originalValue);
        setEditingComponent(createEditingComponent());
        getEditingComponent().addKeyListener(getKeyAdapter());
        setValueOnEditingComponent(defaultValue);
        this.setLayout(new GridLayout(1, 1, 0, 0));
        setOpaque(false);
        setFocusListener(getFocusListener());
    }

    protected void setEditingComponent(EditingComponent editingComponent) {
        this.editingComponent = editingComponent;
        addChangeListenerToEditingComponent(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateHasChanges();
                changeListener.stateChanged(new ChangeEvent(this));
                // Other listeners still hear about every change, but the value is only forwarded
                // while the user is actually editing, so programmatic updates are not pushed back
                // as user data.
                if (!editingComponentStillHasFocus()) {
                    return;
                }
                dataChangeListener.accept(getValueFromEditingComponent());
                setForegroundColor(getEditingComponent());

            }
        });
    }

    protected ChangeListener getChangeListener() {
        return changeListener;
    }

    protected void setFocusListener(FocusListener listener) {
        label.addFocusListener(listener);
        editingComponent.addFocusListener(listener);
    }

    private MouseAdapter getLabelMouseListener() {
        return new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                if(noteFieldEditor.isEnabled()) {
                    getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));    
                } else {
                    getRootPane().setCursor(Cursor.getDefaultCursor());
                }
            }

            public void mouseExited(MouseEvent e) {
                getRootPane().setCursor(Cursor.getDefaultCursor());
            }
        };
    }

    protected void setLabelText(String s) {
        label.setText(s);
        setForegroundColor(label);
    }

    protected void setForegroundColor(JComponent component) {
        component.setForeground((noteFieldEditor.isValid(getValue()) ? oldForeground : Color.red));
    }

    public ValueType getValue() {
        // While the label shows with empty text the value counts as null, whatever the editing
        // component holds.
        return !editingComponentShowing && label.getText().equals("") ? null : getValueFromEditingComponent();
    }

    private String getValueStringFromEditingComponent() {
        return valueToString(getValueFromEditingComponent());
    }

    protected abstract ValueType getValueFromEditingComponent();

    protected abstract void setValueOnEditingComponent(ValueType value);

    protected abstract boolean editingComponentStillHasFocus();

    protected abstract void addChangeListenerToEditingComponent(ChangeListener listener);

    protected abstract EditingComponent createEditingComponent();

    protected abstract String valueToString(ValueType value);

    protected FocusListener getFocusListener() {
        return new EditingFocusListener();
    }

    public String getText() {
        if (getValue() == null) {
            return "";
        }
        return label.getText();
    }

    public void setValue(ValueType value) {
        setValueOnEditingComponent(value);
        setLabelTextToEditingComponentValue();
        changeListener.stateChanged(new ChangeEvent(this));
    }

    protected void setLabelTextToEditingComponentValue() {
        // A null value sets empty text, so the watermark shows instead.
        setLabelText(getValueFromEditingComponent() == null ? "" : getValueStringFromEditingComponent());
    }


    public boolean hasChanges() {
        return hasChanges;
    }

    /**
     * The current editor value becomes the baseline, so hasChanges goes false until the value
     * moves again.
     */
    public void resetOriginalValue() {
        originalValue = getValueStringFromEditingComponent();
        updateHasChanges();
    }

    public void requestFocus() {
        label.requestFocus();
    }

    protected void updateHasChanges() {
        // Two null strings count as no change; a null string against any non-null one counts as a
        // change.
        if (originalValue == null) {
            hasChanges = getValueStringFromEditingComponent() != null;
        } else {
            hasChanges = !originalValue.equals(getValueStringFromEditingComponent());    
        }
        
    }

    /**
     * These listeners are kept separate from Swing's own focus listeners and are only called
     * through notifyOfLostFocus.
     */
    public void addFocusListener(FocusListener listener) {
        focusListeners.add(listener);
    }

    public void removeFocusListener(FocusListener listener) {
        focusListeners.remove(listener);
    }

    public Dimension getPreferredSize() {
        int width = getPreferredWidth();
        // The height follows the editing component plus 2, even while the label is the one
        // showing, so the row does not jump when the two swap.
        int height = getEditingComponent().getPreferredSize().height + 2;
        return new Dimension(width, height);
    }

    protected int getPreferredHeight() {
        int labelHeight = getPreferredHeight(getEditingComponent());
        int textHeight = getPreferredHeight(label);
        return Math.max(labelHeight, textHeight) + 10;
    }

    protected int getPreferredWidth() {
        int editingComponentPreferredWidth = getPreferredWidth(getEditingComponent());
        int labelPreferredWidth = getLabelPreferredWidth();
        return Math.max(editingComponentPreferredWidth, labelPreferredWidth) + 10;
    }

    private int getLabelPreferredWidth() {
        return getPreferredWidth(getLabelForCalculatingPreferredSize());
    }

    private JComponent getLabelForCalculatingPreferredSize() {
        // With a null value the label shows its watermark, so the width is measured from a JLabel
        // holding that watermark text.
        return getValue() == null ? new JLabel(getLabel().getWatermark()) : getLabel();
    }

    protected static int getPreferredWidth(JComponent component) {
        return component.getPreferredSize().width;
    }

    protected static int getPreferredHeight(JComponent component) {
        return component.getPreferredSize().height;
    }

    public Dimension getMinimumSize() {
        return getEditingComponent().getMinimumSize();
    }

    protected EditingComponent getEditingComponent() {
        return editingComponent;
    }

    protected void showEditingComponent(boolean showComponent) {
        // Nothing happens when the requested state is already showing, so repeated focus events do
        // not re-add components or send duplicate change events.
        if (editingComponentShowing == showComponent) {
            return;
        }

        if (!showComponent) {
            // When going back to the label, its text is refreshed first and a change event goes
            // out only if the value differs from originalValue.
            setLabelTextToEditingComponentValue();
            updateAndNotifyOfChanges();
        }

        // The new component is added before the old one is removed, so the panel is never left
        // empty.
        add((showComponent ? editingComponent : label), BorderLayout.NORTH);
        remove(showComponent ? label : editingComponent);
        editingComponentShowing = showComponent;
        revalidate();
        repaint();
    }

    protected void updateAndNotifyOfChanges() {
        updateHasChanges();
        if (hasChanges) {
            changeListener.stateChanged(new ChangeEvent(this));
        }
    }

    protected void notifyOfLostFocus(FocusEvent e) {
        for (FocusListener focusListener : focusListeners) {
            focusListener.focusLost(e);
        }
    }

    protected WatermarkTextField getLabel() {
        return label;
    }

    /**
     * @return true if the component is showing the editableComponent(usually the combo box, NOT the label), otherwise false.
     */
    protected boolean editableComponentShowing() {
        return editingComponentShowing;
    }

    protected class EditingFocusListener implements FocusListener {
        private boolean handlingFocus = false;

        //only does focus events if the listener isn't currently handling a focus event.
        public void focusGained(FocusEvent e) {
            // oldValue is recorded on every focus gain so Escape can restore it.
            oldValue = NoteFieldComponent.this.getValue();
            // Swapping components can itself fire focus events; the flag stops those from
            // re-entering the swap.
            if (!handlingFocus) {
                handlingFocus = true;
                showEditingComponent(true);
                handlingFocus = false;
            }
        }

        public void focusLost(FocusEvent e) {
            // Losing focus from the label to the editing component is the normal swap, so the
            // label must stay hidden.
            if (e.getOppositeComponent() == editingComponent) {
                return;
            }
            if (!handlingFocus) {
                handlingFocus = true;
                showEditingComponent(false);
                handlingFocus = false;
            }
        }
    }

    protected KeyAdapter getKeyAdapter() {
        return new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() == '\n') {
                    focusRequester.requestPanelFocus();
                }
                // Escape leaves the field and restores the value it had when it gained focus.
                if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                    focusRequester.requestPanelFocus();
                    setValue(oldValue);    
                }
            }
        };
    }
}
