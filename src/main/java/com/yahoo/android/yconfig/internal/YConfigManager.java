/*
 * Loads and refreshes experiment configuration through one shared YConfigManager that getInstance
 * creates on first use. The constructor wires settings, a cookie helper, an id provider,
 * experiment state and a cache writer into a state machine. It then starts a thread that merges
 * code defaults and overrides with cached values and marks the instance ready. Fetches come from
 * setup(), fetchConfig(), push actions, cookie changes and queued anonymous cookie stores, and run
 * on one single-thread executor through performFetch, which hands a FetchTask to the state
 * machine. The task's callback records fetch time, posts listener and callback notifications to
 * the main thread, clears fetchInProgress, wakes refreshLock waiters and starts the next
 * cookie-store fetch. getConfig blocks on initLock until the init thread has finished.
 */
package com.yahoo.android.yconfig.internal;

import analytics.AnalyticsHelper;

import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import api.ConfigAccessor;
import api.ConfigError;
import api.ConfigListener;
import api.Environment2;
import api.R;
import api.UpdateCallback;
import api.YConfig;

import auth.AuthConfig;

import cache.CacheUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.quatador.mobile.shadowfax.adm.ShadowfaxADMNotificationFilter;
import com.quatador.mobile.shadowfax.fcm.ShadowfaxFCMNotificationFilter;
import com.yahoo.android.yconfig.internal.state.Starting;
import com.yahoo.mobile.client.share.logging.Log;

import cookies.CookieData;
import cookies.CookieJar;
import cookies.CookieJarFactory;

import helper.CookieHelper;

import json.JsonParser;

import network.ConfigRequest;
import network.ConfigStore;

import app.perf.PerformanceUtil;

import statemachine.SessionStore;
import statemachine.StateMachineBuilder;

import storage.ConfigStorage;
import storage.ConfigStorageImpl;

import strings.StringUtils;

import util.NetworkUtils;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Provides a singleton instance of {@link YConfig} and related
 * methods required to use experimentation.
 *
 */
public class YConfigManager extends YConfig {
    /*
     * Keys used to store values specific to this class
     */
    private static final String TIME = "_t";

    /**
     * Every listener and UpdateCallback notification is posted through this handler, so it runs on
     * the main thread whichever worker thread finished the fetch.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by synchronizing on the list itself; addListener rejects a listener that is already
     * present by identity (==), not by equals.
     */
    private List<ConfigListener> listeners = new ArrayList<>();
    /**
     * Set by setup() and cleared by notifySetupComplete, or by performFetch when the network is
     * unreachable; while it is true, setup() returns without queuing another fetch.
     */
    private volatile boolean fetchInProgress = false;
    /**
     * Set to true only under initLock by markReady, after the init thread has applied cached data;
     * createConfigAccessor waits on it.
     */
    private volatile boolean ready = false;
    private volatile boolean fetchFinished = false;

    /**
     * Holds UpdateCallbacks queued by fetchConfig while no cached bucket exists; clearCallbacks
     * completes them and empties the list on the main thread. Guarded by synchronizing on the
     * list.
     */
    private ArrayList<UpdateCallback> callbacks = new ArrayList<>();
    /**
     * A single worker means that fetchConfig, setup, reset2 and the cookie-store tasks run one at
     * a time in submission order, so the back-off sleep in performFetch holds up every later task.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private Context context;
    private Settings2 settings;
    private SessionStore identity;
    private AuthConfig authConfig;
    private SdkRegistry deviceInfo;
    private LocalStore localStore;
    private ConfigStore configStore;
    private CookieHelper cookieHelper;
    private IdProvider idProvider;
    private CookieJar cookieJar;
    private ExperimentState experimentState;
    private Environment2 environment;

    private CacheWriter cacheWriter;

    private FetchTask fetchTask;

    private volatile boolean loadedFromCache = false;

    /**
     * initLock guards the ready flag; refreshLock is handed to each ConfigAccessor and notified
     * after every fetch finishes.
     */
    private static final Object initLock = new Object();
    private static final Object refreshLock = new Object();

    private static final Object countLock = new Object();

    private ConfigData config;

    /**
     * These counters are static and so shared by every instance; each is incremented under its own
     * lock (countLock, errorLock), while the getters read them without a lock.
     */
    private static int successCount;
    private static int errorCount;
    private static final Object errorLock = new Object();

    private String sharedPrefsName;

    /**
     * Static, and replaced by each constructor call, so getCache() returns the store of the most
     * recently constructed manager.
     */
    private static ConfigStorage cache;

