/*
 * Base class for global search results. It holds a score, a name, a description, an optional date
 * and icons, while subclasses supply the type, the key and the action to run. Equality and hashing
 * depend only on getKey(). compareItems orders items by score, then dated items newest first, then
 * by name.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.text.sorting.StringComparator;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.jdom.Element;

abstract class SearchResultItem implements Comparable {

    private final MatchScore score;
    private final Icons icons;
    private final String name;
    private final String description;
    private final Date date;

    public SearchResultItem(MatchScore score, String name, String description, long timeMillis, Icons icons) {
        this.icons = icons;
        this.name = Objects.requireNonNull(name);
        this.description = Objects.requireNonNull(description);
        // A timeMillis of zero means no date, so getTimeMillis returns 0 and getDateString returns
        // an empty string.
        this.date = timeMillis != 0 ? new Date(timeMillis) : null;
        this.score = score;
    }

    public abstract SearchResultItemType getType();

    public abstract void execute();

    public void addXmlAttributes(Element result) {

    }

    public Icons getIcons2() {
        return icons;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return stripTags(description);
    }

    private String stripTags(String text) {
        // Removes tags made only of word characters with optional slashes, so "<b>x</b>" becomes
        // "x". Tags that carry attributes, such as a link with an href, stay in the text.
        return text.replaceAll("<[/]*(\\w*)>", "");
    }

    public String getDateString() {
        if(this.date == null) return "";
        // A new formatter is built on each call and uses the default locale and time zone.
        return new SimpleDateFormat("d MMM h:mm a").format(this.date);
    }

    public long getTimeMillis() {
        return date != null ? date.getTime() : 0;
    }

    public boolean isAvailable() {
        return true;
    }

    public Optional<Color> getColor() {
        return Optional.empty();
    }

    public Color getTextColor() {
        return Color.BLACK;
    }

    public String getUnavailableMessage() {
        return "Item is not available.";
    }

    public abstract String getKey();

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof SearchResultItem)) return false;
        // Items of different subclasses with the same key are equal, and subclasses must return a
        // non-null key.
        return this.getKey().equals(((SearchResultItem) o).getKey());
    }

    @Override
    public int hashCode() {
        return this.getKey().hashCode();
    }

    public int compareItems(SearchResultItem o) {
        int s = this.score.compareScores(o.score);
        if(s != 0) return s;
        // Time sort takes precedence, and recent (higher timestamp) items should come first.
        long time1 = getTimeMillis();
        long time2 = o.getTimeMillis();
        // Dated items come before undated ones. Between two dated items the newer comes first:
        // this at 2000 and the other at 1000 gives Long.compare(1000, 2000) = -1.
        if(time1 != 0 && time2 != 0) {
            return Long.compare(time2, time1);
        } else if(time1 != 0) {
            return -1;
        } else if(time2 != 0) {
            return 1;
        }
        // Alpha sort.
        return StringComparator.compare(this.name, o.name, false, null, false);
    }

    public void onSelect() {

    }

    public void onDeselect() {

    }

    public int getCount() {
        return 0;
    }

    @Override
    public int compareTo(Object o) {
        // Passing anything other than a SearchResultItem throws ClassCastException.
        return compareItems((SearchResultItem)o);
    }
}
