/*
 * Review item tagged "vehicle_damage"; damagesMap stays null until a caller fills it with damages
 * per key.
 */
package info.obvobex.formslib.wizard.model

import info.obvobex.formslib.ui.DamageInfo

class VehicleDamageReviewItem(questionId: Int, index: Int, title: String) :
  ReviewItem(questionId, index, title, "", "vehicle_damage")
{
  var damagesMap: HashMap<String, List<DamageInfo>>? = null
}
