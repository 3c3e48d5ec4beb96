package com.wh2007.meeting.model;

/**
 * A user waiting for the admin's answer to join the room.
 */
public class JoinRequest {
    private String name;
    private long id;

    /**
     * Both values are fixed here; the class has no setters.
     */
    public JoinRequest(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
