/*
 * Holds the voice assistant's fixed vocabulary as a singleton with no mutable state: one ordered
 * list of command entries plus several wake-word lists. Each entry pairs a dotted id and a display
 * label with Arabic and English example phrases, and two entries pass an extra true argument. Most
 * Arabic phrases use ه for ta marbuta and drop hamza and diacritics, while the labels keep them.
 * DEFAULT_WAKE is computed once from the distinct and restricted wake lists when the object is
 * first used, and byId lets callers resolve an entry by its id.
 */
package com.elrevia.oscardrive.logic

/**
 * The voice assistant's vocabulary: commands with their Arabic and English example phrases,
 * plus the wake-word sets.
 */
object VoiceCatalog {

    /**
     * Entries appear in declaration order, and each id is unique, which byId relies on. Phrases
     * with a '*' leave an open slot for free text, as in "وديني *" or "set volume to *". Several
     * phrase sets overlap, so one utterance can fit more than one entry: "send a message *" is
     * listed under both messenger.send and wa.send, and "روح *" in nav.goto also covers "روح
     * البيت" from nav.home. Only sec.disarm and emergency pass the trailing true argument; all
     * other entries leave it unset.
     */
    val ALL: List<VoiceCommand> = listOf(
        VoiceCommand("nav.open", "افتح الملاحة",
            listOf("افتح الملاحه", "افتح الخريطه", "شغل الخريطه", "شغل الملاحه", "الخريطه"),
            listOf("open navigation", "open maps", "open the map", "start navigation")),
        VoiceCommand("nav.home", "روح البيت",
            listOf("روح البيت", "وديني البيت", "وصلني البيت", "وصلني للبيت", "روحني"),
            listOf("go home", "take me home", "navigate home")),
        VoiceCommand("nav.work", "روح الشغل",
            listOf("روح الشغل", "وديني الشغل", "وصلني الشغل", "وصلني للشغل"),
            listOf("go to work", "take me to work")),
        VoiceCommand("nav.fuel", "أقرب بنزينة",
            listOf("اقرب بنزينه", "فين بنزينه", "عاوز بنزين", "محطه بنزين", "بنزينه"),
            listOf("nearest gas station", "find gas", "gas station", "i need fuel")),
        VoiceCommand("nav.fuel.list", "محطات البنزين",
            listOf("هات محطات البنزين", "محطات البنزين", "البنزينات اللي حواليا", "وريني البنزينات"),
            listOf("show gas stations", "list gas stations")),
        // ── Calls & places ──
        VoiceCommand("place.call", "اتصل بالمكان ده",
            listOf("اتصل بالمكان ده", "اتصل بالمكان", "كلم المكان ده", "اتصل بيهم", "رقم المكان ده"),
            listOf("call this place", "call them")),
        // ── Natural navigation ──
        VoiceCommand("nav.goto", "وصّلنى لمكان",
            listOf("وصلني ل*", "وصلني *", "وديني *", "خدني *", "روح *"),
            listOf("navigate to *", "take me to *", "go to *", "drive to *")),

        VoiceCommand("car.find", "العربية فين",
            listOf("العربيه فين", "فين العربيه", "مكان العربيه", "ركنت فين", "عربيتي فين", "وصلني للعربيه", "وديني للعربيه"),
            listOf("where is my car", "find my car", "where did i park", "take me to my car")),
        VoiceCommand("car.odo", "عدّل العدّاد",
            listOf("خلي العداد *", "العداد *", "عدل العداد *", "عداد العربيه *"),
            listOf("set my odometer to *", "set odometer to *", "odometer *")),
        VoiceCommand("car.maint", "سجّل صيانة",
            listOf("غيرت *", "غيرنا *", "ركبت *"),
            listOf("i changed *", "changed *", "replaced *")),
        VoiceCommand("fuel.add", "سجّل تفويلة",
            listOf("حطيت *", "فولت *", "فولت", "حطيت بنزين"),
            listOf("i added *", "added *", "filled *", "i filled up")),
        VoiceCommand("fuel.left", "فاضل كام بنزين",
            listOf("فاضل كام بنزين", "البنزين فاضل كام", "فاضل بنزين قد ايه", "البنزين كام"),
            listOf("how much fuel", "fuel left", "how much gas is left")),
        VoiceCommand("maint.next", "فاضل كام على الزيت",
            listOf("فاضل كام علي الزيت", "فاضل كام علي تغيير الزيت", "الصيانه الجايه", "ميعاد الزيت"),
            listOf("when is my oil change", "next service", "next oil change")),
        VoiceCommand("park.save", "احفظ مكان الركنة",
            listOf("ركنت هنا", "احفظ مكان العربيه", "احفظ الركنه", "سجل الركنه", "انا ركنت", "ركنا هنا", "ركنت العربيه"),
            listOf("save parking", "i parked here", "save my parking")),
        VoiceCommand("road.bump", "سجّل مطب",
            listOf("سجل مطب", "فيه مطب", "مطب هنا", "مطب", "سجل مطعمنا", "سجل مطعمنا هنا"),
            listOf("mark bump", "speed bump", "mark a speed bump", "bump here")),
        VoiceCommand("road.pothole", "سجّل حفرة",
            listOf("سجل حفره", "فيه حفره", "حفره هنا", "حفره"),
            listOf("mark pothole", "pothole here", "pothole")),
        // ── Road alerts (one-way) ──
        VoiceCommand("road.bump1", "سجّل مطب اتجاه واحد",
            listOf("سجل مطب اتجاه واحد", "مطب اتجاه واحد", "مطب في اتجاه واحد", "سجل مطب في اتجاه واحد"),
            listOf("mark a one way bump", "one way bump")),
        VoiceCommand("road.pothole1", "سجّل حفرة اتجاه واحد",
            listOf("سجل حفره اتجاه واحد", "حفره اتجاه واحد", "حفره في اتجاه واحد"),
            listOf("mark a one way pothole", "one way pothole")),
        VoiceCommand("road.radar", "سجّل رادار",
            listOf("سجل رادار", "فيه رادار", "رادار هنا", "رادار"),
            listOf("mark radar", "speed camera", "radar here")),
        VoiceCommand("road.danger", "سجّل مكان خطر",
            listOf("مكان خطر", "سجل خطر", "خطر هنا"),
            listOf("danger here", "mark danger")),
        VoiceCommand("info.speed", "السرعة كام",
            listOf("السرعه كام", "ماشي كام", "انا ماشي كام", "سرعتي كام", "اعرض السرعه"),
            listOf("what's my speed", "what is my speed", "how fast am i going", "show my speed", "my speed")),
        VoiceCommand("info.trip", "الرحلة",
            listOf("الرحله", "اعرض الرحله", "مشينا قد ايه", "المسافه"),
            listOf("trip", "show trip", "how far did we drive")),
        VoiceCommand("info.limit", "غيّر حد السرعة",
            listOf("خلي الحد *", "الحد *", "حد السرعه *"),
            listOf("set limit to *", "speed limit *", "limit *")),
        VoiceCommand("sec.arm", "فعّل الحماية",
            listOf("فعل الحمايه", "شغل الحمايه", "شغل الامن", "وضع الحمايه"),
            listOf("arm security", "enable security mode", "enable security", "security on")),
        // ── Restricted command ──
        VoiceCommand("sec.disarm", "اقفل الحماية",
            listOf("اقفل الحمايه", "الغي الحمايه", "وقف الحمايه"),
            listOf("disarm security", "disable security", "security off"), true),
        VoiceCommand("sec.status", "حالة العربية",
            listOf("حاله العربيه", "الحمايه شغاله", "حاله الحمايه"),
            listOf("security status", "car status")),
        VoiceCommand("road.shot", "صوّر الطريق",
            listOf(
                "اسكرين شوت", "سكرين شوت", "سكرينشوت", "خد صوره", "صور الطريق", "صوره للطريق",
                "صور المطب", "صورلي الطريق", "صور الشارع", "صوره للشارع", "صور قدامي", "خد لقطه",
            ),
            listOf("screenshot", "take a screenshot", "take a picture", "take a photo")),
        VoiceCommand("sec.record", "سجّل فيديو",
            listOf("سجل فيديو", "صور ورا", "شغل الكاميرا", "سجل كاميرا"),
            listOf("record video", "start recording", "record camera")),
        VoiceCommand("media.music", "شغّل الأغانى",
            listOf("شغل موسيقي", "شغل اغاني", "شغل الاغاني", "موسيقي", "اغاني"),
            listOf("play music", "music", "play songs")),
        VoiceCommand("media.up", "علّى الصوت",
            listOf("علي الصوت", "ارفع الصوت", "زود الصوت"),
            listOf("volume up", "louder", "turn it up")),
        VoiceCommand("media.down", "وطّى الصوت",
            listOf("وطي الصوت", "اخفض الصوت", "قلل الصوت"),
            listOf("volume down", "quieter", "turn it down")),
        VoiceCommand("screen.drive", "ارجع للرئيسية",
            listOf("ارجع للرئيسيه", "الرئيسيه", "شاشه القياده", "القياده"),
            listOf("go back home screen", "main screen", "dashboard")),
        VoiceCommand("screen.settings", "افتح الإعدادات",
            listOf("افتح الاعدادات", "الاعدادات"), listOf("open settings", "settings")),
        VoiceCommand("screen.car", "افتح السيارة",
            listOf("افتح السياره", "الصيانه", "صيانه العربيه"),
            listOf("open car", "maintenance")),
        VoiceCommand("screen.road", "افتح الطريق",
            listOf("افتح الطريق", "ذاكره الطريق"),
            listOf("road memory", "open road")),
        VoiceCommand("screen.security", "افتح الحماية",
            listOf("افتح الحمايه", "شاشه الحمايه"),
            listOf("open security")),
        VoiceCommand("screen.parking", "افتح الركن",
            listOf("افتح الركن", "شاشه الركن"),
            listOf("open parking")),
        VoiceCommand("sys.night", "الوضع الليلى",
            listOf("الوضع الليلي", "ليلي"), listOf("night mode", "dark mode")),
        VoiceCommand("sys.day", "الوضع النهارى",
            listOf("الوضع النهاري", "نهاري"), listOf("day mode", "light mode")),
        VoiceCommand("app.open", "افتح تطبيق",
            listOf("افتح *", "افتحلي *", "شغل تطبيق *"),
            listOf("open *", "launch *")),
        VoiceCommand("app.close", "اقفل تطبيق",
            listOf("اقفل *", "سكر *"),
            listOf("close *")),
        VoiceCommand("sys.home", "الشاشة الرئيسية",
            listOf("الشاشه الرئيسيه", "روح للشاشه الرئيسيه", "اطلع برا"),
            listOf("home screen", "go to home screen")),
        // ── Media extras ──
        VoiceCommand("media.mute", "اكتم الصوت",
            listOf("اكتم الصوت", "اقفل الصوت", "سكت الصوت", "اكتم"),
            listOf("mute", "mute sound")),
        VoiceCommand("media.unmute", "رجّع الصوت",
            listOf("رجع الصوت", "افتح الصوت"),
            listOf("unmute")),
        VoiceCommand("media.set", "خلّى الصوت",
            listOf("خلي الصوت *", "الصوت علي *"),
            listOf("set volume to *", "volume to *")),
        VoiceCommand("media.pause", "وقّف الأغانى",
            listOf("وقف الاغاني", "وقف الموسيقي", "وقف الاغنيه"),
            listOf("pause", "pause music", "stop music")),
        VoiceCommand("media.play", "كمّل الأغانى",
            listOf("كمل الاغاني", "كمل الاغنيه", "كمل الموسيقي"),
            listOf("resume", "resume music")),
        VoiceCommand("media.next", "الأغنية اللى بعدها",
            listOf("اللي بعده", "الاغنيه الجايه", "التراك الجاي", "اللي بعدها"),
            listOf("next song", "next track", "skip song")),
        VoiceCommand("media.prev", "الأغنية اللى قبلها",
            listOf("اللي قبله", "الاغنيه اللي فاتت", "اللي قبلها"),
            listOf("previous song", "previous track")),
        // ── Open a specific app, aimed at a target ──
        VoiceCommand("media.spotify", "شغّل على سبوتيفاى",
            listOf("شغل * علي سبوتيفاي", "شغل * من سبوتيفاي", "شغللي * علي سبوتيفاي"),
            listOf("play * on spotify")),
        VoiceCommand("yt.search", "دوّر فى يوتيوب",
            listOf("دور في يوتيوب علي *", "دور علي يوتيوب *", "دورلي في اليوتيوب علي *", "يوتيوب *"),
            listOf("search youtube for *", "youtube *")),
        VoiceCommand("timer.set", "مؤقّت",
            listOf("موقت *", "تايمر *", "اعمل موقت *", "اعملي موقت *"),
            listOf("set a timer for *", "set timer for *", "timer *")),
        VoiceCommand("timer.stop", "الغى المؤقّت",
            listOf("وقف الموقت", "الغي الموقت", "اقفل الموقت"),
            listOf("cancel timer", "stop timer", "cancel the timer")),
        VoiceCommand("sw.start", "ساعة الإيقاف",
            listOf("ابدا ساعه الايقاف", "شغل ساعه الايقاف"),
            listOf("start stopwatch", "start the stopwatch")),
        VoiceCommand("sw.stop", "وقّف ساعة الإيقاف",
            listOf("وقف ساعه الايقاف"),
            listOf("stop stopwatch", "stop the stopwatch")),
        VoiceCommand("note.remind", "فكّرنى",
            listOf("فكرني *", "ذكرني *"),
            listOf("remind me *")),
        VoiceCommand("note.add", "سجّل ملاحظة",
            listOf("سجل ملاحظه *", "اكتب ملاحظه *", "ملاحظه *"),
            listOf("take a note *", "note *")),
        VoiceCommand("task.add", "ضيف مهمة",
            listOf("ضيف مهمه *", "مهمه جديده *"),
            listOf("add a task *", "add task *")),
        VoiceCommand("notes.read", "اقرا المهام",
            listOf("اقرا المهام", "المهام", "ايه المهام", "اقرا الملاحظات", "التذكيرات"),
            listOf("read my tasks", "my tasks", "read my notes")),
        // ── Info & world ──
        VoiceCommand("weather", "الطقس",
            listOf("الجو ايه", "الطقس", "حاله الجو", "الجو عامل ايه", "الطقس النهارده"),
            listOf("weather", "what is the weather", "how is the weather")),
        VoiceCommand("road.info", "إيه اللى قدامى",
            listOf("ايه اللي قدامي", "الطريق قدامي", "فيه ايه قدامي"),
            listOf("what is ahead", "what's ahead")),
        VoiceCommand("notif.read", "اقرا الرسايل",
            listOf("اقرا الاشعارات", "اقرا الرسايل", "ايه الرسايل", "اقرا الرسائل"),
            listOf("read notifications", "read my messages")),
        VoiceCommand("messenger.send", "ابعت رسالة على Oscar Messaging",
            listOf("ابعت رسالة", "ابعت رسالة *", "ابعتلي رسالة", "ابعتلي رسالة *", "ابعث رسالة", "ابعث رسالة *",
                "ابعثلي رسالة", "ابعثلي رسالة *",
                "ارسل رسالة", "ارسل رسالة *", "ارسلي رسالة", "ارسلي رسالة *",
                "ابعت مسج", "ابعت مسج *", "ابعت message", "ابعت message *",
                "send رسالة", "send رسالة *", "رسالة إلى *", "رساله الى *", "رسالة ل*",
                "رساله ل*", "مسج إلى *", "مسج الى *", "مسج ل*"),
            listOf("send a message", "send a message *", "send message", "send message *",
                "send a text", "send a text *", "send text", "send text *", "message to *", "text to *")),
        VoiceCommand("wa.send", "ابعت واتساب",
            listOf("ابعت *", "ابعتلي *", "ارسل *"),
            listOf("send whatsapp *", "send a whatsapp *", "send a message *", "send message *")),
        VoiceCommand("time.now", "الساعة كام",
            listOf("الساعه كام", "الوقت كام"),
            listOf("what time is it")),
        VoiceCommand("place.save", "احفظ المكان ده باسم",
            listOf("احفظ المكان ده باسم *", "احفظ المكان باسم *", "احفظ مكاني باسم *", "احفظ هنا باسم *",
                "سمي المكان ده *", "احفظ المكان ده *", "سجل المكان ده باسم *"),
            listOf("save this place as *", "save this location as *", "save location as *", "save place as *")),
        VoiceCommand("nav.near", "أقرب …",
            listOf("اقرب *", "فين اقرب *", "عاوز اقرب *", "دورلي علي اقرب *", "وديني لاقرب *", "وصلني لاقرب *"),
            listOf("nearest *", "find the nearest *", "where is the nearest *", "take me to the nearest *")),
        VoiceCommand("drive.score", "سواقتى عاملة إزاى",
            listOf("سواقتي عامله ازاي", "درجه السواقه", "درجه الرحله", "تقييم السواقه", "انا سايق ازاي"),
            listOf("how is my driving", "driving score", "trip score")),
        VoiceCommand("emergency", "طوارئ",
            listOf("طوارئ", "نجده", "الحقوني", "استغاثه"),
            listOf("emergency", "help me", "sos"), true),
        VoiceCommand("help", "بتعرف تعمل إيه",
            listOf("بتعرف تعمل ايه", "تقدر تعمل ايه", "مساعده", "الاوامر"),
            listOf("what can you do", "help", "commands")),
        VoiceCommand("cancel", "خلاص",
            listOf("خلاص", "بس", "الغي", "ولا حاجه", "لا خلاص",
                "سيبك", "انسي", "الغيها", "متسجلش"),
            listOf("cancel", "stop", "never mind")),
    )

