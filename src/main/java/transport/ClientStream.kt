/*
 * Pairs a client call's method descriptor with its mutable stream state. StreamState.start records
 * the request headers and path, and useGet marks whether the request is sent as GET.
 */
package transport

import rpc.Headers
import rpc.MethodDescriptor

class ClientStream(val method: MethodDescriptor, val state: StreamState) {
    var useGet = false
}

class StreamState {
    val lock = Any()
    var headers: Headers? = null
    var path: String? = null

    companion object {
        fun start(state: StreamState, headers: Headers, path: String) {
            state.headers = headers
            state.path = path
        }
    }
}
