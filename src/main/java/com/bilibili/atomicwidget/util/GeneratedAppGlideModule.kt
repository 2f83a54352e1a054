package com.bilibili.atomicwidget.util

import c.e.a.n.a

/**
 * Declares no members of its own; all behaviour comes from the superclass.
 */
class GeneratedAppGlideModule : a()
