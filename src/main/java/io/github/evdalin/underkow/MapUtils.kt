package io.github.evdalin.underkow

object MapUtils {
    /**
     * Puts each entry of source whose key target lacks; target's own entries stay.
     */
    fun <K, V> putAllIfAbsent(target: MutableMap<K, V>, source: Map<K, V>) {
        source.forEach { (key, value) -> target.putIfAbsent(key, value) }
    }
}
