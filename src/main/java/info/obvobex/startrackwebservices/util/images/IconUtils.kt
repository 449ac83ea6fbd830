/*
 * Maps numeric event reason ids and asset type codes to drawable resource ids and Compose colors
 * for display. resolveIconRes and resolveIconColor both first ask LocationEventHelper whether a
 * reason id is a custom event. Custom ids are looked up, after removeFlags, in the caller-supplied
 * map of CustomEventReason: its iconId goes through the private resolveIconForCustomEvent table,
 * and its iconColor string is parsed. Other ids go through fixed when tables. getAssetIcon is an
 * independent table, and the object keeps no state, so calls need no particular order.
 */
package info.obvobex.startrackwebservices.util.images

import androidx.compose.ui.graphics.Color
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.models.CustomEventReason
import info.obvobex.startrackwebservices.ui.theme.ReasonCheckInEffective as reasonCheckInEffective
import info.obvobex.startrackwebservices.ui.theme.ReasonCheckInNotEffective as reasonCheckInNotEffective
import info.obvobex.startrackwebservices.ui.theme.ReasonGray as reasonGray
import info.obvobex.startrackwebservices.ui.theme.ReasonGreen as reasonGreen
import info.obvobex.startrackwebservices.ui.theme.ReasonRed as reasonRed
import info.obvobex.startrackwebservices.ui.theme.ReasonYellow as reasonYellow
import info.obvobex.startrackwebservices.util.LocationEventHelper

object IconUtils {
    /**
     * Returns a drawable resource id for a reason id. The map is keyed by the flag-stripped id, so
     * callers must build it with the same keys that removeFlags produces.
     */
    fun resolveIconRes(reasonId: Int, customEventReasons: Map<Int, CustomEventReason>): Int {
        return(
                if(LocationEventHelper.isCustomEvent(reasonId)) {
                    // A missing map entry gives null, so iconId falls back to 0. The custom table
                    // has no case for 0, so the result is ic_default_event rather than an
                    // exception.
                    val customEvent = customEventReasons[LocationEventHelper.removeFlags(reasonId)]
                    resolveIconForCustomEvent(customEvent?.iconId ?: 0)
                } else {
                    // Several ids share one icon: 1, 2, 106 and 107 all give ic_stop_event, and 11
                    // and 111 both give ic_warning_event. Any unlisted id gets ic_default_event.
                    when(LocationEventHelper.removeFlags(reasonId)) {
                        0 -> R.drawable.ic_near_me
                        1 -> R.drawable.ic_stop_event
                        2 -> R.drawable.ic_stop_event
                        11 -> R.drawable.ic_warning_event
                        106 -> R.drawable.ic_stop_event
                        107 -> R.drawable.ic_stop_event
                        111 -> R.drawable.ic_warning_event
                        181 -> R.drawable.ic_thumb_up_event
                        183 -> R.drawable.ic_thumb_down_event
                        else -> R.drawable.ic_default_event
                    }
                }
                )
    }

    /**
     * Returns the tint that goes with the icon from resolveIconRes. Custom events take their color
     * from the map, and built-in events take it from the theme constants.
     */
    fun resolveIconColor(reasonId: Int, customEventReasons: Map<Int, CustomEventReason>): Color {
        return(
                if(LocationEventHelper.isCustomEvent(reasonId)) {
                    val reason = customEventReasons[LocationEventHelper.removeFlags(reasonId)]
                    // An absent reason or a null iconColor falls back to "#000000", which
                    // parseColor reads as opaque black. An iconColor string that parseColor cannot
                    // read makes it throw IllegalArgumentException, which this method does not
                    // catch.
                    val iconColor = reason?.iconColor ?: "#000000"
                    Color(android.graphics.Color.parseColor(iconColor))
                } else {
                    // This branch matches reasonId exactly as passed, without removeFlags, unlike
                    // the icon branch in resolveIconRes. For example, 3, 36 and 103 have colors
                    // here but only the default icon there.
                    when(reasonId) {
                        0 -> reasonGreen
                        1 -> reasonRed
                        3 -> reasonGreen
                        11 -> reasonRed
                        36 -> reasonYellow
                        103 -> reasonGreen
                        106 -> reasonRed
                        111 -> reasonRed
                        181 -> reasonCheckInEffective
                        183 -> reasonCheckInNotEffective
                        else -> reasonGray
                    }
                }
                )
    }

