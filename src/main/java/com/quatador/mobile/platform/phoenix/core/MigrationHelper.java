package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.os.Build;

/**
 * Account auto-recovery. cacheAccounts keeps the accounts in the "phnx_cached_accounts_list" pref.
 * When the app comes back with that list but none of its accounts, as after its data is restored
 * on another device, the next sync puts them back (restoreCachedAccounts) and the list is dropped.
 */
class MigrationHelper {
    private static volatile boolean migrationDue;
    private static volatile boolean migrationComplete;

    /**
     * Runs on every resume: notes whether the cached accounts are to be restored.
     */
    static void migrateIfNeeded(Context context) {
        if (!migrationComplete && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AuthManagerImpl authManager = (AuthManagerImpl) AuthManagerImpl.getInstance(context);
            migrationDue = authManager.getFilteredAccounts().length == 0 && !authManager.getCachedAccounts().isEmpty();
        }
    }

    /**
     * True once, for the sync that restores the accounts.
     */
    static boolean needsMigration(Context context) {
        if (!migrationDue) {
            return false;
        }
        migrationDue = false;
        migrationComplete = true;
        return true;
    }

    /**
     * After a restore, the list is not written again in this process.
     */
    static boolean isMigrationComplete() {
        return migrationComplete;
    }

    static boolean shouldRemoveCachedAccountsList() {
        return migrationComplete;
    }
}
