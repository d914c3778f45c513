package com.calnotra.bnewmusicplayer.autil

import kotlin.random.Random

object E_ProbabilityGenerateUtil {
    /**
     * True with a chance of percent in 100: 0 or less never, 100 or more always.
     */
    fun generateProbability(percent: Int): Boolean = Random.nextInt(100) < percent
}
