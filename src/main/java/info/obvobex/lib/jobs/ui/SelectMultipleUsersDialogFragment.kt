/*
 * Shows a full-screen dialog where the user picks several users from a searchable list, and
 * returns the chosen User objects to the host activity. newInstance stores the preselected ids in
 * the arguments. onViewCreated restores them into selectedUserIds, installs the adapter and then
 * loads users from the application's repository on the IO dispatcher. The inner adapter filters
 * the shared users list by name into its own list and reads selectedUserIds to draw check marks.
 * Tapping a row toggles an id and refreshes the confirm button's label.
 */
package info.obvobex.lib.jobs.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import info.obvobex.lib.jobs.R
import info.obvobex.lib.jobs.fetchColorResource
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.jobs.repository.JobsModule
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectMultipleUsersDialogFragment : DialogFragment() {

    /**
     * Set only when the hosting activity implements UsersSelectedListener; without it, confirming
     * still dismisses but reports nothing.
     */
    private var usersSelectedListener: UsersSelectedListener? = null
    /**
     * Full sorted list from the repository; the adapter copies from it on every filter pass.
     */
    private val users = mutableListOf<User>()
    /**
     * Kept apart from the displayed list, so a selection survives a search that hides its row.
     */
    private val selectedUserIds = mutableListOf<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onStart() {
        super.onStart()
        // Makes the dialog window fill the screen once the dialog exists.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (requireActivity() is UsersSelectedListener) {
            usersSelectedListener = requireActivity() as UsersSelectedListener
        }
        return inflater.inflate(R.layout.fragment_select_multiple_users, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val params = dialog?.window?.attributes
        params?.windowAnimations = R.style.DialogStyle

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.select_users_menu)
        val searchView = requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                (requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter as SelectableUsersAdapter).filterByName(newText)
                return true
            }
        })

        // A missing argument restores no ids, so nothing starts selected.
        selectedUserIds.addAll(arguments?.getSerializable(EXTRA_SELECTED_USER_IDS) as? ArrayList<Long> ?: listOf())
        // Must run after the ids are restored; for example, one preselected id gives the
        // single-user label.
        updateSelectUsersButtonText()

        // The adapter has to be in place before loadUsers, because the load callback casts it and
        // calls filterUsers.
        requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter = SelectableUsersAdapter()
        loadUsers()

        requireView().findViewById<Button>(R.id.select_users_button).backgroundTintList =
            ColorStateList.valueOf(requireContext().fetchColorResource(R.attr.colorAccent))
        requireView().findViewById<Button>(R.id.select_users_button).setOnClickListener {
            // Only loaded users count; for example, selected ids [3, 9] with loaded users 3 and 5
            // return only user 3.
            users.filter {
                selectedUserIds.contains(it.id)
            }.let {
                usersSelectedListener?.onUsersSelected(it)
            }
            dismiss()
        }
    }

    private fun loadUsers() {
        // If the application is not a JobsModule or has no repository, the list stays empty.
        if (requireActivity().application is JobsModule) {
            (requireActivity().application as JobsModule).usersRepository?.let { usersRepository ->
                lifecycleScope.launch {
                    // Only the fetch runs off the main thread; the following let runs back on
                    // lifecycleScope's main dispatcher, where touching views is allowed.
                    withContext(Dispatchers.IO) {
                        usersRepository.getUsersAsList()
                    }.let { getUsers ->
                        users.clear()
                        // Sorts case-insensitively; a user with a null name has a null key, which
                        // sortedBy places first.
                        users.addAll(getUsers.orEmpty().sortedBy { it.name?.lowercase() })
                        (requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter as SelectableUsersAdapter).filterUsers()
                    }
                }
            }
        }
    }

    private fun toggleSelectedUser(user: User) {
        if (selectedUserIds.contains(user.id)) {
            selectedUserIds.remove(user.id)
        } else {
            selectedUserIds.add(user.id)
        }
        // Refreshes the label after every toggle so the count stays current.
        updateSelectUsersButtonText()
    }

    private fun updateSelectUsersButtonText() {
        val selectedUsersCount = selectedUserIds.size
        // A count of 1 uses the singular string; 0 and every other count use the formatted one, so
        // 3 fills in 3.
        requireView().findViewById<Button>(R.id.select_users_button).text = if (selectedUsersCount == 1) {
            getString(R.string.jobs_lib_select_user)
        } else {
            getString(R.string.jobs_lib_select_x_users, selectedUsersCount)
        }
    }

    inner class SelectableUsersAdapter : RecyclerView.Adapter<SelectableUsersAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.user_image)
            val name: TextView = view.findViewById(R.id.user_name)
            val check: ImageView = view.findViewById(R.id.user_selected_check)
        }

        private val filteredUsers = mutableListOf<User>()
        /**
         * Holds the trimmed query; blank means show everyone.
         */
        private var filterText: String = ""

        fun filterByName(textQuery: String?) {
            // A null query trims to null, which differs from "" and so triggers one refilter to
            // the empty filter.
            textQuery?.trim().let {
                if (it != filterText) {
                    filterText = it ?: ""
                    filterUsers()
                }
            }
        }

        fun filterUsers() {
            filteredUsers.clear()
            if (filterText.isBlank()) {
                filteredUsers.addAll(users)
            } else {
                filteredUsers.addAll(users.filter {
                    // Case-insensitive substring match, so "an" matches "Dana"; a user with a null
                    // name never matches.
                    it.name?.contains(filterText, true) == true
                })
            }
            // A full refresh is needed because both the size and the contents of the list can
            // change.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = filteredUsers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.selectable_user_layout, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            filteredUsers[position].let { user ->
                user.pictureUrl?.let {
                    Picasso.get().load(it)
                        .placeholder(R.drawable.ic_user_placeholder_24)
                        .transform(CropCircleTransformation())
                        .into(holder.image)
                }
                holder.name.text = user.name
                // Check visibility comes from selectedUserIds, not from the row, so a recycled
                // view shows the right state.
                holder.check.visibility = if (selectedUserIds.contains(user.id)) View.VISIBLE else View.GONE
                holder.itemView.setOnClickListener {
                    toggleSelectedUser(user)
                    // Rebinds only this row so its check mark follows the toggled id.
                    notifyItemChanged(position)
                }
            }
        }
    }

    companion object {
        const val TAG = "select_multiple_users_dialog_fragment"

        private const val EXTRA_SELECTED_USER_IDS = "selected_user_ids"

        fun newInstance(selectedUserIds: List<Long>?): SelectMultipleUsersDialogFragment {
            return SelectMultipleUsersDialogFragment().also {
                val args: Bundle = Bundle()
                // A null list stores nothing, which onViewCreated reads back as empty; it is
                // copied into an ArrayList because putSerializable needs a Serializable.
                selectedUserIds?.let { args.putSerializable(EXTRA_SELECTED_USER_IDS, it.toCollection(ArrayList())) }
                it.arguments = args
            }
        }
    }

    /**
     * Implemented by the host activity to receive the confirmed users, in their sorted list order.
     */
    interface UsersSelectedListener {
        fun onUsersSelected(selectedUsers: List<User>)
    }
}
