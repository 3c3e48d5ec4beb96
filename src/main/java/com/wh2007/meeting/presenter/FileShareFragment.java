/*
 * Shows the conference's shared files in two lists, one for downloads in progress and one for
 * finished files, and lets the user open, delete or toggle them. loadMeetingState creates the
 * adapter, shows the download folder hint or a storage error, registers the fragment as both click
 * listeners and builds the lists from ConfManager. A file list callback posts code 96 to the
 * handler, which empties the adapter and rebuilds both lists. Taps on a finished row open it in an
 * external app chosen by MIME type; taps on the delete or state icons call into ConfManager.
 */
package com.wh2007.meeting.presenter;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.fileshare.FileItem;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.config.DelayConfig;
import com.wh2007.meeting.callback.PromptView;
import com.wh2007.meeting.callback.VisibilityListener;
import com.wh2007.meeting.model.FileListItem;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.DownloadHost;
import com.wh2007.meeting.more.view.DownloadView;
import com.wh2007.meeting.ui.adapters.DownloadRvAdapter;
import com.wh2007.open.handler.BaseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import shared.text.LogMessageBuilder;

public class FileShareFragment extends BaseMeetingView<DownloadView> implements DownloadHost, BaseRvAdapter.OnViewHolderClickListener, BaseRvAdapter.OnItemClickListener {
    /**
     * Bound to this fragment; receives code 96 from onFileList and code 61 from
     * onPrivilegeChanged, and is quit in releaseResources.
     */
    private FileShareHandler handler = new FileShareHandler(this);

    /**
     * The hosting context, cast in readArguments; supplies the token for the folder hint and the
     * delete prompts, and when it is null a delete runs with no prompt.
     */
    private PromptView meetingActivity = null;

    /**
     * 适配器
     */
    private DownloadRvAdapter adapter = null;

    /**
     * 刷新下载数据
     */
    protected void clearDownloads() {
        // Gives the adapter two empty lists first, so stale rows vanish even when
        // refreshDownloadList returns early or finds nothing.
        ArrayList<FileListItem> listFileLists = new ArrayList<>();
        adapter.updateFileLists(listFileLists, new ArrayList<FileListItem>());
        refreshDownloadList();
    }

    /**
     * 把文件列表转化为列表
     */
    private void refreshDownloadList() {
        ConfManager confRoom = ConfManager.getInstance();

        if (confRoom == null) {
            return;
        }


        ArrayList<FileListItem> downLists = new ArrayList<>();
        ArrayList<FileListItem> listFileLists = new ArrayList<>();

        // Walks getFileListAll with an iterator so that null entries can be removed through it
        // during the scan.
        Iterator<FileItem> iterator = confRoom.getFileListAll().iterator();
        while (iterator.hasNext()) {
            FileItem listFileInfo = iterator.next();
            if (listFileInfo == null) {
                iterator.remove();
                continue;
            }
            // Entries still downloading go to the first list; any other entry is kept only in
            // state 8, so e.g. an entry in state 6 that is not downloading is left out.
            if (listFileInfo.isDownloading()) {
                downLists.add(new FileListItem(listFileInfo));
            } else {
                int fileState = listFileInfo.getDownloadState();
                // 8: 下载完成
                if (fileState == 8) {
                    listFileLists.add(new FileListItem(listFileInfo));
                }
            }
        }

        // Every entry of getFileList is then appended to the finished list with no state check,
        // after the state-8 entries taken from getFileListAll.
        ArrayList<FileItem> fileList = confRoom.getFileList();
        for (int i = 0; i < fileList.size(); i++) {
            FileItem fileItem = fileList.get(i);
            FileListItem microFileInfo = new FileListItem(fileItem);
            listFileLists.add(microFileInfo);
        }
        // The adapter is only created in loadMeetingState, so a refresh before that builds the
        // lists and then drops them.
        if (adapter != null) {
            adapter.updateFileLists(downLists, listFileLists);
        }
    }

