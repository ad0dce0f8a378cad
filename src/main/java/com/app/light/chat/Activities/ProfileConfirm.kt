/*
 * Lets the current session user complete their profile with an age and a gender. Spinner listeners
 * write the chosen items into the age and gender fields, where an empty string means nothing
 * chosen. Done validates both, copies them onto the user, saves with upDate and closes the screen.
 */
package com.app.light.chat.Activities

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.app.light.chat.R
import com.app.light.chat.models.Session
import com.app.light.chat.models.User
import com.jaredrummler.materialspinner.MaterialSpinner

class ProfileConfirm: AppCompatActivity()   {
    private lateinit var user: User
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.edit_profile)

        var currentUserID = Session(this).currentUserID
        // The id comes from Session, and the !! throws if no user matches it.
        user = User().getUserById(currentUserID)!!

        val username = findViewById<TextView>(R.id.edit_username)
        username.setText(user.userName)



        // age and gender spinners
        initAges()
        initGender()



        findViewById<Button>(R.id.edit_btnDone).setOnClickListener{
            if(!checkValidation())
                return@setOnClickListener

            // Once validation passes, age holds one of the spinner's numeric items, so toInt
            // parses it, e.g. "27" gives 27.
            user.age = age.toInt()
            user.gender = gender
            user.token
            // The result of upDate is not checked; the screen finishes either way.
            user.upDate()
            finish()
        }
    }


    /**
     * Both start empty and only the spinner listeners change them, so "" marks a field not yet
     * chosen.
     */
    var age: String = ""
    var gender: String = ""


    /**
     * Age is checked first, so when both are missing only the age toast shows.
     */
    private fun checkValidation(): Boolean {
        if(age == ""){
            Toast.makeText(baseContext, "Please provide a valid age", Toast.LENGTH_LONG).show()
            return false
        }
        if(gender == ""){
            Toast.makeText(baseContext, "Please provide a valid gender", Toast.LENGTH_LONG).show()
            return false
        }
        return true

    }
    private fun initGender() {
        val spinner = findViewById<MaterialSpinner>(R.id.edit_user_selected_gender)
        spinner.setItems("--Choose gender--","Male","Female")
        spinner.setOnItemSelectedListener({
            view, position, id, item ->
            if(position >0){
                // Position 0 is the placeholder and resets the choice; "Male" is stored as "Man"
                // and any other item, here "Female", as "Woman".
                gender = if (item == "Male") "Man" else "Woman"
            }else{
                gender = ""

            }
        })
    }

    private fun initAges() {
        val spinner = findViewById<MaterialSpinner>(R.id.edit_user_selected_age)
        // Position 0 is the placeholder, and positions 1 to 43 map to ages 18 to 60.
        spinner.setItems("--Choose age--","18","19","20","21","22","23","24","25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40", "41", "42", "43", "44", "45", "46", "47", "48", "49", "50", "51", "52", "53", "54", "55", "56", "57", "58", "59", "60")
        spinner.setOnItemSelectedListener({
            view, position, id, item ->
            if(position >0){
                age = item.toString()
            }else{
                age = ""

            }
        })
    }

}
