package com.quarolio.device;

/**
 * One file of a Dir node: its name, its path relative to the root path and its size in bytes.
 * The fields are named in Dir's style, so Gson writes them the same way.
 */
public class JFile {

    String Filename;
    String Path;
    long Size;

    public void setFilename(String filename) {
        Filename = filename;
    }

    public void setPath(String path) {
        Path = path;
    }

    public void setSize(long size) {
        Size = size;
    }
}
