/*
 * Keeps crash-time context about the app and device in one fixed-layout byte buffer. The layout is
 * an 8-byte magic header, then ints, longs and length-prefixed UTF-16 strings at fixed offsets,
 * then ten key/value tag slots. A live instance fills every field with defaults, then a
 * CrashContextHelper reports activity, memory, disk, connectivity, configuration and operator
 * changes through a sink whose methods rewrite the matching fields under the object's lock. Public
 * methods set and read the release name, user name and tags, and getBuffer exposes the raw bytes.
 * A second constructor reads such a buffer back from a file, and createSnapshot decodes either
 * kind into plain values with readable names.
 */
package com.yahoo.mobile.client.share.crashmanager;

import app.diagnostics.PackageManagerCollector;
import app.diagnostics.PlayServicesCollector;
import app.diagnostics.ProcFileCollector;
import app.util.LogUtils;
import app.util.Logger;
import util.Utils;

import android.app.Application;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Crash context data kept in a fixed-layout byte buffer. */
class CrashContext {
	///
	// CrashContext static stuff for buffer management.
	//

	/** Magic characters to identify context buffer. */
	private static final char[] MAGIC = { 'Y', 'C', 'T', 'X' };

	/** Expected string value initialized from magic characters. */
	private static final String MAGIC_STRING = new String(MAGIC);

	/**
	 * Holds one key/value pair read back from a tag slot; readTag fills it with empty strings
	 * rather than null for unset fields.
	 */
	private static final class Tag {
		String key;
		String value;

		Tag(String tagKey, String tagValue) {
			key = tagKey;
			value = tagValue;
		}
	}

	/** Maximum number of custom key/value tags. */
	private static final int TAG_COUNT = 10;

	/** Maximum key length for custom tags. */
	private static final int TAG_KEY_MAX = 20;

	/** Maximum value length for custom tags. */
	private static final int TAG_MAX = 100;

	/** Size of a custom key/value pair. */
	private static final int TAG_SIZE = 2 * TAG_KEY_MAX + 2 * TAG_MAX + 8;

	/** Maximum release name length. */
	private static final int RELEASE_MAX = 100;

	/** Maximum user name length. */
	private static final int USERNAME_MAX = 100;

	/** Size of the magic header in bytes. */
	private static final int HEADER_SIZE = MAGIC.length * 2;

	// Offset of individual parameters in buffer.
	private static final int VERSION_CODE_OFFSET = HEADER_SIZE + 204;
	/**
	 * Each string field takes 4 bytes of length plus room for 100 UTF-16 chars, 204 bytes in all,
	 * so the release name at header+212 is followed by the boot time at 212+204=416. Ints take 4
	 * bytes and longs 8. Changing any size or offset changes BUFFER_SIZE, and the file constructor
	 * then rejects files of the old length.
	 */
	private static final int PROCESS_ID_OFFSET = HEADER_SIZE + 208;
	private static final int RELEASE_NAME_OFFSET = HEADER_SIZE + 212;
	private static final int BOOT_TIME_OFFSET = HEADER_SIZE + 416;
	private static final int APP_STATE_OFFSET = HEADER_SIZE + 424;
	private static final int SESSION_COUNT_OFFSET = HEADER_SIZE + 428;
	private static final int CARRIER_NAME_OFFSET = HEADER_SIZE + 432;
	private static final int LOCALE_OFFSET = HEADER_SIZE + 636;
	private static final int ORIENTATION_OFFSET = HEADER_SIZE + 840;
	private static final int AVAILABLE_MEMORY_OFFSET = HEADER_SIZE + 844;
	private static final int TOTAL_MEMORY_OFFSET = HEADER_SIZE + 852;
	private static final int TOTAL_STORAGE_OFFSET = HEADER_SIZE + 860;
	private static final int AVAILABLE_STORAGE_OFFSET = HEADER_SIZE + 868;
	private static final int UPTIME_OFFSET = HEADER_SIZE + 876;
	private static final int HEAP_USED_OFFSET = HEADER_SIZE + 884;
	private static final int THREAD_COUNT_OFFSET = HEADER_SIZE + 892;
	private static final int NETWORK_STATE_OFFSET = HEADER_SIZE + 900;
	private static final int NETWORK_TYPE_OFFSET = HEADER_SIZE + 904;
	private static final int USERNAME_OFFSET = HEADER_SIZE + 908;
	/**
	 * Byte offsets of the ten tag slots, filled by the static block below; they start right after
	 * the username field.
	 */
	private static final int TAG_SLOTS[] = new int[TAG_COUNT];

