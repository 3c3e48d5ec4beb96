/*
 * Declares no fields or methods, so instances carry nothing but their type.
 */
package com.wh2007.meeting.event;

public class PlaceholderModel {
}
