package io.veldetro.software.brilic.utils

import androidx.fragment.app.Fragment

/**
 * Base of the fragments that MainActivity swaps into its container.
 */
abstract class ParentFragment : Fragment() {
    abstract fun getFragmentTitle(): String
}