	// Initialize tag slot offsets.
	private static int nextOffset = USERNAME_OFFSET + 2 * USERNAME_MAX + 4;
	static {
		// Each slot is 248 bytes: a 44-byte key field of 4 + 2*20, then a 204-byte value field.
		// With the username field ending at byte 1120, slot 0 starts at 1120, slot 9 at 3352, and
		// BUFFER_SIZE comes out at 3600.
		for (int i = 0; i < TAG_SLOTS.length; ++i) {
			TAG_SLOTS[i] = nextOffset;
			nextOffset += TAG_SIZE;
		}
	}

	/** Total size of CrashContext buffer. */
	private static final int BUFFER_SIZE = nextOffset;

	///
	// Instance stuff
	//

	private final CrashContextHelper monitor;
	/**
	 * Direct buffer for a live context, heap buffer filled from disk for a loaded one, null when
	 * loading failed; the public setters throw IllegalStateException when it is null. Relative
	 * reads and writes move its position, so string access from the public and sink paths runs
	 * under the object's lock.
	 */
	private final ByteBuffer buffer;
	/**
	 * Counts of started and resumed activities reported by the helper; updateAppState derives the
	 * app state from them and never lets them go below zero.
	 */
	private int startedCount = 0;
	private int resumedCount = 0;
	/**
	 * Copied from the config in the constructor; when false, the matching string field keeps the
	 * empty value written at construction.
	 */
	private boolean includeCarrierName = true;
	private boolean includeLocaleName = true;

	/**
	 * Constructor for new crash contexts.
	 */
	CrashContext(final Application application, final YCrashManagerConfig.FrozenConfig config, final long bootTime,
		final int sessionCount)
	{
		Logger.info("YCrashContext BUFFER_SIZE=%d", BUFFER_SIZE);
		buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		// The magic fills the first 8 bytes as four UTF-16 chars; the file constructor checks it
		// before accepting a buffer.
		buffer.asCharBuffer().put(MAGIC);
		// Every field gets a defined value before any update arrives: empty strings, zeros,
		// BACKGROUND, and the network sentinels below.
		writePackageName(PackageManagerCollector.getInstallerPackageName(application));
		setVersionCode(PlayServicesCollector.getInstantAppState(application));
		setProcessId(android.os.Process.myPid());
		writeReleaseName(null);
		setBootTime(bootTime);
		setAppState(AppState.BACKGROUND);
		setSessionCount(sessionCount);
		writeCarrierName(null);
		writeLocale(null);
		setOrientation(0);
		setAvailableMemory(0);
		setTotalMemory(0);
		setTotalStorage(0);
		setAvailableStorage(0);
		setUptime(0);
		setHeapUsed(0);
		setThreadCount(0);
		// -2 marks that no connectivity report has arrived yet; networkStateName and
		// networkTypeName print it as unknown, distinct from the -1 that updateNetworkInfo writes
		// for a null NetworkInfo.
		setNetworkState(-2);
		setNetworkType(-2);
		writeUsername(null);

		// Clearing a slot writes a zero length for both key and value, so getTags skips it.
		for (int i = 0; i < TAG_SLOTS.length; ++i) {
			writeTagSlot(TAG_SLOTS[i], null, null);
		}

		// Init includeCarrierName and includeLocaleName from config.
		includeCarrierName = config.includeCarrierName;
		// Both flags are set before the helper below is built, so every sink callback already sees
		// the configured values.
		includeLocaleName = config.includeLocaleName;

		// Each callback forwards to a synchronized updater on this context, so updates from the
		// helper and calls to the public methods do not interleave inside the buffer.
		CrashContextHelper.ContextUpdateSink updateSink = new CrashContextHelper.ContextUpdateSink() {
			@Override
			public void onActivityState(CrashContextHelper.ActivityState state) {
				updateAppState(state);
			}

			@Override
			public void onVmStatus(ProcFileCollector.VmStatus statusData) {
				updateStats(statusData);
			}

			@Override
			public void onConfiguration(Configuration config) {
				updateConfiguration(config);
			}

			@Override
			public void onDiskUsage(long available, long total) {
				setStorageInfo(available, total);
			}

			@Override
			public void onConnectivity(NetworkInfo info) {
				updateNetworkInfo(info);
			}

			@Override
			public void onOperatorName(String operatorName) {
				setCarrierName(operatorName);
			}

			@Override
			public void onMemoryUsage(long available, long total) {
				setMemoryInfo(available, total);
			}
		};

		monitor = new CrashContextHelper(application, updateSink, includeCarrierName);
	}

