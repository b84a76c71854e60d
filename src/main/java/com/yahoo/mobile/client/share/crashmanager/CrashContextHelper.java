/*
 * Gathers runtime context for crash reports and pushes each value into a ContextUpdateSink as it
 * changes. The constructor starts a HandlerThread whose looper registers the connectivity,
 * telephony (only when hasTelephony is set) and configuration listeners. It then registers
 * activity lifecycle callbacks on the calling thread and starts a single-thread scheduler that
 * polls memory, VM status and disk usage. Every sink call goes through a dispatch helper that logs
 * a RuntimeException instead of letting it escape into the platform callback or the scheduler. The
 * sink can therefore be called from the main thread, the looper thread and the scheduler thread.
 */
package com.yahoo.mobile.client.share.crashmanager;

import app.diagnostics.ProcFileCollector;
import app.diagnostics.ResourceCollector;
import app.util.Logger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Responsible for collecting context for crash reports. */
class CrashContextHelper {
// -----------------------------------------------------------------------------------------------
// Types
// -----------------------------------------------------------------------------------------------

    /** Interface implemented by the context updater to receive events. */
    public interface ContextUpdateSink {
        void onActivityState(ActivityState state);
        void onConfiguration(Configuration configuration);
        /**
         * The value comes straight from getActiveNetworkInfo, so it is null when there is no
         * active network.
         */
        void onConnectivity(NetworkInfo info);
        /**
         * Both values are byte counts from ResourceCollector: total PSS, and the maximum heap size
         * rather than the current heap size.
         */
        void onMemoryUsage(long pssUsed, long dalvikHeapSize);
        /**
         * Sent only on every third periodic tick, with available storage bytes first and total
         * storage bytes second.
         */
        void onDiskUsage(long diskAvailable, long diskCapacity);
        void onOperatorName(String operatorName);
        void onVmStatus(ProcFileCollector.VmStatus status);
    }

    /** Represents the lifecycle state of an Activity. */
    public enum ActivityState {
        /**
         * Only the started, resumed, paused and stopped callbacks produce a state; create, destroy
         * and save-instance-state send nothing.
         */
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED;
    }

    /**
     * Holder class, so the reflective table is built only when connectivityTypeName first touches
     * it, and Java class initialization builds it only once.
     */
    private static class ConnectivityTypeNames {
        // Connectivity manager type lookup table.
        private static final SparseArray<String> names = buildNames();

        /** Builds a lookup table of ConnectivityManager types. */
        private static SparseArray<String> buildNames() {
            SparseArray<String> names = new SparseArray<>();

            // Use reflection to find and cache ConnectivityManager types.
            for (Field field : ConnectivityManager.class.getFields()) {
                int fieldMod = field.getModifiers();
                // Only static final fields can be read with getInt(null) and stand for type
                // constants.
                if (!Modifier.isStatic(fieldMod) || !Modifier.isFinal(fieldMod)) {
                    continue;  // Not a constant.
                }

                String fieldName = field.getName();

                try {
                    // Add value and name to the lookup table.
                    if (fieldName.startsWith("TYPE_")) {
                        // A TYPE_ field that is not an int makes getInt throw
                        // IllegalArgumentException, which the catch below skips.
                        int value = field.getInt(null);
                        // The 5 strips the "TYPE_" prefix, so a field named TYPE_WIFI is stored as
                        // "WIFI". If two constants share a value, whichever getFields returns
                        // later replaces the earlier name.
                        String name = fieldName.substring(5);
                        names.put(value, name);
                    }
                } catch (IllegalArgumentException | IllegalAccessException reflectionError) {
                    continue;  // Skip invalid connectivity type fields.
                }
            }

            return names;
        }
    }

// -----------------------------------------------------------------------------------------------
// Fields
// -----------------------------------------------------------------------------------------------

    private final ScheduledExecutorService updateExecutor = Executors.newSingleThreadScheduledExecutor();

    /** The application receiving context. */
    private final Application application;

    /** The sink that will process context updates. */
    private final ContextUpdateSink sink;

    /** The background thread running the looper. */
    private final HandlerThread looperThread;

    /** Incremented on each update. */
    private int updateCount = 0;

// -----------------------------------------------------------------------------------------------
// CrashContextHelper API
// -----------------------------------------------------------------------------------------------

