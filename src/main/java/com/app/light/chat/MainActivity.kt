/*
 * Shows the app's main tabbed screen for a signed-in user, or hands off to a setup screen when the
 * stored user ID is not above zero. For a signed-in user it first loads an interstitial ad.
 * Whether the ad loads or fails, initAps reads the user record and initAdapter builds the toolbar,
 * pager and tabs. initAdapter also loads the user's photo as a round toolbar logo and schedules a
 * rating prompt; whether the app was rated is kept in private preferences. Within this file,
 * notification permission is requested only after a shown ad is dismissed.
 */
package com.app.light.chat

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager

import com.app.light.chat.Activities.ImagePreview
import com.app.light.chat.Activities.PrepareApp
import com.app.light.chat.Activities.ProfileConfirm
import com.app.light.chat.Activities.UploadPhoto
import com.app.light.chat.adapter.Pager
import com.app.light.chat.models.Session
import com.app.light.chat.models.User
import com.app.light.chat.models.deff_reg_type_fb
import com.app.light.chat.models.deff_user_age_fb
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.tabs.TabLayout

class MainActivity : AppCompatActivity() {

    /**
     * Stays 0 until onCreate reads it from Session, and any value not above zero is treated as
     * having no signed-in user.
     */
    private var currentUserID = 0
    private var TAG = "MainActivity"
    private lateinit var user: User
    /**
     * Set only on the signed-in path, which is the only path that can reach rateApp.
     */
    private lateinit var rateAppStorage: SharedPreferences
    /**
     * Assigned in initAdapter before showMyPhoto starts a load whose callback uses it.
     */
    private lateinit var actionBar: ActionBar
    /**
     * Holds the ad only between a successful load and its dismissal, and is reset to null on a
     * failed load as well.
     */
    internal var mInterstitialAd: InterstitialAd? = null
    /**
     * Matches the notification permission result back in onRequestPermissionsResult.
     */
    val PERMISSION_REQUEST_CODE: Int = 112
    /**
     * One handler is shared, so initAdapter and onDestroy cancel the same pending prompt.
     */
    private val rateHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        currentUserID = Session(this).currentUserID