	/** Write a  key/value pair into a context tag slot. */
	private void writeTagSlot(int offset, String key, String value) {
		// The value field begins 44 bytes after the key, past the key's 4-byte length and 20
		// chars; readTag uses the same offset, so both must change together.
		writeFixedString(offset, key, TAG_KEY_MAX);
		writeFixedString(offset + 2 * TAG_KEY_MAX + 4, value, TAG_MAX);
	}

	private String getPackageName() {
		return readString(HEADER_SIZE);
	}

	private void writePackageName(String packageName) {
		writeString(HEADER_SIZE, packageName);
	}

	/** Application visibility state recorded in the context. */
	private enum AppState {
		BACKGROUND("background"),
		INACTIVE("inactive"),
		ACTIVE("active"),
		UNKNOWN(null);

		private final String label;

		AppState(String appStateLabel) {
			label = appStateLabel;
		}
	}

	/**
	 * Example: STARTED then RESUMED gives counts 1 and 1, so ACTIVE; PAUSED drops resumed to 0, so
	 * INACTIVE; STOPPED drops started to 0, so BACKGROUND. An unmatched PAUSED or STOPPED is
	 * logged and ignored. A state not listed in the switch leaves both counts unchanged but still
	 * rewrites the derived state.
	 */
	private synchronized void updateAppState(CrashContextHelper.ActivityState activityState) {
		switch (activityState) {
			case STARTED:
				++startedCount;
				break;
			case RESUMED:
				++resumedCount;
				break;
			case PAUSED:
				if (resumedCount > 0) {
					--resumedCount;
				} else {
					Logger.debug("YCrashContext.updateAppState PAUSED not expected");
				}
				break;
			case STOPPED:
				if (startedCount > 0) {
					--startedCount;
				} else {
					Logger.debug("YCrashContext.updateAppState STOPPED not expected");
				}
				break;
		}
		AppState derivedState =
			resumedCount > 0 ? AppState.ACTIVE : (startedCount > 0 ? AppState.INACTIVE : AppState.BACKGROUND);
		setAppState(derivedState);
	}

	private int getVersionCode() {
		return buffer.getInt(VERSION_CODE_OFFSET);
	}

	private synchronized void setCarrierName(final String operatorName) {
		if (includeCarrierName) {
			writeCarrierName(operatorName);
		}
	}

	private void setVersionCode(int versionCode) {
		buffer.putInt(VERSION_CODE_OFFSET, versionCode);
	}

	private synchronized void updateConfiguration(Configuration config) {
		if (includeLocaleName) {
			// The locale's toString yields forms such as en_US; orientation is written even when
			// the locale is excluded.
			writeLocale(config.locale.toString());
		}
		setOrientation(config.orientation);
	}

