/*
 * Binds a connection to the Storage it was created with.
 */
package store

import datastore.Storage

class StoreConnection(val storage: Storage)
