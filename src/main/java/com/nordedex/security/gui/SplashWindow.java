/*
 * Builds the undecorated startup window: a randomly chosen background image, status, version, beta
 * and warning labels, a tips pane, and an optional custom image that can be picked locally or
 * fetched from the web. The constructor places every component with absolute bounds and z-order.
 * It then starts background threads: one loads tips, one fetches the remote image, and a sleeping
 * thread keeps running until stop() interrupts it. Startup code reports progress through
 * fireStatusChange, which hands each string to every registered StatusListener2. The status label
 * shows that string, and the tip loader reacts to LICENSE_LOADED. stop() hides and disposes the
 * window.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.links.WebLinks;
import com.nordedex.geneious.common.VersionChecks;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.plugins.stylizedDnaHelix.TeamMembers;
import com.nordedex.utilities.EasedAnimator;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.DataLocation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.virion.jam.framework.JeblFrame;

/**
 * The main window that is shown during the initialization of Geneious
 */
public final class SplashWindow extends JeblFrame {

    /**
     * Alpha 192 of 255; loadTips uses only the RGB part of this colour when it builds the HTML
     * colour string.
     */
    private static final Color TIP_COLOR = new Color(0, 0, 0, 192);
    /**
     * Half-transparent black used for the status, version and Next Tip text.
     */
    private static final Color LESS_OBVIOUS_COLOR = new Color(0, 0, 0, 128);
    // signal emitted when geneious's license is loaded
    public static final String LICENSE_LOADED = "License Loaded";

    //Sides that the text appears in from the window's edge, in unscaled pixels
    private final int SIDE_INSET = 12;

    /**
     * Package-private; the listener registered in the constructor rewrites its text on every
     * status change.
     */
    JLabel statusLabel;

    private JLabel customIconLabel;
    private JLabel versionLabel;
    private JLabel warningsLabel;
    private JLabel betaLabel;

    /**
     * Offset of the pointer from the window's top-left corner while a drag is in progress; null
     * when no drag is active.
     */
    private Point relativeMouseLocation;
    private Thread splashThread;

    /**
     * customSplash is true when a user-chosen image file is shown; overrideSplash is true once the
     * web image has loaded. Either flag makes the custom image label paint permanently.
     */
    boolean customSplash = false;
    boolean overrideSplash = false;

    /**
     * Set by stop(); once true, developer slowness warnings are ignored.
     */
    private boolean stopCalled = false;

    /**
     * Guarded by synchronizing on the list itself in both the add and the fire methods.
     */
    protected final List<StatusListener2> listeners = new ArrayList<StatusListener2>();
    private List<WarningMessage> warningMessages = new ArrayList<WarningMessage>();
	
