/*
 * Builds and maintains the track section of the viewer options: a Tracks checkbox with an Options
 * popup, one child options object per track group, and the toggle actions handed to the tracks
 * button. rebuildTrackOptions is the entry point; it groups every track from the manager's track
 * sets by definition name into TrackGroup objects. It then either refreshes the existing
 * AnnotationTrackOptions children and reports whether they still match, or, when forced, creates
 * new children. Those children are the shared state used by the checkbox listener,
 * refreshTrackOptions and updateTrackOptions.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationInterval;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationOptionsProvider;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.TrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.TrackStatistics;
import com.nordedex.plugins.sequenceviewer.editing.EditingDialogs;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

/**
 * Top level options for tracks
 *
 */
public class SequenceViewerTrackOptions extends AbstractSequenceViewerOptions {

    public static final String COLORS_LABEL = "Colors...";
    /**
     * Created in the constructor so it exists before any rebuild; each rebuild sets its colour and
     * selection, and addTrackControls places it in the panel.
     */
    private final GCheckBox tracksCheckBox;


    public SequenceViewerTrackOptions(SequenceViewDescriptor info, SequenceViewerManager manager) {
        super(info, manager);
        tracksCheckBox=new GCheckBox("Tracks");
        setVerticallyCompact(true);
    }

    public GCheckBox getTracksCheckBox() {
        return tracksCheckBox;
    }

    boolean built=false;

    public boolean isBuilt() {
        return built;
    }

