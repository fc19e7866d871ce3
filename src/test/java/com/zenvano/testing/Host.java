/*
 * Test helpers for the plugin tests: start brings up a fresh UnityPlayerActivity and clears the
 * log, idle runs the main looper, unity reads what was logged under the Unity tag, and reset
 * empties singleton state. Tests reset their singletons before start, and read unity only after
 * idle, since results posted to the main looper run when it idles.
 */
package com.zenvano.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Starts Unity's host activity, reads what Unity received, and empties the plugin's singletons between tests. */
public final class Host {
    private Host() {
    }

    public static UnityPlayerActivity start() {
        // Clearing first means unity only returns messages logged after this start.
        ShadowLog.clear();
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    public static void idle() {
        // Runs every task now due on the main looper; delayed tasks wait for a clock advance such
        // as idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages Unity received, as "object.method: message", oldest first. */
    public static List<String> unity() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) out.add(item.msg);
        return out;
    }

    /**
     * Robolectric keeps one class loader for all tests, so the plugin's singletons outlive a test:
     * empties the collections of target (an object, or a class for its static fields) and clears its
     * other fields but its own handlers and tasks (instrumented classes lose their final modifiers).
     */
    public static void reset(Object target) throws IllegalAccessException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Field field : type.getDeclaredFields()) {
            // Static fields are handled only when target is a Class, instance fields only when it
            // is an object; names starting with "__" are skipped so Robolectric's added fields
            // keep their values.
            if (Modifier.isStatic(field.getModifiers()) != target instanceof Class || field.getName().startsWith("__")) continue;
            field.setAccessible(true);
            Object value = field.get(target);
            // Containers and references are emptied in place, final or not; other final fields,
            // handlers and runnables are kept; everything else is set to zero.
            if (value instanceof Collection) ((Collection<?>) value).clear();
            else if (value instanceof Map) ((Map<?, ?>) value).clear();
            else if (value instanceof Reference) ((Reference<?>) value).clear();
            else if (Modifier.isFinal(field.getModifiers()) || value instanceof Handler || value instanceof Runnable) continue;
            else field.set(target, zero(field.getType()));
        }
    }

    private static Object zero(Class<?> type) {
        // boolean, long, int and double get their defaults; every other type gets null.
        if (type == boolean.class) return false;
        if (type == long.class) return 0L;
        if (type == int.class) return 0;
        return type == double.class ? 0d : null;
    }
}
