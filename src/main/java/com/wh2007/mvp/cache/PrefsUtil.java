/*
 * Static helpers that read and write one private SharedPreferences file through the Application
 * stored by setApplication. The primitive getters return fixed defaults when a key is missing.
 * putObject and getObject store Java-serialized objects as Base64 strings. addToList and
 * getStringList keep a short recent-items list under one key, as a single ';'-delimited string.
 * Every write calls commit, so the value is saved before the method returns.
 */
package com.wh2007.mvp.cache;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * 使用前需先调用 setApplication
 * */
public class PrefsUtil {

    /**
     * Null until setApplication runs, so any other method called before that throws
     * NullPointerException at getSharedPreferences.
     */
    private static Application application;

    public static void setApplication(Application application) {
        PrefsUtil.application = application;
    }

    public static void putString(String key, String string) {
        SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = settings.edit();
        spEdit.putString(key, string);
        spEdit.commit();
    }

    public static void putInt(String key, int value) {
        SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = settings.edit();
        spEdit.putInt(key, value);
        spEdit.commit();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = settings.edit();
        spEdit.putBoolean(key, value);
        spEdit.commit();
    }

    public static void putLong(String key, long value) {
        SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEdit = settings.edit();
        spEdit.putLong(key, value);
        spEdit.commit();
    }

    public static String getString2(String key) {
        SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
        // A missing key reads as an empty string, which is also what putObject stores for a null
        // object.
        String value = settings.getString(key, "");
        return value;
    }

    public static int getInt2(String key) {
        SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
        // A missing key reads as -1, so a stored -1 cannot be told apart from an absent key;
        // getIntWithDefault lets the caller choose the fallback.
        int value = settings.getInt(key, -1);
        return value;
    }

    public static boolean getBoolean2(String key) {
        SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
        boolean value = settings.getBoolean(key, false);
        return value;
    }

    public static boolean getBooleanOrTrue(String key) {
        SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
        // This is the same lookup as getBoolean2, except that a missing key reads as true.
        boolean value = settings.getBoolean(key, true);
        return value;
    }

    public static long getLong2(String key) {
        SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
        long value = settings.getLong(key, 0);
        return value;
    }

    public static int getIntWithDefault(String key, int defaultValue) {
        SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
        int value = settings.getInt(key, defaultValue);
        return value;
    }

    /**
     * The object is written with Java serialization, so it must be Serializable. A
     * NotSerializableException is an IOException, so it makes this return false before anything is
     * committed. A null object stores an empty string, which getObject turns back into null.
     */
    public static <T> boolean putObject(String key, T object) {
        try {
            SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEdit = settings.edit();
            if (object == null) {
                spEdit.putString(key, "");
                spEdit.commit();
            } else {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(object);
                byte[] bytes = byteArrayOutputStream.toByteArray();
                String productBase64 = new String(Base64.encode(bytes, Base64.DEFAULT));
                spEdit.putString(key, productBase64);
                spEdit.commit();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reverses putObject by Base64-decoding the string and then deserializing it. An absent key or
     * an empty string gives null, and any failure, such as bad Base64 or a missing class, is
     * printed and also gives null. The cast to T is unchecked, so a wrong type fails only where
     * the caller uses the result.
     */
    public static <T> T getObject(String key) {
        try {
            SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
            String productBase64 = settings.getString(key, "");
            if (productBase64.length() == 0) {
                return null;
            }
            byte[] base64 = Base64.decode(productBase64, Base64.DEFAULT);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(base64);
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            T info = (T) objectInputStream.readObject();
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the items stored by addToList, newest first. Example: ';a;b;c;' splits into ["", a,
     * b, c]; walking backward and skipping empty pieces gives [c, b, a]. A missing key gives an
     * empty list.
     */
    public static List<String> getStringList(String key) {
        SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
        String value = settings.getString(key, "");
        List<String> list = new ArrayList<>();
        if (!value.isEmpty()) {
            String[] listArray = value.split(";");
            int length = listArray.length;
            for (int i = length - 1; i >= 0; i--) {
                String item = listArray[i];
                if (!item.isEmpty())
                    list.add(item);
            }
        }
        return list;
    }

    public static void addToList(String key, String item) {
        // ';' is the separator, so it is stripped from the item rather than being allowed to split
        // the item into two entries.
        if (item.contains(";")) {
            item = item.replace(";", "");
        }
        SharedPreferences settings = application.getSharedPreferences("WH2007", Context.MODE_PRIVATE);
        String value = getString2(key);
        SharedPreferences.Editor spEdit = settings.edit();
        if (value.contains(";")) {
            // Removing ';item;' and then appending the item moves a repeated item to the newest
            // position instead of storing it twice.
            value = value.replace(";" + item + ";", ";");
            String[] listArray = value.split(";");
            // Cuts the first piece once the split yields five or more pieces. Trace: ';a;b;c;d;'
            // splits into ["", a, b, c, d], so only the leading ';' is cut, and adding e gives
            // 'a;b;c;d;e;'. Adding f then splits into 5 pieces again, cuts 'a;', and gives
            // 'b;c;d;e;f;'.
            if (listArray.length >= 5) {
                value = value.substring(listArray[0].length() + 1, value.length());
            }
            value += item + ";";
            spEdit.putString(key, value);
            spEdit.commit();
        } else {
            // First entry: an empty stored value plus item a is saved as ';a;'.
            spEdit.putString(key, ";" + value + item + ";");
            spEdit.commit();
        }
    }
}
