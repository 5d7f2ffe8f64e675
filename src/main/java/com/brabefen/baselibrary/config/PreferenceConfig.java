/*
 * Stores settings in the app's default SharedPreferences. open() (or loadConfig) must run before
 * any read or write, because the preferences handle is null until then. The entity methods walk an
 * object's declared fields by reflection: setConfig writes every value as text, and getConfig
 * reads each value back and converts it by field type. The typed methods use the native putters,
 * except short (stored as int), double (stored as text) and byte[] (stored as Base64). Each
 * int-key overload turns a string resource id into its text and then calls the String-key form.
 */
package com.brabefen.baselibrary.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.brabefen.baselibrary.annotation.TAField;
import com.brabefen.baselibrary.annotation.Transparent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * IConfig的SharedPreferences实现（应用默认的偏好文件）。
 * int类型的键是字符串资源id，取其文字作为键。
 */
public class PreferenceConfig implements IConfig {

    private final Context context;
    /**
     * Stays null until open(), so every read or write before that throws NullPointerException.
     */
    private SharedPreferences preferences;
    /**
     * Only isClosed reads this flag; close() leaves the preferences usable.
     */
    private boolean closed = true;

    public PreferenceConfig(Context context) {
        // Keeps the application context, so holding this object does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public void open() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        closed = false;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void clear() {
        // Wipes every key in the default preferences file, including keys that were not written
        // through this class.
        preferences.edit().clear().apply();
    }

