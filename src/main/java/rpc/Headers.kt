/*
 * A string-to-string header map, and a method descriptor identified by its full name.
 */
package rpc

class Headers : HashMap<String, String>()

class MethodDescriptor(val fullName: String)
