/*
 * Decides whether a stored road hazard should be announced now, and which one. ahead scans every
 * hazard and keeps the nearest one that passes these checks in turn: speed, range, repeat
 * suppression, forward cone, direction, road axis and altitude. whyNot replays nearly the same
 * checks for one hazard and returns the first failing reason. The warned map, keyed by warnKey and
 * holding last-warning times, belongs to the caller, as does filtering through skipJustMarked
 * beforehand. learnBearing and learnAltitude only return id-value pairs and leave storing them to
 * the caller.
 */
package com.elrevia.oscardrive.logic

import kotlin.math.abs
import kotlin.math.max

/**
 * RoadMemory — منطق تنبيهات الطريق: هل ينبّه الآن، وعلى أي شيء، ومتى يعيد التنبيه.
 */
object RoadMemory {

    /** مسافة الإنذار لسرعة كم/س: لا تقل عن minM، وتزيد مع السرعة. */
    fun warnDistanceM(kmh: Float, minM: Double = MIN_WARN_M): Double {
        // Worked example: 72 km/h gives v = 20 m/s and 160 + 100 = 260 m. 36 km/h gives 80 + 25 =
        // 105 m, so minM (150) wins.
        val v = kmh / 3.6
        val physical = NOTICE_S * v + v * v / (2 * COMFORT_DECEL)      // ٨ ث إنذار مسبق + مسافة توقف بتباطؤ ٢ م/ث²
        return max(minM, physical)
    }
    /** مدى تنبيه الرادار الأدنى. */
    const val RADAR_WARN_M = 3000.0
    /** مدى التنبيه الفعلي لكل نوع: الرادار لا يقل عن RADAR_WARN_M، والباقي حسب السرعة. */
    fun rangeM(type: HazardType, kmh: Float, minM: Double = MIN_WARN_M): Double =
        if (type == HazardType.RADAR) max(RADAR_WARN_M, warnDistanceM(kmh))
        else warnDistanceM(kmh, minM)

    /** مفتاح سجل التنبيهات: الرادار داخل مسافة الإنذار له مفتاح منفصل (سالب)
     *  فيُنبَّه عليه مرة ثانية عند الاقتراب. */
    fun warnKey(h: Hazard, distanceM: Double, kmh: Float): Long = when (h.type) {
        // A radar seen from afar is logged under its id, and once within warnDistanceM under the
        // negated id. A warning at 3 km therefore does not suppress a second one at about 260 m at
        // 72 km/h.
        HazardType.RADAR ->
            if (distanceM <= warnDistanceM(kmh)) -h.id else h.id
        else -> h.id
    }

    /** الأقرب أمامك ضمن المدى ولم يُنبَّه عليه خلال آخر WARN_AGAIN_MS.
     *  بلا اتجاه: يقبل ما ضمن NO_HEADING_M فقط، ولا يقبل الأنواع الاتجاهية.
     *  تحت minKmh لا تنبيه إطلاقاً. */
    const val JUST_MARKED_M = 60.0
    /**
     * Two minutes.
     */
    const val JUST_MARKED_MS = 120_000L
    const val QUIET_SLOW_KMH = 7f

    /**
     * @param headingDeg اتجاه الحركة بالدرجات أو null إذا غير معروف.
     * @param altitudeM/vAccM ارتفاع حالي + دقته العمودية — للتفريق بين كوبري/أرضي
     *   بنفس المحور. altitudeM = null ⇒ لا تفريق بالارتفاع.
     */
    fun ahead(hazards: List<Hazard>, lat: Double, lng: Double, headingDeg: Float?, kmh: Float,
              nowMs: Long, warned: Map<Long, Long>,
              minKmh: Float = MIN_SPEED_KMH, minWarnM: Double = MIN_WARN_M,
              altitudeM: Double? = null, vAccM: Float? = null): Pair<Hazard, Double>? {
        // The default threshold is MIN_SPEED_KMH, 10 km/h.
        if (kmh < minKmh) return null   // تحت العتبة صمت تام
        var best: Pair<Hazard, Double>? = null
        for (h in hazards) {
            val d = Geo.distanceM(lat, lng, h.lat, h.lng)
            if (d > rangeM(h.type, kmh, minWarnM)) continue
            // Without a heading, there are no cone, axis or altitude checks. Only non-directional
            // hazards within 40 m qualify.
            if (headingDeg == null) {
                // بلا اتجاه: القريب جداً فقط، والاتجاهي يحتاج اتجاهاً
                if (d > NO_HEADING_M || h.type.directional) continue
                val lastWarn = warned[warnKey(h, d, kmh)]
                // WARN_AGAIN_MS is five minutes. A recent entry under this hazard's current key
                // skips it.
                if (lastWarn != null && nowMs - lastWarn < WARN_AGAIN_MS) continue
                if (best == null || d < best.second) best = h to d
                continue
            }
            val lastWarn = warned[warnKey(h, d, kmh)]
            if (lastWarn != null && nowMs - lastWarn < WARN_AGAIN_MS) continue
            // أبعد من ٢٥م: لازم يكون داخل مخروط أمامك (أوسع للبعيد)
            val cone = if (d > FAR_M) FAR_AHEAD_DEG else AHEAD_DEG
            if (d > 25.0 && Geo.angleDiff(Geo.bearingDeg(lat, lng, h.lat, h.lng), headingDeg) > cone)
                continue
            // الاتجاهي أو الاتجاه الواحد: لا ينبّه إذا كنت تسير عكس اتجاهه المسجّل
            if ((h.type.directional || h.oneway) && h.bearing != null &&
                Geo.angleDiff(h.bearing, headingDeg) > SAME_WAY_DEG) continue
            // غير الاتجاهي: لازم يكون على نفس محور الطريق المسجّل
            if (!h.type.directional && h.bearing != null && !sameAxis(h.bearing, headingDeg)) continue
            if (!h.type.directional && otherLevel(h, altitudeM, vAccM)) continue
            // Strict < keeps the earlier hazard in list order on equal distances.
            if (best == null || d < best.second) best = h to d
        }
        return best
    }

