/*
 * Declares model loaders, factories that create them from a registry, and factories that open
 * asset or Uri fetchers of type e. AssetLoader keeps its kind, AssetManager and fetcher factory,
 * and UriLoader keeps its factory, for use when loading.
 */
package loaders

import android.content.res.AssetManager
import android.net.Uri
import com.bumptech.glide.load.data.e

interface ModelLoader

class LoaderRegistry

interface LoaderFactory {
    fun createStrategy(registry: LoaderRegistry): ModelLoader
}

interface AssetFetcherFactory {
    fun openAsset(am: AssetManager, asset: String): e
}

interface UriFetcherFactory {
    fun openFetcher(uri: Uri): e
}

class AssetLoader(val kind: Int, val assetManager: AssetManager, val factory: AssetFetcherFactory) : ModelLoader

class UriLoader(val factory: UriFetcherFactory) : ModelLoader