    /**
     * Maps a custom event's iconId to a drawable. The negative ids -2 and -1 give the thumb down
     * and thumb up icons. Every id outside -2, -1 and 1 through 48, including 0, gives
     * ic_default_event.
     */
    private fun resolveIconForCustomEvent(customEventIconId: Int): Int {
        return(
                when(customEventIconId) {
                    -2 -> R.drawable.ic_thumb_down_event
                    -1 -> R.drawable.ic_thumb_up_event
                    1 -> R.drawable.ic_package_closed_event
                    2 -> R.drawable.ic_time_to_leave_event
                    3 -> R.drawable.ic_store_event
                    4 -> R.drawable.ic_archive_event
                    5 -> R.drawable.ic_local_shipping_event
                    6 -> R.drawable.ic_beenhere_event
                    7 -> R.drawable.ic_money_circle_event
                    8 -> R.drawable.ic_money_off_event
                    9 -> R.drawable.ic_credit_card_event
                    10 -> R.drawable.ic_receipt_event
                    11 -> R.drawable.ic_event_busy_event
                    12 -> R.drawable.ic_event_available_event
                    13 -> R.drawable.ic_battery_alert_event
                    14 -> R.drawable.ic_restaurant_event
                    15 -> R.drawable.ic_fast_food_event
                    16 -> R.drawable.ic_check_event
                    17 -> R.drawable.ic_not_listed_location_event
                    18 -> R.drawable.ic_location_on_event
                    19 -> R.drawable.ic_location_check_in_event
                    20 -> R.drawable.ic_local_hospital_event
                    21 -> R.drawable.ic_directions_run_event
                    22 -> R.drawable.ic_local_hotel_event
                    23 -> R.drawable.ic_traffic_event
                    24 -> R.drawable.ic_local_grocery_store_event
                    25 -> R.drawable.ic_schedule_event
                    26 -> R.drawable.ic_timer_event
                    27 -> R.drawable.ic_restore_event
                    28 -> R.drawable.ic_tag_faces_event
                    29 -> R.drawable.ic_mood_bad_event
                    30 -> R.drawable.ic_poll_event
                    31 -> R.drawable.ic_photo_event
                    32 -> R.drawable.ic_mail_event
                    33 -> R.drawable.ic_chat_event
                    34 -> R.drawable.ic_call_event
                    35 -> R.drawable.ic_do_not_disturb_event
                    36 -> R.drawable.ic_build_event
                    37 -> R.drawable.ic_star_event
                    38 -> R.drawable.ic_sms_failed_event
                    39 -> R.drawable.ic_autorenew_event
                    40 -> R.drawable.ic_local_parking_event
                    41 -> R.drawable.ic_local_gas_station_event
                    42 -> R.drawable.ic_motorbike_event
                    43 -> R.drawable.ic_report_problem_event
                    // 44 and 45 give the same thumb icons as -1 and -2, so two ids lead to each of
                    // those drawables.
                    44-> R.drawable.ic_thumb_up_event
                    45-> R.drawable.ic_thumb_down_event
                    46-> R.drawable.ic_flight_takeoff_event
                    47-> R.drawable.ic_flight_land_event
                    48-> R.drawable.ic_error_event
                    else -> R.drawable.ic_default_event
                }
                )
    }

    /**
     * Returns a 24-size asset drawable for an asset type code. Types 0, 2 and every unlisted code,
     * such as 25 through 30 or a negative value, all give the car icon, so an unknown type never
     * leaves the asset without an icon.
     */
    fun getAssetIcon(assetType: Int): Int {
        return(
                when(assetType) {
                    0 -> R.drawable.ic_asset_car_24
                    1 -> R.drawable.ic_asset_truck_24
                    2 -> R.drawable.ic_asset_car_24
                    3 -> R.drawable.ic_asset_bus_24
                    4 -> R.drawable.ic_asset_motorcycle_24
                    5 -> R.drawable.ic_asset_user_24
                    6 -> R.drawable.ic_asset_tow_truck_24
                    7 -> R.drawable.ic_asset_building_24
                    8 -> R.drawable.ic_asset_lift_24
                    9 -> R.drawable.ic_asset_taxi_24
                    10 -> R.drawable.ic_asset_pickup_24
                    11 -> R.drawable.ic_asset_tractor_24
                    12 -> R.drawable.ic_asset_excavator_24
                    13 -> R.drawable.ic_asset_patrol_24
                    14 -> R.drawable.ic_asset_cellphone_24
                    15 -> R.drawable.ic_asset_trailer_24
                    16 -> R.drawable.ic_asset_plane_24
                    17 -> R.drawable.ic_asset_helicopter_24
                    18 -> R.drawable.ic_asset_ship_24
                    19 -> R.drawable.ic_asset_radio_24
                    20 -> R.drawable.ic_asset_fuel_24
                    21 -> R.drawable.ic_asset_plataform_24
                    22 -> R.drawable.ic_asset_trailer2axle_24
                    23 -> R.drawable.ic_asset_dump_truck_24
                    24 -> R.drawable.ic_asset_van_24
                    // 31 gives the same user icon as 5.
                    31 -> R.drawable.ic_asset_user_24
                    else -> R.drawable.ic_asset_car_24
                }
                )
    }
}
