/*
 * Holds shared string keys, an invalid-id value of -1 and a color string.
 */
package com.calvania.pendo.constant

object CommonConstant {
    var INVALID_ID: Long = -1

    var EXTRA_NOTE_ID = "note_id"

    var EXTRA_NOTE_TYPE = "note_type"

    var EXTRA_NOTE_HAS_EDITED = "note_has_edited"

    var HEX_NAV_CIRCLE = "#cdcdcd"
}
