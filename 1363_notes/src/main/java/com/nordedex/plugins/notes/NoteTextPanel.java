/*
 * Shows one group of document notes as a panel with a titled border and delegates field editing to
 * an inner options panel built by u.a. A panel can start as a disabled placeholder: it paints a
 * gradient tile with a type icon and the note's description, and holds an empty spacer the size of
 * the real panel. A mouse release inside it calls activate, which swaps the real panel in, fades
 * the placeholder drawing out from a background thread and notifies change listeners. Change
 * events from the inner panel pass through myListener to every registered ChangeListener, and a
 * click in the border's delete bounds sends a "Delete Note" ActionEvent to the action listeners.
 * The queries near the end each walk the components returned by the inner panel.
 */
package com.nordedex.plugins.notes;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.notes.notespanel.d;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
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

public class NoteTextPanel extends JPanel {
    private DocumentNote[] notes;
    private final boolean hasChanges;
    private boolean editable;
    private java.util.List<ActionListener> actionListeners;
    private java.util.List<ChangeListener> changeListeners;
    private u.NotesOptionsPanel panel;
    private boolean hover = false;
    /**
     * A value of -1 means no fade is running. It is volatile because the animation thread writes
     * it while paint reads it on the painting thread.
     */
    private volatile int animationFrame = -1;
    /**
     * With the 30 ms sleep in activate, a fade runs for about 8 * 30 = 240 ms.
     */
    private int NUMBER_OF_FRAMES = 8;