    /** Returns the textual name of the specified connectivity type. */
    public static String connectivityTypeName(int type) {
        // SparseArray.get returns null for a type value that has no TYPE_ constant.
        return ConnectivityTypeNames.names.get(type);
    }

// -----------------------------------------------------------------------------------------------
// CrashContextHelper Implementation
// -----------------------------------------------------------------------------------------------

    /** Constructor. */
    CrashContextHelper(Application application, ContextUpdateSink sink, boolean hasTelephony) {
        this.application = application;
        this.sink = sink;

        // Connectivity, telephony and configuration updates are registered on a looper thread.
        looperThread = new HandlerThread("YCrashContextHelperThread") {
            @Override
            protected void onLooperPrepared() {
                // Each registration has its own try, so one failure does not skip the others.
                // NoSuchMethodError covers a platform method that is absent at runtime.
                try {
                    startConnectivityUpdates();
                } catch (RuntimeException | NoSuchMethodError ex) {
                    Logger.error(ex, "in YCrashContextHelper.startConnectivityUpdates");
                }

                if (hasTelephony) {
                    try {
                        startTelephonyUpdates();
                    } catch (RuntimeException | NoSuchMethodError ex) {
                        Logger.error(ex, "in YCrashContextHelper.startTelephonyUpdates");
                    }
                }

                try {
                    startConfigurationUpdates();
                } catch (RuntimeException | NoSuchMethodError ex) {
                    Logger.error(ex, "in YCrashContextHelper.startConfigurationUpdates");
                }
            }
        };

        // The thread is started here and the constructor does not wait for it. The looper-based
        // registrations therefore happen asynchronously, alongside the steps below.
        looperThread.start();

        try {
            // Lifecycle callbacks are registered directly on the constructing thread; they need no
            // looper of their own.
            startActivityLifecycleUpdates();
        } catch (RuntimeException ex) {
            Logger.error(ex, "in YCrashContextHelper.startActivityLifecycleUpdates");
        }

        try {
            startPeriodicUpdates();
        } catch (RuntimeException ex) {
            Logger.error(ex, "in YCrashContextHelper.startPeriodicUpdates");
        }
    }

    /**
     * Each dispatch helper wraps one sink call, or a collector read plus a sink call, and logs
     * instead of throwing. A sink failure therefore never propagates into platform callbacks or
     * the periodic task.
     */
    private void dispatchActivityState(ActivityState state) {
        try {
            sink.onActivityState(state);
        } catch (RuntimeException ex) {
            Logger.error(ex, "in YCrashContextHelper.sendActivityLifecycleUpdate");
        }
    }

    private void dispatchConfiguration(Configuration configuration) {
        try {
            sink.onConfiguration(configuration);
        } catch (RuntimeException ex) {
            Logger.error(ex, "in YCrashContextHelper.sendConfigurationUpdate");
        }
    }

    private void dispatchConnectivity(NetworkInfo networkInfo) {
        try {
            sink.onConnectivity(networkInfo);
        } catch (RuntimeException ex) {
            Logger.error(ex, "in YCrashContextHelper.sendConnectivityUpdate");
        }
    }

    /**
     * Disk figures are read at dispatch time rather than passed in, so each tick that sends them
     * reports fresh values.
     */
    private void dispatchDiskUsage() {
        try {
            long available = ResourceCollector.getAvailableStorageBytes();
            long capacity = ResourceCollector.getTotalStorageBytes();
            sink.onDiskUsage(available, capacity);
        } catch (RuntimeException ex) {
            Logger.error(ex, "in YCrashContextHelper.sendDiskUsageUpdate");
        }
    }

    private void dispatchMemoryUsage() {
        try {
            long pss = ResourceCollector.getTotalPssBytes();
            long maxHeap = ResourceCollector.getMaxHeapBytes();
            sink.onMemoryUsage(pss, maxHeap);
        } catch (RuntimeException ex) {
            Logger.error(ex, "in YCrashContextHelper.sendMemoryUsageUpdate");
        }
    }

    private void dispatchOperatorName(String operatorName) {
        try {
            sink.onOperatorName(operatorName);
        } catch (RuntimeException ex) {
            Logger.error(ex, "in YCrashContextHelper.sendOperatorNameUpdate");
        }
    }

    private void dispatchVmStatus() {
        try {
            ProcFileCollector.VmStatus vmStatus = ProcFileCollector.collectProcessStatus();
            sink.onVmStatus(vmStatus);
        } catch (RuntimeException ex) {
            Logger.error(ex, "in YCrashContextHelper.sendVmStatusUpdate");
        }
    }

