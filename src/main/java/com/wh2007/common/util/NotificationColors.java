/*
 * Decides whether the system notification background is light by finding the text color of a
 * default notification's title and measuring how far it is from black. The color comes either from
 * applying a built notification's RemoteViews or from inflating its layout id. Both paths first
 * look for android.R.id.title and otherwise walk the view tree through traverseViews with a
 * ViewVisitor. The color found is kept in a static field for later calls.
 */
package com.wh2007.common.util;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bumptech.glide.q.g;

import java.util.ArrayList;
import java.util.List;

public class NotificationColors {

    /**
     * -1 means not fetched yet; since Color.WHITE is also -1, a white result is looked up again on
     * the next call.
     */
    private static int cachedTextColor = -1;

    /**
     * Callback that traverseViews calls once for each view, parent before children.
     */
    interface ViewVisitor {
        void visit(View v);
    }

    public static boolean isLightBackground(Context context) {
        // Stays -1 if fetching throws, which after forcing opacity is white text and so gives
        // false (dark background).
        int textColor = -1;

        try {
            if (cachedTextColor == -1) {
                // An AppCompatActivity context goes straight to the inflation path; any other
                // context applies the RemoteViews first, which itself falls back to inflation on
                // failure.
                if (context instanceof AppCompatActivity) {
                    cachedTextColor = fetchTextColorFromLayout(context);
                } else {
                    cachedTextColor = fetchNotificationTextColor(context);
                }
            }

            textColor = cachedTextColor;
        } catch (Exception e) {
        }

        textColor = textColor | 0xFF000000;//force the opacity
        int diffRed = Color.red(Color.BLACK) - Color.red(textColor);
        int diffGreen = Color.green(Color.BLACK) - Color.green(textColor);
        int diffBlue = Color.blue(Color.BLACK) - Color.blue(textColor);

        // Euclidean RGB distance from black; under 180 means dark text on a light background. Text
        // 0xFF212121 gives sqrt(3·33²) ≈ 57, so true; 0xFF757575 gives sqrt(3·117²) ≈ 203, so
        // false.
        double diff = Math.sqrt(diffRed * diffRed + diffGreen * diffGreen + diffBlue * diffBlue);
        return diff < 180.0;
    }

    private static int fetchNotificationTextColor(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // A known title string lets the TextView be found by its text when no view carries
        // android.R.id.title.
        builder.setContentTitle("notification_title");
        Notification n = builder.build();
        try {
            RemoteViews view = n.contentView;
            ViewGroup container = new FrameLayout(context);
            ViewGroup content = (ViewGroup) view.apply(context, container);

            TextView title = content.findViewById(android.R.id.title);

            if (null == title) {
                // The visitor writes a matching TextView's color directly into cachedTextColor; if
                // none matches, the cache's previous value is returned unchanged.
                traverseViews(content, new ViewVisitor() {
                    @Override
                    public void visit(View v) {
                        if (!(v instanceof TextView))
                            return;
                        TextView textView = (TextView) v;
                        String text = textView.getText().toString();
                        if ("notification_title".equals(text)) {
                            cachedTextColor = textView.getCurrentTextColor();
                        }
                    }
                });
                return cachedTextColor;
            } else {
                return title.getCurrentTextColor();
            }
        } catch (Exception e) {
            g.b("NotificationColor", "", e.toString());
            // Any failure while applying or searching falls back to inflating the layout directly.
            return fetchTextColorFromLayout(context);
        }
    }

    private static int fetchTextColorFromLayout(Context context) {
        // White is the result when inflation fails or no TextView is found.
        int textColor = Color.WHITE;

        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            Notification notification = builder.build();
            RemoteViews remoteView = notification.contentView;
            int customizationId = remoteView.getLayoutId();

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated from the layout id alone, so no title text is set and the title has to be
            // picked by the largest text size instead.
            ViewGroup group = (ViewGroup) inflater.inflate(customizationId, null);
            TextView title = group.findViewById(android.R.id.title);

            if (title == null) {
                List<TextView> collector = new ArrayList<>();
                traverseViews(group, new TextViewCollector(collector));

                // Acts as minus infinity for the size search; the strict < keeps the first
                // TextView when sizes tie.
                float maxTextSize = -2.1474836E9F;
                int pos = Integer.MIN_VALUE;
                int i = 0;
                for (TextView tv : collector) {
                    if (maxTextSize < tv.getTextSize()) {
                        maxTextSize = tv.getTextSize();
                        pos = i;
                    }
                    ++i;
                }

                // pos keeps its start value only when the tree holds no TextView, leaving white.
                if (pos != Integer.MIN_VALUE) {
                    textColor = collector.get(pos).getCurrentTextColor();
                }
            } else {
                textColor = title.getCurrentTextColor();
            }
        } catch (Exception e) {
        }

        return textColor;
    }

    /**
     * Depth-first walk: the view is visited before its children, and a ViewGroup's children are
     * visited in index order; a null view or visitor ends that branch.
     */
    private static void traverseViews(View v, ViewVisitor vv) {
        if (v == null || vv == null)
            return;

        vv.visit(v);

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                traverseViews(vg.getChildAt(i), vv);
            }
        }
    }

}
