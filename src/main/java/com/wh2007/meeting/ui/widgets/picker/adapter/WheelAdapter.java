/*
 * Wraps a list for WheelView, counting a null list as empty; getItem reads the list directly by
 * index.
 */
package com.wh2007.meeting.ui.widgets.picker.adapter;

import java.util.List;

/**
 * The items a WheelView shows.
 */
public class WheelAdapter<T> {
    private final List<T> items;

    public WheelAdapter(List<T> items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    public T getItem(int index) {
        return items.get(index);
    }
}
