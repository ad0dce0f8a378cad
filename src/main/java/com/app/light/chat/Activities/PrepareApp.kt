/*
 * Entry screen with three ways in: form login, form registration and Facebook. The two form
 * buttons record the choice in regState and show the terms dialog, whose Done opens LoginForm or
 * RegisterForm. A Facebook login reaches this activity through onActivityResult and
 * callbackManager. On success a Graph "me" request supplies the name and id, initFBUser fills the
 * shared user field, and userReg checks for an account linked to that Facebook id. An existing
 * account is stored in Session and the app restarts; otherwise loginWithFB completes the account
 * first.
 */
package com.app.light.chat.Activities

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.app.light.chat.R
import com.app.light.chat.models.Session
import com.app.light.chat.models.User
import com.app.light.chat.models.deff_reg_type_fb
import com.app.light.chat.models.deff_user_age_fb
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.facebook.login.LoginManager
import java.util.UUID

class PrepareApp : AppCompatActivity() {

    /**
     * The LoginButton callback below only fires if onActivityResult forwards results to this
     * manager.
     */
    private var callbackManager = CallbackManager.Factory.create()
    private var user = User()
    /**
     * Stays 0 until a button is pressed; Done with any value other than 1 or 3 opens nothing.
     */
    private var regState = 0 //1 = login, 3 = register


    private val EMAIL = "email"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prepare_app);

        val btn_login : Button = findViewById(R.id.btn_login)
        val btn_register : Button = findViewById(R.id.btn_register)


        btn_login.setOnClickListener {
            regState = 1
            checkUserTerms()
        }

        btn_register.setOnClickListener {
            regState = 3
            checkUserTerms()
        }

        val login_button : LoginButton = findViewById(R.id.login_button)
        login_button.setPermissions(EMAIL)
        login_button.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                // A null profile ends the flow silently, as do onCancel and onError.
                GraphRequest.newMeRequest(result.accessToken) { profile, _ ->
                    if (profile != null) initFBUser(profile.getString("name"), profile.getString("id"))
                }.executeAsync()
            }

            override fun onCancel() {}

            override fun onError(error: FacebookException) {}
        })

    }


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

            if(regState == 1)  {
                val intent = Intent(this,LoginForm::class.java)
                // With CLEAR_TOP, any activities above an existing LoginForm in the back stack are
                // cleared rather than a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }

            if(regState == 3)  {
                val intent = Intent(this,RegisterForm::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)

            }

        }


        alertDialog.show()
    }

    fun initFBUser (username:String ,fbId: String){
        user.userName =  username
        user.email = "info@lightchat.example"
        // Its own random password: the account signs in through Facebook, never with the form.
        user.password = UUID.randomUUID().toString()
        user.faceUserName = fbId
        user.registration_type = deff_reg_type_fb
        user.age = deff_user_age_fb
        user.gender = "Man"
        user.descr = "Hi, I am $username"
        userReg()
    }



    /**
     * The Facebook login screen returns here, and forwarding to callbackManager is what triggers
     * onSuccess, onCancel or onError.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Pass the activity result to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The Facebook SDK session is ended once the profile has been read; the rest of the flow uses
     * only the fields copied into user.
     */
    fun userReg(){
        LoginManager.getInstance().logOut()
        checkUserByFB()
    }

    private fun loginWithFB() {
        LoginManager.getInstance().logOut()
        class MakeRequest: AsyncTask<Void, Void, ArrayList<User> >() {
            init {
                execute()
            }
            override fun doInBackground(vararg params: Void?): ArrayList<User> {
                // The first entry from signTo is taken; an id above 0 means a record exists, so
                // the Facebook-side age, gender and description are copied onto it and saved, and
                // upDate's list is returned.
                val user_bk = user.signTo()[0]
                if(user_bk.id > 0){
                    user_bk.age = user.age
                    user_bk.gender = user.gender
                    user_bk.descr = user.descr
                    return user_bk.upDate()
                }else{
                    // An id of 0 or below yields an empty list, which onPostExecute reports as a
                    // taken username.
                    return ArrayList()
                }


            }
            override fun onPostExecute(result: ArrayList<User>?) {
                super.onPostExecute(result)
                if(result!!.size == 0)
                    Toast.makeText(applicationContext,"Sorry username already taken.Please choose another!", Toast.LENGTH_LONG).show()
                else {
                    val loggedUser = result.get(0)
                    Session(applicationContext).setCurrentUser(loggedUser)
                    Session(applicationContext).restartApp()
                }

            }
        }

        MakeRequest()
    }

    private fun checkUserByFB() {
        class MakeRequest : AsyncTask<Void, Void, User>() {
            init {
                execute()
            }
            override fun doInBackground(vararg params: Void?): User {
                // getUserByFB yields an id; above 0 the full user is loaded, with !! asserting it
                // exists, otherwise a fresh User() is returned and onPostExecute routes on its id.
                val userId = user.getUserByFB()
                return if(userId > 0) user.getUserById(userId)!! else User()
            }
            override fun onPostExecute(result: User) {
                super.onPostExecute(result)
                if(result.id > 0) {
                    Session(applicationContext).setCurrentUser(result)
                    Session(applicationContext).restartApp()
                }else{
                    loginWithFB() // no account linked to this Facebook id yet
                }
            }
        }

        MakeRequest()
    }






}
