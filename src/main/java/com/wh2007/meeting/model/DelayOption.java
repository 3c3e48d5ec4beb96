/*
 * Selectable delay option, held in seconds. Its picker text and toString text are built from
 * localized minute and second suffixes.
 */
package com.wh2007.meeting.model;

import com.example.wanghuimeeting.R;
import com.wh2007.meeting.app.WHApp;

import java.io.Serializable;

public class DelayOption implements Serializable{

	private long mDelay = 30; //单位为 秒
	private boolean mIsSelect = false;
	  
	public DelayOption(long delay, boolean isSelect) {  
		this.mDelay = delay;  
		this.mIsSelect = isSelect;  
	}   
	   
	public long getDelay() {  
		return mDelay;  
	}    

	public String getPickerViewText(){  
		return getTimeString(mDelay);  
	}   
	
	/**
	 * Splits the seconds into whole minutes and a remainder. 90 gives 1 with the minute suffix,
	 * then 30 with the second suffix; 60 gives only the minute part; 0 gives 0 with the second
	 * suffix; negative delays give an empty string.
	 */
	public String getTimeString(long delay)  
	{    
		int minute = (int) (delay / 60);    
		int second = (int) (delay % 60);    
		StringBuffer sb = new StringBuffer();  
		    
		if(minute > 0)      
		{        
			sb.append(minute);  
			sb.append(WHApp.getInstance().getString(R.string.pt_more_minute)); 
		} 
		if (minute == 0 && second == 0){
			sb.append(second + WHApp.getInstance().getString(R.string.pt_more_second)); 
		}
		else if(second > 0)      
		{
			sb.append(second + WHApp.getInstance().getString(R.string.pt_more_second)); 
		}
		return sb.toString();  
	} 
	public boolean isSelect() {
		return mIsSelect;
	}


	public void setDelay(long delay) {
		mDelay = delay;
	}

	public void setSelect(boolean select) {
		mIsSelect = select;
	}
	@Override   
	public String toString(){ 
		return getTimeString(mDelay);   
	}
}
