/*
 * Deprecated SuccessCallback with no members of its own, taken by PhoenixAccount.signOut.
 */
package com.quatador.mobile.platform.phoenix.core;

@Deprecated
public interface LegacyCallback extends SuccessCallback {
}
