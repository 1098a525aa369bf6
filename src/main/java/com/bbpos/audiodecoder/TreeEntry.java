/*
 * Holds one node of a tree with a name, title, value, expanded flag and child entries; entries
 * sort by name, ignoring case.
 */
package com.bbpos.audiodecoder;

import java.util.List;

final class TreeEntry implements Comparable<Object> {

    public String name;

    public String title;

    public String value;

    public boolean expanded;

    public List<TreeEntry> children;

    @Override
    public final int compareTo(Object o) {
        TreeEntry e = (TreeEntry) o;
        return this.name.compareToIgnoreCase(e.name);
    }
}
