/*
 * Vehicle damage wizard page: it keeps its vehicle type across clones, hands it to
 * VehicleDamageFragment, and splits the stored JSON answer into one response per damage.
 */
package info.obvobex.formslib.wizard.model

import androidx.fragment.app.Fragment

import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionResponse
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.ui.VehicleDamageFragment

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VehicleDamagePage(val callbacks: ModelCallbacks, val question: QuestionDef,
                        private val vehicleType: VehicleType)
  : Page(callbacks, question)
{
  override fun clone(): Page
  {
    return VehicleDamagePage(callbacks, question, vehicleType)
  }

  override fun createFragment(): Fragment
  {
    return VehicleDamageFragment.create(key, vehicleType)
  }

  /**
   * Expects an object whose keys are sides mapping to damage arrays; e.g. {"left":[a,b],"top":[c]}
   * gives three responses with repetition 0, 1, 2 in key order, since the counter runs across
   * sides.
   */
  override fun getJsonResponses(): JSONArray
  {
    val responses = JSONArray()
    // A JSONException anywhere ends parsing, returning only the responses built so far.
    try {
      val json = JSONObject(getResponseValue())
      val keys = json.keys()
      var repetition = 0
      while (keys.hasNext()) {
        val side = keys.next()
        val damages = json.getJSONArray(side)
        val count = damages.length()
        for (i in 0 until count) {
          val damageObj = damages.getJSONObject(i)
          // Each damage object carries its side and drops photosInfo, which travels separately via
          // setPhotosInfo; a missing photosInfo throws.
          damageObj.put("side", side)
          val photos = damageObj.getString("photosInfo")
          damageObj.remove("photosInfo")
          val jsonStr = damageObj.toString()
          val qResp = QuestionResponse(id)
            .setResponseValue(jsonStr)
            .setResponseDisplay(jsonStr)
            .setDuration(time)
            .setType(mQuestion.type)
            .setRepetition(repetition++)
            .setPhotosInfo(photos)
          responses.put(qResp.toJsonObject())
        }
      }
    } catch (ex: JSONException) { ex.printStackTrace() }
    return responses
  }
}
