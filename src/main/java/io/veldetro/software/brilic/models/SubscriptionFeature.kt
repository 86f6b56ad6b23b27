/*
 * Plain holder of an image value, a title and a descrtption text.
 */
package io.veldetro.software.brilic.models

class SubscriptionFeature(val image: Int, val title: String, val descrtption: String)
