/*
 * List adapter base that holds the caller's item list, an inflater and a click listener for
 * subclasses. A null list counts as empty.
 */
package com.wh2007.common.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected LayoutInflater inflater;
    protected List<T> items;
    protected Context context;
    protected OnCustomClickListener customClickListener;

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        // The inflater comes from the context given here, so views are built with that context's
        // theme.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    /**
     * Replaces a null list with a new empty one, so callers can always add to the result.
     */
    public List<T> getItems(){
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // A null list yields null; an out-of-range position still throws from the list.
        return items == null ? null : items.get(position);
    }

    public void setOnCustomClickListener(OnCustomClickListener onCustomClickListener) {
        this.customClickListener = onCustomClickListener;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are inserted or removed.
        return position;
    }

    public interface OnCustomClickListener {
        void onCustomClick(View v,int position);
    }
}
