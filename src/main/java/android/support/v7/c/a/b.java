package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/**
 * Caches ColorStateLists inflated by this class below API 23, keyed by Context and then by
 * resource id, with each entry tied to the Configuration it was built under.
 */
public final class b {
    /**
     * Weak keys let a Context be collected once nothing else holds it; every read and write of
     * this map happens under the lock c.
     */
    private static final WeakHashMap<Context, SparseArray<a>> b = new WeakHashMap<>(0);
    private static final Object c = new Object();
    /**
     * Each thread gets its own scratch TypedValue, so d can reuse one instance without sharing it
     * across threads.
     */
    private static final ThreadLocal<TypedValue> a_3 = new ThreadLocal<>();

    private static class a {
        final ColorStateList a;
        final Configuration b;

        a(ColorStateList colorStateList, Configuration configuration) {
            this.a = colorStateList;
            this.b = configuration;
        }
    }

    public static ColorStateList a(Context context, int i) {
        // From API 23 the Context method is used directly and the cache is never touched.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(i);
        }
        ColorStateList cachedColorStateList = c(context, i);
        if (cachedColorStateList == null) {
            cachedColorStateList = b(context, i);
            if (cachedColorStateList != null) {
                a(context, i, cachedColorStateList);
            } else {
                // A null from b means a plain color value or a failed parse; the ContextCompat
                // result is returned but not cached.
                cachedColorStateList = ContextCompat.getColorStateList(context, i);
            }
        }
        return cachedColorStateList;
    }

    private static TypedValue a() {
        TypedValue typedValue = a_3.get();
        if (typedValue != null) {
            return typedValue;
        }
        typedValue = new TypedValue();
        a_3.set(typedValue);
        return typedValue;
    }

    private static void a(Context context, int i, ColorStateList colorStateList) {
        synchronized (c) {
            SparseArray<a> sparseArray = b.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray<>();
                b.put(context, sparseArray);
            }
            sparseArray.append(i, new a(colorStateList, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList b(Context context, int i) {
        // Plain color values are not XML, so they are left to the framework.
        if (d(context, i)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(i);
        try {
            return android.support.v7.c.a.a.a(resources, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            xml.close();
        }
    }

    private static ColorStateList c(Context context, int i) {
        synchronized (c) {
            SparseArray<a> sparseArray = b.get(context);
            if (sparseArray == null || sparseArray.size() <= 0) {
                return null;
            }
            a cacheEntry = sparseArray.get(i);
            if (cacheEntry != null) {
                // An entry is only reused under an equal Configuration; otherwise it is dropped so
                // the caller inflates again.
                if (cacheEntry.b.equals(context.getResources().getConfiguration())) {
                    ColorStateList colorStateList = cacheEntry.a;
                    return colorStateList;
                }
                sparseArray.remove(i);
            }
        }
        return null;
    }

    private static boolean d(Context context, int i) {
        Resources resources = context.getResources();
        TypedValue typedValue = a();
        // Passing true resolves references, so the type checked is that of the final value.
        resources.getValue(i, typedValue, true);
        // types 28..31 are the color int types
        return typedValue.type >= 28 && typedValue.type <= 31;
    }
}
