/*
 * Shows the file-share upload list. On init the fragment injects its dependencies through the
 * component that tryLazyLoad returns. setupViews then gives the bound RecyclerView a vertical
 * linear layout manager. Callers of the UploadView interface supply the list's adapter through
 * setUploadAdapter.
 */
package com.wh2007.meeting.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import butterknife.BindView;

import com.example.wanghuimeeting.R;
import com.wh2007.meeting.component.FragmentComponentImpl;
import com.wh2007.meeting.presenter.FileShareUploadPresenter;
import com.wh2007.meeting.more.view.UploadView;
import com.wh2007.meeting.ui.adapters.UploadRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileFragment;

public class UploadFragment extends BaseMobileFragment<FileShareUploadPresenter> implements UploadView {

    @BindView(R.id.rv)
    RecyclerView mRv;

    public UploadFragment() {
        super(R.layout.fragment_upload);
    }

    @Override
    protected void initViews() {
        ((FragmentComponentImpl) tryLazyLoad()).inject(this);
    }

    @Override
    public void setupViews(LayoutInflater inflater) {
        // With no attached context there is nothing to build the layout manager from, so the list
        // is left without one.
        if (getContext() == null) {
            return;
        }
        mRv.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public void setUploadAdapter(UploadRvAdapter uploadRvAdapter) {
        // This must run after setupViews has prepared mRv. The adapter is built elsewhere and only
        // attached here.
        mRv.setAdapter(uploadRvAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
