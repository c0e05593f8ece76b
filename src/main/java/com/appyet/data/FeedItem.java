/*
 * Holds one item's content, its read, star and deleted flags and its enclosure playback position,
 * plus public download and playback fields that compare() and applyChange() don't touch.
 * getImages() collects image addresses from imageLink and from img tags in the description.
 * compare() and applyChange() work on the same four stored fields, so a difference one finds is
 * exactly what the other copies.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One article or episode.
 */
public class FeedItem {

    public enum FlagEnum {
        None, New
    }

    /**
     * Matches only double-quoted src attributes inside a single img tag, and group 1 is the
     * address: <img alt="x" src="a.png"> gives a.png, while src='a.png' is not matched.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src=\"([^\"]+)\"");

    private Long feedItemId;
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String imageLink;
    private Date pubDate;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private String enclosureLink;
    /**
     * Null when no position is stored; compare() uses Objects.equals, so two nulls count as equal.
     */
    private Integer enclosureCurrentPosition;
    private Integer enclosureDuration;
    private FlagEnum flag;
    /**
     * The ExoPlayer download state; -1 no download, -2 not yet looked up.
     */
    public int DownloadState = -2;
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { this.enclosureCurrentPosition = position; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /**
     * The item's image, then the images its description shows, each once.
     */
    public List<String> getImages() {
        // A new list on each call; changing it doesn't change the item.
        List<String> images = new ArrayList<>();
        // Added first, so the item's own image always leads the list when set.
        if (imageLink != null) {
            images.add(imageLink);
        }
        // A null description is scanned as empty, which leaves only imageLink.
        Matcher m = IMAGE.matcher(description == null ? "" : description);
        while (m.find()) {
            // The contains check skips repeats: with imageLink a.png and a description showing
            // a.png twice, the result is [a.png].
            if (!images.contains(m.group(1))) {
                images.add(m.group(1));
            }
        }
        return images;
    }

    /**
     * The address the enclosure is played and downloaded from.
     */
    public String getMediaUrl() {
        // Returns enclosureLink as it is, with no resolving.
        return enclosureLink;
    }

    /**
     * True when the stored states of the two items are the same.
     */
    public boolean compare(FeedItem other, ApplicationContext appContext) {
        // Title, dates, flag and duration are ignored, so two items that differ only in those
        // compare as equal.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && java.util.Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /**
     * Copies exactly the fields compare() checks, so compare(other, ...) returns true afterwards.
     */
    public void applyChange(FeedItem other) {
        isRead = other.isRead;
        isStar = other.isStar;
        isDeleted = other.isDeleted;
        enclosureCurrentPosition = other.enclosureCurrentPosition;
    }
}