    /** Starts collection of activity lifecycle events. */
    private void startActivityLifecycleUpdates() {
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityDestroyed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {
                dispatchActivityState(ActivityState.PAUSED);
            }
            @Override public void onActivityResumed(Activity activity) {
                dispatchActivityState(ActivityState.RESUMED);
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            @Override public void onActivityStarted(Activity activity) {
                dispatchActivityState(ActivityState.STARTED);
            }
            @Override public void onActivityStopped(Activity activity) {
                dispatchActivityState(ActivityState.STOPPED);
            }
        };

        application.registerActivityLifecycleCallbacks(callbacks);
    }

    /** Starts collection of configuration change notifications. */
    private void startConfigurationUpdates() {
        ComponentCallbacks callbacks = new ComponentCallbacks() {
            @Override public void onLowMemory() {}
            @Override
            public void onConfigurationChanged(Configuration configuration) {
                dispatchConfiguration(configuration);
            }
        };

        // Registration reports only later changes, so the current configuration is pushed once
        // below to give the sink a starting value.
        application.registerComponentCallbacks(callbacks);

        // Send the current configuration right away.
        dispatchConfiguration(application.getResources().getConfiguration());
    }

    /** Starts collection of network connectivity state changes. */
    @SuppressLint("MissingPermission")
    private void startConnectivityUpdates() {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            // Read once before registering the receiver, so the sink gets a value even if the
            // connectivity state never changes.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            dispatchConnectivity(networkInfo);  // Feed initial event.
        } catch (SecurityException ex) {
            // Note: Requires `android.permission.ACCESS_NETWORK_STATE` privilege.
            Logger.warn("Missing permission (getActiveNetworkInfo): %s", ex);
            // Returning here means no receiver is registered, so the sink receives no connectivity
            // events at all without the permission.
            return;
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter adds only this action, but the check keeps other intents from
                // triggering a dispatch.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    try {
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        dispatchConnectivity(networkInfo);
                    } catch (RuntimeException ex) {
                        Logger.error(ex, "in YCrashContextHelper.onReceive");
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // A no-argument Handler binds to the current thread's Looper. Because this runs in
        // onLooperPrepared, onReceive executes on the looper thread rather than the main thread.
        Handler handler = new Handler();

        application.registerReceiver(receiver, filter, null, handler);
    }

    /** Collects context information on a regular interval. */
    private void startPeriodicUpdates() {
        Runnable update = new Runnable() {
            @Override public void run() {
                dispatchMemoryUsage();
                dispatchVmStatus();

                // Disk usage is sent when the counter is 0, 3, 6 and so on. With a 10-second
                // period, that is once every 30 seconds, starting with the first run.
                if (updateCount % 3 == 0) {
                    dispatchDiskUsage();
                }

                // Increment update counter and check for overflow.
                updateCount++;
                // After Integer.MAX_VALUE the increment wraps to a negative value, so the counter
                // resets to 0. It is only touched by the single scheduler thread, so no
                // synchronization is needed.
                if (updateCount < 0) {
                    updateCount = 0;
                }
            }
        };

        // Runs immediately and then every 10 seconds. scheduleAtFixedRate cancels later runs if
        // one throws, which is why the dispatch helpers catch RuntimeException.
        updateExecutor.scheduleAtFixedRate(update, 0, 10, TimeUnit.SECONDS);
    }

    /** Starts collection of operator (carrier) name changes. */
    private void startTelephonyUpdates() {
        TelephonyManager telephonyManager =
                (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Feed initial event.
            dispatchOperatorName(telephonyManager.getNetworkOperatorName());
        } catch (SecurityException ex) {
            // Note: Requires `android.permission.READ_PHONE_STATE` privilege.
            Logger.warn("Missing permission (getNetworkOperatorName): %s", ex);
            // Without the permission, the service-state listener is never registered, so no later
            // operator changes are reported.
            return;
        }

        // The listener is created on the looper thread, so onServiceStateChanged is delivered
        // there. Only service-state changes are subscribed.
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                try {
                    // The name is read again from TelephonyManager rather than taken from the
                    // ServiceState argument, so both the initial and the later events come from
                    // the same source.
                    String operatorName = telephonyManager.getNetworkOperatorName();
                    dispatchOperatorName(operatorName);
                } catch (RuntimeException ex) {
                    Logger.error(ex, "in YCrashContextHelper.onServiceStateChanged");
                }
            }
        }, PhoneStateListener.LISTEN_SERVICE_STATE);
    }
}
