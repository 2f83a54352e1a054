/*
 * A marker interface with no members; implementing it adds no behaviour.
 */
package app.widget.hot

interface ItemTypeProvider