        if (currentUserID > 0){

            // Opened before the ad request, so it exists by the time initAdapter schedules
            // rateApp.
            rateAppStorage = getSharedPreferences("rateApp", Context.MODE_PRIVATE)

            loadAds()

        } else {
            prepareApp()
        }

    }


    /**
     * Shows the progress bar, initializes Mobile Ads and requests one interstitial. Both the load
     * callback and the failure callback end in initAps, so the screen is built either way.
     */
    private fun loadAds(){

        val adRequest = AdRequest.Builder().build()

        findViewById<ProgressBar>(R.id.mainProgressBar).visibility = View.VISIBLE

        MobileAds.initialize(this)

        InterstitialAd.load(
            this,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.toString())
                    mInterstitialAd = null
                    // With no ad the screen is built at once.
                    initAps()
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd

                    if (mInterstitialAd != null) {
                        mInterstitialAd?.show(this@MainActivity)
                        // The pager and toolbar are built right after the ad is shown, behind it.
                        // The progress bar stays visible until an ad loads or fails to.
                        initAps()
                        // On dismissal the reference is cleared and only then is notification
                        // permission asked, so that dialog comes after the ad closes.
                        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                mInterstitialAd = null
                                checkNotificationPermission()
                            }
                        }

                    } else {
                        Log.d("TAG", "The interstitial ad wasn't ready yet.")
                    }
                }
            })
    }

    /**
     * Requires a user record for currentUserID, since a null result from getUserById throws here.
     */
    private fun initAps() {
        user = User().getUserById(currentUserID)!!

        user.token
        user.subscribeToTopic()

        initAdapter()
        // Hidden only once the pager and toolbar exist.
        findViewById<ProgressBar>(R.id.mainProgressBar).visibility = View.GONE
    }


    /**
     * SDK_INT above 32 means API 33 or later, where POST_NOTIFICATIONS must be granted at runtime.
     * The request is skipped while shouldShowRequestPermissionRationale is true, and any exception
     * from the request is swallowed.
     */
    fun checkNotificationPermission(){

        if (Build.VERSION.SDK_INT > 32 && !shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
            try {
                if (Build.VERSION.SDK_INT > 32) {
                    ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE)
                }
            }catch (e: Exception){}

        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // An empty grantResults array gives null from firstOrNull, which counts as not
                // granted.
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                return
            }
            else -> {

            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // A prompt still queued would show on a finished screen.
        rateHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Finishing this activity means Back from the setup screen does not return to an empty main
     * screen.
     */
    private fun prepareApp() {
        val intent = Intent(this, PrepareApp::class.java)
        startActivity(intent)
        finish()
    }


    /**
     * Runs from initAps and again on every Refresh. Each run sets the action bar again, attaches a
     * new Pager on the same fragment manager, reloads the photo and restarts the rating timer.
     */
    private fun initAdapter(){

        if (user.registration_type == deff_reg_type_fb) {
            // For example, a user whose registration_type equals deff_reg_type_fb, whose age is at
            // or below deff_user_age_fb and whose gender is "Man" is sent to ProfileConfirm. The
            // main screen is still built underneath.
            if (user.age <= deff_user_age_fb && (user.gender == "Man" || user.gender == "Woman")) {
                var intent = Intent(this, ProfileConfirm::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolBar))
        // Not null here, because setSupportActionBar was just given the toolbar.
        actionBar = supportActionBar!!
        // The leading spaces keep the title text apart from the logo set later.
        actionBar.title = "  "+user.userName
        actionBar.subtitle = "  Light CHAT"
        actionBar.elevation = 4.0F
        val pager = Pager(supportFragmentManager)

        findViewById<ViewPager>(R.id.viewPager).adapter = pager
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))

        Session(this).setPagerTitle(pager, user.id)

        // The result is forced non-null and passed to Glide as an untyped model.
        val photo: Any = Session(this).getUserImage(
            user.imageName,
            user.thumbName,
            user.gender,
            user.registration_type,
            user.faceUserName
        )!!
        showMyPhoto(photo)


        // Handler() binds to this thread's looper, so rateApp runs on the main thread 60000 ms
        // (one minute) later. Each Refresh reruns initAdapter and starts that minute again, so one
        // prompt at most is queued; rateApp rechecks isRated every time.
        rateHandler.removeCallbacksAndMessages(null)
        rateHandler.postDelayed({
            rateApp()
        }, 60000)

    }


    /**
     * Returns at once when isRated is above 0. The dialog cannot be cancelled, and only YES stores
     * 1, so after No the prompt appears again on the next scheduled run.
     */
    private fun rateApp(){
        val isRated = rateAppStorage.getInt("isRated", 0)
        if (isRated > 0){
            return
        }

        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setCancelable(false)
        alertDialog.setTitle("Rate Light CHAT")
        alertDialog.setMessage("If you enjoy using Light Chat, would you mind taking a moment to rate it? It won’t take more than a minute. Thanks for your support!")
        alertDialog.setPositiveButton("YES") { dialog, which ->

            val intent = Intent(Intent.ACTION_VIEW)
            val editor = rateAppStorage.edit()
            // Stored before the store is opened, so the flag persists even if no app handles the
            // market URI.
            editor.putInt("isRated", 1)
            editor.apply()
            val appPackageName = "market://details?id=com.app.light.chat"
            intent.data = Uri.parse(appPackageName)
            startActivity(intent)


        }
        alertDialog.setNegativeButton("No") { dialog, which ->

        }

        val alert = alertDialog.create()
        alert.show()

    }


    /**
     * Glide loads into an ImageView that is never added to the layout, so the listener delivers
     * the image to the toolbar as its logo. With no memory or disk cache, every call fetches the
     * photo again, then circle-crops it and sizes it to 80 by 80.
     */
    private fun showMyPhoto(photo: Any){

        val imageView = ImageView(this)

        Glide.with(this).load(photo).listener(object : RequestListener<Drawable?> {
            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable?>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {

                actionBar.setDisplayShowHomeEnabled(true)
                actionBar.setDisplayUseLogoEnabled(true)
                actionBar.setLogo(resource)
                // Returning false lets Glide still deliver the image to the ImageView target.
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable?>?,
                isFirstResource: Boolean
            ): Boolean {
                // Returning false leaves failure handling to Glide, and any earlier logo stays.
                return false
            }

        }).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).transform(
            CircleCrop()).override(80, 80).into(imageView)

        // Toolbar image click
        findViewById<Toolbar>(R.id.toolBar).getChildAt(0).setOnClickListener {
            // The click is attached to the toolbar's first child and opens ImagePreview with this
            // user's id.
            val intent = Intent(applicationContext, ImagePreview::class.java)
            intent.putExtra("user_id", user.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }


    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        // Report and block are hidden on the user's own main screen, and menu is forced non-null.
        menu!!.findItem(R.id.report_user).isVisible = false
        menu.findItem(R.id.block_user).isVisible = false
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Add Photo consumes the event. Refresh rebuilds the screen and then falls through to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.itemAddPhoto -> {

                startActivity(Intent(this, UploadPhoto::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                })
                return true
            }

            R.id.itemRefresh ->{
                initAdapter()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
