package io.veldetro.software.brilic.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

/**
 * Chat list row: the chat plus its latest message, which is null when there is none, and its
 * unread count. Equality still compares id only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ChatItem(
        @JsonProperty("id") id: Int,
        @JsonProperty("first_user") firstUser: User,
        @JsonProperty("second_user") secondUser: User,
        @JsonProperty("created") created: Date,
        @JsonProperty("updated") updated: Date,
        @JsonProperty("last_message") var lastMessage: ChatMessage?,
        @JsonProperty("unread_messages") var unreadMessages: Int
) : Chat(id, firstUser, secondUser, created, updated)