    // ── Wake-word recognition sets ──

    /** Distinctive spellings of the wake word. */
    val WAKE_DISTINCT: List<String> = listOf(
        "اوسكار", "اسكار", "وسكار", "اوسكر", "اوزكار", "سكار",
        "اوسكو", "اسكو", "اوسك", "اوسكا", "اسكا", "اوزكر", "اوسقار",
        "اسقار", "عوسكار", "اوشكار", "oscar", "oskar", "oscars", "os car"
    )

    /** Short, ambiguous fragments of the wake word. */
    val WAKE_RESTRICTED: List<String> = listOf("اوس", "اوز", "اسكر", "اذكر", "اسك", "ازكر")

    /** Known false positives of "اسكر/سكر" — never treat as the wake word. */
    val WAKE_NEVER: List<String> = listOf(
        "سكر", "السكر", "سكره", "سكري", "عسكر", "عسكري", "عسكريه",
        "اسكندر", "اسكندريه", "سكرتير", "سكرتيره", "سكوتر",
        "اسكان", "سكان", "مسكر", "مسكره", "اسكت", "اسكتي"
    )

    /** Default wake phrases: every variant alone and with "يا", plus the English forms. */
    val DEFAULT_WAKE: List<String> = ((WAKE_DISTINCT + WAKE_RESTRICTED).flatMap {
        // Each wake variant yields two phrases, the vocative form first and then the bare word, so
        // "اوسكار" becomes "يا اوسكار" and then "اوسكار". The 20 distinct and 6 restricted
        // variants give 52 phrases, and the three English forms bring the total to 55. distinct()
        // keeps the first copy of any repeat and preserves this order. WAKE_NEVER is not part of
        // this set.
        listOf("يا $it", it)
    } + listOf("hey oscar", "ok oscar", "okay oscar")).distinct()

    /**
     * Does a linear scan over ALL and returns the first entry whose id matches exactly. The match
     * is case-sensitive, and an unknown or empty id returns null.
     */
    fun byId(id: String) = ALL.firstOrNull { it.id == id }
}
