/*
 * Builds the search screen in four steps. One shared text box goes to four page classes through
 * static setters. A lifecycle callback hides each of those pages' own bar as its view is made. A
 * page listener shows the shared bar off the QQ page. The search button runs startSearch on
 * whichever page is current.
 */
package com.calnotra.bnewmusicplayer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.calnotra.E_QQSearchFragment
import com.calnotra.bnewmusicplayer.asearch.E_SearchMusicFragment
import com.calnotra.bnewmusicplayer.searchfragment.E_JmdSearchFragment
import com.download.music.rrtyu3.R
import com.google.android.material.tabs.TabLayout

/**
 * MainActivity's page: the search box that the Kuwo, KuGou, Jamendo and web pages read, and the five
 * source pages to switch between. The QQ page reads its own box, so the shared box hides there and the
 * other pages' own boxes hide.
 */
class MainFragment : Fragment() {

    /**
     * Order matters: index 0 is the QQ page, which is why the shared bar starts hidden, and the
     * titles list follows the same order.
     */
    private val pages = listOf<Fragment>(
        E_QQSearchFragment(), E_KWSearchFragment(), e_KGSearchFragment(), E_JmdSearchFragment(), E_SearchMusicFragment()
    )
    private val titles = listOf("QQ", "Kuwo", "KuGou", "Jamendo", "Web")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.e_fragment_main, container, false)
        val editText = rootView.findViewById<EditText>(R.id.et_search)
        E_KWSearchFragment.setEditText(editText)
        e_KGSearchFragment.setEditText(editText)
        E_JmdSearchFragment.setEditText(editText)
        E_SearchMusicFragment.setEditText(editText)
        // Registered before the adapter is set, so it sees every page's view; false limits it to
        // direct children of this fragment.
        childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                // Every page but QQ needs a view with id search_bar, or findViewById returns null
                // and this line throws.
                if (f !is E_QQSearchFragment) v.findViewById<View>(R.id.search_bar).visibility = View.GONE
            }
        }, false)
        val searchBar = rootView.findViewById<View>(R.id.search_bar_main)
        val viewPager = rootView.findViewById<ViewPager>(R.id.vp_sources)
        // With five pages this is 4, so every page stays created and keeps its results while the
        // user switches.
        viewPager.offscreenPageLimit = pages.size - 1
        viewPager.adapter = E_BottomViewFragmentAdapter(childFragmentManager, pages, titles)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                searchBar.visibility = if (pages[position] is E_QQSearchFragment) View.GONE else View.VISIBLE
            }
        })
        // The pager opens on page 0, the QQ page, and onPageSelected doesn't fire for that first
        // page.
        searchBar.visibility = View.GONE
        rootView.findViewById<TabLayout>(R.id.tab_sources).setupWithViewPager(viewPager)
        rootView.findViewById<View>(R.id.btn_search).setOnClickListener {
            when (val page = pages[viewPager.currentItem]) {
                is E_KWSearchFragment -> page.startSearch()
                is e_KGSearchFragment -> page.startSearch()
                is E_JmdSearchFragment -> page.startSearch()
                is E_SearchMusicFragment -> page.startSearch()
            }
        }
        return rootView
    }
}
