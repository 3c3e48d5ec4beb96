/*
 * Binds settings rows whose MoreItem type picks both the layout and the branch of bindItemView;
 * switch and seek-bar items get their own layouts, and every other type falls back to the default
 * row. Each bind first sets the parts all layouts share, then the type's own widgets, detaching
 * old listeners first so changes made while binding are not reported. Switch flips go to the
 * OnSwitchListener and finished seek-bar drags to the OnSeekListener, each with the holder's
 * current position.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.MoreItem;

import java.util.List;

/**
 * Rows of the More and settings lists by MoreItem type: default (icon, name, value, arrow),
 * switch and seek bar. Row taps go to the view-holder listener, switch flips and seek-bar stops to
 * their own listeners.
 */
public class MoreListRvAdapter extends BaseRvAdapter<MoreItem> {
    private OnSwitchListener switchListener;
    private OnSeekListener seekListener;

    public MoreListRvAdapter(Context context) {
        super(context);
    }

    @Override
    public List<MoreItem> getItems() {
        // Returns the backing list itself, not a copy; edits made through it need a notify call to
        // reach the screen.
        return items;
    }

    /**
     * Stores the switch listener, the same field the OnSwitchListener overload of
     * setViewHolderClickListener sets.
     */
    public void setItemClickListener(OnSwitchListener listener) {
        switchListener = listener;
    }

    public void setViewHolderClickListener(OnSwitchListener listener) {
        switchListener = listener;
    }

    /**
     * The overload is picked by the listener's type; this one receives finished seek-bar drags.
     */
    public void setViewHolderClickListener(OnSeekListener listener) {
        seekListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type number is the view type, so getItemLayoutId and the switch in
        // bindItemView read the same value.
        return items.get(position).getType();
    }

    @Override
    public int getItemLayoutId(int viewType) {
        switch (viewType) {
            case MoreItem.MORE_ITEM_TYPE_SWITCH:
                return R.layout.item_more_switch_rv;
            case MoreItem.MORE_ITEM_TYPE_SEEKBAR:
                return R.layout.item_more_seekbar_rv;
            default:
                return R.layout.item_more_rv;
        }
    }

    @Override
    public void bindItemView(final BaseRvHolder holder, int position) {
        MoreItem item = items.get(position);
        // These values go straight to setVisibility, so they must be View.VISIBLE, INVISIBLE or
        // GONE.
        holder.findView(R.id.v_margin_top).setVisibility(item.getNeedMarginTop());
        holder.findView(R.id.v_bottom_line).setVisibility(item.getNeedButtonLine());
        holder.getImageView(R.id.iv_icon).setImageResource(item.getIconId());
        holder.setText2(R.id.tv_key, item.getKey());
        switch (item.getType()) {
            case MoreItem.MORE_ITEM_TYPE_SWITCH:
                Switch switchView = holder.findView(R.id.sw_more);
                // The old listener belongs to whatever row this view showed before; clearing it
                // keeps setChecked below from reporting a change no one made.
                switchView.setOnCheckedChangeListener(null);
                switchView.setChecked(item.isIsOpen());
                switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The holder's live position is used, since rows may have moved since
                        // binding; it is -1 once the holder is no longer in the adapter.
                        int pos = holder.getAdapterPosition();
                        if (pos >= 0 && switchListener != null) {
                            switchListener.onSwitchChanged(holder, pos);
                        }
                        // the switch shows the item's state, whatever the listener made of it
                        notifyItemChanged(pos);
                    }
                });
                break;
            case MoreItem.MORE_ITEM_TYPE_SEEKBAR:
                final TextView seekValue = holder.getTextView(R.id.tv_value);
                seekValue.setText(item.getValue());
                SeekBar seekBar = holder.findView(R.id.sb_more);
                // Cleared for the same reason as the switch listener: setProgress below must not
                // reach a listener.
                seekBar.setOnSeekBarChangeListener(null);
                try {
                    // The stored value text is the progress, e.g. "35" gives 35; text that is not
                    // a whole number starts the bar at 0.
                    seekBar.setProgress(Integer.parseInt(item.getValue()));
                } catch (NumberFormatException e) {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only the label follows the drag; the item's value is left as it is until
                        // the stop listener acts.
                        seekValue.setText(String.valueOf(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The listener is called once per drag, with the final progress, and only
                        // while the holder still has a position.
                        int pos = holder.getAdapterPosition();
                        if (pos >= 0 && seekListener != null) {
                            seekListener.onSeekStop(holder, pos, seekBar.getProgress());
                        }
                    }
                });
                break;
            default:
                TextView value = holder.getTextView(R.id.tv_value);
                // A progress of 0 or more wins and is shown as a percentage, e.g. 40 gives "40%";
                // a negative progress falls back to the value text.
                value.setText(item.getProgress() >= 0 ? item.getProgress() + "%" : item.getValue());
                // Zero means no colour was set, and the text colour is left unchanged.
                if (item.getTextColorID() != 0) {
                    value.setTextColor(ContextCompat.getColor(context, item.getTextColorID()));
                }
                ImageView right = holder.getImageView(R.id.iv_right);
                right.setImageResource(item.getRightIconId());
                // GONE rather than INVISIBLE, so a hidden arrow takes no room.
                right.setVisibility(item.isHideRightIcon() ? View.GONE : View.VISIBLE);
                break;
        }
    }

    public interface OnSwitchListener {
        void onSwitchChanged(BaseRvHolder holder, int position);
    }

    public interface OnSeekListener {
        void onSeekStop(BaseRvHolder holder, int position, int newValue);
    }
}
