/*
 * Reads the text of the first clipboard item and, if it contains a fixed marker phrase, decodes
 * the bracketed token into Bundle entries, returning true only when every check passes. The token
 * has the form T<type>C<id>K<rest>: type 0 fills room keys and type 1 fills invite keys. The
 * bundle is written, and the clipboard emptied, only after all checks succeed.
 */
package com.wh2007.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.wh2007.common.contract.Marker;
import com.wh2007.common.contract.PathConfig;

/**
 * @desc: 剪切板解析
 */
public class ClipboardInviteParser implements PathConfig, Marker {

    public static boolean parseClipboardInvite(Context context, Bundle bundle) {

        try {
            int type, backPosition, idPosition, passwordPosition;
            String msg, id, password;
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return false;
            }
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null) {
                return false;
            }
            ClipData.Item item = clip.getItemAt(0);
            if (item == null) {
                return false;
            }
            CharSequence itemText = item.getText();
            if (itemText == null) {
                return false;
            }
            msg = itemText.toString();
            if (!msg.contains("\u957f\u6309\u590d\u5236\u672c\u6bb5\u6587\u5b57,\u6253\u5f00\u7f51\u7edc\u89c6\u9891\u4f1a\u8bae\u5ba2\u6237\u7aef")) {
                return false;
            }
            // The token is the text between the first [ and the next ] after it, e.g.
            // "...[T0C12345Kabc]..." gives uid "T0C12345Kabc".
            int startPos = msg.indexOf("[");
            int endPos = msg.indexOf("]", startPos);
            if (startPos == -1 || endPos == -1 || startPos == msg.length() - 1) {
                return false;
            }
            String uid = msg.substring(startPos + 1, endPos);
            backPosition = uid.indexOf("T", 0);
            if (backPosition == -1) {
                return false;
            }
            idPosition = uid.indexOf("C", 0);
            if (idPosition == -1) {
                return false;
            }
            // Each letter is found by its first occurrence, so a K inside the id cuts the id short
            // and shifts the remainder into the text after K.
            passwordPosition = uid.indexOf("K", 0);
            if (passwordPosition == -1) {
                return false;
            }
            if (idPosition < backPosition || passwordPosition < idPosition) {
                return false;
            }
            // For uid "T0C12345Kabc", T is at 0, C at 2 and K at 8, so type is "0", id is "12345"
            // and the text after K is "abc". A non-numeric type throws NumberFormatException,
            // which is caught below as false.
            String typeStr = uid.substring(backPosition + 1, idPosition);
            if (TextUtils.isEmpty(typeStr)) {
                return false;
            }
            type = Integer.parseInt(typeStr);
            if (type == -1) {
                return false;
            }
            if (type != 1 && type != 0) {
                return false;
            }
            id = uid.substring(idPosition + 1, passwordPosition);
            if (TextUtils.isEmpty(id)) {
                return false;
            }
            password = uid.substring(passwordPosition + 1);
            // MD5 of an empty string stands for no password
            if (TextUtils.isEmpty(password) || password.equals("d4703f297aedf447c7dd85db46a3d075")) {
                password = "";
            }
            if (type == 0) {
                bundle.putString("type", "clip_account");
                bundle.putString("roomID", id);
                bundle.putString("roompassword", password);
            } else {
                // For invites, dashes are removed from the code, so "12-34" becomes "1234", and
                // the text after K is stored as nickname rather than a password.
                id = id.replace("-", "");
                bundle.putString("type", "clip_invite");
                bundle.putString("inviteCode", id);
                bundle.putString("nickname", password);
            }
            // Overwrites the clipboard with empty text, so a later call fails the marker check and
            // returns false.
            clipboard.setPrimaryClip(ClipData.newPlainText(null, ""));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
