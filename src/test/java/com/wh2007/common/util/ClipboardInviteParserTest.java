/*
 * Checks ClipboardInviteParser.parseClipboardInvite on text placed on the clipboard. A recognised
 * invite fills the bundle with the login type and fields, then empties the clipboard. Refused text
 * leaves both the bundle and the clipboard untouched.
 */
package com.wh2007.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipboardInviteParserTest {
    // the line every copied invite carries
    private static final String HEAD =
            "\u957f\u6309\u590d\u5236\u672c\u6bb5\u6587\u5b57,\u6253\u5f00\u7f51\u7edc\u89c6\u9891\u4f1a\u8bae\u5ba2\u6237\u7aef";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard =
            (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

    /**
     * The parser's return value is stored under "parsed", so a refused text leaves a bundle of
     * exactly that one key.
     */
    private Bundle parse(String copied) {
        clipboard.setPrimaryClip(ClipData.newPlainText(null, copied));
        Bundle bundle = new Bundle();
        bundle.putBoolean("parsed", ClipboardInviteParser.parseClipboardInvite(context, bundle));
        return bundle;
    }

    private String clipboardText() {
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void inviteCodeBecomesLoginBundleAndClipboardIsCleared() {
        // T1 marks an invite code: the C part "123-456" comes out as "123456" without the dash,
        // and the K part becomes the nickname.
        Bundle bundle = parse(HEAD + "\n[T1C123-456Kguest]");
        assertTrue(bundle.getBoolean("parsed"));
        assertEquals("clip_invite", bundle.getString("type"));
        assertEquals("123456", bundle.getString("inviteCode"));
        assertEquals("guest", bundle.getString("nickname"));
        assertEquals("", clipboardText());
    }

    @Test
    public void roomInviteWithTheEmptyPasswordDigestHasNoPassword() {
        // T0 marks a room: the C part is the room id, and this K digest, per the test's name the
        // empty password's, yields an empty roompassword.
        Bundle bundle = parse(HEAD + "[T0C8801Kd47674ac2c7e54972b55dccb0338e717]");
        assertTrue(bundle.getBoolean("parsed"));
        assertEquals("clip_account", bundle.getString("type"));
        assertEquals("8801", bundle.getString("roomID"));
        assertEquals("", bundle.getString("roompassword"));
    }

    @Test
    public void refusesTextThatIsNoInvite() {
        // These are, in order: no head line, an unknown type 2, a non-digit type, an empty code,
        // no brackets, brackets in reverse order, and the C and T parts swapped.
        String[] notInvites = {"[T1C123Kguest]", HEAD + "[T2C123Kguest]",
                HEAD + "[TxC123Kguest]", HEAD + "[T1CKguest]", HEAD + " T1C123Kguest",
                HEAD + "]x[T1C123Kguest", HEAD + "[C123T1Kguest]"};
        for (String text : notInvites) {
            Bundle bundle = parse(text);
            assertFalse(text, bundle.getBoolean("parsed"));
            // A size of 1 means the parser added nothing to the bundle.
            assertEquals(text, 1, bundle.size());
            // After a refusal the clipboard still holds the copied text.
            assertEquals(text, clipboardText());
        }
    }
}
