/*
 * Lists users with native ad rows mixed in. getItemViewType marks the ad positions, and
 * onCreateViewHolder inflates the ad or user layout and tags the holder with that type.
 * onBindViewHolder then either starts an ad load into the row or fills it with the user whose
 * index is the position minus the ad rows before it. Tapping a user row opens the Chat activity
 * for that user.
 */
package com.app.light.chat.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.app.light.chat.Activities.Chat
import com.app.light.chat.R
import com.app.light.chat.models.User
import com.app.light.chat.models.max_ad_per_item
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions

/**
 * Ad rows are added between the users, so every user keeps a row of their own.
 */
class UsersListAdapter(val context: Context, private val users: List<User>) :
    RecyclerView.Adapter<UsersListAdapter.MyViewHolder>() {

     companion object {
        val TAG = UsersListAdapter::class.java.simpleName
    }


     /**
      * View type codes: getItemViewType returns them and onCreateViewHolder matches viewType
      * against them, so the two must differ.
      */
     var user_item = 0
        private set
    val item_bander_ad = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        var view: View
        MobileAds.initialize(context)
        when (viewType) {
            user_item -> {
                view = LayoutInflater.from(context).inflate(R.layout.online_list_item, parent, false)
                return MyViewHolder(view, user_item)
            }
            item_bander_ad -> {
                view = LayoutInflater.from(context).inflate(R.layout.ad_unified, parent, false)
                return MyViewHolder(view, item_bander_ad)
            }
            else -> {
                view = LayoutInflater.from(context).inflate(R.layout.online_list_item, parent, false)
                return MyViewHolder(view, user_item)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 and each multiple of max_ad_per_item show an ad; with 5, positions 0, 5 and
        // 10 are ads. A zero value throws ArithmeticException, a value of 1 in getItemCount.
        return if (position % max_ad_per_item == 0) {
            item_bander_ad
        } else {
            user_item
        }


    }

    /**
     * With max_ad_per_item 5 and 8 users, (8 + 3) / 4 = 2 ads, giving 10 rows: ads at 0 and 5,
     * users at 1 to 4 and 6 to 9. The integer division rounds the ad count up.
     */
    override fun getItemCount(): Int {
        // An ad row comes before each run of max_ad_per_item - 1 users.
        return users.size + (users.size + max_ad_per_item - 2) / (max_ad_per_item - 1)

    }

    /**
     * At position 6 with max_ad_per_item 5 the index is 6 - 1 - 1 = 4, the fifth user. getOrNull
     * turns an out-of-range index into null, which setData then skips.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // The user at this position once the ad rows before it are left out. The one read at an ad
        // position is never shown.
        val user = users.getOrNull(position - position / max_ad_per_item - 1)

        if (holder.myType == item_bander_ad) {
            holder.setAdItem(position)
        } else {
            holder.setData(user, position)
        }


    }


    inner class MyViewHolder(itemView: View, var myType: Int) : RecyclerView.ViewHolder(itemView) {
        var currentPosition: Int = 0
        var currentUser: User? = null


        init {
            itemView.setOnClickListener {
                // Ad holders never get setData, so currentUser stays null and a tap on them is
                // ignored.
                if (currentUser != null) {

                    val intent = Intent(context, Chat::class.java)

                    intent.putExtra("send_to", currentUser!!.id)
                    intent.putExtra("gender", currentUser!!.gender)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    ContextCompat.startActivity(context, intent, null)
                }
            }
        }

        fun setData(user: User?, pos: Int) {

            if (user != null) {
                // Loads imageName directly, skipping the memory and disk caches so it is fetched
                // on every bind.
                Glide.with(itemView.context)
                    .load(user.imageName)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(CircleCrop())
                    .into(itemView.findViewById(R.id.userImageView))

                itemView.findViewById<TextView>(R.id.user_user_name).text = user.userName
                itemView.findViewById<TextView>(R.id.user_user_status).text = user.age.toString()
            }
            this.currentUser = user
            this.currentPosition = pos
        }


        fun setAdItem(position: Int) {


            val builder = AdLoader.Builder(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            // Each native ad this loader delivers is set on the row's TemplateView, replacing any
            // ad set before it.
            builder.forNativeAd { unifiedNativeAd ->
                val templateView = itemView.findViewById<TemplateView>(R.id.my_template)
                templateView.setNativeAd(unifiedNativeAd)
            }


            // A failed load is ignored, and the template keeps whatever it showed before.
            val adLoader = builder.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                }
            })
                .withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()

            // Asks for up to three ads, and a fresh load starts every time this ad row is bound
            // again.
            adLoader.loadAds(AdRequest.Builder().build(), 3)
            this.currentPosition = position
            }


        }
    }
