/*
 * Shows a searchable contact list whose checked entries become the message recipients. Typed
 * search text goes to ContactViewModel, each list it emits replaces the adapter's data, and every
 * change to the checked set is copied into both view models. Both view models are scoped to the
 * activity, so other screens in the same activity share the query, the selection and the selected
 * contacts. All collection and query updates run in a MainScope that onDestroy cancels.
 */
package info.obvobex.startrackwebservices.message

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.ViewModelFactory
import info.obvobex.startrackwebservices.dismiss
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SelectContactFragment : Fragment() {

    val adapter = ContactsAdapter()

    lateinit var viewModel: ContactViewModel
    lateinit var messageViewModel: MessageViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both providers use requireActivity() as owner, so these instances outlive this fragment
        // and are shared with other fragments of the activity.
        messageViewModel = ViewModelProvider(requireActivity(), ViewModelFactory.getInstance(requireActivity().application)).get(MessageViewModel::class.java)
        viewModel = ViewModelProvider(requireActivity(), ViewModelFactory.getInstance(requireActivity().application)).get(ContactViewModel::class.java)

        view.findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.contact)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_action_arrow_back)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            dismiss()
        }

        // The cast throws ClassCastException if the action_search item's action view is not a
        // SearchView.
        val searchView = view.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView
        (searchView as SearchView).setOnQueryTextListener(
            object: SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // Returning false leaves submit to the SearchView's default handling, because
                    // filtering already happens on each text change.
                    return false
                }

                override fun onQueryTextChange(query: String): Boolean {
                    // Every keystroke launches a separate coroutine with no debouncing, so typing
                    // "ab" sends "a" and then "ab".
                    scope.launch {
                        viewModel.setQuery(query)
                    }

                    return true
                }

            }
        )

        requireView().findViewById<RecyclerView>(R.id.contacts_list).adapter = adapter

        // The listener receives the whole checked list, so contacts with ids 3 and 7 store [3, 7],
        // and an empty list stores no ids.
        adapter.onItemCheckedListener = { contacts ->
            viewModel.selectedContactIds = contacts.map { contact -> contact.id }
            messageViewModel.setSelectedContacts(contacts)
        }

        requireView().findViewById<RecyclerView>(R.id.contacts_list).addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )

        scope.launch {
            // collect suspends for as long as the scope is active, and each emitted list replaces
            // the adapter's data.
            viewModel.getContacts().collect {
                Log.v("SelectContactFragment", "$it")
                adapter.setData(it)
            }
        }

        scope.launch {
        }
    }

    override fun onDestroy() {
        // Cancelling stops the contact collection and any pending query coroutines.
        scope.cancel()
        super.onDestroy()
    }

    val scope: CoroutineScope = MainScope()

}
