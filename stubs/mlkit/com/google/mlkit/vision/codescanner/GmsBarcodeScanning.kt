// Stand-in for Google's code scanner (a phone's camera and Play service, not to be had here):
// only what SetupActivity uses. The "scanned" code is the text of the system property
// scanner.code; without it the scanner fails to start, as on a phone without the service.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg more: Int) = this
        fun build() = GmsBarcodeScannerOptions()
    }
}

class GmsBarcodeScanner {
    fun startScan(): Task<Barcode> = System.getProperty("scanner.code")?.let { Tasks.forResult(Barcode(it)) }
        ?: Tasks.forException(Exception("لا يوجد ماسح على هذا الهاتف"))
}

object GmsBarcodeScanning {
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()
}
