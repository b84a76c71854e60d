package com.quatador.mobile.platform.phoenix.core;

public final class DimenRes {
    public static int sheetHorizontalMargin = R.dimen.phoenix_sheet_horizontal_margin;
}
