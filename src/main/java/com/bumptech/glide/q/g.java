package com.bumptech.glide.q;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.example.wanghuimeeting.R;
import com.wh2007.base.main.MainThreadRunner;
import com.wh2007.common.callback.ControlListener;
import com.wh2007.common.util.EmojiRegistry;
import com.wh2007.open.OpenSdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.LogcatWriter;
import app.model.AttendeeInfo;

/**
 * The app's shared static helpers: SDK-level checks, logging, sleep and main-thread posts,
 * little-endian byte conversions (the wire format of ProtocolBuffer), 64-bit stream keys, dp to
 * px, the keyboard, the texts shown for result codes and attendee states, and the update helpers.
 * <p>
 * A stream key packs a user id (low 32 bits), a media type (bits 32-39: 0 audio, 1 video, 3 screen,
 * 7 file) and a media index or file id (bits 40-63); {@link #c(long)}, {@link #f(long)} and
 * {@link #e(long)} read the three parts back.
 * <p>
 * An attendee's status bits: 2 speaking, 4 waiting for the floor, 64 sharing the screen, 128 muted;
 * identity bits: 1 system admin, 2 admin, 4 temporary admin. The media mask has one bit per camera.
 */
public final class g {

    /**
     * All the log helpers share this single writer.
     */
    private static final LogcatWriter LOG = new LogcatWriter();
    /**
     * Group 1 is the decimal number between "^" and "*": "[$/emo:^12*]" gives 12.
     */
    private static final Pattern EMOJI = Pattern.compile("\\[\\$/emo:\\^(\\d+)\\*]");
    private static final String UPDATE_PREFS = "update";

    private g() {
    }

    // ---- SDK levels

    /** KitKat (19) or newer. */
    public static boolean a() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Lollipop (21) or newer. */
    public static boolean b() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Marshmallow (23) or newer: runtime permissions. */
    public static boolean c() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Nougat (24) or newer: file URIs go through the FileProvider. */
    public static boolean d() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** Nougat MR1 (25) or newer. */
    public static boolean e() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /** Oreo (26) or newer: notification channels, TYPE_APPLICATION_OVERLAY. */
    public static boolean f() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // ---- threads and logs

    /** Sleeps for ms milliseconds; an interrupt ends the sleep early. */
    public static void a(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so the caller can still see the interrupt after the
            // early return.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs r on the main thread. */
    public static void a(Runnable r) {
        MainThreadRunner.post(r);
    }

    /** Debug log. */
    public static void b(String tag, String msg) {
        // String.valueOf logs a null msg as "null".
        LOG.print(Log.DEBUG, tag, String.valueOf(msg));
    }

    /** Debug log of several parts. */
    public static void b(String tag, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // The parts are joined with no separator.
            sb.append(part);
        }
        LOG.print(Log.DEBUG, tag, sb.toString());
    }

    /** Info log (lifecycle traces). */
    public static void a(String tag, String msg) {
        LOG.print(Log.INFO, tag, String.valueOf(msg));
    }

    // ---- little-endian bytes

    public static byte[] b(short value) {
        // The low byte comes first: 0x1234 gives {0x34, 0x12}.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] h(int value) {
        // 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static int a(byte[] bytes) {
        // "& 0xFF" stops negative bytes from sign-extending. Only bytes[0..3] are read, so the
        // array needs at least four.
        return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (bytes[3] & 0xFF) << 24;
    }

    public static long b(byte[] bytes) {
        long value = 0;
        // The loop reads from bytes[7] down, so bytes[0] ends up lowest; the array needs at least
        // eight bytes.
        for (int i = 7; i >= 0; i--) {
            value = value << 8 | (bytes[i] & 0xFF);
        }
        return value;
    }

    // ---- stream keys

    public static long a(long id, byte type, byte index) {
        // The byte index is sign-extended, so -1 is stored as 0xFFFFFF.
        return a(id, type, (long) index);
    }

    public static long a(long id, byte type, long index) {
        // Each part is masked to its width, so higher bits are dropped instead of spilling over;
        // id 5, type 1, index 2 give 0x0000020100000005.
        return (index & 0xFFFFFFL) << 40 | (type & 0xFFL) << 32 | (id & 0xFFFFFFFFL);
    }

    /** The user id of a key. */
    public static long c(long key) {
        return key & 0xFFFFFFFFL;
    }

