/*
 * Shows one note value as a read-only watermark text field, and swaps in a type-specific editor
 * while the panel has focus. Subclasses create the editor, move values in and out of it, convert
 * values to strings and listen for edits. Callers must run init after construction; it builds the
 * editor, loads the initial value and installs the focus handling. On focus gain the editor
 * replaces the label. On focus loss the label text is refreshed from the editor, hasChanges is
 * recomputed against the initial string, and the notes component's change listener is told. Edits
 * also reach the data change listener and turn the text red when invalid.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.components.WatermarkTextField;
import com.nordedex.plugins.notes.DataChangeListener;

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

public abstract class NotesComponentPanel<ValueType, EditingComponent extends JComponent> extends JPanel
{
    private final WatermarkTextField label;

    private Color oldForeground; // original foreground color of the label

    /**
     * This is the string form of the value passed to init, and updateHasChanges compares the
     * editor's current string against it.
     */
    private String originalValue;

    private final NotesComponent notesComponent;
    private final ChangeListener changeListener;

    /**
     * This records whether the editor or the label is currently the panel's child; getValue and
     * showEditingComponent branch on it.
     */
    private boolean editingComponentShowing = false;
    private EditingComponent editingComponent;

    private boolean hasChanges = false;

    private List<FocusListener> focusListeners;
    private final DataChangeListener dataChangeListener;

    /**
     * This is captured on every focus gain so that Escape can restore the value from before
     * editing began.
     */
    private ValueType oldValue;

    private final NotesComponent.FocusCallback focusListener;

    protected class FocusHandler implements FocusListener
    {
        /**
         * Swapping components inside showEditingComponent can raise further focus events. This
         * flag stops such an event from starting a second swap while one is in progress.
         */
        private boolean handlingFocus = false;

        public void focusGained(FocusEvent e)
        {
            // This is set outside the guard, so even a nested focus gain refreshes the value
            // Escape will restore.
            oldValue = getValue();
            if (!handlingFocus)
            {
                handlingFocus = true;
                showEditingComponent(true);
                handlingFocus = false;
            }
        }

        public void focusLost(FocusEvent focusEvent)
        {
            if (!handlingFocus)
            {
                handlingFocus = true;
                showEditingComponent(false);
                handlingFocus = false;
            }
        }
    }

    protected NotesComponentPanel(NotesComponent notesComponent, NotesComponent.FocusCallback focusListener)
    {
        this.focusListener = focusListener;
        dataChangeListener = notesComponent.getDataChangeListener();
        focusListeners = new ArrayList<FocusListener>();
        this.notesComponent = notesComponent;
        this.changeListener = notesComponent.getChangeListener();
        label = new WatermarkTextField(notesComponent.multipleValues ? "multiple values" : "no value (click to enter)");
        oldForeground = label.getForeground();

        label.setEditable(false);
        label.setOpaque(false);

        Insets insets = label.getInsets();
        // Keeps the label's own top, bottom and right insets but fixes the left inset at 3 pixels.
        label.setBorder(new EmptyBorder(insets.top, 3, insets.bottom, insets.right));

        setLayout(new BorderLayout());
        add(label, BorderLayout.NORTH);

        label.addMouseListener(getLabelMouseListener());
    }

    /**
     * The order matters. originalValue is set before the editor and its change listener exist, so
     * any notification fired by setValueOnEditingComponent compares against the right baseline.
     * The focus handler is attached last because it needs the editor.
     */
    public void init(ValueType initialValue)
    {
        this.originalValue = valueToString(initialValue);
        label.setText(originalValue);
        setEditingComponent(createEditingComponent());
        getEditingComponent().addKeyListener(getKeyAdapter());
        setValueOnEditingComponent(initialValue);

        // A 1x1 grid makes whichever single child is present fill the panel; the NORTH constraint
        // used later is ignored by this layout.
        setLayout(new GridLayout(1, 1, 0, 0));
        setOpaque(false);

        setFocusListener(getFocusListener());
    }

    protected void setEditingComponent(EditingComponent editingComponent)
    {
        this.editingComponent = editingComponent;
        addChangeListenerToEditingComponent(new ChangeListener()
        {
            public void stateChanged(ChangeEvent changeEvent)
            {
                // The panel's change flag and the general change listener are updated on every
                // edit. The data change listener and the colour update only run while the editor
                // reports that it still has focus.
                updateHasChanges();

                changeListener.stateChanged(new ChangeEvent(this));

                if(!editingComponentStillHasFocus())
                {
                    return;
                }

                dataChangeListener.valueChanged(getValueFromEditingComponent());
                setForegroundColor(getEditingComponent());
            }
        });
    }

    protected ChangeListener getChangeListener()
    {
        return changeListener;
    }

    protected void setFocusListener(FocusListener focusListener)
    {
        label.addFocusListener(focusListener);
        editingComponent.addFocusListener(focusListener);
    }

    private MouseAdapter getLabelMouseListener()
    {
        return new MouseAdapter(){
                    @Override
                    public void mouseEntered(MouseEvent e)
                    {
                        NotesComponentPanel.this.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    }

                    @Override
                    public void mouseExited(MouseEvent e)
                    {
                        NotesComponentPanel.this.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                };
    }

    protected void setLabelText(String labelText)
    {
        label.setText(labelText);
        setForegroundColor(label);
    }

    protected void setForegroundColor(JComponent component)
    {
        // The value is checked through notesComponent.isValid; invalid values are painted red, and
        // valid ones get back the label's original colour.
        component.setForeground(notesComponent.isValid(getValue()) ? oldForeground : Color.red);
    }

    public ValueType getValue()
    {
        // While the label is showing with empty text, the value is null whatever the editor holds.
        // Otherwise the editor is the source of truth.
        if(!editingComponentShowing && label.getText().equals(""))
        {
            return null;
        }
        else
        {
            return getValueFromEditingComponent();
        }
    }

    private String getValueStringFromEditingComponent()
    {
        return valueToString(getValueFromEditingComponent());
    }

    protected abstract ValueType getValueFromEditingComponent();

    protected abstract void setValueOnEditingComponent(ValueType termIfSet);

    protected abstract boolean editingComponentStillHasFocus();

    protected abstract void addChangeListenerToEditingComponent(ChangeListener changeListener);

    protected abstract EditingComponent createEditingComponent();

    protected abstract String valueToString(ValueType value);

    protected FocusListener getFocusListener()
    {
        return new FocusHandler();
    }

    /**
     * This returns the label text, which is refreshed only when editing ends or setValue runs, so
     * during editing it can lag the editor.
     */
    public String getText()
    {
        if(getValue() == null)
        {
            return "";
        }

        return label.getText();
    }

    /**
     * The change listener is notified without recomputing hasChanges.
     */
    public void setValue(ValueType newValue)
    {
        setValueOnEditingComponent(newValue);
        setLabelTextToEditingComponentValue();
        changeListener.stateChanged(new ChangeEvent(this));
    }

    protected void setLabelTextToEditingComponentValue()
    {
        setLabelText(getValueFromEditingComponent() == null ? "" : getValueStringFromEditingComponent());
    }

    public boolean hasChanges()
    {
        return hasChanges;
    }

    public void requestFocus()
    {
        label.requestFocus();
    }

    protected void updateHasChanges()
    {
        if(originalValue == null)
        {
            // With a null original, any non-null editor string counts as a change. Otherwise the
            // strings are compared by equals, so an original "A" and a current "B" give true.
            hasChanges = getValueStringFromEditingComponent() != null;
        }
        else
        {
            hasChanges = !originalValue.equals(getValueStringFromEditingComponent());
        }
    }

    /**
     * These listeners go into a private list instead of being registered with Swing, and only
     * notifyOfLostFocus calls them.
     */
    public void addFocusListener(FocusListener focusListener)
    {
        focusListeners.add(focusListener);
    }

    public void removeFocusListener(FocusListener focusListener)
    {
        focusListeners.remove(focusListener);
    }

    @Override
    public Dimension getPreferredSize()
    {
        int width = getPreferredWidth();
        // The height always comes from the editor, even while the label is shown, so the panel
        // does not resize when the two are swapped.
        int height = getEditingComponent().getPreferredSize().height + 2;
        return new Dimension(width, height);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    // Available for subclasses that need to know how to calculate the preferred height
    protected int getPreferredHeight()
    {
        return Math.max(getPreferredHeight(getEditingComponent()), getPreferredHeight(label)) + 10;
    }

    protected int getPreferredWidth()
    {
        // The wider of editor and label plus 10 wins: an editor of 120 and a label of 90 give 130.
        return Math.max(getPreferredWidth(getEditingComponent()), getLabelPreferredWidth()) + 10;
    }

    private int getLabelPreferredWidth()
    {
        return getPreferredWidth(getLabelForCalculatingPreferredSize());
    }

    private JComponent getLabelForCalculatingPreferredSize()
    {
        // An empty label would measure too narrow, so a null value is measured by its watermark
        // text in a fresh JLabel.
        return getValue() == null ? new JLabel(getLabel().getWatermark()) : getLabel();
    }

    protected static int getPreferredWidth(JComponent component)
    {
        return component.getPreferredSize().width;
    }

    protected static int getPreferredHeight(JComponent component)
    {
        return component.getPreferredSize().height;
    }

    @Override
    public Dimension getMinimumSize()
    {
        return getEditingComponent().getMinimumSize();
    }

    protected EditingComponent getEditingComponent()
    {
        return editingComponent;
    }

    protected void showEditingComponent(boolean showEditingComponent)
    {
        // Repeated calls for the same state do nothing, so the label refresh and notification
        // happen once per edit session.
        if(editingComponentShowing == showEditingComponent)
        {
            return;
        }
        else if(!showEditingComponent)
        {
            setLabelTextToEditingComponentValue();
            updateAndNotifyOfChanges();
        }
        // The new child is added before the old one is removed, and revalidate and repaint are
        // needed for the swap to show.
        add(showEditingComponent ? editingComponent : label, BorderLayout.NORTH);
        remove(showEditingComponent ? label : editingComponent);
        this.editingComponentShowing = showEditingComponent;
        revalidate();
        repaint();
    }

    protected void updateAndNotifyOfChanges()
    {
        updateHasChanges();
        if(hasChanges)
        {
            changeListener.stateChanged(new ChangeEvent(this));
        }
    }

    protected void notifyOfLostFocus(FocusEvent e)
    {
        for(FocusListener fl : focusListeners)
        {
            fl.focusLost(e);
        }
    }

    protected WatermarkTextField getLabel()
    {
        return label;
    }

    protected boolean editableComponentShowing()
    {
        return editingComponentShowing;
    }

    protected KeyAdapter getKeyAdapter()
    {
        return new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent event)
            {
                // Enter ends editing through the focus callback. Escape does the same, then
                // reloads the value from focus gain through setValue, which also notifies the
                // change listener.
                if(event.getKeyChar() == '\n')
                {
                   focusListener.handle();
                }
                if(event.getKeyChar() == 27 ) // escape
                {
                   focusListener.handle();
                   setValue(oldValue);
                }
            }
        };
    }
}
