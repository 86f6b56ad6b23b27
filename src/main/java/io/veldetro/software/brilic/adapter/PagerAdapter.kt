/*
 * Keeps fragments and titles in two parallel lists that addFragment fills together, so index i of
 * one always matches index i of the other. Each addition notifies the pager, so a tab added after
 * setup still shows up.
 */
package io.veldetro.software.brilic.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Tabs of fragments with titles, in the order they were added. The titles feed the TabLayout.
 */
class PagerAdapter(val context: Context, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    private val fragments: MutableList<Fragment> = ArrayList()
    private val titles: MutableList<String> = ArrayList()

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    /**
     * Uses the same index as getItem, and a position outside the list throws.
     */
    override fun getPageTitle(position: Int): CharSequence? = titles[position]
}