    /** The media type of a key. */
    public static byte f(long key) {
        // The cast keeps bits 32-39; a type above 127 reads back negative.
        return (byte) (key >>> 32);
    }

    /** The media index (or file id) of a key. */
    public static int e(long key) {
        // The unsigned shift keeps the result in 0..0xFFFFFF, never negative.
        return (int) (key >>> 40);
    }

    /** A key as text, for logs. */
    public static String h(long key) {
        return c(key) + ":" + f(key) + ":" + e(key);
    }

    /** The number of set bits, e.g. the streams in a media mask. */
    public static int g(int mask) {
        return Integer.bitCount(mask);
    }

    // ---- views and context

    public static int a(Context context, float dp) {
        // Adding 0.5 rounds positive values to the nearest pixel: 10 dp at density 1.5 gives 15,
        // and 1 dp at 0.75 gives 1.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int a(Context context, int dp) {
        return a(context, (float) dp);
    }

    public static void a(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If there is no input service or no field, nothing happens.
        if (imm != null && editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /** True on a large (tablet or TV) screen, where the app follows the user's rotation. */
    public static boolean a(Activity activity) {
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // LARGE and XLARGE both count, since the size values are ordered.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The drawable resId drawn at w x h. */
    public static Bitmap a(Context context, int resId, int w, int h) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // A bitmap is always returned; it stays transparent if the drawable is not found.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    /** The text with each emoji code "[$/emo:^NNN*]" shown as its image, textSize high. */
    public static SpannableStringBuilder a(Context context, String text, int emotionType, int textSize) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = EMOJI.matcher(text);
        // A code with no file name or an undecodable asset stays plain text. An IOException is
        // logged and matching goes on. A digit run beyond int range throws NumberFormatException
        // from parseInt.
        while (matcher.find()) {
            String fileName = EmojiRegistry.findEmojiFileName(emotionType, Integer.parseInt(matcher.group(1)));
            if (fileName == null) {
                continue;
            }
            try (InputStream in = context.getAssets().open(fileName)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    continue;
                }
                Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                drawable.setBounds(0, 0, textSize, textSize);
                // The span covers exactly the code's characters, so the image replaces them on
                // screen while the text keeps them.
                builder.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IOException e) {
                b("emoji", e.toString());
            }
        }
        return builder;
    }

    public static AlertDialog a(Activity activity, String title, String message, String positive, String negative,
                                DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        // Because the dialog cannot be cancelled, back and outside taps do not close it; only a
        // button does.
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, onPositive)
                .setNegativeButton(negative, onNegative)
                .setCancelable(false)
                .show();
    }

    // ---- texts

    /** The text shown for a result code. */
    public static String a(short code) {
        return String.format(OpenSdk.getString(R.string.common_error_code), code);
    }

    /** Speech state of an attendee: 203 speaking, 204 not, 201/202 the same while muted, 205 waiting. */
    public static short a(AttendeeInfo info) {
        // Waiting is checked first, so it wins over speaking and muted.
        if (info.getStatusBit(4)) {
            return 205;
        }
        boolean muted = info.getStatusBit(128);
        if (info.getStatusBit(2)) {
            return (short) (muted ? 201 : 203);
        }
        return (short) (muted ? 202 : 204);
    }

    /** Role code of an identity: 1 system admin, 2 admin, 3 temporary admin, 4 participant. */
    public static short a(int identity) {
        // The lowest set bit wins, so identity 6 (admin and temporary admin) gives 2.
        if ((identity & 1) != 0) {
            return 1;
        }
        if ((identity & 2) != 0) {
            return 2;
        }
        if ((identity & 4) != 0) {
            return 3;
        }
        return 4;
    }

    /** Screen-share state of an attendee: 305 sharing, 304 not. */
    public static short b(AttendeeInfo info) {
        return (short) (info.getStatusBit(64) ? 305 : 304);
    }

    /** Video state of one camera of an attendee: 104 the camera is there, 102 not. */
    public static short a(AttendeeInfo info, byte camIndex) {
        // Java masks the shift to five bits, so only camIndex 0-31 name distinct bits; 32 reads
        // the same bit as 0.
        return (short) ((info.getVMask() & (1 << camIndex)) != 0 ? 104 : 102);
    }

