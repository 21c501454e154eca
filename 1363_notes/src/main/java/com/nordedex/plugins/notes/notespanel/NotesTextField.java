/*
 * Provides an abstract wrapping text area that edits one typed value. Subclasses parse strings,
 * supply a value for width limits and handle insertions through onInsert. When unfocused it looks
 * flat. Focus gain restores a text-field border and background, selects all text and remembers it;
 * focus loss flattens it again and fires the change listener if the text differs. Shift or Ctrl
 * with Enter adds a newline, Escape reverts, and Shift+Tab moves focus back. hasChanges compares
 * against the text set at construction.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.components.WatermarkTextArea;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.notes.DataChangeListener;
import com.nordedex.plugins.notes.NotesViewer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import unnamed.ErrorLog;

abstract class NotesTextField<ValueType> extends WatermarkTextArea
{
    private boolean mouseInside = false;

    private static final int DEFAULT_COLUMNS = 30;

    /**
     * These are static, so all instances share them and each constructor overwrites them.
     */
    private static javax.swing.border.Border oldBorder;
    private static Insets oldInsets;
    private static Color oldBackground;
    private static Color oldForeground;

    private PlainDocument myDocument;

    /**
     * This is the text right after construction and is used as the baseline for hasChanges.
     */
    String originalText;
    /**
     * This is captured on focus gain. Focus loss compares against it, and Escape restores it.
     */
    private String oldText;
    private final ChangeListener changeListener;
    private final DataChangeListener dataChangeListener;

    private final NotesComponent.FocusCallback focusListener;
    private TextFieldComponent textFieldComponent;

    protected ChangeListener getChangeListener()
    {
        return changeListener;
    }

    protected DataChangeListener getDataChangeListener()
    {
        return dataChangeListener;
    }

    /**
     * Constructs a new text field showing the given value.
     */

    public NotesTextField(final ValueType value, boolean multipleValues, final ChangeListener listener,
            DataChangeListener dataChangeListener, NotesComponent.FocusCallback focusListener,
            TextFieldComponent textFieldComponent)
    {
        super("");
        this.changeListener = listener;
        this.dataChangeListener = dataChangeListener;
        this.focusListener = focusListener;
        this.textFieldComponent = textFieldComponent;

        setLineWrap(true);

        setFont(new JLabel().getFont());

        setMaximumSize(new Dimension(500, 500));

        // Word wrapping is enabled only when the subclass parses strings to String. valueClass
        // runs the subclass parser here, so that parser must already work during construction.
        setWrapStyleWord(String.class.isAssignableFrom(valueClass()));

        //get the Border of a text field
        oldBorder = new GTextField().getBorder();
        // The insets of a normal text-field border are reused as an empty border, so the text
        // stays in the same place whether focused or not.
        oldInsets = oldBorder.getBorderInsets(NotesTextField.this);
        oldBackground = getBackground();
        oldForeground = getForeground();

        Container parent = getParent();
        if(parent != null)
        {
            setBackground(parent.getBackground());
        }
        setBorder(new EmptyBorder(oldInsets.top, oldInsets.left, oldInsets.bottom, oldInsets.right));

        //set the focus listeners
        addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
                if(mouseInside && getRootPane() != null)
                {
                    getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                }

                oldText = getText();

                if(oldBorder != null)
                {
                    setBorder(oldBorder);
                }

                if(oldBackground != null)
                {
                    setBackground(oldBackground);
                }

                setSelectionStart(0);
                // Selecting everything on focus lets typing replace the whole value.
                setSelectionEnd(getText().length());
            }

            public void focusLost(FocusEvent e)
            {
                if(mouseInside && getRootPane() != null)
                {
                    getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                setBorder(new EmptyBorder(oldInsets.top, oldInsets.left, oldInsets.bottom, oldInsets.right));
                setBackground(NotesViewer.a_4);
                // Moving the caret back to the start makes wrapped text show from its beginning
                // when unfocused.
                setCaretPosition(0);

                if(!oldText.equals(getText()))
                {
                    listener.stateChanged(new javax.swing.event.ChangeEvent(this));
                }
            }
        });

        myDocument = new NotesTextFieldDocument(this);
        setDocument(myDocument);

        this.addKeyListener(new KeyListener()
        {
            public void keyTyped(KeyEvent e)
            {
            }

            public void keyPressed(KeyEvent e)
            {
                // The modifiers must equal exactly Shift or exactly Ctrl; a plain Enter is not
                // handled here. The selection is collapsed to the caret so the newline replaces
                // nothing.
                if(e.getKeyCode() == KeyEvent.VK_ENTER && (e.getModifiers() == KeyEvent.SHIFT_MASK || e.getModifiers() == KeyEvent.CTRL_MASK))
                {
                    setSelectionStart(getCaretPosition());
                    setSelectionEnd(getCaretPosition());

                    try
                    {
                        myDocument.insertString(-5, "\n", null);
                    }
                    catch(BadLocationException ex)
                    {
                    }
                }
                else if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    NotesTextField.this.setText(oldText);
                    // Recolouring is needed because the restored text may differ in validity from
                    // the text just typed.
                    doCheck(getText());
                    focusListener.handle();
                }
                else if(e.getKeyCode() == KeyEvent.VK_TAB && (e.getModifiers() == KeyEvent.SHIFT_MASK || e.getModifiers() == KeyEvent.SHIFT_DOWN_MASK))
                {
                    transferFocusBackward();
                }
                else if((getSelectionEnd() - getSelectionStart()) > 0)
                {
                    // Backspace and Delete over a selection are routed through the document's
                    // insertString at the selection start instead of default removal.
                    if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
                    {
                        try
                        {
                            myDocument.insertString(getSelectionStart(), " ", null);
                        }
                        catch(BadLocationException ex)
                        {
                            ErrorLog.error("Selection length was reported as (" + getSelectionStart() + ", " + getSelectionEnd() + ") when the text length was " + getText().length());
                        }
                    }
                    else if(e.getKeyCode() == KeyEvent.VK_DELETE)
                    {
                        try
                        {
                            setSelectionEnd(getSelectionEnd() - 1);
                            myDocument.insertString(getSelectionStart(), "", null);
                        }
                        catch(BadLocationException ex)
                        {
                            ErrorLog.error("Selection length was reported as (" + getSelectionStart() + ", " + getSelectionEnd() + ") when the text length was " + getText().length());
                        }
                    }
                }
            }

            public void keyReleased(KeyEvent e)
            {
            }
        });

        setColumns(DEFAULT_COLUMNS);

        addMouseListener(new MouseAdapter()
        {
            public void mouseEntered(MouseEvent e)
            {
                mouseInside = true;
                if(getRootPane() != null)
                {
                    // The hand cursor marks an unfocused field as clickable, and the text cursor
                    // shows once it is being edited.
                    getRootPane().setCursor(Cursor.getPredefinedCursor(isFocusOwner() ? Cursor.TEXT_CURSOR : Cursor.HAND_CURSOR));
                }
            }

            public void mouseExited(MouseEvent e)
            {
                mouseInside = false;
                if(getRootPane() != null)
                {
                    getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });

//        initialize with value as string
        setWatermark(multipleValues ? "multiple values" : "no value (click to enter)");
        if(value != null)
        {
            setText(value + "");
        }


        GuiUtilities.addUndoSupport(this);
        // This is taken after the initial text is set, so hasChanges is false right after
        // construction.
        originalText = "" + getString();
    }

    void transferFocusSomewhere()
    {
        // Only when the callback returns false does focus move to the next component.
        if(!focusListener.handle())
        {
            transferFocus();
        }
    }

    protected abstract void onInsert(int offset, String uncorrectedText, AttributeSet as, String allWithoutSpecialCharacters, NotesTextFieldDocument myDocument) throws BadLocationException;

    protected ValueType getValueFromString(String intlStringToFormat)
    {
        // Null and empty text become null here, so subclass parsers never see empty input.
        if(intlStringToFormat == null || intlStringToFormat.length() == 0)
        {
            return null;
        }
        return getValueFromStringWhenNotNullOrEmpty(intlStringToFormat);
    }

    protected abstract ValueType getMinimumSizeValue();

    protected abstract ValueType getValueFromStringWhenNotNullOrEmpty(String intlStringToFormat);

    private Class valueClass()
    {
        // This parses "1" on every call and uses the class of the result, so subclasses must turn
        // "1" into a non-null value.
        return getValueFromString("1").getClass();
    }

    public void setText(String text)
    {
        try
        {
            setSelectionStart(0);
            setSelectionEnd(getText().length());
            // The whole text is selected first, so this insert goes through the custom document
            // with the full range selected.
            myDocument.insertString(0, "", null);
        }
        catch(BadLocationException ex)
        {
            System.out.println("BadLocationException!");
        }

        super.setText("5"); //messy fix
        super.setText(text);
    }

    protected void doCheck(String text)
    {
        setForeground(textFieldComponent.isValid(getValueFromString(text)) ? oldForeground : Color.red);
    }

    /**
     * Returns the preferred size of this text field. The preferred width of the text field
     * is at least 200 but no more than the preferred width of a label showing
     * the minimum size value.
     */

    public Dimension getPreferredSize()
    {
        if(getParent() != null && getLayout().preferredLayoutSize(getParent()) != null)
        {
            Dimension prefDim = super.getPreferredSize(); // width, height of the text component (not the scrollpane)
            JLabel minDimLabel = new JLabel(getMinimumSizeValue() + "");
            Dimension minDim = minDimLabel.getPreferredSize();
            // The width is the preferred width raised to 200 and then capped by the label width. A
            // preferred width of 150 with a label of 300 gives 200, and 350 gives 300. A label
            // narrower than 200 caps the result at its own width.
            return new Dimension(Math.min(Math.max(prefDim.width, 200), minDim.width), prefDim.height);
        }
        else
        {
            return super.getPreferredSize();
        }
    }

    /**
     * Returns the value of this component in a form of type ValueType. Returns the new value, parsed
     * from the text currently in the component, or null if the value has not been parsed properly.
     * Returns also null if the text is empty.
     */

    public ValueType getValue()
    {
        // Any NumberFormatException from parsing leaves the result null, as does empty text.
        ValueType result = null;
        try
        {
            String res = getText();
            if(!res.equals(""))
            {
                result = getValueFromString(getText());
            }
        }
        catch(NumberFormatException ex)
        {
        }
        return result;
    }

    /**
     * Takes a ValueType and sets it as the text of the component. The value has to be of the class
     * of the values parsed by this text field or a subclass of it. It is converted to the
     * corresponding String representation and passed to setText().
     */
    public void setValue(ValueType newValue)
    {
        if(newValue == null)
        {
            setText("");
        }
        else if(!valueClass().isAssignableFrom(newValue.getClass()))
        {
            String errorMessage = "The object must be of type " + valueClass() + ", but was of type " + newValue.getClass().getCanonicalName() + "!";
            throw new IllegalArgumentException(errorMessage);
        }
        else
        {
            setTextFromValue(newValue);
        }
    }

    protected void setTextFromValue(ValueType newValue)
    {
        setText("" + newValue);
    }

    public boolean hasChanges()
    {
        return !originalText.equals("" + getString());
    }

    private String getString()
    {
        return getText();
    }

    @Override
    public void paintComponent(Graphics g)
    {
        // The background is reset on every paint, but only while the field is inside a parent.
        // Unfocused fields get NotesViewer.a_4, and focused ones get the background saved at
        // construction.
        if(getParent() != null)
        {
            if(!hasFocus())
            {
                setBackground(NotesViewer.a_4);
            }
            else if(oldBackground != null)
            {
                setBackground(oldBackground);
            }
        }
        super.paintComponent(g);
    }

    boolean isEmptyHyphen()
    {
        // String-valued fields always return false here. Other fields return true only when
        // getValue() equals the string "-".
        if(valueClass() == String.class)
        {
            return false;
        }
        else if ("-".equals(getValue()))
        {
            return true;
        }
        return false;
    }
}
