/*
 * Thin wrappers that read and write values in the app's default SharedPreferences, plus storage of
 * arbitrary objects through Java serialization encoded as Base64 text. Each put of a string or
 * primitive commits synchronously and returns whether the write succeeded, while putObject applies
 * asynchronously and reports errors only through logs. getObject reverses putObject and returns
 * null when the key is absent or empty or its value cannot be decoded.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.draviza.sdk.debug.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class PreferenceUtil
{
    public static final String LOGIN_USER_KEY = "__mapi_login_user";

    public static String getString(Context context, String key, String defValue) {
        // SharedPreferences throws ClassCastException when a key holds a different type, so each
        // key must be read with the type it was written with.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static boolean putString(Context context, String key, String value) {
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPreferencesEditor.putString(key, value);
        // commit writes synchronously on the calling thread and returns false if the write failed.
        return sharedPreferencesEditor.commit();
    }

    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPreferencesEditor.putLong(key, value);
        return sharedPreferencesEditor.commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPreferencesEditor.putBoolean(key, value);
        return sharedPreferencesEditor.commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    public static boolean putInt(Context context, String key, int value) {
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPreferencesEditor.putInt(key, value);
        return sharedPreferencesEditor.commit();
    }

    public static double getFloat(Context context, String key, float defValue) {
        // The stored float is widened to double on return.
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, defValue);
    }

    public static boolean putFloat(Context context, String key, float value) {
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sharedPreferencesEditor.putFloat(key, value);
        return sharedPreferencesEditor.commit();
    }

    public static void putObject(Context context, String key, Object value) {
        try {
            SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context)
                    .edit();
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream  = new ObjectOutputStream(arrayOutputStream);
            // value and everything it references must be Serializable; otherwise writeObject
            // throws an IOException that is caught below and only logged.
            objectOutputStream.writeObject(value);
            byte[] buf = arrayOutputStream.toByteArray();
            // Base64 turns the binary stream into text because SharedPreferences stores strings,
            // not byte arrays.
            sharedPreferencesEditor.putString(key, Base64.encodeToString(buf, Base64.DEFAULT));
            // apply returns before the write finishes, so no success value is available, unlike
            // the put methods above.
            sharedPreferencesEditor.apply();
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.logObject("BBGSDK MAPISettingUtils save obj fail");
        }
    }

    public static Object getObject(Context context, String key) {
        try {
            if (context == null)
                return null;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences == null)
                return null;

            // An absent key goes straight to the null return, and an empty stored string is
            // treated the same way.
            if (sharedPreferences.contains(key)) {
                String encoded = sharedPreferences.getString(key, "");

                if (TextUtils.isEmpty(encoded)) {
                    return null;
                }

                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                ObjectInputStream objectInputStream = new ObjectInputStream(stream);

                // Deserialises with the classes present at read time; if a stored class no longer
                // exists, ClassNotFoundException ends in null.
                return objectInputStream.readObject();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // One null result covers an absent key, a null context and every caught failure, so
        // callers cannot tell these cases apart.
        return null;
    }
}