	private int getProcessId() {
		return buffer.getInt(PROCESS_ID_OFFSET);
	}

	private synchronized void setMemoryInfo(long availableMemory, long totalMemory) {
		setAvailableMemory(availableMemory);
		setTotalMemory(totalMemory);
	}

	private void setProcessId(int processId) {
		buffer.putInt(PROCESS_ID_OFFSET, processId);
	}

	private synchronized void setStorageInfo(long availableStorage, long totalStorage) {
		setAvailableStorage(availableStorage);
		setTotalStorage(totalStorage);
	}

	private String getReleaseName() {
		return readString(RELEASE_NAME_OFFSET);
	}

	/**
	 * A null NetworkInfo records -1 for both fields, printed as offline; otherwise the state's
	 * enum ordinal and the numeric type constant are stored.
	 */
	private synchronized void updateNetworkInfo(final NetworkInfo info) {
		int stateIndex = -1;
		int typeIndex = -1;
		if (info != null) {
			stateIndex = info.getState().ordinal();
			typeIndex = info.getType();
		}
		setNetworkState(stateIndex);
		setNetworkType(typeIndex);
	}

	private void writeReleaseName(String releaseName) {
		writeString(RELEASE_NAME_OFFSET, releaseName);
	}

	/**
	 * Stores vmPeak in the uptime field, vmRss in the heap-used field and vmSize in the
	 * thread-count field; Snapshot reports them under those field names.
	 */
	private synchronized void updateStats(final ProcFileCollector.VmStatus statusData) {
		setUptime(statusData.vmPeak);
		setHeapUsed(statusData.vmRss);
		setThreadCount(statusData.vmSize);
	}

	private long getBootTime() {
		return buffer.getLong(BOOT_TIME_OFFSET);
	}

	private String readUsername() {
		return readString(USERNAME_OFFSET);
	}

	private void setBootTime(long bootTime) {
		buffer.putLong(BOOT_TIME_OFFSET, bootTime);
	}

	private void writeUsername(String username) {
		writeString(USERNAME_OFFSET, username);
	}

	/**
	 * The stored int is an AppState ordinal, so reordering or inserting enum constants changes how
	 * existing files decode. UNKNOWN's label is null, so a snapshot can carry a null appState.
	 */
	private AppState getAppState() {
		return AppState.values()[buffer.getInt(APP_STATE_OFFSET)];
	}

	private void setAppState(AppState appState) {
		buffer.putInt(APP_STATE_OFFSET, appState.ordinal());
	}

	private int getSessionCount() {
		return buffer.getInt(SESSION_COUNT_OFFSET);
	}

	private void setSessionCount(int sessionCount) {
		buffer.putInt(SESSION_COUNT_OFFSET, sessionCount);
	}

	private String getCarrierName() {
		return readString(CARRIER_NAME_OFFSET);
	}

	private void writeCarrierName(String operatorName) {
		writeString(CARRIER_NAME_OFFSET, operatorName);
	}

	private String getLocale() {
		return readString(LOCALE_OFFSET);
	}

	private void writeLocale(String locale) {
		writeString(LOCALE_OFFSET, locale);
	}

	private int getOrientation() {
		return buffer.getInt(ORIENTATION_OFFSET);
	}

	private void setOrientation(int orientation) {
		buffer.putInt(ORIENTATION_OFFSET, orientation);
	}

	private long getAvailableMemory() {
		return buffer.getLong(AVAILABLE_MEMORY_OFFSET);
	}

	private void setAvailableMemory(long availableMemory) {
		buffer.putLong(AVAILABLE_MEMORY_OFFSET, availableMemory);
	}

	private long getTotalMemory() {
		return buffer.getLong(TOTAL_MEMORY_OFFSET);
	}

	private void setTotalMemory(long totalMemory) {
		buffer.putLong(TOTAL_MEMORY_OFFSET, totalMemory);
	}

