package io.veldetro.software.brilic.utils

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens.
 */
abstract class ParentActivity : AppCompatActivity()
