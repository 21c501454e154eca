/*
 * Label for headings, using its inherited font enlarged to 24 points.
 */
package com.nordedex.plugins.cloud.ui.components;

import com.nordedex.geneious.publicapi.components.GLabel;

public class GHeaderLabel extends GLabel {
    public GHeaderLabel(String text) {
        super(text);
        setFont(getFont().deriveFont(24f));
    }
}
