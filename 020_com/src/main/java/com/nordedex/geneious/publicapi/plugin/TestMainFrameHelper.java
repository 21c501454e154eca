/*
 * A MainFrameHelper with no real window. Most UI callbacks are empty, and its only state is the
 * selected service plus a menu manager. The manager is built lazily, and a fresh service panel
 * comes from the selected service each time one is asked for. Selecting a service makes the panel
 * handle selection on the Swing event thread, then runs the caller's callback.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.iseek.application.ISeekMenuManager;
import com.nordedex.iseek.application.NavigationHistory;
import com.nordedex.iseek.application.R;

import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class TestMainFrameHelper extends MainFrameHelper {
    /**
     * Despite its name, this holds the ISeekMenuManager that is created on the first
     * getSelectedServicePanel call and reused afterwards.
     */
    ISeekMenuManager servicePanel;
    SelectableService selectedService = null;

    public TestMainFrameHelper() {
    }

    @Override
    public void setViewerExpanded(boolean viewerExpanded) {
    }

    @Override
    public ServicePanel getSelectedServicePanel() {
        // The menu manager is created even when no service is selected. Its help handler and
        // refreshMenu do nothing, and the NavigationHistory built with it is not kept in a field.
        if(servicePanel == null) {
            servicePanel = new ISeekMenuManager(this, new R.HelpHandler() {
                public void showHelp() {
                }

                public void hideHelp() {
                }

                public void showTutorial() {
                }
            }) {
                @Override
            	public void refreshMenu() {
                }
            };
            new NavigationHistory(servicePanel, this);
        }
        // Each call asks the selected service for a new panel, and null is returned while no
        // service is selected.
        return selectedService == null ? null : selectedService.createServicePanel(servicePanel, this);
    }

    @Override
    public SelectableService getSelectedService() {
        return selectedService;
    }

    @Override
    public void setSelectedService(SelectableService service, Runnable runOnServicePanelReady, boolean doubleClicked) {
        // Assigned before the Swing call so that getSelectedServicePanel sees the new service; the
        // service must be non-null, because servicePanelSelected is called on the resulting panel.
        this.selectedService = service;
        try {
            // invokeAndWait blocks until the panel handles selection, so this must not run on the
            // event dispatch thread, where invokeAndWait throws.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    getSelectedServicePanel().servicePanelSelected();
                }
            });
        } catch (InterruptedException e) {
            // Both checked exceptions are rethrown unchecked, so a failure inside the panel
            // reaches the caller.
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        // The callback runs on the calling thread, only after the panel has handled selection, and
        // is skipped when null.
        if(runOnServicePanelReady != null) {
            runOnServicePanelReady.run();
        }
    }

    @Override
    public void documentTableSelectionChanged() {
        
    }

    @Override
    public void helpPanelViewerSelected(String displayName, Icon icon, JComponent progressBar, AnnotatedDocument[] documents, DocumentViewer thisViewer) {
        
    }

    @Override
    public void documentTabelModelChanged() {
    }

    @Override
    public boolean isTutorialShowing() {
        return false;
    }

    @Override
    public void showHelp() {
        
    }

    @Override
    public void setHelpText(String text, String url) {
    }

    @Override
    public void resetHelpTextToDefault() {
    }
}
