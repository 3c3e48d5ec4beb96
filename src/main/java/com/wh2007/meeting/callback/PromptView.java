/*
 * View that shows keyed prompts, optionally auto-hidden, and supplies a token.
 */
package com.wh2007.meeting.callback;

public interface PromptView {

	abstract void showPrompt(String key, CharSequence value, boolean useAutoHide, VisibilityListener listener);

	abstract String getToken();
	
}
