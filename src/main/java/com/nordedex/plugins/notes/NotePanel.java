package com.nordedex.plugins.notes;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.notes.notespanel.FieldEditor;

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

/**
 * Contains the title, delete button, and the components displayed inside a DocumentNote
 *
 */
public class NotePanel extends JPanel {

    private DocumentNote[] notes;
    private final boolean hasChanges;
    private boolean editable;
    private List<ActionListener> actionListeners;
    private List<ChangeListener> changeListeners;
    private NoteUtilities.NotesOptionsPanel panel;
    private boolean hover = false;
    /**
     * -1 means no fade is running; 0 to NUMBER_OF_FRAMES-1 is the current fade step. Volatile
     * because the animation thread writes it while paint reads it.
     */
    private volatile int animationFrame = -1;
    private int NUMBER_OF_FRAMES = 8;

    // the notes put into a panel all broadcast these events to this panel.
    private ChangeListener myListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            for (ChangeListener listener : changeListeners) {
                listener.stateChanged(e);
            }
        }
    };

    private MouseAdapter hoverAdapter = new MouseAdapter(){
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
    final static int DELETE_BUTTON = 0;
    private boolean isRemoved;

    /**
     * A special panel starts disabled and shows only a placeholder until the user clicks it, which
     * calls activate.
     */
    public NotePanel(DocumentNote[] notes, boolean hasChanges, boolean isSpecialPanel, boolean editable) {
        this.isSpecialPanel = isSpecialPanel;
        this.hasChanges = hasChanges;
        this.editable = editable;
        init(hasChanges, notes);

        setEnabled(!isSpecialPanel);
        if(isSpecialPanel) {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Only a release inside the visible area activates, so a press that is dragged
                    // off the panel does nothing.
                    if(getVisibleRect().contains(e.getPoint())) {
                        activate(true);
                        firstComponentRequestFocus();
                    }
                }
            });

            addMouseListener(hoverAdapter);
        }
    }

    /**
     * Throws IllegalArgumentException when notes holds no non-null note, since the border title
     * and note type come from the first non-null note.
     */
    private void init(boolean hasChanges, DocumentNote[] notes) {

        this.addMouseListener(new MouseListener(){

            public void mouseClicked(MouseEvent e) {
                NotePanel.this.requestFocus();
            }

            public void mousePressed(MouseEvent e) {}

            public void mouseReleased(MouseEvent e) {}

            public void mouseEntered(MouseEvent e) {}

            public void mouseExited(MouseEvent e) {}

        });

        actionListeners = new ArrayList<ActionListener>();
        changeListeners = new ArrayList<ChangeListener>();

        String name = null;
        for(DocumentNote dn : notes) {
            if(dn != null) {
                name = dn.getName();
                break;
            }
        }
        if(name == null) {
            throw new IllegalArgumentException("The list of document notes must have at least one non-null note");
        }
        final NotesTitledBorder border = new NotesTitledBorder(name, editable);
        setBorder(border);
        final NotePanel notePanel = this;
        this.addMouseListener(new MouseAdapter(){
            @Override
             public void mouseClicked(MouseEvent e) {
                // The delete bounds can be null, for example when the border has no delete button,
                // so they are checked before use.
                if(border.getDeleteBounds() != null &&
                        border.getDeleteBounds().contains(e.getPoint())) {
                    for(ActionListener l : actionListeners) {
                        l.actionPerformed(new ActionEvent(notePanel, DELETE_BUTTON, "Delete Note"));
                    }
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                border.setRolledover(false);
                repaint();
            }
        });

        this.addMouseMotionListener(new MouseMotionAdapter(){
            @Override
            public void mouseMoved(MouseEvent e) {
                boolean somethingHasChanged = false;
                boolean wasRolledover = border.getRolledover();
                if(border.getDeleteBounds() != null &&
                        border.getDeleteBounds().contains(e.getPoint())) {
                     border.setRolledover(true);
                 }else{
                     border.setRolledover(false);
                 }
                // Repaints only when the rollover state flips, not on every mouse move.
                somethingHasChanged = wasRolledover != border.getRolledover();
                if(somethingHasChanged) {repaint();}
            }
        });

        setBackground(NotesViewer.backgroundColor);

        this.notes = notes;

        this.panel = NoteUtilities.createOptionsPanel(this.notes, myListener, notePanel);

        panel.setEnabled(this.isEnabled());
        
        setLayout(new BorderLayout());

        if(!isSpecialPanel) {
            add(this.panel);
        }else{
            JPanel empty = new JPanel();
            empty.setOpaque(false);

            empty.setPreferredSize(panel.getPreferredSize());
            add(empty);
        }
    }

    /**
     * Does nothing after the first call. It swaps the placeholder for the options panel,
     * optionally fades out the special look, and then fires a change event.
     */
    void activate(boolean animate) {
        if(!isSpecialPanel){return;}
        isSpecialPanel = false;
        setEnabled(true);
        if(panel != null) {
            // Removes the last child, which is the placeholder added in init.
            remove(getComponentCount()-1);
            add(panel);
        }
        removeMouseListener(hoverAdapter);

        if(animate) {
            animationFrame = 0;
            // Steps the frame counter every 30 ms for NUMBER_OF_FRAMES steps, then sets it back to
            // -1; paint reads it to fade the overlay out.
            new Thread(){
                @Override
                public void run() {
                    while(animationFrame < NUMBER_OF_FRAMES) {
                        repaint();
                        animationFrame++;
                        ThreadUtilities.sleep(30);
                    }
                    animationFrame = -1;
                }
            }.start();
        }
        myListener.stateChanged(new ChangeEvent(this));
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    void remove() {
        isRemoved = true;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension prefSize = super.getPreferredSize();
        // Height never goes below 76 pixels, which leaves room for the 64 pixel type icon.
        return new Dimension(prefSize.width, Math.max(76, prefSize.height));
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }


    /**
     * Keyed by note type code; types with no entry are drawn without icon or caption.
     */
    static final Map<String,Image> specialPanelImageMap = new HashMap<String, Image>();
    static {
        Image textImage = IconUtilities.getImage("textNote_64.png");
        Image dateImage = IconUtilities.getImage("dateNote_64.png");
        Image numberImage = IconUtilities.getImage("numberNote_64.png");
        // Waits until the icons are fully loaded, so their width and height are known when paint
        // first centres them.
        MediaTracker mt = new MediaTracker(new Canvas());
        mt.addImage(textImage, 0);
        mt.addImage(dateImage, 0);
        mt.addImage(numberImage, 0);
        try {
            mt.waitForAll();
        } catch (InterruptedException e) {}
        specialPanelImageMap.put("Text", textImage);
        specialPanelImageMap.put("Date", dateImage);
        specialPanelImageMap.put("Number", numberImage);
    }

    @Override
    public void paint(Graphics g) {
        // Reads the volatile frame once, so one paint uses the same value even while the animation
        // thread moves on.
        final int animationFrames = animationFrame;
        if(isRemoved){return;}
        // Normal painting is used unless the panel is still special or a fade is running.
        if(!(isSpecialPanel || animationFrames >= 0)){
            super.paint(g);
            return;
        }
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if(!isSpecialPanel) {
            super.paint(g);
            try{
                // Overlay alpha is (frames - frame) / frames, e.g. frame 2 of 8 gives 0.75, so the
                // overlay fades out over the real content.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    (float)(NUMBER_OF_FRAMES - animationFrames) / (float)NUMBER_OF_FRAMES));
            }catch(IllegalArgumentException e) {
                assert false : e.getClass().getName() + ": " + e.getMessage() + " NUMBER_OF_FRAMES=" + NUMBER_OF_FRAMES + ", animationFrame=" + animationFrames;
                e.printStackTrace();
            }
        }
        Color endColor;
        if(!hover) {
            endColor = new Color(0xEF,0xEF,0xEF);
        }else{
            endColor = new Color(0xDB,0xDB,0xDB);
        }

        g2d.setPaint(new GradientPaint(0, 0, Color.white, 0, getHeight(), endColor));
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(endColor);
        g.drawRect(0, 0, this.getWidth()-1, this.getHeight()-1);

        String noteType = null;
        String caption = null;
        for(DocumentNote d : notes) {
            if(d!= null) {
                noteType = d.getNoteTypeCode();
                caption = d.getDescription();
                break;
            }
        }
        if(noteType == null) {return;}

        final int BUFFER = 5;
        Image typeImageToUse = specialPanelImageMap.get(noteType);
        if(typeImageToUse != null) {
            // The icon is centred vertically and inset by BUFFER from the left.
            g.drawImage(typeImageToUse, BUFFER, (getHeight() - typeImageToUse.getHeight(null))/2, null);

            Font f = new Font("Arial", Font.ITALIC, 40);
            g.setFont(f);
            FontMetrics fm = g.getFontMetrics(f);
            int descent = fm.getDescent();
            int ascent = fm.getAscent();
            // The baseline sits at mid-height plus (ascent - descent) / 2, which centres the
            // glyphs vertically.
            Point textBaseLocation = new Point(typeImageToUse.getWidth(null) + BUFFER*3, this.getHeight()/2 + (ascent-descent)/2);


            // Light gray text one pixel up and left, then dark gray text, gives an embossed
            // caption.
            g.setColor(Color.lightGray);
            g.drawString(TextFitter.truncateToWidth(caption, f, this.getWidth() - textBaseLocation.x, 1, g2d), textBaseLocation.x - 1, textBaseLocation.y-1);
            g.setColor(Color.darkGray);
            g.drawString(TextFitter.truncateToWidth(caption, f, this.getWidth() - textBaseLocation.x, 1, g2d), textBaseLocation.x, textBaseLocation.y);
        }
    }


    /**
     * A special panel never counts as changed. Otherwise the panel is changed if it was created
     * with changes or if any field editor reports changes.
     */
    boolean hasChanges() {
        if(isSpecialPanel) {
            return false;
        }
        if(hasChanges) {
            return true;
        }
        for(FieldEditor comp : getNotesComponents()) {
            if(comp.hasChanges()) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param fieldDescription
     * @return the matching field editor if the description could be found, null otherwise
     */
    public FieldEditor getNotesComponent(String fieldDescription) {
        for(FieldEditor e : getNotesComponents()) {
            // Returns the first editor whose description matches; later duplicates are never
            // reached.
            if(e.getDescription().equals(fieldDescription)){
                return e;
            }
        }
        return null;
    }

   /**
     *  Sets the value on the field which corresponds to description.
     * @param fieldDescription The description of the note type that we wish to set the value of
     * @param value - The value to be set on the note field.
     *
     */
    public void setValue(String fieldDescription, Object value) {
        FieldEditor toSetValue = getNotesComponent(fieldDescription);
        if(toSetValue != null) {
            toSetValue.writeValue(value);
        }
    }

    /**
     *  Add an action listener which is notified when the delete button is pressed
     *
     * @param l An action listener to be notified when the delete button is pressed
     */
    public void addActionListener(ActionListener l) {
        actionListeners.add(l);
    }

    void removeActionListener(ActionListener l) {
        actionListeners.remove(l);
    }

    boolean addChangeListener(ChangeListener l) {
        return changeListeners.add(l);
    }

    public boolean removeChangeListener(ChangeListener l) {
        return changeListeners.remove(l);
    }

    List<FieldEditor> getNotesComponents() {
        return panel.getNotesComponents();
    }
    /**
     * 
     * @return the first non-null Document Note from the array notes on the panel, or null if there is no array
     */
    DocumentNote getFirstNonNullNote() {

        if(notes == null) {
            return null;
        }
        for(DocumentNote note : notes) {
            if(note != null) {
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

    /**
     * True only when every field editor holds a null value; with no editors it is also true.
     */
    boolean hasNoChangesAndIsMultiValue() {
        for(FieldEditor fe : getNotesComponents()) {
            if(!fe.isNullValue()) {
                return false;
            }
        }
        return true;
    }

    boolean conformsToConstraints() {
        for(FieldEditor fe : getNotesComponents()) {
            if(!fe.isCurrentValueValid()) {
                return false;
            }
        }
        return true;
    }

    void firstComponentRequestFocus() {
        List<FieldEditor> components = getNotesComponents();
        // Focus is given only when the first editor accepts free text.
        if(components.size() > 0 && components.get(0).isFreeTextAllowed()) {
            components.get(0).requestComponentFocus();
        }
    }

    String toHTML() {
        List<FieldEditor> components = getNotesComponents();
        // Returns an empty string when the code names no registered note type.
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(this.getCode());
        if(noteType == null) {
            return "";
        }
        String title = noteType.getName();
        String body = "<table>";
        for(FieldEditor e : components) {
            body += "<tr><td align=\"right\"><b>" + noteType.getField(e.getDescription()).getName() + ": </b></td>";
            body += "<td>" + e.getText() + "</td></tr>";
        }
        body += "</table>";
        return "<b>" + title + "</b><hr>" + body;
    }

}
