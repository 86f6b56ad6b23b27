/*
 * Holds a purchasable credit bundle that Jackson builds from JSON and Android passes between
 * components as a Parcelable. writeToParcel and the nested Creator must keep the same field order.
 */
package io.veldetro.software.brilic.models

import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Only apple_sku is skipped here; ignoreUnknown stays false, unlike the other models.
 */
@JsonIgnoreProperties("apple_sku")
class CreditPack(@param:JsonProperty("id") val id: Int, @param:JsonProperty("amount") val amount: Int,
                 @param:JsonProperty("price") val price: Double, @param:JsonProperty("google_sku") val googleSku: String) : Parcelable {
    /**
     * Not parceled either, so a restored copy always starts unselected.
     */
    @JsonIgnore
    var isSelected: Boolean = false

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.id)
        dest.writeInt(this.amount)
        dest.writeDouble(this.price)
        dest.writeString(this.googleSku)
    }

    class Creator : Parcelable.Creator<CreditPack> {
        /**
         * Reads in the order writeToParcel wrote: id, amount, price, googleSku; a null string
         * fails the !!.
         */
        override fun createFromParcel(source: Parcel): CreditPack =
            CreditPack(source.readInt(), source.readInt(), source.readDouble(), source.readString()!!)
        override fun newArray(size: Int): Array<CreditPack?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CreditPack> = Creator()
    }
}
