/*
 * Pages through HomeOption entries, creating a HomeCardFragment for each page and using the
 * option's label as its title. setMenuOptions swaps the list and notifies the pager. Because
 * getItemPosition returns POSITION_NONE, the pager rebuilds its pages after each change instead of
 * reusing fragments made for the old list.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.qualerio.progress.data.model.HomeOption
import br.com.qualerio.progress.presentation.fragments.HomeCardFragment

class HomeAdapter(fm: FragmentManager, private val context: Context, private var viewPager: ViewPager, private var content: List<HomeOption>) : FragmentStatePagerAdapter(fm) {


    fun setItem (startItem: String) {
        // indexOfFirst yields -1 when no option has the given id, and that -1 is passed to the
        // pager as the requested page.
        viewPager.currentItem = content.indexOfFirst { it.id == startItem }
    }

    fun setMenuOptions(options: List<HomeOption>){
        content = options
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment {
        return HomeCardFragment.newInstance(content[position], context)
    }

    override fun getCount(): Int = content.size

    override fun getPageTitle(position: Int): CharSequence? {
        return content[position].label
    }

    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }
}
