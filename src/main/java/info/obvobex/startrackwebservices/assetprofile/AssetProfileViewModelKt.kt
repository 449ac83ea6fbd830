/*
 * Extensions on a LiveData holding a mutable list of events that keep only the newest items,
 * append, or prepend. Each one writes the result back through setValue, so observers are notified.
 */
@file:JvmName("AssetProfileViewModelKt")

package info.obvobex.startrackwebservices.assetprofile

import androidx.lifecycle.MutableLiveData

import info.obvobex.startrackwebservices.models.AssetEvent

fun MutableLiveData<MutableList<AssetEvent>>.takeLast(count: Int) {
    val list = value ?: mutableListOf()
    // A negative count leaves the value unchanged, because takeLast throws on a negative argument.
    if (count >= 0) {
        value = list.takeLast(count).toMutableList()
    }
}

fun MutableLiveData<MutableList<AssetEvent>>.appendItems(items: List<AssetEvent>) {
    val list = value ?: mutableListOf()
    // Adds to the existing list in place, then sets that same instance back.
    list.addAll(items)
    value = list
}

fun MutableLiveData<MutableList<AssetEvent>>.preAppendItems(items: List<AssetEvent>) {
    val list = value ?: mutableListOf()
    // The new items come first, so an old list [c, d] with items [a, b] becomes [a, b, c, d].
    value = items.toMutableList().apply {
        addAll(list)
    }
}
