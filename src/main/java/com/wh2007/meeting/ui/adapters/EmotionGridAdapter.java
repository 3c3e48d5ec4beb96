/*
 * Fills one emoji page of a grid with square image cells. Positions below the list size decode the
 * matching asset file, and the single extra last position shows the delete icon. setEmotionSize
 * must be called before the grid first asks for views, because the size is applied only when a
 * cell is created.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.example.wanghuimeeting.R;
import com.wh2007.common.model.ResourceItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * One page of the emoji grid: the emoji images from the assets, then a delete cell.
 */
public class EmotionGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<ResourceItem> emotions;
    private int emotionSize;

    public EmotionGridAdapter(Context context, List<ResourceItem> emotions) {
        this.context = context;
        this.emotions = emotions;
    }

    public void setEmotionSize(int emotionSize) {
        this.emotionSize = emotionSize;
    }

    @Override
    public int getCount() {
        // One more than the emoji count for the delete cell; an empty list still yields that one
        // cell.
        return emotions.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Null marks the delete cell, so callers can tell it from an emoji.
        return position < emotions.size() ? emotions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView cell = (ImageView) convertView;
        if (cell == null) {
            cell = new ImageView(context);
            cell.setLayoutParams(new AbsListView.LayoutParams(emotionSize, emotionSize));
        }
        // The delete check comes before the asset lookup, where the last position would be past
        // the end of the list.
        if (position == getCount() - 1) {
            cell.setImageResource(R.drawable.ic_emotion_delete);
            return cell;
        }
        try (InputStream in = context.getAssets().open(emotions.get(position).getFileName())) {
            cell.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            cell.setImageDrawable(null);
        }
        return cell;
    }
}
