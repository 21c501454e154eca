/*
 * Builds a horizontal breadcrumb bar for a service by walking up from it through its parents,
 * stopping before the root service, which has no parent. For each level it adds a link with the
 * service's name. A service that has children or is writable also gets a small toggle that opens a
 * popup with a "New Folder..." action and its child services sorted by name. Components are
 * collected from the service upward and then reversed, so the bar reads from the top ancestor
 * down. Every link and menu item selects its service in the main frame's service tree.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.HyperlinkButton;
import com.nordedex.components.StatusBar;
import com.nordedex.components.ToolbarDivider;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.application.ISeekFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class LocationBar extends JPanel {

    public LocationBar(GeneiousService service) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        List<JComponent> components = new ArrayList<JComponent>();

        Icons icons = IconUtilities.getIcons("breadcrumb16.png", "breadcrumb32.png");
        // A null service or a top-level service adds nothing, which leaves the bar empty.
        while(service != null && service.getParentService() != null) {
            // The lambdas need an effectively final copy because service is reassigned at the end
            // of each pass.
            final GeneiousService finalService = service;

            if(!finalService.getChildServices().isEmpty() || finalService instanceof WritableDatabaseService) {
                GButton toggle = new GButton(icons.getIcon16());
                toggle.setPreferredSize(new Dimension(16,16));
                toggle.setMaximumSize(new Dimension(16,16));
                toggle.setMinimumSize(new Dimension(16,16));
                toggle.setPaintBorderOnlyOnMouseOver(true);
                // The popup is rebuilt on every click, so it lists the children the service has at
                // that moment.
                toggle.addActionListener(e -> {
                    GPopupMenu popup = new GPopupMenu();

                    List<GeneiousService> childServices = new ArrayList<GeneiousService>(finalService.getChildServices());
                    // Sorting by the lower-cased name keeps "alpha", "Beta" and "gamma" in that
                    // order regardless of case.
                    childServices.sort(Comparator.comparing(o -> o.getName().toLowerCase()));

                    if (finalService instanceof WritableDatabaseService) {
                        WritableDatabaseServiceActions.NewFolderAction action = new WritableDatabaseServiceActions.NewFolderAction((WritableDatabaseService) finalService);
                        action.setName("New Folder...");
                        popup.add((Component) action.asMenuItem());
                        // The separator appears only when child entries follow the New Folder
                        // item.
                        if(!childServices.isEmpty()) {
                            popup.add(new JPopupMenu.Separator());
                        }
                    }

                    for (final GeneiousService child : childServices) {

                        GMenuItem item = new GMenuItem(child.getServiceTreeLabel(false, false));
                        item.addActionListener(e1 -> selectService(child));
                        popup.add(item);
                    }
                    // Shown just below the toggle, using the whole bar's height as the vertical
                    // offset.
                    popup.show(toggle, 0, getHeight());
                });

                components.add(toggle);
            }

            String name = service.getServiceTreeLabel(false, false);
            // Uses the service name when the tree label is null.
            if(name == null) {
                name = service.getName();
            }
            HyperlinkButton navButton = new HyperlinkButton(name, e -> selectService(finalService), false, false);
            navButton.setFont(StatusBar.getLabelFont());
            // A zero minimum size lets BoxLayout shrink the link when space runs short.
            navButton.setMinimumSize(new Dimension(0,0));
            components.add(navButton);

            service = service.getParentService();
        }

        // Example: for service C under B under root A, where only B has children, the list [linkC,
        // toggleB, linkB] is reversed to linkB, toggleB, linkC.
        Collections.reverse(components);

        // When no component was built, the bar gets no struts or divider at all.
        if(!components.isEmpty()) {
            add(Box.createHorizontalStrut(5));
            for(JComponent component : components) {
                add(component);
                add(Box.createHorizontalStrut(2));
            }


            ToolbarDivider divider = new ToolbarDivider();
            divider.setPreferredSize(new Dimension(divider.getPreferredSize().width, 16));
            add(divider);
        }
    }

    /**
     * Assumes the main frame is an ISeekFrame, because the cast fails otherwise.
     */
    private void selectService(GeneiousService finalService) {
        ((ISeekFrame)GuiUtilities.getMainFrame()).getServiceTree().selectService(finalService);
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The status-bar background is painted after the default painting.
        StatusBar.paintStatusBarBackground(this, g);
    }
}