    /***
     * 会议相关：主持人权限变更
     *
     */
    @Override
    public void onPrivilegeChanged(int oldPrivilege, int nowPrivilege) {
        Bundle bundle = handler.obtainBundle();
        bundle.putInt("nowPrivilege", nowPrivilege);
        Message message = handler.obtainMessage();
        message.what = 61;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    protected void readArguments() {
        // The hosting context must implement PromptView, or this cast throws ClassCastException.
        meetingActivity = (PromptView) viewProxy.getContext();
    }

    @Override
    protected void releaseResources() {
        handler.quit();
    }


    @Override
    protected void loadMeetingState() {
        adapter = new DownloadRvAdapter(viewProxy.getContext(), R.layout.item_file_empty_rv);
        viewProxy.setDownloadAdapter(adapter);

        String token = meetingActivity.getToken();
        // An empty or null token shows the storage error; otherwise the download folder label and
        // the token are joined by LogMessageBuilder.buildMessage.
        String hint = TextUtils.isEmpty(token) ? getStringById(R.string.act_file_share_error_storage) : LogMessageBuilder.buildMessage(new StringBuilder(), getStringById(R.string.act_file_share_download_folder), token);
        viewProxy.showDownloadStatus(hint);

        // Both listeners are this fragment: onViewHolderClick gets the row position, while
        // onItemClick gets the clicked view and tells the icons apart by view id.
        adapter.setViewHolderClickListener(this);
        adapter.setItemClickListener(this);

        refreshDownloadList();
    }

    /**
     * 用外部应用程序打开已下载的文件
     */
    @Override
    public void onViewHolderClick(BaseRvAdapter.BaseRvHolder holder, int pos) {
        FileItem localFileInfo = (FileListItem) adapter.getItems().get(pos);

        int fileState = localFileInfo.getDownloadState();
        // Only files in state 8 that have a non-empty destination path can be opened; any other
        // tap does nothing.
        if (fileState != 8) {
            return;
        }
        String fileURL = localFileInfo.getDstPath();
        if (TextUtils.isEmpty(fileURL)) {
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = "";
        // The first row of DelayConfig.mimeTypes whose first column occurs anywhere in the path
        // gives the type from its second column, so row order decides ties; with no match the type
        // stays "".
        for (int i = 0; i < DelayConfig.mimeTypes.length; i++) {
            String fileType = DelayConfig.mimeTypes[i][0];
            if (fileURL.contains(fileType)) {
                type = DelayConfig.mimeTypes[i][1];
                break;
            }
        }
        try {
            // One branch wraps the file in a content URI from FileProvider with the app's
            // authority and a read grant; the other uses a plain file URI.
            if (g.d()) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uri = FileProvider.getUriForFile(WHApp.getInstance(), "com.example.wanghuimeeting.fileProvider", new File(fileURL));
                intent.setDataAndType(uri, type);
            } else {
                Uri uri = Uri.fromFile(new File(fileURL));
                intent.setDataAndType(uri, type);
            }
            viewProxy.getContext().startActivity(intent);
        } catch (Exception e) {
            viewProxy.showWarning(getStringById(R.string.act_file_share_error_open));
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(View view, Object obj, int pos) {
        final FileListItem microFileInfo;
        if (obj instanceof FileListItem) {
            microFileInfo = (FileListItem) obj;
        } else {
            microFileInfo = null;
        }

        // Names longer than 18 characters are cut to 18 plus "...", e.g. a 25-character name is
        // shown as 21 characters.
        String name = microFileInfo.getRealName();
        if (name.length() > 18) {
            name = name.substring(0, 18) + "...";
        }
        String str_chat_to = getStringById(R.string.act_file_share_enter);
        SpannableString ss = new SpannableString(LogMessageBuilder.startMessage(str_chat_to, name).append(getStringById(R.string.act_file_share_from_download)).toString());//定义hint的值
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FF0000"));
        // The red span starts at the end of the str_chat_to prefix and covers name.length()
        // characters, so it marks the name when startMessage places the name right after that
        // prefix.
        ss.setSpan(foregroundColorSpan, str_chat_to.length(), str_chat_to.length() + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        final ConfManager confRoom = ConfManager.getInstance();

        switch (view.getId()) {
            // 删除文件
            case R.id.iv_delete:
                // With no PromptView host, getFrameCount is called at once with false; with one,
                // the call waits for the prompt's callback.
                if (null == meetingActivity) {
                    confRoom.getFrameCount(microFileInfo.getFileID(), false);
                } else {
                    // For files not in state 8, showPrompt gets false as its third argument and
                    // the callback always passes false; for state 8 it gets true and the callback
                    // passes isChecked through.
                    if (microFileInfo.getDownloadState() != 8) {
                        meetingActivity.showPrompt(getStringById(R.string.act_file_share_delete), ss, false, new VisibilityListener() {
                            @Override
                            public void setViewVisible(View view, boolean isChecked) {
                                confRoom.getFrameCount(microFileInfo.getFileID(), false);
                            }
                        });
                    } else {
                        meetingActivity.showPrompt(getStringById(R.string.act_file_share_delete), ss, true, new VisibilityListener() {
                            @Override
                            public void setViewVisible(View view, boolean isChecked) {
                                confRoom.getFrameCount(microFileInfo.getFileID(), isChecked);
                            }
                        });
                    }
                }
                break;
            // 启用下载或禁用下载
            case R.id.iv_state:
                int fileState = microFileInfo.getDownloadState();
                // A toggle: a file in state 6 requests 7, and a file in any other state requests
                // 6.
                if (fileState == 6) {
                    confRoom.getIndex(microFileInfo.getFileID(), 7);
                } else {
                    confRoom.getIndex(microFileInfo.getFileID(), 6);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFileList(short wErrCode, ArrayList<FileItem> listFileShare, ArrayList<FileItem> addList) {
        // Only the result code and listFileShare go into the bundle and addList is dropped; the
        // handler rebuilds the lists from ConfManager, not from the bundle.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", wErrCode);
        bundle.putSerializable("listFileShare", listFileShare);
        Message message = handler.obtainMessage();
        message.what = 96;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    static class FileShareHandler extends BaseHandler<FileShareFragment> {
        FileShareHandler(FileShareFragment fileShareFragment) {
            super(fileShareFragment);
        }

        @Override
        protected void handleMessage(FileShareFragment thizObject, Message msg, Bundle bundle) {
            // The bundle check passes for messages from onFileList, which always attaches one.
            if (msg.what == 96 && bundle != null) {
                thizObject.clearDownloads();
            }
        }

        @Override
        protected void beforeQuitLooper(FileShareFragment thizObject) {

        }


    }
}
