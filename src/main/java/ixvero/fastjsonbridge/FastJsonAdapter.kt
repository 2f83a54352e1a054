/*
 * Declares an empty class with no members or behaviour.
 */
package ixvero.fastjsonbridge

class FastJsonAdapter
