/*
 * Shows download rows grouped under section dividers, with progress, state and delete buttons.
 * updateFileLists builds the list as a header followed by its files for each non-empty group.
 * getItemViewType marks headers and the empty list, getItemLayoutId turns that into a layout, and
 * bindItemView fills a row by its download state. Both the header and the file-row layouts hang
 * off the same state value, -1 for a divider.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.model.FileListItem;

import java.util.ArrayList;
import java.util.List;

public class DownloadRvAdapter extends BaseRvAdapter<FileListItem> {

    public  DownloadRvAdapter (Context context,int emptyFlag){
        super(context,emptyFlag);
    }

    @Override
    public int getItemLayoutId(int viewType) {
        switch (viewType){
            case 1:
                return R.layout.item_file_share_rv;
            case 3:
                return R.layout.item_divider_rv;
        }

        // The empty-list type uses the showEmptyItem layout when it is nonzero; otherwise it falls
        // back to the file row layout.
        if (viewType == -1){
            if (showEmptyItem != 0){
                return showEmptyItem;
            }
        }

        return R.layout.item_file_share_rv;
    }

    @Override
    public void bindItemView(BaseRvHolder holder, int position) {
        FileListItem itemInfo = getItems().get(position);
        if (null == itemInfo){return;}

        int state = itemInfo.getDownloadState();
        // States 5–8 are file rows and -1 is a divider; any other state binds nothing.
        switch (state) {
            case -1:
                holder.setText2(R.id.tv_divider, itemInfo.dividerText);
                return;
            case 5:
            case 6:
            case 7:
            case 8:
                holder.setText2(R.id.tv_file_name, itemInfo.getRealName());
                holder.setText2(R.id.tv_nickname, context.getString( R.string.xml_act_file_share_uploader) + itemInfo.getNickName());

                String progressStr = "";
                ProgressBar progressBar = (ProgressBar) holder.findView(R.id.pb);
                // For example, 250 of 1000 bytes gives 0.25, shown as a percent suffix from g.a
                // and a progress of 25. At 0 or a full download, and for a zero file size (NaN or
                // Infinity fail the range test), the suffix is empty and progress is 0.
                double percentage = itemInfo.getDownloadSize() * 1.0 / (itemInfo.getFileSize()*1.0);
                if (0 < percentage && percentage < 1) {
                    progressStr = "-(" + g.a(itemInfo.getDownloadSize(),itemInfo.getFileSize()) + "%)";
                    progressBar.setProgress((int) ((double) itemInfo.getDownloadSize() / itemInfo.getFileSize() * 100.0));
                } else {
                    progressBar.setProgress(0);
                }

                // 设置文本信息
                holder.getTextView(R.id.tv_file_size).setTextColor(context.getResources().getColor(R.color.common_base_gray));
                holder.setText2(R.id.tv_file_size, g.a(itemInfo.getFileSize(), true) + progressStr);
                // 设置下载暂停按钮的点击时间
                if(itemInfo.getDownloadState() == 8){
                    holder.getImageView(R.id.iv_state).setVisibility(View.INVISIBLE);
                    holder.getImageView(R.id.iv_state).setOnClickListener(null);
                } else if (itemInfo.getDownloadState() == 6 || itemInfo.getDownloadState() == 7) {
                    holder.getImageView(R.id.iv_state).setVisibility(View.VISIBLE);
                    holder.getImageView(R.id.iv_state).setOnClickListener(new ItemClickListener(itemInfo,position));
                    switch (itemInfo.getDownloadState()) {
                        case 6:
                            holder.getImageView(R.id.iv_state).setImageResource(R.drawable.ic_file_pause);
                            break;
                        case 7:
                            holder.getImageView(R.id.iv_state).setImageResource(R.drawable.ic_file_start);
                            break;
                    }
                } else {
                    holder.getTextView(R.id.tv_file_size).setTextColor(context.getResources().getColor(R.color.common_base_red));
                    holder.setText2(R.id.tv_file_size, context.getString( R.string.xml_act_file_share_download_failed));
                    holder.getImageView(R.id.iv_state).setVisibility(View.INVISIBLE);
                    holder.getImageView(R.id.iv_state).setOnClickListener(null);
                }
                //删除按钮
                holder.getImageView(R.id.iv_delete).setVisibility(View.VISIBLE);
                // Every file row, whatever its state, shows the delete button wired to the same
                // ItemClickListener type.
                holder.getImageView(R.id.iv_delete).setOnClickListener(new ItemClickListener(itemInfo,position));
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // An empty list reports -1 so getItemLayoutId can pick the empty layout; headers report 3
        // and files report 1.
        if (getItems().size() == 0){
            return -1;
        }else {
            FileListItem itemInfo = getItems().get(position);
            if (-1 == itemInfo.getDownloadState()){
                return 3;
            }

            return 1;
        }
    }

    /**
     * Builds each non-empty group as a "label(count)" divider and then its files. For example, two
     * downloading and no downloaded files give [divider "…(2)", file, file]. The whole list is
     * then replaced.
     */
    public void updateFileLists(List<FileListItem> downloading, List<FileListItem> downloaded) {
        List<FileListItem> result = new ArrayList<>();
        if(downloading != null  && !downloading.isEmpty())
        {
            result.add(new FileListItem(-1,context.getString(R.string.act_file_share_donload_downloading)+"("+downloading.size()+")",false));
            result.addAll(downloading);
        }
        if(downloaded !=null && !downloaded.isEmpty())
        {
            result.add(new FileListItem(-1, context.getString(R.string.act_file_share_download_downloaded) + "(" + downloaded.size() + ")",false));
            result.addAll(downloaded);
        }
        clearItems();
        addItems(result);
    }
}