    /** تفسير «لماذا لا ينبّه» على شيء محدد: سبب أول شرط يمنع التنبيه،
     *  أو null إذا كان التنبيه ممكناً الآن. */
    fun whyNot(h: Hazard, lat: Double, lng: Double, headingDeg: Float?, kmh: Float,
               nowMs: Long, warned: Map<Long, Long>, minKmh: Float, minWarnM: Double,
               altitudeM: Double?, vAccM: Float?, justMarked: Boolean): String? {
        // justMarked is checked first here; ahead expects skipJustMarked to have filtered instead.
        // Unlike ahead, the repeat check runs before the no-heading branch.
        if (justMarked) return "لسه متسجّل هنا (التنبيه ساكت دقيقتين)"
        if (kmh < minKmh) return "السرعة ${kmh.toInt()} أقل من ${minKmh.toInt()} كم/س"
        val d = Geo.distanceM(lat, lng, h.lat, h.lng)
        if (d > rangeM(h.type, kmh, minWarnM)) return "أبعد من مسافة التنبيه"
        val lastWarn = warned[warnKey(h, d, kmh)]
        if (lastWarn != null && nowMs - lastWarn < WARN_AGAIN_MS)
            // Elapsed time is shown in whole seconds via integer division.
            return "اتنبّهت عليه من ${(nowMs - lastWarn) / 1000} ث (مرة كل ٥ دقايق)"
        if (headingDeg == null) {
            if (d > NO_HEADING_M) return "اتجاهك مش معروف لسه (من غير اتجاه بينبّه على 40 م بس)"
            if (h.type.directional) return "اتجاهك مش معروف (الرادار محتاج اتجاه)"
            return null
        }
        val cone = if (d > FAR_M) FAR_AHEAD_DEG else AHEAD_DEG
        val off = Geo.angleDiff(Geo.bearingDeg(lat, lng, h.lat, h.lng), headingDeg)
        if (d > 25.0 && off > cone) return "مش قدّامك (على جنب ${off.toInt()}°)"
        if ((h.type.directional || h.oneway) && h.bearing != null &&
            Geo.angleDiff(h.bearing, headingDeg) > SAME_WAY_DEG)
            return "اتجاه واحد وانت ماشى عكسه"
        if (!h.type.directional && h.bearing != null && !sameAxis(h.bearing, headingDeg))
            return "اتجاه المطب المتسجّل ${h.bearing.toInt()}° واتجاهك ${headingDeg.toInt()}° (طريق بيقطعه؟ — لو غلط امسحه وسجّله تانى)"
        if (!h.type.directional && otherLevel(h, altitudeM, vAccM))
            return "الارتفاع مختلف (كوبرى فوق/تحت؟)"
        return null
    }

    /** نفس المحور: الفرق ≤ AXIS_DEG أو قريب من المعاكس (≥ 180 - AXIS_DEG)،
     *  فالاتجاهان المتعاكسان على نفس الطريق يُعدّان متساويين. */
    fun sameAxis(a: Float, b: Float): Boolean {
        // Worked example: a difference of 170° counts as the same axis (≥ 140°), while 80° does
        // not.
        val d = Geo.angleDiff(a, b)
        return d <= AXIS_DEG || d >= 180f - AXIS_DEG
    }

    /** طبقة أخرى (كوبري فوق/تحت) إذا زاد فرق الارتفاعين عن مجموع الدقتين
     *  (دقة المسجّل مضخّمة ×V_ACC_FACTOR) بأكثر من 3م. أي ارتفاع ناقص ⇒ false. */
    fun otherLevel(h: Hazard, altitudeM: Double?, vAccM: Float?): Boolean {
        // Worked example: a hazard at 50 m with no accuracy gets 10 × 1.5 = 15, plus an unknown
        // vertical accuracy of 15, giving 30. A current altitude of 85 gives 35 − 30 = 5 > 3, so
        // true; a current altitude of 80 gives 0, so false.
        val ha = h.altitude ?: return false
        val alt = altitudeM ?: return false
        val aAcc = (h.accuracy ?: LEARN_ALT_ACC_M) * V_ACC_FACTOR
        val vAcc = vAccM ?: UNKNOWN_V_ACC_M
        return abs(alt - ha) - (aAcc + vAcc) > ALT_MARGIN_M
    }

