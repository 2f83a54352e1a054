/*
 * Extends Glide's AppGlideModule without overriding anything, so it keeps the base module's
 * default behaviour.
 */
package com.bilibili.atomicwidget.util

import com.bumptech.glide.module.AppGlideModule

class GeneratedAppGlideModule : AppGlideModule()
