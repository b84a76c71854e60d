package com.quatador.mobile.platform.phoenix.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle

/**
 * Scans a QR code with an installed scanner app (the ZXing SCAN intent) and hands the text to
 * [handleQrUrl]. Without a scanner app, or without a result, it closes.
 */
class QrScannerActivity : QrLoginActivity() {
    private val requestScan = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            try {
                startActivityForResult(Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"), requestScan)
            } catch (e: ActivityNotFoundException) {
                finish()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != requestScan) return
        val text = data?.getStringExtra("SCAN_RESULT")
        if (resultCode == RESULT_OK && text != null) {
            handleQrUrl(text)
        } else {
            finish()
        }
    }
}
