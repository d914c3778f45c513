package com.calnotra.bnewmusicplayer.amyfreemp3s

import androidx.fragment.app.Fragment

/**
 * MainActivity creates this page but its pager holds mainFragment alone.
 */
class E_MyFreeMp3sFragment : Fragment()
