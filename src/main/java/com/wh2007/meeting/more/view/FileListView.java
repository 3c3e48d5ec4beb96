/*
 * View contract for a file list screen: it takes a MoreListRvAdapter, shows a FrameQueue result
 * with a tag, and receives three typed lists, ModeItem for videos, FpsItem for documents and
 * ResolutionItem for images, each with an int.
 */
package com.wh2007.meeting.more.view;

import com.wh2007.common.model.FpsItem;
import com.wh2007.common.model.ModeItem;
import com.wh2007.common.model.ResolutionItem;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.mvp.base.MvpView;

import java.util.ArrayList;

public interface FileListView extends MvpView {

    void showFileResult(FrameQueue fileQueue, String tag);

    void showVideos(ArrayList<ModeItem> moreList, int i);

    void showDocuments(ArrayList<FpsItem> moreList, int i);

    void setFileAdapter(MoreListRvAdapter moreListRvAdapter);

    void showImages(ArrayList<ResolutionItem> moreList, int i);
}
