/*
 * Keeps YAML settings as nested maps: load merges only top-level keys, replacing whole subtrees,
 * and get walks the keys downward, yielding null once a level is missing or is not a map.
 */
package io.embrace.android.gradle.swazzler.config

import org.yaml.snakeyaml.Yaml

class YamlConfigStoreSource(text: String) {
    val values: Map<String, Any?> = Yaml().load(text)
}

class ConfigStore {
    private val values = mutableMapOf<String, Any?>()

    fun load(source: YamlConfigStoreSource) = values.putAll(source.values)

    fun replaceConfigValue(value: Any, vararg keys: String) {
        (get(*keys.dropLast(1).toTypedArray()) as MutableMap<String, Any?>)[keys.last()] = value
    }

    fun get(vararg keys: String) = keys.fold<String, Any?>(values) { node, key -> (node as? Map<*, *>)?.get(key) }
}
