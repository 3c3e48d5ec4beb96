/*
 * Caps an EditText's contents at a byte count measured by InputUtils.getByteLength: each edit that
 * pushes the total past the limit is undone by restoring the last text that fitted, with the
 * cursor placed at its end.
 */
package com.wh2007.common.util;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

final class ByteLengthWatcher implements TextWatcher {
    final EditText editText;
    final int maxByteLength;

    /**
     * Last text that fitted the limit; it starts empty, so an overflow on the very first edit
     * clears the field.
     */
    String lastValidText;

    ByteLengthWatcher(EditText et, int maxLength) {
        editText = et;
        maxByteLength = maxLength;
        lastValidText = "";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (TextUtils.isEmpty(s)) return;

        // The restore below fires this callback again with s equal to lastValidText, and this
        // return keeps that echo from being measured again.
        if (!TextUtils.isEmpty(lastValidText) && lastValidText.equals(s.toString())) return;

        int length = InputUtils.getByteLength(editText.getText().toString());
        if (length > maxByteLength) {
            editText.setText(lastValidText);
            // An empty restore has no cursor to move; otherwise setSelection puts the cursor after
            // the restored text.
            if (lastValidText.isEmpty()) return;

            editText.setSelection(lastValidText.length());
        } else {
            lastValidText = s.toString();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
