/*
 * Shows the room's files as one flat list that updateData builds, with a header row before the
 * uploading files and another before the uploaded ones. getItemViewType marks headers as type 3
 * and files as type 1, and getItemLayoutId maps these, plus -1 for an empty list, to layouts.
 * bindItemView fills a header with its text and a file row with name, uploader, size, progress,
 * state button and delete button.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.FileListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The room's shared files under an uploading and an uploaded section (divider rows have upload
 * state -1); a file row shows its upload progress, pause/resume while it uploads, and delete.
 */
public class UploadRvAdapter extends BaseRvAdapter<FileListItem> {

    public UploadRvAdapter(Context context, int emptyLayoutId) {
        super(context, emptyLayoutId);
    }

    @Override
    public int getItemViewType(int position) {
        if (getItems().size() == 0) {
            return -1;
        }
        // Header rows are recognised by upload state fsStatus_Divider, the same test bindItemView
        // uses.
        return getItems().get(position).getUploadState() == FileListItem.fsStatus_Divider ? 3 : 1;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        switch (viewType) {
            case -1:
                // showEmptyItem holds the empty layout id given to the constructor.
                return showEmptyItem;
            case 3:
                return R.layout.item_divider_rv;
            default:
                return R.layout.item_file_share_rv;
        }
    }

    @Override
    public void bindItemView(BaseRvHolder holder, int position) {
        FileListItem item = getItems().get(position);
        if (item.getUploadState() == FileListItem.fsStatus_Divider) {
            holder.setText2(R.id.tv_divider, item.dividerText);
            return;
        }
        holder.setText2(R.id.tv_file_name, item.getRealName());
        holder.setText2(R.id.tv_nickname, context.getString(R.string.xml_act_file_share_uploader) + item.getNickName());
        ProgressBar progressBar = holder.findView(R.id.pb);
        String progress = "";
        // Progress is shown only for a known size with bytes still to send, which also keeps the
        // division off zero; e.g. 250 of 1000 sets the bar to 25, while a finished file gets no
        // suffix and an empty bar.
        if (item.getFileSize() > 0 && item.getUploadSize() < item.getFileSize()) {
            progress = "-(" + g.a(item.getUploadSize(), item.getFileSize()) + "%)";
            progressBar.setProgress((int) (item.getUploadSize() * 100 / item.getFileSize()));
        } else {
            progressBar.setProgress(0);
        }
        holder.setText2(R.id.tv_file_size, g.a(item.getFileSize(), true) + progress);
        ImageView state = holder.getImageView(R.id.iv_state);
        // State 1 shows the pause icon and 2 the start icon, both clickable; any other state hides
        // the button but keeps its space, and drops the listener so a recycled row keeps no old
        // one.
        if (item.getUploadState() == 1 || item.getUploadState() == 2) {
            state.setVisibility(View.VISIBLE);
            state.setImageResource(item.getUploadState() == 1 ? R.drawable.ic_file_pause : R.drawable.ic_file_start);
            state.setOnClickListener(new ItemClickListener(item, position));
        } else {
            state.setVisibility(View.INVISIBLE);
            state.setOnClickListener(null);
        }
        // Delete is wired on every file row, with the item and position of this bind.
        holder.getImageView(R.id.iv_delete).setOnClickListener(new ItemClickListener(item, position));
    }

    public void updateData(List<FileListItem> uploading, List<FileListItem> uploaded) {
        List<FileListItem> result = new ArrayList<>();
        if (uploading != null && !uploading.isEmpty()) {
            // Each section gets a header only when its list has entries, and the header's title
            // carries the count; e.g. two uploading files and none uploaded give a header ending
            // in "(2)", the two files, and no uploaded section.
            result.add(new FileListItem(-1, context.getString(R.string.act_file_share_uploading) + "(" + uploading.size() + ")", true));
            result.addAll(uploading);
        }
        if (uploaded != null && !uploaded.isEmpty()) {
            result.add(new FileListItem(-1, context.getString(R.string.act_file_share_uploaded) + "(" + uploaded.size() + ")", true));
            result.addAll(uploaded);
        }
        // The whole list is replaced, so headers are rebuilt on each call rather than kept.
        replaceItems(result);
    }
}