    /**
     * Set by the init thread when CacheUtils reports bypass; once it is true, performFetch does
     * nothing and fetchConfig completes callbacks at once.
     */
    private static boolean bypassed;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * manager to other threads.
     */
    private static volatile YConfig instance;

    private static CookieStore cookieStore = new CookieManager().getCookieStore();
    /**
     * Pending anonymous cookie stores, keyed by anon key; fetchNextCookieStore reads an entry
     * without removing it, and refreshListener removes that key once its refresh completes. A
     * ConcurrentHashMap because the executor and the static clear both touch it.
     */
    private static Map<String, CookieStore> cookieStores = new ConcurrentHashMap<>();

    private RefreshListener refreshListener;

    // Back-off state for the network request
    final ConditionVariable readyCondition = new ConditionVariable();
    /**
     * When above zero, the first eligible performFetch sleeps a random 1 to backoffLevel seconds
     * and then sets delayed, so later fetches skip the sleep.
     */
    private volatile int backoffLevel = 0;
    private volatile boolean delayed = false;
    private int retryCount = 0;

    /**
     * Captured during field initialization, before the constructor body runs, so the duration
     * logged at the end of initialize covers all of its synchronous work.
     */
    private long initStartTime = SystemClock.elapsedRealtime();

    /**
     * Replaces the static cache before initializing, so the init thread and later fetches use this
     * new store.
     */
    public YConfigManager(final Context context) {
        cache = new ConfigStorageImpl();
        initialize(context);
    }

    /**
     * Throws IllegalArgumentException on a null context and keeps only the application context.
     * Settings is registered before builder.build(); the cookie helper, id provider, experiment
     * state and cache writer are registered after it.
     */
    private void initialize(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Null context");
        }
        this.context = context.getApplicationContext();
        StateMachineBuilder builder = StateMachineBuilder.create(this.context, false);
        authConfig = builder.getAuthConfig();
        CacheUtils.init(this.context);
        // For a package "com.example.app" this gives "com.example.app.experiments".
        sharedPrefsName = this.context.getPackageName() + ".experiments";
        settings = new Settings2(this.context);
        builder.register(settings);
        identity = builder.build();
        configStore = new ConfigStore(this.context);
        deviceInfo = new SdkRegistry(this.context);
        // Must run before the CookieHelper is created, because the helper receives the environment
        // it sets.
        readEnvironment();
        cookieHelper = new CookieHelper(this.context, deviceInfo, environment);
        builder.register(cookieHelper);
        idProvider = new IdProvider();
        builder.register(idProvider);
        experimentState = new ExperimentState();
        builder.register(experimentState);
        cacheWriter = new CacheWriter(experimentState);
        builder.register(cacheWriter);
        localStore = new LocalStore(this.context);

