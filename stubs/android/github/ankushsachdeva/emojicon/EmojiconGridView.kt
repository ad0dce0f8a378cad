// Stand-in for the github.ankushsachdeva emojicon library (not served here): a grid of emojis,
// taken from the served io.github.rockerhieu emojicon package.
package github.ankushsachdeva.emojicon

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.GridView
import github.ankushsachdeva.emojicon.emoji.Emojicon
import io.github.rockerhieu.emojicon.emoji.People

class EmojiconGridView(context: Context, listener: () -> OnEmojiconClickedListener?) : GridView(context) {
    interface OnEmojiconClickedListener {
        fun onEmojiconClicked(emojicon: Emojicon?)
    }

    init {
        val emojis = People.DATA.map { it.emoji }
        numColumns = 8
        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, emojis)
        setOnItemClickListener { _, _, position, _ -> listener()?.onEmojiconClicked(Emojicon(emojis[position])) }
    }
}
