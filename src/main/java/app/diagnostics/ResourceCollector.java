package app.diagnostics;

import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

/**
 * Reads device resource status counters, heap sizes, available storage.
 */
public final class ResourceCollector {

    /**
     * Bytes available on the data partition, e.g. 4096 * 1000000 = 4096000000. Both factors are
     * long, so the product can exceed the int range.
     */
    public static long getAvailableStorageBytes() {
        final StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        final long blockSizeBytes = (long) statFs.getBlockSize();
        final long availableBlocks = (long) statFs.getAvailableBlocks();
        return blockSizeBytes * availableBlocks;
    }

    public static long getTotalStorageBytes() {
        final StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // The int results widen on assignment, so this product is also computed as a long.
        final long blockSizeBytes = statFs.getBlockSize();
        final long totalBlocks = statFs.getBlockCount();
        return blockSizeBytes * totalBlocks;
    }

    public static long getMaxHeapBytes() {
        // dalvik heap size, not to be confused with free memory available
        // shared with native heap
        return Runtime.getRuntime().maxMemory();
    }

    public static long getTotalPssBytes() {
        // private dirty + pss shared by processes
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        final int totalPssKbytes = memoryInfo.getTotalPss();
        // The kB count is widened before multiplying, e.g. 2097152 kB * 1024 = 2147483648, which
        // would overflow an int.
        return (long) totalPssKbytes * 1024L;
    }
}
