/*
 * Drives the app's screens in order under Robolectric instead of on a device: each started
 * activity is built, its main looper is run ahead, and the next started intent is taken, until the
 * login screen shows or nothing further is started.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wh2007.mvp.cache.PrefsUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's launcher and screen: under Robolectric, the app (WHApp) and its
 * launcher activity come up from the manifest, each screen the app opens is started in turn until
 * the login screen shows; it prints which screen shows with its visible texts and draws it into a
 * PNG. The server address, when given, is stored as the server-address screen stores it.
 *
 *     java start.AppStart [host:port] [picture.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        System.setProperty("start.server", args.length > 0 ? args[0] : "");
        System.setProperty("start.png", args.length > 1 ? args[1] : "target/screen.png");
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("start.server", "");
        if (!TextUtils.isEmpty(server)) {
            PrefsUtil.addToList("service_address", server);
        }
        // the permissions the splash screen asks for, as a user grants them
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null && (screen == null || !screen.getClass().getSimpleName().equals("LoginActivity"))) {
            screen = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            System.out.println("started " + screen.getClass().getName());
            // Only four seconds of looper time pass per screen, so work posted to run later than
            // that never runs here, unlike on a device where the clock keeps going.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        for (String text : texts) {
            System.out.println("  " + text);
        }
        String png = System.getProperty("start.png", "target/screen.png");
        writePicture(screen.getWindow().getDecorView(), png);
        System.out.println("Picture: " + png);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (TextUtils.isEmpty(text) && view instanceof EditText && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (!TextUtils.isEmpty(text)) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void writePicture(View root, String file) throws IOException {
        // The picture is always 720 by 1280 pixels, whatever the emulated display reports.
        int width = 720;
        int height = 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
