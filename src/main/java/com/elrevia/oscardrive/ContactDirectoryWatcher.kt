/*
 * On every text change, resets the shared visible count to 200 and reruns the shared render
 * callback. This lets the owner redraw the contact list from the start of its results.
 */
package com.elrevia.oscardrive

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class ContactDirectoryWatcher(private val visibleCount: Ref.IntRef, private val renderContacts: Ref.ObjectRef<() -> Unit>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The callback must be set in its Ref before typing starts, or this throws
        // UninitializedPropertyAccessException.
        visibleCount.element = 200; (renderContacts.element ?: throw UninitializedPropertyAccessException("renderContacts")).invoke()
    }
    override fun afterTextChanged(s: Editable?) {}
}
