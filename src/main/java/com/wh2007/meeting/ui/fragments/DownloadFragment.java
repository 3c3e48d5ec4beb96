/*
 * Shows download progress for shared files as a vertical list and a text line. The list's adapter
 * comes from outside through setDownloadAdapter, and the text is set through showDownloadStatus.
 * initViews injects the FileShareFragment presenter through the fragment component. setupViews
 * must attach the LinearLayoutManager before the list can lay out rows, and both setters need the
 * rv and tv_path views already bound.
 */
package com.wh2007.meeting.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.TextView;

import butterknife.BindView;

import com.example.wanghuimeeting.R;
import com.wh2007.meeting.component.FragmentComponentImpl;
import com.wh2007.meeting.presenter.FileShareFragment;
import com.wh2007.meeting.more.view.DownloadView;
import com.wh2007.meeting.ui.adapters.DownloadRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileFragment;

public class DownloadFragment extends BaseMobileFragment<FileShareFragment> implements DownloadView {

    @BindView(R.id.rv)
    RecyclerView mRv;
    @BindView(R.id.tv_path)
    TextView mTvPath;

    public DownloadFragment() {
        super(R.layout.fragment_download);
    }

    @Override
    public void setupViews(LayoutInflater inflater) {
        // Without a context no layout manager is attached, and the RecyclerView shows no items
        // until one is set.
        if (null == getContext()) {
            return;
        }
        mRv.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public void showDownloadStatus(String str) {
        mTvPath.setText(str);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        ((FragmentComponentImpl) tryLazyLoad()).inject(this);
    }

    @Override
    public void setDownloadAdapter(DownloadRvAdapter adapter) {
        mRv.setAdapter(adapter);
    }

}
