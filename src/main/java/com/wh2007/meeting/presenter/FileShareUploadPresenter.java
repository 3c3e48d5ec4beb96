/*
 * Shows the conference's shared files in one list and turns row clicks into download, pause/resume
 * and delete requests on ConfManager. Conference callbacks never touch the list directly: each one
 * packs a Bundle and posts it through sendToHandler to UploadHandler, which rebuilds the list by
 * calling loadFiles when the message is code 96 with a bundle. readArguments must run before any
 * row click, because it supplies the PromptView used for tokens and prompts. loadMeetingState
 * creates and wires the adapter, and loadFiles skips the update while the adapter is still null.
 */
package com.wh2007.meeting.presenter;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.fileshare.FileItem;
import com.wh2007.meeting.callback.PromptView;
import com.wh2007.meeting.callback.VisibilityListener;
import com.wh2007.meeting.model.FileListItem;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.UploadHost;
import com.wh2007.meeting.more.view.UploadView;
import com.wh2007.meeting.ui.adapters.UploadRvAdapter;
import com.wh2007.open.handler.BaseHandler;

import shared.text.LogMessageBuilder;

import java.util.ArrayList;
import java.util.Iterator;

public class FileShareUploadPresenter
    extends BaseMeetingView<UploadView>
    implements UploadHost, BaseRvAdapter.OnViewHolderClickListener, BaseRvAdapter.OnItemClickListener {

  /**
   * Host context cast to PromptView in readArguments; it supplies the download path token and
   * shows confirmation prompts, and a null value makes row clicks do nothing.
   */
  private PromptView activity;
  private UploadHandler uploadHandler;
  private UploadRvAdapter uploadAdapter;

  public FileShareUploadPresenter() {
    this.uploadHandler = new UploadHandler(this);
    this.uploadAdapter = null;
    this.activity = null;
  }

  /**
   * Splits every file item into two groups by isUploading and hands both lists to the adapter in
   * one call, so the adapter never shows a partial mix.
   */
  private void loadFiles() {

    ConfManager confManager = ConfManager.getInstance();
    ArrayList<FileListItem> uploadingItems = new ArrayList<>();
    ArrayList<FileListItem> flashedItems = new ArrayList<>();

    Iterator<FileItem> iterator = confManager.getFileListAll().iterator();
    while (iterator.hasNext()) {
      FileItem fileShareAttr = iterator.next();
      // Null entries are removed through the iterator so the loop can keep walking the same
      // collection without a ConcurrentModificationException.
      if (fileShareAttr == null) {
        iterator.remove();
        continue;
      }
      if (fileShareAttr.isUploading()) {
        uploadingItems.add(new FileListItem(fileShareAttr));
      } else {
        flashedItems.add(new FileListItem(fileShareAttr));
      }
    }
    if (uploadAdapter != null) {
      uploadAdapter.updateData(uploadingItems, flashedItems);
    }
  }

  /**
   * Posts code 61 with the new privilege; the handler rebuilds the list only for code 96.
   */
  @Override
  public void onPrivilegeChanged(int userId, int privilege) {
    Bundle bundle = uploadHandler.obtainBundle();
    bundle.putInt("nowPrivilege", privilege);
    sendToHandler(61, bundle);
  }

  /**
   * User changes, user deletion, room notices and file-list updates all post code 96, so each of
   * them ends in a fresh loadFiles.
   */
  @Override
  public void onUserChanged(short code, long paramLong) {
    super.onUserChanged(code, paramLong);
    Bundle bundle = uploadHandler.obtainBundle();
    bundle.putShort("resultCode", code);
    sendToHandler(96, bundle);
  }

  @Override
  protected void readArguments() {
    activity = (PromptView) viewProxy.getContext();
  }

  @Override
  protected void releaseResources() {
    uploadHandler.quit();
  }

  @Override
  protected void loadMeetingState() {

    // The adapter exists only from this point, which is why loadFiles and the click handlers
    // depend on loadMeetingState having run.
    uploadAdapter = new UploadRvAdapter(viewProxy.getContext(), R.layout.item_file_empty_rv);
    viewProxy.setUploadAdapter(uploadAdapter);
    uploadAdapter.setViewHolderClickListener(this);
    uploadAdapter.setItemClickListener(this);
    loadFiles();
  }

  /**
   * Runs a chain of guard checks in order and stops at the first failure, showing a warning for
   * each user-visible case: missing path token, upload state 0, download state 6 or 7, or a file
   * already downloaded.
   */
  @Override
  public void onViewHolderClick(BaseRvAdapter.BaseRvHolder viewHolder, int position) {

    final FileListItem item = (FileListItem) uploadAdapter.getItems().get(position);
    final ConfManager confManager = ConfManager.getInstance();
    if (confManager == null) {
      return;
    }

    if (item == null) {
      return;
    }

    if (activity == null) {
      return;
    }

    final String path = activity.getToken();
    if (TextUtils.isEmpty(path)) {
      viewProxy.showWarning(getStringById(R.string.act_file_share_error_path));
      return;
    }

    // A file can only be downloaded once it is no longer in upload state 0.
    if (item.getUploadState() == 0) {
      viewProxy.showWarning(getStringById(R.string.act_file_share_upload_failed_to_download));
      return;
    }

    if (item.getDownloadState() == 6 || item.getDownloadState() == 7) {
      viewProxy.showWarning(getStringById(R.string.act_file_share_downloading_failed_to_download));
      return;
    }

    if (confManager.isFileDownloaded(item.getFileID())) {
      viewProxy.showWarning(getStringById(R.string.act_file_share_downloaded_failed_to_download));
      return;
    }

    // The user's own file needs confirmation before the download request; other files start it at
    // once, and both paths treat a return code of 0 as started and name the file in the message.
    if (item.isSelfFile()) {
      activity.showPrompt(
          getStringById(R.string.act_file_share_download),
          getStringById(R.string.act_file_share_local_file),
          false,
          new VisibilityListener() {
            @Override
            public void setViewVisible(View targetView, boolean visible) {
              int retCode = confManager.getRoomCount(item.getFileID(), path, item.getRealName());
              if (retCode != 0) {
                viewProxy.showWarning(com.bumptech.glide.q.g.a((short) retCode));
              } else {
                viewProxy.showWarning(
                    FileShareUploadPresenter.this.getStringById(R.string.act_file_share_start_download)
                        + item.getRealName());
              }
            }
          });
    } else {
      int retCode = confManager.getRoomCount(item.getFileID(), path, item.getRealName());
      if (retCode != 0) {
        viewProxy.showWarning(com.bumptech.glide.q.g.a((short) retCode));
      } else {
        viewProxy.showWarning(
            getStringById(R.string.act_file_share_start_download) + item.getRealName());
      }
    }
  }

  @Override
  public void onUserDeleted(short code, long paramLong) {
    super.onUserDeleted(code, paramLong);
    Bundle bundle = uploadHandler.obtainBundle();
    bundle.putShort("resultCode", code);
    sendToHandler(96, bundle);
  }

  @Override
  public void onItemClick(View view, Object item, int position) {

        // The click is ignored when the item is not a FileListItem or ConfManager is missing.
        FileListItem fs = null;
        if (item instanceof FileListItem) {
            fs = (FileListItem) item;
        }

        final ConfManager manager = ConfManager.getInstance();
        if (manager == null) {
            return;
        }

        if (fs == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.iv_state) {
            // The state icon toggles the file: upload state 1 sends 2 to getIndex, and any other
            // state sends 1.
            if (fs.getUploadState() == 1) {
                manager.getIndex(fs.getFileID(), 2);
            } else {
                manager.getIndex(fs.getFileID(), 1);
            }
        } else if (id == R.id.iv_delete) {

            String name = fs.getRealName();
            // Names longer than 20 characters are cut to 20 and get "..." appended, so a
            // 30-character name becomes 23 characters.
            if (name.length() > 20) {
                name = name.substring(0, 20) + "...";
            }

            String download = getStringById(R.string.act_file_share_enter);
            SpannableString msg = new SpannableString(LogMessageBuilder.concat(download, name)
                    .append(getStringById(R.string.act_file_share_from_upload)).toString());
            ForegroundColorSpan color = new ForegroundColorSpan(Color.parseColor("#FF0000"));
            // The red span covers only the name, so it starts after the prefix and spans the
            // name's length after truncation. For example, a 6-character prefix with a
            // 23-character truncated name colours characters 6 to 29. Flag 33 is
            // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
            int firstIndex = download.length();
            int endIndex = name.length();
            msg.setSpan(color, firstIndex, download.length() + endIndex, 33);

            final FileListItem target = fs;
            // The file is removed only after the user confirms the delete prompt.
            activity.showPrompt(getStringById(R.string.act_file_share_delete), msg, false, new VisibilityListener() {
                @Override
                public void setViewVisible(View targetView, boolean visible) {
                    manager.removeFile(target.getFileID());
                }
            });
        }
    }

  @Override
  public void onFileList(
      short code, ArrayList<FileItem> listFiles, ArrayList<FileItem> listRouFiles) {
    Bundle bundle = uploadHandler.obtainBundle();
    bundle.putShort("resultCode", code);
    bundle.putSerializable("listFileShare", listFiles);
    sendToHandler(96, bundle);
  }

  @Override
  public void onRoomNotice(short code, long paramLong) {
    super.onRoomNotice(code, paramLong);
    Bundle bundle = uploadHandler.obtainBundle();
    bundle.putShort("resultCode", code);
    sendToHandler(96, bundle);
  }

  /**
   * Every callback above uses this helper to post its event, so the presenter's state is handled
   * by UploadHandler rather than on the callback's thread.
   */
  private void sendToHandler(int what, Bundle bundle) {
    Message message = uploadHandler.obtainMessage();
    message.what = what;
    if (bundle != null) {
      message.setData(bundle);
    }
    uploadHandler.sendMessage(message);
  }

  static class UploadHandler extends BaseHandler {

    UploadHandler(FileShareUploadPresenter presenter) {
      super(presenter);
    }

    @Override
    protected void beforeQuitLooper(Object object) {
      FileShareUploadPresenter presenter = (FileShareUploadPresenter) object;
    }

    @Override
    protected void handleMessage(Object object, Message msg, Bundle bundle) {
      // Only code 96 with a non-null bundle triggers a reload; the bundle's contents are not read
      // here, because loadFiles pulls the full list from ConfManager again.
      FileShareUploadPresenter presenter = (FileShareUploadPresenter) object;
      int code = msg.what;
      if (code == 96
          && bundle != null) {
        presenter.loadFiles();
      }
    }
  }
}
