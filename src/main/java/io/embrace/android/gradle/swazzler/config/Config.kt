package io.embrace.android.gradle.swazzler.config

import org.yaml.snakeyaml.Yaml

class YamlConfigStoreSource(text: String) {
    val values: Map<String, Any?> = Yaml().load(text)
}

@Suppress("UNCHECKED_CAST")
class ConfigStore {
    private val values = mutableMapOf<String, Any?>()

    fun load(source: YamlConfigStoreSource) = values.putAll(source.values)

    fun replaceConfigValue(value: Any, vararg keys: String) {
        var map = values
        keys.dropLast(1).forEach { map = map.getOrPut(it) { mutableMapOf<String, Any?>() } as MutableMap<String, Any?> }
        map[keys.last()] = value
    }

    fun get(vararg keys: String) = keys.fold<String, Any?>(values) { node, key -> (node as? Map<*, *>)?.get(key) }
}
