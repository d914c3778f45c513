/*
 * A plain holder that the play service and the downloads screen read and write field by field;
 * which fields are set depends on where the song came from. Every field is an enum, String or int,
 * so the whole object serializes.
 */
package com.calnotra.bnewmusicplayer.model;

import java.io.Serializable;

/**
 * One song of a search result or of the downloads folder. Java getters and setters serve both the Kotlin
 * property calls (music.songName) and the explicit ones (getSongName()).
 */
public class Music implements Serializable {

    public enum Type {
        ONLINE
    }

    /**
     * E_SimpleBackgroundPlayService fetches an address only for KW and KG; a song on any other
     * platform without playUrl can't be played.
     */
    public enum Platform {
        QQ, KW, KG, JMD, VK, YT
    }

    private Type type;
    private Platform platform;
    /**
     * For KW rows the play service sends this as the rid of its address request.
     */
    private String songmid;
    private String songName;
    private String singerName;
    private int duration;
    private String albumid;
    /**
     * Null or empty makes the play service fetch one; the downloads screen puts a file's absolute
     * path here, which MediaPlayer opens directly.
     */
    private String playUrl;
    private String imageUrl;
    /**
     * For KG rows the play service sends this, and a key made from it, when asking for the
     * address.
     */
    private String hash;
    private String hash320;
    private String error;
    /**
     * The downloads screen sets this to the file's path as well.
     */
    private String albumLocalPath;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public String getSongmid() {
        return songmid;
    }

    public void setSongmid(String songmid) {
        this.songmid = songmid;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getSingerName() {
        return singerName;
    }

    public void setSingerName(String singerName) {
        this.singerName = singerName;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getAlbumid() {
        return albumid;
    }

    public void setAlbumid(String albumid) {
        this.albumid = albumid;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash320() {
        return hash320;
    }

    public void setHash320(String hash320) {
        this.hash320 = hash320;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getAlbumLocalPath() {
        return albumLocalPath;
    }

    public void setAlbumLocalPath(String albumLocalPath) {
        this.albumLocalPath = albumLocalPath;
    }
}
