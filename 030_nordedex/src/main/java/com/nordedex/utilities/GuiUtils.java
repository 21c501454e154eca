package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.t4l.win.MaskedFileSystemView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorChooserComponentFactory;

public class GuiUtils {

    private GuiUtils() {
    }

    public static final int NAVIGATION_MASK = SystemUtilities.isMac() ? GuiUtilities.MENU_MASK : Event.ALT_MASK;

    private static final Preferences preferences = Preferences.userNodeForPackage(GuiUtils.class);

    private static final AtomicInteger busyCount = new AtomicInteger(0);

    /**
     * Sets the busy state. This should only be used locally to show an action is being performed.
     * This does NOT suppress other actions that are initiated while the busy state is set.
     * The busy state can be removed by clearBusy()
     */
    public static void setBusy() {
        // The counter is changed only inside the posted runnable, so increments and decrements run
        // in the order they reach the event thread; the wait cursor is shown whenever the count is
        // positive.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
            int currentCount = busyCount.incrementAndGet();
              if (GuiUtilities.getMainFrame() != null && currentCount > 0) {
                GuiUtilities.getMainFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              }
            }
        });
      }

    /**
     * Shows the wait cursor only after 500 ms, from a new thread, so quick actions never flicker
     * the cursor. This call still raises the busy count, so it needs a matching clearBusy even if
     * the action finished first.
     */
    public static void delayedSetBusy() {
        Runnable runnable = new Runnable() {
            public void run() {
                ThreadUtilities.sleep(500);
                setBusy();
            }
        };
        new Thread(runnable, "Call GuiUtils.setBusy() after 500ms").start();
    }
        
    public static void clearBusy() {
      ThreadUtilities.invokeNowOrLater(new Runnable() {
          public void run() {
              // The default cursor comes back only when the count drops to exactly zero, so nested
              // setBusy/clearBusy pairs keep the wait cursor until the outermost clear. An extra
              // clearBusy makes the count negative, and a later setBusy then leaves it at zero
              // without showing the wait cursor.
              int currentCount = busyCount.decrementAndGet();
              if(GuiUtilities.getMainFrame() != null && currentCount == 0) {
                GuiUtilities.getMainFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              }
          }
      });
    }

    /**
     * Blur an image.
     *
     * @param image      Image to blur
     * @param gradient   Size of blur, bigger is further
     * @param renderHint If not null, then this render hint will be used during the blurring process
     * @return Blurred image
     */
    public static BufferedImage blur(BufferedImage image, int gradient, Graphics2D renderHint) {
        float[] kernelMatrix;
        // A gradient of 3 uses a weighted 3x3 kernel whose weights add to 16/16. Any other size
        // uses an even box average, e.g. 5 gives 25 cells of 1/25 each.
        if (gradient == 3) {
            kernelMatrix = new float[]
                    {
                            1f / 16f, 2f / 16f, 1f / 16f,
                            2f / 16f, 4f / 16f, 2f / 16f,
                            1f / 16f, 2f / 16f, 1f / 16f};
        } else {
            // The gradient must be positive; the kernel is gradient by gradient, so its length
            // matches the width and height passed to convolve.
            kernelMatrix = new float[gradient * gradient];
            float v = 1f / (gradient * gradient);
            for (int i = 0; i < kernelMatrix.length; i++) {
                kernelMatrix[i] = v;
            }
        }
        return convolve(image, kernelMatrix, gradient, gradient, renderHint);
    }

    /**
     * The kernel array must hold at least width*height values. EDGE_NO_OP copies the border pixels
     * that the kernel cannot cover unchanged into the result.
     */
    public static BufferedImage convolve(BufferedImage image, float[] kernelMatrix, int width, int height, Graphics2D renderHint) {
        BufferedImage dst = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());

        ConvolveOp cop = new ConvolveOp(new Kernel(width, height, kernelMatrix), ConvolveOp.EDGE_NO_OP,
                renderHint != null ? renderHint.getRenderingHints() : ((Graphics2D) image.getGraphics()).getRenderingHints());
        cop.filter(image, dst);
        return dst;
    }

    /**
     * Read once when the class loads; setBringToFront keeps this field and the stored preference
     * in step.
     */
    private static boolean bringToFront = preferences.getBoolean("bringToFront", true);


    /**
     * Sets whether frames should be brought to the front, and stores the setting in the preferences.
     *
     * @param b true to bring frames to the front
     */
    public static void setBringToFront(boolean b) {
        // Skips the preference write when the value is unchanged.
        if (b == bringToFront) {
            return;
        }
        bringToFront = b;
        preferences.putBoolean("bringToFront", b);
    }

    public static boolean isBringToFront() {
        return bringToFront;
    }

    /**
     * Frames that currently have a focus-grabbing dialog pending. This is a plain HashSet that is
     * added to on the event thread and removed from on watcher threads.
     */
    static final Set<Frame> notifiedFrames = new HashSet<Frame>();

    /**
     * Bring a frame to the front.
     * <p/>
     * Unlike {@link java.awt.Frame#toFront()}, this method does make attempts to ensure a particular frame
     * (usually a {@link com.nordedex.geneious.publicapi.components.Dialogs.DialogOptionsPanel}) comes to focus
     *
     * @param frame Frame to bring to front
     * @see #setBringToFront(boolean)
     */
    public static void notify(final Frame frame) {
        // Does nothing if a grab for this frame is already pending or the frame already has focus.
        if (!notifiedFrames.contains(frame) && !frame.hasFocus()) {
            switch (Utils.getPlatform()) {
                case MAC:
                    if (frame.isFocused()) {
                        return;
                    }
                    // A non-null focused window means this application is active.
                    boolean appHasFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() != null;
                    if (!appHasFocus || !bringToFront) {
                        // An invisible, undecorated modal dialog is shown on the frame to pull
                        // focus to it. It is removed as soon as it gains focus, or by the watcher
                        // thread below.
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                final JDialog dialog = new JDialog(frame);
                                dialog.setUndecorated(true);
                                dialog.setModal(true);
                                dialog.getContentPane().setBackground(new Color(0, 0, 0, 0));
                                dialog.addWindowFocusListener(new WindowAdapter() {
                                    @Override
                                    public void windowGainedFocus(WindowEvent e) {
                                        dialog.setVisible(false);
                                        dialog.dispose();
                                        notifiedFrames.remove(frame);
                                    }
                                });

                                new Thread() {
                                    @Override
                                    public void run() {
                                        // Waits before polling so the modal dialog has time to
                                        // appear; then every 250 ms it removes the dialog once any
                                        // window of this application is active.
                                        final int timeOut = 500;
                                        ThreadUtilities.sleep(timeOut);
                                        try {
                                            while (dialog.isVisible()) {
                                                ThreadUtilities.sleep(250);
                                                if (FocusManager.getCurrentManager().getActiveWindow()
                                                        != null) {
                                                    dialog.setVisible(false);
                                                    dialog.dispose();
                                                    notifiedFrames.remove(frame);
                                                    break;
                                                }
                                            }
                                        } catch (Exception ex) {
                                            //don't care - we just did our best
                                        }
                                    }
                                }.start();
                                // setVisible blocks here because the dialog is modal, so the
                                // watcher thread must be started first.
                                dialog.setVisible(true);
                            }
                        });
                    } else if (bringToFront) {
                        frame.requestFocus();
                    }
                    break;
                case WINDOWS:
                    if (bringToFront) {
                        frame.toFront();
                    }
                    break;
                case LINUX:
                    if (!bringToFront) {
                        break;
                    }
                    frame.toFront();
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            // Falls back to the invisible modal dialog only when toFront did not
                            // give the frame focus.
                            if (!frame.isFocused()) {
                                notifiedFrames.add(frame);
                                final JDialog modalDialog = new JDialog(frame);
                                modalDialog.setModal(true);
                                modalDialog.setUndecorated(true);
                                modalDialog.getContentPane().setBackground(new Color(0, 0, 0, 0));
                                modalDialog.addWindowFocusListener(new WindowAdapter() {
                                    @Override
                                    public void windowGainedFocus(WindowEvent e) {
                                        modalDialog.setVisible(false);
                                        modalDialog.dispose();
                                        notifiedFrames.remove(frame);
                                    }
                                });

                                new Thread() {
                                    @Override
                                    public void run() {
                                        final int timeOut = 500;
                                        ThreadUtilities.sleep(timeOut);
                                        while (modalDialog.isVisible()) {
                                            ThreadUtilities.sleep(250);
                                            if (FocusManager.getCurrentManager().getActiveWindow()
                                                    != null) {
                                                modalDialog.setVisible(false);
                                                modalDialog.dispose();
                                                notifiedFrames.remove(frame);
                                                break;
                                            }
                                        }
                                    }
                                }.start();
                                modalDialog.setVisible(true);
                            }
                        }
                    });

                    break;
            }
        }
    }


    /**
     * Create a popup menu from a list of actions.
     *
     * @param actions        List of actions to show in the pop up.
     * @param groupThreshold If greater than 0, a separator is inserted before every groupThreshold-th item
     *                       (except the first).
     * @return A Swing popup menu containing the actions.
     */
    public static JPopupMenu makePopup(List<GeneiousAction> actions, int groupThreshold) {
        JPopupMenu popup = new JPopupMenu();
        int itemIndex = 0;
        for (GeneiousAction action : actions) {
            // With a threshold of 3, separators come before items 3, 6, 9 and so on (counting from
            // 0), never before the first item.
            if (groupThreshold > 0 && itemIndex % groupThreshold == 0) {//start a new group
                if (itemIndex != 0) {
                    popup.addSeparator();
                }
            }

            // The menu item returned by the action is cast to a Component.
            popup.add((Component) action.asMenuItem());
            itemIndex++;
        }

        return popup;
    }


    /**
     * Determines whether button margins need to be adjusted for the current Mac OS and Java version.
     *
     * @return True on Mac with Java 1.5.0 when the update number is below 16 or the OS version starts with 10.4
     */
    public static boolean isMacOsVersionRequiringAdjustedButtonMargins() {
        if (!SystemUtilities.isMac()) {
            return false;
        }
        String javaVersion = System.getProperty("java.version");
        if (javaVersion.startsWith("1.5.0")) {
            // The update number is taken after the last underscore, e.g. "1.5.0_13" gives 13. A
            // version with no underscore, such as "1.5.0", fails to parse and returns false.
            String[] split = javaVersion.split("_");
            try {
                if (Integer.parseInt(split[split.length - 1]) < 16) {
                    return true;
                }
                return System.getProperty("os.version").startsWith("10.4");
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Gets the content of the tooltip for buttons linked to <code>GeneiousAction</code>s. If the action's
     * <code>getDescription()</code> method returns <code>null</code> or an empty String its name will be used instead.
     * If the action has a shortcut defined this will be shown in brackets to the right of the text.
     *
     * @param action the <code>GeneiousAction</code> of which you want the tooltip text
     * @return a String suitable for setting as the tooltip of a button linked to <code>action</code>.
     */
    public static String getToolTipTextForButton(GeneiousAction action) {
        String actionDescription = action.getDescription();
        String tip = actionDescription != null && !actionDescription.equals("") ? actionDescription : action.getName();
        // An action with no shortcut is expected to produce an empty string here, so no brackets
        // are added.
        String accelerator = GuiUtilities.getStringForKeyStroke(action.getShortcut());
        if (accelerator.length() > 0) {
            accelerator = " (" + accelerator + ")";
        }
        tip = tip + accelerator;
        return tip;
    }

    /*
    Used for storing result in getTableHeaderHeight()
     */
    private static int tableHeaderHeight = -1;
    /**
     * Measures the header of a throwaway two-column table inside a panel. A height of 0 is
     * returned but not cached, so the next call measures again.
     */
    public static int getTableHeaderHeight() {
        if(tableHeaderHeight != -1) {
            return tableHeaderHeight;
        }
        String[][] values = new String[][] {
            new String[] { "a", "aa" },
            new String[] { "b", "bb" }
        };
        String[] columnNames = {
            "one",
            "two"
        };
        JTable table = new JTable(values, columnNames);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(table, BorderLayout.CENTER);
        int rtn = (int)table.getTableHeader().getPreferredSize().getHeight();
        if(rtn != 0) {
            tableHeaderHeight = rtn;
        }
        return rtn;
    }

    /**
     * Determines if the current focus owner is a descendent of a given container.
     *
     * @param parent the potential parent component
     * @return <code>true</code> if the current focus owner is a descendent of <code>parent</code>
     */
    public static boolean isCurrentFocusChildOf(Container parent) {
        Component focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // A focus owner equal to the parent counts as a descendant.
        if(focusedComponent == parent) {
            return true;
        }
        if(focusedComponent == null) {
            return false;
        }
        Container ancestor = focusedComponent.getParent();
        while (ancestor != null) {
            if(ancestor == parent) {
                return true;
            }
            ancestor = ancestor.getParent();
        }
        return false;
    }

    /*
     * Used to store result in getDefaultDividerSize()
     */
    private static int defaultDividerSize = -1;

    /**
     * get the divider size for the current Look and Feel.
     * @return the divider size
     */
    public static int getDefaultDividerSize() {
        if(defaultDividerSize == -1) {
            // Read from a new split pane on the first call and cached, so later changes of Look
            // and Feel are not reflected.
            defaultDividerSize = new JSplitPane().getDividerSize();
        }
        return defaultDividerSize;
    }

    /**
     * Shows a color chooser dialog containing a {@link ColorChooserPanel} followed by two of the default
     * Swing chooser panels.
     *
     * @param startingColor The color which is initially selected. If null, black is used.
     * @param previewPanel  If you have a panel which would benefit from an immediate preview of the colour as the user
     *                      makes their selection, then pass the panel here.  Can be null if this is unnecessary.
     * @param title         The title of the dialog, or null for a default title.
     * @return The selected colour, or null if the user cancelled the dialog.
     */
    public static Color getUserSelectedColor(Color startingColor, JComponent previewPanel, String title) {
        // Must be called on the event dispatch thread, because the dialog blocks until the user
        // closes it.
        Utils.assertIsDispatchThread();
        if (startingColor == null) {
            startingColor = Color.black;
        }
        final JColorChooser chooser = new JColorChooser(startingColor);
        if(previewPanel != null) {
            previewPanel.setSize(previewPanel.getPreferredSize());
            previewPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
            chooser.setPreviewPanel(previewPanel);
        }
        // All default panels are removed first; then the custom panel and default panels 1 and 2
        // are added, in that order.
        for (AbstractColorChooserPanel panel : chooser.getChooserPanels()) {
            chooser.removeChooserPanel(panel);
        }
        chooser.addChooserPanel(new ColorChooserPanel());
        chooser.addChooserPanel(ColorChooserComponentFactory.getDefaultChooserPanels()[1]);
        chooser.addChooserPanel(ColorChooserComponentFactory.getDefaultChooserPanels()[2]);

        if (Dialogs.showOkCancelDialog(chooser, title == null ? "Choose a color..." : title, null, Dialogs.DialogIcon.NO_ICON)) {
            return chooser.getColor();
        }
        //else dialog cancelled
        return null;
    }

    /**
     * Only set up the ShellFolderManager once (even if it failed).
     */
    private static AtomicBoolean shellFolderInstalled = new AtomicBoolean(false);

    private static void installShellFolderManagerOnce() {
        // getAndSet makes only the first caller attempt the install, even if it fails or several
        // threads race.
        if(!shellFolderInstalled.getAndSet(true)) {
            try {
                installShellFolderManager();
            }
            catch(Throwable t) {
                // Do nothing - just continue without installing
            }
        }
    }

    private static void installShellFolderManager() throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Creates an instance of the manager class and registers it through Toolkit's non-public
        // setDesktopProperty, which is reached by reflection.
        Class<?> maskedManagerClazz = Class.forName("com.t4l.win.MaskedShellFolderManager");
        maskedManagerClazz.newInstance();
        Class<?> toolkitClass = Toolkit.class;
        Method m = toolkitClass.getDeclaredMethod("setDesktopProperty", String.class, Object.class);
        m.setAccessible(true);
        m.invoke(Toolkit.getDefaultToolkit(), "Shell.shellFolderManager", maskedManagerClazz);
    }


    public static JFileChooser createFileChooser(String initialDirectory, String initialSelectedFileName, int dialogType, int fileSelectionMode, String dialogTitle, String approveButtonText) {
        installShellFolderManagerOnce();
        if(dialogTitle == null) {
            throw new IllegalArgumentException("Title cannot be null");
        }
        JFileChooser fileChooser;
        try {
            // If building with the masked file system view throws NullPointerException, the
            // chooser is built again with the Metal UI and the default view.
            fileChooser = new JFileChooser(initialDirectory, new MaskedFileSystemView());
        }
        catch (NullPointerException ex) {
            UIManager.getDefaults().put("FileChooserUI", "javax.swing.plaf.metal.MetalFileChooserUI");
            fileChooser = new JFileChooser(initialDirectory);
        }

        if(initialSelectedFileName != null) {
            // The selected file is resolved against initialDirectory.
            fileChooser.setSelectedFile(new File(initialDirectory, initialSelectedFileName));
        }

        fileChooser.setDialogType(dialogType);
        fileChooser.setFileSelectionMode(fileSelectionMode);
        fileChooser.setDialogTitle(dialogTitle);
        if(approveButtonText != null) {
            fileChooser.setApproveButtonText(approveButtonText);
        }
        return fileChooser;
    }

}
