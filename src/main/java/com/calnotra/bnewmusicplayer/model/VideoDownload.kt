/*
 * Remote configuration record as a BmobObject subclass, with switches for ads, playback, downloads
 * and updates, plus two integer probabilities, each given a default at construction.
 */
package com.calnotra.bnewmusicplayer.model

import cn.bmob.v3.BmobObject

class VideoDownload : BmobObject(){
    var AdSelect: String = "1"
    var AdSelect2: String = "32"
    var TubeEngine: String = "1"
    var dataSource: String = "0"
    var playQuality: String = "M500"
    var shareID: String? = "com.download.music.rrtyu3"
    var vipID: String? = null
    var promotionID: String? = null
    var promotionHtml: String? = null
    var showAD: Boolean=true
    var tubePlay: Boolean=false
    var tubeDownload: Boolean=true
    var isShowWebTab:Boolean=false
    var VersionJMD: Int = 9999999
    var isJMD:Boolean=false
    var showUpdate:Boolean=false
    //是否强制更新 update
    var forcedUpdate:Boolean=false
    var popupProbability: Int =1
    var feedbackProbability: Int =5
}
