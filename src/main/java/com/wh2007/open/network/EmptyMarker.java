/*
 * An empty public class that declares no fields or methods.
 */
package com.wh2007.open.network;

public class EmptyMarker {
}
