package com.quatador.mobile.platform.phoenix.core;

public final class FidoResourceIds {
    public static int fidoUpsellTitle = R.attr.themeName;
}
