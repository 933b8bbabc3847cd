/*
 * Holds the components handed to ComponentRegistry. Each pair binds a component to the class whose
 * instances it handles, and list order decides which match comes first.
 */
package solrorix.load

import decoding.BitmapDecoderFactory
import fetching.FetcherFactory
import intercepting.Interceptor
import keying.Keyer
import mapping.BuiltInMapper

class RegistryBuilder(
    val interceptors: List<Interceptor> = emptyList(),
    val mappers: List<Pair<BuiltInMapper, Class<*>>> = emptyList(),
    val keyers: List<Pair<Keyer, Class<*>>> = emptyList(),
    val fetcherFactories: List<Pair<FetcherFactory, Class<*>>> = emptyList(),
    val decoderFactories: List<BitmapDecoderFactory> = emptyList(),
)
