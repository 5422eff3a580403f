/*
 * Records a cache capacity given at construction; the class itself holds no entries.
 */
package cache

class ModelCache(val size: Int)
