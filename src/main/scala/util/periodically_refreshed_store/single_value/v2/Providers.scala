/*
 * Offers the same two providers as the older `single_value.Providers`, with the same defaults and
 * the same build-once `get`, but `get` logs nothing. This package has its own `ProviderLike`, so
 * implementers mix in this one.
 */
package util.periodically_refreshed_store.single_value.v2

import javax.inject.Provider

import akka.actor.ActorSystem
import util.periodically_refreshed_store.Common.{CacheConfig, SingleValueEndPoint}
import util.periodically_refreshed_store.single_value.{InMemoryStore, PeriodicallyRefreshedReadableSingleValueStore, PeriodicallyRefreshedSingleValueStore}
import util.store.StoreDefinitions.{ReadableSingleValueStore, WritableSingleValueStore}

import scala.concurrent.ExecutionContext

object Providers {

  /**
   * Provider for a store that is only written to, defaulting to an in-memory store.
   */
  trait PeriodicallyRefreshedSingleValueStoreProvider[R]
    extends Provider[PeriodicallyRefreshedSingleValueStore[R]] with ProviderLike[R] {

    /**
     * Read when `get` first runs, so an override takes effect only if it is in place before the
     * first call.
     */
    protected def store: WritableSingleValueStore[R, Any] = new InMemoryStore[R]

    /**
     * The store constructor is `private[single_value]`, which still admits this subpackage.
     * Because `get` is a `lazy val`, each provider creates one store and one actor.
     */
    final override lazy val get: PeriodicallyRefreshedSingleValueStore[R] = new PeriodicallyRefreshedSingleValueStore[R](config, endPoint, store, actorSystem, executionContext)
  }

  trait ProviderLike[R] {
    def config: CacheConfig
    protected def endPoint: SingleValueEndPoint[R]
    protected def actorSystem: ActorSystem
    /**
     * Defaults to the global pool, the same as the older providers.
     */
    protected def executionContext: ExecutionContext = ExecutionContext.Implicits.global
  }

  /**
   * Provider for the readable variant; the store it is given must be both readable and writable.
   */
  trait PeriodicallyRefreshedReadableSingleValueStoreProvider[R]
    extends Provider[PeriodicallyRefreshedReadableSingleValueStore[R]] with ProviderLike[R] {

    protected def store: ReadableSingleValueStore[R] with WritableSingleValueStore[R, Any] = new InMemoryStore[R]

    /**
     * Initialised on the first call and then cached for the provider's lifetime.
     */
    final override lazy val get: PeriodicallyRefreshedReadableSingleValueStore[R] = new PeriodicallyRefreshedReadableSingleValueStore[R](config, endPoint, store, actorSystem, executionContext)
  }
}
