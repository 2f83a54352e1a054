/*
 * Backs widget collection views: every bind request gets a new VideoRemoteViewsFactory on the
 * application context.
 */
package com.bilibili.atomicwidget.hot

import android.content.Intent
import android.widget.RemoteViewsService

import app.widget.hot.VideoRemoteViewsFactory

class VideoRemoteService : RemoteViewsService() {
  override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
    return VideoRemoteViewsFactory(this.applicationContext)
  }
}
