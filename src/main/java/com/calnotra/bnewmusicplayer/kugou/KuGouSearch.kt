package com.calnotra.bnewmusicplayer.kugou

/**
 * One item of the KuGou search's data.info array, mapped by Gson through its field names.
 */
class KuGouSearch {
    var songname: String? = null
    var singername: String? = null
    var timeLength: Int = 0
    var hash: String? = null
    var extra: Extra? = null
    var error: String? = null

    class Extra {
        var hash320: String? = null
    }
}
