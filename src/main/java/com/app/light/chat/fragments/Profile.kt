/*
 * Shows the signed-in user's picture and name, and offers log-out and photo removal, each behind a
 * YES/No dialog. onActivityCreated loads the current User once, and both the remove-photo handler
 * and the image request use that object. Log-out clears the session with logOf and then ends the
 * process. Photo removal stores the updated user in Session and restarts the app, but only when
 * removePhoto reports success. The picture loads through Glide into an ImageView created in code
 * and added to the layout. The load skips both memory and disk caches and is cropped to a circle,
 * and the progress bar is hidden whether the load succeeds or fails.
 */
package com.app.light.chat.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.app.light.chat.R
import com.app.light.chat.models.Session
import com.app.light.chat.models.User
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * A simple [Fragment] subclass.
 */
class Profile : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val currentUserId = Session(requireActivity()).currentUserID
        // This same object is later saved through setCurrentUser after a successful removal.
        val currentUser = User().getUserById(currentUserId)!!
        // An imgId of zero or less counts as having no uploaded image, which hides the remove
        // button. For example, 0 hides it and 5 keeps it.
        if(currentUser.imgId <= 0){
            requireView().findViewById<Button>(R.id.btnRemoveImage).visibility = View.GONE
        }
        requireView().findViewById<Button>(R.id.btnLogOut).setOnClickListener {
            val alertDialog = AlertDialog.Builder(requireActivity())
            // Because the dialog cannot be cancelled, only YES or No closes it.
            alertDialog.setCancelable(false)
            alertDialog.setTitle("Exit")
            alertDialog.setMessage("Are you sure u want to exit?")
            alertDialog.setPositiveButton("YES")
            {dialogInterface : DialogInterface, i : Int ->
                Session(requireActivity()).logOf()
                // logOf runs first, so the session is cleared before the process exits.
                System.exit(0);
            }
            // The No handler does nothing, so choosing it only closes the dialog.
            alertDialog.setNegativeButton("No")
            {dialogInterface : DialogInterface, i : Int ->  }
            val alert = alertDialog.create()
            alert.show()
        }

        requireView().findViewById<Button>(R.id.btnRemoveImage).setOnClickListener {
            val alertDialog =  AlertDialog.Builder(requireActivity())
            // This dialog keeps the builder's default and can be cancelled, unlike the log-out
            // dialog.
            alertDialog.setTitle("Remove Photo")
            alertDialog.setMessage("Are you sure u want to remove photo?")
            // The user is saved and the app restarted only when removePhoto returns true. On
            // false, the dialog closes and nothing else happens.
            alertDialog.setPositiveButton("YES") { dialogInterface: DialogInterface, i: Int ->
                if (currentUser.removePhoto()) {
                    Session(requireActivity()).setCurrentUser(currentUser)
                    Session(requireActivity()).restartApp()

                }
            }
            alertDialog.setNegativeButton("No")
            { dialogInterface: DialogInterface, i: Int -> }
            val alert = alertDialog.create()
            alert.show()
        }

        // Both listener callbacks below hide this bar, so it ends hidden whether the load fails or
        // succeeds.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The result of getUserImage, built from these five profile fields, is the model Glide
        // loads.
        val userImage = Session(requireActivity()).getUserImage(currentUser.imageName,
            currentUser.thumbName, currentUser.gender,currentUser.registration_type, currentUser.faceUserName)
        val imageView = ImageView(requireActivity())
        // Glide.with(this) ties the request to this fragment's lifecycle.
        Glide.with(this)
            .load(userImage)
            .listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // Returning false lets Glide go on with its default handling of the target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // Returning false lets Glide still place the resource into the ImageView
                    // itself.
                    return false
                }
            })
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transform(CircleCrop())
            .into(imageView)
            // The view is added after the request starts, and Glide fills it once the image is
            // ready. Each call to onActivityCreated adds one more ImageView.
            requireView().findViewById<LinearLayout>(R.id.linearLayout).addView(imageView)
            // The name comes straight from the user loaded at the start.
            requireView().findViewById<TextView>(R.id.txtUserName).text = currentUser.userName

    }
}
