/*
 * Builds an undecorated, centred splash frame that stacks a status label and a minimize button
 * above an optional custom image, which sits above a fixed background image. The custom image
 * comes from a path stored in user preferences. Ctrl-clicking it lets the user choose a new image
 * or clear the stored one. A background thread replaces it with an image fetched over HTTP when a
 * HEAD request returns 200, and after that Ctrl-click does nothing. Status text reaches the label
 * through fireStatusChange, which calls each registered StatusListener2. stop() interrupts the
 * sleeper thread and disposes the frame.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;

public final class SplashWindow extends JFrame {

    protected JLabel statusLabel;
    protected JLabel customIconLabel;
    /**
     * Offset of the pointer from the frame's top-left corner, captured on mouse press; it is null
     * between release and the next press, so dragging does nothing then.
     */
    protected Point relativeMouseLocation;
    Thread splashThread;

    /**
     * Either flag makes customIconLabel paint whether or not the pointer is over it;
     * overrideSplash is set only after the web image is installed.
     */
    boolean customSplash = false;
    boolean overrideSplash = false;

    public SplashWindow(boolean doVisible) {
        super("Geneious");

        final Preferences p = Preferences.userNodeForPackage(getClass());

        this.setUndecorated(true);
        setIconImage(IconUtilities.getImage("geneious_32.png"));


        JLabel splash = new JLabel(IconUtilities.getIcons("splash.png").getOriginalIcon());
        getContentPane().add(splash);
        setPreferredSize(splash.getPreferredSize());
        // A null layout means every child keeps the bounds it is given by setBounds; the
        // background sits at the origin and fills the frame.
        getContentPane().setLayout(null);
        splash.setBounds(0,0,splash.getPreferredSize().width, splash.getPreferredSize().height);

        // Set only while the pointer is over the custom label and Ctrl was held on entry; this is
        // how the placeholder image becomes visible on hover.
        final AtomicBoolean drawMe = new AtomicBoolean(false);
        String splashPath = p.get("splashScreenImage","");
        // A missing preference, or a stored path whose file has been deleted, both select the
        // bundled placeholder instead.
        customSplash = splashPath.length() > 0 && new File(splashPath).exists();
        Icon i = IconUtilities.getIcons(customSplash ? splashPath : "splashole.png").getOriginalIcon();

        customIconLabel = new JLabel(){
            @Override
            protected void paintComponent(Graphics g) {
                // When painting is skipped, the label stays transparent but still receives mouse
                // events, so Ctrl-click works on an invisible area.
                if(drawMe.get() || customSplash || overrideSplash) {
                    super.paintComponent(g);
                }
            }
        };
        customIconLabel.setOpaque(false);
        getContentPane().add(customIconLabel);

        setCustomImage(i);

        customIconLabel.addMouseListener(new MouseAdapter(){

            @Override
            public void mouseClicked(MouseEvent e) {
                // Once the web image has been installed, the user can no longer replace or clear
                // it.
                if(overrideSplash) return;
                if(e.isControlDown()) {
                    JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
                    chooser.setFileFilter(new ImageFileFilter(this));
                    chooser.setDialogTitle("Choose a custom image");
                    if(chooser.showOpenDialog(statusLabel) == JFileChooser.APPROVE_OPTION) {
                        customSplash = true;
                        p.put("splashScreenImage",chooser.getSelectedFile().getAbsolutePath());
                        setCustomImage(new ImageIcon(chooser.getSelectedFile().getAbsolutePath()));
                        repaint();
                    }
                    else {
                        customSplash = false;
                        p.remove("splashScreenImage");
                        setCustomImage(IconUtilities.getIcons("splashole.png").getOriginalIcon());
                        repaint();
                    }

                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                if(e.isControlDown()) {
                    drawMe.set(true);
                    repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                drawMe.set(false);
                repaint();
            }
        });

        statusLabel = new JLabel(Program.nameAndVersion() + " by Sample Labs Inc.");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(1,10,1,10));
        statusLabel.setBackground(Color.lightGray);


        statusLabel.setForeground(new Color(0x646464));
        // Registered here so that each fireStatusChange call rewrites the label text.
        addStartupProcessListener(new StatusListener2(){
            public void statusChanged(String newStatus) {
                statusLabel.setText(newStatus);
            }
        });
        GButton minButton = new GButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setState(JFrame.ICONIFIED);
            }
        });
        minButton.setBorderPainted(false);
        minButton.setContentAreaFilled(false);
        minButton.setFocusPainted(false);
        Icon minIcon = IconUtilities.getIcons("splashMinimize.png").getOriginalIcon();
        minButton.setIcon(minIcon);
        minButton.setRolloverEnabled(true);
        Icon minIconRollover = IconUtilities.getIcons("splashMinimize_roll.png").getOriginalIcon();
        minButton.setRolloverIcon(minIconRollover);
        // Places the button 15 px in from the right edge of the background; on a Mac it goes 15 px
        // from the left instead.
        int minLoc = splash.getPreferredSize().width - minIcon.getIconWidth() - 15;
        if(SystemUtilities.isMac()) {
            minLoc = 15;
        }
        minButton.setBounds(minLoc,0,minIcon.getIconWidth(),minIcon.getIconHeight());
        getContentPane().add(minButton);
        getContentPane().add(statusLabel);
        // A lower z-order index paints on top, so the button and status label are drawn over the
        // custom image, which is drawn over the background.
        getContentPane().setComponentZOrder(statusLabel, 0);
        getContentPane().setComponentZOrder(customIconLabel, 1);
        getContentPane().setComponentZOrder(splash, 2);
        getContentPane().setComponentZOrder(minButton, 0);
        // Stretches the label across the bottom of the background, starting 2 px left of the edge
        // and 4 px shorter than its preferred height.
        statusLabel.setBounds(-2, splash.getPreferredSize().height - statusLabel.getPreferredSize().height, getPreferredSize().width + 2, statusLabel.getPreferredSize().height - 4);
        statusLabel.setOpaque(false);

        pack();
        Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = splash.getPreferredSize();
        // Centres the frame using the background size; for example, a 1920x1080 screen and a
        // 620x400 image give the location (650, 340).
        setLocation(screenDimension.width / 2 - size.width / 2,
                screenDimension.height / 2 - size.height / 2);

        // Keeps a named thread asleep for about 1000 seconds unless stop() interrupts it; the
        // exception raised by the interrupt is swallowed.
        final Runnable sleeper = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000000);
                }
                catch (Exception ex) {

                }
            }
        };
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                Point point = MouseInfo.getPointerInfo().getLocation();
                relativeMouseLocation = new Point(point.x - getLocationOnScreen().x, point.y - getLocationOnScreen().y);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                relativeMouseLocation = null;
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if(relativeMouseLocation != null) {
                    Point currentMouse = MouseInfo.getPointerInfo().getLocation();
                    // Keeps the grabbed point under the pointer by subtracting the offset stored
                    // on press.
                    setLocation(new Point(currentMouse.x-relativeMouseLocation.x, currentMouse.y-relativeMouseLocation.y));
                }
            }
        });

        if (doVisible) {
            setVisible(true);
        }

        splashThread = new Thread(sleeper, "SplashThread");
        splashThread.start();

        // Runs last, after customIconLabel exists, because the loader builds its MediaTracker on
        // that label and calls setCustomImage.
        loadCustomImageFromWeb();
    }

    /**
     * Runs on the Swing event thread and centres the icon on the point (310, 190); for example, a
     * 200x100 icon gets the bounds (210, 140, 200, 100).
     */
    final void setCustomImage(final Icon i) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                customIconLabel.setIcon(i);
                customIconLabel.setBounds(310-customIconLabel.getPreferredSize().width/2,190-customIconLabel.getPreferredSize().height/2,customIconLabel.getPreferredSize().width,customIconLabel.getPreferredSize().height);

            }
        });
    }

    /**
     * Checks with a HEAD request first and downloads the image only on a 200 reply; builds that
     * don't run from a distribution request the dev_ variant. It waits up to 10 seconds, then
     * installs the image and sets overrideSplash. Network errors are printed and leave the current
     * image in place.
     */
    private void loadCustomImageFromWeb() {
        new Thread() {
            public void run() {
                try {
                    URL url = new URL("http://www.splash-host.example/assets/img/" + (Program.isRunningFromADistribution() ? "" : "dev_") + "splash.png");
                    // This setter is static, so it turns off redirect following for every
                    // HttpURLConnection in the JVM; a redirect reply is not 200, so no image
                    // loads.
                    HttpURLConnection.setFollowRedirects(false);
                    HttpURLConnection con = (HttpURLConnection)url.openConnection();
                    con.setRequestMethod("HEAD");
                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Image image = Toolkit.getDefaultToolkit().createImage(url);
                        MediaTracker tracker = new MediaTracker(customIconLabel);
                        try {
                            tracker.waitForAll(1000*10);
                            setCustomImage(new ImageIcon(image));
                            overrideSplash = true;
                            repaint();
                        } catch (InterruptedException e) {

                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Interrupting the sleeper ends its thread early; dispose releases the frame's native
     * resources.
     */
    public void stop() {
        splashThread.interrupt();
        setVisible(false);
        dispose();
    }

    /**
     * Listeners are called in the order they were registered; duplicates are allowed and would
     * each be called.
     */
    protected List<StatusListener2> listeners = new ArrayList<StatusListener2>();

    public void addStartupProcessListener(StatusListener2 l) {
        listeners.add(l);
    }

    /**
     * Calls each listener on the caller's thread, so the label update is not moved onto the Swing
     * event thread.
     */
    public void fireStatusChange(String text) {
        for(StatusListener2 l : listeners) {
            l.statusChanged(text);
        }

    }

    /**
     * Shows the splash with no further startup steps; nothing here ever calls stop.
     */
    public static void main(String debug[])
    {
        SplashWindow splash = new SplashWindow(true);
    }





}
