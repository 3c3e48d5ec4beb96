/*
 * Runs file sharing. A ViewPager holds two list fragments, and two tab views both switch pages and
 * follow page changes, so one tab is selected at a time. The fragments call back through
 * PromptView: showPrompt builds a confirm dialog whose commit passes the checkbox state to the
 * caller's listener. getToken hands out the download folder, creating it when it is missing. At
 * most one prompt dialog is kept, and it is dismissed on destroy.
 */
package com.wh2007.meeting.ui.activities;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.wanghuimeeting.R;
import com.wh2007.meeting.callback.PromptView;
import com.wh2007.meeting.callback.VisibilityListener;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.more.view.PlaceholderView;
import com.wh2007.meeting.presenter.EventFragment;
import com.wh2007.meeting.ui.adapters.FileShareViewPagerAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.fragments.DownloadFragment;
import com.wh2007.meeting.ui.fragments.UploadFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件共享: the room's shared files and this device's transfers as two tabs; the lists ask it to
 * confirm deletes and for the download folder.
 */
public class FileShareActivity extends BaseMobileActivity<EventFragment> implements PlaceholderView, PromptView {

    private ViewPager pager;
    private AlertDialog promptDialog;

    public FileShareActivity() {
        super(R.layout.activity_file_share, R.color.common_base_color_dark, true);
    }

    /**
     * 初始化 Component
     */
    @Override
    protected void initPreLayout() {
        ((ActivityComponentImpl) buildComponent()).inject(this);
    }

    @Override
    protected void initData() {
        super.initData();
        titleCenterView.setText(R.string.xml_act_file_share_title);
        finishOnTitleLeft();
        // Page order follows this list: page 0 is UploadFragment and page 1 is DownloadFragment.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new UploadFragment());
        fragments.add(new DownloadFragment());
        pager = findViewById(R.id.vp_file_share);
        pager.setAdapter(new FileShareViewPagerAdapter(getSupportFragmentManager(), fragments));
        // Tab i is tied to page i, both by its click listener and in onPageSelected.
        final View[] tabs = {findViewById(R.id.tv_tab_download), findViewById(R.id.tv_tab_upload)};
        for (int i = 0; i < tabs.length; i++) {
            // Copied into a final local so each anonymous listener keeps its own page index.
            final int page = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Marks only the tab at the new position, clearing the others.
                for (int i = 0; i < tabs.length; i++) {
                    tabs[i].setSelected(i == position);
                }
            }
        });
        // The pager does not report its first page through onPageSelected, so the first tab is
        // marked by hand.
        tabs[0].setSelected(true);
    }

    @Override
    protected void onDestroy() {
        if (promptDialog != null) {
            promptDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void showPrompt(String title, CharSequence message, boolean withCheckbox, final VisibilityListener listener) {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_file_share_prompt, null);
        ((TextView) layout.findViewById(R.id.tv_title)).setText(title);
        ((TextView) layout.findViewById(R.id.tv_message)).setText(message);
        final CheckBox deleteLocal = layout.findViewById(R.id.cb_delete_local);
        // GONE takes the checkbox out of the layout, but isChecked is still read on commit even
        // when it is hidden.
        deleteLocal.setVisibility(withCheckbox ? View.VISIBLE : View.GONE);
        // Any earlier prompt is closed before the field is overwritten, so its window is not left
        // open.
        if (promptDialog != null) {
            promptDialog.dismiss();
        }
        promptDialog = new AlertDialog.Builder(this).setView(layout).create();
        layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
            }
        });
        layout.findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDialog.dismiss();
                // The dialog closes before the listener runs; the listener gets the checkbox view
                // and whether it was ticked, and Cancel never calls it.
                listener.setViewVisible(deleteLocal, deleteLocal.isChecked());
            }
        });
        promptDialog.show();
    }

    /**
     * 下载目录
     */
    @Override
    public String getToken() {
        File dir = new File(downloadDir);
        // mkdirs is only tried when the folder is missing; if it cannot be created, for example
        // because a plain file has that path, an empty string is returned.
        return dir.isDirectory() || dir.mkdirs() ? downloadDir : "";
    }
}
