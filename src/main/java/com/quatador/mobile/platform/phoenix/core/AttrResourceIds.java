package com.quatador.mobile.platform.phoenix.core;

public final class AttrResourceIds {
    public static int invalidAccountIconColor = R.attr.invalidAccountIconColor;
    public static int securityLockIcon = R.attr.securityLockIcon;
}
