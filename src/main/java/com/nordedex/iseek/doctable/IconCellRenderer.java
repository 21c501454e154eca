package com.nordedex.iseek.doctable;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * Document table renderer for the icon column: shows an {@link Icon} or the small icon of an {@link IconValue}.
 */
class IconCellRenderer extends LabelCellRenderer {

    IconCellRenderer() {
        label.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    void setValue(Object value) {
        label.setText(null);
        if (value instanceof Icon) {
            label.setIcon((Icon) value);
        } else if (value instanceof IconValue && ((IconValue) value).getIcons() != null) {
            label.setIcon(((IconValue) value).getIcons().getIcon16());
        } else {
            label.setIcon(null);
        }
    }
}