    /**
     * 保存实体的各字段（静态字段和@Transparent字段除外），键为@TAField的name或字段名
     */
    @Override
    public void setConfig(Object entity) {
        // One editor collects all fields and is applied once at the end. If reading a field fails
        // midway, the fields already put are still applied.
        SharedPreferences.Editor editor = preferences.edit();
        try {
            for (Field field : entity.getClass().getDeclaredFields()) {
                if (isSkipped(field)) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(entity);
                // A null field removes its key, so a later getConfig falls back to the annotation
                // default or the constructed value.
                if (value == null) {
                    editor.remove(keyOf(field));
                } else {
                    // Every value is stored as text, e.g. int 5 becomes "5" and boolean true
                    // becomes "true". convert turns the text back into the field's type.
                    editor.putString(keyOf(field), String.valueOf(value));
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * 按setConfig的规则读出实体，未保存的字段取@TAField的defaultValue
     */
    @Override
    public <T> T getConfig(Class<T> clazz) {
        try {
            // The class needs an accessible no-arg constructor; otherwise the exception is caught
            // and null is returned.
            T entity = clazz.newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                if (isSkipped(field)) {
                    continue;
                }
                TAField taField = field.getAnnotation(TAField.class);
                // A missing key uses the @TAField defaultValue. With no annotation the default is
                // null, and the field keeps its constructed value.
                String value = preferences.getString(keyOf(field), taField == null ? null : taField.defaultValue());
                // Empty text is skipped for non-String fields because, for example,
                // Integer.valueOf("") would throw. A String field does receive the empty value.
                if (value == null || (value.isEmpty() && field.getType() != String.class)) {
                    continue;
                }
                field.setAccessible(true);
                // A parse failure, such as "abc" stored for an int field, lands in the catch, and
                // the whole result becomes null.
                field.set(entity, convert(value, field.getType()));
            }
            return entity;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isSkipped(Field field) {
        // Static and @Transparent fields are skipped in both directions, so setConfig and
        // getConfig always agree on the set of keys.
        return Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Transparent.class);
    }

    private String keyOf(Field field) {
        TAField taField = field.getAnnotation(TAField.class);
        // An empty annotation name falls back to the field name, so @TAField used only for
        // defaultValue still works.
        return taField == null || taField.name().isEmpty() ? field.getName() : taField.name();
    }

    /**
     * Any type not listed (char, byte, enums, other objects) receives the raw text, which only
     * fits String-compatible fields.
     */
    private Object convert(String value, Class<?> type) {
        if (type == int.class || type == Integer.class) return Integer.valueOf(value);
        if (type == long.class || type == Long.class) return Long.valueOf(value);
        if (type == short.class || type == Short.class) return Short.valueOf(value);
        if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(value);
        if (type == double.class || type == Double.class) return Double.valueOf(value);
        if (type == float.class || type == Float.class) return Float.valueOf(value);
        return value;
    }

    private String key(int resId) {
        // Uses the resource's text in the current configuration as the key. An unknown id throws
        // Resources.NotFoundException.
        return context.getString(resId);
    }

    @Override
    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    @Override
    public void setString(int key, String value) {
        setString(key(key), value);
    }

    @Override
    public String getString(int key, String defaultValue) {
        return getString(key(key), defaultValue);
    }

    @Override
    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public void setInt(int key, int value) {
        setInt(key(key), value);
    }

    @Override
    public int getInt(int key, int defaultValue) {
        return getInt(key(key), defaultValue);
    }

    @Override
    public void setLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public long getLong(String key, Long defaultValue) {
        // The boxed default is unboxed when passed on, so a null default throws
        // NullPointerException. The other boxed-default getters behave the same way.
        return preferences.getLong(key, defaultValue);
    }

    @Override
    public void setLong(int key, long value) {
        setLong(key(key), value);
    }

    @Override
    public long getLong(int key, Long defaultValue) {
        return getLong(key(key), defaultValue);
    }

    // SharedPreferences没有short，按int保存
    @Override
    public void setShort(String key, short value) {
        // The short widens to int losslessly. getShort casts it back, so an int over 32767 stored
        // by setInt under the same key wraps, e.g. 40000 reads as -25536.
        preferences.edit().putInt(key, value).apply();
    }

    @Override
    public short getShort(String key, Short defaultValue) {
        return (short) preferences.getInt(key, defaultValue);
    }

    @Override
    public void setShort(int key, short value) {
        setShort(key(key), value);
    }

    @Override
    public short getShort(int key, Short defaultValue) {
        return getShort(key(key), defaultValue);
    }

    @Override
    public void setBoolean(String key, Boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public boolean getBoolean(String key, Boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public void setBoolean(int key, Boolean value) {
        setBoolean(key(key), value);
    }

    @Override
    public boolean getBoolean(int key, Boolean defaultValue) {
        return getBoolean(key(key), defaultValue);
    }

    // SharedPreferences没有double，按文字保存
    @Override
    public void setDouble(String key, double value) {
        // String.valueOf keeps the double's full precision, e.g. 1.5 is stored as "1.5", which
        // putFloat would lose.
        preferences.edit().putString(key, String.valueOf(value)).apply();
    }

    @Override
    public double getDouble(String key, Double defaultValue) {
        String value = preferences.getString(key, null);
        // Text under this key that is not a number throws NumberFormatException.
        return value == null ? defaultValue : Double.parseDouble(value);
    }

    @Override
    public void setDouble(int key, double value) {
        setDouble(key(key), value);
    }

    @Override
    public double getDouble(int key, Double defaultValue) {
        return getDouble(key(key), defaultValue);
    }

    @Override
    public void setFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    @Override
    public float getFloat(String key, Float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    @Override
    public void setFloat(int key, float value) {
        setFloat(key(key), value);
    }

    @Override
    public float getFloat(int key, Float defaultValue) {
        return getFloat(key(key), defaultValue);
    }

    // 字节数组按Base64文字保存
    @Override
    public void setByte(String key, byte[] value) {
        // NO_WRAP gives a single line with no line breaks; getByte decodes with the same flag.
        setString(key, Base64.encodeToString(value, Base64.NO_WRAP));
    }

    @Override
    public byte[] getByte(String key, byte[] defaultValue) {
        String value = preferences.getString(key, null);
        return value == null ? defaultValue : Base64.decode(value, Base64.NO_WRAP);
    }

    @Override
    public void setByte(int key, byte[] value) {
        setByte(key(key), value);
    }

    @Override
    public byte[] getByte(int key, byte[] defaultValue) {
        return getByte(key(key), defaultValue);
    }

    @Override
    public Boolean isLoadConfig() {
        // Becomes true once open has run and stays true after close(), because close never clears
        // the preferences handle.
        return preferences != null;
    }

    @Override
    public void loadConfig() {
        // Loading is just opening: SharedPreferences reads its file itself.
        open();
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    @Override
    public void remove(String... keys) {
        // All keys are removed in one editor and one apply.
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
