package de.valvitec.papp.server.util;

import java.util.ArrayList;

/**
 * A list that keeps only the newest maxSize entries: adding to a full list drops the oldest.
 */
public class LimitedSizeQueue<E> extends ArrayList<E> {
    private final int maxSize;

    public LimitedSizeQueue(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E element) {
        super.add(element);
        while (size() > maxSize) {
            remove(0);
        }
        return true;
    }
}
