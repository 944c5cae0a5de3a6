/*
 * Encodes text as a QR matrix with ZXing and copies it pixel by pixel into an ARGB_8888 bitmap.
 */
package com.dalnorel.androidtv

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Black-on-white QR code of [text], at least [size] × [size] pixels. */
internal fun generateQrBitmap(text: String, size: Int): Bitmap {
    // The encoder may return a matrix larger than the requested size, so the bitmap uses the
    // matrix's own width and height.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val w = matrix.width
    val h = matrix.height
    // Pixels are filled row by row: index `i` maps to column `i % w` and row `i / w`. For example,
    // with `w` = 3, `i` = 4 is column 1, row 1.
    val pixels = IntArray(w * h) { i -> if (matrix.get(i % w, i / w)) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
}
