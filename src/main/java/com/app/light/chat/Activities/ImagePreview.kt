/*
 * Shows one user's picture and name on its own screen. The user id comes from the "user_id" intent
 * extra, Session turns the user's image fields into a location, Glide draws it cropped to a
 * circle, and the toolbar Up button closes the screen.
 */
package com.app.light.chat.Activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.app.light.chat.R
import com.app.light.chat.models.Session
import com.app.light.chat.models.User
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop

class ImagePreview : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)


        // A missing extra falls back to id 0, and the !! makes onCreate throw if getUserById
        // returns null.
        val user = User().getUserById(intent.getIntExtra("user_id",0))!!
        var imageLocation = Session(this).getUserImage(user.imageName,user.thumbName,user.gender,user.registration_type,user.faceUserName)
        val user_image_view = findViewById<ImageView>(R.id.user_image_view);



        // The memory cache stays allowed, but the disk cache is off, so the image is fetched again
        // whenever it is not held in memory.
        Glide.with(this)
            .load(imageLocation)
            .skipMemoryCache(false)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transform(CircleCrop())
            .into(user_image_view);


        val toolBar: Toolbar = findViewById(R.id.image_preview_toolbar)
        setSupportActionBar(toolBar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        // The title is the user name with two leading spaces.
        actionBar.title = "  " + user.userName



    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up/Home finishes this activity, which returns to the screen that opened it;
            // returning true marks the event handled.
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
