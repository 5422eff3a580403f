/*
 * A marker interface with no members.
 */
package listeners

interface Callback