	/**
	 * Get the underlying buffer for the context data.
	 *
	 * @return The context buffer.
	 */
	Buffer getBuffer() {
		return buffer;
	}

	/** Create a readable snapshot of raw context data. */
	synchronized Snapshot createSnapshot() {
		// Returns null for a context whose file failed to load. The snapshot reads every field
		// while this lock is held, so it cannot mix values from before and after an update.
		return buffer != null ? new Snapshot(this) : null;
	}

	/**
	 * Read a length-prefixed UTF-16 string from the context buffer at an offset.
	 *
	 * @param offset Byte offset to the string length field.
	 * @return The string data, which may be empty but not null.
	 */
	private String readString(int offset) {
		// The length int sits at offset and the chars start four bytes later, since asCharBuffer
		// begins at the position getInt leaves. A zero length gives an empty string, never null.
		buffer.position(offset);
		int messageLength = buffer.getInt();
		return messageLength == 0 ? "" : buffer.asCharBuffer().limit(messageLength).toString();
	}

	/**
	 * Read a complete tag from the context buffer at an offset.
	 *
	 * @param offset Byte offset to the tag key length field.
	 * @return The tag read, which may have an empty key or value.
	 */
	private Tag readTag(int offset) {
		String key = readString(offset);
		// Same 44-byte key stride as writeTagSlot.
		String value = readString(offset + 2 * TAG_KEY_MAX + 4);
		return new Tag(key, value);
	}

	private long getTotalStorage() {
		return buffer.getLong(TOTAL_STORAGE_OFFSET);
	}

	private void setTotalStorage(long totalStorage) {
		buffer.putLong(TOTAL_STORAGE_OFFSET, totalStorage);
	}

	private long getAvailableStorage() {
		return buffer.getLong(AVAILABLE_STORAGE_OFFSET);
	}

	private void setAvailableStorage(long availableStorage) {
		buffer.putLong(AVAILABLE_STORAGE_OFFSET, availableStorage);
	}

	private long getUptime() {
		return buffer.getLong(UPTIME_OFFSET);
	}

	private void setUptime(long uptime) {
		buffer.putLong(UPTIME_OFFSET, uptime);
	}

	private long getHeapUsed() {
		return buffer.getLong(HEAP_USED_OFFSET);
	}

	private void setHeapUsed(long heapUsed) {
		buffer.putLong(HEAP_USED_OFFSET, heapUsed);
	}

	private long getThreadCount() {
		return buffer.getLong(THREAD_COUNT_OFFSET);
	}

	private void setThreadCount(long threadCount) {
		buffer.putLong(THREAD_COUNT_OFFSET, threadCount);
	}

	private int getNetworkState() {
		return buffer.getInt(NETWORK_STATE_OFFSET);
	}

	private void setNetworkState(int networkState) {
		buffer.putInt(NETWORK_STATE_OFFSET, networkState);
	}

	private int getNetworkType() {
		return buffer.getInt(NETWORK_TYPE_OFFSET);
	}

	private void setNetworkType(int networkType) {
		buffer.putInt(NETWORK_TYPE_OFFSET, networkType);
	}

	/**
	 * Format a network state index for output.
	 *
	 * @param stateIndex Enumeration index of the NetworkInfo.State value.
	 * @return A string with the state name.
	 */
	private static String networkStateName(int stateIndex) {
		// Stored values are NetworkInfo.State ordinals, resolved against the enum of the running
		// platform; any other number prints as its decimal value.
		NetworkInfo.State[] enumValues = NetworkInfo.State.values();
		switch (stateIndex) {
			case -2:
				return "unknown";
			case -1:
				return "offline";
			default:
				if (stateIndex >= 0 && stateIndex < enumValues.length) {
					return enumValues[stateIndex].name();
				}
				return Integer.toString(stateIndex);
		}
	}