        // Runs off the calling thread. It reads the mapping's "latest" key, loads stored data for
        // it, builds ConfigData and applies cached data. markReady sits in a finally block around
        // applyCachedData, so a failure there still releases threads waiting in
        // createConfigAccessor.
        Runnable initTask = new Runnable() {
            @Override
            public void run() {
                String data = "";
                SystemClock.elapsedRealtime();
                try {
                    // Priority 10 is Android's background thread priority, which keeps the disk
                    // work below the UI thread.
                    android.os.Process.setThreadPriority(10);
                } catch (Exception ex) {
                    Log.error("YCONFIG", "Exception while setting Thread priority!", ex);
                }
                String latest = "";
                try {
                    JSONObject mapping = CacheUtils.readMapping();
                    // A missing mapping is treated as an empty object, so optString yields "" and
                    // no MappingReader read happens.
                    latest = (mapping == null ? new JSONObject() : mapping).optString("latest");
                    if (!StringUtils.isEmpty(latest)) {
                        data = new MappingReader().read(latest, cookieHelper);
                    }
                } catch (Exception ex) {
                    recordError();
                    Log.error("YCONFIG", "Exception while reading YUIDMapping!", ex);
                    data = null;
                }
                config = new ConfigData(context, settings, environment, deviceInfo.getParameters(), idProvider,
                        cookieHelper);
                // In bypass mode the data is loaded straight into ConfigData, published and
                // flushed. data is then replaced by a serialized snapshot when one can be built;
                // otherwise it keeps what was read.
                if (CacheUtils.isBypassEnabled()) {
                    config.load(data);
                    YConfigManager.this.publishAndFlush();
                    try {
                        Snapshot snapshot = new ConfigParser().createSnapshot(cookieHelper,
                                idProvider.getIdentifiers().toString(), null);
                        data = new JsonParser().serialize(snapshot);
                    } catch (Exception ex) {
                        // The snapshot is optional; keep the data read so far
                    }
                    bypassed = true;
                }
                try {
                    // The default config id is passed as the bucket to parse defaults from, and
                    // latest is passed as the key whose cache file is reset if data fails to
                    // parse.
                    applyCachedData(readDefaultConfigId(), data, latest);
                } catch (Exception ex) {
                    recordError();
                    Log.error("YCONFIG", "Exception in preparing for original snapShot", ex);
                } finally {
                    markReady();
                }
            }
        };
        // The thread starts before the rest of initialize, so the constructor returns without
        // waiting on disk reads; callers of getConfig block instead.
        new Thread(initTask, "YInitYConfigSDK").start();
        // Records the wall-clock init time in milliseconds under the "_ycinit" parameter.
        cache.setParameter("_ycinit", String.valueOf(System.currentTimeMillis()));
        cookieJar = CookieJarFactory.getInstance(context);
        // The completion listener is empty; cookie changes are handled by the change listener
        // below, which calls setup() and so starts a fetch unless one is running or
        // experimentation is disabled.
        cookieJar.requestCookies(new CookieJar.OnCompletedListener() {
            @Override
            public void onCompleted(int status, CookieJar jar) {}
        });
        cookieJar.addCookieChangeListener(new CookieJar.OnCookieChangeListener() {
            @Override
            public void onCookieChanged(CookieJar jar, CookieData data) {
                YConfigManager.this.setup();
            }
        });
        long elapsedRealtime = SystemClock.elapsedRealtime();
        PerformanceUtil.logDuration("YConfigSDKinit", elapsedRealtime - initStartTime);
        Log.debug("YCONFIG", "performanceTime: " + (elapsedRealtime - initStartTime));
        // Given to cookie-store fetches: on refresh it drops the finished key on the executor,
        // then starts the next pending store.
        refreshListener = new RefreshListener() {
            @Override
            public void onRefreshed(final String key) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (key != null) {
                            cookieStores.remove(key);
                        }
                        fetchNextCookieStore();
                    }
                });
            }
        };
        // FCM messages supply their "action" data entry and ADM intents supply their intent
        // action; both go through handleAction.
        ShadowfaxFCMNotificationFilter.INotificationListener fcmListener = message -> onFcmMessage(message);
        ShadowfaxADMNotificationFilter.INotificationListener admListener = intent -> onAdmIntent(intent);
        new PushNotificationRegistrar(this.context, fcmListener, admListener);
    }

    /**
     * Case-insensitive, and it falls back to PRODUCTION for null or unknown values: "staging"
     * becomes STAGING, while "qa" stays PRODUCTION.
     */
    private void readEnvironment() {
        String value = context.getString(R.string.config_environment);
        environment = Environment2.PRODUCTION;
        if (value == null) {
            environment = Environment2.PRODUCTION;
        } else if (value.equalsIgnoreCase("PRODUCTION")) {
            environment = Environment2.PRODUCTION;
        } else if (value.equalsIgnoreCase("STAGING")) {
            environment = Environment2.STAGING;
        } else if (value.equalsIgnoreCase("DEV")) {
            environment = Environment2.DEV;
        }
    }

    /**
     * Returns "" and counts an error when DefaultConfigManager cannot be constructed.
     */
    private String readDefaultConfigId() {
        DefaultConfigManager manager;
        try {
            manager = new DefaultConfigManager(context);
        } catch (Exception ex) {
            recordError();
            Log.error("YCONFIG", "Exception while accessing default config manager!", ex);
            manager = null;
        }
        return manager != null ? manager.getDefaultConfig() : "";
    }

    /**
     * Returns "0" when no id provider exists.
     */
    private String getIdentifier() {
        IdProvider provider = idProvider;
        if (provider == null) {
            return "0";
        }
        return provider.getId();
    }

    /**
     * Zeroes both index parameters, resets the cache file for the given key and flushes it; any
     * exception is counted and logged, not rethrown.
     */
    private void resetCacheState(final String expectedBucket) {
        try {
            if(getCache() != null) {
                getCache().setParameter("_ycupdidx", "0");
                getCache().setParameter("_ycidx", "0");
            }
            CacheUtils.resetFile(expectedBucket);
            CacheUtils.flush();
        } catch (Exception ex) {
            recordError();
            Log.warn("YCONFIG", "Exception ", ex);
        }
    }

    // Removes the cached experiment keys
    private void clearCacheKeys() {
        ConfigStorage cache = getCache();
        if(cache != null) {
            cache.removeParameter("_ycupd");
            cache.removeParameter("_ycupdidx");
            cache.removeParameter("_ycidx");
            // TIME holds the comma-joined timestamps written by applyCachedData, so it is removed
            // together with the stored config.
            cache.removeParameter(TIME);
            cache.removeParameter(ConfigStorage.KEY_STORED_CONFIG);
        }
    }

    public static boolean isBypassed() {
        return bypassed;
    }

    //Static function to clear cookie stores
    public static void clearCookieStores(){
        // Once the map is empty, fetchNextCookieStore returns immediately and no further anonymous
        // fetches run.
        cookieStores.clear();
    }

    public static ConfigStorage getCache() {
        return cache;
    }

    public static int getErrorCount() {
        return errorCount;
    }

    public static int getSuccessCount() {
        return successCount;
    }

    /**
     * Called from the catch blocks throughout this class, so the count reflects handled failures,
     * not thrown ones.
     */
    public static void recordError() {
        synchronized (errorLock) {
            errorCount++;
        }
    }

    public static void recordSuccess() {
        synchronized (countLock) {
            successCount++;
        }
    }

    /**
     * Double-checked locking on YConfig.class; once an instance exists, the context passed by
     * later calls is ignored.
     */
    public static YConfig getInstance(final Context context) {
        if (instance == null) {
            synchronized (YConfig.class) {
                if (instance == null) {
                    instance = new YConfigManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until getInstance has run; the cast holds because only a YConfigManager is
     * assigned to instance here.
     */
    protected static YConfigManager getInternalInstance() {
        if (instance == null) {
            return null;
        }
        return (YConfigManager) instance;
    }

    /**
     * A plain fetch with no anon key, no cookie store and no refresh listener, against the
     * configured environment.
     */
    private void requestFetch(final FetchType fetchType) {
        performFetch(fetchType, "", null, null, environment);
    }

    /**
     * level must be positive, because Random.nextInt throws for 0; with level 3, nextInt gives 0
     * to 2, so the delay is 1000, 2000 or 3000 ms.
     */
    private long randomDelayMillis(final int level) {
        return (new Random().nextInt(level) + 1) * 1000L;
    }

    /**
     * Invoke the SDK if this is the first initialization or the
     * refresh network fetch if it has come from time based trigger or an app foreground trigger.
     */
    private void performFetch(final FetchType fetchType, final String yAnonKey,
                              final CookieStore anonCookieStore,
                              final RefreshListener refreshListener,
                              final Environment2 env) {

        if(isBypassed()) {
            return;
        }

        // The sleep happens at most once per instance, because delayed is set afterwards; it is
        // skipped if CacheUtils disables delays or reports a fast connection. An interrupt leaves
        // delayed false, so a later fetch may sleep again.
        if(backoffLevel > 0 && !delayed && !CacheUtils.isDelayDisabled()
                && !CacheUtils.isFastConnection(context)) {
            try {
                Thread.sleep(randomDelayMillis(backoffLevel));
                delayed = true;
            } catch (InterruptedException ex) {
                Log.debug("YCONFIG", "Exception while delaying the network request");
            }
        }

        // Without a network, no request is built and no error is reported; fetchInProgress is
        // cleared so setup() can retry, and queued callbacks are completed.
        if(!NetworkUtils.isNetworkReachable(context)) {
            Log.debug("YCONFIG", "Network is not reachable");
            fetchInProgress = false;
            clearCallbacks();
            return;
        }

        // Only these three force types also report success and errors to the queued
        // UpdateCallbacks.
        final boolean isForce = FetchType.FORCE_REFRESH.equals(fetchType)
                    || FetchType.CAUTIOUSLY_FORCE_REFRESH.equals(fetchType)
                    || FetchType.MAIL_FORCE_REFRESH.equals(fetchType);
        String fetchTypeName = fetchType.toString();

        // Replaced on every call, so the field refers to the most recent fetch only.
        fetchTask = new FetchTask();
        // The base URL depends on debug mode; the request carries device, tracking, local,
        // attribute and extra parameters, the identifier, the optional anon cookie store and key,
        // and the fetch type with its name.
        fetchTask.request = configStore.buildRequest(
                    env.getBaseUrl(settings.isDebugMode(), context),
                    new ConfigRequest(context,
                            deviceInfo.getParameters(),
                            cache.getTrackingParameters(),
                            getIdentifier(),
                            localStore.getParameters(),
                            cache.getAttributes(),
                            cache.getExtras(),
                            anonCookieStore,
                            yAnonKey,
                            fetchType,
                            fetchTypeName
                            ));

        fetchTask.fetchType = fetchType;
        fetchTask.refreshListener = refreshListener;
        fetchTask.context = context;
        fetchTask.callback = new FetchCallback() {
            @Override
            public void onSuccess() {
                if(settings.isDebugMode()) {
                    Log.debug("YCONFIG", "Fetch succeeded");
                }
                // Both branches record the fetch time; forced fetches also call onFetchSucceeded,
                // which sets the time again and posts onSuccess to the callbacks.
                if (!isForce) {
                    recordFetchTime();
                } else {
                    recordFetchTime();
                    onFetchSucceeded();
                }
            }
            @Override
            public void onError(final ConfigError error) {
                if(settings.isDebugMode()) {
                    Log.debug("YCONFIG", "Error occured while fetching:" + error);
                }

                // ConfigListeners always hear of errors; UpdateCallbacks hear of them only for
                // forced fetches.
                if (!isForce) {
                    notifyErrorListeners(error);
                } else {
                    notifyErrorListeners(error);
                    notifyUpdateErrors(error);
                }
            }
            @Override
            public void onFinished() {
                if(settings.isDebugMode()) {
                    Log.debug("YCONFIG", "Fetch finished");
                }

                // notifySetupComplete clears fetchInProgress, so setup() can start another fetch.
                // Every fetch also completes and drops the queued update callbacks. After that,
                // accessor threads waiting on refreshLock are woken, and the next pending cookie
                // store is fetched.
                if (!isForce) {
                    notifySetupComplete();
                    clearCallbacks();
                } else {
                    notifySetupComplete();
                    clearCallbacks();
                }
                // Runs for forced and unforced fetches alike, so accessors waiting on refreshLock
                // wake after every fetch.
                notifyRefreshWaiters();
                fetchNextCookieStore();
            }

        };
        // Moves the session state machine to Starting with the prepared FetchTask as its argument.
        identity.moveTo(Starting.class, fetchTask, null);
    }

    /**
     * Overrides replace defaults on equal keys through putAll. A cached entry keeps a non-null
     * value; a null one is filled from the defaults; a missing key is added. For example, defaults
     * {A:1, B:2}, overrides {B:3} and cache {A:null, C:5} give A=1, B=3, C=5. The merged map is
     * then set as defaults and applied to the cache writer.
     */
    private void applyCachedData(final String expectedBucket, final String data, final String expectedBucketIdx) {

        SystemClock.elapsedRealtime();
        ConfigParser parser = new ConfigParser();

        StringBuilder parsedExpectedBucketIdx = new StringBuilder();

        Map<CacheKey, Object> codeDeployedAbConfiguredMap = null;
        try {
            // If either parse throws, the map may be null (nothing merged) or hold defaults
            // without overrides; the error is counted.
            codeDeployedAbConfiguredMap = parser.parseDefaults(cookieHelper, expectedBucket, null);

            Map<CacheKey, Object> conditionalOperatorConfiguredMap = parser.parseOverrides(cookieHelper, expectedBucket, null);

            codeDeployedAbConfiguredMap.putAll(conditionalOperatorConfiguredMap);
        } catch (Exception ex) {
            recordError();
        }


        // Populate the cache data
        HashMap<CacheKey, CacheValue> valueMap = new HashMap<>();
        HashMap<String, String> additionalData = new HashMap<>();
        List<Long> timeStamps = new ArrayList<>();
        String cacheKey = "";

        try {
            // On a parse failure, the cache file for expectedBucketIdx is reset and a
            // NOT_VALID_JSON error logged; valueMap stays empty, so only the parsed defaults are
            // applied.
            CacheJson cacheJson = new JsonParser().parse(data, CacheJson.class);

            if(cacheJson != null) {
                valueMap = parser.toCacheValues(cacheJson.getValues());
                additionalData = cacheJson.getProperties();
                timeStamps = cacheJson.getTimestamps();
                cacheKey = cacheJson.getKey();
                // Set only when the cache parses to a non-null object; reset2 clears it again.
                loadedFromCache = true;
            }
        } catch (Exception ex) {

            recordError();

            //Reset the cache state
            resetCacheState(expectedBucketIdx);
            if(getCache() != null) {
                ConfigError error = new ConfigError(ConfigError.ErrorType.NOT_VALID_JSON, ex.toString());
                HashMap<String, Object> userInfo = new HashMap<>();
                userInfo.put(ConfigStorage.KEY_MESSAGE, "Cache file will be replaced with empty file");
                getCache().logError(error.getName(), userInfo);
            }
        }

        if (codeDeployedAbConfiguredMap != null) {
            for (Map.Entry<CacheKey, Object> item : codeDeployedAbConfiguredMap.entrySet()) {
                CacheKey cacheKey1 = item.getKey();
                Object value = item.getValue();

                if (valueMap.containsKey(cacheKey1)) {
                    CacheValue cValue = valueMap.get(cacheKey1);
                    if (cValue.getValue() == null) {
                        cValue.setValue(value);
                    }
                } else {
                    CacheValue cacheValue = new CacheValue();
                    cacheValue.setValue(value);
                    valueMap.put(cacheKey1, cacheValue);
                }

            }
        }
        cacheWriter.setDefaults(valueMap, additionalData, cacheKey);
        cacheWriter.update(valueMap, additionalData, timeStamps, cacheKey, true);

        // Timestamps are stored comma-joined: [100, 200] becomes "100,200".
        cache.setParameter(TIME, TextUtils.join(",", experimentState.getTimestamps()));
        cache.setExperiments(experimentState.getExperiments());
        if(parsedExpectedBucketIdx.length() > 0) {
            cache.setParameter("_ycidx", parsedExpectedBucketIdx.toString());
        }
    }

    /**
     * Both this and the other notify methods iterate under the list's lock on the main thread, so
     * a registration made meanwhile waits until the loop ends.
     */
    private void notifyErrorListeners(final ConfigError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (ConfigListener listener : listeners) {
                        listener.onError(error);
                    }
                }
            }
        });
    }

    /**
     * The flags are cleared and readyCondition opened at once on the calling thread, while
     * onSetupFinished runs later on the main thread. The condition stays open after the first
     * finished fetch.
     */
    private void notifySetupComplete() {
        fetchFinished = true;
        fetchInProgress = false;
        readyCondition.open();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (ConfigListener listener : listeners) {
                        listener.onSetupFinished();
                    }
                }
            }
        });
    }

    private void recordFetchTime() {
        settings.setLastFetchTime(System.currentTimeMillis());
    }

    private void notifyUpdateErrors(final ConfigError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (callbacks) {
                    for (UpdateCallback callback : callbacks) {
                        callback.onError(error);
                    }
                }
            }
        });
    }

    /**
     * Each callback gets onComplete and the list is emptied. Because this runs in a posted
     * runnable, the list stays non-empty until the main thread reaches it.
     */
    private void clearCallbacks() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (callbacks) {
                    for (UpdateCallback callback : callbacks) {
                        callback.onComplete();
                    }
                    callbacks.clear();
                }
            }
        });
    }

    /**
     * Stores the fetch time and posts onSuccess to the queued callbacks; onComplete and the
     * clearing follow from clearCallbacks in onFinished.
     */
    private void onFetchSucceeded() {
        settings.setLastFetchTime(System.currentTimeMillis());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (callbacks) {
                    for (UpdateCallback callback : callbacks) {
                        callback.onSuccess();
                    }
                }
            }
        });
    }

    private void onFcmMessage(final RemoteMessage message) {
        // A missing "action" entry gives null, which matches no case in handleAction and is
        // ignored.
        handleAction((String) message.getData().get("action"));
    }

    private void onAdmIntent(final Intent intent) {
        handleAction(intent.getAction());
    }

    private void recordEvent(final String event) {
        if (getCache() != null) {
            getCache().logEvent(event, null);
        }
    }

    // Handles the action sent by a push notification
    private void handleAction(final String action) {
        // Matching ignores case. reset2 and fetchConfig both queue on the single executor, so the
        // reset finishes before the follow-up fetch. A hard reset fetches nothing, because it ends
        // the process.
        if ("refresh".equalsIgnoreCase(action)) {
            recordEvent("refreshPushNotification");
            fetchConfig(null, FetchType.NOTIFICATION);
        } else if ("reset".equalsIgnoreCase(action)) {
            reset2(false);
            fetchConfig(null, FetchType.NOTIFICATION);
        } else if ("hardreset".equalsIgnoreCase(action)) {
            reset2(true);
        }
    }

    /**
     * notifyAll under initLock wakes every thread blocked in createConfigAccessor, and each then
     * sees ready as true.
     */
    private void markReady() {
        synchronized (initLock) {
            ready = true;
            initLock.notifyAll();
        }
    }

    private void notifyRefreshWaiters() {
        synchronized (refreshLock) {
            refreshLock.notifyAll();
        }
    }

    /**
     * Does nothing before the init thread has created config.
     */
    protected void publishAndFlush() {
        ConfigData data = config;
        if (data != null) {
            data.publish(configStore);
            config.flush();
        }
    }

    /**
     * Publishes like publishAndFlush, but without the flush.
     */
    public void notifyConfigLoaded() {
        ConfigData data = config;
        if (data != null) {
            data.publish(configStore);
        }
    }

    protected void notifyListeners() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (ConfigListener listener : listeners) {
                        listener.onConfigUpdated();
                    }
                }
            }
        });
    }

    /**
     * Clears the cached experiment data and reloads the defaults.
     * A hard reset also clears the local stores and kills the process.
     */
    public void reset2(final boolean isHardReset) {
        Log.debug("YCONFIG", "Triggered reset() with isHardReset: " + isHardReset);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loadedFromCache = false; //set this since we are refreshing cache
                String event = isHardReset ? "hardreset" : "reset";
                recordEvent(event);
                AnalyticsHelper.resetState();

                // Order matters: the state is reset, files and keys are cleared, and a fresh
                // CacheWriter is built before the defaults are reapplied with empty data, so no
                // old cached values return.
                experimentState.reset();
                CacheUtils.clear();
                clearCacheKeys();
                cacheWriter = new CacheWriter(experimentState);

                applyCachedData(readDefaultConfigId(), "", "");

                if (isHardReset) {
                    localStore.clear();
                    settings.clear();
                    // Ends the process after the stores are cleared, so tasks queued behind this
                    // one on the executor never run.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });
    }

    /**
     * Sets a single value on the loaded config data.
     */
    public void setConfigValue(final String key, final String value) {
        // Ignored until the init thread has created config.
        ConfigData data = config;
        if (data != null) {
            data.setValue(key, value);
        }
    }

    /**
     * Fetch configuration, get values from the cached sources
     * concurrently while the async operation runs.
     */
    public void fetchConfig(final UpdateCallback callback, final FetchType fetchType) {
        // In bypass mode no fetch happens; the callback gets onSuccess and onComplete on the
        // calling thread.
        if(isBypassed()) {
            if(callback != null) {
                callback.onSuccess();
                callback.onComplete();
            }
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String yahooAdExpVal = "";
                // Scans case-insensitively for the cookie named "Y"; if several match, the last
                // one's parsed value is used.
                for (HttpCookie cookie : cookieJar.getCookieData().cookieStore.getCookies()) {
                    if (cookie.getName().equalsIgnoreCase("Y")) {
                        yahooAdExpVal = NetworkUtils.parseCookieValue(cookie.getValue());
                    }
                }

                String expectedBucket = CacheUtils.readCache(yahooAdExpVal);
                String cacheKey = "";
                JSONObject obj = CacheUtils.readMapping();
                if (obj != null) {
                    cacheKey = obj.optString("latest");
                }
                // With no cached bucket, the callback is queued and only the first queued entry
                // triggers a fetch. Two calls before a fetch ends give sizes 1 and then 2, so only
                // the first fetches, and both complete through clearCallbacks. A null callback
                // with an empty list also fetches.
                if (NetworkUtils.isBlank(expectedBucket)) {
                    // Callback will be notified at last when refresh completes.
                    synchronized (callbacks) {

                        if(callbacks == null) {
                            callbacks = new ArrayList<>();
                        }

                        if (callback != null) {
                            callbacks.add(callback);
                        }
                        // Return if it is already running due to cache not ready
                        if (callbacks.size() > 1) {
                            return;
                        }
                    }
                    // no cache data as of this moment
                    requestFetch(fetchType);

                } else {
                    Log.debug("YCONFIG", "We have found cached exp data. We will load from cache");
                    ConfigParser parser = new ConfigParser();
                    StringBuilder parsedExpectedBucketIdx = new StringBuilder();
                    CacheJson cacheJson;
                    // A bad cached bucket resets the cache for the mapping's latest key, logs
                    // NOT_VALID_JSON and continues with empty values.
                    try {
                        cacheJson = new JsonParser().parse(expectedBucket, CacheJson.class);
                    } catch (Exception ex) {

                        recordError();

                        //Reset the cache state
                        resetCacheState(cacheKey);
                        if (getCache() != null) {
                            ConfigError error = new ConfigError(ConfigError.ErrorType.NOT_VALID_JSON, ex.toString());
                            HashMap<String, Object> userInfo = new HashMap<>();
                            userInfo.put(ConfigStorage.KEY_MESSAGE, "Cache file will be replaced with empty file");
                            getCache().logError(error.getName(), userInfo);

                        }
                        cacheJson = null;
                    }

                    if (cacheWriter != null) {

                        HashMap<CacheKey, CacheValue> valueMap = new HashMap<>();
                        HashMap<String, String> additionalData = new HashMap<>();
                        List<Long> timeStamps = new ArrayList<>();
                        String cacheKey1 = "";

                        if (cacheJson != null) {

                            valueMap = parser.toCacheValues(cacheJson.getValues());
                            additionalData = cacheJson.getProperties();
                            timeStamps = cacheJson.getTimestamps();
                            cacheKey1 = cacheJson.getKey();
                        }
                        // Called with false here, whereas applyCachedData passes true.
                        cacheWriter.update(valueMap, additionalData, timeStamps, cacheKey1, false);
                    }
                    cache.setExperiments(experimentState.getExperiments());
                    if (parsedExpectedBucketIdx.length() > 0) {
                        cache.setParameter("_ycidx", parsedExpectedBucketIdx.toString());
                    }
                    // Here the callback runs on the executor thread, not the main thread, and a
                    // background refresh is still requested afterwards.
                    if (callback != null) {
                        callback.onSuccess();
                        callback.onComplete();
                    }

                    // trigger refresh in the background
                    requestFetch(fetchType);
                }
            }
        });
    }

    @Override
    public ConfigAccessor getConfig() {
        // The app's package name is used as the instance name.
        return getConfig(context.getPackageName());
    }

    /**
     * Blocks the caller until the init thread marks ready; an interrupt is only logged, and the
     * wait resumes. The option argument is not used.
     */
    public ConfigAccessor createConfigAccessor(final String name, final ConfigAccessor.AccessorOption option) {
        // Wait until the initial data has been prepared
        synchronized (initLock) {
            while (!ready) {
                try {
                    initLock.wait();
                } catch (InterruptedException e) {
                    Log.error("YCONFIG", "Interrupted Exception!", e);
                }
            }
        }

        // The accessor receives refreshLock, which notifyRefreshWaiters signals after each fetch.
        return new ConfigAccessor(context, name, refreshLock, experimentState);
    }

    @Override
    public ConfigAccessor getConfig(final String instanceName) {
        return createConfigAccessor(instanceName, null);
    }

    /**
     * Returns the loaded config values, or null before they are available.
     * @return the config map
     */
    public Map<String, ConfigValue> getConfigs() {
        // Returns null until the init thread has created config.
        ConfigData data = config;
        if (data != null) {
            return data.getValues();
        }
        return null;
    }

    @Override
    public void addListener(final ConfigListener listener) {
        // null is ignored, and a listener already registered (same reference) is only warned
        // about.
        if (listener == null) {
            return;
        }

        synchronized (listeners) {
            int length = listeners.size();
            for (int i = 0; i < length; i++) {
                if (listeners.get(i) == listener) {
                    Log.warn("YCONFIG", "The listener is already registered");
                    return;
                }
            }
            listeners.add(listener);
        }
    }

    /**
     * Set a custom Key value for configuration
     * @param key
     * @param value
     */
    @Override
    public YConfig setCustomParameter(final String key, final String value) {
        // Stored in the device parameters sent with later requests; returns this so calls can be
        // chained.
        deviceInfo.put(key, value);
        return this;
    }

    /**
     * Set a local parameter key value.
     * @param key
     * @param value
     */
    @Override
    public void setLocalParameter(final String key, final String value) {
        // Stored in the local store, whose parameters are sent with each request.
        localStore.setParameter(key, value);
    }

    @Override
    public synchronized void setup() {
        if (!settings.isEnabled()) {
            if(settings.isDebugMode()) {
                Log.debug("YCONFIG", "Experimentation is disabled. Does not to fetch.");
            }
            return;
        }

        if (fetchInProgress) {
            if(settings.isDebugMode()) {
                Log.debug("YCONFIG", "Preventing re-entry...");
            }
            return;
        } else {
            fetchInProgress = true;
        }

        if(settings.isDebugMode()) {
            Log.debug("YCONFIG", "Setup started");
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                requestFetch(FetchType.SETUP);
            }
        });

    }

    /**
     * Does nothing when no stores are pending. Otherwise a task on the executor fetches the first
     * entry in the map's iteration order with MAIL_FORCE_REFRESH, but only when the auth state
     * reads "DONE" or "START". A null authConfig gives "", so no fetch starts.
     */
    private void fetchNextCookieStore(){
        if(cookieStores.size() <=0)
            return;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                CookieStore nextCookieStore = null;
                String anonVal = "";

                // Get next cookie store
                String cookieState = "";
                if (authConfig != null) {
                    cookieState = String.valueOf(authConfig.getState());
                }

                if(("DONE".equals(cookieState) || "START".equals(cookieState)) && cookieStores.entrySet().iterator().hasNext()){
                    Map.Entry<String, CookieStore> item = cookieStores.entrySet().iterator().next();
                    anonVal = item.getKey();
                    nextCookieStore = item.getValue();
                    // The entry stays in the map until refreshListener reports its key; when the
                    // fetch ends, onFinished and the listener each call fetchNextCookieStore.
                    performFetch(FetchType.MAIL_FORCE_REFRESH, anonVal, nextCookieStore, refreshListener, environment);
                }
            }
        });
    }
}
