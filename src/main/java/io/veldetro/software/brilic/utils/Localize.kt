package io.veldetro.software.brilic.utils

/**
 * The translation of [key] in the app's language; a missing key returns the key itself.
 */
fun localize(key: String): String {
    return BrilicApplication.instance.localizator.getTranslationForKey(key)
}
