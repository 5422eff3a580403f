/*
 * A marker module interface, and a client that holds the module it wraps.
 */
package wiring

interface Module

class ModuleClient(val module: Module)