    /**
     * Handed to the inner panel by init and also called directly by activate. It relays each event
     * unchanged to every registered listener, in the order they were added.
     */
    private ChangeListener myListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            for (ChangeListener changeListener : changeListeners) {
                changeListener.stateChanged(e);
            }
        }
    };

    /**
     * Only placeholders get this listener, and activate removes it. The hover flag it sets changes
     * only the bottom colour of the placeholder gradient.
     */
    private MouseAdapter hoverAdapter = new MouseAdapter() {
        public void mouseEntered(MouseEvent e) {
            hover = true;
            repaint();
        }

        public void mouseExited(MouseEvent e) {
            hover = false;
            repaint();
        }
    };

    private boolean isSpecialPanel = false;

    public NoteTextPanel(DocumentNote[] notes, boolean hasChanges, boolean isSpecialPanel, boolean editable) {
        // Both flags must be set before init, which reads isSpecialPanel to pick spacer or real
        // panel and passes editable to the border.
        this.isSpecialPanel = isSpecialPanel;
        this.hasChanges = hasChanges;
        this.editable = editable;

        init(hasChanges, notes);

        setEnabled(!isSpecialPanel);
        if (isSpecialPanel) {
            addMouseListener(new MouseAdapter() {

                public void mouseReleased(MouseEvent e) {
                    // A release outside the visible area, such as the end of a drag that left the
                    // panel, does not activate it.
                    if (getVisibleRect().contains(e.getPoint())) {
                        activate(true);
                        firstComponentRequestFocus();
                    }
                }
            });
            addMouseListener(hoverAdapter);
        }
    }

    private void init(boolean hasChanges, DocumentNote[] notes) {
        // A click anywhere on the panel asks for keyboard focus.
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
        // The border title comes from the first non-null note; for {null, n1} it is n1's name. An
        // empty or all-null array is rejected just below.
        for (DocumentNote note : notes) {
            if (note != null) {
                name = note.getName();
                break;
            }
        }
        if (name == null) {
            throw new IllegalArgumentException("The list of document notes must have at least one non-null note");
        }
        final NotesTitledBorder border = new NotesTitledBorder(name, editable);
        setBorder(border);
        final NoteTextPanel thisPanel = this;
        addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                // The delete bounds can be null, and then clicks never fire a delete event. Each
                // listener gets its own ActionEvent with this panel as source and id 0.
                if (border.getDeleteBounds() != null) {
                    if (border.getDeleteBounds().contains(e.getPoint())) {
                        for (ActionListener listener : actionListeners) {
                            listener.actionPerformed(new ActionEvent(thisPanel, 0, "Delete Note"));
                        }
                    }
                }
            }

            // mouseMoved is no longer delivered once the pointer leaves, so the rollover state has
            // to be cleared here.
            public void mouseExited(MouseEvent e) {
                border.setRolledover(false);
                repaint();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                boolean was = border.getRolledover();
                if (border.getDeleteBounds() != null && border.getDeleteBounds().contains(e.getPoint())) {
                    border.setRolledover(true);
                } else {
                    border.setRolledover(false);
                }
                // Repaints only when the rollover state flips, not on every mouse move.
                if (was != border.getRolledover()) {
                    repaint();
                }
            }
        });
        setBackground(NotesViewer.a_4);
        this.notes = notes;
        // The inner panel is built even for placeholders, so getNotesComponents works before
        // activation and activate has a panel to swap in.
        panel = u.a(this.notes, myListener, thisPanel);
        // The constructor calls setEnabled only after init, so this copies the component's default
        // enabled state.
        panel.setEnabled(isEnabled());
        setLayout(new FlowLayout(FlowLayout.LEFT));
        if (!isSpecialPanel) {
            add(panel);
        } else {
            // The transparent spacer copies the real panel's preferred size, so the placeholder
            // takes up the same layout space before the swap.
            JPanel temp = new JPanel();
            temp.setOpaque(false);
            temp.setPreferredSize(panel.getPreferredSize());
            add(temp);

        }
    }

    /**
     * This does nothing unless the panel is a placeholder, and it clears the flag, so it runs at
     * most once. It removes the last child, which init added as the spacer, and then adds the real
     * panel.
     */
    void activate(boolean animate) {
        if (!isSpecialPanel) {
            return;
        }
        isSpecialPanel = false;
        setEnabled(true);
        if (panel != null) {
            remove(getComponentCount() - 1);
            add(panel);
        }
        removeMouseListener(hoverAdapter);
        if (animate) {
            animationFrame = 0;
            new Thread() {
                public void run() {
                    // Frames 0 to 7 each trigger a repaint; paint turns frame n into an overlay
                    // alpha of (8 - n) / 8. Resetting to -1 ends the overlay.
                    while (animationFrame < NUMBER_OF_FRAMES) {
                        repaint();
                        animationFrame++;
                        ThreadUtilities.sleep(30);
                    }
                    animationFrame = -1;
                }
            }.start();
        }
        // Listeners are told about the activation whether or not it is animated.
        myListener.stateChanged(new ChangeEvent(this));
    }

    public void invalidate() {
        super.invalidate();
    }

    void remove() {
        isRemoved = true;
    }

    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        // The height is at least 76 px: a layout height of 50 becomes 76, while 120 stays 120.
        return new Dimension(dim.width, Math.max(76, dim.height));
    }

    public Dimension getMinimumSize() {
        // Minimum size equals preferred size, so layouts cannot squeeze the panel below it.
        return getPreferredSize();
    }

    /**
     * Loaded once per class. The MediaTracker wait blocks until the three icons load, so paint can
     * read their sizes. The keys are matched against note type codes in paint, and any other code
     * gets no icon or text.
     */
    final static Map<String, Image> specialPanelImageMap = new HashMap<String, Image>();
    static{
        Image textImage = IconUtilities.getImage("textNote_64.png");
        Image dateImage = IconUtilities.getImage("dateNote_64.png");
        Image numberImage = IconUtilities.getImage("numberNote_64.png");
        MediaTracker temp = new MediaTracker(new Canvas());
        temp.addImage(textImage, 0);
        temp.addImage(dateImage, 0);
        temp.addImage(numberImage, 0);
        try {
            temp.waitForAll();
        } catch (InterruptedException e) {
            //do nothing
        }
        specialPanelImageMap.put("Text", textImage);
        specialPanelImageMap.put("Date", dateImage);
        specialPanelImageMap.put("Number", numberImage);
    }

    static final int DELETE_BUTTON = 0;
    private boolean isRemoved;

    public void paint(Graphics g) {
        // The frame is read once, so the branch test and the alpha use the same value while the
        // animation thread keeps incrementing it.
        int currentAnimationFrame = animationFrame;
        if (isRemoved) {
            return;
        }
        // A placeholder paints only the tile, not its children. During a fade, the real children
        // are painted first and the tile is drawn over them with falling alpha.
        if (isSpecialPanel || (currentAnimationFrame >= 0)) {
            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (!isSpecialPanel) {
                super.paint(g);
                try {
                    // Frame 2 gives (8 - 2) / 8 = 0.75; over frames 0 to 7 the alpha runs from 1.0
                    // down to 0.125. AlphaComposite.getInstance rejects alpha outside 0 to 1.
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (NUMBER_OF_FRAMES - currentAnimationFrame) / NUMBER_OF_FRAMES));
                }
                catch(IllegalArgumentException e) {
                    assert false : e.getClass().getName() + ": " + e.getMessage() + " NUMBER_OF_FRAMES="
                            + NUMBER_OF_FRAMES + ", animationFrame=" + currentAnimationFrame;
                    e.printStackTrace();
                }
            }
            Color borderColor = null;
            if (hover) {
                borderColor = new Color(219, 219, 219);
            } else {
                borderColor = new Color(239, 239, 239);
            }
            // A vertical gradient from white at the top to the border colour at the bottom; hover
            // makes the bottom darker.
            g2d.setPaint(new GradientPaint(0, 0, Color.white, 0, getHeight(), borderColor));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(borderColor);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            String code = null;
            String value = null;
            // Type code and description come from the first non-null note. Without one, or without
            // an icon for the code, only the background and outline are drawn.
            for (DocumentNote note : notes) {
                if (note != null) {
                    code = note.getNoteTypeCode();
                    value = note.getDescription();
                    break;
                }
            }
            if (code == null) {
                return;
            }
            Image panelImage = specialPanelImageMap.get(code);
            if (panelImage == null) {
                return;
            }
            // The icon sits 5 px from the left edge and is centred vertically.
            g.drawImage(panelImage, 5, (getHeight() - panelImage.getHeight(null)) / 2, null);
            Font f = new Font("Arial", Font.ITALIC, 40);
            g.setFont(f);
            FontMetrics metrics = g.getFontMetrics(f);
            int yBaseline = metrics.getDescent();
            int yAscent = metrics.getAscent();
            // The text starts 10 px past the icon's right edge. The baseline is height/2 + (ascent
            // - descent)/2, which centres the glyphs: height 76, ascent 37 and descent 9 give 38 +
            // 14 = 52.
            Point location = new Point(15 + panelImage.getWidth(null), getHeight() / 2 + (yAscent - yBaseline) / 2);

            g.setColor(Color.lightGray);
            // Drawn first in light grey, 1 px up and to the left, then in dark grey at the same
            // place to give a shadow. Both calls pass v.a the width left to the right of the text
            // start.
            g.drawString(v.a(value, f, getWidth() - location.x, 1, g2d), location.x - 1, location.y - 1);

            g.setColor(Color.darkGray);
            g.drawString(v.a(value, f, getWidth() - location.x, 1, g2d), location.x, location.y);
        } else {
            super.paint(g);
        }
    }

    boolean hasChanges() {
        // A placeholder never reports changes. A true constructor flag short-circuits, and
        // otherwise any component whose b_2 returns true counts.
        if (isSpecialPanel) {
            return false;
        }
        if (hasChanges) {
            return true;
        }
        java.util.List<d> list = getNotesComponents();
        for (d component : list) {
            if (component.b_2()) {
                return true;
            }
        }
        return false;
    }

    public d getNotesComponent(String fieldCode) {
        List<d> notesComponents = getNotesComponents();
        // Linear search that returns the first component whose c() equals fieldCode, or null if
        // none matches.
        for (d nt : notesComponents) {
            if (nt.c().equals(fieldCode)) {
                return nt;
            }
        }
        return null;
    }

    /**
     * Sets the value of a field. Does nothing if there is no component for the field.
     *
     * @param fieldCode The code of the field to change
     * @param newValue  The new value of the field
     */
    public void setValue(String fieldCode, Object newValue) {
        d c = getNotesComponent(fieldCode);
        if (c != null) {
            c.a_9(newValue);
        }
    }

    /**
     * Duplicates are allowed, so a listener added twice gets each event twice; the remove methods
     * drop one occurrence.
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


    java.util.List<d> getNotesComponents() {
        // Delegates to the inner panel, which exists for placeholders too.
        return panel.getNotesComponents();
    }

    DocumentNote getFirstNonNullNote() {
        // Returns null for a null array and throws if every element is null.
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
        // True only if every component's d() returns true; an empty list gives true.
        for (d component : getNotesComponents()) {
            if (!component.d()) {
                return false;
            }
        }
        return true;
    }

    boolean conformsToConstraints() {
        // True only if every component's c_2 returns true; an empty list gives true.
        for (d component : getNotesComponents()) {
            if (!component.c_2()) {
                return false;
            }
        }
        return true;
    }

    void firstComponentRequestFocus() {
        List<d> notesComponents = getNotesComponents();
        // Only the first component is asked, and only when its a_7 returns true; with no
        // components nothing happens.
        if (notesComponents.size() > 0 && notesComponents.get(0).a_7()) {
            notesComponents.get(0).a_10();
        }
    }

    /**
     * Looks the note type up by the first non-null note's code and returns "" when it is unknown.
     * Otherwise the result is the bold type name, a rule, and a table with one row per component:
     * the field name, looked up by the component's c(), next to its b_3 value.
     */
    String toHTML() {
        java.util.List<d> notesComponents = getNotesComponents();
        DocumentNoteType type = DocumentNoteUtilities.getNoteType(getCode());
        if (type == null) {
            return "";
        }
        String name = type.getName();
        String text = "<table>";
        for (d component : notesComponents) {
            text += ("<tr><td align=\"right\"><b>" + type.getField(component.c()).getName() + ": </b></td>");
            text += ("<td>" + component.b_3() + "</td></tr>");
        }
        text += "</table>";
        return "<b>" + name + "</b><hr>" + text;
    }
}
