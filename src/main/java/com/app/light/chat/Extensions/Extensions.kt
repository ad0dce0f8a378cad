/*
 * Shows a message as a long toast, given a context or called on one.
 */
package com.app.light.chat.Extensions

import android.content.Context
import android.widget.Toast

fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

/**
 * As an extension this compiles to the same JVM signature as showToast above, so it needs its own
 * JVM name.
 */
@JvmName("showToastHere")
fun Context.showToast(message: String) = showToast(this, message)
