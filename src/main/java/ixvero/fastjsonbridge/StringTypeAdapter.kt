package ixvero.fastjsonbridge

import c.f.b.b_2

/**
 * Declares no members; all behaviour comes from the superclass.
 */
class StringTypeAdapter : b_2<String?>()
