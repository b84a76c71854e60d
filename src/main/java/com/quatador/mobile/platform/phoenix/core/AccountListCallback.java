/*
 * Receives either a list of navigation groups or an integer error code.
 */
package com.quatador.mobile.platform.phoenix.core;

import java.util.List;

public interface AccountListCallback {
    void onSuccess(List<NavigationGroup> navigationGroups);
    void onError(int errorCode);
}
