/*
 * A model loader built around a ModelCache that it exposes unchanged.
 */
package httploaders

import cache.ModelCache
import loaders.ModelLoader

class UrlLoader(val modelCache: ModelCache) : ModelLoader
