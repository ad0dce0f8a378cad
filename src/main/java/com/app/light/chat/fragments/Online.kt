/*
 * Lists users other than the signed-in one, with pull-to-refresh, and loads the list on a worker
 * thread. onActivityCreated loads the current User by session ID into `user`. The background task
 * then reads that field to call getUsers, and setupRecyclerView reads it to filter. The field must
 * therefore be set before any task starts, which the order in onActivityCreated ensures. Each
 * finished task passes its list to setupRecyclerView, which installs a new adapter and clears both
 * spinners.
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
import com.app.light.chat.adapter.UsersListAdapter
import com.app.light.chat.models.Session
import com.app.light.chat.models.User

class Online : Fragment() {

    /**
     * This is null until onActivityCreated assigns it, and that assignment comes before the first
     * task is built.
     */
    var user : User? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_online, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<ProgressBar>(R.id.user_progressBar).visibility = View.VISIBLE
        // This lookup runs on the main thread, unlike the list fetch below.
        user = User().getUserById(Session(requireActivity()).currentUserID)

        // Loads the user list in the background; starts itself on construction
        class MakeRequest(private val online : Online) : AsyncTask<Void, Void, ArrayList<User>>(){

            init {
                // Construction alone starts the task, and since an AsyncTask runs once, each
                // refresh creates a new one.
                execute()
            }

            override fun doInBackground(vararg params: Void?): ArrayList<User> {
                // Runs on a worker thread; a fragment detached by then gets no list.
                return online.activity?.let { online.user!!.getUsers(activity = it) } ?: ArrayList()
            }

            override fun onPostExecute(result: ArrayList<User>?) {
                super.onPostExecute(result)
                // This resolves to the enclosing fragment, the same instance held as `online`.
                setupRecyclerView(result!!)
            }
        }

        MakeRequest(online = this)

        // Every pull starts an independent task, and overlapping pulls each replace the adapter
        // when they finish.
        requireView().findViewById<SwipeRefreshLayout>(R.id.users_swipe_container).setOnRefreshListener {
          MakeRequest(online = this)
        }
    }

    fun setupRecyclerView(users : ArrayList<User>){
        // A load that ends after the view is gone has nothing to show.
        if(view?.findViewById<RecyclerView>(R.id.rv_online_users) == null){
            return
        }

        // The current user is dropped wherever the list has them.
        users.removeAll { it.id == user!!.id }

        // LinearLayoutManager is vertical by default, so no orientation is set here.
        val layoutManager = LinearLayoutManager(requireActivity())
        requireView().findViewById<RecyclerView>(R.id.rv_online_users).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_online_users).hasFixedSize()
        // The adapter receives the same list that removeAll just changed. For example, ids 3, 7, 3
        // with current user 3 leave only 7.
        val adapter = UsersListAdapter(requireActivity(),users)
        requireView().findViewById<RecyclerView>(R.id.rv_online_users).adapter = adapter
        adapter.notifyDataSetChanged()
        requireView().findViewById<ProgressBar>(R.id.user_progressBar).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(R.id.users_swipe_container).isRefreshing = false
    }
}
