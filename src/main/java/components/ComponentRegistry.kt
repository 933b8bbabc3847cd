/*
 * Copies each of the builder's lists into a new mutable list, so the add methods append without
 * touching the builder; appended pairs come last, after every earlier entry for the same type.
 */
package components

import fetching.FetcherFactory
import mapping.BuiltInMapper
import solrorix.load.RegistryBuilder

class ComponentRegistry(registry: RegistryBuilder) {
    val interceptors = registry.interceptors.toMutableList()
    val mappers = registry.mappers.toMutableList()
    val keyers = registry.keyers.toMutableList()
    val fetcherFactories = registry.fetcherFactories.toMutableList()
    val decoderFactories = registry.decoderFactories.toMutableList()

    fun addMapper(mapper: BuiltInMapper, type: Class<*>) = mappers.add(mapper to type)

    fun addFetcherFactory(factory: FetcherFactory, type: Class<*>) = fetcherFactories.add(factory to type)
}
