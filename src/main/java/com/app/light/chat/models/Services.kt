/*
 * Holds process-wide counters, ad limits and backend addresses; Session.setPagerTitle writes
 * currentOnlineUsers and currentChats.
 */
package com.app.light.chat.models

var currentOnlineUsers = 0
var currentChats = 0
var adsChatCounter = 0

val max_ad_per_item = 10
val adsMaxChatCount = 4
const val deff_user_age_fb = 18
const val deff_reg_type_fb = 3

const val native_ads = "ca-app-pub-0000000000000000/0000000000"

const val inter_ads = "ca-app-pub-0000000000000000/0000000000"


const val light_chat_subscribe = "light_chat_subscribe"


/* url: the system property light.chat.root_url points the app at another backend */
val root_url: String = System.getProperty("light.chat.root_url", "https://chat-backend.example/app/")

/**
 * All three URLs are built once from root_url, so the property must be set before these values are
 * first read.
 */
val photo_url = "${root_url}services/upload.php/"
val base_chat_url = "${root_url}chat/chat.php"
val base_user_url = "${root_url}services/user.php"
