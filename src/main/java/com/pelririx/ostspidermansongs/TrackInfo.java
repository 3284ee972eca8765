/*
 * Plain tag holder whose public fields callers fill and read directly; tags() leaves description
 * null.
 */
package com.pelririx.ostspidermansongs;

/**
 * A track's tags, as AssetInfoTask and StreamInfoTask read them; a tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String title;
    public String description;
}
