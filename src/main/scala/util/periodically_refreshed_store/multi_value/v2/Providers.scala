/*
 * Lets a Guice binding build one refresh-backed multi-value store lazily: implementers supply
 * config, endpoint and actor system, may override the in-memory backing store or global execution
 * context, and get the same instance from every get call.
 */
package util.periodically_refreshed_store.multi_value.v2

import akka.actor.ActorSystem
import com.google.inject.Provider
import util.periodically_refreshed_store.Common.{MultiValueCacheConfig, MultiValueEndPoint}
import util.periodically_refreshed_store.multi_value.{InMemoryMultiValueStore, PeriodicallyRefreshedReadableMultiValueStore}
import util.store.StoreDefinitions.{ReadableMultiValueStore, WritableMultiValueStore}

import scala.concurrent.ExecutionContext

object Providers {

  trait ProviderLike[I, R] {
    def config: MultiValueCacheConfig

    protected def endPoint: MultiValueEndPoint[I, R]
    protected def actorSystem: ActorSystem
    protected def executionContext: ExecutionContext = ExecutionContext.Implicits.global
  }

  trait PeriodicallyRefreshedReadableMultiValueStoreProvider[I, R]
    extends Provider[PeriodicallyRefreshedReadableMultiValueStore[I, R]]
      with ProviderLike[I, R] {

    protected def store: ReadableMultiValueStore[I, R] with WritableMultiValueStore[I, R, Any] =
      new InMemoryMultiValueStore[I, R]()

    /**
     * As a lazy val, this runs on first access, after implementers' fields are initialized, so
     * store is evaluated only once.
     */
    final override lazy val get = {
      new PeriodicallyRefreshedReadableMultiValueStore(config, endPoint, store, actorSystem, executionContext)
    }
  }
}
