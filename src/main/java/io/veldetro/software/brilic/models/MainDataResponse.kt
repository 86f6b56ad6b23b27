/*
 * Carries the general and top user lists from one JSON response.
 */
package io.veldetro.software.brilic.models

import com.fasterxml.jackson.annotation.JsonProperty

data class MainDataResponse(
    @JsonProperty("users") val users: ArrayList<User>,
    @JsonProperty("top_users") val topUsers: ArrayList<User>
)
