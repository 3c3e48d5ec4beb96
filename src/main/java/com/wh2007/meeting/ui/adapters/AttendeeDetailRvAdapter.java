/*
 * Binds member rows in an attendee detail list, choosing each row's icon and caption from the
 * member's id, flag, owner bit and level code. Ids 7 and 8 are handled before any level code is
 * read. Every other member is matched on its level code. A single blinking alpha animation is
 * built in the constructor and shared by every row, so starting, cancelling or resetting it
 * affects each view that runs it.
 */
package com.wh2007.meeting.ui.adapters;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.meeting.listener.MeetingObserver;
import com.wh2007.meeting.model.MemberInfo;
import com.wh2007.open.OpenSdk;

public class AttendeeDetailRvAdapter extends BaseRvAdapter<MemberInfo> implements MeetingObserver {
	public AttendeeDetailRvAdapter(Context context){
		super(context);

		// Fades from fully opaque to transparent over 500 ms and, in REVERSE mode with infinite
		// repeats, back again, so one blink cycle takes 1000 ms.
		blinkAnimation = new AlphaAnimation(1, 0);
		blinkAnimation.setDuration(500);
		blinkAnimation.setInterpolator(new LinearInterpolator());
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
	}

	@Override
	public int getItemLayoutId(int viewType) {
		return R.layout.item_attendee_details_rv;
	}

	@Override
	public void bindItemView(BaseRvHolder holder, int position) {
		ImageView imageView = (ImageView) holder.findView(R.id.iv_img);
		TextView textView = (TextView) holder.findView(R.id.tv_name);

		// The name is set first; the branches below may overwrite it with a status caption.
		MemberInfo memberInfo = getItems().get(position);
		textView.setText(memberInfo.getName());
		if (memberInfo.getId() == 7){
			imageView.setImageResource(R.drawable.ic_pick_out);
		}else if(memberInfo.getId() == 8){
			 // A flagged id-8 row gets the gray voice icon and the mute-up caption; an unflagged
			 // one gets the red icon and the mute-cancel caption.
			 if(memberInfo.isFlagged()){
				imageView.setImageResource(R.drawable.ic_voice_gray);
				 textView.setText(OpenSdk.getString3(R.string.pt_chat_details_mute_up));
			}else{
				imageView.setImageResource(R.drawable.ic_voice_red);
				 textView.setText(OpenSdk.getString3(R.string.pt_chat_details_mute_cancel));
			}
		}else {
			memberInfo.getId();
			boolean isOwner = memberInfo.isOwned();
			short iconAudio = memberInfo.getLevel();
			memberInfo.getCount();
			AlphaAnimation animation = blinkAnimation;
			ImageView audioImageview = imageView;
				if (audioImageview != null) {
					// Codes 1–4 and 101–104 change only the icon, while codes 2xx and 3xx mostly
					// also replace the caption. Owner rows take the plain caption and others the
					// "_other" variant. Any level without a case leaves the image untouched.
					switch (iconAudio) {
						case 1:
						case 2:
							audioImageview.setImageResource(R.drawable.ic_admin_red);
							break;
						case 3:
							audioImageview.setImageResource(R.drawable.ic_admin_wait_blue);
							break;
						case 4:
							audioImageview.setImageResource(R.drawable.ic_admin_blue);
							break;
						case 101:
						case 102:
							audioImageview.setImageResource(R.drawable.ic_videono_gray);
							break;
						case 103:
							audioImageview.setImageResource(R.drawable.ic_video_gray);
							break;
						case 104:
							audioImageview.setImageResource(R.drawable.ic_video_gray);
							break;
						case 201:
							// Case 201 falls into 203, and both set the same gray icon and
							// caption, so a 201 row ends up like a 203 row.
							resetAnimation(animation);
							audioImageview.setImageResource(R.drawable.ic_voice_gray);
							if (isOwner) {
								textView.setText(OpenSdk.getString3(R.string.pt_chat_details_mac_dowm));
							} else {
								textView.setText(OpenSdk.getString3(R.string.pt_chat_details_mac_dowm_other));
							}
							// falls through into the next case
						case 203:
							resetAnimation(animation);
							audioImageview.setImageResource(R.drawable.ic_voice_gray);
							if (isOwner) {
								textView.setText(OpenSdk.getString3(R.string.pt_chat_details_mac_dowm));
							} else {
								textView.setText(OpenSdk.getString3(R.string.pt_chat_details_mac_dowm_other));
							}
							break;
						case 202:
							// Case 202 falls into 204, so a 202 row ends with the red voice icon
							// from case 204, not the gray one set here.
							resetAnimation(animation);
							audioImageview.setImageResource(R.drawable.ic_voice_gray);
							if (isOwner) {
								textView.setText(OpenSdk.getString3(R.string.pt_chat_details_mac_up));
							} else {
								textView.setText(OpenSdk.getString3(R.string.pt_chat_details_mac_up_other));
							}
							// falls through into the next case
						case 204:
							resetAnimation(animation);
							audioImageview.setImageResource(R.drawable.ic_voice_red);
							if (isOwner) {
								textView.setText(OpenSdk.getString3(R.string.pt_chat_details_mac_up));
							} else {
								textView.setText(OpenSdk.getString3(R.string.pt_chat_details_mac_up_other));
							}
							break;
						case 205:
							if (isOwner) {
								textView.setText(OpenSdk.getString3(R.string.pt_chat_details_mac_cancel));
							} else {
								textView.setText(OpenSdk.getString3(R.string.pt_chat_details_mac_cancel_other));
							}
							audioImageview.setImageResource(R.drawable.ic_wait_speak);
							// Starts the shared blink on this row's icon; a later 201–204 bind on
							// any row resets it through resetAnimation.
							audioImageview.startAnimation(animation);
							break;
						case 207:
						case 208:
							audioImageview.setImageResource(R.drawable.ic_talk_disable);
							break;
						case 303:
						case 304:
							audioImageview.setImageResource(R.drawable.ic_share_red);
							if (isOwner) {
								textView.setText(OpenSdk.getString3(R.string.pt_chat_details_share));
							} else {
								textView.setText(OpenSdk.getString3(R.string.pt_chat_details_share_other));
							}
							break;
						case 305:
						case 306:
							audioImageview.setImageResource(R.drawable.ic_share_gray);
							textView.setText(OpenSdk.getString3(R.string.pt_chat_details_share_stop));
							break;
					}
				}
		}
	}

	/**
	 * Created once in the constructor and reused across binds instead of being built per row.
	 */
	private AlphaAnimation blinkAnimation;

	private void resetAnimation(AlphaAnimation animation) {
		// Only a running animation is cancelled and rewound; one that has already ended is left as
		// is.
		if (!animation.hasEnded()) {
			animation.cancel();
			animation.reset();
		}
	}
}
