/*
 * A step fragment hands itself back through this callback when Next is pressed.
 */
package io.veldetro.software.brilic.ui.auth

import io.veldetro.software.brilic.utils.RegisterFragment

interface RegistrationDelegate {
    fun didClickOnNext(fragment: RegisterFragment)
}