	/**
	 * The four offsets are the margins, in unscaled pixels, between the background image's edges
	 * and the visible splash area. They are zeroed when a bordered panel crops the image, so all
	 * later placement uses either the margins or zero.
	 */
	public SplashWindow(boolean showSplash) {
        super("Geneious");
        int splashXOffset = 75;
        int splashYOffset = 25;
        int splashWidthExtra = 50;
        int splashHeightExtra = 63;
        
		// There are two preference stores: this one keeps the custom splash image path, and
		// notSandboxedPrefs holds the main window's saved position, used below to centre the
		// splash.
		final Preferences prefs = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(getClass());
		final Preferences notSandboxedPrefs = ISeekFrame.getPrefs();

        setUndecorated(true);

        // Turns off the platform-drawn shadow so only the image's own edges show around the
        // undecorated frame.
        getRootPane().putClientProperty("Window.shadow", false);

        GuiUtils.prepareFrame(this);

        JComponent splashLabel;
        // On screens scaled above 1 the retina variant of the background is loaded and wrapped so
        // it draws at logical size.
        if(SystemUtilities.getHighDPIScale(getGraphicsConfiguration().getDevice()) > 1) {
            Icons icons = new Icons(getSplashBackgroundImage(true));
            Icon icon = icons.getOriginalIconForRetina();
            splashLabel = new JLabel(icon);
        } else {
            splashLabel = new JLabel(getSplashBackgroundImage(false));
        }
        // A fully transparent frame background lets the parts of the image outside the splash area
        // show through.
        if(isWindowTranslucencySupported()) {
            setBackground(new Color(0,0,0,0));
        } else {
            //If graphical floating translucent windows are not supported, make a square one with a line border
            final JComponent label = splashLabel;
            // Example: a 700x500 background gives a 577x414 panel (700-75-50+2, 500-25-63+2). The
            // image sits at (-75,-24) inside it, so only the inner area plus a one-pixel border
            // shows.
            splashLabel = new JPanel(null);

            ((JPanel)splashLabel).setBorder(new LineBorder(new Color(192,192,192)));
            splashLabel.add(label);
            splashLabel.setPreferredSize(new Dimension(
                    label.getPreferredSize().width - splashXOffset - splashWidthExtra + 2,
                    label.getPreferredSize().height - splashYOffset - splashHeightExtra + 2));

            label.setBounds(-splashXOffset, -splashYOffset + 1, label.getPreferredSize().width, label.getPreferredSize().height);
		    //                ^-a pixel off for border

            //The panel already crops the shadow away, so no further offsets are needed
            splashWidthExtra = splashHeightExtra = splashXOffset = splashYOffset = 0;
        }
		// A null layout means every component must get explicit bounds, as done below.
		getContentPane().add(splashLabel);
		setPreferredSize(splashLabel.getPreferredSize());
		getContentPane().setLayout(null);

		splashLabel.setBounds(0,0, splashLabel.getPreferredSize().width, splashLabel.getPreferredSize().height);

        final AtomicBoolean drawMe = new AtomicBoolean(false);

		// An empty preference value or a path to a file that no longer exists both fall back to
		// the built-in image.
		String customIconPath = prefs.get("splashScreenImage", "");
		customSplash = customIconPath.length() > 0 && new File(customIconPath).exists();
		Icon customIcon = IconUtilities.getIcons(customSplash ? customIconPath : "splashole.png").getOriginalIcon();
        // Paints only while the pointer hovers with Ctrl held (drawMe), or when a custom or web
        // image is active. Otherwise the label stays invisible even though it holds an icon.
        customIconLabel = new JLabel() {
            @Override
            protected void paintComponent(Graphics g) {
                if(drawMe.get() || customSplash || overrideSplash) {
                    super.paintComponent(g);
                }
            }
        };
        customIconLabel.setOpaque(false);

		getContentPane().add(customIconLabel);

		setCustomImage(customIcon);

        customIconLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // Once the web image has loaded, the user can no longer replace it.
                if(overrideSplash) {
                    return;
                }
                // A Ctrl-click opens a chooser. Approving stores the chosen path and shows the
                // image. Cancelling clears the stored path and reverts to the built-in image, so
                // cancelling is also the way to remove a custom image.
                if(e.isControlDown()) {
                    JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
                    chooser.setFileFilter(new ImageFileFilter(this));
                    chooser.setDialogTitle("Choose a custom image");
                    if(chooser.showOpenDialog(statusLabel) == JFileChooser.APPROVE_OPTION) {
                        customSplash = true;
                        prefs.put("splashScreenImage", chooser.getSelectedFile().getAbsolutePath());
                        Icon icon = new Icons(new ImageIcon(chooser.getSelectedFile().getAbsolutePath())).getOriginalIcon();
                        setCustomImage(icon);
                        repaint();
                    } else {
                        customSplash = false;
                        prefs.remove("splashScreenImage");
                        Icon icon = IconUtilities.getIcons("splashole.png").getOriginalIcon();
                        setCustomImage(icon);
                        repaint();
                    }
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // Hovering reveals the image only if Ctrl is already held on entry. Leaving the
                // label hides it again.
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

		statusLabel = new JLabel(AppBuild.getProductName() + " by Example Labs");
        warningsLabel = new JLabel(" ");
		versionLabel = new JLabel("Version " + Geneious.getVersion() + (PrivateApiUtilities.isRunningFromADistribution() ? "" : " Dev"));

        if(VersionChecks.isBeta()) {
            betaLabel = new JLabel("<html><h4>Beta version for pre-release testing.<br>" +
                    "Please provide feedback and beware<br>the bugs.</h4></html>");
            betaLabel.setIcon(StandardIcons.warning.getIcons().getIcon32());
        } else {
            betaLabel = new JLabel();
        }
		
		//Scaled copies of the insets and offsets
		final int SIDE_INSET = GuiUtilities.getScaledValue(this.SIDE_INSET);
		// Scaled copies used for component bounds. The unscaled originals are still used by the
		// tip position, the beta label and the final window location.
		final int scaledXOffset = GuiUtilities.getScaledValue(splashXOffset);
        final int scaledWidthExtra = GuiUtilities.getScaledValue(splashWidthExtra);
        final int scaledYOffset = GuiUtilities.getScaledValue(splashYOffset);
        final int scaledHeightExtra = GuiUtilities.getScaledValue(splashHeightExtra);
		
		statusLabel.setForeground(LESS_OBVIOUS_COLOR); 
		versionLabel.setForeground(LESS_OBVIOUS_COLOR);
        // Registered first, so this listener runs before any listener added later, such as the
        // license check in loadTips.
        addStartupProcessListener(new StatusListener2() {
            public void statusUpdated(final String info) {
                statusLabel.setText(info);
            }
        });

		// The button iconifies the window instead of closing it, because startup continues in the
		// background.
		final GButton closeButton = new GButton(new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
                setState(Frame.ICONIFIED);
			}
		});
		closeButton.setBorderPainted(false);
		closeButton.setContentAreaFilled(false);
		closeButton.setFocusPainted(false);
		final ShadowIcon closeIcon = new ShadowIcon(false);
		closeButton.setIcon(closeIcon);
		closeButton.setRolloverEnabled(true);
		closeButton.setRolloverIcon(new ShadowIcon(true));
		// On macOS the button sits at the top-left inside the splash area, elsewhere at the
		// top-right, one pixel below the top margin.
		closeButton.setBounds(SystemUtilities.isMac() ? SIDE_INSET + scaledXOffset : getPreferredSize().width - SIDE_INSET - closeIcon.getIconWidth() - scaledWidthExtra, scaledYOffset + 1, closeIcon.getIconWidth(), closeIcon.getIconHeight());


