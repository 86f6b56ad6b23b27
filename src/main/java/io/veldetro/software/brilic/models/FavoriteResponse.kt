/*
 * Groups the favorites from liked_me and liked_by_me in one JSON response into two lists.
 */
package io.veldetro.software.brilic.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

@JsonIgnoreProperties(ignoreUnknown = true)
data class FavoriteResponse(
    @param:JsonProperty("liked_me") val likedMe: ArrayList<Favorite>,
    @param:JsonProperty("liked_by_me") val likedByMe: ArrayList<Favorite>
) {
    /**
     * Lists compare element by element in order, using Favorite.equals, which checks ids only.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is FavoriteResponse && this.likedMe == other.likedMe && this.likedByMe == other.likedByMe
    }

    override fun hashCode(): Int {
        var result = likedMe.hashCode()
        result = 31 * result + likedByMe.hashCode()
        return result
    }

}
