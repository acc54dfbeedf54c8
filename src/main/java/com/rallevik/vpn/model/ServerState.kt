package com.rallevik.vpn.model

import android.os.Parcel
import android.os.Parcelable

/**
 * What the main screen shows and the service reports in message 11. runState is -1 stopped,
 * 0 connecting, 1 running; traffic (bytes) and time (ms) count up to threshold (ms), and
 * threstate is 1 once the time limit was hit.
 */
data class ServerState(
    var index: Int,
    var upSpeed: Double,
    var upTotal: Long,
    var downSpeed: Double,
    var downTotal: Long,
    var runState: Int,
    var delay: Int,
    var traffic: Long,
    var time: Long,
    var threshold: Long,
    var threstate: Int
) : Parcelable {

    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readLong(),
        parcel.readDouble(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index)
        parcel.writeDouble(upSpeed)
        parcel.writeLong(upTotal)
        parcel.writeDouble(downSpeed)
        parcel.writeLong(downTotal)
        parcel.writeInt(runState)
        parcel.writeInt(delay)
        parcel.writeLong(traffic)
        parcel.writeLong(time)
        parcel.writeLong(threshold)
        parcel.writeInt(threstate)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ServerState> {
        override fun createFromParcel(parcel: Parcel) = ServerState(parcel)

        override fun newArray(size: Int) = arrayOfNulls<ServerState>(size)
    }
}