        JTextPane tipTextPane = GTextPane.createHtmlPane("");
        // With scale 1 and translucency, tipY is 275 and Next Tip sits 24 pixels higher, at 251.
        // The pane starts three insets in from the visible left edge and keeps the same gap on the
        // right.
        int tipY = GuiUtilities.getScaledValue((250 + splashYOffset));
        tipTextPane.setBounds(scaledXOffset + 3 * SIDE_INSET, tipY, getPreferredSize().width - 6 * SIDE_INSET - scaledXOffset - scaledWidthExtra, GuiUtilities.getScaledValue(90));
        tipTextPane.setBorder(new EmptyBorder(0,0,0,0));
        getContentPane().add(tipTextPane);
        // Lower z-order indices paint on top. Each index must already exist in the content pane
        // when it is set, which is why components are added before their order is assigned.
        getContentPane().setComponentZOrder(tipTextPane, 1);
        JButton nextTip = new GButton("Next Tip", IconUtilities.getIcons("splashReload16.png").getIcon16());
        nextTip.setBorder(null);
        nextTip.setFocusPainted(false);
        nextTip.setForeground(LESS_OBVIOUS_COLOR);
        nextTip.setContentAreaFilled(false);
        nextTip.setBorderPainted(false);
        nextTip.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        int nextTipY = tipY - GuiUtilities.getScaledValue(24);
        nextTip.setBounds(tipTextPane.getBounds().x, nextTipY, nextTip.getPreferredSize().width, nextTip.getPreferredSize().height);
        getContentPane().add(nextTip);
        getContentPane().setComponentZOrder(nextTip, 2);
        // Both stay hidden until loadTips has fetched the first tip; with a temporary data
        // location they are never shown.
        tipTextPane.setVisible(false);
        nextTip.setVisible(false);
        if(!DataLocation.isTemporary()) {
            loadTips(tipTextPane, nextTip);
        }

