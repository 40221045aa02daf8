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

    // This runs during trait initialization, before a subclass's vals are set. So endPoint must be
    // a def or lazy val, or this line throws.
    logger.warn(s"${endPoint.name} is using deprecated 'util.periodically_refreshed_store.multi_value.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider'")

    protected def store: ReadableMultiValueStore[I, R] with WritableMultiValueStore[I, R, Any] =
      new InMemoryMultiValueStore[I, R]()

    /**
     * This is a strict val built during initialization, so config, endPoint, store and actorSystem
     * must already be usable. The store is built once.
     */
    final override val get = {
      new PeriodicallyRefreshedReadableMultiValueStore(config, endPoint, store, actorSystem, executionContext)
    }
  }
}
