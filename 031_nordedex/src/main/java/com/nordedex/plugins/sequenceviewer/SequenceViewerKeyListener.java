/*
 * Turns keyboard input on the sequence canvas into editing, selection movement and zoom, and shows
 * a zoom cursor while the platform's zoom modifier is held. The constructor registers this
 * listener, binds the menu-shortcut modifier with equals and minus to the zoom controller, tracks
 * whether the mouse is over the canvas, and builds the zoom cursors. Typed characters go to the
 * editor and navigation keys to the selection. Presses and releases of the modifiers choose the
 * cursor, which is put on the root pane only while the mouse is inside.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * State based key handler for the sequence viewer (the zoom modifier key for instance).
 *
 */
public final class SequenceViewerKeyListener implements KeyListener {

    private SequenceViewerManager manager;
    private SequenceViewerSelection selection;
    private SequenceViewerEditing editing;

    //the platform's menu shortcut modifier
    private static final int menuShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    /**
     * On Mac the zoom key is Alt, elsewhere Ctrl. keyPressed and keyReleased reconsider the cursor
     * only when this key or Shift changes.
     */
    private static final int zoomKeyCode = Utils.getPlatform() == Utils.Platform.MAC ? KeyEvent.VK_ALT : KeyEvent.VK_CONTROL;
    public static final String zoomHelpText = Utils.getPlatform() == Utils.Platform.MAC ?
            "Alt click on a sequence position or annotation, or select a region to zoom in. Alt-shift click to zoom out."
                :
            "Ctrl left click on a sequence position or annotation, or select a region to zoom in. Ctrl-shift left click to zoom out.";
    /**
     * The same platform choice as an ActionEvent mask, tested against getModifiers.
     */
    private static final int zoomModifierMask = Utils.getPlatform() == Utils.Platform.MAC ? ActionEvent.ALT_MASK : ActionEvent.CTRL_MASK;
    /**
     * The cursor wanted while the mouse is over the canvas. It is kept while the mouse is outside
     * so that mouseEntered can restore it.
     */
    private Cursor currentCursor = Cursor.getDefaultCursor();

    private boolean mouseInside = false;

    private static final Image zoomInImage = GuiUtils.getImage("zoominCursor.png");
    private static final Image zoomOutImage = GuiUtils.getImage("zoomoutCursor.png");

    private Cursor zoomInCursor;
    private Cursor zoomOutCursor;

