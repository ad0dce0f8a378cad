/*
 * Shows chat messages in a RecyclerView with two layouts: one for messages whose user_id matches
 * the session's current user ID, another for all others. getItemViewType picks the type,
 * onCreateViewHolder inflates the matching layout, and bindMessage repeats the same ID test to
 * fill that layout's views.
 */
package com.app.light.chat.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.app.light.chat.R
import com.app.light.chat.models.ChatMessage
import com.app.light.chat.models.Session
import com.app.light.chat.models.User

class ChatRecyclerViewAdapter(private val context: Context, private val currentUser: User, private val messageList: ArrayList<ChatMessage>) : RecyclerView.Adapter<ChatRecyclerViewAdapter.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and read back by onCreateViewHolder, so the two
     * values must stay distinct.
     */
    private val MESSAGE_OTHER_VIEW = 1
    private var MESSAGE_SELF_VIEW = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = if (viewType == MESSAGE_SELF_VIEW) R.layout.item_message_self else R.layout.item_message_other
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return messageList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindMessage(messageList[position])
    }

    override fun getItemViewType(position: Int): Int {
        // A new Session is built from the context on every call just to read the current user ID.
        return if (messageList[position].user_id == Session(context).currentUserID) {
            MESSAGE_SELF_VIEW
        } else {
            MESSAGE_OTHER_VIEW
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        fun bindMessage(message: ChatMessage) {

            // This must give the same answer as getItemViewType, because each branch looks up view
            // IDs that exist only in the layout that type inflated; a mismatch would hand null to
            // the text assignment.
            if (message.user_id == Session(context).currentUserID) {
                itemView.findViewById<AppCompatTextView>(R.id.selfMessageText).text = message.message
                itemView.findViewById<TextView>(R.id.selfMessageDate).text = message.date
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.otherMessageText).text = message.message
                itemView.findViewById<TextView>(R.id.otherMessageDate).text = message.date
            }
        }
    }

}
