/*
 * A mutable node of a directory tree: a name, path and depth plus the files it holds and its child
 * directories. Each child is itself a Dir, so a whole tree hangs from one root.
 */
package com.quarolio.device;

import java.util.List;

public class Dir {

    String DirName;
    List<JFile> Files;
    List<Dir> SubDirs;
    String DirPath;
    /**
     * Boxed, so it is null until set, and unboxing an unset depth throws a NullPointerException.
     */
    Integer Depth;

    public String getDirName() {
        return DirName;
    }

    public void setDirName(String dirName) {
        DirName = dirName;
    }

    public List<JFile> getFiles() {
        return Files;
    }

    public void setFiles(List<JFile> files) {
        Files = files;
    }

    public List<Dir> getSubDirs() {
        return SubDirs;
    }

    public void setSubDirs(List<Dir> subDirs) {
        SubDirs = subDirs;
    }

    public String getDirPath() {
        return DirPath;
    }

    public void setDirPath(String dirPath) {
        DirPath = dirPath;
    }

    public Integer getDepth() {
        return Depth;
    }

    public void setDepth(Integer depth) {
        Depth = depth;
    }
}
