/*
 * A concrete FutureBase with no behaviour of its own.
 */
package pending

import futures.FutureBase

class PendingResult : FutureBase()
