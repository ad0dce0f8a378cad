/*
 * Shows the signed-in user's chat messages in a vertical list and loads them off the main thread.
 * onActivityCreated shows the progress bar and reads the current user ID from Session. It then
 * starts a local AsyncTask that fetches with ChatMessage().getMessages and passes the list to
 * setupRecyclerView on the main thread. A swipe-to-refresh starts another task for the same ID.
 * setupRecyclerView builds a new layout manager and adapter on every call, then hides the progress
 * bar and stops the refresh spinner.
 */
package com.app.light.chat.fragments

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.app.light.chat.R
import com.app.light.chat.adapter.MessagesListAdapter
import com.app.light.chat.models.ChatMessage
import com.app.light.chat.models.Session

/**
 * A simple [Fragment] subclass.
 */
class Messages : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_messages, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The bar stays visible until setupRecyclerView hides it, so a load that returns early
        // leaves it shown.
        requireView().findViewById<ProgressBar>(R.id.mesages_progressBar).visibility = View.VISIBLE
        // The ID is read once here, and the refresh listener reuses this captured value.
        val userId = Session(requireActivity()).currentUserID


        // Loads the user's messages in the background; starts itself on construction
        class MakeRequest(private val userId:Int,
                          private val messages : Messages) :
            AsyncTask<Void, Void, ArrayList<ChatMessage>>(){

            init {
                // Calling execute from init means constructing the task starts it. An AsyncTask
                // runs only once, so every load builds a new instance.
                execute()
            }

            override fun doInBackground(vararg params: Void?): ArrayList<ChatMessage> {
              return ChatMessage().getMessages(userId)
            }

            override fun onPostExecute(result: ArrayList<ChatMessage>?) {
                super.onPostExecute(result)
                // onPostExecute runs on the main thread, so view changes are allowed here.
                messages.setupRecyclerView(result!!)
            }
        }

        MakeRequest(messages = this,userId = userId)

       // Each pull starts its own task. Overlapping pulls can run several tasks, and each one that
       // finishes while the view exists installs a new adapter.
       requireView().findViewById<SwipeRefreshLayout>(R.id.messages_swipe_container).setOnRefreshListener {
          MakeRequest(userId = userId,messages = this)
        }
    }

    fun setupRecyclerView(messages : ArrayList<ChatMessage>){
        // A load that ends after the view is gone has nothing to show.
        if(view?.findViewById<RecyclerView>(R.id.rv_my_messages) == null){
            return
        }
        val layoutManager = LinearLayoutManager(requireActivity())
        layoutManager.orientation = RecyclerView.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.rv_my_messages).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_my_messages).hasFixedSize()
        // A refresh replaces the whole adapter rather than updating the old one's data.
        val adapter = MessagesListAdapter(requireActivity(),messages)
        requireView().findViewById<RecyclerView>(R.id.rv_my_messages).adapter = adapter
        adapter.notifyDataSetChanged()
        // The spinners are cleared only after the new adapter is in place.
        requireView().findViewById<ProgressBar>(R.id.mesages_progressBar).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(R.id.messages_swipe_container).isRefreshing = false
    }
}
