package info.obvobex.startrackwebservices

import android.util.LongSparseArray

import info.obvobex.startrackwebservices.models.ReferencePoint

fun ArrayList<ReferencePoint>.toLongSparseArray() : LongSparseArray<ReferencePoint> {
    val lsa = LongSparseArray<ReferencePoint>()
    // append keeps the array sorted by id; a duplicate id keeps the last element.
    forEach { lsa.append(it.id, it) }
    return lsa
}
