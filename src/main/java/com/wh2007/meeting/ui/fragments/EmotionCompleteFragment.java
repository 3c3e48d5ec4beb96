/*
 * Builds the paged emoji picker. The emoji list from EmojiRegistry is cut into fixed-size pages,
 * each page a GridView sized from the real display metrics, and the pages go into a ViewPager with
 * one indicator dot each. Clicks on a grid cell go to the KeyHandler that setupViews takes from
 * the hosting ChatActivity, so setupViews must run before any click. The page listener moves the
 * selected dot as the user swipes.
 */
package com.wh2007.meeting.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.model.ResourceItem;
import com.wh2007.common.util.EmojiRegistry;
import com.wh2007.meeting.callback.KeyHandler;
import com.wh2007.meeting.component.FragmentComponentImpl;
import com.wh2007.meeting.presenter.PlaceholderFragment;
import com.wh2007.meeting.more.view.LoadingView;
import com.wh2007.meeting.ui.activities.ChatActivity;
import com.wh2007.meeting.ui.adapters.EmotionGridAdapter;
import com.wh2007.meeting.ui.adapters.EmotionPagerAdapter;
import com.wh2007.meeting.ui.base.BaseMobileFragment;
import com.wh2007.meeting.ui.widgets.EmojiIndicatorView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("ValidFragment")
public class EmotionCompleteFragment extends BaseMobileFragment<PlaceholderFragment> implements LoadingView {

    private EmotionPagerAdapter pagerAdapter;
    /**
     * Starts at -1 and is set to 1 in setupViews; the same value picks the emoji list and is
     * passed along with each chosen emoji.
     */
    private int emotionType = -1;
    private KeyHandler inputListener=null;

    @BindView(R.id.vp_complate_emotion_layout)
    ViewPager mViewPager;
    @BindView(R.id.ll_point_group)
    EmojiIndicatorView mEiv;

    @SuppressLint("ValidFragment")
    public EmotionCompleteFragment() {
        super(R.layout.fragment_complate_emotion);
    }

    @Override
    protected void initViews() {
        ((FragmentComponentImpl) tryLazyLoad()).inject(this);
    }

    protected void setupPageListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Index of the previously selected page, starting at 0 to match the pager's first
            // page, so the old dot can be cleared.
            int lastPosition = 0;

            @Override
            public void onPageSelected(int position) {
                // 选中指定下标的点
                mEiv.switchSelectedDot(lastPosition, position);
                lastPosition = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
    }

    @Override
    public void setupViews(LayoutInflater inflater) {
        // 得到所有表情
        emotionType = 1;
        // The host activity must be a ChatActivity, or this cast throws.
        inputListener=((ChatActivity)getActivity()).getEmotionPanel();
        @SuppressWarnings("deprecation")
        final Activity context = getActivity();
        if (context != null) {
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics reports the full display size, so orientation is decided by comparing
            // its width and height.
            context.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            int displayWidth = dm.widthPixels, displayHeight = dm.heightPixels;
            int padding = g.a(context, 5.0F);

            boolean isLandscape = displayWidth > displayHeight;
            // 横竖屏设置不同Grid属性
            int gridNumColumns, gridEmotionSize, gridHeight, gridPaddingLeft, pagerCount;
            // Portrait fits 20 emojis into 7 columns by 3 rows (21 cells); landscape fits 29 into
            // 10 columns by 3 rows (30 cells).
            if (!isLandscape) {
                gridNumColumns = 7;
                pagerCount = 20;
                // The display width, less the left padding, the right padding and six gaps, is
                // split over 7 columns: a 1080-pixel width with padding 15 gives (1080 - 8*15) / 7
                // = 137 pixels per emoji.
                gridEmotionSize = (displayWidth - (gridNumColumns + 1) * padding) / gridNumColumns;
                gridPaddingLeft = padding;
                // Three rows of emoji, plus one padding above and one below, plus two row gaps of
                // two paddings each: 137*3 + 15*6 = 501 in the example above.
                gridHeight = gridEmotionSize * 3 + padding * 6;
            } else {
                gridNumColumns = 10;
                pagerCount = 29;
                // Landscape divides by 20 rather than by the column count, and pads the left by a
                // twentieth of the width: 1920 pixels with padding 15 give a size of (1920 - 165)
                // / 20 = 87 and a left padding of 96.
                gridEmotionSize = (displayWidth - (gridNumColumns + 1) * padding) / 20;
                gridPaddingLeft = displayWidth / 20;
                gridHeight = gridEmotionSize * 3 + padding * 6;
            }
            List<GridView> pagerData = new ArrayList<>();
            // 得到表情数据
            LinkedList<ResourceItem> pagerEmotions = new LinkedList<>();
            // Emojis collect into a page until it reaches pagerCount; then a grid is built and a
            // new page begins. In portrait, 45 emojis give pages of 20, 20 and 5.
            for (ResourceItem emotion : EmojiRegistry.getEmojiList(emotionType)) {
                pagerEmotions.addLast(emotion);
                if (pagerEmotions.size() == pagerCount) {
                    pagerData.add(createEmotionGrid(pagerEmotions,displayWidth,padding,gridEmotionSize,gridHeight,gridNumColumns, gridPaddingLeft));
                    pagerEmotions = new LinkedList<>();
                }
            }
            // A final partial page gets its own grid; when the count is an exact multiple of
            // pagerCount nothing is left over and no empty grid is added.
            if (pagerEmotions.size() > 0) {
                pagerData.add(createEmotionGrid(pagerEmotions,displayWidth,padding,gridEmotionSize,gridHeight,gridNumColumns, gridPaddingLeft));
            }
            // The dot count must equal the page count so onPageSelected positions stay within the
            // indicator.
            mEiv.initDots(pagerData.size());
            pagerAdapter = new EmotionPagerAdapter(pagerData);
            mViewPager.setAdapter(pagerAdapter);
            // ViewPager高度
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displayWidth, gridHeight);
            // Fixes the pager to the display width and one grid's height so each page fills it.
            mViewPager.setLayoutParams(params);
        }
        // Runs even when there is no activity, so the dot listener is attached either way.
        setupPageListener();
    }

    /**
     * 创建表情GridView
     */
    private GridView createEmotionGrid(LinkedList<ResourceItem> data, int displayWidth, int padding, int gridEmotionSize, int gridHeight, int gridNumColumns, int gridPaddingLeft) {
        GridView gridView = new GridView(getActivity());
        gridView.setSelector(android.R.color.transparent);
        gridView.setNumColumns(gridNumColumns);
        gridView.setPadding(gridPaddingLeft, padding, padding, padding);
        gridView.setHorizontalSpacing(padding);
        // A vertical gap of two paddings matches the padding*6 term in gridHeight.
        gridView.setVerticalSpacing(padding * 2);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(displayWidth, gridHeight));
        final EmotionGridAdapter adapter = new EmotionGridAdapter(getActivity(), data);
        adapter.setEmotionSize(gridEmotionSize);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 如果不是最后一个item，将点击事件发送给绑定的EditText
                if (position != adapter.getCount() - 1) {
                    ResourceItem emotion = (ResourceItem) adapter.getItem(position);
                    // inputListener is the ChatActivity emotion panel set in setupViews, so a click
                    // before setupViews would find it null.
                    inputListener.onItemSelected(emotion, emotionType);
                } else {
                    // 最后一个item，点击事件是删除，模拟点击键盘上的删除一样
                    KeyEvent event = new KeyEvent(0, KeyEvent.KEYCODE_DEL);
                    inputListener.dispatchKeyEvent(event);
                }
            }
        });
        return gridView;
    }

}
