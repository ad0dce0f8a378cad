/*
 * Shows the splash layout for one second, then opens MainActivity and finishes itself so Back does
 * not return to the splash screen.
 */
package com.app.light.chat.Activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import com.app.light.chat.MainActivity
import com.app.light.chat.R

class SplashActivity : AppCompatActivity() {

    /**
     * Delay in milliseconds.
     */
    private val SPLASH_TIME_OUT: Long = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        Handler().postDelayed({
            startActivity(Intent(this , MainActivity::class.java))
            finish()
        },SPLASH_TIME_OUT)


    }

}
