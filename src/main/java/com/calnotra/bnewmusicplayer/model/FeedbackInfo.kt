package com.calnotra.bnewmusicplayer.model

import cn.bmob.v3.BmobObject

/**
 * A user's feedback as it is saved to Bmob, which maps these fields by name.
 */
class FeedbackInfo : BmobObject() {
    var applicationId: String? = null
    var deviceType: String? = null
    var feedbackText: String? = null
    var systemVersion: String? = null
    var versionNme: String? = null
}
