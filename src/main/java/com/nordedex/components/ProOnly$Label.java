/*
 * A label that is shown disabled outside a pro license and, when showProOnlyText is true, displays
 * the stored name decorated by License.proOnlyName. updateText goes through the ordinary setText,
 * so name stays plain and the decoration is recomputed on every license change. The license
 * listener is attached while the label has a displayed ancestor and is run once on each attach.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.License;

import javax.swing.JLabel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.virion.jam.util.SimpleListener;

public class ProOnly$Label extends JLabel {
    /**
     * Starts true, so a label nobody disabled becomes active as soon as a pro license appears.
     */
    private boolean enabled = true;
    private boolean showProOnlyText;
    private String name;

    public ProOnly$Label(String name) {
        this(name, true);
    }

    private void updateText() {
        if(showProOnlyText) {
            setText(License.proOnlyName(name));
        }
        else {
            setText(name);
        }
    }

    public ProOnly$Label(String name, boolean showProOnlyText) {
        super(name);
        this.name = name;
        this.showProOnlyText = showProOnlyText;
        super.setEnabled(License.isProVersion());
        updateText();
        final SimpleListener licenseTypesListener = new SimpleListener() {
            public void objectChanged() {
                if (License.isProVersion()) {
                    ProOnly$Label.super.setEnabled(enabled);
                } else {
                    ProOnly$Label.super.setEnabled(false);
                }
                updateText();
            }
        };
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                License.addLicenseTypeChangeListener(licenseTypesListener);
                licenseTypesListener.objectChanged();
            }

            public void ancestorRemoved(AncestorEvent event) {
                License.removeLicenseTypeChangeListener(licenseTypesListener);
            }

            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (License.isProVersion()) {
            super.setEnabled(enabled);
        } else {
            super.setEnabled(false);
        }
    }
}
