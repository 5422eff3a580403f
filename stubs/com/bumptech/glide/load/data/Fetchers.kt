// Stand-in for the image loader's data fetchers, under the app's shrunk names.
package com.bumptech.glide.load.data

import android.content.ContentResolver
import android.content.res.AssetManager
import android.net.Uri

interface e

class j_2(val assetManager: AssetManager, val path: String, val kind: Int) : e

class a_2(val contentResolver: ContentResolver, val uri: Uri, val kind: Int) : e
