/*
 * Supplies the low-precedence placeholder viewer for an empty selection. Depending on the tips
 * preference and whether a tutorial is showing, createViewer hands out either a plain "No Document
 * Selected" preview or a license-specific pair of tip panels. Both kinds come from static pools.
 * The acquire methods reuse the most recently released instance or build a new one, and each
 * viewer's no-longer-viewed listener returns its component to the pool when it reports it unused.
 * Pool access is synchronized on the class.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.LicenseSpecificComponent;
import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.services.ServiceViewController;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.standard.preferences.ViewPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class NoDocumentViewerFactory extends DocumentViewerFactory {

    /**
     * May be null, in which case the tutorial check is skipped and only the tips preference
     * decides.
     */
    private final ServiceViewController tutorialService;

    public NoDocumentViewerFactory(ServiceViewController tutorialService) {
        this.tutorialService = tutorialService;
    }

    public String getName() {
        return "No Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return null;
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    /**
     * Static pools shared by all factory instances and used as stacks, so the last component
     * released is the first one reused.
     */
    private static List<SpecialDocumentPreview> cachedPreviews = new ArrayList<SpecialDocumentPreview>();
    private static List<LicenseSpecificComponent> cachedLicenseComponents = new ArrayList<LicenseSpecificComponent>();

    private static synchronized SpecialDocumentPreview acquirePreview() {
        if(!cachedPreviews.isEmpty()) {
            return cachedPreviews.remove(cachedPreviews.size()-1);
        }
        return new SpecialDocumentPreview(
                null,
                "No Document Selected",
                null,
                "Select a document from the panel above.",
                null,
                null,
                450,
                SystemUtilities.isMac() ? 100 : 120);
    }

    public static synchronized void releasePreview(SpecialDocumentPreview viewer) {
        cachedPreviews.add(viewer);
    }

    /**
     * Only tip panels get a new tip; a plain preview that stood in for an empty tip panel is left
     * unchanged.
     */
    private static void showRandomTip(JComponent component) {
        if(component instanceof TipViewerComponent) {
            ((TipViewerComponent)component).displayRandomTip();
        }
    }

    private static synchronized LicenseSpecificComponent acquireLicenseComponent() {
        if(!cachedLicenseComponents.isEmpty()) {
            // A reused component shows a fresh random tip in both its variants before being handed
            // out; both variants are cast to JComponent.
            LicenseSpecificComponent viewer = cachedLicenseComponents.remove(cachedLicenseComponents.size()-1);
            showRandomTip(((JComponent)viewer.getProComponent()));
            showRandomTip(((JComponent)viewer.getNonProComponent()));
            return viewer;
        }
        // The plain preview is taken from the preview pool before it is known whether either tip
        // panel will need it as a fallback.
        SpecialDocumentPreview defaultPreview = acquirePreview();
        // The paths are relative, so java.io.File resolves them against the working directory. The
        // platform file is chosen as Windows, then Mac, then every other system.
        String dirName = "resources"+File.separator+"tips"+File.separator;
        String platformTipsFile;
        if(SystemUtilities.isWindows()) {
            platformTipsFile = "windowsTips.properties";
        }
        else if(SystemUtilities.isMac()) {
            platformTipsFile = "macTips.properties";
        }
        else {
            platformTipsFile = "otherPlatformTips.properties";
        }

        // The two variants share the general and platform tip files and differ only in the
        // pro-only or free-only file.
        TipViewerComponent proPreview = new TipViewerComponent(new File[]{
                new File(dirName+"generalTips.properties"),
                new File(dirName+"proOnlyTips.properties"),
                new File(dirName+platformTipsFile)
        });
        TipViewerComponent nonProPreview = new TipViewerComponent(new File[]{
                new File(dirName+"generalTips.properties"),
                new File(dirName+"freeOnlyTips.properties"),
                new File(dirName+platformTipsFile)
        });

        // Fall back to the plain preview when no tips could be loaded
        SpecialDocumentPreview proComponent = proPreview.hasTips() ? proPreview : defaultPreview;
        SpecialDocumentPreview nonProComponent = nonProPreview.hasTips() ? nonProPreview : defaultPreview;

        // When neither variant has tips, both slots hold the same plain preview instance.
        return new LicenseSpecificComponent(proComponent, nonProComponent);
    }

    public static synchronized void releaseLicenseComponent(LicenseSpecificComponent viewer) {
        cachedLicenseComponents.add(viewer);
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {

        // The plain preview is used when tips are turned off or a tutorial is on screen; otherwise
        // the tip components are used.
        if(!ViewPreferences.getShowTips() || (tutorialService != null && tutorialService.isTutorialShowing())) {
            final SpecialDocumentPreview preview = acquirePreview();
            return new DocumentViewer() {
                public JComponent getComponent() {
                    return preview;
                }

                public NoLongerViewedListener getNoLongerViewedListener() {
                    return new NoLongerViewedListener() {
                        public void noLongerViewed(boolean used) {
                            // Returns the preview to the pool only when the listener reports it
                            // unused; one that was used is not returned, and a later acquire
                            // builds a new one.
                            if(!used) {
                                NoDocumentViewerFactory.releasePreview(preview);
                            }
                        }
                    };
                }
            };


        }
        else {
            // Pooled like the plain preview: the same component comes back through
            // releaseLicenseComponent only when reported unused.
            final LicenseSpecificComponent component = acquireLicenseComponent();
            return new DocumentViewer() {
                public NoLongerViewedListener getNoLongerViewedListener() {
                    return new NoLongerViewedListener() {
                        public void noLongerViewed(boolean used) {
                            if(!used) {
                                NoDocumentViewerFactory.releaseLicenseComponent(component);
                            }
                        }
                    };
                }

                public JComponent getComponent() {
                    return component;
                }
            };
        }
    }
}
