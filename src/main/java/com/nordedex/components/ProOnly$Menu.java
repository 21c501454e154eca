/*
 * A menu whose enabled state and title follow the license. While not pro it is disabled and titled
 * License.proOnlyName of the constructor text; once pro it gets the plain text back along with the
 * requested enabled state. The listener uses the captured constructor text, so titles set later by
 * callers are replaced on the next license change. setEnabled records every request but passes it
 * to Swing only under a pro license.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.License;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.virion.jam.util.SimpleListener;

public class ProOnly$Menu extends GMenu {
    private boolean enabled = true;

    public ProOnly$Menu(final String text) {
        super(text);
        super.setEnabled(License.isProVersion());
        if (!License.isProVersion()) {
            // getText() still holds the undecorated constructor text here, so the decoration is
            // applied exactly once.
            setText(License.proOnlyName(getText()));
        }
        final SimpleListener licenseTypesListener = new SimpleListener() {
            public void objectChanged() {
                if (License.isProVersion()) {
                    ProOnly$Menu.super.setEnabled(enabled);
                    setText(text);
                } else {
                    ProOnly$Menu.super.setEnabled(false);
                    setText(License.proOnlyName(text));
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
        if (License.isProVersion()) {
            super.setEnabled(enabled);
            this.enabled = enabled;
        } else {
            this.enabled = enabled;
        }
    }
}
