/*
 * Pairs a full user detail with a token string, read by Jackson from the "user" and "token" keys.
 */
package io.veldetro.software.brilic.models

import com.fasterxml.jackson.annotation.JsonProperty

data class AuthResponse(
        @JsonProperty("user") val user: FullUserDetail,
        @JsonProperty("token") val token: String
)
