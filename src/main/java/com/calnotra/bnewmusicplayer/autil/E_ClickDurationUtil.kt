/*
 * Throttles taps across the whole app: a call returns true if it comes within one second of the
 * last accepted call.
 */
package com.calnotra.bnewmusicplayer.autil

object E_ClickDurationUtil {
    // 上次点击时间
    private var lastClickTime: Long = 0

    // 双击间隔
    private val MIN_CLICK_DELAY_TIME = 1000

    fun isFastDoubleClick(): Boolean {
            var flag = true
            val currentTime = System.currentTimeMillis()
            val timeD = currentTime - lastClickTime
            // Rejected calls keep lastClickTime, so calls at 0, 600 and 1100 ms return false,
            // true, false.
            if (0 < timeD && timeD < MIN_CLICK_DELAY_TIME) {
                flag = true
            } else {
                lastClickTime = currentTime
                flag = false
            }
            return flag
        }
}
