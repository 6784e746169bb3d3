package com.elrevia.oscardrive.logic

/** طلب رسالة مستخرج من أمر منطوق: المستلم ونص الرسالة. */
data class MessengerMessageRequest(val recipient: String, val body: String)
