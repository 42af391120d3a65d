// Stand-in for Google's code scanner (a phone's camera and Play service, not to be had here):
// only what SetupActivity uses. See GmsBarcodeScanning.kt.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
