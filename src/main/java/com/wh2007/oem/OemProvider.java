/*
 * Declares no members; OemInfo implements it while exposing only static methods.
 */
package com.wh2007.oem;

public interface OemProvider {
}
