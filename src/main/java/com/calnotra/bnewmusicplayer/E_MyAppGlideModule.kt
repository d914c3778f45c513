package com.calnotra.bnewmusicplayer

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Glide generates GlideApp from this module.
 */
@GlideModule
class E_MyAppGlideModule : AppGlideModule()
