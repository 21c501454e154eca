/*
 * Provides a text area that edits a single-value metadata field and converts between its text and
 * a typed value through subclass parsing hooks. Unfocused, it looks like plain text on the viewer
 * background. On focus it borrows a text-field border, selects all text and remembers that text
 * for Escape. Edits pass through a document chosen by runtime class: number fields use
 * NumberFieldDocument and all others use NotesTextFieldDocument. That document colours invalid
 * text red and calls fireListeners, which forwards to the change and data listeners given at
 * construction. hasChanges compares the text with a baseline captured at construction or by
 * resetOriginalValue.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.components.WatermarkTextArea;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.notes.Acceptor;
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
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import unnamed.Log;

/**
 * Text field base class with specialisations for either manually entered singular strings or numbers
 */
abstract class NotesTextField<ValueType> extends WatermarkTextArea {

    private boolean mouseInside = false;
    /**
     * These are static, so every constructor call overwrites the border, insets and colours that
     * all instances read.
     */
    private static Border oldBorder;
    private static Insets oldInsets;
    private static Color oldBackground, oldForeground;

    private Document myDocument;

    String originalText;
    /**
     * Holds the text at focus gain. Escape restores it, and focusLost fires a change only if the
     * text now differs from it.
     */
    private String oldText;
    private final ChangeListener changeListener;
    private final Acceptor dataChangeListener;
    private final FieldEditor.FocusRequester focusListener;
    private TextFieldEditor textFieldEditor;

    protected ChangeListener getChangeListener() {
        return changeListener;
    }

    protected Acceptor getDataChangeListener() {
        return dataChangeListener;
    }

    /**
     * Both document classes call this after each edit. The change listener fires first, then the
     * data listener receives the parsed value, which is null for empty text. Parsing partial
     * numbers can throw NumberFormatException here.
     */
    protected void fireListeners(Object source) {
        getChangeListener().stateChanged(new ChangeEvent(source));
        getDataChangeListener().accept(getValueFromString(getText()));
    }

