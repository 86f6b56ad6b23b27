package io.veldetro.software.brilic.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * Pager over the registration steps. RegisterActivity keeps one but shows its steps through
 * fragment transactions, so no step is handed to it and it pages nothing.
 */
class RegisterViewPagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    private val steps: MutableList<Fragment> = ArrayList()

    override fun getItem(position: Int): Fragment = steps[position]

    override fun getCount(): Int = steps.size
}
