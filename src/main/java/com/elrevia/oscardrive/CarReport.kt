/*
 * The car's state for the owner's phone page, sent by Guard whenever its text changes: name,
 * odometer, the last parking spot and the maintenance items that are due or soon. It holds no time
 * of its own making, so it changes only when the car does.
 */
package com.elrevia.oscardrive

import android.content.Context
import com.elrevia.oscardrive.logic.CarCare
import com.elrevia.oscardrive.logic.MaintStatus
import org.json.JSONArray
import org.json.JSONObject

object CarReport {
    fun json(ctx: Context): JSONObject {
        val prefs = Prefs(ctx)
        val db = Db.get(ctx)
        val odo = prefs.odoKm.toInt()
        val report = JSONObject().put("name", prefs.carName).put("odoKm", odo)
        db.parkings().firstOrNull()?.let {
            report.put("parking", JSONObject().put("lat", it.lat).put("lng", it.lng).put("t", it.timeMs))
        }
        val now = System.currentTimeMillis()
        report.put("maint", JSONArray().apply {
            for (item in db.maint()) {
                val r = CarCare.status(item, odo, now)
                if (r.status != MaintStatus.OK) put(JSONObject().put("name", item.name).put("status", r.status.name.lowercase()))
            }
        })
        return report
    }
}
