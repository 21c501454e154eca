/*
 * A check box that is enabled only under a pro license and whose label is rebuilt from a stored
 * plain name plus a suffix picked by the ProOnly$CheckBox$ProOnlySuffix value. setEnabled always
 * records the request in enabled but forces the Swing state off when the license is not pro. The
 * license listener is attached only while the box has a displayed ancestor, and it is rerun on
 * each attach.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.License;

import java.awt.event.ActionEvent;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.virion.jam.util.SimpleListener;

public class ProOnly$CheckBox extends GCheckBox {
    private boolean enabled = true;
    private ProOnly$CheckBox$ProOnlySuffix showProOnlyText;
    /**
     * Undecorated text; setText stores the caller's text here and initialize derives the shown
     * label, so a suffix is never applied twice.
     */
    private String name;

    public ProOnly$CheckBox(String name) {
        this(name, ProOnly$CheckBox$ProOnlySuffix.PRO_ONLY);
    }

    /**
     * Calls super.setText directly, because the override would store the decorated string back
     * into name.
     */
    private void initialize() {
        if(showProOnlyText == ProOnly$CheckBox$ProOnlySuffix.PRO_ONLY) {
            super.setText(License.proOnlyName(name));
        }
        else if(showProOnlyText == ProOnly$CheckBox$ProOnlySuffix.PRO) {
            super.setText(License.proOnlyButtonName(name));
        }
        else {
            super.setText(name);
        }
    }

    @Override
    public void setText(String text) {
        name = text;
        initialize();
    }

    public ProOnly$CheckBox(String name, ProOnly$CheckBox$ProOnlySuffix showProOnlyText) {
        // If the superclass constructor calls setText, showProOnlyText is still null at that
        // point, so initialize takes the plain-name branch until the initialize call below applies
        // the suffix.
        super(name);
        this.name = name;
        this.showProOnlyText = showProOnlyText;
        super.setEnabled(License.isProVersion());
        initialize();
        final SimpleListener licenseTypesListener = new SimpleListener() {
            public void objectChanged() {
                // Comparing the Swing state before and after limits the action event to real
                // changes. For example, a pro license arriving while enabled is true turns false
                // into true and notifies action listeners once.
                boolean wasEnabled = ProOnly$CheckBox.super.isEnabled();
                if (License.isProVersion()) {
                    ProOnly$CheckBox.super.setEnabled(enabled);
                } else {
                    ProOnly$CheckBox.super.setEnabled(false);
                }
                initialize();
                if(wasEnabled != ProOnly$CheckBox.super.isEnabled()) {
                    ProOnly$CheckBox.this.fireActionPerformed(new ActionEvent(ProOnly$CheckBox.this, ActionEvent.ACTION_PERFORMED, null));
                }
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