	/**
	 * Format a network type index for output.
	 *
	 * @param typeIndex Constant index of the NetworkInfo type.  Critically not enum index.
	 * @return A string with the type name.
	 */
	private static String networkTypeName(int typeIndex) {
		// Type values are connectivity constants, not ordinals, so they are named through the
		// helper; when it returns null the number itself is printed.
		switch (typeIndex) {
			case -2:
				return "unknown";
			case -1:
				return "offline";
			default:
				String name = CrashContextHelper.connectivityTypeName(typeIndex);
				return name != null ? name : Integer.toString(typeIndex);
		}
	}

	/**
	 * Format an orientation index for output.
	 *
	 * @param orientationIndex Constant index of the Configuration orientation.
	 * @return A string describing the orientation.
	 */
	private static String orientationName(int orientationIndex) {
		// Values follow the Configuration orientation constants; 0, which the constructor writes
		// and which means undefined, yields an empty string.
		switch (orientationIndex) {
			case 0:
				return "";
			case 1:
				return "portrait";
			case 2:
				return "landscape";
			case 3:
				return "square";
			default:
				return Integer.toString(orientationIndex);
		}
	}

	/**
	 * Record a length-prefixed UTF-16 string in the context buffer at an offset.
	 *
	 * @param offset Byte offset to the string length field.
	 * @param str String to put into fixed-size field.
	 */
	private void writeString(int offset, String str) {
		// Every plain string field, including the package, carrier, locale and username, uses the
		// 100-char cap of the release name; the layout reserves 204 bytes for each on that basis.
		writeFixedString(offset, str, RELEASE_MAX);
	}

	/** Write a string, truncated to a maximum length, into a fixed-size field of the context buffer. */
	private void writeFixedString(int offset, String str, int maxLength) {
		// The min caps the stored length at maxLength whatever truncate returns. A null or empty
		// string stores length 0 and writes no chars, leaving older chars in place that readString
		// then ignores. Example: "abc" at offset O writes 3 into bytes O..O+3 and the chars into
		// O+4..O+9.
		String truncated = Utils.truncate(str, maxLength);
		buffer.position(offset);
		int stringLength = Math.min(truncated == null ? 0 : truncated.length(), maxLength);
		buffer.putInt(stringLength);
		if (stringLength > 0) {
			buffer.asCharBuffer().put(truncated, 0, stringLength);
		}
	}

	public synchronized void setReleaseName(String releaseName) {
		if (buffer == null) {
			throw new IllegalStateException("setReleaseName called on read-only context");
		}
		writeReleaseName(releaseName);
	}

	public synchronized void setTags(Map<String, String> tags) {
		if (buffer == null) {
			throw new IllegalStateException("setTags called on read-only context");
		}

		// Slots are filled in the map's iteration order and only for entries whose key and value
		// are both non-empty, so a skipped entry does not use up a slot. With twelve valid
		// entries, the first ten iterated are kept and the rest are dropped.
		int tagSlot = 0;

		// Write the given tags into the context buffer.
		if (tags != null) {
			Iterator<Map.Entry<String, String>> iter = tags.entrySet().iterator();
			while (tagSlot < TAG_SLOTS.length && iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String value = entry.getValue();
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
					writeTagSlot(TAG_SLOTS[tagSlot++], key, value);
				}
			}
		}