    /** شيء من نفس النوع ضمن DUPLICATE_M يُعدّ مكرراً. */
    fun duplicateOf(hazards: List<Hazard>, type: HazardType, lat: Double, lng: Double): Hazard? =
        hazards.firstOrNull { it.type == type && Geo.distanceM(lat, lng, it.lat, it.lng) <= DUPLICATE_M }

    /** يستبعد ما حول آخر نقطة سُجّلت خلال آخر JUST_MARKED_MS. */
    fun skipJustMarked(hazards: List<Hazard>, markLat: Double?, markLng: Double?,
                       markAt: Long, now: Long): List<Hazard> =
        if (markLat != null && markLng != null && markAt > 0 && now - markAt <= JUST_MARKED_MS)
            hazards.filter { Geo.distanceM(markLat, markLng, it.lat, it.lng) > JUST_MARKED_M }
        else hazards

    /** تعلّم اتجاه المطبات القريبة التي بلا اتجاه مسجّل، عند سرعة بين LEARN_KMH وLEARN_MAX_KMH
     *  ودقة موقع كافية. */
    fun learnBearing(hazards: List<Hazard>, lat: Double, lng: Double, headingDeg: Float?,
                     kmh: Float, accuracyM: Float?): List<Pair<Long, Float>> {
        // Speed must be 7–25 km/h inclusive. A null accuracy is accepted here.
        if (headingDeg == null || kmh < LEARN_KMH || kmh > LEARN_MAX_KMH) return emptyList()
        if (accuracyM != null && accuracyM > LEARN_ACC_M) return emptyList() // دقة ضعيفة = اتجاه غير موثوق
        // Every non-directional hazard within 15 m that lacks a bearing receives the same current
        // heading.
        return hazards.filter {
            !it.type.directional && it.bearing == null &&
            Geo.distanceM(lat, lng, it.lat, it.lng) <= LEARN_M
        }.map { it.id to headingDeg }
    }

    /** تعلّم ارتفاع المطبات القريبة التي بلا ارتفاع مسجّل، بنفس شروط السرعة
     *  ودقة لا تزيد عن LEARN_ALT_ACC_M. */
    fun learnAltitude(hazards: List<Hazard>, lat: Double, lng: Double, kmh: Float,
                      accuracyM: Float?, altitudeM: Double?): List<Pair<Long, Double>> {
        // Unlike learnBearing, a null accuracy blocks learning, and the accuracy limit is 10 m
        // rather than 20 m.
        if (altitudeM == null || accuracyM == null || accuracyM > LEARN_ALT_ACC_M ||
            kmh < LEARN_KMH || kmh > LEARN_MAX_KMH) return emptyList()
        return hazards.filter {
            !it.type.directional && it.altitude == null &&
            Geo.distanceM(lat, lng, it.lat, it.lng) <= LEARN_M
        }.map { it.id to altitudeM }
    }

    /** نص التحذير والمسافة المنطوقة منفصلين. */
    fun warningParts(h: Hazard, distanceM: Double): Pair<String, String> =
        "خلّى بالك، ${h.type.ar}" to Geo.sayDistance(distanceM)

    /**
     * Joins the text and the spoken distance with a single space.
     */
    fun warning(h: Hazard, distanceM: Double): String = warningParts(h, distanceM).let { "${it.first} ${it.second}" }

    const val AXIS_DEG = 40f
    const val ALT_MARGIN_M = 3.0
    const val V_ACC_FACTOR = 1.5f
    /**
     * Also serves as the assumed accuracy of a hazard altitude stored without one.
     */
    const val LEARN_ALT_ACC_M = 10f
    const val UNKNOWN_V_ACC_M = 15f
    const val AHEAD_DEG = 40f
    const val COMFORT_DECEL = 2.0
    const val DEFAULT_BUMP_WARN_M = 100
    const val DIAG_M = 60.0
    const val DUPLICATE_M = 30.0
    const val FAR_AHEAD_DEG = 60f
    const val FAR_M = 500.0
    const val LEARN_ACC_M = 20f
    const val LEARN_KMH = 7f
    const val LEARN_M = 15.0
    const val LEARN_MAX_KMH = 25f
    const val MIN_SPEED_KMH = 10f
    const val MIN_WARN_M = 150.0
    const val NOTICE_S = 8.0
    const val NO_HEADING_M = 40.0
    const val SAME_WAY_DEG = 60f
    const val STOPPED_KMH = 2f
    const val WARN_AGAIN_MS = 300_000L

    /** خيارات مسافة التنبيه على المطبات (م). */
    val BUMP_WARN_OPTIONS = listOf(30, 40, 50, 100, 150, 200, 250, 300)
}