    public SequenceViewerKeyListener(final SequenceViewerManager manager, SequenceViewerEditing editing,
                                     SequenceViewerSelection selection) {
        this.editing = editing;
        this.manager = manager;
        this.selection = selection;
        final SequenceCanvas canvas = manager.canvas;
        //1. add support for key strokes
        //2. update cursor appropriately, depending on state
        canvas.addKeyListener(this);
        canvas.getActionMap().put("zoomIn", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.zoomController.zoomIn(false);
            }
        });
        // WHEN_FOCUSED means these bindings fire only while the canvas itself has focus.
        canvas.getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, menuShortcutKeyMask), "zoomIn");
        canvas.getActionMap().put("zoomOut", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                manager.zoomController.zoomOut(false);
            }
        });

        canvas.getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, menuShortcutKeyMask), "zoomOut");
        // The cursor goes on the root pane, and it is reset to the default on exit so the rest of
        // the window does not show a zoom cursor.
        canvas.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                mouseInside = true;
                canvas.getRootPane().setCursor(currentCursor);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mouseInside = false;
                canvas.getRootPane().setCursor(Cursor.getDefaultCursor());
            }
        });
        // If the toolkit's best cursor size is not 16x16, each 16x16 image is painted centred into
        // a transparent image of that size, and the hotspot is shifted by the same offset. For a
        // 32x32 best size, xOffset = yOffset = 8 and the hotspot becomes (17, 13).
        Dimension d = Toolkit.getDefaultToolkit().getBestCursorSize(16, 16);
        int h = (int) d.getHeight();
        int w = (int) d.getWidth();
        if (h == 16 && w == 16) {
            zoomInCursor = Toolkit.getDefaultToolkit().createCustomCursor(zoomInImage, new Point(9, 5), "zoomIn");
            zoomOutCursor = Toolkit.getDefaultToolkit().createCustomCursor(zoomOutImage, new Point(9, 5), "zoomOut");
        } else {
            //center the 16x16 images in a cursor of the best size
            int xOffset = w / 2 - 8;
            int yOffset = h / 2 - 8;
            BufferedImage bufImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            ImageIcon icon = new ImageIcon(zoomInImage);
            icon.paintIcon(new JLabel(), bufImage.getGraphics(), xOffset, yOffset);
            Point imageOffset = new Point(xOffset + 9, yOffset + 5);
            zoomInCursor = Toolkit.getDefaultToolkit().createCustomCursor(bufImage, imageOffset, "zoomIn");
            icon = new ImageIcon(zoomOutImage);
            bufImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            icon.paintIcon(new JLabel(), bufImage.getGraphics(), xOffset, yOffset);
            imageOffset = new Point(xOffset + 9, yOffset + 5);
            zoomOutCursor = Toolkit.getDefaultToolkit().createCustomCursor(bufImage, imageOffset, "zoomOut");
        }
        // Losing focus clears any zoom cursor, because a later release of the modifier goes to the
        // newly focused component, not to keyReleased here. getRootPane is null when the canvas is
        // in no root pane.
        canvas.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent focusEvent) {
                currentCursor = Cursor.getDefaultCursor();
                JRootPane rootPane = canvas.getRootPane();
                if(rootPane != null) {
                    rootPane.setCursor(currentCursor);
                }
            }
        });
    }

    /**
     * Characters typed while the menu-shortcut modifier is held are skipped, which leaves those
     * keys to the action bindings.
     */
    public void keyTyped(KeyEvent e) {
        char keyChar = e.getKeyChar();
        int modifiers = e.getModifiers();
        if ((modifiers & menuShortcutKeyMask) > 0) {
            return;
        }
        if ((modifiers & InputEvent.ALT_DOWN_MASK) > 0) {
            return;
        }
        editing.insertText(new String(new char[]{keyChar}));
    }



    public void keyPressed(KeyEvent e) {
        // ctrl means the platform's zoom modifier (Alt on Mac, Ctrl elsewhere), not Ctrl itself.
        // Every selection move receives shift as its first flag and this as its second.
        boolean ctrl = (Utils.getPlatform() == Utils.Platform.MAC) ? ((e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) > 0) : ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0);
        boolean shift = ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0);
        int code = e.getKeyCode();
        // Each handled key is consumed so that later handlers do not act on it too. The tests are
        // separate ifs, but any key code matches at most one of them.
        if (code == KeyEvent.VK_BACK_SPACE) {
            editing.deleteBackward();
            e.consume();
        }
        if (code == KeyEvent.VK_DELETE) {
            editing.deleteForward();
            e.consume();
        }
        if (code == KeyEvent.VK_LEFT) {
            selection.moveLeft(shift, ctrl);
            e.consume();
        }
        if (code == KeyEvent.VK_RIGHT) {
            selection.moveRight(shift, ctrl);
            e.consume();
        }
        if (code == KeyEvent.VK_UP) {
            selection.moveUp(shift, ctrl);
            e.consume();
        }
        if (code == KeyEvent.VK_DOWN) {
            selection.moveDown(shift, ctrl);
            e.consume();
        }
        if (code == KeyEvent.VK_HOME) {
            selection.moveToStart(shift, ctrl);
            e.consume();
        }
        if (code == KeyEvent.VK_END) {
            selection.moveToEnd(shift, ctrl);
            e.consume();
        }
        if (code == KeyEvent.VK_PAGE_UP) {
            selection.pageUp(shift, ctrl);
            e.consume();
        }
        if (code == KeyEvent.VK_PAGE_DOWN) {
            selection.pageDown(shift, ctrl);
            e.consume();
        }
        // The zoom modifier with Shift selects zoom-out, and the modifier alone selects zoom-in.
        // With neither, the cursor stays as it was, so pressing Shift alone changes nothing.
        if (code == zoomKeyCode || code == KeyEvent.VK_SHIFT) {
            if (((e.getModifiers() & zoomModifierMask) > 0) && ((e.getModifiers() & ActionEvent.SHIFT_MASK) > 0)) {
                currentCursor = zoomOutCursor;
            }
            else if ((e.getModifiers() & zoomModifierMask) > 0) {
                currentCursor = zoomInCursor;
            }    
            //set the current cursor
            if (mouseInside) {
                manager.canvas.getRootPane().setCursor(currentCursor);
            }
        }
    }

    /**
     * Unlike keyPressed, this has a fallback: once the zoom modifier is up, the cursor returns to
     * the default. Releasing Shift while the modifier stays down switches zoom-out back to
     * zoom-in.
     */
    public void keyReleased(KeyEvent e) {
        int code = e.getKeyCode();
        if (code == zoomKeyCode || code == KeyEvent.VK_SHIFT) {
            if (((e.getModifiers() & zoomModifierMask) > 0) && ((e.getModifiers() & ActionEvent.SHIFT_MASK) > 0)) {
                currentCursor = zoomOutCursor;
            }
            else if ((e.getModifiers() & zoomModifierMask) > 0) {
                currentCursor = zoomInCursor;
            }
            else {
                currentCursor = Cursor.getDefaultCursor();
            }
            //set the current cursor
            if (mouseInside) {
                manager.canvas.getRootPane().setCursor(currentCursor);
            }
        }

    }
}
