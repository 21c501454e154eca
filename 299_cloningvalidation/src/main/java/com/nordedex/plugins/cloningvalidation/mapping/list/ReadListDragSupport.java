/*
 * Builds the drag feedback and the drag data for rows selected in a ReadList. createDragImage
 * paints each selected row's item panel, stacked top to bottom, into one transparent image sized
 * for high-DPI screens. createTransferable wraps the selected items, together with the source
 * list, in a transferable that offers one custom flavor. Both methods read the list's selection at
 * the moment they are called.
 */
package com.nordedex.plugins.cloningvalidation.mapping.list;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;

import org.virion.jam.framework.AbstractFrame;

class ReadListDragSupport {
    /**
     * Custom flavor whose representation class is ReadTransferObject; it is the only flavor
     * offered, and support checks compare against it by equality.
     */
    public static final DataFlavor readTransferFlavor = new DataFlavor(ReadTransferObject.class, "sequence/readTransfer");

    public Image createDragImage(ReadList list) {
        int[] selectedRows = list.getSelectedRows();
        int totalHeight = 0;
        int maxWidth = 0;
        List<JPanel> panels = new ArrayList<>();
        for (int selectedRow : selectedRows) {
            ReadListItem readItemAt = list.getReadItemAt(selectedRow);
            JPanel panel = readItemAt.getPanel();
            // The image width comes from the preferred width of the last row visited, while the
            // heights of all rows are summed.
            maxWidth = panel.getPreferredSize().width;
            totalHeight += panel.getPreferredSize().height;
            panels.add(panel);
        }

        // The first panel is drawn 16 right and 4 down in unscaled units, and the image is padded
        // by the same amounts.
        int x = 16;
        int y = 4;

        // Stays at 1 when there is no main frame whose graphics could report a scale.
        double scale = 1;
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        if(mainFrame != null) {
            scale = SystemUtilities.getHighDPIScale((Graphics2D)mainFrame.getGraphics());
        }

        // The alpha channel leaves undrawn areas transparent; for example, rows 300 wide totalling
        // 60 high at scale 2 give a 632 by 128 image.
        BufferedImage image = new BufferedImage((int)(scale * (maxWidth + x)), (int)(scale * (totalHeight + y)), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = image.createGraphics();
        // On Mac the drawing is not scaled, so there the scale only enlarges the image.
        if(!SystemUtilities.isMac()) {
            g2d.scale(scale, scale);
        }
        int height = 0;
        for (JPanel panel : panels) {
            // Translations add up: the first moves to 16,4, and each later one moves down by the
            // previous panel's height with no x offset, which stacks the rows.
            g2d.translate(x, y);
            // Sizing the panel before painting lets it lay out without being on screen, and makes
            // getHeight below equal the preferred height.
            panel.setSize(panel.getPreferredSize());
            panel.paint(g2d);
            x = 0;
            y = panel.getHeight();
            height += panel.getHeight();
            // Drawing stops once the painted rows pass 500 pixels in height; the image is still
            // sized for every row, so its remainder stays transparent.
            if (height > 500){
                break;
            }
        }

        g2d.dispose();
        return image;
    }

    public Transferable createTransferable(ReadList list) {
        // Items are captured now, so selection changes made during the drag do not alter what is
        // dropped.
        final ReadListItem[] items = Arrays.stream(list.getSelectedRows()).mapToObj(list::getReadItemAt).toArray(ReadListItem[]::new);
        return new Transferable() {
            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (flavor.equals(readTransferFlavor)) {
                    return new ReadTransferObject(items, list);
                }
                throw new UnsupportedFlavorException(flavor);
            }

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {readTransferFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return Objects.equals(readTransferFlavor, flavor);
            }

        };
    }
}
