/*
 * Event with no payload, for requests that carry only an id and a callback.
 */
package com.pridavo.sdk.common.event

class UnitEvent<R>(eventId: Int, callback: ((Int, String, R?) -> Unit)? = null) : Event<Unit, R>(eventId, Unit, callback)
