/*
 * Robolectric tests of the main screen of a signed-in user. They cover the toolbar, the tab
 * counts, the notification permission request, refreshing, the delayed prompt to rate the app, a
 * screen destroyed before its loads end, the Active list with its ads and blocked users, uploading
 * a photo, and the More tab. openMain signs a user in before it builds MainActivity and waits for
 * the tabs. settled waits for a list's item count and then lays the list out so that its rows can
 * be read. confirm answers the latest alert dialog. pull calls a refresh list's listener as a
 * swipe does.
 */
package com.app.light.chat

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.provider.OpenableColumns
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.app.light.chat.Activities.Chat
import com.app.light.chat.Activities.ImagePreview
import com.app.light.chat.Activities.UploadPhoto
import com.app.light.chat.models.Session
import com.app.light.chat.models.User
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.Permission
import java.util.concurrent.TimeUnit

/** Signs in the user and opens the main screen, waiting until its tabs are built. */
fun openMain(me: User = Backend.newUser()): MainActivity {
    // The session has to hold the user before MainActivity starts, as the screen reads it while it
    // is created.
    Backend.signIn(me)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The pager gets its adapter only once the screen has finished loading, so the test waits for
    // it.
    waitFor { main.findViewById<ViewPager>(R.id.viewPager).adapter != null }
    return main
}

fun users() = Backend.data().getJSONArray("users").length()

fun RecyclerView.settled(count: Int) = apply {
    waitFor { adapter?.itemCount == count }
    // The list is measured and laid out at a fixed size so that its rows exist as children for
    // getChildAt.
    measure(0, 0)
    layout(0, 0, 1000, 4000)
}

fun confirm(yes: Boolean = true) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
    // Runs what the button click posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Pulls the list down, as a user does to refresh it. */
