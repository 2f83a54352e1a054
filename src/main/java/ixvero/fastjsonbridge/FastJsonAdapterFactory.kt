/*
 * Factory holding one FastJsonAdapter, created when the factory is constructed and exposed to no
 * caller.
 */
package ixvero.fastjsonbridge

class FastJsonAdapterFactory() {

    private val fastJsonAdapter = FastJsonAdapter();

}
