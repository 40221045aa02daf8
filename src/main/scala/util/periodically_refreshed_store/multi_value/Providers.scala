package util.periodically_refreshed_store.multi_value

import akka.actor.ActorSystem
import com.google.inject.Provider
import util.periodically_refreshed_store.Common.{MultiValueCacheConfig, MultiValueEndPoint}
import util.periodically_refreshed_store.logger
import util.store.StoreDefinitions.{ReadableMultiValueStore, WritableMultiValueStore}

import scala.concurrent.ExecutionContext

object Providers {
  trait ProviderLike[I, R] {
    def config: MultiValueCacheConfig

    protected def endPoint: MultiValueEndPoint[I, R]
    protected def actorSystem: ActorSystem
    /**
     * Override this to run store callbacks on a different pool than the global one.
     */
    protected def executionContext: ExecutionContext = ExecutionContext.Implicits.global
  }

  /**
    * PeriodicallyRefreshedReadableMultiValueStoreProvider is a helper class for registering a multi-value
    * periodically-refreshing data-store with Guice. This class is deprecated; code should reference
    *   'util.periodically_refreshed_store.multi_value.v2.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider'
    * instead of this class.
    */
  trait PeriodicallyRefreshedReadableMultiValueStoreProvider[I, R]
    extends Provider[PeriodicallyRefreshedReadableMultiValueStore[I, R]]
      with ProviderLike[I, R] {

    protected def store: ReadableMultiValueStore[I, R] with WritableMultiValueStore[I, R, Any] =
      new InMemoryMultiValueStore[I, R]()

    /**
     * As a lazy val, this is built on the first get, after subclass fields are set. The store is
     * built once.
     */
    final override lazy val get = {
      logger.warn(s"${endPoint.name} is using deprecated 'util.periodically_refreshed_store.multi_value.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider'")
      new PeriodicallyRefreshedReadableMultiValueStore(config, endPoint, store, actorSystem, executionContext)
    }
  }
}
