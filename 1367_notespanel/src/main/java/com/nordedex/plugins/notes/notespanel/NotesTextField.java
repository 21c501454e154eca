/*
 * Provides an abstract wrapping text area that edits one typed note value, with subclasses
 * supplying parsing and insert handling. When unfocused it looks like plain text: it has an empty
 * border with a text field's insets and the viewer's background. On focus it takes a real text
 * field border and its original background, and selects all its text. The text at focus gain is
 * kept, so focus loss fires the change listener only if the text differs, and Escape restores it.
 * Validity colouring asks the owning TextFieldEditor. hasChanges compares against a snapshot taken
 * at construction or by resetOriginalValue.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.components.WatermarkTextArea;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.plugins.notes.NotesViewer;
import com.nordedex.plugins.notes.DataChangeListener;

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
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import unnamed.Logger;

abstract class NotesTextField<ValueType> extends WatermarkTextArea {

    /**
     * Set by the mouse listener so the focus handlers change the cursor only while the pointer is
     * over the field.
     */
    private boolean mouseInside = false;
    /**
     * These four styling fields are static, so every instance shares them and each constructor
     * overwrites them. The focus and paint handlers restore from them.
     */
    private static Border oldBorder;
    private static Insets oldInsets;
    private static Color oldBackground;
    private static Color oldForeground;
    private PlainDocument myDocument;
    /**
     * Baseline for hasChanges; set at the end of the constructor and by resetOriginalValue.
     */
    String originalText;
    /**
     * Text captured at focus gain. focusLost compares against it, and Escape restores it.
     */
    private String oldText;
    private final ChangeListener changeListener;
    private final DataChangeListener dataChangeListener;

    protected ChangeListener getChangeListener() {
        return changeListener;
    }

    protected DataChangeListener getDataChangeListener() {
        return dataChangeListener;
    }


    private final NoteFieldComponent.FocusHandler focusHandler;

    private TextFieldEditor textFieldEditor;


    public NotesTextField(ValueType value, boolean isMultiValue,
                          final ChangeListener changeListener, DataChangeListener dataChangeListener, NoteFieldComponent.FocusHandler focusHandler, TextFieldEditor textFieldEditor) {
        super("");
        this.changeListener = changeListener;
        this.dataChangeListener = dataChangeListener;
        this.focusHandler = focusHandler;
        this.textFieldEditor = textFieldEditor;
        setLineWrap(true);
        setFont(new JLabel().getFont());
        setMaximumSize(new Dimension(500,500));
        // Words wrap only for String-valued fields. valueClass parses "1", so a String subclass
        // gives String, while a number subclass gets character wrapping.
        setWrapStyleWord(String.class.isAssignableFrom(valueClass()));
        // A fresh GTextField supplies the border, so the focused look matches a standard text
        // field.
        NotesTextField.oldBorder = new GTextField().getBorder();
        NotesTextField.oldInsets = oldBorder.getBorderInsets(this);
        NotesTextField.oldBackground = getBackground();
        NotesTextField.oldForeground = getForeground();

        // The background only follows the parent's if the field is already inside a container.
        final Container parent = getParent();
        if (parent != null) setBackground(parent.getBackground());


        // The empty border has the same insets as the real one, so text does not shift when the
        // borders swap on focus changes.
        setBorder(new EmptyBorder(NotesTextField.oldInsets.top, NotesTextField.oldInsets.left,
                NotesTextField.oldInsets.bottom, NotesTextField.oldInsets.right));

        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                if ( mouseInside && getRootPane() != null ){
                    getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                }
                oldText = getText();
                if (NotesTextField.oldBorder != null) setBorder(NotesTextField.oldBorder);
                if (NotesTextField.oldBackground != null) setBackground(NotesTextField.oldBackground);
                // Selecting everything on focus lets typing replace the whole value.
                setSelectionStart(0);
                setSelectionEnd(getText().length());
            }

            public void focusLost(FocusEvent e) {
                if ( mouseInside && getRootPane() != null ){
                    getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                setBorder(new EmptyBorder(NotesTextField.oldInsets.top, NotesTextField.oldInsets.left,
                        NotesTextField.oldInsets.bottom, NotesTextField.oldInsets.right));
                setBackground(NotesViewer.BACKGROUND_COLOR);
                setCaretPosition(0);
                // The change listener fires only when the text really changed during this focus
                // period.
                if (!oldText.equals(getText())) {
                    changeListener.stateChanged(new ChangeEvent(this));
                }
            }
        });

        myDocument = new NotesTextFieldDocument(this);
        setDocument(myDocument);
        addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {}

            public void keyPressed(KeyEvent e) {
                // Ctrl+Enter or Shift+Enter inserts a line break. The modifiers are compared with
                // ==, so a key with extra modifiers, such as Ctrl+Shift+Enter, matches neither.
                if ((e.getKeyCode() == KeyEvent.VK_ENTER) && ((e.getModifiers() == KeyEvent.CTRL_MASK) || (e.getModifiers() == KeyEvent.SHIFT_MASK))){
                    // Collapses any selection to the caret before inserting.
                    setSelectionStart(getCaretPosition());
                    setSelectionEnd(getCaretPosition());
                    try{
                        myDocument.insertString(-5, "\n", null);
                    }catch (BadLocationException badException){

                    }
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Escape puts back the text from focus gain, recolours it, and asks the focus
                    // handler to commit.
                    setText(oldText);
                    doCheck(getText());
                    focusHandler.commitOnFocusChange();
                } else if (((e.getKeyCode() == KeyEvent.VK_TAB) && ((e.getModifiers() == KeyEvent.SHIFT_MASK) || (e.getModifiers() == KeyEvent.SHIFT_DOWN_MASK)))){
                    transferFocusBackward();
                } else if (getSelectionEnd() - getSelectionStart() > 0) {
                    if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE){
                        try{
                            myDocument.insertString(getSelectionStart(), " ", null);
                        } catch (BadLocationException badLocation) {
                            Logger.error("Selection length was reported as ("+getSelectionStart()+", "+getSelectionEnd()+") when the text length was "+getText().length());
                        }
                    } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                        try{
                            // Delete first pulls the selection end back by one; for example,
                            // selection 2..6 becomes 2..5.
                            setSelectionEnd(getSelectionEnd()-1);
                            myDocument.insertString(getSelectionStart(), "", null);
                        } catch (BadLocationException badLocation) {
                            Logger.error("Selection length was reported as ("+getSelectionStart()+", "+getSelectionEnd()+") when the text length was "+getText().length());
                        }
                    }
                }
            }

            public void keyReleased(KeyEvent e) {}
        });


        // TextFieldEditor.configureField later lowers this to 40.
        setColumns(80);


        addMouseListener(new MouseAdapter(){
            public void mouseEntered(MouseEvent e){
                mouseInside = true;
                if ( getRootPane() != null ){
                    // An editable field shows a text cursor when focused and a hand cursor when
                    // not, inviting a click. A read-only field keeps the default cursor.
                    if ( textFieldEditor.canEdit() ) {
                        getRootPane().setCursor(Cursor.getPredefinedCursor(isFocusOwner() ? Cursor.TEXT_CURSOR : Cursor.HAND_CURSOR));
                    }else {
                        getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    }
                }
            }
            public void mouseExited(MouseEvent e){
                mouseInside = false;
                if ( getRootPane() != null ){
                    getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });

        // The watermark appears while the text is empty.
        setWatermark(isMultiValue?"Multiple values":"No value");

        // A null value leaves the text empty so the watermark shows.
        if(value != null) {
            setText("" + value);
        }
        com.nordedex.geneious.publicapi.utilities.GuiUtilities.addUndoSupport(this);

        // Snapshot of the initial value; the "" + prefix turns null into "null" rather than
        // failing.
        originalText = "" + getString();
    }

    /** Asks the {@link #focusHandler} to commit; if it returns false, calls {@link java.awt.Component#transferFocus()}. */
    void transferFocusSomewhere() {
        // Focus moves on only when the handler reports that it did not commit.
        if(!focusHandler.commitOnFocusChange()) {
            transferFocus();
        }
    }

    /**
     * Called when a user inserts a character into the text field
     */
    protected abstract void onInsert(int offs, String str, AttributeSet a, String wholeString, NotesTextFieldDocument myDocument) throws BadLocationException;

    /**
     * Parse the given string into the desired type
     * @param s The string representing the value
     * @return The value
     */
    protected ValueType getValueFromString(String s) {
        // Null and empty text both map to null, so subclasses only ever parse non-empty strings.
        if (s == null || s.length() == 0) {
            return null;
        }

        return getValueFromStringWhenNotNullOrEmpty(s);
    }

    private Class valueClass() {
        // Subclasses must parse "1" to a non-null value, or this dereference fails; for example,
        // an Integer field gives Integer.class.
        ValueType value = getValueFromString("1");
        return value.getClass();
    }

    public void setText(String value) {
        // Selects all text and routes an empty insert through myDocument before the superclass
        // replaces the text.
        try {
        	setSelectionStart(0);
        	setSelectionEnd(this.getText().length());
        	myDocument.insertString(0, "", null);
        } catch (BadLocationException bad_loc) {
            System.out.println("BadLocationException!");
        }
        super.setText("5");
        super.setText(value);
    }
    
    /**
     * Parses newValue, which may throw NumberFormatException for number fields. It sets the
     * foreground to red when the editor rejects the value, otherwise to the stored original
     * foreground.
     */
    protected void doCheck(String newValue) {
        ValueType value = getValueFromString(newValue);

        Color newForeground;
        if (textFieldEditor.isValid(value)) {
            newForeground = NotesTextField.oldForeground;
        } else {
            newForeground = Color.red;
        }
        setForeground(newForeground);
    }

    public Dimension getPreferredSize() {
        // With no parent, or a layout with no preferred size, the default size is used.
        if (getParent() == null || getLayout().preferredLayoutSize(getParent()) == null) {
            return super.getPreferredSize();
        }
        final Dimension preferredSize = super.getPreferredSize();
        final Dimension realPreferredSize = new JLabel(getMinimumSizeValue() + "").getPreferredSize();
        // The width is at least 200 but capped by a label showing getMinimumSizeValue. For
        // example, width 120 with label 300 gives min(200, 300) = 200, and label 150 gives 150.
        // The height is unchanged.
        return new Dimension(Math.min(Math.max(preferredSize.width, 200), realPreferredSize.width), preferredSize.height);
    }

    public ValueType getValue() {
        try {
            // Empty text and unparseable numbers both give null.
            return getText().equals("") ? null : getValueFromString(getText());
        } catch (final NumberFormatException nfe) {
            return null;
        }
    }

    public void setValue(ValueType value) {
        if(value == null) {
            setText("");
            return;
        }
        // Rejects values whose runtime class does not fit the parsed class; for example, a Double
        // passed to an Integer field throws.
        if (!valueClass().isAssignableFrom(value.getClass())) {
            throw new IllegalArgumentException("The object must be of type " + valueClass() + ", but was of type " + value.getClass().getCanonicalName() + "!");
        }
        setTextFromValue(value);
    }

    protected void setTextFromValue(final ValueType value) {
        setText("" + value);
    }

    public boolean hasChanges() {
        // The "" + prefix keeps the comparison consistent with how originalText was built.
        return !originalText.equals("" + getString());
    }

    public void resetOriginalValue() {
        originalText = getString();
    }

    /**
     * @return The String represented by the text in the field
     */
    private String getString() {
        return getText();
    }

    public void paintComponent(Graphics g) {
        if (getParent() != null) {
            // Reapplies the viewer background when unfocused and the original background when
            // focused, before every paint while the field has a parent.
            if (!hasFocus()) {
                setBackground(NotesViewer.BACKGROUND_COLOR);
            } else if (NotesTextField.oldBackground != null) {
                setBackground(oldBackground);
            }
        }
        super.paintComponent(g);
    }

    boolean isEmptyHyphen() {
        return valueClass() != String.class && "-".equals(getValue());
    }

    /**
     * @return A value in the type used by this text field that enables the text field to be given the maximum possible size this field can be.
     */
    protected abstract ValueType getMinimumSizeValue();

    /**
     *
     * @param s a non-null, non-empty string to attempt to parse
     * @return The value in the type for this field
     */
    protected abstract ValueType getValueFromStringWhenNotNullOrEmpty(String s);
}
