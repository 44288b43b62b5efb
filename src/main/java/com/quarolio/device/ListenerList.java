/*
 * Keeps listeners in the order they were added, duplicates included, and runs a supplied handler
 * on each one.
 */
package com.quarolio.device;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {
    private List<L> listenerList = new ArrayList<L>();

    public interface FireHandler<L> {
        void fireEvent(L l);
    }

    public void add(L l) {
        listenerList.add(l);
    }

    public void fireEvent(FireHandler<L> fireHandler) {
        // Iterates over a copy, so a handler may add or remove listeners without a
        // ConcurrentModificationException; such changes apply from the next fireEvent.
        List<L> copy = new ArrayList<L>(listenerList);
        for (L l : copy) {
            fireHandler.fireEvent(l);
        }
    }

    public void remove(L l) {
        this.listenerList.remove(l);
    }

    public List<L> getListenerList() {
        return listenerList;
    }
}
