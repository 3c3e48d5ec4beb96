/*
 * Visitor for traverseViews that appends each TextView it meets to the given list, from which
 * NotificationColors picks the largest text.
 */
package com.wh2007.common.util;

import android.view.View;
import android.widget.TextView;

import java.util.List;

final class TextViewCollector implements NotificationColors.ViewVisitor {
    final List items;

    TextViewCollector(List items) {
        this.items = items;
    }

    @Override
    public void visit(View v) {
        if (v instanceof TextView) items.add((TextView) v);
    }
}