    /**
     * Lays out one horizontal row: the Tracks checkbox, a stretching line, the Options popup
     * button and a fixed 20-pixel line, then adds the row as a custom component. It is called only
     * from a forced rebuild that found at least one track group.
     */
    private void addTrackControls(final GCheckBox tracksCB) {

        Box customComponent=Box.createHorizontalBox();
        customComponent.setBorder(new EmptyBorder(5,0,0,0));
        tracksCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Pushes the checkbox state to the track visibility of every
                // AbstractAnnotationTypeOptions child, then has the annotations refresh their
                // visibilities and revalidates the right panel so the layout follows.
                boolean selected = tracksCB.isSelected();
                Map<String, Options> options = getChildOptions();
                for (Options o : options.values()) {
                    if(o instanceof AbstractAnnotationTypeOptions){
                        AbstractAnnotationTypeOptions ao=(AbstractAnnotationTypeOptions) o;
                        ao.setTrackVisible(selected);
                    }
                }

                manager.annotations.refreshTrackVisibilities();
                manager.groupPanel.getActionPanel().getActionPanel().getPanel().getRightPanel().validate();
            }
        });
        
        customComponent.add(tracksCB);
        customComponent.add( createSpacer(-1));

        GButton button=new GButton("Options", IconUtilities.getIcons("popup_16_center.png").getIcon16()) {
            @Override
            public Dimension getPreferredSize() {
                // Keeps the width the button would choose but fixes the height at 20 pixels.
                Dimension superSize = super.getPreferredSize();
                return new Dimension(superSize.width, 20);
            }
        };
        
        button.setSmall(true);
        button.setHorizontalTextPosition(AbstractButton.LEFT);
        button.setMargin(new Insets(2,4,2,4));
        button.setPaintBorderOnlyOnMouseOver(true);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                JPopupMenu menu = new JPopupMenu();

                JMenuItem colorsItem = new ProOnlyComponents.MenuItem(new GeneiousAction(COLORS_LABEL) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        EditingDialogs.showTrackColorsDialog(manager);
                    }
                });
                colorsItem.setToolTipText("Colors tracks (next to their names) by fields on the track");
                
                JMenuItem setupItem = new ProOnlyComponents.MenuItem(new GeneiousAction("Sort...") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        EditingDialogs.showTrackSortDialog(manager);
                    }
                });
                setupItem.setToolTipText("Sorts tracks by fields on the track");

                menu.add(colorsItem);
                menu.add(setupItem);

                // Opens the popup directly below the button, aligned with its left edge.
                menu.show(button, 0, button.getHeight());
            }
        });
        customComponent.add(button);
        customComponent.add(createSpacer(20));
        addCustomComponent(customComponent);

    }

    /**
     * A width of -1 gives a line that can stretch from 0 to Integer.MAX_VALUE pixels; any other
     * width gives a fixed line, e.g. createSpacer(20) is 20 wide at minimum, preferred and
     * maximum. The height is always 1 pixel, painted opaque in the rounded border colour.
     */
    public static Box.Filler createSpacer(int w){
        int minW=(w==-1) ? 0 : w;
        int maxW=(w==-1) ? Integer.MAX_VALUE: w;
        Box.Filler spacer2 = new Box.Filler(new Dimension(minW, 1), new Dimension(minW, 1), new Dimension(maxW, 1));
        spacer2.setOpaque(true);
        spacer2.setBackground(OptionsPanel.RoundedLineBorder.borderColor);
        return spacer2;                    
    }

    /**
     * @param forceRebuild true to create the track options anew
     * @return true if the existing options match the tracks, false if the counts don't match up
     */
    public boolean rebuildTrackOptions(boolean forceRebuild) {

        // The LinkedHashMap keeps groups in the order their names are first met across all track
        // sets; trackActions gains one action per new name, built from that name's first track.
        Map<String, TrackGroup> keyToTracks=new LinkedHashMap<String, TrackGroup>();
        List<GeneiousAction.ToggleAction> trackActions=new ArrayList<GeneiousAction.ToggleAction>();
        
        for (TrackSet trackSet : manager.annotations.getTrackSets()) {

            for (SequenceViewerAnnotationTrack t : trackSet.getTracks()) {

                String key = t.getDefinition().getName();

                TrackGroup list = keyToTracks.get(key);
                if (list == null) {
                    // The group is force-shown when its first track is visible or force-shown;
                    // later tracks with the same name do not change this.
                    list = new TrackGroup(key, t.getDisplayName(), t.isVisible() || t.isForceShown());
                    keyToTracks.put(key, list);
                    trackActions.add(createTrackAction(t));
                }

                list.addTrack(t);
            }
        }


        // Orders the toggle actions by lower-cased name, e.g. "exons" before "Genes".
        Collections.sort(trackActions, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                GeneiousAction.ToggleAction a1=(GeneiousAction.ToggleAction) o1;
                GeneiousAction.ToggleAction a2=(GeneiousAction.ToggleAction) o2;
                return a1.getName().toLowerCase().compareTo(a2.getName().toLowerCase());
            }
        });


        //add this at the top if there are any tracks
        if(manager.annotations.hasHiddenEditableTypes() && !trackActions.isEmpty()){
            // Inserted after the sort, so "No Track" stays first whatever the names are.
            GeneiousAction.ToggleAction noTrackAction = createNoTrackAction();
            trackActions.add(0,noTrackAction);
        }        

        tracksCheckBox.setForeground(SequenceViewerAnnotationOptions.HEADER_COLOR);
        // The checkbox ends up selected only if some action other than "No Track" is selected;
        // every unselected action before it clears the box, and with no actions at all the earlier
        // selection is kept.
        for (GeneiousAction.ToggleAction ta : trackActions) {
            if(!"No Track".equalsIgnoreCase(ta.getName()) && ta.isSelected()){
                tracksCheckBox.setSelected(true);
                break;
            }else{
                tracksCheckBox.setSelected(false);
            }
        }
        
        manager.actionPanel.getTrackControls().getTracksButton().setActions(trackActions);
        
        // Non-forced path: reuses the existing children, refreshing their colouring, counts and
        // filters. It returns false as soon as one child is invalid or has no matching group, so
        // the caller can rebuild.
        if(!forceRebuild){

            int safeVisibleTrackCount=0;
            int couldBeVisibleTrackCount=0;
            for (Map.Entry<String, Options> o : getChildOptions().entrySet()) {
                if(o.getValue() instanceof AnnotationTrackOptions){
                    couldBeVisibleTrackCount++;
                    AnnotationTrackOptions op=(AnnotationTrackOptions) o.getValue();
                    String key = o.getKey();
                    String trackKey = SequenceViewerAnnotationOptions.getTrackKey(key);

                    if(!op.isValid()){
                        manager.log.write("trackOptions !valid for "+ trackKey);
                        return false;
                    }
                    TrackGroup tracks = keyToTracks.get(trackKey);
                    if(tracks==null){
                        manager.log.write("tracks null for "+ trackKey);
                        return false;
                    }


                    op.setTrackColoring( EditingDialogs.getTrackColoring(trackKey, manager));

                    TrackStatistics.AnnotationCounts typeInfo = tracks.typeInfo;

                    if(null!=typeInfo){
                        // forceRebuild is always false at this point.
                        op.setTypeCounts(" "+typeInfo.getCountLabel(), forceRebuild, typeInfo.getVisibleCount(),typeInfo.getTotalCount());
                        op.setTypeFilter(tracks.getTypeFilter());
                        // Clearing typeInfo marks the group as matched, so a second child that
                        // maps to the same group is not counted again and makes the sizes differ.
                        tracks.typeInfo=null;
                        safeVisibleTrackCount++;
                    }


                }
            }

            // True only when the group count, the matched count and the AnnotationTrackOptions
            // count are all equal; e.g. 4 groups, 4 matched and 5 children (two mapping to one
            // group) gives false.
            boolean isTheSame= (keyToTracks.size()==safeVisibleTrackCount && safeVisibleTrackCount==couldBeVisibleTrackCount);
            if(!isTheSame){
                manager.log.write("sizes changed "+keyToTracks.size() +"/"+safeVisibleTrackCount+"/"+couldBeVisibleTrackCount);
            }
            return isTheSame;
        }//then we need to rebuild the entire lot

        List<TrackGroup> trackGroups=new ArrayList<TrackGroup>( keyToTracks.values() );
        // Groups with exactly one type sort before groups with more than one; every other pair,
        // including groups with no types, is ordered by display name ignoring case.
        Collections.sort(trackGroups, new Comparator<TrackGroup>() {
            @Override
            public int compare(TrackGroup t1, TrackGroup t2) {

                int type1Size=t1.getTypes().size();
                int type2Size=t2.getTypes().size();

                if(type1Size > 1  && type2Size==1){
                    return 1;
                }
                if(type1Size == 1  && type2Size > 1){
                    return -1;
                }
                return t1.getDisplayName().compareToIgnoreCase(t2.getDisplayName());
            }
        });

        if(trackGroups.size() > 0){
            addTrackControls(tracksCheckBox);
        }
        String msg="Creating track options for "+ keyToTracks.size() +" tracks";
        // More than 100 groups is logged at info level, 100 or fewer at fine.
        if(keyToTracks.size() > 100){
            DebugLog.info(msg);
        }else{
            DebugLog.fine(msg);
        }
        
        // colourCount is one counter shared by every MultiTypeTrackOptions made in this pass;
        // zeroOffset gives each group its 1-based position because it is incremented before use.
        AtomicInteger colourCount=new AtomicInteger(0);
        AtomicInteger zeroOffset=new AtomicInteger(0);
        for(TrackGroup tg : trackGroups){


            AbstractAnnotationTypeOptions aaTypeOptions;

            // Groups with zero or one type get an AnnotationTrackOptions, the only child kind the
            // non-forced path reuses.
            if(tg.getTypes().size() > 1){//if this group has more than one type in it
                aaTypeOptions=new MultiTypeTrackOptions(tg, manager, colourCount);
            }else{
                AnnotationTrackOptions ato=new AnnotationTrackOptions(tg, manager);                
                aaTypeOptions=ato;
            }


            if(manager.annotations.shouldHideTrack(zeroOffset.incrementAndGet(), true)){
                aaTypeOptions.setVisible(false);
            }

            // typeInfo is still the instance TrackGroup created, because only the non-forced path
            // clears it and that path has already returned.
            TrackStatistics.AnnotationCounts ai=tg.typeInfo;
            aaTypeOptions.setTypeCounts(" "+ai.getCountLabel(), forceRebuild, ai.getVisibleCount(),ai.getTotalCount());
            // Each child is keyed by the option key derived from the group key; the non-forced
            // path maps these keys back with getTrackKey.
            addChildOptions(SequenceViewerAnnotationOptions.getOptionKey(tg.getKey()), null, null, aaTypeOptions, false);
        }
        return true;
    }

    private GeneiousAction.ToggleAction createNoTrackAction() {

        // Toggles whether hidden annotations are shown and redoes the layout; its initial state
        // mirrors the current setting.
        GeneiousAction.ToggleAction ta = new GeneiousAction.ToggleAction(new GeneiousActionOptions("No Track")){
            @Override
            public void actionToggled(ActionEvent e, boolean selected) {
                manager.annotations.setShowHiddenAnnotations(selected);
                manager.annotations.updateLayout();
            }
        };
        ta.setSelected(manager.annotations.isShowHiddenAnnotations());
        return ta;
    }

    /**
     * The action is named after the track's display name. When toggled, it sets the track
     * visibility of every annotation in the current track set whose track name equals that name.
     */
    private GeneiousAction.ToggleAction createTrackAction(SequenceViewerAnnotationTrack t) {
        String key = t.getDisplayName();
        GeneiousAction.ToggleAction ta = new GeneiousAction.ToggleAction(new GeneiousActionOptions(key)) {
            @Override
            public void actionToggled(ActionEvent e, boolean selected) {
                
                manager.log.write("about to set tracks to "+selected);
                TrackSet trackSet = manager.annotations.getTrackSet();
                for (AnnotationInterval annotation : trackSet.getAnnotations()) {
                    if(key.equals(annotation.getTrackName())){
                        annotation.setTrackVisible(selected);
                    }
                }
                // Selecting does not bring hidden types back; only deselecting hides each type
                // whose type track has this name.
                if(!selected){//if deselecting, also deselect the type
                    Set<String> types=trackSet.getAnnotations().getTypes(SequenceViewerAnnotationTrack.TYPE_PROPERTY);
                    for (String type : types) {
                        if(key.equals(trackSet.getAnnotations().getTypeTrack(type).getTrackName())){
                            trackSet.getAnnotations().setTypeVisible(type, selected);
                        }
                    }
                }
                
                manager.groupPanel.repaint();
                manager.notifyAnnotationsChanged();
                
            }
        };
        // Starts from the visibility of the first track met with this definition name.
        ta.setSelected(t.isVisible());
        
        return ta;
    }

    /**
     * Children that are not AnnotationTrackOptions are left alone.
     */
    public void refreshTrackOptions() {

        Map<String, Options> trackTypes = getChildOptions();


        for (Options op : trackTypes.values()) {            
            if (op instanceof AnnotationTrackOptions) {
                ((AnnotationTrackOptions)op).refreshOptions();
            }
        }
    }

    /**
     * Passes the changed type options to every AnnotationTrackOptions child; other children are
     * skipped.
     */
    public void updateTrackOptions(AnnotationOptionsProvider optionsProvider, AnnotationTypeOptions changedOptions) {

        Map<String, Options> trackTypes = getChildOptions();


        for (Options op : trackTypes.values()) {
            if (op instanceof AnnotationTrackOptions) {
                ((AnnotationTrackOptions)op).updateFromTypeOptions(optionsProvider, changedOptions);
            }
        }
    }

}
