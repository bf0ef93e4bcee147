/*
 * Plain holder for one audio track: each field is set and read through its own setter and getter,
 * with no checks or defaults beyond Java's zero and null.
 */
package com.sylatia.switcher.domain;

/**
 * One audio file from the MediaStore; duration in milliseconds, size in bytes.
 */
public class MusicInfo {

    private long id;
    private String name;
    private String singer;
    private String album;
    /**
     * An int of milliseconds reaches 2147483647 ms, about 596 hours, before it overflows.
     */
    private int duration;
    /**
     * A long, so files over 2147483647 bytes, about 2 GB, still fit.
     */
    private long size;
    private String path;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
