/*
 * Renders one search result as a selectable cell and passes cell events on to that result. The
 * constructor builds a StandardContent from the result's name, description, icons, colours and
 * availability. It adds a tagline holding the menu path for action results, or otherwise the date
 * when one is present. Focus changes call the result's onSelect and onDeselect, and execution
 * closes the global search before running the result. Usage tracking records the result type plus
 * the result's own XML attributes.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

import org.jdom.Element;

class SearchResultItemCell extends AbstractActionCell {

    private final SearchResultItem item;

    SearchResultItemCell(SearchResultItem result) {
        super(result.getKey());
        item = result;

        setLayout(new BorderLayout());

        GPanel wrapper = new GPanel(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        String description = result.getDescription();
        Icons icons = result.getIcons2();
        // Falls back to the result type's default icons when the result has none or has no
        // 24-pixel icon.
        if(icons == null || icons.getIcon24() == null) {
            icons = result.getType().getDefaultIcons();
        }
        StandardContent content = new StandardContent(result.getName(), description, icons);
        result.getColor().ifPresent(content::setIconTintColor);
        content.setTitleColor(result.getTextColor());
        // Unavailable results are drawn disabled with their message, and isExecutable reports the
        // same availability.
        content.setCellEnabled(item.isAvailable(), item.getUnavailableMessage());

        // additional styling for results that are actions
        if (result instanceof ActionResultItem) {
            ActionResultItem action = (ActionResultItem) result;
            // An action result without a menu path gets no tagline at all, because the date branch
            // below is skipped for every action result.
            action.getMenuPath().ifPresent(m -> {
                GLabel menuLabel = new GLabel("In: " + m);
                SearchStyles.styleSecondaryText(menuLabel);
                menuLabel.setBackground(SearchStyles.panelLight);
                menuLabel.setOpaque(true);
                menuLabel.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
                content.setTitleTaglineContent(menuLabel);
                // The extra vertical padding is added only when the menu label is shown.
                wrapper.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
            });
        }

        // display date if available
        else if(!result.getDateString().isEmpty()) {
            GPanel info = new GPanel();
            GLabel label = new GLabel(result.getDateString());
            SearchStyles.styleSecondaryText(label);
            info.add(label);
            content.setTitleTaglineContent(info);
        }

        wrapper.add(content, BorderLayout.CENTER);
        add(wrapper, BorderLayout.CENTER);
    }

    @Override
    public String getId() {
        return this.item.getKey();
    }

    @Override
    protected void _appendCellSelectionUsageParameters(Element cellElement) {
        cellElement.setAttribute("resultItemType", item.getType().getUsageTrackingValue());
        // append xml-specific parameters
        item.addXmlAttributes(cellElement);
    }

    @Override
    public String getCellTypeForUsageTracking() {
        return "resultItem";
    }

    @Override
    public void _onExecute() {
        // The global search is closed before the item's execute is called.
        GlobalSearchManager.closeWithReason("selectionExecuted");
        this.item.execute();
    }

    @Override
    void onFocusGained() {
        super.onFocusGained();
        this.item.onSelect();
    }

    @Override
    void onFocusLost() {
        super.onFocusLost();
        this.item.onDeselect();
    }

    @Override
    public boolean isExecutable() {
        return this.item.isAvailable();
    }

    public SearchResultItem getItem() {
        return this.item;
    }
}
