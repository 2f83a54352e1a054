/*
 * A marker interface with no members; implementing it adds no behaviour.
 */
package common.widget.app.hot

interface VisibilityChangeListener
