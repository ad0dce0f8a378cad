/*
 * Lists one row per chat message, showing the sender's round image, name, text and time, and lets
 * a row open or remove a conversation. onBindViewHolder passes each message and its position to
 * setData, which stores them on the holder. The listeners are set once per holder and read those
 * stored values when they fire, so they act on whatever row the holder last showed.
 */
package com.app.light.chat.adapter

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.app.light.chat.Activities.Chat
import com.app.light.chat.R
import com.app.light.chat.models.ChatMessage
import com.app.light.chat.models.Session
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop

class MessagesListAdapter(val context: Context, private val messages: List<ChatMessage>) :
    RecyclerView.Adapter<MessagesListAdapter.MyViewHolder>() {
    companion object {
        val TAG = UsersListAdapter::class.java.simpleName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.messages_list_item, parent, false)
        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val message = messages[position]
        holder.setData(message, position)

    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var currentPosition: Int = 0
        var currentMessage: ChatMessage? = null

        init {
            // Runs at tap time against the message stored by the last setData call; a tap before
            // any bind would throw on the !! dereference.
            itemView.setOnClickListener {
                val intent = Intent(context, Chat::class.java)

                intent.putExtra("send_to", currentMessage!!.user_id)
                intent.putExtra("gender", currentMessage!!.gender)
                // CLEAR_TOP closes the activities above an existing Chat instance in the task
                // instead of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                ContextCompat.startActivity(context, intent, null)
            }

            itemView.setOnLongClickListener {
                val builder = AlertDialog.Builder(context)
                // Not cancelable, so the dialog closes only through YES or No.
                builder.setCancelable(false)
                builder.setTitle("Warning!")
                builder.setMessage("Remove message from ${currentMessage!!.userName} ?")

                builder.setPositiveButton("YES"){dialogInterface, which ->
                    currentMessage?.delete(currentPosition)
                    // Redraws every row instead of only this one; the adapter just rereads its
                    // messages list, so what disappears depends on what delete changed.
                    notifyDataSetChanged()
                }

                builder.setNegativeButton("No"){dialogInterface, which ->

                }

                val alertDialog: AlertDialog = builder.create()

                alertDialog.show()

                // Returning true consumes the long press, so no click fires when the finger lifts.
                true
            }
        }


        fun setData(message: ChatMessage?, pos: Int) {

            if (message != null) {
                // The image source comes from Session.getUserImage given these five message
                // fields, and Glide loads whatever it returns.
                val image = Session(context).getUserImage(message.imageName,message.thumbName,message.gender,message.registration_type,message.faceUserName)

                Glide.with(itemView.context)
                    .load(image)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(CircleCrop())
                    .into(itemView.findViewById(R.id.messageImageView))

                itemView.findViewById<TextView>(R.id.message_user_name).text = message.userName
                itemView.findViewById<TextView>(R.id.message_use_text).text = message.message
                itemView.findViewById<TextView>(R.id.message_time).text = message.date
            }
            // Stored after the views are filled, even when null, because both listeners read these
            // values later.
            this.currentMessage = message
            this.currentPosition = pos

        }


    }
}
