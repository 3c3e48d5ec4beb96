/*
 * RecyclerView adapter base that owns a mutable item list, inflates one layout per view type and
 * hands binding to subclasses. Every list change calls notifyDataSetChanged, except removeItem,
 * which uses finer notifications. An optional placeholder row keeps the list one row tall while
 * empty, and views inside a holder are looked up once and cached by id.
 */
package com.wh2007.common.ui;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRvAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public List<T> items;
    private OnItemClickListener itemClickListener;
    private OnViewHolderClickListener viewHolderClickListener;
    /**
     * Any nonzero value shows one placeholder row while the list is empty; zero shows nothing.
     */
    public int showEmptyItem; //默认空不占位

    public BaseRvAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    public BaseRvAdapter(Context context, int showEmptyItem) {
        this.context = context;
        items = new ArrayList<>();
        this.showEmptyItem = showEmptyItem;
    }

    /**
     * 子类实现此方法绑定数据到ViewHolder
     */
    public abstract void bindItemView(BaseRvHolder holder, int position);


    /***
     * 每次创建新的ViewHolder后调用.
     */
    public void onViewHolderCreated(){

    }

    public abstract int getItemLayoutId(int viewType);


    /**
     * A null or empty list adds nothing and sends no notification.
     */
    public void addItems(List<? extends T> ts) {
        if (ts != null && ts.size() > 0) {
            items.addAll(ts);
            notifyDataSetChanged();
        }
    }

    /**
     * Always clears and notifies, so passing null empties the adapter.
     */
    public void replaceItems(List<? extends T> ts) {
        items.clear();
        if (ts != null) {
            items.addAll(ts);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list; changing it directly skips the notifications.
     */
    public List<? extends T> getItems() {
        return items;
    }

    public void addItem(T t) {
        if (t != null) {
            items.add(t);
            notifyDataSetChanged();
        }
    }

    /**
     * A position equal to the size appends; a larger position or a null item is silently ignored,
     * while a negative position makes the list throw.
     */
    public void insertItem(int position, T t) {
        if (t != null && this.items.size() >= position) {
            this.items.add(position, t);
            notifyDataSetChanged();
        }
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /***
     * 删除指定位置的数据并更新UI.
     * @param position 删除位置
     */
    public void removeItem(int position){
        // There is no bounds check, so a bad position throws from the list.
        this.items.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows that moved up. Example: with five items, removing position 1 leaves
        // four, so the range is 1 to 3, three rows.
        notifyItemRangeChanged(position,this.items.size()-position);
    }

    public void setViewHolderClickListener(OnViewHolderClickListener listener) {
        this.viewHolderClickListener = listener;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        if (showEmptyItem != 0) {
            // Example: with showEmptyItem set and no items this returns 1; with three items it
            // returns 3.
            return items.size() == 0 ? 1 : items.size();
        }
        return items.size();
    }

    @NonNull
    @Override
    public BaseRvHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the view itself while
        // still using the parent's layout params.
        final BaseRvHolder holder = new BaseRvHolder(LayoutInflater.from(context).inflate(getItemLayoutId(viewType), parent, false));
        View view  = holder.itemView;
        holder.getAdapterPosition();
        // Runs once for each new holder, before the click listener is attached.
        onViewHolderCreated();
        // The listener is attached only at creation, so it must be set before holders exist;
        // holders created earlier never get it.
        if (viewHolderClickListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPos = holder.getAdapterPosition();
                    // getAdapterPosition is negative once a holder has been removed and is waiting
                    // for layout, so clicks at that moment are dropped.
                    if (currentPos >= 0) {
                        viewHolderClickListener.onViewHolderClick(holder, currentPos);
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BaseRvHolder baseRvHolder = ((BaseRvHolder) holder);
        // Skips the placeholder row. Example: an empty list with showEmptyItem set has a count of
        // 1, so position 0 is not below size 0 and nothing is bound.
        if (getItems().size() <= position) return;
        bindItemView(baseRvHolder, position);
    }

    /**
     * Holder that caches views found inside itemView by resource id.
     */
    public static class BaseRvHolder extends RecyclerView.ViewHolder {
        private SparseArrayCompat<View> views = new SparseArrayCompat<>();

        public BaseRvHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void setText2(int resId, CharSequence text) {
            ((TextView) findView(resId)).setText(text);
        }

        /***
         * 获取对应的TextView对象
         */
        public TextView getTextView(int resId) {
            return findView(resId);
        }

        /***
         * 获取对应的ImageView对象
         */
        public ImageView getImageView(int resId) {
            return findView(resId);
        }

        /**
         * A miss stores whatever findViewById returned, null included, and a null entry is looked
         * up again on the next call. The unchecked cast means a wrong view type fails where the
         * caller uses the result.
         */
        public <V extends View> V findView(@IdRes int viewId) {
            View view = views.get(viewId);
            if (view == null) {
                view = itemView.findViewById(viewId);
                views.put(viewId, view);
            }
            return (V) view;
        }
    }

    /**
     * Holds the item and position given at creation, so they go stale if the list changes before
     * the click. If no item listener is set at click time, the click is ignored.
     */
    public class ItemClickListener implements View.OnClickListener {
        T t;
        int position;

        public ItemClickListener(T t, int position) {
            this.t = t;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener == null) return;
            itemClickListener.onItemClick(v, t, position);
        }
    }

    public interface OnViewHolderClickListener {
        /***
         * 当view被点击时候调用，进行事件回调
         */
        void onViewHolderClick(BaseRvHolder holder, int position);
    }

    public interface OnItemClickListener {
        /***
         * 当view被点击时候调用，进行事件回调
         */
        void onItemClick(View view, Object item, int position);
    }
}
