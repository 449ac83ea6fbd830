/*
 * Builds a searchable, checkable list of message recipients from cellphones and cellphone groups
 * fetched through a repository. A query state flow, seeded with null at start, drives a flow that
 * filters the cached cellphones and groups for each query value. Each result list puts groups
 * first, then cellphones, and marks an entry checked when its id is in selectedContactIds.
 * setQuery turns empty text into null, which shows every contact.
 */
package info.obvobex.startrackwebservices.message

import android.app.Application
import android.content.res.Resources
import android.util.Log

import androidx.lifecycle.AndroidViewModel

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Cellphone
import info.obvobex.startrackwebservices.models.CellphoneGroup
import info.obvobex.startrackwebservices.parseColor

import java.util.Locale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart

class ContactViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Matched against Contact ids, so group entries need their "g-" prefix here; it is read only
     * when a list is built, so changes show up on the next query.
     */
    var selectedContactIds: List<String> = listOf()

    private val app = getApplication<Application>() as StartrackApp
    private val resources: Resources = app.resources
    private val cellphoneRepository = CellphoneRepository(app.api.httpClient, app.api.loginRepository)
    /**
     * Null means no filter; a StateFlow skips a value equal to its current one, so setting the
     * same query twice builds no new list.
     */
    private val query = MutableStateFlow<String?>(null)
    private var allCellphones: List<Cellphone> = listOf()
    private var allGroups: List<CellphoneGroup> = listOf()

    /**
     * onStart gives a first list before any query is set, and flatMapConcat finishes each query's
     * list before the next query is handled.
     */
    private val contacts: Flow<List<CheckableContact>> = query
        .onStart { emit(null as String?) }
        .flatMapConcat { query ->
            val lowerQuery = query?.lowercase(Locale.getDefault())
            flow {
                Log.v("MessageViewModel", "Fetching drivers")

                // Cellphones and groups are fetched once and reused for later queries
                allCellphones = allCellphones.ifEmpty { cellphoneRepository.getAllCellphones() }
                allGroups = allGroups.ifEmpty { cellphoneRepository.getAllCellphoneGroups() }
                // The `!!` below relies on this filter having dropped cellphones without a phone
                // number.
                val phoneContacts = allCellphones
                    .filter { it.phone_number.isNullOrEmpty().not() }
                    .filter {
                        // For example, the query "Ana" becomes "ana" and matches a name or number
                        // containing it in any case.
                        lowerQuery == null ||
                                it.full_name.lowercase(Locale.getDefault()).contains(lowerQuery) ||
                                it.phone_number!!.lowercase(Locale.getDefault()).contains(lowerQuery)
                    }
                    .map {
                        // Only the first tag picks the group colour; with no tag or no matching
                        // group, parseColor gets null.
                        val groupId = it.tags.firstOrNull()
                        val group = allGroups.find { group -> group.id == groupId }
                        val color = group?.color.parseColor()
                        Contact(it.id.toString(), it.full_name, it.phone_number!!, color, false)
                    }
                // Groups without cellphones are left out, and the "g-" prefix keeps group ids
                // apart from cellphone ids.
                val groupContacts = allGroups
                    .filter { it.cellphone_cnt > 0 }
                    .filter { lowerQuery == null || it.name.lowercase(Locale.getDefault()).contains(lowerQuery) }
                    .map {
                        Contact(
                            "g-${it.id}",
                            it.name,
                            resources.getQuantityString(
                                R.plurals.contacts_group_cellphones,
                                it.cellphone_cnt,
                                it.cellphone_cnt
                            ),
                            it.color.parseColor(),
                            true
                        )
                    }

                emit(
                    (groupContacts + phoneContacts)
                        .map { contact ->
                            CheckableContact(
                                contact,
                                selectedContactIds.contains(contact.id)
                            )
                        }
                )
            }
        }

    fun getContacts(): Flow<List<CheckableContact>> {
        return contacts
    }

    suspend fun setQuery(query: String) {
        // Empty text becomes null so the full, unfiltered list comes back.
        this.query.value = if (query.isNotEmpty()) query else null
    }
}
