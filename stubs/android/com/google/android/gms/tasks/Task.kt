// Stand-in for Play services' Task (part of the Firebase stand-in): one that has succeeded.
package com.google.android.gms.tasks

class Task<T>(val result: T) {
    val isSuccessful = true

    fun interface OnCompleteListener<T> {
        fun onComplete(task: Task<T>)
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { listener.onComplete(this) }
}
