package com.calvania.pendo.todo

import android.os.Parcel
import android.os.Parcelable

data class NotifData(val id  : String, val body : String, val timeInMillis: Long?, val days: List<String>?, val time: String?): Parcelable {
    /* Rebuilds the object from a Parcel */
    constructor(source: Parcel) : this(source.readString(), source.readString(),source.readValue(Long::class.java.classLoader) as Long?,source.createStringArrayList(),source.readString())

    /* Allows this to be passed into an intent.
    Return a bitmask indicating the set of special object types marshalled by the Parcelable. */
    override fun describeContents(): Int = 0

    /* Allows this to be passed into an intent.
    Flatten this object in to a Parcel. */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(id)
        dest?.writeString(body)
        // Every field is written, null or not, in the order the Parcel constructor reads them.
        dest?.writeValue(timeInMillis)
        if (days!=null && time==null){
            assert(false)
        }
        dest?.writeStringList(days)
        dest?.writeString(time)

    }

    /* Public constant field CREATOR of interface android.os.Parcelable.Creator
    can be used to create new instances of the Parcelable from a Parcel */
    companion object {
        /**
         * Android looks CREATOR up as a static field, which this annotation exposes.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<NotifData> = object : Parcelable.Creator<NotifData> {
            override fun createFromParcel(source: Parcel): NotifData = NotifData(source)
            override fun newArray(size: Int): Array<NotifData?> = arrayOfNulls(size)
        }
    }

}
