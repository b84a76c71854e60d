/*
 * Converts a list of CachedAccount values to and from a JSON string whose root object holds an
 * "AccountList" array, with one object per account. The GUID, ID token and device secret go
 * through CryptoUtils with AES/GCM/NoPadding, while the session-valid and auto-logged-in flags are
 * stored as plain booleans. Both methods must use the same key names and cipher string, so they
 * have to change together. On the failures each method catches, it logs an analytics error and
 * returns empty output instead of throwing.
 */
package com.quatador.mobile.platform.phoenix.core

import android.os.Build
import androidx.annotation.RequiresApi
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.UnrecoverableKeyException

/**
 * AccountListCache encodes the account list cache as JSON, encrypting each account's
 * credentials with the given algorithm, and decrypts and decodes it the same way.
 */
@RequiresApi(Build.VERSION_CODES.O)
internal class AccountListCache {

    /**
     * WARNING: You must make sure that any new serialization or deserialization
     * logic that changes the format does NOT break any existing data.
     */
    companion object {
        @JvmStatic
        fun serializeAccountList(listOfAccounts: List<CachedAccount>): String {
            // Stays empty unless every account is encrypted and the root is built, so a caught
            // failure part-way through returns an empty string, not a partial list.
            var serializedAccountList = ""
            val rootJSONObject = JSONObject()
            val encryptedListOfCachedAccounts = JSONArray()
            try {
                // An empty input list still yields a root with an empty AccountList array, and
                // that deserializes back to an empty list.
                for (current in listOfAccounts) {
                    val encryptedAccount = JSONObject()
                    encryptedAccount.put("AccountGUID", CryptoUtils.encrypt(current.getGuid(), "AES/GCM/NoPadding"))
                    encryptedAccount.put("AccountIdToken", CryptoUtils.encrypt(current.getIdToken(), "AES/GCM/NoPadding"))
                    encryptedAccount.put("AccountDeviceSecret", CryptoUtils.encrypt(current.getDeviceSecret(), "AES/GCM/NoPadding"))
                    // The two flags are stored unencrypted, unlike the three string fields above.
                    encryptedAccount.put("AccountDeviceSessionState", current.isDeviceSessionValid())
                    encryptedAccount.put("AccountAutoLoggedIn", current.isAutoLoggedIn())
                    encryptedListOfCachedAccounts.put(encryptedAccount)
                }
                rootJSONObject.put("AccountList", encryptedListOfCachedAccounts)
                serializedAccountList = rootJSONObject.toString()
            } catch (e: KeyStoreException) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_authenticator_recovery_fail_serialize", e.message)
            } catch (e: UnrecoverableKeyException) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_authenticator_recovery_fail_serialize", e.message)
            } catch (e: InvalidKeyException) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_authenticator_recovery_fail_serialize", e.message)
            }
            return serializedAccountList
        }

        @JvmStatic
        fun deserializeAccountList(cacheList: String): ArrayList<CachedAccount> {
            val accounts = ArrayList<CachedAccount>()
            try {
                // An empty string counts as no cache and gives an empty list without touching JSON
                // or crypto.
                if (cacheList.isNotEmpty()) {
                    val rootJSONObject = JSONObject(cacheList)
                    val listOfEncryptedCachedAccounts =
                        rootJSONObject.getJSONArray("AccountList")
                    for (i in 0 until listOfEncryptedCachedAccounts.length()) {
                        val encryptedAccount = listOfEncryptedCachedAccounts.getJSONObject(i)
                        val guid = CryptoUtils.decrypt(encryptedAccount.getString("AccountGUID"), "AES/GCM/NoPadding")
                        val idToken = CryptoUtils.decrypt(encryptedAccount.getString("AccountIdToken"), "AES/GCM/NoPadding")
                        val deviceSecret = CryptoUtils.decrypt(encryptedAccount.getString("AccountDeviceSecret"), "AES/GCM/NoPadding")
                        // optBoolean defaults to true, so entries written without this key still
                        // load as valid sessions. The other keys use get* and throw JSONException
                        // when absent, which discards the whole list.
                        val deviceSessionValid = encryptedAccount.optBoolean("AccountDeviceSessionState", true)
                        val isAutoLoggedIn = encryptedAccount.getBoolean("AccountAutoLoggedIn")
                        val account = CachedAccount(guid, idToken, deviceSecret, deviceSessionValid, isAutoLoggedIn)
                        accounts.add(account)
                    }
                }
            } catch (e: KeyStoreException) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_authenticator_recovery_fail_deserialize", e.message)
                // Clearing drops any accounts already decoded, so one bad entry yields an empty
                // result rather than a partial one.
                accounts.clear()
            } catch (e: JSONException) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_authenticator_recovery_fail_deserialize", e.message)
                accounts.clear()
            } catch (e: GeneralSecurityException) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_authenticator_recovery_fail_deserialize", e.message)
                accounts.clear()
            }
            return accounts
        }
    }
}
