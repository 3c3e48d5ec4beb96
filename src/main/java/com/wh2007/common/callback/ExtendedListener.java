package com.wh2007.common.callback;

import com.wh2007.common.core.UpdateEvent;

public interface ExtendedListener extends BaseControl {

    void onChannelUpdate(UpdateEvent event);
}
