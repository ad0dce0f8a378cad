/*
 * Signs a user in with a username and password. Submit checks only that both fields are non-empty,
 * then shows the terms dialog, and only its Done button calls signIn. signIn runs User.signIn on
 * an AsyncTask and either stores the first returned user in Session and restarts the app, or shows
 * the error text. progressView switches the progress bar and the error message together and is
 * called once at start to hide both.
 */
package com.app.light.chat.Activities

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.app.light.chat.Extensions.showToast
import com.app.light.chat.R
import com.app.light.chat.models.Session
import com.app.light.chat.models.User

class LoginForm : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_form)
        // Hide both the spinner and the error message until an attempt is made.
        progressView(false,false)


        val toolBar: Toolbar = findViewById(R.id.loginToolBar)
        setSupportActionBar(toolBar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.title = "Sign In"


        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            // `or` does not short-circuit, so both fields are read; either empty field fails the
            // check, but whitespace counts: "  " has length 2 and passes.
            val errorInput = (findViewById<EditText>(R.id.et_user_name).text.length == 0) or (findViewById<EditText>(R.id.et_password).text.length == 0)
            if (errorInput){
                applicationContext.showToast("Please enter a valid username or password")
            }else{
                this.checkUserTerms()
            }
        }

    }


    /**
     * A new dialog is built on every submit; the two links open in a browser via ACTION_VIEW,
     * Cancel only dismisses, and Done dismisses and then starts the sign-in.
     */
    private fun checkUserTerms() {
        val alertDialog = Dialog(this)
        alertDialog.setContentView(R.layout.terms)
        alertDialog.setTitle("Accept the service terms")

        var privacy_link = alertDialog.findViewById<TextView>(R.id.privacy_link);
        privacy_link.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://lightchat.example/terms/privacy.html"))
            startActivity(browserIntent)
        }

        var term_link = alertDialog.findViewById<TextView>(R.id.term_link);
        term_link.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://lightchat.example/terms/terms.html"))
            startActivity(browserIntent)
        }

        alertDialog.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            alertDialog.dismiss()
        }

        alertDialog.findViewById<Button>(R.id.btnDone).setOnClickListener {
            alertDialog.dismiss()

            signIn()
        }


        alertDialog.show()
    }

    private fun signIn() {

        this.progressView(true, false);

        // The field texts are copied into this User before the task starts, so edits typed while
        // the request runs do not change it.
        val user = User()
        user.userName = findViewById<EditText>(R.id.et_user_name).text.toString()
        user.password = findViewById<EditText>(R.id.et_password).text.toString()

        // The local task starts itself in init, so the MakeRequest() call below is what launches
        // it; doInBackground runs off the main thread and onPostExecute runs back on it.
        class MakeRequest : AsyncTask<Void, Void, ArrayList<User> >() {
            init {
                execute()
            }
            override fun doInBackground(vararg params: Void?): ArrayList<User> {
                return user.signIn()
            }

            override fun onPostExecute(result: ArrayList<User>?) {
                super.onPostExecute(result)
                // An empty list means no match: the spinner is hidden and the error text shown,
                // and the user can submit again.
                if(result!!.size == 0) {
                    progressView(false,true)
                }else {
                    // Only the first user is used if several come back; it is stored before
                    // restartApp is called, so the session already holds it then.
                    val loggedUser = result.get(0)
                    Session(applicationContext).setCurrentUser(loggedUser)
                    Session(applicationContext).restartApp()
                }
            }
        }

        MakeRequest()
    }

    /**
     * Each flag maps to one view: progress true shows the bar, errMessage true shows the error
     * text, and false hides that view with GONE.
     */
    fun progressView(progress: Boolean, errMessage: Boolean){
        val errorMessage = findViewById<TextView>(R.id.edtErrorMessage)
        val visibility =  if(errMessage) View.VISIBLE else View.GONE
        errorMessage.setVisibility(visibility)
        findViewById<ProgressBar>(R.id.loginProgressBar).visibility = if(progress) View.VISIBLE else View.GONE
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


}
