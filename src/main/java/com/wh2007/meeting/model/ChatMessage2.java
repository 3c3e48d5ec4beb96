package com.wh2007.meeting.model;

import com.example.wanghuimeeting.R;
import com.wh2007.meeting.app.WHApp;

import java.io.Serializable;

/**
 * A chat receiver: an attendee's id and name; id 0 stands for everyone.
 */
public class ChatMessage2 implements Serializable {
    private long id;
    private String name;

    /**
     * Builds the everyone receiver (id 0), labelled from app resources, so WHApp must already
     * exist.
     */
    public ChatMessage2() {
        this(0L, WHApp.getInstance().getString(R.string.xml_act_chat_all));
    }

    public ChatMessage2(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
