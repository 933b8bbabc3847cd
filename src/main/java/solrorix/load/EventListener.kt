/*
 * Declares no members; NONE is a shared instance that implements nothing.
 */
package solrorix.load

interface EventListener {
    companion object {
        val NONE = object : EventListener {}
    }
}
