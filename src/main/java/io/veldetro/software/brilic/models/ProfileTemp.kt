/*
 * Pairs an int image id with a name, with no parsing or parcelling.
 */
package io.veldetro.software.brilic.models

data class ProfileTemp(
    val imageId: Int,
    val name: String
)
