/*
 * Returns a ColorStateList for a resource id. On API 23 and later it hands the work to the
 * framework. On older releases it first checks a per-Context cache keyed by resource id, then
 * inflates the list from the resource's XML, and caches the result together with the Configuration
 * in effect at that moment. A later lookup uses a cached entry only while the Context's current
 * Configuration still equals that snapshot, so a configuration change forces a fresh inflate.
 * Plain color values and failed inflations fall through to ContextCompat and are not cached.
 */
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

public final class b {
    /**
     * Weak keys let a Context be collected once nothing else holds it; every read and write of
     * this map happens under the lock sCacheLock.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> sCache = new WeakHashMap<>(0);
    /**
     * Lock shared by addToCache and getCachedColorStateList; holding it makes each
     * check-then-modify on a Context's SparseArray atomic.
     */
    private static final Object sCacheLock = new Object();
    /**
     * Each thread gets its own scratch TypedValue, so isColorInt can reuse one instance without
     * sharing it across threads.
     */
    private static final ThreadLocal<TypedValue> sTypedValue = new ThreadLocal<>();

    /**
     * Pairs an inflated list with the Configuration snapshot taken when it was stored.
     */
    private static class CacheEntry {
        final ColorStateList value;
        final Configuration configuration;

        CacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.value = colorStateList;
            this.configuration = configuration;
        }
    }

    /**
     * Lookup order on older releases: cache, then XML inflation, then ContextCompat as the last
     * resort.
     */
    public static ColorStateList a(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }
        ColorStateList cachedColorStateList = getCachedColorStateList(context, resId);
        if (cachedColorStateList == null) {
            cachedColorStateList = inflateColorStateList(context, resId);
            if (cachedColorStateList != null) {
                addToCache(context, resId, cachedColorStateList);
            } else {
                // A null from inflateColorStateList means a plain color value or a failed parse;
                // the ContextCompat result is returned but not cached.
                cachedColorStateList = ContextCompat.getColorStateList(context, resId);
            }
        }
        return cachedColorStateList;
    }

    /**
     * Creates the scratch TypedValue the first time a thread asks for it, then returns that same
     * instance on that thread from then on.
     */
    private static TypedValue getTypedValue() {
        TypedValue typedValue = sTypedValue.get();
        if (typedValue != null) {
            return typedValue;
        }
        typedValue = new TypedValue();
        sTypedValue.set(typedValue);
        return typedValue;
    }

    private static void addToCache(Context context, int resId, ColorStateList colorStateList) {
        synchronized (sCacheLock) {
            SparseArray<CacheEntry> sparseArray = sCache.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray<>();
                sCache.put(context, sparseArray);
            }
            // If an entry already exists for resId, append replaces it, so each id keeps at most
            // one entry per Context.
            sparseArray.append(resId, new CacheEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    /**
     * Returns null both for plain color values and when inflation throws, and the caller handles
     * both cases the same way. The parser is closed in finally on success and on failure alike.
     */
    private static ColorStateList inflateColorStateList(Context context, int resId) {
        if (isColorInt(context, resId)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(resId);
        try {
            return ColorStateListInflater.inflate(resources, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            xml.close();
        }
    }

    /**
     * A matching entry is returned only if its stored configuration equals the current one. A
     * stale entry is removed, so the caller re-inflates the list and caches it again.
     */
    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (sCacheLock) {
            SparseArray<CacheEntry> sparseArray = sCache.get(context);
            // A Context with no SparseArray, or an empty one, is a plain miss.
            if (sparseArray == null || sparseArray.size() <= 0) {
                return null;
            }
            CacheEntry cacheEntry = sparseArray.get(resId);
            if (cacheEntry != null) {
                if (cacheEntry.configuration.equals(context.getResources().getConfiguration())) {
                    return cacheEntry.value;
                }
                sparseArray.remove(resId);
            }
        }
        return null;
    }

    private static boolean isColorInt(Context context, int resId) {
        Resources resources = context.getResources();
        TypedValue typedValue = getTypedValue();
        // resolveRefs is true, so a reference to another resource is followed to its final value
        // before the type is checked.
        resources.getValue(resId, typedValue, true);
        return typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }
}
