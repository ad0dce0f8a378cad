/*
 * Lets the current user pick an image on the device and uploads it as their photo. On success it
 * stores the user in Session and restarts the app. The button opens the document picker, and
 * onActivityResult keeps the chosen Uri and calls uploadImage. uploadImage copies the content into
 * internal storage, works out a MIME type and sends the file on a background task. On create, the
 * current photo is loaded with Glide into a new circle-cropped ImageView. One progress bar is
 * shared by all these steps.
 */
package com.app.light.chat.Activities

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.app.light.chat.Extensions.showToast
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

import java.io.File
import java.io.FileOutputStream

/**
 * onActivityResult compares against this code to recognise the picker's result.
 */
private const val READ_REQUEST_CODE: Int = 42
private const val TAG = "uploadPhoto"

class UploadPhoto : AppCompatActivity() {

    /**
     * Holds the last picked document. It stays null when the picker returned no data, and
     * uploadImage then returns at once.
     */
    private var uri: Uri? = null
    /**
     * Loaded in onCreate from the session's current user id; the !! throws if no user is found.
     */
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_photo)
        Session(this).setupPermissions()
        // The bar shows while the current photo loads, and the Glide listener hides it on success
        // or failure.
        findViewById<ProgressBar>(R.id.upload_photo_progressBar).visibility = View.VISIBLE
        user = User().getUserById(Session(this).currentUserID)!!
        val myToolbar: Toolbar = findViewById(R.id.upload_photo_toolbar)
        setSupportActionBar(myToolbar)
        // Get a support ActionBar corresponding to this toolbar and enable the Up button
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("  " + user.userName)

        findViewById<Button>(R.id.btnUploadFile).setOnClickListener {
            performFileSearch()
            // The picker opens as a separate screen, so the bar is hidden right after launching it
            // and shown again only when a result arrives.
            findViewById<ProgressBar>(R.id.upload_photo_progressBar).visibility = View.GONE
        }

        showMyPhoto(Session(this).getUserImage(user.imageName,user.thumbName,user.gender,user.registration_type,user.faceUserName))

    }


    /**
     * The extension comes from the copied file's URL and is lowercased before the MIME lookup, so
     * "photo.JPG" gives "jpg" and then "image/jpeg". An unknown extension gives a null mime.
     */
    private fun uploadImage() {

        if (uri == null) return
        val selectedImagePath = uriToFilename(uri!!)
        val file = File(selectedImagePath)
        val extension: String =
            MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())
        val mimeType: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase())

        class MakeRequest(private val imageFile: File, private val mime: String?) : AsyncTask<Void, Void, Boolean>()
        {
            init {
                this.execute()
            }
            override fun doInBackground(vararg params: Void?): Boolean {
                return user.uploadfile(imageFile, mime.toString())
            }
            // A failed upload hides the bar and shows a toast; a successful one saves the user to
            // Session and restarts the app.
            override fun onPostExecute(result: Boolean) {
                super.onPostExecute(result)
                if (!result) {
                    findViewById<ProgressBar>(R.id.upload_photo_progressBar).visibility = View.GONE
                    showToast("Error uploading file")
                } else {
                    Session(applicationContext).setCurrentUser(user)
                    Session(applicationContext).restartApp()
                }
            }
        }
        MakeRequest(file,mimeType)
    }

    private fun performFileSearch() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.type = "image/*"
        startActivityForResult(intent, READ_REQUEST_CODE)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // uri is cleared first, so a result without an Intent leaves it null and no upload
            // starts; a cancelled picker changes nothing.
            uri = null
            resultData?.also { data ->
                this.uri = data.data
                Log.i(TAG, "Uri: $uri")
                findViewById<ProgressBar>(R.id.upload_photo_progressBar).visibility = View.VISIBLE
                uploadImage()
            }
        }
    }

    /**
     * Reads the display name from the first row of a content query and copies the stream into a
     * file of that name under filesDir, inside newDirName if one is given. It returns that path
     * even when the copy failed, in which case the file may be empty or partial.
     */
    private fun copyFileToInternalStorage(uri: Uri, newDirName: String): String {
        val returnCursor = applicationContext.contentResolver.query(
            uri,
            arrayOf(
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE
            ), null, null, null
        )
        val nameIndex = returnCursor!!.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE)
        returnCursor.moveToFirst()
        val name: String = returnCursor.getString(nameIndex)
        val size = java.lang.Long.toString(returnCursor.getLong(sizeIndex))
        returnCursor.close()
        // Only the last path segment of the display name is kept, so "a/b.jpg" becomes "b.jpg".
        val fileName = File(name).name
        val baseDir: File
        // The subdirectory is created on first use; an empty name writes straight into filesDir.
        if (newDirName != "") {
            val dir = File(applicationContext.filesDir.toString() + "/" + newDirName)
            if (!dir.exists()) {
                dir.mkdir()
            }
            baseDir = dir
        } else {
            baseDir = applicationContext.filesDir
        }
        val output = File(baseDir, fileName)
        // The resolved path must lie inside baseDir. A display name of ".." resolves to baseDir's
        // parent, fails this test and throws.
        if (!output.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
            throw IllegalArgumentException("Invalid file name")
        }
        try {
            // use closes both streams, on failure too.
            applicationContext.contentResolver.openInputStream(uri)!!.use { inputStream ->
                FileOutputStream(output).use { outputStream ->
                    var read = 0
                    val bufferSize = 1024
                    val buffers = ByteArray(bufferSize)
                    // read returns the byte count, or -1 at end of stream, and only that many
                    // bytes of the 1024-byte buffer are written.
                    while (inputStream.read(buffers).also { read = it } != -1) {
                        outputStream.write(buffers, 0, read)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            // Copy errors are only logged, and the caller still receives the path.
            Log.e("Exception", e.toString())
        }
        return output.path
    }

    /**
     * Every pick goes into the same "light_chat" folder, and FileOutputStream truncates an
     * existing file, so a later pick with the same display name replaces the earlier copy.
     */
    private fun uriToFilename(uri: Uri): String {
        val newDirName = "light_chat"
        return copyFileToInternalStorage(uri, newDirName)
    }

    /**
     * Each call adds a new ImageView to the layout. Memory and disk caching are both off, so the
     * image is fetched afresh on every load. Both listener methods return false, which leaves
     * Glide's own success and error handling in place after the bar is hidden.
     */
    private fun showMyPhoto(photo: Any?) {
        val photoView = ImageView(this)
        Glide
            .with(this)
            .load(photo)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    findViewById<ProgressBar>(R.id.upload_photo_progressBar).visibility = View.GONE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    findViewById<ProgressBar>(R.id.upload_photo_progressBar).visibility = View.GONE
                    return false
                }
            })
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transform(CircleCrop())
            .into(photoView)

        findViewById<ConstraintLayout>(R.id.upload_photo_layout).addView(photoView)
    }


    /**
     * The toolbar's Up arrow closes this screen; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.getItemId()){
            android.R.id.home ->{
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
