// Stand-in for the notifications plugin's permission result listener, under its shrunk name.
package com.dexterous.flutterlocalnotifications

interface g {
    fun s(z: Boolean)
    fun z()
}