    public NotesTextField(ValueType bNumberStringObject, boolean nullObject, ChangeListener changeListener, Acceptor dataChangeListener, FieldEditor.FocusRequester focusListener, TextFieldEditor textFieldEditor) {
        super("");
        this.changeListener = changeListener;
        this.dataChangeListener = dataChangeListener;
        this.focusListener = focusListener;
        this.textFieldEditor = textFieldEditor;

        setLineWrap(true);
        JLabel tempLabel = new JLabel();
        setFont(tempLabel.getFont());
        setMaximumSize(new Dimension(500,500));
        // valueClass parses "1" through the subclass hook, so word wrapping is on only for string
        // fields.
        setWrapStyleWord(String.class.isAssignableFrom(valueClass()));

        oldBorder = new GTextField().getBorder();
        oldInsets = oldBorder.getBorderInsets(this);
        oldBackground = getBackground();
        oldForeground = getForeground();
        final Container c = getParent();
        if (c != null)
            setBackground(c.getBackground());

        // The unfocused look uses the borrowed insets as empty space, so text does not shift when
        // the real border appears on focus.
        setBorder(new EmptyBorder(oldInsets.top, oldInsets.left, oldInsets.bottom, oldInsets.right));

        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                if (NotesTextField.this.mouseInside && NotesTextField.this.getRootPane() != null) NotesTextField.this.getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                oldText = getText();
                if (oldBorder != null) setBorder(oldBorder);
                if(oldBackground != null) setBackground(oldBackground);
                // Selecting everything on focus means the first typed character replaces the whole
                // value.
                setSelectionStart(0);
                setSelectionEnd(getText().length());
            }
            public void focusLost(FocusEvent e) {
                if (mouseInside && getRootPane() != null) getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                setBorder(new EmptyBorder(oldInsets.top, oldInsets.left, oldInsets.bottom, oldInsets.right));
                setBackground(NotesViewer.backgroundColor);
                setCaretPosition(0);
                if(!oldText.equals(getText())) changeListener.stateChanged(new ChangeEvent(this));
            }
        });

        // NumberTextField gets the document that enforces the hyphen rule and beeps on parse
        // errors.
        if(this instanceof TextFieldEditor.NumberTextField)
        myDocument = new NumberFieldDocument(this);
        else
        myDocument = new NotesTextFieldDocument(this);

        setDocument(myDocument);

        addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode()== KeyEvent.VK_ENTER) {
                    // Only an exact Ctrl or exact Shift modifier inserts a newline.
                    // Ctrl+Shift+Enter falls to the else branch and leaves the field.
                    if(e.getModifiers() == KeyEvent.CTRL_MASK || e.getModifiers() == KeyEvent.SHIFT_MASK) {
                        setSelectionStart(getCaretPosition());
                        setSelectionEnd(getCaretPosition());
                        try { myDocument.insertString(getCaretPosition(), "\n", null); }
                        catch (BadLocationException ble) { Log.debug("Enter + " + e.getModifiers() + " failed: " + ble.getMessage()); }
                    }
                    else {
                        // The event is consumed so no newline is typed, and focus goes to the
                        // panel when there is one.
                        e.consume();
                        focusListener.requestPanelFocus();
                    }
                }
                else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Escape puts back the text from focus gain and recolours it before giving
                    // focus to the panel.
                    setText(oldText);
                    doCheck(getText());
                    focusListener.requestPanelFocus();
                }
                else if(e.getKeyCode() == KeyEvent.VK_TAB) {
                    // The event is consumed so no tab character is inserted, and Shift moves focus
                    // backwards.
                    if(e.getModifiers() == KeyEvent.SHIFT_MASK || e.getModifiers() == KeyEvent.SHIFT_DOWN_MASK) {
                        e.consume();
                        transferFocusBackward();
                    }
                    else {
                        e.consume();
                        transferFocus();
                    }
                }
                else if(getSelectionEnd() - getSelectionStart() > 0) {
                    if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
                        try {
                            myDocument.insertString(getSelectionStart(), "", null);
                        } catch (BadLocationException ble) {
                            Log.error("Selection length was reported as (" + getSelectionStart() + ", " + getSelectionEnd() + ") when the text length was " + getText().length());
                        }
                    } else if(e.getKeyCode() == KeyEvent.VK_DELETE) {
                        try {
                            myDocument.insertString(getSelectionStart(), "", null);
                        } catch (BadLocationException ble) {
                            Log.error("Selection length was reported as (" + getSelectionStart() + ", " + getSelectionEnd() + ") when the text length was " + getText().length());
                        }
                    }
                }
            }
            public void keyTyped(KeyEvent e) {}
            public void keyReleased(KeyEvent e) {}
        });

        // This is the starting width, and TextFieldEditor.setDocumentField later narrows it to 40
        // columns.
        setColumns(80);
        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                mouseInside = true;
                if(getRootPane() != null) {
                    // The hand cursor shows while unfocused and the text cursor once focused. A
                    // disabled editor keeps the default cursor.
                    if(textFieldEditor.isEnabled()) getRootPane().setCursor(Cursor.getPredefinedCursor(isFocusOwner() ? Cursor.TEXT_CURSOR : Cursor.HAND_CURSOR));
                    else                            getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR   ));
                }
            }
            public void mouseExited(MouseEvent e) {
                mouseInside = false;
                if(getRootPane() != null) {
                    getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
        setWatermark(nullObject ? "Multiple values" : "No value");

        if(bNumberStringObject != null) {
            setText("" + bNumberStringObject);
        }

        GuiUtilities.addUndoSupport(this);

        // The baseline is taken after the initial text is set, so the starting value does not
        // count as a change.
        originalText = "" + getString();
    }

    protected abstract ValueType getMinimumSizeValue();

    /**
     * Converts the current text into a value
     *
     * @param text the text to convert into a value
     * @return the value represented by this text
     */
    protected ValueType getValueFromString(String text) {
        if(text == null || text.length() == 0) return null;
        return getValueFromStringWhenNotNullOrEmpty(text);
    }

    protected abstract ValueType getValueFromStringWhenNotNullOrEmpty(String text);

    private Class valueClass() {
        // This requires the subclass to parse "1" without error: Integer for integer fields,
        // Double for doubles, String for strings.
        return getValueFromString("1").getClass();
    }

    @Override
    public void setText(String t) {
        // Selecting everything and inserting an empty string runs the document's check and
        // listener calls before the replacement.
        try {
                setSelectionStart(0);
                setSelectionEnd(getText().length());
                myDocument.insertString(0, "", null);
        }
        catch (BadLocationException _ex)
        {
            System.out.println("BadLocationException!");
        }
        // The one-character placeholder gives the next setText something to remove, so listeners
        // fire even when the old and new text are both empty.
        super.setText("5"); // sets a placeholder text first, then the real text
        super.setText(t);
    }

    protected void doCheck(final String commitPending) {
        // For number fields, parsing may throw NumberFormatException, which the number document
        // catches. Otherwise the text turns red when the editor rejects the value.
        Color newFgColor = textFieldEditor.isValid(getValueFromString(commitPending)) ? oldForeground : Color.red;
        setForeground(newFgColor);
    }

    public Dimension getPreferredSize() {
        final Container parent = getParent();
        if(parent == null || getLayout().preferredLayoutSize(parent) == null) return super.getPreferredSize();
        final Dimension dim = super.getPreferredSize();
        final JLabel tempLabel = new JLabel("" + getMinimumSizeValue());
        // Width is the area's own width raised to at least 200, then capped at the width of a
        // label showing getMinimumSizeValue, such as Integer.MAX_VALUE. Height stays the area's
        // own.
        return new Dimension(Math.min(Math.max(dim.width, 200),  tempLabel.getPreferredSize().width), dim.height);

    }

    public ValueType getValue() {
        try{
            // Empty text and text that fails to parse, such as a lone "-" in a number field, both
            // yield null.
            return getText().equals("") ? null : getValueFromString(getText());
        } catch(NumberFormatException nfe) {
            return null;
        }
    }

    public void setValue(ValueType value) {
        // null clears the text. A value whose class differs from the one produced by parsing "1"
        // throws IllegalArgumentException.
        if(value == null) {
            setText("");
        } else if(valueClass().isAssignableFrom(value.getClass())) {
            setTextFromValue(value);
        } else {
            throw new IllegalArgumentException("The object must be of type " + valueClass() + ", but was of type " + value.getClass().getCanonicalName() + "!");
        }
    }

    protected void setTextFromValue(final ValueType value) {
        setText("" + value);
    }

    public boolean hasChanges() {
        return !(originalText.equals("" + getString()));
    }

    public void resetOriginalValue() {
        originalText = getString();
    }

    private String getString() {
        return getText();
    }

    @Override
    public void paintComponent(final Graphics g)  {

        final Container c = getParent();
        if (c != null) {
            // Only once the area has a parent, each paint picks the viewer background when
            // unfocused and the saved background when focused.
            if (!(hasFocus()))
                setBackground(NotesViewer.backgroundColor);
            else if (oldBackground != null) {
                setBackground(oldBackground);
            }
        }

        super.paintComponent(g);
    }

    boolean isEmptyHyphen() {
        return (valueClass() != String.class) && ("-".equals(getValue()));
    }
}
