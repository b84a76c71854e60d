package com.quatador.mobile.platform.phoenix.core;

/**
 * The clicks of AccountListAdapter's rows, handed to the screen that shows the list.
 */
interface AccountListListener {
    void onActiveAccountSelected(PhoenixAccount account);

    void onInactiveAccountSelected(String guid);

    void onManageAccountClicked(PhoenixAccount account);

    void onAddAccountClicked();

    void onManageAccountsClicked();

    void onHeaderActionClicked();

    void onAccountSwitched(PhoenixAccount account);

    void onAccountListUpdated();
}
