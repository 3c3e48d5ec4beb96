/*
 * Binds attendee rows that show a role label, a portrait, and voice, chat, share and video icons,
 * each chosen from a short state code on the item. The list can also be edited in place:
 * addOrUpdate replaces or inserts by ID, removeById deletes by ID, and clearItems2 empties the
 * list. setIconState is the one mapping from codes to images, selection state and the waiting
 * blink. Taps on the four icons are forwarded with the bound position to the listener, which must
 * be an AttendeeListPresenter.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.AttendeeInfo;

import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.presenter.AttendeeListPresenter;

import java.util.List;

public class AttendeeRvAdapter extends BaseRvAdapter<AttendeeInfo> {
	/**
	 * Stays null when null is passed in; the click handlers check for null before forwarding.
	 */
	private  AttendeeListener  listener = null ;

	public  AttendeeRvAdapter(Context context,AttendeeListener listener){
		super(context);
		this.listener = listener;
	}

	/**
	 * Returns false only when the base list is null; an empty list is cleared again and still
	 * returns true.
	 */
	public boolean clearItems2(){
		if (getItems() != null ){
			getItems().clear();
			return  true;
		}
		return  false;
	}

	@Override
	public void bindItemView(final BaseRvHolder holder, final int position) {
		holder.findView(R.id.ll_attend_item);
		ImageView    confuserhead = (ImageView) holder.findView(R.id.im_portrait);
		TextView     attendeename = (TextView) holder.findView(R.id.tv_attendeename);
		TextView     attendeetype = (TextView) holder.findView(R.id.tv_attendeetype);
		ImageView voice   = (ImageView) holder.findView(R.id.im_voice);   //会议语音
		ImageView chat    = (ImageView) holder.findView(R.id.im_chat);    //会议对话
		ImageView share   = (ImageView) holder.findView(R.id.im_share);   //会议共享
		ImageView videoon = (ImageView) holder.findView(R.id.im_camera);  //视频

		AttendeeInfo attendeeInfo = getItems().get(position);
		if(null == attendeeInfo){return;}

		short type = attendeeInfo.getIconIdentity();
		// Identity codes 1–4 choose the role text; any other code leaves the label as it was.
		switch (type ){
			case 4:
				attendeetype.setText(WHApp.getInstance().getString(R.string.pt_chat_details_participant));
				break;
			case 3:
				attendeetype.setText(WHApp.getInstance().getString(R.string.pt_chat_details_temporary_admin));
				break;
			case 2:
				attendeetype.setText(WHApp.getInstance().getString(R.string.pt_chat_details_admin));
				break;
			case 1:
				attendeetype.setText(WHApp.getInstance().getString(R.string.pt_chat_details_system_admin));
				break;
		}



		setIconState(confuserhead,attendeeInfo.getIconIdentity(),null);
		String nickname = attendeeInfo.getNickName();
		if (attendeename != null && nickname != null && !nickname.isEmpty()) {
			attendeename.setText(nickname);
		}
		//与会者会话面板
		setIconState(chat,(short)207,null);


		// A fresh blink animation is made on each bind, and clearAnimation on the next line stops
		// any blink a recycled view still runs before the new state is applied.
		final AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		voice.clearAnimation();
		setIconState(voice,attendeeInfo.getIconAudio(),animation);
		setIconState(share,attendeeInfo.getIconShare(),null);
		// Only positive video codes go through setIconState; zero or negative codes fall back to
		// the gray video icon.
		if(attendeeInfo.getIconVideo() > 0){
			setIconState(videoon,attendeeInfo.getIconVideo(),null);
		} else {
			videoon.setImageResource(R.drawable.ic_video_gray);
		}

		// All four icons send the tap to the same onVoiceClick with the view and the position
		// captured at bind time. The listener must be an AttendeeListPresenter or the cast throws.
		chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null){
					((AttendeeListPresenter) listener).onVoiceClick(v,position);
				}
			}
		});
		voice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null){
					((AttendeeListPresenter) listener).onVoiceClick(v,position);
				}
			}
		});
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null){
					((AttendeeListPresenter) listener).onVoiceClick(v,position);
				}
			}
		});
		videoon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null){
					((AttendeeListPresenter) listener).onVoiceClick(v,position);
				}
			}
		});
	}

	@Override
	public BaseRvHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		return super.onCreateViewHolder(parent, viewType);
	}

	@SuppressWarnings("unchecked")
	public boolean addOrUpdate(AttendeeInfo item, boolean isReveres){
		List<? extends AttendeeInfo> list = getItems();
		if (list != null){
			boolean findOk = false;

			for (int i=0; i<list.size(); ++i){
				if (list.get(i).getID() == item.getID()){
					((List<AttendeeInfo>) list).set(i, item);
					findOk = true;
					break;
				}
			}

			if (!findOk){
				if (isReveres){
					((List<AttendeeInfo>) list).add(0, item);
				}else{
					((List<AttendeeInfo>) list).add(item);
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Removes only the first row with a matching ID and returns true even when no row matched. It
	 * returns false only when the list is null.
	 */
	public boolean removeById(long id){
		List<? extends AttendeeInfo> list = getItems();
		if (list != null){
			for (int i=0; i<getItems().size(); ++i){
				if (getItems().get(i).getID() == id){
					getItems().remove(i);
					break;
				}
			}

			return true;
		}

		return false;
	}

	/*
	 * Sets the icon of an attendee state; the animation is used for the waiting state.
	 * */
	private void setIconState(ImageView imageView, short id, AlphaAnimation animation) {
		if (imageView == null) {
			return;
		}
		// Codes 202–205 also set the selected state of the image view; 101, 103 and 207 do
		// nothing.
		switch (id){
			case 1:
			case 2:
				imageView.setImageResource(R.drawable.ic_admin_red);
				break;
			case 3:
				imageView.setImageResource(R.drawable.ic_admin_wait_blue);
				break;
			case 4:
				imageView.setImageResource(R.drawable.ic_admin_blue);
				break;
			case 101:
			case 103:
				break;
			case 102:
				imageView.setImageResource(R.drawable.ic_videono_gray);
				break;
			case 104:
				imageView.setImageResource(R.drawable.ic_video_gray);
				break;
			case 201:
				cancelAnimation(animation);
				imageView.setImageResource(R.drawable.ic_voice_newred);
				break;
			case 202:
				imageView.setSelected(false);
				cancelAnimation(animation);
				imageView.setImageResource(R.drawable.ic_avoice_gray_no);
				break;
			case 203:
				imageView.setSelected(true);
				cancelAnimation(animation);
				imageView.setImageResource(R.drawable.ic_voice_blue);
				break;
			case 204:
				imageView.setSelected(false);
				cancelAnimation(animation);
				imageView.setImageResource(R.drawable.ic_avoice_gray);
				break;
			case 205:
				imageView.setSelected(true);
				imageView.setImageResource(R.drawable.ic_voice_wait);
				// Without a supplied animation, the wait state builds its own blink with the same
				// 500 ms reverse-repeat settings.
				if (animation != null) {
					imageView.startAnimation(animation);
				}else {
					Animation animation1 = new AlphaAnimation(1, 0);
					animation1.setDuration(500);
					animation1.setInterpolator(new LinearInterpolator());
					animation1.setRepeatCount(Animation.INFINITE);
					animation1.setRepeatMode(Animation.REVERSE);
					imageView.startAnimation(animation1);
				}
				break;
			case 207:
				break;
			case 208:
				imageView.setImageResource(R.drawable.ic_talk_disable);
				break;
			case 304:
				imageView.setImageResource(R.drawable.ic_share_gray);
				break;
			case 305:
				imageView.setImageResource(R.drawable.ic_share_red);
				break;
		}
	}

	private void cancelAnimation(Animation animation) {
		// Null-safe, and leaves an already ended animation alone.
		if (animation != null && !animation.hasEnded()) {
			animation.cancel();
			animation.reset();
		}
	}

	@Override
	public int getItemLayoutId(int viewType) {
		return R.layout.item_attendee_list;
	}

	@Override
	public long getItemId(int position) {
		// Item ids are just positions, so a row's id changes when rows are inserted or removed
		// above it.
		return position;
	}

	/**
	 * Declares no methods; its instance is cast to AttendeeListPresenter in the click handlers.
	 */
	public interface AttendeeListener{
	}
}
