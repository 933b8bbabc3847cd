// A stand-in for React Native's event emitter, which can't run here.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

/**
 * Lacks React Native's receiveTouches.
 */
fun interface RCTEventEmitter {
    fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?)
}
