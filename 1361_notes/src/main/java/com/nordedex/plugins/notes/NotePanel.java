/*
 * Builds a bordered Swing panel that shows one note type's fields for the notes of one or more
 * documents. The first non-null note supplies the title and the type code. The constructor sets up
 * mouse handling, a titled border with a delete area, and an options panel from NoteUtils whose
 * change events are passed on to the registered change listeners. A special panel starts disabled
 * and paints a placeholder with an icon and description; a click calls activate, which swaps in
 * the real options panel and runs a short fade driven by a background thread that writes
 * animationFrame. Callers ask the options panel's components for changes, validity and HTML
 * output.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.notes.notespanel.NotesComponent;
import com.nordedex.utilities.FontUtilities;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NotePanel extends JPanel {

    /**
     * May hold null entries; init rejects an array where every entry is null, and paint, getCode
     * and getDisplayableName use the first non-null element.
     */
    private DocumentNote[] notes;
    /**
     * Set once from the constructor's needsSaving argument; it makes hasChanges report true even
     * when no component has changed, unless the panel is still special.
     */
    final private boolean hasChanges;
    private boolean editable;
    private List<ActionListener> actionListeners;
    private List<ChangeListener> changeListeners;

    private NoteUtils.NotesOptionsPanel panel;
    private boolean hover = false;
    /**
     * Current fade frame, counting from 0 up to NUMBER_OF_FRAMES while the activation fade runs,
     * and -1 otherwise; it is volatile because the animation thread writes it while the painting
     * thread reads it.
     */
    private volatile int animationFrame = -1;
    private int NUMBER_OF_FRAMES = 8;
	/**
	 * Given to the options panel as its change listener and also called by activate, so every
	 * registered change listener hears about both field edits and activation.
	 */
	private ChangeListener myListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            for (ChangeListener changeListener : changeListeners) {
                changeListener.stateChanged(e);
            }
        }
    };

    /**
     * Attached only to special panels, where it toggles the hover flag that darkens the
     * placeholder gradient; activate removes it again.
     */
    private MouseAdapter hoverAdapter = new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent e) {
            hover = true;
            repaint();
        }

        @Override
        public void mouseExited(MouseEvent e) {
            hover = false;
            repaint();
        }
    };
    private boolean isSpecialPanel = false;
    /**
     * Event ID sent to action listeners when the border's delete area is clicked.
     */
    static final int DELETE_BUTTON = 0;

    /**
     * @param notes         the notes to display to the user. May be 1 or more notes. There may be some null
     *                      elements in the array but at least one note must be non-null.
     * @param needsSaving   whether the note panel has changed from the values stored in the notes or not
     * @param isSpecial     the panel is considered 'special' and is shown as a placeholder until it is activated
     * @param isEditable    indicates whether the user is able to edit the value
     */
    public NotePanel(DocumentNote[] notes, boolean needsSaving, boolean isSpecial, boolean isEditable) {
        // These fields are set before init because init reads editable for the title and
        // isSpecialPanel to choose which child to add.
        this.isSpecialPanel = isSpecial;
        this.hasChanges = needsSaving;
        this.editable = isEditable;

        init(needsSaving, notes);

        // A special panel stays disabled until activate enables it.
        setEnabled(!isSpecial);

        if (isSpecial) {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Only a release inside the visible area activates the panel, so a press that
                    // is dragged off the panel does nothing.
                    if (getVisibleRect().contains(e.getPoint())) {
                        activate(true);
                        firstComponentRequestFocus();
                    }
                }
            });
            addMouseListener(hoverAdapter);
        }
    }
    
	public boolean isEditable(){
    	return this.editable;
    }

    private void init(boolean needsSaving, final DocumentNote[] notes) {

        // A click anywhere on the panel takes keyboard focus.
        addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                requestFocus();
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        actionListeners = new ArrayList<ActionListener>();
        changeListeners = new ArrayList<ChangeListener>();

        String name = null;

        // The title comes from the first non-null note; if every entry is null, name stays null
        // and construction fails below.
        for (DocumentNote note : notes) {
            if (note != null) {
                name = getDisplayableName(note, isEditable());
                break;
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("The list of document notes must have at least one non-null note");
        }

        final NotesTitledBorder titledBorder = new NotesTitledBorder(name, editable);
        setBorder(titledBorder);

        final NotePanel self = this;
        // A click inside the border's delete bounds sends one ActionEvent with ID DELETE_BUTTON to
        // each action listener, in the order they were added.
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (titledBorder.getDeleteBounds() != null &&
                    titledBorder.getDeleteBounds().contains(e.getPoint())) {
                    for (ActionListener actionListener : actionListeners) {
                        actionListener.actionPerformed(
                                new ActionEvent(self, DELETE_BUTTON, "Delete Note"));
                    }
                }
            }

            public void mouseExited(MouseEvent e) {
                titledBorder.setRolledover(false);
                repaint();
            }
        });
        // Rollover state follows the pointer over the delete bounds, and the panel repaints only
        // when that state flips, not on every mouse move.
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                boolean rolledOverWas = titledBorder.getRolledover();
                if (titledBorder.getDeleteBounds() != null &&
                        titledBorder.getDeleteBounds().contains(e.getPoint())) {
                    titledBorder.setRolledover(true);
                } else {
                    titledBorder.setRolledover(false);
                }
                if (rolledOverWas != titledBorder.getRolledover()) {
                    repaint();
                }
            }
        });
        setBackground(NotesViewer.backgroundColor);

        this.notes = notes;


        panel = NoteUtils.createOptionsPanel(this.notes, myListener, self);
        panel.setEnabled(isEnabled());
        setLayout(new BorderLayout());
        // A special panel holds a transparent spacer with the options panel's preferred size, so
        // its height matches the real content that activate later puts in its place.
        if (!isSpecialPanel) {
            add(panel);
        } else {
            JPanel temp = new JPanel();
            temp.setOpaque(false);
            temp.setPreferredSize(panel.getPreferredSize());
            add(temp);
        }
    }

    private String getDisplayableName(DocumentNote note, boolean isEditable) {
        // For a type code with no registered type, a code with exactly one hyphen such as
        // "abc-Weight" gives "Weight (created by abc)", or "Weight (created by abc, read-only)"
        // when not editable; any other code is shown whole.
        if(DocumentNoteUtilities.getNoteType(note.getNoteTypeCode()) == null) {
            //the type of the note is not registered, so the name is derived from its type code
            String s = note.getNoteTypeCode();
            String[] split = s.split("-");
            if(split.length == 2) {
                return split[1] + " (created by " + split[0] + (isEditable ? "" : ", read-only") + ")";
            } else {
                return s + (isEditable ? "" : " (read-only)");
            }
        }
        return note.getName() + (isEditable ? "" : " (read-only)");
    }

    void activate(boolean doAnimation) {
        // Only the first call has an effect, because the flag is cleared right after this check.
        if (!isSpecialPanel) {
            return;
        }
        isSpecialPanel = false;
        setEnabled(true);
        if (panel != null) {
            // Removes the last child, which is the spacer placed by init, and puts the options
            // panel in its place.
            remove(getComponentCount() - 1);
            add(panel);
        }
        removeMouseListener(hoverAdapter);
        if (doAnimation) {
            animationFrame = 0;
            // The thread repaints NUMBER_OF_FRAMES times, 30 ms apart, while advancing
            // animationFrame, then sets it back to -1 so that paint returns to plain Swing
            // drawing.
            new Thread() {
                public void run() {
                    while (animationFrame < NUMBER_OF_FRAMES) {
                        repaint();
                        animationFrame++;
                        ThreadUtilities.sleep(30);
                    }
                    animationFrame = -1;
                }
            }.start();
        }
        // Tells the change listeners that the panel is now active.
        myListener.stateChanged(new ChangeEvent(this));
    }

    public void invalidate() {
        super.invalidate();
    }

    private boolean isRemoved;

    void remove() {
        // Only sets a flag; from then on paint draws nothing for this panel.
        isRemoved = true;
    }

    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        // Height is at least 76 pixels, while the width is whatever the layout computes.
        return new Dimension(preferredSize.width, Math.max(76,preferredSize.height));
    }

    public Dimension getMinimumSize() {
        // Matches the preferred size so that layouts cannot squeeze the panel below its 76-pixel
        // height.
        return getPreferredSize();
    }

    /**
     * Placeholder icons keyed by note type code; paint draws the icon and description only when
     * the type code equals one of these keys.
     */
    final static Map<String, Image> specialPanelImageMap = new HashMap<String, Image>();
    static {
        Image i_1 = IconUtilities.getImage("textNote_64.png");
        Image i_2 = IconUtilities.getImage("dateNote_64.png");
        Image i_3 = IconUtilities.getImage("numberNote_64.png");
        // Waits for all three images to load so their widths and heights are known when paint
        // first uses them; an interruption just ends the wait early.
        MediaTracker mediaTracker = new MediaTracker(new Canvas());
        mediaTracker.addImage(i_1, DELETE_BUTTON);
        mediaTracker.addImage(i_2, DELETE_BUTTON);
        mediaTracker.addImage(i_3, DELETE_BUTTON);
        try {
            mediaTracker.waitForAll();
        } catch (InterruptedException e) {
        }
        specialPanelImageMap.put("Text", i_1);
        specialPanelImageMap.put("Date", i_2);
        specialPanelImageMap.put("Number", i_3);
    }

    public void paint(Graphics g) {
        // Reads the volatile frame once, so every check and the alpha below use the same value
        // while the thread keeps advancing it.
        int anim = animationFrame;
        if (isRemoved) {
            return;
        }

        // Normal panels outside the fade use ordinary Swing painting.
        if (!isSpecialPanel && anim < 0) {
            super.paint(g);
            return;
        }
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // During the fade the real content is painted first and the placeholder is drawn over it
        // with alpha (NUMBER_OF_FRAMES - frame) / NUMBER_OF_FRAMES; with 8 frames, frame 0 is
        // opaque and frame 6 gives 0.25.
        if (!isSpecialPanel) {
            super.paint(g);
            try {
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(NUMBER_OF_FRAMES - anim) / (float)(NUMBER_OF_FRAMES)));
            } catch (IllegalArgumentException e) {
                assert false : e.getClass().getName() + ": " + e.getMessage() + " NUMBER_OF_FRAMES=" + NUMBER_OF_FRAMES + ", animationFrame=" + anim;
                e.printStackTrace();
            }
        }

        // The gradient runs from white at the top to light grey at the bottom, and is darker while
        // the pointer hovers.
        Color hoverColor;
        if (hover) {
            hoverColor = new Color(219,219,219);
        } else {
            hoverColor = new Color(239,239,239);
        }
        g2d.setPaint(new GradientPaint(0, 0, Color.white,
                0, getHeight(), hoverColor));
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(hoverColor);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

        String type = null;
        String description = null;
        // Type and description come from the first non-null note; without one, only the background
        // and frame are drawn.
        for (DocumentNote note : notes) {
            if (note != null) {
                type = note.getNoteTypeCode();
                description = note.getDescription();
                break;
            }
        }
        if (type == null) {
            return;
        }

        if (specialPanelImageMap.get(type) != null) {
            Image image = specialPanelImageMap.get(type);
            g.drawImage(image, 5, (getHeight() - image.getHeight(null))/2, null);

            Font font = FontUtilities.a(com.nordedex.geneious.laf.g.g(), 2, 40);
            g.setFont(font);
            FontMetrics tempFontMetrics = g.getFontMetrics(font);
            int decent = tempFontMetrics.getDescent();
            int height = tempFontMetrics.getAscent();
            // The icon sits at x 5, so text starts 10 pixels past its right edge; y puts the
            // baseline half of (ascent minus descent) below the panel's middle, which centres the
            // glyphs vertically.
            Point point = new Point(15 + image.getWidth(null), (height - decent)/2 + getHeight()/2);
            g.setColor(Color.lightGray);
            // The description is fitted to the remaining width and drawn twice, first in light
            // grey one pixel up and to the left, then in dark grey, which gives the text a
            // shadowed edge.
            g.drawString(NoteTextUtils.fitText(description, font, getWidth() - point.x, 1, g2d), point.x - 1, point.y  - 1);
            g.setColor(Color.darkGray);
            g.drawString(NoteTextUtils.fitText(description, font, getWidth() - point.x, 1, g2d), point.x, point.y);
        }
    }


    boolean hasChanges() {
        // Special panels never report changes; otherwise either the constructor flag or any
        // changed component counts.
        if (isSpecialPanel) {
            return false;
        }

        if (hasChanges) {
            return true;
        }
        List<NotesComponent> tempComponents = getNotesComponents();
        for (NotesComponent tempComponent : tempComponents) {
            if (tempComponent.hasChanges()) {
                return true;
            }
        }

        return false;
    }

    public NotesComponent getNotesComponent(String fieldCode) {
        List<NotesComponent> tempComponents = getNotesComponents();
        for (NotesComponent tempComponent : tempComponents) {
            // Returns the first component whose code equals fieldCode, or null if none does.
            if (tempComponent.getCode().equals(fieldCode)) {
                return tempComponent;
            }
        }
        return null;
    }

    public void setValue(String code, Object value) {
        NotesComponent component = getNotesComponent(code);
        // An unknown code is ignored.
        if (component != null) {
            component.setValue(value);
        }
    }

    /**
     * @param listener - added listener will receive an ActionEvent.getID() == NotePanel.DELETE_BUTTON when the
     *                 delete button for the note is pressed.
     */
    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    void removeActionListener(ActionListener listener) {
        actionListeners.remove(listener);
    }

    boolean addChangeListener(ChangeListener listener) {
        return changeListeners.add(listener);
    }

    public boolean removeChangeListener(ChangeListener changeListener) {
        return changeListeners.remove(changeListener);
    }

    List<NotesComponent> getNotesComponents() {
        // panel is created in init for special panels too, so this works even before the options
        // panel is shown.
        return panel.getNotesComponents();
    }

    DocumentNote getFirstNonNullNote() {
        // Returns null only when the array itself is null; an array holding only nulls throws
        // instead, a case init already rejects.
        if (notes == null) {
            return null;
        }
        for (DocumentNote note : notes) {
            if (note != null) {
                return note;
            }
        }
        throw new RuntimeException("All values in the notes array are null!!");
    }
    String getCode() {
        return getFirstNonNullNote().getNoteTypeCode();
    }

    boolean isSpecialPanel() {
        return isSpecialPanel;
    }

    boolean hasNoChangesAndIsMultiValue() {
        // Every component must be an unchanged multi-value one; an empty component list gives
        // true.
        for (NotesComponent component : getNotesComponents()) {
            if (!component.isUnchangedMultiValue()) {
                return false;
            }
        }
        return true;
    }

    boolean conformsToConstraints() {
        // One invalid component fails the whole panel, while an empty component list passes.
        for (NotesComponent component : getNotesComponents()) {
            if (!component.isValid()) {
                return false;
            }
        }
        return true;
    }

    void firstComponentRequestFocus() {
        List<NotesComponent> components = getNotesComponents();
        if (components.size() > 0 && components.get(0).isFocusable()) {
            components.get(0).requestFocus();
        }
    }

    String toHTML() {
        // Builds the bold type name, a horizontal rule, and a two-column table with each field's
        // name and value HTML per component; an unregistered type gives an empty string.
        List<NotesComponent> components = getNotesComponents();

        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(getCode());
        if(noteType == null){
            return "";
        }        
        String noteName = noteType.getName();
        String html = "<table>";
        for (NotesComponent component : components) {
            html += "<tr><td align=\"right\">" + "<b>" + noteType.getField(component.getCode()).getName() + ": </b></td>";
            html += "<td>" + component.getValueHtml() + "</td></tr>";
        }
        html += "</table>";

        html = "<b>" + noteName + "</b>" +"<hr>" + html;
        return html;
    }
}
