package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.t4l.win.MaskedFileSystemView;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import java.awt.Image;
import java.awt.Window;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.JTextComponent;
import org.virion.jam.framework.AbstractFrame;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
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
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorChooserComponentFactory;

/**
 * Static Swing helpers: busy cursor counting, image convolution, window notification, popup menus,
 * and color and file choosers. Not instantiable.
 */
public class GuiUtils {
    private GuiUtils() {}

    /**
     * Modifier for navigation shortcuts: the platform menu mask on Mac, Alt elsewhere.
     */
    public static final int NAVIGATION_MASK = SystemUtilities.isMac() ? GuiUtilities.MENU_MASK : KeyEvent.ALT_MASK;


    private static final Preferences preferences = Preferences.userNodeForPackage(GuiUtils.class);

    /**
     * Nesting depth of setBusy()/clearBusy() pairs. It only changes inside runnables passed to
     * ThreadUtilities.invokeNowOrLater, and the cursor only changes when the count moves between 0
     * and 1.
     */
    private static final AtomicInteger busyCount = new AtomicInteger(0);

    /**
     * Sets the cursor of the current window to the "busy" (hourglass) cursor.  Must be balanced with
     * <tt>GuiUtils.clearBusy()</tt>.  Increments the busy count so that <code>clearBusy()</code> only sets the cursor after
     * every busy cursor has been cleared.
     * <br><br>
     *
     * This method is guaranteed to be called on the AWT thread, so you can call it from a non-AWT thread safely.
     */
    public static void setBusy() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                // The count changes even when there is no main frame, so calls made before the
                // frame exists still have to be balanced. If clearBusy() has run once too often,
                // the count is not above zero here and the wait cursor is not shown.
                int count = busyCount.incrementAndGet();
                if(GuiUtilities.getMainFrame() != null && count > 0) {
                    GuiUtilities.getMainFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }
            }
        });
    }

    public static void delayedSetBusy(){
        // Each call sleeps on a new thread, so the caller is never blocked; the caller still owes
        // one clearBusy(). If that clearBusy() runs within the 500 ms, the count goes 0 to -1 and
        // back to 0, so the wait cursor never appears and the count still ends balanced.
        Runnable r = new Runnable() {
            public void run() {
                ThreadUtilities.sleep(500);
                setBusy();
            }
        };
        Thread thread = new Thread(r, "Call GuiUtils.setBusy() after 500ms");
        thread.start();
    }

    /**
     * Decrements the busy count by one.  If the result is zero (i.e. count was one before decrementing), then
     * the cursor is set back to the default.  Must be balanced with a previous <tt>setBusy()</tt> call.
     * <br><br>
     *
     * This method is guaranteed to be called on the AWT thread, so you can call it from a non-AWT thread safely.
     */
    public static void clearBusy() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                // Only the move from 1 to 0 restores the default cursor; nested callers leave it
                // busy.
                int count = busyCount.decrementAndGet();
                if(GuiUtilities.getMainFrame() != null && count == 0) {
                    GuiUtilities.getMainFrame().getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        });
    }

    /**
     * Runs a blur (gaussian 3x3 or arbitrary size averaging) convolution on the given image
     * @param image the image to blur
     * @param kernelSize 3 applies the standard 3x3 gaussian kernel.  Other values apply an averaging kernel of that
     * size (i.e. each pixel mean of the surrounding square kernelSize^2 pixels)
     * @param g2 the Graphics2D object that contains the Rendering Hints to use for the convolution.  Can be null.
     * If null, the rendering hints from the image will be used.
     * @return a new image, being the blurred one
     */
    public static BufferedImage blur(BufferedImage image, int kernelSize, Graphics2D g2) {
        float[] f;
        // The 3x3 weights sum to 16/16 = 1, so overall brightness is kept. The averaging kernel
        // does the same: kernelSize 5 gives 25 weights of 1/25 = 0.04.
        if(kernelSize == 3) {
            f = new float[] {
                    1/16f, 2/16f, 1/16f,
                    2/16f, 4/16f, 2/16f,
                    1/16f, 2/16f, 1/16f
            };
        }
        else {
            f = new float[kernelSize*kernelSize];
            float weight = 1.0f/(kernelSize*kernelSize);
            for(int i=0; i<f.length; i++) {
                f[i] = weight;
            }
        }
        return convolve(image, f, kernelSize, kernelSize, g2);
    }

    /**
     * Runs a convolution over an image using the given kernel.
     *
     * @param itemToFilter The image to run the convolution on
     * @param kernel The kernel values in row-major order (i.e. the first kernelWidth values are the first row)
     * @param kernelWidth The width of the kernel
     * @param kernelHeight The height of the kernel
     * @param g2 the Graphics2D object that contains the Rendering Hints to use for the convolution.  Can be null.
     * If null, the rendering hints from the image will be used.
     * @return The convolved image, as a new BufferedImage
     */
    public static BufferedImage convolve(BufferedImage itemToFilter, float[] kernel, int kernelWidth,
                                         int kernelHeight, Graphics2D g2)
    {
        // ConvolveOp needs a destination distinct from the source, so a blank image of the same
        // size and type is made for it.
        BufferedImage convolvedVersion = new BufferedImage(itemToFilter.getWidth(), itemToFilter.getHeight(),
                itemToFilter.getType());
        // Kernel requires at least kernelWidth*kernelHeight values. EDGE_NO_OP copies border
        // pixels unchanged where the kernel would run off the image, e.g. a 1-pixel border for a
        // 3x3 kernel.
        ConvolveOp op = new ConvolveOp(new Kernel(kernelWidth, kernelHeight, kernel),
                ConvolveOp.EDGE_NO_OP, g2 != null ? g2.getRenderingHints() :
                ((Graphics2D)itemToFilter.getGraphics()).getRenderingHints());
        op.filter(itemToFilter, convolvedVersion);
        return convolvedVersion;
    }

    /**
     * Read from the preferences once when the class loads; setBringToFront keeps this field and
     * the stored value in step.
     */
    private static boolean bringToFront = preferences.getBoolean("bringToFront", true);

    /**
     * Sets the preference for when notifying the user (e.g. in response to a long running task finishing):
     * <br>
     *  - true:  notify() brings the window to the front
     * <br>
     *  - false: notify() does not bring the window to the front; on Windows the window blinks instead
     *
     * @param bringToFront Whether to bring windows to the front on notify.  The value is stored in the preferences.
     */
    public static void setBringToFront(boolean bringToFront) {
        // Skips the preference write when nothing changes.
        if(bringToFront == GuiUtils.bringToFront)
            return;
        GuiUtils.bringToFront = bringToFront;
        preferences.putBoolean("bringToFront", bringToFront);
    }

    public static boolean isBringToFront() {
        return bringToFront;
    }

    /**
     * Frames with a notification still pending, so a second notify() on the same frame does not
     * start another blinking timer or dialog. An entry is removed once the frame is activated or
     * focused.
     */
    @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
    final static Set<Frame> notifiedFrames = new HashSet<Frame>();

    /**
     * Notifies the user that the application needs some input, or a long running task has completed.  Based on the
     * user's preferences and the platform, the frame will either be brought forward, or on Windows the window title will
     * blink until the frame is activated.  When the user activates the window, the notification is cancelled and the
     * title returned to normal.
     *
     * @param frame The <code>Frame</code> that will be brought forward, and (if necessary) made to blink on Windows
     */
    public static void notify(final Frame frame) {
        // A frame already being notified, or holding focus itself, needs no notification.
        if(notifiedFrames.contains(frame) || frame.hasFocus()) {
            return;
        }
        switch(Utils.getPlatform()) {
            case Windows:
                if(frame.isFocused()) {
                    return;
                }
                // A non-null focused window means this application already has focus, so moving
                // focus to the frame is enough and no blinking is needed.
                if(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() != null && bringToFront) {
                    frame.requestFocus();
                    return;
                }
                // blink the title until the frame is activated
                EventQueue.invokeLater(new Runnable(){
                    public void run(){
                        // The title is captured before blinking starts so the listener can restore
                        // it.
                        final String title = frame.getTitle();
                        // Each tick toggles the title, first to empty and then back, so it blinks
                        // with a 650 ms phase until the frame is activated.
                        final Timer timer = new Timer(650, null);
                        final WindowAdapter l = new WindowAdapter(){
                            @Override
                            public void windowActivated(WindowEvent e) {
                                timer.stop();
                                frame.setTitle(title);
                                final WindowAdapter self = this;
                                EventQueue.invokeLater(new Runnable(){
                                    public void run() {
                                        frame.removeWindowListener(self);
                                    }
                                });
                                notifiedFrames.remove(frame);
                            }
                        };
                        // Timer ticks arrive on the event thread, so none can run before this
                        // runnable returns; adding the action listener after start() still catches
                        // the first tick.
                        notifiedFrames.add(frame);
                        timer.start();
                        frame.addWindowListener(l);
                        timer.addActionListener(new ActionListener(){
                            private boolean blinkOn = false;

                            public void actionPerformed(ActionEvent e) {
                                frame.setTitle(blinkOn ? title : "");
                                blinkOn = !blinkOn;
                            }
                        });
                    }
                });
                break;
            case MacOS:
                if(!bringToFront) {
                    return;
                }
                frame.toFront();
                // show a transparent modal dialog on the frame to pull the focus to it; the dialog is closed once
                // it gains the focus or another window becomes active
                EventQueue.invokeLater(new Runnable(){
                    public void run() {
                        if(frame.isFocused()) {
                            return;
                        }
                        notifiedFrames.add(frame);
                        // setVisible(true) on a modal dialog blocks until the dialog is hidden, so
                        // the watcher thread below must be started before the dialog is shown.
                        final JDialog dialog = new JDialog(frame);
                        dialog.setModal(true);
                        dialog.setUndecorated(true);
                        // Alpha 0 makes the content pane fully transparent.
                        dialog.getContentPane().setBackground(new Color(0,0,0,0));
                        dialog.addWindowFocusListener(new WindowAdapter(){
                            @Override
                            public void windowGainedFocus(WindowEvent e) {
                                dialog.setVisible(false);
                                dialog.dispose();
                                notifiedFrames.remove(frame);
                            }
                        });
                        new Thread(){
                            @Override
                            public void run() {
                                // Polls every 250 ms after a 500 ms start and closes the dialog
                                // once any window of this application is active, in case the
                                // dialog never gains focus itself.
                                ThreadUtilities.sleep(500);
                                while(dialog.isVisible()) {
                                    ThreadUtilities.sleep(250);
                                    if(FocusManager.getCurrentManager().getActiveWindow() != null) {
                                        dialog.setVisible(false);
                                        dialog.dispose();
                                        notifiedFrames.remove(frame);
                                        break;
                                    }
                                }

                            }
                        }.start();
                        dialog.setVisible(true);
                    }
                });
                break;
            // Other platform values fall through the switch and do nothing.
            case Linux: 
                if(bringToFront) {
                    frame.toFront();
                }
        }
    }

    /**
     * Inserts a separator before every separatorEvery-th action but never before the first; 0 or
     * less disables separators. Example: separatorEvery 3 with 7 actions gives a b c | d e f | g.
     */
    public static JPopupMenu makePopup(List<GeneiousAction> actions, int separatorEvery) {
        int i=0;
        JPopupMenu menu = new JPopupMenu();
        for (GeneiousAction action : actions) {
            if (separatorEvery > 0 && (i%separatorEvery==0) && (i!=0))
                menu.addSeparator();
            menu.add((Component) action.asMenuItem());
            i++;
        }
        return menu;
    }

    /*
    True on Mac with Java 1.5.0 when the update number is below 16 or the OS version is 10.4.
    */
    public static boolean isMacOsVersionRequiringAdjustedButtonMargins() {
        if(!SystemUtilities.isMac()){
            return false;
        }
        // E.g. "1.5.0_15" splits on "_" to the update number 15, which is below 16. With no
        // underscore the last part is the whole version, parsing fails, and the result is false
        // even on 10.4, since the os.version check sits in the same try.
        String javaVersion = System.getProperty("java.version");
        if(!javaVersion.startsWith("1.5.0")){
            return false;
        }
        String[] split = javaVersion.split("_");
        try{
            return Integer.parseInt(split[split.length - 1]) < 16 || System.getProperty("os.version").startsWith("10.4");
        } catch(NumberFormatException e){
            //swallow
        }
        return false;

    }


    public static String getToolTipTextForButton(GeneiousAction action){
        String actionDescription = action.getDescription();
        // A null or empty description falls back to the action name.
        String buttonLabel = actionDescription == null || "".equals(actionDescription) ? action.getName() : actionDescription;
        KeyStroke shortcut = action.getShortcut();
        String shortcutString = GuiUtilities.getStringForKeyStroke(shortcut);
        // The shortcut is appended in parentheses only when it yields non-empty text.
        if(shortcutString.length() > 0) {
            shortcutString = " (" + shortcutString + ")";
        }
        return buttonLabel + shortcutString;
    }

    /**
     * -1 means not measured yet. A measured height of 0 is returned but not cached, so the next
     * call measures again.
     */
    private static int tableHeaderHeight = -1;
    public static int getTableHeaderHeight(){
        if(tableHeaderHeight != -1){
            return tableHeaderHeight;
        }
        JTable table = new JTable(new String[][]{{"a", "aa"}, {"b", "bb"}}, new String[] {"one", "two"});
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(table, BorderLayout.CENTER);
        int returnValue = (int)table.getTableHeader().getPreferredSize().getHeight();
        if(returnValue != 0){
            tableHeaderHeight = returnValue;
        }
        return returnValue;
    }

    /**
     * Checks to see if the current focused keyboard component is a descendant of the given container
     * <br>
     * If this is called on a non-AWT thread, the value returned may not be entirely accurate due to threading.
     *
     * @param container The container to check if the focused component is a descendant of
     * @return true if the focused component is a descendant of the given container, or the component itself.
     * Returns false if focus is currently nowhere, or otherwise.
     */
    public static boolean isCurrentFocusChildOf(Container container){
        Component currentlyFocused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // The focus owner itself counts as a descendant; the loop walks up the parent chain to the
        // top-level container.
        if(currentlyFocused == container){
            return true;
        }else if (currentlyFocused == null){
            return false;
        }else{
            Container parent = currentlyFocused.getParent();
            while(parent != null){
                if(parent == container){
                    return true;
                }
                parent = parent.getParent();
            }
            return false;
        }
    }

    /**
     * Cached from the first JSplitPane built, so it reflects the look and feel current at the
     * first call.
     */
    private static int defaultDividerSize = -1;
    public static int getDefaultDividerSize(){
        if(defaultDividerSize == -1){
            defaultDividerSize = new JSplitPane().getDividerSize();
        }
        return defaultDividerSize;
    }

    /**
     * Shows a Color Chooser (must be called on the AWT event thread) and returns the color chosen.  If the user
     * clicked Cancel, the method will return null
     *
     * @param startingColor the initial color, or null for black
     * @param c the component to use as the preview panel, or null for the default preview
     * @param title The dialog title (e.g. "Highlight selection..."), or null for "Choose a color..."
     * @return the Color the user selected, or null if Cancel was clicked
     */
    public static Color getUserSelectedColor(Color startingColor, JComponent c, String title){
        Utils.assertIsDispatchThread();
        // A null starting color becomes black.
        if(startingColor == null){
            startingColor = Color.black;
        }
        JColorChooser chooser = new JColorChooser(startingColor);
        if(c != null) {
            c.setSize(c.getPreferredSize());
            //surround the component preview panel with a border
            c.setBorder(BorderFactory.createLineBorder(Color.gray));
            //add the components for the colour preview panel
            chooser.setPreviewPanel(c);
        }
        //remove the default panels
        for(AbstractColorChooserPanel panel : chooser.getChooserPanels()){
            chooser.removeChooserPanel(panel);
        }
        // Only the custom panel and two of the default panels remain, with the custom one first.
        chooser.addChooserPanel(new ColorChooserPanel());
        //add the second and third of the default panels
        chooser.addChooserPanel(ColorChooserComponentFactory.getDefaultChooserPanels()[1]);
        chooser.addChooserPanel(ColorChooserComponentFactory.getDefaultChooserPanels()[2]);

        //show a dialog to allow the user to select a color
        if(Dialogs.showOkCancelDialog(chooser, title  == null ? "Choose a color..." : title, null, Dialogs.DialogIcon.NO_ICON)){
            return chooser.getColor();
        }else{
            return null;
        }
    }

    /**
     * getAndSet makes the install run at most once per JVM even with concurrent callers. A failure
     * is swallowed and never retried, which leaves the default shell folder manager in place.
     */
    private static AtomicBoolean shellFolderManagerInstalled = new AtomicBoolean(false);

    private static void ensureShellFolderManager(){
        if(!shellFolderManagerInstalled.getAndSet(true)){
            //install new shell folder manager if possible
            try {
                installShellFolderManager();
            } catch (Throwable t) {
                //swallow
            }
        }
    }

    private static void installShellFolderManager()
            throws ClassNotFoundException, InstantiationException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        // The desktop property receives the Class object, not the created instance.
        // setDesktopProperty is not public, so it is reached by reflection and setAccessible.
        Class tenFoot = Class.forName("com.t4l.win.MaskedShellFolderManager");
        tenFoot.newInstance();

        Method setDesktopProperty = Toolkit.class.getDeclaredMethod("setDesktopProperty", new Class[]{ String.class, Object.class });
        setDesktopProperty.setAccessible(true);
        setDesktopProperty.invoke(Toolkit.getDefaultToolkit(), new Object[]{ "Shell.shellFolderManager", tenFoot });
    }

    /**
     * Creates a new JFileChooser with the given current directory, dialog type, mode and title.
     * <br>
     * This will create a new JFileChooser with the MaskedFileSystemView and the desktop property
     * <code>Shell.shellFolderManager</code> will be set to <code>com.t4l.win.MaskedShellFolderManager</code> if this
     * was able to be performed successfully.
     * <br>
     *
     * @param currentDirPath See the <code>JFileChooser(String)</code> constructor for details
     * @param dialogType The dialog type of the file chooser: one of:
     * <code>JFileChooser.OPEN_DIALOG, JFileChooser.SAVE_DIALOG and JFileChooser.CUSTOM_DIALOG</code>
     * @param fileSelectionMode what can be selected by the user.  One of:
     * <code>JFileChooser.FILES_ONLY, JFileChooser.DIRECTORIES_ONLY, or JFileChooser.FILES_AND_DIRECTORIES</code>
     * @param title The title of the dialog.
     *
     * @return the new JFileChooser with dialogue type, mode and title set as given.
     *
     * @throws IllegalArgumentException if the given title is null.
     */
    @SuppressWarnings({"NullArgumentToVariableArgMethod"})
    public static JFileChooser createFileChooser(String currentDirPath, int dialogType, int fileSelectionMode, String title){
         return createFileChooser(currentDirPath, dialogType, fileSelectionMode, title, null);
    }


    /**
     * Creates a new JFileChooser with the given current directory, dialog type, mode and title.
     * <br>
     * This will create a new JFileChooser with the MaskedFileSystemView and the desktop property
     * <code>Shell.shellFolderManager</code> will be set to <code>com.t4l.win.MaskedShellFolderManager</code> if this
     * was able to be performed successfully.
     * <br>
     *
     * @param currentDirPath See the <code>JFileChooser(String)</code> constructor for details
     * @param dialogType The dialog type of the file chooser: one of:
     * <code>JFileChooser.OPEN_DIALOG, JFileChooser.SAVE_DIALOG and JFileChooser.CUSTOM_DIALOG</code>
     * @param fileSelectionMode what can be selected by the user.  One of:
     * <code>JFileChooser.FILES_ONLY, JFileChooser.DIRECTORIES_ONLY, or JFileChooser.FILES_AND_DIRECTORIES</code>
     * @param title The title of the dialog.
     * @param approveButtonText the text for the approve button.  May be null in which case the default for the given
     * dialog type is used.
     * @return the new JFileChooser with dialogue type, mode and title set as given.
     *
     * @throws IllegalArgumentException if the given title is null.
     */
    public static JFileChooser createFileChooser(String currentDirPath, int dialogType, int fileSelectionMode, String title, String approveButtonText){
        // Runs before the title check, so even a call that throws has installed the shell folder
        // manager.
        ensureShellFolderManager();
        if(title == null){
            throw new IllegalArgumentException("Title cannot be null");
        }
        JFileChooser fileChooser;
        // If MaskedFileSystemView throws NullPointerException, the fallback puts the Metal
        // FileChooserUI into the UIManager defaults. That changes every file chooser created
        // afterwards in this JVM, not only this one.
        try{
            //attempt to create a file chooser using the MaskedFileSystemView.
            fileChooser = new JFileChooser(currentDirPath, new MaskedFileSystemView());
        }catch(NullPointerException e){
            //fall back to the metal file chooser UI and the default file system view
            UIManager.getDefaults().put("FileChooserUI", "javax.swing.plaf.metal.MetalFileChooserUI");
            fileChooser = new JFileChooser(currentDirPath);
        }
        fileChooser.setDialogType(dialogType);
        fileChooser.setFileSelectionMode(fileSelectionMode);
        fileChooser.setDialogTitle(title);

        // Null keeps the approve text that the dialog type supplies.
        if(approveButtonText != null){
            fileChooser.setApproveButtonText(approveButtonText);
        }
        return fileChooser;
    }

    /** The platform's menu shortcut modifier (Command on Mac, Ctrl elsewhere). */
    public static final int MENU_SHORTCUT_MASK = GuiUtilities.MENU_MASK;

    /** Color of the thin separating borders between panels. */
    public static final Color borderColor = new Color(0, 0, 0, 48);

    /**
     * @return true if the action is a {@link GeneiousAction.ToggleAction} that is currently selected
     */
    public static boolean isToggleActionSelected(GeneiousAction action) {
        return action instanceof GeneiousAction.ToggleAction && ((GeneiousAction.ToggleAction) action).isSelected();
    }

    /**
     * @return the menu item (or sub menu) for the action, as given by {@link GeneiousAction#asMenuItem()}
     */
    public static JComponent makeMenuItem(GeneiousAction action) {
        return action.asMenuItem();
    }

    /**
     * @return the actions sorted in the order they appear in a popup menu
     * @see GeneiousAction#getActionsInPopupMenuOrder(List)
     */
    public static List<GeneiousAction> getActionsInMenuOrder(List<GeneiousAction> actions) {
        return GeneiousAction.getActionsInPopupMenuOrder(actions);
    }

    /**
     * @return the component itself if it is a window, else the window containing it, or null if it is in none
     */
    public static Window getWindowForComponent(Component component) {
        while (component != null && !(component instanceof Window)) {
            component = component.getParent();
        }
        return (Window) component;
    }

    /** @see IconUtilities#getImage(String) */
    public static Image getImage(String imageFileNameOrResourcePath) {
        return IconUtilities.getImage(imageFileNameOrResourcePath);
    }

    /** @see IconUtilities#getIcons(String) */
    public static Icons getIcons(String name) {
        return IconUtilities.getIcons(name);
    }

    /** @see IconUtilities#getIcons(String, String) */
    public static Icons getIcons(String name, String selectedName) {
        return IconUtilities.getIcons(name, selectedName);
    }

    /**
     * Loads an image resource relative to a class, waiting until it is fully loaded.
     *
     * @return the image, or null if there is no such resource
     */
    public static Image getImage(Class<?> relativeTo, String resourcePath) {
        URL url = relativeTo.getResource(resourcePath);
        return url == null ? null : new ImageIcon(url).getImage();
    }

    /**
     * Writes the icon to a temporary PNG file, e.g. to show it in HTML.
     *
     * @return the URI of the file
     */
    public static URI getIconPath(Icon icon) {
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        try {
            File file = File.createTempFile("icon", ".png");
            file.deleteOnExit();
            ImageIO.write(image, "png", file);
            return file.toURI();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** @see GuiUtilities#getMainFrame() */
    public static AbstractFrame getMainFrame() {
        return GuiUtilities.getMainFrame();
    }

    /** Makes the frame the application's main frame (see {@link GuiUtilities#setMainFrame}) unless it already is. */
    public static void registerMainFrame(AbstractFrame frame) {
        if (GuiUtilities.getMainFrame() != frame) {
            GuiUtilities.setMainFrame(frame);
        }
    }

    /** @see GuiUtilities#addUndoSupport(JTextComponent) */
    public static void addUndoSupport(JTextComponent component) {
        GuiUtilities.addUndoSupport(component);
    }

    /** @see GuiUtilities#addEditMenuSupport(JTextComponent) */
    public static void addEditMenuSupport(JTextComponent component) {
        GuiUtilities.addEditMenuSupport(component);
    }

    /** Adds the cut/copy/paste popup menu (see {@link GuiUtilities#addPopupEditMenu}). */
    public static void addPopupSupport(JTextComponent component) {
        GuiUtilities.addPopupEditMenu(component);
    }

    /** @see GuiUtilities#ensureWindowIsOnScreen(Window) */
    public static void ensureDialogIsOnScreen(Window window) {
        GuiUtilities.ensureWindowIsOnScreen(window);
    }

    /**
     * @return true if component is ancestor itself or lies inside it; false for a null component
     */
    public static boolean isAncestorOrSelf(Component ancestor, Component component) {
        return component != null && ancestor != null && SwingUtilities.isDescendingFrom(component, ancestor);
    }

    /**
     * Sets the look and feel.
     *
     * @param className class of the look and feel
     * @param reportFailure whether to print why the look and feel could not be set
     * @return true if it was set
     */
    public static boolean setLookAndFeel(String className, boolean reportFailure) {
        try {
            UIManager.setLookAndFeel(className);
            return true;
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            if (reportFailure) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /** Sets the GTK look and feel. */
    public static boolean useGtkLookAndFeel() {
        return setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel", true);
    }

    /** Sets the look and feel native to this system. */
    public static boolean useSystemLookAndFeel() {
        return setLookAndFeel(UIManager.getSystemLookAndFeelClassName(), true);
    }

    /**
     * @return true on Mac OS X 10.6 (Snow Leopard) or older
     */
    public static boolean isMacOsLegacy() {
        if (!SystemUtilities.isMac()) {
            return false;
        }
        String[] parts = System.getProperty("os.version", "").split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major < 10 || (major == 10 && minor <= 6);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return true if the Java running the application is not one bundled with it, i.e. does not
     * lie inside the application's (working) directory
     */
    public static boolean isRunningWithoutBundledJre() {
        String javaHome = new File(System.getProperty("java.home")).getAbsolutePath();
        return !javaHome.startsWith(new File("").getAbsolutePath() + File.separator);
    }

    // Sequence view settings, set from the user's view preferences and read by the sequence viewers.
    private static volatile boolean useOldSequenceViewControls = false;
    private static volatile boolean usePerDocumentSequenceViewPrefs = false;
    private static volatile boolean showDotplotSelf = false;
    private static volatile boolean showDnaFoldOnAll = false;
    private static volatile int lengthsGraphThreshold = 20;

    public static boolean isUseOldSequenceViewControls() {
        return useOldSequenceViewControls;
    }

    public static void setUseOldSequenceViewControls(boolean use) {
        useOldSequenceViewControls = use;
    }

    public static boolean isUsePerDocumentSequenceViewPrefs() {
        return usePerDocumentSequenceViewPrefs;
    }

    public static void setUsePerDocumentSequenceViewPrefs(boolean use) {
        usePerDocumentSequenceViewPrefs = use;
    }

    public static boolean isShowDotplotSelf() {
        return showDotplotSelf;
    }

    public static void setShowDotplotSelf(boolean show) {
        showDotplotSelf = show;
    }

    public static boolean isShowDnaFoldOnAll() {
        return showDnaFoldOnAll;
    }

    public static void setShowDnaFoldOnAll(boolean show) {
        showDnaFoldOnAll = show;
    }

    /** @return the number of sequences from which a lengths graph is shown */
    public static int getLengthsGraphThreshold() {
        return lengthsGraphThreshold;
    }

    public static void setLengthsGraphThreshold(int sequenceCount) {
        lengthsGraphThreshold = sequenceCount;
    }

    /**
     * Gives a top-level window of the program its icon.
     */
    public static void prepareFrame(java.awt.Window window) {
        window.setIconImage(com.nordedex.geneious.publicapi.utilities.IconUtilities.getImage("geneious_32.png"));
    }

    /**
     * Like {@link #createFileChooser(String, int, int, String, String)}, with a file name offered in
     * the initial directory.
     *
     * @param initialSelectedFileName the file name initially selected, or null for none
     */
    public static JFileChooser createFileChooser(String initialDirectory, String initialSelectedFileName, int dialogType, int fileSelectionMode, String dialogTitle, String approveButtonText) {
        JFileChooser fileChooser = createFileChooser(initialDirectory, dialogType, fileSelectionMode, dialogTitle, approveButtonText);
        if (initialSelectedFileName != null) {
            fileChooser.setSelectedFile(new java.io.File(initialDirectory, initialSelectedFileName));
        }
        return fileChooser;
    }

    /**
     * @return whether viewers keep their options per set of viewed documents; when false they keep them as
     * preferences per viewer location
     */
    public static boolean e() {
        return false;
    }

    /**
     * Same as {@link #makePopup(List, int)}.
     */
    public static JPopupMenu createPopupMenu(List<GeneiousAction> actions, int separatorEvery) {
        return makePopup(actions, separatorEvery);
    }
}
