/*
 * A mutable record of one file's index, name and size. The constructor takes all three, each has a
 * getter and setter, and nothing is checked, so a null name or negative size is kept as given.
 */
package com.quarolio.device;

public class IOEXFile {
    private long mIndex;
    private String mName;
    private long mSize;

    public IOEXFile(long index, String name, long size) {
        super();
        this.mIndex = index;
        this.mName = name;
        this.mSize = size;
    }

    public String getName() {
        return mName;
    }
    public void setName(String name) {
        this.mName = name;
    }
    public long getSize() {
        return mSize;
    }
    public void setSize(long size) {
        this.mSize = size;
    }
    public long getIndex() {
        return mIndex;
    }
    public void setIndex(long index) {
        this.mIndex = index;
    }
}
