/*
 * Lets the user write a text message, choose recipients and send it, while MessageViewModel holds
 * all the state. Typing pushes the text into viewModel.message. Three coroutines on scope collect
 * the view model's count, contacts and progress flows, and they redraw the counter, the recipient
 * slots and a progress dialog. The send button suspends on viewModel.send() and turns its
 * SendResult into a toast, and it closes the screen on success. viewModel is assigned before any
 * collector starts, because each collector reads it.
 */
package info.obvobex.startrackwebservices.message

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.flexbox.FlexboxLayout
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.ViewModelFactory
import info.obvobex.startrackwebservices.show
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class MessageActivity : AppCompatActivity() {

    /**
     * Runs on the main thread, so collectors can touch views directly. onDestroy cancels it, which
     * stops every collector and pending send.
     */
    val scope = MainScope()
    lateinit var viewModel: MessageViewModel
    private var progress: ProgressDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel =
            ViewModelProvider(
                this,
                ViewModelFactory.getInstance(application)
            ).get(MessageViewModel::class.java)

        findViewById<EditText>(R.id.message_input).afterTextChanged {
            viewModel.message = it
        }

        scope.launch {
            viewModel.count.collect {
                // The fixed 160 here matches the length limit that MessageRepository.sendMessage
                // enforces with require.
                findViewById<TextView>(R.id.message_count).text = it.toString() + "/160"
            }
        }

        Log.v("MessageActivity", "Fetch drivers")

        scope.launch {
            viewModel.contacts.collect {
                Log.v(
                    "MessageActivity",
                    "Selected contacts: $it"
                )
                // Each child of the contacts layout is a TextView slot. Child i shows contact i,
                // or it is hidden when there is no contact i. The overflow child instead shows how
                // many contacts did not fit.
                for (i in 0 until findViewById<FlexboxLayout>(R.id.contacts).childCount) {
                    val view = findViewById<FlexboxLayout>(R.id.contacts)
                        .getChildAt(i) as TextView
                    val contact = if (i < it.size) {
                        it[i]
                    } else {
                        null
                    }
                    if (view.id == R.id.contacts_overflow) {
                        // One child is the overflow view, so childCount - 1 slots hold contacts.
                        // With 5 children and 7 contacts, extra is 7 - 5 + 1 = 3. With 3 contacts
                        // it is -1, which hides the view.
                        val extra = it.size - findViewById<FlexboxLayout>(R.id.contacts).childCount + 1
                        view.text = "+$extra"
                        view.visibility = if (extra > 0) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    } else if (contact != null) {
                        view.text = contact.name + " (" + contact.phoneNumber + ")"
                        view.visibility = View.VISIBLE
                    } else {
                        view.visibility = View.GONE
                    }
                }
            }
        }

        scope.launch {
            viewModel.progress.collect {
                if (it) {
                    // A new dialog is created on every true, and a false dismisses only the most
                    // recently created one.
                    progress = ProgressDialogFragment.newInstance()
                    progress?.show(supportFragmentManager, "progress")
                } else {
                    progress?.dismiss()
                }
                // Disabling send while progress is true keeps a second send from starting before
                // the first one returns.
                findViewById<ImageButton>(R.id.message_send).isEnabled = !it
            }
        }

        findViewById<ImageButton>(R.id.message_send).setOnClickListener {
            scope.launch {
                // Launched in scope, so cancelling scope in onDestroy also cancels a send that has
                // not finished.
                val result = viewModel.send()
                when (result) {
                    MessageViewModel.SendResult.SUCCESS -> {
                        Toast.makeText(this@MessageActivity,
                                R.string.message_send_success,
                                Toast.LENGTH_LONG).show()
                        // Only a successful send closes the screen. A validation or connection
                        // failure leaves the typed message in place for another try.
                        finish()
                    }
                    MessageViewModel.SendResult.VALIDATION_FAILED -> {
                        Toast.makeText(
                            this@MessageActivity, R.string.message_send_validation_error,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    MessageViewModel.SendResult.CONNECTION_ERROR -> {
                        Toast.makeText(
                            this@MessageActivity,
                            R.string.message_send_connection_error,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }

        findViewById<ImageButton>(R.id.message_contact_add).setOnClickListener {
            val fragment = SelectContactFragment()
            fragment.show(supportFragmentManager, R.id.content, "contact")
            // The soft keyboard is hidden once the contact picker has been shown.
            hideKeyboard()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops all flow collectors before the activity's views
        // are torn down.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    MessageActivity::class.java
                )
            )
        }
    }
}

/**
 * Hides the soft keyboard using the window token of the content view's first child. The content
 * view must have at least one child, or the !! throws.
 */
fun Activity.hideKeyboard() {
    val imm = getSystemService(Activity.INPUT_METHOD_SERVICE)
            as InputMethodManager
    // Use the first child of the content view to get a window token.
    val view = (this.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
    imm.hideSoftInputFromWindow(view!!.windowToken, 0)
}

/**
 * Each call adds another TextWatcher that passes the whole text to the callback after every edit.
 * The before-change and on-change hooks do nothing.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}
