package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Shows one of two components depending on the license: the pro component while a pro license is
 * active, the other one otherwise. The shown component is always this panel's only child.
 */
public class LicenseSpecificComponent extends JPanel {
    private final Component proComponent;
    private final Component nonProComponent;
    private final SimpleListener licenseListener = new SimpleListener() {
        public void objectChanged() {
            showComponentForLicense();
        }
    };

    public LicenseSpecificComponent(Component proComponent, Component nonProComponent) {
        super(new BorderLayout());
        this.proComponent = proComponent;
        this.nonProComponent = nonProComponent;
        setOpaque(false);
        showComponentForLicense();
        License.addWeakLicenseTypeChangeListener(licenseListener);
    }

    private void showComponentForLicense() {
        Component wanted = License.isProVersion() ? proComponent : nonProComponent;
        if (getComponentCount() == 1 && getComponent(0) == wanted) {
            return;
        }
        removeAll();
        add(wanted, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public Component getProComponent() {
        return proComponent;
    }

    public Component getNonProComponent() {
        return nonProComponent;
    }
}
