package com.renvivel.app.core_plugin.share

import android.content.Context

/** Shared between CorePlugin and Share for one engine attach. */
class ShareSuccessManager(val context: Context)
