/*
 * Robolectric tests of the app's start. After a one-second delay the splash screen opens the main
 * screen, and with no session the main screen hands over to PrepareApp. Before either the login or
 * the registration form, PrepareApp shows a terms dialog. That dialog opens its two links, does
 * nothing on Cancel and goes on on Done. LoginForm checks its two fields before it asks for the
 * terms.
 */
package com.app.light.chat

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.app.light.chat.Activities.LoginForm
import com.app.light.chat.Activities.PrepareApp
import com.app.light.chat.Activities.RegisterForm
import com.app.light.chat.Activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {
    @Test
    fun splashOpensMainWhichHandsOverToPrepareAppWithoutSession() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing is started until the splash delay has run on the main looper.
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(splash.isFinishing)
        // next waits for each start in turn; MainActivity, finding no session, starts PrepareApp
        // and finishes.
        val main = next(MainActivity::class.java)
        val prepare = next(PrepareApp::class.java)
        assertTrue(main.isFinishing)
        assertEquals("Log in", prepare.findViewById<Button>(R.id.btn_login).text)
        assertEquals("Register", prepare.findViewById<Button>(R.id.btn_register).text)
        // Prints the screen that was reached and its two button texts to the test output.
        println("Light Chat reached ${prepare.javaClass.simpleName}: " +
            listOf(R.id.btn_login, R.id.btn_register).joinToString { prepare.findViewById<Button>(it).text })
    }

    /**
     * Returns the latest dialog and asserts that it is showing.
     */
    private fun terms(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    @Test
    fun termsDialogCancelsOpensLinksAndGoesOn() {
        val prepare = Robolectric.buildActivity(PrepareApp::class.java).setup().get()
        prepare.findViewById<Button>(R.id.btn_login).performClick()
        // The privacy link opens a view intent outside the app.
        terms().findViewById<TextView>(R.id.privacy_link).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(prepare).nextStartedActivity.action)
        terms().findViewById<TextView>(R.id.term_link).performClick()
        assertTrue(shadowOf(prepare).nextStartedActivity.data.toString().endsWith("terms.html"))
        val dialog = terms()
        // Cancel closes the dialog without starting anything.
        dialog.findViewById<Button>(R.id.btnCancel).performClick()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(prepare).nextStartedActivity)

        prepare.findViewById<Button>(R.id.btn_login).performClick()
        // Done goes on to the form of the button that was pressed, here LoginForm.
        terms().findViewById<Button>(R.id.btnDone).performClick()
        val login = next(LoginForm::class.java)
        prepare.findViewById<Button>(R.id.btn_register).performClick()
        terms().findViewById<Button>(R.id.btnDone).performClick()
        next(RegisterForm::class.java)

        // LoginForm asks for the terms only once both fields are filled.
        login.findViewById<Button>(R.id.btn_submit).performClick()
        // With both fields empty, the form shows a toast instead of the dialog.
        assertEquals("Please enter a valid username or password", ShadowToast.getTextOfLatestToast())
        login.findViewById<EditText>(R.id.et_user_name).setText("someone")
        login.findViewById<EditText>(R.id.et_password).setText("pw")
        login.findViewById<Button>(R.id.btn_submit).performClick()
        assertTrue(terms().findViewById<Button>(R.id.btnDone).isShown)
        // Runs what the last click posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
