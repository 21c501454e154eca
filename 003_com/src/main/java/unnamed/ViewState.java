/*
 * Snapshots a sequence viewer's zoom, selection, scroll position and whether it sat at minimum
 * zoom, and can later reapply them to a viewer. capture returns null before the viewer is
 * initialized, so restore's caller must deal with that result. Equality and hashing use zoom,
 * selection and scroll position only.
 */
package unnamed;

import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

final class ViewState {
    private final double zoom;
    private final boolean minZoom;
    private final RegionPairList selection;
    private final CanvasLayout.ResidueLocation scrollPosition;

    public String describe() {
        // Rounds to the nearest percent: zoom 0.456 gives 46.
        final int percent = (int) (zoom * 100.0 + 0.5);
        StringBuilder result = new StringBuilder();
        result.append(percent).append("%");
        result.append(" selected: ").append(selection);
        result.append(" scroll position: ").append(scrollPosition);
        result.append("isMinZoom=" + minZoom);
        return result.toString();
    }    

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewState viewState = (ViewState) o;

        if (Double.compare(viewState.zoom, zoom) != 0) return false;
        if (scrollPosition != null ? !scrollPosition.equals(viewState.scrollPosition) : viewState.scrollPosition != null)
            return false;
        if (selection != null ? !selection.equals(viewState.selection) : viewState.selection != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Zero maps to 0L, so +0.0 and -0.0 share a hash; other values have their bit pattern
        // folded to 32 bits.
        temp = zoom != +0.0d ? Double.doubleToLongBits(zoom) : 0L;
        result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + (selection != null ? selection.hashCode() : 0);
        result = 31 * result + (scrollPosition != null ? scrollPosition.hashCode() : 0);
        return result;
    }

    public ViewState(SequenceViewer2 ss) {
        zoom = ss.zoomModel.zoom;
        selection = ss.selectionModel.getSelection();
        CanvasLayout.ResidueLocation ss_scrollPosition = ss.getScrollPosition();
        if(ss_scrollPosition != null) {
            // A new ResidueLocation is built from the viewer's, so the snapshot does not hold the
            // viewer's own object.
            scrollPosition = new CanvasLayout.ResidueLocation(ss_scrollPosition);
        }
        else {
            scrollPosition = null;
        }
        // This is an exact comparison: the flag is set only when the zoom equals the viewer's
        // minimum limit at capture time.
        minZoom = ss.zoomLimits.minZoom == zoom;
    }

    public ViewState(ViewState original) {
        zoom = original.zoom;
        scrollPosition = new CanvasLayout.ResidueLocation(original.scrollPosition);
        selection = new RegionPairList(original.selection);
        minZoom = original.minZoom;
    }

    public static ViewState capture(SequenceViewer2 ss) {
        if(!ss.initialized) return null;
        return new ViewState(ss);
    }

    public static void restore(SequenceViewer2 ss, final ViewState old, boolean mightNotHaveMinZoom) {
        CanvasLayout.ResidueLocation scrollPosition = null;
        if(old.scrollPosition != null) {
            scrollPosition = new CanvasLayout.ResidueLocation(old.scrollPosition);
            // A saved row at or beyond the first or the last sequence is moved to the first
            // sequence; only rows strictly between the two are kept.
            if(scrollPosition.sequence <= ss.getFirstSequence() || scrollPosition.sequence >= ss.getLastSequence()) {
                scrollPosition.sequence = ss.getFirstSequence();
            }
        }
        // A snapshot taken at minimum zoom returns to the viewer's current minimum, which may
        // differ from the saved zoom, and drops the scroll position.
        if(!old.minZoom) {
            // Set current zoom level
            ss.applyZoom(old.zoom, scrollPosition);
            // Without a saved scroll position the selection is cleared before setView; in both
            // branches the saved selection is set again at the end.
            if(scrollPosition == null) {
                ss.selectionModel.setSelection(new RegionPairList(), false, false);
            }

            // Set the actual scroll position
            ss.zoomModel.setView(old.zoom, scrollPosition);
        }
        else {
            ss.zoomModel.setView(ss.zoomLimits.minZoom, null);
        }

        // Select things
        ss.selectionModel.setSelection(old.selection, false, false);
    }

    @Override
    public String toString() {
        return describe();
    }
}
