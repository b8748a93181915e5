// Stand-in for android-maps-utils' ClusterManager (the MapObjects.scope the map fragments use): its algorithm
// (d: e() lock, f() unlock, h() clear; c: cache whose c.h(item) adds and d.c(size) trims) and cluster().
package app.maps

import java.util.concurrent.locks.ReentrantLock

class ClusterManager {
    @JvmField val d = Algorithm()

    fun addItems(items: Collection<MarkerItem>) {
        d.e()
        try {
            d.c.c.items.addAll(items)
        } finally {
            d.f()
        }
    }

    /** Re-clusters; no renderer draws clusters here. */
    fun cluster() {
    }

    class Algorithm {
        private val lock = ReentrantLock()
        @JvmField val c = Cache()

        fun e() = lock.lock()

        fun f() = lock.unlock()

        fun h() = c.c.items.clear()
    }

    class Cache {
        @JvmField val c = Items()
        @JvmField val d = Clusters()
    }

    class Items {
        val items = LinkedHashSet<MarkerItem>()

        fun h(item: MarkerItem): Boolean = items.add(item)
    }

    /** Cached clusters (none are computed here). */
    class Clusters {
        fun c(maxSize: Int) {
        }
    }
}
