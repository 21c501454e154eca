/*
 * Embeds a JavaFX web view in a Swing panel to show HTML. Each setText builds a fresh WebView on
 * the JavaFX thread, writes the HTML to a temporary file and loads it by file URL, deleting the
 * previous file. noLongerViewed deletes the last file. A right-click opens a Swing popup with a
 * Copy action, and after every successful load, click listeners send links to anything but files
 * outside the view.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.sun.webkit.WebPage;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

public class SwingWebView extends JFXPanel {

    /**
     * File backing the page most recently loaded; replaced on each setText.
     */
    private File tempFile;

    private void deleteTempFile() {
        if(tempFile != null) {
            //noinspection ResultOfMethodCallIgnored
            tempFile.delete();
        }
        tempFile = null;
    }

    public void setText(final String html) {
        Platform.runLater(() -> {
            WebView webView1 = new WebView();
            // The built-in JavaFX menu is turned off so the Swing popup from createContextMenu is
            // the only one.
            webView1.setContextMenuEnabled(false);
            createContextMenu(webView1);
            setScene(new Scene(webView1));
            try {
                deleteTempFile();
                tempFile = FileUtilities.createTempFile("text", ".html", false);
                FileUtilities.writeTextToFile(tempFile, html);
                webView1.getEngine().load(tempFile.toURI().toURL().toString());
                addHyperlinkHandlerTo(webView1);
            } catch (IOException e) {
                // tempFile is null here when creating the file itself failed, since it was cleared
                // just before.
                Dialogs.showMessageDialog("Can't write to " + tempFile + ": " + e.getMessage());
            }
        });
    }

    private void createContextMenu(WebView webView) {
        final Action action = createCopyAction(webView);
        // Each setText replaces this entry with a Copy action bound to the new view.
        getActionMap().put("copy-to-clipboard", action);
        // Mouse handlers run on the JavaFX thread, so the popup is built on the Swing event
        // thread; scene coordinates serve as panel coordinates because the scene fills the panel.
        webView.setOnMousePressed((MouseEvent e) -> {
            if (e.getButton() == MouseButton.SECONDARY) {
                ThreadUtilities.invokeLater(() -> {
                    JPopupMenu menu = new GPopupMenu();
                    menu.add(new GMenuItem(action));
                    menu.show(SwingWebView.this, (int)e.getSceneX(), (int) e.getSceneY());
                });
            }
        });
    }

    private Action createCopyAction(WebView webView) {
        return new GeneiousAction("Copy") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // WebEngine has no public copy, so its non-public getPage method is called by
                // reflection to reach the WebPage and copy the selection; a reflection failure is
                // rethrown unchecked on the JavaFX thread.
                Platform.runLater(() -> {
                    try {
                        WebEngine engine = webView.getEngine();
                        Method getPage = engine.getClass().getDeclaredMethod("getPage");
                        getPage.setAccessible(true);
                        WebPage page = (WebPage) getPage.invoke(engine);
                        page.copy();
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e1) {
                        throw new RuntimeException(e1);
                    }
                });
            }
        };
    }

    public void noLongerViewed() {
        deleteTempFile();
    }

    private static void addHyperlinkHandlerTo(final WebView webView) {
        // Each successful load attaches a click listener to every anchor of the newly loaded
        // document.
        webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals(Worker.State.SUCCEEDED)) {
                // Links to local files open in place; all other links open externally
                NodeList inputs = webView.getEngine().getDocument().getElementsByTagName("a");
                for (int i = 0; i < inputs.getLength(); i++) {
                    ((EventTarget) inputs.item(i)).addEventListener("click", evt -> {
                        String target = ((HTMLAnchorElement)evt.getCurrentTarget()).getHref();
                        if (!target.startsWith("file:")) {
                            // Cancelling the default navigation keeps the current page in the
                            // view.
                            evt.preventDefault();
                            DefaultHyperlinkListener.followHyperlink(target);
                        }
                    }, false);
                }
            }
        });
    }

}
