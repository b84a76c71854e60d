/*
 * Reports Google Play Services availability as a message string and the instant app state as an
 * int, reaching the Google classes only through reflection so the app runs without them.
 * Availability first tries the GoogleApiAvailability singleton, then the static
 * GooglePlayServicesUtil methods, and finally falls back to an empty string. Each helper turns a
 * missing class or method into null and logs only unexpected runtime or linkage errors.
 */
package app.diagnostics;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.util.Logger;

/**
 * Reads Google Play Services availability and the instant app state without requiring the
 * {@code GoogleApiAvailability} class to exist on the class path. Everything is reflection.
 */
public final class PlayServicesCollector {

    /**
     * A null from both lookups becomes "", so callers never receive null.
     */
    public static String getPlayServicesStatus(Context context) {
        String playServicesStatus = PlayServicesCollector.queryGoogleApiAvailability(context);
        if (playServicesStatus == null) {
            playServicesStatus = PlayServicesCollector.queryPlayServicesUtil(context);
        }
        if (playServicesStatus == null) {
            playServicesStatus = "";
        }
        return playServicesStatus;
    }

    /**
     * Returns 1 for an instant app, 0 for an installed one, and -1 when the class is absent or any
     * reflective step fails.
     */
    public static int getInstantAppState(Context context) {
        Class<?> InstantApps_class = loadClassOrNull(
                "com.google.android.gms.instantapps.InstantApps");
        if (InstantApps_class == null) {
            return -1;
        }

        try {
            // InstantApps.getPackageManagerCompat(context)
            Method getPackageManagerCompat = InstantApps_class.getMethod(
                    "getPackageManagerCompat", Context.class);
            // Static method, hence the null receiver; a null result makes the next getClass call
            // throw, which lands in the RuntimeException branch.
            Object packageManagerCompat = getPackageManagerCompat.invoke(null, context);

            Method getInstantAppState = packageManagerCompat.getClass().getMethod("isInstantApp");
            boolean isInstantAppState =
                    (boolean) getInstantAppState.invoke(packageManagerCompat);
            return isInstantAppState ? 1 : 0;
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignore) {
        } catch (RuntimeException e) {
            Logger.error(e, "while collecting isInstantApp");
        }
        return -1;
    }

    // convert "statusCode" to message string
    private static String queryAvailabilityMessage(Class<?> class_, Object self, Context context) {
        String str = null;
        try {
            Method isGooglePlayServicesAvailable =
                    class_.getMethod("isGooglePlayServicesAvailable", Context.class);
            Method getErrorString = class_.getMethod("getErrorString", int.class);
            // The status code comes back boxed and is unboxed again to match getErrorString's int
            // parameter; self is null when the methods are static, as in queryPlayServicesUtil.
            Integer statusCode = (Integer) isGooglePlayServicesAvailable.invoke(self, context);
            str = (String) getErrorString.invoke(self, statusCode);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignore) {
        } catch (RuntimeException e) {
            Logger.error(e, "while collecting google play services availability");
        }
        return str;
    }

    /**
     * Returns null for a null class, a missing getInstance or a failing call, which lets
     * queryGoogleApiAvailability fall through to the next lookup.
     */
    private static Object getApiInstance(Class<?> class_) {
        Object object = null;
        if (class_ != null) {
            try {
                Method getInstance = class_.getMethod("getInstance");
                object = getInstance.invoke(null);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignore) {
            } catch (RuntimeException e) {
                Logger.error(e, "while collecting google play services availability");
            }
        }
        return object;
    }

    private static String queryGoogleApiAvailability(Context context) {
        String str = null;
        Class<?> class_ = loadClassOrNull("com.google.android.gms.common.GoogleApiAvailability");
        Object object = getApiInstance(class_);
        if (object != null) {
            // Methods are looked up on the runtime class of the instance and called on that
            // instance.
            str = queryAvailabilityMessage(object.getClass(), object, context);
        }
        return str;
    }

    private static String queryPlayServicesUtil(Context context) {
        String str = null;
        Class<?> class_ = loadClassOrNull("com.google.android.gms.common.GooglePlayServicesUtil");
        if (class_ != null) {
            str = queryAvailabilityMessage(class_, null, context);
        }
        return str;

    }

    /**
     * Class.forName also initializes the class; an absent class is expected and silent, while a
     * LinkageError such as a failed initializer is logged, and both give null.
     */
    private static Class<?> loadClassOrNull(String className) {
        Class<?> class_ = null;
        try {
            class_ = Class.forName(className);
        } catch (ClassNotFoundException ignore) {
        } catch (LinkageError e) {
            Logger.error(e, "while collecting google play services availability");
        }
        return class_;
    }
}