		getContentPane().add(closeButton);
		getContentPane().add(statusLabel);
		getContentPane().add(versionLabel);
        getContentPane().add(warningsLabel);
        getContentPane().add(betaLabel);

        getContentPane().setComponentZOrder(statusLabel, 3);
        getContentPane().setComponentZOrder(versionLabel, 4);
        getContentPane().setComponentZOrder(closeButton, 5);
        getContentPane().setComponentZOrder(customIconLabel, 6);
        getContentPane().setComponentZOrder(warningsLabel, 7);
        getContentPane().setComponentZOrder(betaLabel, 7);
        // The background takes the highest index so it is drawn beneath every other component.
        getContentPane().setComponentZOrder(splashLabel, 8);

		// The version label sits in the bottom-right corner of the visible area. The status label
		// fills the bottom-left up to the version label, and the warnings label sits one and a
		// half status-label heights above the status label.
		versionLabel.setBounds(getPreferredSize().width - versionLabel.getPreferredSize().width - SIDE_INSET - scaledWidthExtra, getPreferredSize().height - SIDE_INSET - versionLabel.getPreferredSize().height - scaledHeightExtra, versionLabel.getPreferredSize().width, versionLabel.getPreferredSize().height);
		statusLabel.setBounds(scaledXOffset + SIDE_INSET, getPreferredSize().height - SIDE_INSET - statusLabel.getPreferredSize().height - scaledHeightExtra, getPreferredSize().width - 3 * SIDE_INSET - versionLabel.getPreferredSize().width - scaledXOffset, statusLabel.getPreferredSize().height);
        statusLabel.setOpaque(false);
        warningsLabel.setBounds(scaledXOffset + SIDE_INSET, getPreferredSize().height - SIDE_INSET - statusLabel.getPreferredSize().height * 3 / 2 - scaledHeightExtra - statusLabel.getPreferredSize().height, getPreferredSize().width - 2 * SIDE_INSET - scaledWidthExtra - scaledXOffset, warningsLabel.getPreferredSize().height);
        warningsLabel.setOpaque(false);
        betaLabel.setBounds(getPreferredSize().width - betaLabel.getPreferredSize().width - SIDE_INSET - scaledWidthExtra, GuiUtilities.getScaledValue(this.SIDE_INSET + splashYOffset), betaLabel.getPreferredSize().width, betaLabel.getPreferredSize().height);
        betaLabel.setOpaque(false);

        versionLabel.setOpaque(false);

        // The rotating team-member display is added only for builds that are both internal and
        // beta.
        if(AppBuild.isInternalBuild() && VersionChecks.isBeta())  {
            showSplashFace(splashXOffset, splashYOffset);
        }

		pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension splashPreferredSize = splashLabel.getPreferredSize();
        // When the main window was saved maximized, the splash is centred on its saved maximized
        // bounds. Otherwise it is centred on the monitor that most of the saved window rectangle
        // falls on. Missing values default to the origin and full screen size.
        if(notSandboxedPrefs.getInt("extendedState", 0) == Frame.MAXIMIZED_BOTH) {
            int x = notSandboxedPrefs.getInt("maximizedX", 0);
            int y = notSandboxedPrefs.getInt("maximizedY", 0);
            int width = notSandboxedPrefs.getInt("maximizedWidth", screenSize.width);
            int height = notSandboxedPrefs.getInt("maximizedHeight", screenSize.height);
            this.setLocation(x + (width - splashPreferredSize.width) / 2 -  splashXOffset, y + (height - splashPreferredSize.height) / 2);
        } else {
            int x = notSandboxedPrefs.getInt("x", 0);
            int y = notSandboxedPrefs.getInt("y", 0);
            int width = notSandboxedPrefs.getInt("width", screenSize.width);
            int height = notSandboxedPrefs.getInt("height", screenSize.height);
            Rectangle mainWindowRect = new Rectangle(x, y, width, height);
            Rectangle mainWindowMonitorRect = GuiUtilities.getBoundsOfMonitorThatRectangleIsMostlyIn(mainWindowRect);

            // The x offset moves the image left so the visible area, not the whole image, is
            // centred. Example: a 1920-wide monitor at x=0 with an 800-wide image gives 560-75 =
            // 485.
            this.setLocation(mainWindowMonitorRect.x + (mainWindowMonitorRect.width - splashPreferredSize.width) / 2 -  splashXOffset, mainWindowMonitorRect.y + (mainWindowMonitorRect.height - splashPreferredSize.height) / 2);
        }

