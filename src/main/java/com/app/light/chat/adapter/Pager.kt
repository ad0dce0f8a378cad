package com.app.light.chat.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.app.light.chat.fragments.Messages
import com.app.light.chat.fragments.Online
import com.app.light.chat.fragments.Profile
import com.app.light.chat.models.currentChats
import com.app.light.chat.models.currentOnlineUsers

/**
 * Three fixed tabs: Active, Chats and More.
 */
class Pager(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    //Overriding method getItem
    override fun getItem(position: Int): Fragment
    {
        //Returning the current tabs
        return when (position) {
            // A new fragment is made per call; FragmentPagerAdapter calls this only when the page
            // is not already held.
            0 -> Online()
            1 -> Messages()
            else -> Profile()
        }

    }
    //This method return the titles fo the tabs in the tab layout
    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            // Counts are read when titles are requested, so they show new values only after the
            // tabs refresh titles.
            0 -> "Active ($currentOnlineUsers)"
            1 -> "Chats ($currentChats)"
            else -> "More"
        }
    }
    //Overriden method getCount to get the number of tabs
    override fun getCount(): Int {
        // Must match the cases in getItem and getPageTitle; higher positions all fall to Profile.
        return 3
    }
}
