/*
 * Builds on NumberPicker: setAdapter turns the adapter's items into display strings over the range
 * 0 to count minus 1, and the current item is the picker's value, so indexes follow the adapter's
 * order.
 */
package com.wh2007.meeting.ui.widgets.placeview.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.wh2007.meeting.ui.widgets.picker.adapter.WheelAdapter;

/**
 * A scrolling wheel that shows the items of a WheelAdapter by their text (toString) and keeps
 * the one in its middle as the current item.
 */
public class WheelView extends NumberPicker {

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Blocks focus to the picker's inner text field, so the wheel is scrolled rather than
        // typed into.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setAdapter(WheelAdapter<?> adapter) {
        int count = adapter.getItemsCount();
        // The range 0 to 0 still needs one label, so an empty adapter gets a single blank entry.
        String[] texts = new String[Math.max(count, 1)];
        for (int i = 0; i < count; i++) {
            texts[i] = String.valueOf(adapter.getItem(i));
        }
        if (count == 0) {
            texts[0] = "";
        }
        // Clearing the labels first keeps the old array from being paired with the new range while
        // min and max change; e.g. three items give range 0 to 2 and three labels.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(texts.length - 1);
        setDisplayedValues(texts);
    }

    public void setCyclic(boolean cyclic) {
        setWrapSelectorWheel(cyclic);
    }

    public void setHide(boolean hide) {
        setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    }

    public void setCurrentItem(int currentItem) {
        setValue(currentItem);
    }

    public int getCurrentItem() {
        return getValue();
    }
}
