/*
 * Checks that InputUtils.limitByteLength keeps an EditText's text within a byte limit. An edit
 * that goes past the limit is reverted to the previous text, with the cursor placed at its end.
 */
package com.wh2007.common.util;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputUtilsTest {

    @Test
    public void limitByteLengthRevertsAnEditPastTheLimit() {
        EditText et = new EditText(RuntimeEnvironment.getApplication());
        InputUtils.limitByteLength(et, 4);

        // Counted with 2 bytes for the CJK character, 1 + 1 + 2 = 4 meets the limit of 4, so the
        // text stays.
        et.setText("ab\u4e2d");
        assertEquals("ab\u4e2d", et.getText().toString());

        // "ab中文" counts 6 bytes: the edit is undone
        et.setText("ab\u4e2d\u6587");
        assertEquals("ab\u4e2d", et.getText().toString());
        // The cursor ends after the restored three characters.
        assertEquals(3, et.getSelectionEnd());
    }
}
