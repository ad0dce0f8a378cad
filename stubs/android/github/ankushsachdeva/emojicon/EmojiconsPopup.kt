// Stand-in for the github.ankushsachdeva emojicon library (not served here): a popup of emojis with
// a backspace key, shown at the bottom of rootView, over the soft keyboard when one is open.
package github.ankushsachdeva.emojicon

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow

class EmojiconsPopup(private val rootView: View, context: Context) : PopupWindow(context) {
    interface OnSoftKeyboardOpenCloseListener {
        fun onKeyboardOpen(keyBoardHeight: Int)
        fun onKeyboardClose()
    }

    fun interface OnEmojiconBackspaceClickedListener {
        fun onEmojiconBackspaceClicked(v: View)
    }

    var isKeyBoardOpen = false
        private set
    private var keyboardListener: OnSoftKeyboardOpenCloseListener? = null
    private var emojiconListener: EmojiconGridView.OnEmojiconClickedListener? = null
    private var backspaceListener: OnEmojiconBackspaceClickedListener? = null

    init {
        contentView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply {
                text = "Backspace"
                setOnClickListener { backspaceListener?.onEmojiconBackspaceClicked(it) }
            })
            addView(EmojiconGridView(context) { emojiconListener })
        }
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = (250 * context.resources.displayMetrics.density).toInt()
    }

    /** Follows the soft keyboard: the popup takes its height while it is open. */
    fun setSizeForSoftKeyboard() {
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect().also { rootView.getWindowVisibleDisplayFrame(it) }
            val keyboardHeight = rootView.rootView.height - visible.bottom
            if (keyboardHeight > 100) {
                height = keyboardHeight
                if (!isKeyBoardOpen) keyboardListener?.onKeyboardOpen(keyboardHeight)
                isKeyBoardOpen = true
            } else if (isKeyBoardOpen) {
                isKeyBoardOpen = false
                keyboardListener?.onKeyboardClose()
            }
        }
    }

    fun setOnSoftKeyboardOpenCloseListener(listener: OnSoftKeyboardOpenCloseListener) {
        keyboardListener = listener
    }

    fun setOnEmojiconClickedListener(listener: EmojiconGridView.OnEmojiconClickedListener) {
        emojiconListener = listener
    }

    fun setOnEmojiconBackspaceClickedListener(listener: OnEmojiconBackspaceClickedListener) {
        backspaceListener = listener
    }

    fun showAtBottom() = showAtLocation(rootView, Gravity.BOTTOM, 0, 0)

    /** Shows the popup while the keyboard is asked to open; it takes the keyboard's height then. */
    fun showAtBottomPending() = showAtBottom()
}
