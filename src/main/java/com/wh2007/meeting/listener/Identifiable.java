/*
 * Declares no members; ChatMessage implements it purely as a type tag.
 */
package com.wh2007.meeting.listener;

public interface Identifiable {
}