    /** The nickname with the role of the role code. */
    public static String a(short role, String nickName) {
        int id;
        switch (role) {
            case 1:
                id = R.string.pt_chat_details_system_admin;
                break;
            case 2:
                id = R.string.pt_chat_details_admin;
                break;
            case 3:
                id = R.string.pt_chat_details_temporary_admin;
                break;
            default:
                id = R.string.pt_chat_details_participant;
                break;
        }
        return nickName + "(" + OpenSdk.getString(id) + ")";
    }

    /** A room privilege: 0 free, 1 on request, anything else forbidden. */
    public static String f(int privilege) {
        switch (privilege) {
            case 0:
                return OpenSdk.getString(R.string.common_privilege_free);
            case 1:
                return OpenSdk.getString(R.string.common_privilege_request);
            default:
                return OpenSdk.getString(R.string.common_privilege_forbidden);
        }
    }

    /** An audio route: 0 speaker, 1 earpiece, 2 wired headset, 3 Bluetooth. */
    public static String b(int mode) {
        switch (mode) {
            case 0:
                return OpenSdk.getString(R.string.common_audio_speaker);
            case 1:
                return OpenSdk.getString(R.string.common_audio_earpiece);
            case 2:
                return OpenSdk.getString(R.string.common_audio_wired);
            default:
                return OpenSdk.getString(R.string.common_audio_bluetooth);
        }
    }

    /** A camera facing as CameraConfig numbers it: 0 front, else back. */
    public static String c(int facing) {
        return OpenSdk.getString(facing == 0 ? R.string.common_camera_front : R.string.common_camera_back);
    }

    /** A delay in seconds as minutes and seconds, e.g. 90 gives 1 minute 30 seconds. */
    public static String g(long delay) {
        // 90 gives "1" minute "30" seconds, 120 gives minutes only, and 0 gives "0" seconds.
        long minute = delay / 60;
        long second = delay % 60;
        StringBuilder sb = new StringBuilder();
        if (minute > 0) {
            sb.append(minute).append(OpenSdk.getString(R.string.pt_more_minute));
        }
        if (minute == 0 || second > 0) {
            sb.append(second).append(OpenSdk.getString(R.string.pt_more_second));
        }
        return sb.toString();
    }

    /** The share of done in total, in whole percent. */
    public static String a(long done, long total) {
        // A total of zero or less gives "0" instead of dividing by zero. The product is taken in
        // long and truncated: 1 of 3 gives "33".
        return String.valueOf(total <= 0 ? 0 : done * 100 / total);
    }

    /** A file size for people, in 1024 (binary) or 1000 steps. */
    public static String a(long bytes, boolean binary) {
        int unit = binary ? 1024 : 1000;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp picks the unit: 1536 in binary gives exp 1 and "1.5 KB". Long's range keeps exp
        // within the six letters.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Locale.US keeps the decimal point a "." whatever the device locale.
        return String.format(java.util.Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1));
    }

    // ---- update helpers

    /** The network is connected. */
    public static boolean a(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** The connected network is Wi-Fi. */
    public static boolean b(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Deletes the downloaded packages but the one of the remembered update. */
    public static void c(Context context) {
        // The kept name matches DownloadTask's destination, versionName + ".apk".
        String keep = context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).getString("version", "") + ".apk";
        // Without an external cache dir, nothing is deleted.
        File[] files = context.getExternalCacheDir() == null ? null : context.getExternalCacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only .apk files are touched; a failed delete is ignored.
            if (file.getName().endsWith(".apk") && !file.getName().equals(keep)) {
                file.delete();
            }
        }
    }

    /** Remembers the version of the update being fetched. */
    public static void b(Context context, String versionName) {
        // apply() writes in the background; later reads in this process already see the value.
        context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit().putString("version", versionName).apply();
    }

    /** A downloaded package is there. */
    public static boolean a(File apk) {
        return apk != null && apk.isFile() && apk.length() > 0;
    }

    /** Hands the package to the system installer. */
    public static void a(Context context, File apk, boolean force, ControlListener callback) {
        Uri uri = d()
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apk)
                : Uri.fromFile(apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    // ---- files

    public static boolean c(String path) {
        return new File(path).exists();
    }

    public static boolean b(String path) {
        // mkdirs returns false when the directory already exists.
        return new File(path).mkdirs();
    }
}
