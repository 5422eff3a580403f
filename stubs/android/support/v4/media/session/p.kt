// Stand-in for the support library's media session (p; a.b is its token) and its controllers for
// API 29 and up (g) and below 29 (f_2), under the app's shrunk names.
package android.support.v4.media.session

import android.content.Context

class p(val a: Impl) {
    class Impl(val b: Any)
}

class g(val context: Context, val token: Any)

class f_2(val context: Context, val token: Any)