		// Clear any remaining slots.
		for (int i = tagSlot; i < TAG_SLOTS.length; ++i) {
			// Clears slots left from an earlier call, so a shorter map replaces the previous tags
			// instead of merging with them; a null map clears every slot.
			writeTagSlot(TAG_SLOTS[i], null, null);
		}
	}

	public synchronized void setUsername(String username) {
		if (buffer == null) {
			throw new IllegalStateException("setUsername called on read-only context");
		}
		writeUsername(username);
	}

	public synchronized Map<String, String> getTags() {
		// Keys are stored cut to 20 chars, so two keys that share their first 20 chars come back
		// as one entry, with the later slot winning. Empty slots are skipped.
		HashMap<String, String> tags = new HashMap<String, String>(TAG_SLOTS.length);

		// Copy non-null/empty keys into the tags map.
		for (int i = 0; i < TAG_SLOTS.length; ++i) {
			Tag tag = readTag(TAG_SLOTS[i]);
			if (!TextUtils.isEmpty(tag.key) && !TextUtils.isEmpty(tag.value)) {
				tags.put(tag.key, tag.value);
			}
		}

		return tags;
	}

	public synchronized String getUsername() {
		return readUsername();
	}

	/**
	 * Copy of the context fields decoded to plain values. The app state, orientation and network
	 * fields are turned into names when the copy is made.
	 */
	public static final class Snapshot {
		public final String packageName;
		public final int versionCode;
		public final int processId;
		public final String releaseName;
		public final long bootTime;
		public final String appState; 
		public final int sessionCount;
		public final String carrierName;
		public final String locale;
		public final String orientation;
		public final long availableMemory;
		public final long totalMemory;
		public final long totalStorage;
		public final long availableStorage;
		public final long uptime;
		public final long heapUsed;
		public final long threadCount;
		public final String networkState;
		public final String networkType;
		public final String username;
		public final Map<String, String> tags;

		private Snapshot(CrashContext context) {
			packageName = context.getPackageName();
			versionCode = context.getVersionCode();
			processId = context.getProcessId();
			releaseName = context.getReleaseName();
			bootTime = context.getBootTime();
			appState = context.getAppState().label;
			sessionCount = context.getSessionCount();
			carrierName = context.getCarrierName();
			locale = context.getLocale();
			orientation = orientationName(context.getOrientation());
			availableMemory = context.getAvailableMemory();
			totalMemory = context.getTotalMemory();
			totalStorage = context.getTotalStorage();
			availableStorage = context.getAvailableStorage();
			uptime = context.getUptime();
			heapUsed = context.getHeapUsed();
			threadCount = context.getThreadCount();
			networkState = networkStateName(context.getNetworkState());
			networkType = networkTypeName(context.getNetworkType());
			username = context.getUsername();
			tags = context.getTags();
		}
	}

	/**
	 * Load context from an existing file.
	 */
	CrashContext(File file) throws FileNotFoundException {
		// A loaded context has no helper, so nothing updates it afterwards; the file must be
		// exactly BUFFER_SIZE bytes long.
		monitor = null;
		Logger.info("YCrashContext from %s", file);
		ByteBuffer contextBuffer = ByteBuffer.allocate(BUFFER_SIZE);
		if (file.length() != contextBuffer.capacity()) {
			Logger.warn("YCrashContext invalid file length %s != %s", file.length(), contextBuffer.capacity());
			buffer = null;
			return;
		}
		// A FileNotFoundException from opening the file leaves the constructor. An IOException
		// during the read is logged and leaves numRead at 0, which the size check then rejects.
		FileInputStream fis = new FileInputStream(file);
		FileChannel chan = fis.getChannel();
		int numRead = 0;
		try {
			numRead = chan.read(contextBuffer);
		} catch (IOException io) {
			Logger.error(io, "while reading context");
		}
		LogUtils.closeQuietly(chan);
		LogUtils.closeQuietly(fis);
		// A single read call must fill the whole buffer; a short read is treated like a bad file.
		// Both the channel and the stream are closed before this check.
		if (numRead != contextBuffer.capacity()) {
			Logger.warn("YCrashContext unexpected read size %s != %s", numRead, contextBuffer.capacity());
			buffer = null;
			return;
		}
		// Rewinds after the read, which left the position at the end, so the magic is read from
		// byte 0.
		contextBuffer.position(0);
		String magic = contextBuffer.asCharBuffer().limit(MAGIC.length).toString();
		if (!magic.equals(MAGIC_STRING)) {
			Logger.warn("YCrashContext invalid magic: '%s'", magic);
			buffer = null;
			return;
		}
		// The buffer is assigned only after every check passes. Each earlier return leaves it
		// null, which createSnapshot reports as null and the public setters reject.
		buffer = contextBuffer;
	}
}