        // Sleeps until stop() interrupts it; the interruption is caught and ignored, which ends
        // the thread.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000000);
                } catch (Exception e) {

                }

            }};
        // The frame has no title bar, so dragging is done here. Example: a press at screen
        // (500,300) with the window at (400,250) stores (100,50). Dragging to (600,320) then moves
        // the window to (500,270).
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // getLocationOnScreen requires a showing component, hence the early return.
                if (!isShowing())
                    return;
                Point location = GuiUtilities.getAbsoluteMouseLocation();
                if (location == null)
                    return;
                relativeMouseLocation = new Point(location.x-getLocationOnScreen().x, location.y-getLocationOnScreen().y);
            }

            public void mouseReleased(MouseEvent e) {
                relativeMouseLocation = null;
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                if (relativeMouseLocation != null) {
                    Point absoluteMouseLocation = GuiUtilities.getAbsoluteMouseLocation();
                    if (absoluteMouseLocation == null)
                        return;
                    setLocation(new Point(absoluteMouseLocation.x-relativeMouseLocation.x, absoluteMouseLocation.y-relativeMouseLocation.y));
                }
            }
        });


		// When showSplash is false the window is fully built but stays hidden. The threads below
		// start either way.
		if (showSplash)
			setVisible(true);

		splashThread = new Thread(r, "SplashThread");
		splashThread.start();
        loadCustomImageFromWeb();
	}

    /**
     * Decides between a transparent frame and the bordered square fallback in the constructor.
     */
    private boolean isWindowTranslucencySupported() {
        if(SystemUtilities.isLinux()) {
            // Translucent windows are not used under Wayland
            String windowingSystem = System.getenv("WAYLAND_DISPLAY");
            // Any non-null WAYLAND_DISPLAY value counts, even an empty one.
            if(windowingSystem != null) {
                return false;
            }
        }

        // Per-pixel translucency is checked only on the default screen device, whichever monitor
        // the splash ends up on.
        return GraphicsEnvironment.getLocalGraphicsEnvironment().
        getDefaultScreenDevice().
        isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT);
    }


    /**
     * Adds a 44-pixel face and a name label above it, both hidden. A background thread shows them
     * two seconds after the window appears, then switches to the next member every four seconds
     * until the window stops showing.
     */
    private void showSplashFace(int splashXOffset, int splashYOffset) {

        TeamMembers.load();
        // Member 0 is shown first regardless of its hidden flag; only later members are skipped
        // when hidden.
        TeamMembers.Member firstTeamMember = TeamMembers.getMember(0);

        final int imageSize = 44;

        final JLabel guy = new JLabel(getDisplayedIconForTeamMember(firstTeamMember, imageSize));
        final JLabel name = new JLabel(getDisplayedNameForTeamMember(firstTeamMember));
        
        guy.setBounds(GuiUtilities.getScaledValue(splashXOffset + 351), GuiUtilities.getScaledValue(splashYOffset + 113), imageSize, imageSize);
        
        // The 200-pixel-wide name label is centred over the icon: its left edge is the icon centre
        // minus 100.
        name.setLocation(guy.getX() + imageSize / 2 - 100, guy.getY() - name.getPreferredSize().height);
        name.setSize(200, name.getPreferredSize().height);
        name.setHorizontalAlignment(JLabel.CENTER);
        name.setForeground(Color.BLACK);                   
        name.setVisible(false);
        guy.setVisible(false);

        getContentPane().add(guy);
        getContentPane().setComponentZOrder(guy, 0);
        getContentPane().add(name);
        getContentPane().setComponentZOrder(name, 0);


		final Runnable r = new Runnable() {
            public void run() {
            	// Waits in 100 ms steps for the window to appear, so a splash built hidden keeps
            	// this thread polling.
            	while(!isShowing())
            		ThreadUtilities.sleep(100);

				ThreadUtilities.sleep(2000);
				ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        guy.setVisible(true);
                        name.setVisible(true);
                    }
                });

            	int memberToDisplayIndex = 0;
                while(isShowing()) {
                	ThreadUtilities.sleep(4000);

                    TeamMembers.Member nextMember;
                	// Advances cyclically past hidden members. Example: with 3 members and member
                	// 1 hidden, index 0 goes to 2, and 2 wraps to 0.
                	do {
                		memberToDisplayIndex ++;
                		if(memberToDisplayIndex >= TeamMembers.getMemberCount()) {
                				memberToDisplayIndex = 0;
                		}

                        nextMember = TeamMembers.getMember(memberToDisplayIndex);
                    } while(nextMember.hidden);
                	final TeamMembers.Member finalNextMember = nextMember;
                    // Icon and text changes are posted to the event thread instead of being made
                    // from this worker.
                    ThreadUtilities.invokeLater(new Runnable() {
                        public void run() {
                            guy.setIcon(getDisplayedIconForTeamMember(finalNextMember, imageSize));
                            name.setText(getDisplayedNameForTeamMember(finalNextMember));
                        }
                    });
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
		
	}
	
	/**
	 * The name needs at least two characters. The vowel check sees only a, e, i, o and u after
	 * lower-casing, and the first letter is always dropped. Examples: Mark becomes Genark; Chris
	 * becomes Genihris.
	 */
	private static String getDisplayedNameForTeamMember(TeamMembers.Member member) {
		// Picks the Geni/Gen prefix depending on whether or not the name's second letter is a vowel
		String name = member.name;
		Character secondLetter = name.toLowerCase().charAt(1);
		boolean usePrefix = Arrays.asList('a', 'e', 'i', 'o', 'u').contains(secondLetter);
		String prefix = usePrefix ? "Gen" : "Geni";
		return prefix + name.substring(1);
	}

	private static Icon getDisplayedIconForTeamMember(TeamMembers.Member member, int size) {
		final BufferedImage image = member.image;
        return new Icons(new ImageIcon(image)).getIcon(size);
	}

    /**
     * Loads tips on a low-priority thread, shows the first tip, and wires Next Tip to advance. It
     * then registers a license listener that can replace the tip with a renewal link. Because that
     * listener is added only after the tips load, status events fired earlier do not reach it.
     */
    private void loadTips(final JTextPane textPane, final JButton nextTip) {
        final Thread thread = new Thread("loadTips") {
            public void run() {
                TipManager.loadTips();
                // TIP_COLOR is black, so this gives #000000; its alpha is not carried into the
                // string.
                final String colorPrefix = String.format("#%02X%02X%02X", TIP_COLOR.getRed(), TIP_COLOR.getGreen(), TIP_COLOR.getBlue());
                ActionListener listener = new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        textPane.setText("<html>" + GuiUtilities.getHtmlHead() + "<span style=\"color: " + colorPrefix + "\">" + TipManager.nextTip() + "</span></html>");
                    }
                };
                // A null event shows the first tip immediately; the same listener then handles
                // each Next Tip click.
                listener.actionPerformed(null);
                nextTip.addActionListener(listener);
                ThreadUtilities.invokeLater(new Runnable() {
                    public void run() {
                        textPane.setVisible(true);
                        nextTip.setVisible(true);
                    }
                });
                addStartupProcessListener(new StatusListener2() {
                    public void statusUpdated(final String licenseName) {
                        if (!SplashWindow.LICENSE_LOADED.equals(licenseName)) {
                            return;
                        }
                        final long leftDays = GeneiousLicenseImplementation.getLicenseRemainDays();
                        // Only a remaining term from 0 to 14 days, inclusive, triggers the
                        // warning; 15 days or a negative value leaves the tips in place.
                        if(leftDays < 0 || leftDays > 14) {
                            return;
                        }
                        //show warning message about subscription
                        final String storeLinkPrefix = "<html><span>        </span><a style=\"font-weight: bolder;color: " + colorPrefix + "\" href=\"" + WebLinks.getInstance().getLink("STORE") + "\">";
                        final String mouseOverText = "Renew online.";
                        final String href = "</a></html>";
                        final String warningText;
                        // Given the range check above, this branch means exactly 0 days. Example:
                        // 5 days left gives "5 days.".
                        if(leftDays < 1) {
                            warningText = "less than 1 day.";
                        } else if(leftDays == 1) { // Exactly 1 day left
                            warningText = "1 day.";
                        } else {
                            warningText = "" + leftDays + " days.";
                        }

                        textPane.setText(storeLinkPrefix + mouseOverText + href);
                        // Shift the text pane and fit it to its content
                        textPane.setBounds(textPane.getX() + 27, textPane.getY() + 5, textPane.getPreferredSize().width, textPane.getPreferredSize().height);
                        //Make the "Next Tip" look like plain text
                        Font font = textPane.getFont();
                        // Copies the pane's font so the button text matches it.
                        nextTip.setFont(new Font(font.getName(), font.getStyle(), font.getSize()));
                        nextTip.setText("Your subscription will expire in " + warningText);
                        nextTip.setIcon(IconUtilities.getIcons("warning_splash16.png").getIcon16());
                        // Removing the tip listener stops clicks on the warning from replacing the
                        // link with a tip.
                        nextTip.removeActionListener(listener);
                        nextTip.setBounds(nextTip.getX(), nextTip.getY(), nextTip.getPreferredSize().width, nextTip.getPreferredSize().height);
                    }
                });
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Lists resources/images under the working directory and picks a random file named
     * splash_release plus optional digits, with _retina before .png for hi-def. Example: with
     * three matches the index is 0, 1 or 2. At least one file must match; an empty list leaves no
     * valid index.
     */
    private Icon getSplashBackgroundImage(final boolean hiDef) {
        File folder = new File(System.getProperty("user.dir") + File.separator + "resources" + File.separator + "images");
        File[] images = folder.listFiles(new FilenameFilter() {
            String prefix = "splash_release";
            public boolean accept(final File dir, final String name) {
                String end = (hiDef ? "_retina" : "") + ".png";
                return name.matches(prefix + "\\d*" + end);
            }
        });
        // listFiles returns null when the folder is missing or unreadable; startup is aborted with
        // an exception instead.
        if(images == null) {
            throw new IllegalStateException("Should not fail to list contents of application folder: " + folder);
        }
        int indexOfImage = (int)(Math.random() * images.length);
        return IconUtilities.getIcons(images[indexOfImage].getName()).getOriginalIcon();
    }

    /**
     * Runs on the event thread whether called from the mouse handler, the constructor or the web
     * loader. Example: a 100x80 icon at scale 1 is centred on (310,190), giving bounds
     * (260,150,100,80).
     */
    final void setCustomImage(final Icon icon) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                customIconLabel.setIcon(icon);
                customIconLabel.setBounds(GuiUtilities.getScaledValue(310) - (customIconLabel.getPreferredSize().width / 2), GuiUtilities.getScaledValue(190) - (customIconLabel.getPreferredSize().height / 2), customIconLabel.getPreferredSize().width, customIconLabel.getPreferredSize().height);
            }
        });

    }


    /**
     * Release builds and other builds request different file names. A HEAD request without
     * following redirects checks that the file exists, and only a 200 response proceeds.
     */
    private void loadCustomImageFromWeb() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    URL customSplashUrl = new URL("https://desktop-links.example/assets/img/" + (AppBuild.isReleaseBuild() ? "" : "dev_") +"splash.png");
                    HttpURLConnection connection = (HttpURLConnection) customSplashUrl.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("HEAD");
                    if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return; // file doesn't exist
                    }
                    Image customSplash = Toolkit.getDefaultToolkit().createImage(customSplashUrl);
                    MediaTracker tracker = new MediaTracker(customIconLabel);
                    int mediaTrackerId = 0;
                    tracker.addImage(customSplash, mediaTrackerId);
                    try {
                        // The image is used only if it loads within 10 seconds. Setting
                        // overrideSplash then forces the label to paint and blocks Ctrl-click
                        // replacement.
                        if (tracker.waitForAll(10000)) {
                            Icon customSplashIcon = new Icons(new ImageIcon(customSplash)).getOriginalIcon();
                            setCustomImage(customSplashIcon);
                            overrideSplash = true;
                            repaint();
                        }
                    } catch (InterruptedException e) {
                    }
                } catch (MalformedURLException e) {
                } catch(IOException e) {
                }
            }
        }).start();
    }

    /**
     * Interrupting the splash thread ends its long sleep. Hiding and disposing happen on the event
     * thread, so stop() may be called from any thread.
     */
    public void stop() {
        stopCalled = true;
        splashThread.interrupt();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                setVisible(false);
                dispose();
            }
        });
    }

    public void addStartupProcessListener(StatusListener2 statusListener) {
        synchronized (listeners) {
            listeners.add(statusListener);
        }
    }

    /**
     * Listeners run on the calling thread, in registration order, while the list lock is held.
     */
    public void fireStatusChange(final String info) {
         synchronized(listeners) {
            for (StatusListener2 statusListener : listeners) {
                statusListener.statusUpdated(info);
            }
         }
    }

	/**
	 * Shows the splash on its own with the system look and feel; nothing calls stop, so it stays
	 * up.
	 */
	public static void main(String[] argv) {
        GuiUtils.useSystemLookAndFeel();
        new SplashWindow(true);
    }

    /**
     * Ignored in release builds and after stop(). Messages accumulate, duplicates included, and
     * are shown highest priority first. Example: ("A",1) then ("B",5) shows "Too slow, please fix:
     * B; A".
     */
    public void addDeveloperTooSlowWarningToSplashScreen(String warningMessage, int priority) {
        if(AppBuild.isReleaseBuild() || stopCalled) {
            return;
        }
        warningMessages.add(new WarningMessage(warningMessage, priority));
        // Sort by highest priority descending (so highest at top of list)
        warningMessages.sort((m1,m2) -> -(m1.priority - m2.priority));
        List<String> messagesToShow = warningMessages.stream().map(w -> w.message).collect(Collectors.toList());
        String finalMessage = "Too slow, please fix: " + StringUtilities.join("; ", messagesToShow);
        warningsLabel.setIcon(StandardIcons.warning.getIcons().getIcon16());
        warningsLabel.setText(finalMessage);


    }

    /**
     * Pairs one slowness message with its sort priority.
     */
    private static class WarningMessage {
        String message;
        int priority;

        public WarningMessage(String message, int priority) {
            this.message = message;
            this.priority = priority;
        }
    }

    /**
     * Waits until the window shows, then 500 ms for a distribution or 3000 ms otherwise. Each
     * animator value is divided by 100 and stored as the label's opacity, with a repaint about
     * every 33 ms; a value of 80 gives 0.8.
     */
    private void animateBetaLabel(AtomicReference<Float> betaLabelOpacity, final JLabel label) {
        while(!isShowing()) {
                ThreadUtilities.sleep(100);
         }
        ThreadUtilities.sleep(PrivateApiUtilities.isRunningFromADistribution() ? 500 : 3000);
        final EasedAnimator animator = new EasedAnimator(0, 80, EasedAnimator.EaseType.OUT, 5, 30);
        while (animator.hasNext()) {
            int v = animator.next();
            betaLabelOpacity.set(((float) v) / 100f);
            label.repaint();
            ThreadUtilities.sleep(33);
        }
    }

}
