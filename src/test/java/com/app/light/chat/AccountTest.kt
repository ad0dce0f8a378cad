package com.app.light.chat

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.app.light.chat.Activities.LoginForm
import com.app.light.chat.Activities.PrepareApp
import com.app.light.chat.Activities.ProfileConfirm
import com.app.light.chat.Activities.RegisterForm
import com.app.light.chat.models.Session
import com.app.light.chat.models.User
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Example: with selected index 0, choosing the item at index 5 clicks row 4 of the open list; an
 * item before the selected one keeps its own index.
 */
fun MaterialSpinner.choose(item: String) {
    val index = getItems<String>().indexOf(item)
    // The open list leaves out the item that is selected.
    listView.performItemClick(null, if (index > selectedIndex) index - 1 else index, 0)
}

/**
 * Presses Done on the most recent dialog, the terms dialog the forms show before they send their
 * request.
 */
fun accept() = ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnDone).performClick()

/** Waits for the app to restart at MainActivity, as Session.restartApp does. */
fun awaitRestart() = assertTrue(started(MainActivity::class.java).flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

/**
 * Reads the id of the signed-in user from the session; the tests expect 0 when nobody is signed
 * in.
 */
fun currentUserID() = Session(RuntimeEnvironment.getApplication()).currentUserID

fun serverUser(id: Int) = Backend.rows("users").single { it.getInt("id") == id }

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    @Test
    fun registerChecksTheFormInOrderThenCreatesAndSignsInTheUser() {
        val form = Robolectric.buildActivity(RegisterForm::class.java).setup().get()
        fun field(id: Int, text: String) = form.findViewById<EditText>(id).setText(text)
        fun submitShows(toast: String) {
            form.findViewById<Button>(R.id.btn_reg_done).performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        val name = "reg${System.nanoTime()}"
        // Each submit shows only the first failing check, so the fields are filled one by one in
        // the form's order. "abc" has 3 characters, one short of the minimum.
        field(R.id.et_reg_user_name, "abc")
        submitShows("Your username must be at least 4 characters long!")
        field(R.id.et_reg_user_name, name)
        submitShows("Please provide a valid password!")
        field(R.id.et_reg_password, "pw")
        submitShows("Please provide valid username and password!")
        field(R.id.et_reg_re_password, "px")
        submitShows("You must enter the same password twice in order to confirm it.")
        field(R.id.et_reg_re_password, "pw")
        submitShows("Please provide a valid age")
        form.findViewById<MaterialSpinner>(R.id.user_selected_age).choose("30")
        submitShows("Please provide a valid gender")
        // The form's "Female" is stored on the server as "Woman", as the assertions below check.
        form.findViewById<MaterialSpinner>(R.id.user_selected_gender).choose("Female")
        form.findViewById<Button>(R.id.btn_reg_done).performClick()
        accept()
        // A restart follows only a successful sign-up, so the new user's id is in the session
        // after it.
        awaitRestart()
        val user = serverUser(currentUserID())
        assertEquals(name, user.getString("userName"))
        assertEquals(30, user.getInt("age"))
        assertEquals("Woman", user.getString("gender"))
        // registration_type 1 marks an account made with the form.
        assertEquals(1, user.getInt("registration_type"))

        // The same name again is refused.
        val again = Robolectric.buildActivity(RegisterForm::class.java).setup().get()
        again.findViewById<EditText>(R.id.et_reg_user_name).setText(name)
        again.findViewById<EditText>(R.id.et_reg_password).setText("pw")
        again.findViewById<EditText>(R.id.et_reg_re_password).setText("pw")
        again.findViewById<MaterialSpinner>(R.id.user_selected_age).choose("18")
        again.findViewById<MaterialSpinner>(R.id.user_selected_gender).choose("Male")
        again.findViewById<Button>(R.id.btn_reg_done).performClick()
        accept()
        val error = again.findViewById<TextView>(R.id.edt_reg_error_message)
        // The refusal arrives after the request has run in the background, so the test runs the
        // looper until the error view is shown.
        waitFor { error.visibility == View.VISIBLE }
        assertEquals("Sorry the username already taken, please choose another!", error.text)
    }

    @Test
    fun signInRefusesAWrongPasswordAndSignsInWithTheRightOne() {
        val user = Backend.newUser()
        val form = Robolectric.buildActivity(LoginForm::class.java).setup().get()
        val error = form.findViewById<TextView>(R.id.edtErrorMessage)
        // The error view starts hidden, so it becoming visible below proves that the refusal
        // showed it.
        assertEquals(View.GONE, error.visibility)
        form.findViewById<EditText>(R.id.et_user_name).setText(user.userName)
        form.findViewById<EditText>(R.id.et_password).setText("wrong")
        form.findViewById<Button>(R.id.btn_submit).performClick()
        accept()
        waitFor { error.visibility == View.VISIBLE }
        // A refused sign-in leaves no user in the session.
        assertEquals(0, currentUserID())

        form.findViewById<EditText>(R.id.et_password).setText(user.password)
        form.findViewById<Button>(R.id.btn_submit).performClick()
        accept()
        awaitRestart()
        assertEquals(user.id, currentUserID())
    }

    @Test
    fun facebookSignInCreatesATypeThreeAccountOnceThenSignsItIn() {
        val fbId = "fb${System.nanoTime()}"
        val prepare = Robolectric.buildActivity(PrepareApp::class.java).setup().get()
        // Called with a display name and a Facebook id; the id is stored as faceUserName, as the
        // next assertions check.
        prepare.initFBUser("Face $fbId", fbId)
        awaitRestart()
        val id = currentUserID()
        val user = serverUser(id)
        assertEquals(fbId, user.getString("faceUserName"))
        assertEquals(3, user.getInt("registration_type"))
        // No password shared by Facebook accounts opens this one through the form.
        assertTrue(User().apply { userName = "Face $fbId"; password = "PASSWORD_PLACEHOLDER" }.signIn().isEmpty())
        // Kept so the second Facebook sign-in can be checked to add no user row.
        val users = Backend.data().getJSONArray("users").length()

        // Such a new user, 18 and "Man", confirms the profile from the main screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity starts ProfileConfirm on its own for this user, so next waits for that
        // start.
        val confirm = next(ProfileConfirm::class.java)
        val done = confirm.findViewById<Button>(R.id.edit_btnDone)
        done.performClick()
        assertEquals("Please provide a valid age", ShadowToast.getTextOfLatestToast())
        confirm.findViewById<MaterialSpinner>(R.id.edit_user_selected_age).choose("25")
        done.performClick()
        assertEquals("Please provide a valid gender", ShadowToast.getTextOfLatestToast())
        confirm.findViewById<MaterialSpinner>(R.id.edit_user_selected_gender).choose("Female")
        done.performClick()
        // A valid age and gender close the screen after saving them on the server.
        assertTrue(confirm.isFinishing)
        assertEquals(25, serverUser(id).getInt("age"))
        assertEquals("Woman", serverUser(id).getString("gender"))

        // Signs out, so the second initFBUser has to find the existing account by faceUserName.
        Session(prepare).logOf()
        Robolectric.buildActivity(PrepareApp::class.java).setup().get().initFBUser("Face $fbId", fbId)
        awaitRestart()
        assertEquals(id, currentUserID())
        // An unchanged row count shows that no second account was made.
        assertEquals(users, Backend.data().getJSONArray("users").length())
    }
}
