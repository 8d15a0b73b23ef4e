/*
 * A chat-style input row: an edit text, a send button and a progress view inflated from one
 * layout. The secondary constructor sets the keyboard type from a ChatInputType and, for dates,
 * mobile numbers and CPF, adds a MaskUtil text mask. addToContainer must run before
 * enableDisableLoading has any effect, because the loading toggle checks that container is set and
 * attached to a parent. setOnClickListener sends taps on the row, the edit text and the button to
 * one listener.
 */
package br.com.qualerio.progress.presentation.view.dialog

import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.constraintlayout.widget.ConstraintLayout

import br.com.qualerio.progress.R
import br.com.qualerio.progress.util.MaskUtil
import br.com.qualerio.progress.util.MaskUtil.MaskType

@Suppress("FINITE_BOUNDS_VIOLATION_IN_JAVA")
class LoginChatEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    val edtMessage: EditText
    val buttonMessage: View
    val progress: View
    lateinit var container: View

    var inputType = ChatInputType.EMAIL

    init {
        inflate(context, R.layout.footer_login_chat_text_input, this)

        edtMessage = findViewById(R.id.edtMessage)
        buttonMessage = findViewById(R.id.buttonSendMessage)
        progress = findViewById(R.id.buttonSendMessageProgress)

    }

    /**
     * Chains to the primary constructor first, so the edit text is already found when its keyboard
     * type is set here.
     */
    constructor(context: Context, inputType: ChatInputType) : this(context) {
        this.inputType = inputType

        when (inputType) {
            ChatInputType.EMAIL -> {
                edtMessage.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            ChatInputType.NAME -> {
                edtMessage.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            }
            ChatInputType.PASSWORD -> {
                edtMessage.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            ChatInputType.WEIGHT -> {
                edtMessage.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
            ChatInputType.HEIGHT -> {
                edtMessage.inputType = InputType.TYPE_CLASS_NUMBER
            }
            ChatInputType.DATE -> {
                edtMessage.inputType = InputType.TYPE_CLASS_NUMBER
                // The mask listener rewrites the text as the user types, using MaskType.Date.
                edtMessage.addTextChangedListener(MaskUtil.insert(edtMessage, MaskType.Date))
            }
            ChatInputType.MOBILE -> {
                edtMessage.inputType = InputType.TYPE_CLASS_NUMBER
                edtMessage.addTextChangedListener(MaskUtil.insert(edtMessage, MaskType.Mobile))
            }
            ChatInputType.CPF -> {
                edtMessage.inputType = InputType.TYPE_CLASS_NUMBER
                edtMessage.addTextChangedListener(MaskUtil.insert(edtMessage, MaskType.CPF))
            }
            else -> {
                edtMessage.inputType = InputType.TYPE_CLASS_TEXT
            }
        }
    }

    /**
     * Looks up the view by an id from the io.intercom resource package, detaches it from any
     * current parent and adds it to the given parent. A view can have only one parent, so addView
     * would fail without the removal.
     */
    fun addToContainer(parent: ViewGroup) {
        this.container = findViewById(io.intercom.android.R.id.container)

        if (container.parent != null) {
            (container.parent as ViewGroup).removeView(container)
        }

        parent.addView(container)
    }

    fun setFocus() {
        edtMessage.requestFocus()
        buttonMessage.bringToFront()
    }


    /**
     * Each constant carries its own integer code, from 0 for TEXT to 8 for NAME.
     */
    enum class ChatInputType(val inputType: Int) {
        TEXT(0),
        EMAIL(1),
        PASSWORD(2),
        WEIGHT(3),
        HEIGHT(4),
        DATE(5),
        MOBILE(6),
        CPF(7),
        NAME(8)
    }

    /**
     * Empty text fails before the regex runs. Otherwise the whole string must match the platform
     * email pattern.
     */
    fun isValidEmail(text: String): Boolean {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches()
    }


    fun getValidationError(): String {
        return ""
    }

    /**
     * Flips between loading and idle, using the progress view's visibility as the state. While
     * loading, the send button is hidden and disabled along with all its children. Nothing changes
     * until addToContainer has placed the container in a parent.
     */
    fun enableDisableLoading() {
        if (::container.isInitialized && container.parent != null) {

            if (progress.visibility != View.VISIBLE) {
                progress.visibility = View.VISIBLE
                buttonMessage.visibility = View.INVISIBLE
                enableDisableView(buttonMessage, false)

            } else {
                progress.visibility = View.GONE
                buttonMessage.visibility = View.VISIBLE
                enableDisableView(buttonMessage, true)
            }
        }
    }

    /**
     * Making the edit text non-focusable stops it opening the keyboard, so a tap on it counts as a
     * click.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        edtMessage.isFocusable = false

        edtMessage.setOnClickListener(l)
        buttonMessage.setOnClickListener(l)
    }

    /**
     * Walks down the view tree so every nested child gets the same enabled state.
     */
    fun enableDisableView(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                enableDisableView(view.getChildAt(i), enabled)
            }
        }
    }

}
