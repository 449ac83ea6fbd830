/*
 * Parses a stored damage response into a map from side-name strings to damage lists using Gson.
 * The TypeToken keeps the generic map type at runtime, and null or empty input gives null.
 */
@file:JvmName("VehicleDamageFragmentKt")

package info.obvobex.formslib.wizard.ui

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import info.obvobex.formslib.ui.DamageInfo
import org.json.JSONException

fun String?.parseDamagesMap(): HashMap<String, List<DamageInfo>>? {
    return try {
        val typeToken = object : TypeToken<HashMap<String, List<DamageInfo>>>() {}.type
        Gson().fromJson<HashMap<String, List<DamageInfo>>>(this, typeToken)
    } catch (e: JSONException) {
        null
    }
}
