/*
 * Collects a new account's username, password, password confirmation, age and gender, then
 * validates them and asks the user to accept the service terms. If accepted, it registers the
 * account on a background task. The Done button runs checkValidation, then checkUserTerms, whose
 * dialog calls signTo. signTo's background task signs the user up and then updates the profile. On
 * success it stores the returned user in Session and restarts the app; on an empty result it calls
 * checkForError. The text fields are read only during validation, while the two spinner listeners
 * write age and gender whenever the selection changes.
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
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.app.light.chat.R
import com.app.light.chat.models.Session
import com.app.light.chat.models.User
import com.jaredrummler.materialspinner.MaterialSpinner

class RegisterForm : AppCompatActivity() {

    /**
     * checkValidation copies the text inputs into username, password and re_password on each run;
     * age and gender are set by the spinner listeners and hold an empty string while the
     * placeholder item is selected.
     */
    private var username: String = ""
    private var password: String = ""
    private var re_password: String = ""
    private var age: String = ""
    private var gender: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_form)
        val progressBar = findViewById<ProgressBar>(R.id.registerProgressBar)
        val errorTxt: TextView = findViewById(R.id.edt_reg_error_message)
        // The progress bar and the error text stay hidden until a request starts or fails.
        progressBar.visibility = View.GONE
        errorTxt.visibility = View.GONE

        val myToolbar: Toolbar = findViewById(R.id.registrationToolBar)
        setSupportActionBar(myToolbar)

        // The Up arrow this enables arrives in onOptionsItemSelected as android.R.id.home.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("Registration")

        initAges()
        initGender()
        findViewById<Button>(R.id.btn_reg_done).setOnClickListener {
            // Only a form that passes every check reaches the terms dialog, so signTo never runs
            // on unvalidated input.
            if ( checkValidation()==false) return@setOnClickListener
            checkUserTerms()
        }

    }

    /**
     * Only the dialog's Done button leads to signTo; Cancel just dismisses it and leaves the form
     * as filled in, so the user can press Done again.
     */
    private fun checkUserTerms() {

        val dialog = Dialog(this)
        dialog.setContentView(R.layout.terms)
        dialog.setTitle("Accept the service terms")
        // Each link opens the page in a browser through an ACTION_VIEW intent and leaves the
        // dialog open.
        dialog.findViewById<TextView>(R.id.privacy_link).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse("https://app-host.example/terms/privacy.html"))
            startActivity(intent)
        }
        dialog.findViewById<TextView>(R.id.term_link).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse("https://app-host.example/terms/terms.html"))
            startActivity(intent)
        }
        dialog.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        // The dialog is closed before the request starts, so the activity's progress bar is
        // visible during the upload.
        dialog.findViewById<Button>(R.id.btnDone).setOnClickListener {
            dialog.dismiss()
            signTo()
        }
        dialog.show()
    }

    private fun signTo() {

        val user = User()
        val progressBar = findViewById<ProgressBar>(R.id.registerProgressBar)
        progressBar.visibility = View.VISIBLE
        user.userName = username
        user.password = password
        // Validation rejects an empty age, so here age holds one of the spinner items from 18 to
        // 60, which toInt parses.
        user.age = age.toInt()
        user.gender = gender
        // Every account made through this form gets the same fixed email and registration_type 1.
        user.email = "info@app-host.example"
        user.registration_type = 1
        // The local task starts itself in init, so constructing it at the end of signTo is what
        // runs the request.
        class MakeRequest(private val user: User) : AsyncTask<Void, Void, ArrayList<User>>()
        {
            init {
                this.execute()
            }
            // Registers the account, then stores the profile details of the new user
            override fun doInBackground(vararg params: Void?): ArrayList<User> {
                // The first returned user is examined, and an id above 0 counts as a successful
                // sign-up. Age, gender and descr from the form's user are then copied onto it and
                // sent with upDate, whose list becomes the result.
                val result = this.user.signTo()
                val usr = result.get(0)
                if (usr.id>0)
                {
                    usr.age = this.user.age
                    usr.gender = this.user.gender
                    usr.descr = this.user.descr
                    return usr.upDate()
                }
                else
                {
                    // An empty list is the failure signal that onPostExecute checks for.
                    return ArrayList()
                }

            }
            override fun onPostExecute(result: ArrayList<User>?) {
                super.onPostExecute(result)
                // Any empty result, whatever its cause, is shown as a taken username.
                if (result!!.size ==0) {
                    checkForError()
                } else {
                    val user = result[0]
                    // The first user from the update becomes the current session user before the
                    // app restarts.
                    Session(applicationContext).setCurrentUser(user)
                    Session(applicationContext).restartApp()
                }
            }
        }
        MakeRequest(user)
    }

     /**
      * Shows the error text and hides the progress bar, leaving the form filled so the user can
      * change the username and press Done again.
      */
     internal fun checkForError() {
        val errorTxt: TextView = findViewById(R.id.edt_reg_error_message)
        errorTxt.visibility = View.VISIBLE
        errorTxt.setText("Sorry the username already taken, please choose another!")
        val progressBar = findViewById<ProgressBar>(R.id.registerProgressBar)
        progressBar.visibility = View.GONE
    }

     /**
      * Runs the checks in a fixed order, and the first one that fails shows a long toast and
      * returns false. For example, username "abc" (3 characters) fails the first check even when
      * the passwords match. The password then, only if non-empty, must equal its confirmation.
      */
     private fun checkValidation(): Boolean {
        username = findViewById<EditText>(R.id.et_reg_user_name).text.toString()
        password = findViewById<EditText>(R.id.et_reg_password).text.toString()
        re_password = findViewById<EditText>(R.id.et_reg_re_password).text.toString()

        // A length of 3 or less is rejected, so "abcd" is the shortest accepted username.
        if (username.length <= 3) {
            Toast.makeText(
                baseContext,
                "Your username must be at least 4 characters long!",
                Toast.LENGTH_LONG
            ).show()
            return false
        } else {
           // The username is at least 4 characters here, so this branch only catches an empty
           // password.
           if (username.isEmpty()||password.isEmpty()) {
                Toast.makeText(baseContext, "Please provide a valid password!", Toast.LENGTH_LONG).show()
                return false
            } else {

                // The password is non-empty here, so this branch only catches an empty
                // confirmation.
                if (password.isEmpty()||re_password.isEmpty()) {
                    Toast.makeText(
                        baseContext,
                        "Please provide valid username and password!",
                        Toast.LENGTH_LONG
                    ).show()
                    return false
                } else {
                    // The comparison is exact and case-sensitive, so "Secret" and "secret" do not
                    // match.
                    if (password != re_password) {
                        Toast.makeText(
                            baseContext,
                            "You must enter the same password twice in order to confirm it.",
                            Toast.LENGTH_LONG
                        ).show()
                        return false
                    } else {
                        if (age == "") {
                            Toast.makeText(
                                baseContext,
                                "Please provide a valid age",
                                Toast.LENGTH_LONG
                            ).show()
                            return false
                        } else {

                            if (gender == "") {
                                Toast.makeText(
                                    baseContext,
                                    "Please provide a valid gender",
                                    Toast.LENGTH_LONG
                                ).show()
                                return false
                            } else {
                                return true
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Position 0 is the placeholder and clears gender. At any later position, "Male" is stored as
     * "Man" and every other item is stored as "Woman".
     */
    private fun initGender() {
        val stringItems = arrayOf("--Choose gender--", "Male", "Female")
        findViewById<MaterialSpinner>(R.id.user_selected_gender).apply {
            setItems(*stringItems)
            setOnItemSelectedListener(
                MaterialSpinner.OnItemSelectedListener<String> { view, position, id, item ->

                    if (position > 0) {
                        gender = if (item.toString()=="Male") "Man"  else "Woman"
                    } else{
                        gender = ""
                    }
                })
        }

    }

    /**
     * Offers ages 18 through 60 after a placeholder at position 0, which clears age so validation
     * fails until a real age is picked.
     */
    private fun initAges() {
        val stringItems = arrayOf("--Choose age--", "18","19","20","21","22","23","24","25","26","27","28","29","30","31","32","33","34","35","36","37","38","39","40","41","42","43","44","45","46","47","48","49","50","51","52","53","54","55","56","57","58","59","60")
        findViewById<MaterialSpinner>(R.id.user_selected_age).apply {
            setItems(*stringItems)
            setOnItemSelectedListener(
                MaterialSpinner.OnItemSelectedListener<String> { view, position, id, item ->

                    if (position > 0) {
                        age = item.toString()
                    } else{
                        age = ""
                    }
                })
        }

    }

    /**
     * The toolbar's Up arrow closes the form; other items go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