fun SwipeRefreshLayout.pull() = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
    .apply { isAccessible = true }.let { (it.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    @Test
    fun mainScreenShowsTheUserAndTabsWithServerCountsThenAsksForNotifications() {
        val me = Backend.newUser()
        val main = openMain(me)
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        // The Active tab counts every user except the signed-in one.
        val others = users() - 1
        waitFor { tabs.getTabAt(0)!!.text == "Active ($others)" && tabs.getTabAt(1)!!.text == "Chats (0)" }
        assertEquals("More", tabs.getTabAt(2)!!.text)
        assertEquals("  ${me.userName}", main.supportActionBar!!.title)
        assertEquals("  Light CHAT", main.supportActionBar!!.subtitle)
        val toolbar = main.findViewById<Toolbar>(R.id.toolBar)
        waitFor { toolbar.logo != null }
        assertTrue(FirebaseMessaging.getInstance().topics.contains("light_chat_subscribe"))
        // The permission request comes after the screen is shown, so the test waits for it.
        waitFor { shadowOf(main).lastRequestedPermission != null }
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        // An interrupted request answers with no results.
        main.onRequestPermissionsResult(main.PERMISSION_REQUEST_CODE, arrayOf(), IntArray(0))

        // Refresh builds the tabs anew.
        val pager = main.findViewById<ViewPager>(R.id.viewPager).adapter
        shadowOf(main).clickMenuItem(R.id.itemRefresh)
        // After a refresh the pager has a new adapter, not the old one.
        assertNotSame(pager, main.findViewById<ViewPager>(R.id.viewPager).adapter)

        // The photo in the toolbar opens its preview.
        toolbar.getChildAt(0).performClick()
        // The preview shows the user's name and loads the photo into its image view.
        val preview = next(ImagePreview::class.java)
        assertEquals("  ${me.userName}", preview.supportActionBar!!.title)
        waitFor { preview.findViewById<ImageView>(R.id.user_image_view).drawable != null }
    }

    @Test
    fun rateDialogComesAMinuteLaterAndYesEndsItForGood() {
        val main = openMain()
        val rated = main.getSharedPreferences("rateApp", Context.MODE_PRIVATE)
        // A Refresh within the minute starts it again, with one prompt still.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        // The refresh 30 seconds in restarts the one-minute timer.
        shadowOf(main).clickMenuItem(R.id.itemRefresh)
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        // 60 seconds from the start, but only 30 from the refresh, there is no prompt yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        // 60 seconds after the refresh there is a single prompt, not one from each timer.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        confirm(yes = false)
        // Answering no leaves isRated at 0, so a later refresh prompts again.
        assertEquals(0, rated.getInt("isRated", 0))
        shadowOf(main).clickMenuItem(R.id.itemRefresh)
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Rate Light CHAT", shadowOf(dialog).title)
        confirm()
        // Answering yes stores isRated as 1 and opens the app's store page.
        assertEquals(1, rated.getInt("isRated", 0))
        var market: Intent?
        do market = shadowOf(main).nextStartedActivity while (market?.action != Intent.ACTION_VIEW)
        assertEquals("market://details?id=com.app.light.chat", market!!.data.toString())
        // Resetting the dialog record makes the next check see only dialogs shown after this
        // point.
        ShadowAlertDialog.reset()
        shadowOf(main).clickMenuItem(R.id.itemRefresh)
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        // Once the app is rated, a minute after a refresh brings no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun aMainScreenClosedBeforeItsLoadsEndIsLeftAlone() {
        Backend.signIn(Backend.newUser())
        // The loads stay held until the screen is destroyed, so their results arrive for an
        // activity that has already been destroyed.
        whileTasksWait {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            waitFor { controller.get().findViewById<View>(R.id.rv_my_messages) != null }
            controller.destroy()
        }
        // 60 seconds also cover the rate prompt's minute, so an empty dialog list shows that
        // neither the loads nor the timer showed anything.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun activeTabListsTheOtherUsersButBlockedOnesWithAnAdFirst() {
        val me = Backend.newUser()
        val shown = Backend.newUser(age = 33)
        val newest = Backend.newUser()
        val blocked = Backend.newUser()
        // The block is stored in the session before the screen loads, so getUsers leaves that user
        // out.
        Session(RuntimeEnvironment.getApplication()).setCurrentBlockUser(blocked.id)
        val main = openMain(me)
        // Every user but me and the blocked one, newest first, after an ad and one more before each nine.
        fun rows() = (users() - 2).let { it + (it + 8) / 9 }
        val list = main.findViewById<RecyclerView>(R.id.rv_online_users).settled(rows())
        // Row 0 is the ad, shown as a text view reading "Ad".
        waitFor { (list.getChildAt(0) as TextView).text == "Ad" }
        assertEquals(newest.userName, list.getChildAt(1).findViewById<TextView>(R.id.user_user_name).text)
        val row = list.getChildAt(2)
        assertEquals(shown.userName, row.findViewById<TextView>(R.id.user_user_name).text)
        // The status line shows the user's age.
        assertEquals("33", row.findViewById<TextView>(R.id.user_user_status).text)
        row.performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(Chat::class.java.name, chat.component!!.className)
        assertEquals(shown.id, chat.getIntExtra("send_to", 0))

        // Adding a user and pulling to refresh makes rows() count one more, which the list has to
        // reach.
        Backend.newUser()
        main.findViewById<SwipeRefreshLayout>(R.id.users_swipe_container).pull()
        list.settled(rows())
    }

    @Test
    fun uploadPhotoStoresThePickedImageAndRefusesOtherFiles() {
        val me = Backend.newUser()
        Backend.signIn(me)
        val upload = Robolectric.buildActivity(UploadPhoto::class.java).setup().get()
        assertEquals("  ${me.userName}", upload.supportActionBar!!.title)
        // Simulates the document picker: the cursor gives the name and size, the input stream
        // gives the bytes, and the result returns the uri.
        fun pick(name: String, bytes: ByteArray) {
            upload.findViewById<Button>(R.id.btnUploadFile).performClick()
            val picker = shadowOf(upload).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            val uri = Uri.parse("content://documents/$name")
            shadowOf(upload.contentResolver).setCursor(uri, RoboCursor().apply {
                setColumnNames(listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                setResults(arrayOf(arrayOf(name, bytes.size.toLong())))
            })
            shadowOf(upload.contentResolver).registerInputStream(uri, bytes.inputStream())
            shadowOf(upload).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // A text file is refused with an error toast.
        pick("notes.txt", "text".toByteArray())
        waitFor { ShadowToast.getTextOfLatestToast() == "Error uploading file" }
        val png = File("src/main/res/drawable/female.png").readBytes()
        pick("me.png", png)
        // A successful upload restarts the app.
        awaitRestart()
        // The picked image is copied under the app's files folder in light_chat before it is sent.
        assertTrue(File(upload.filesDir, "light_chat/me.png").readBytes().contentEquals(png))
        val user = serverUser(me.id)
        assertTrue(user.getString("thumbName").contains("thumbs"))
        assertTrue(File(Backend.dataDir, "photos/" + user.getString("imageName").substringAfterLast('/')).readBytes().contentEquals(png))
    }

    @Test
    fun moreTabRemovesThePhotoAndLogsOut() {
        val me = Backend.newUser()
        // The photo is uploaded through User directly so that the More tab has one to remove.
        assertTrue(me.uploadfile(File("src/main/res/drawable/male.png"), "image/png"))
        val main = openMain(me)
        // Page 2 is the More tab.
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        waitFor { main.findViewById<TextView>(R.id.txtUserName)?.text == me.userName }
        main.findViewById<Button>(R.id.btnRemoveImage).performClick()
        confirm()
        awaitRestart()
        // Removing the photo sets imgId back to 0 on the server.
        assertEquals(0, serverUser(me.id).getInt("imgId"))

        main.findViewById<Button>(R.id.btnLogOut).performClick()
        // Log out ends the process: the test's JVM stays.
        System.setSecurityManager(object : SecurityManager() {
            // Throws instead of letting the log out end the JVM.
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            // Allows every other check, so that setting the manager and clearing it again go
            // through.
            override fun checkPermission(perm: Permission) {}
        })
        try {
            // The confirmed log out reaches System.exit, which the manager turns into this
            // exception.
            assertThrows(SecurityException::class.java) { confirm() }
        } finally {
            System.setSecurityManager(null)
        }
        // The session was cleared before the exit was attempted.
        assertEquals(0, currentUserID())
    }
}
