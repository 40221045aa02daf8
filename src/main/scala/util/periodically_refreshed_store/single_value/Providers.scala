/*
 * Provides the two single-value store types to `javax.inject` consumers; an implementer supplies
 * the config, end point and actor system through `ProviderLike`. The first `get` logs a
 * deprecation warning and builds the store.
 */
package util.periodically_refreshed_store.single_value

import javax.inject.Provider

import akka.actor.ActorSystem
import util.periodically_refreshed_store.Common.{CacheConfig, SingleValueEndPoint}
import util.periodically_refreshed_store.logger
import util.store.StoreDefinitions.{ReadableSingleValueStore, WritableSingleValueStore}

import scala.concurrent.ExecutionContext

object Providers {

  /**
   * Builds stores that are only written to.
   */
  trait PeriodicallyRefreshedSingleValueStoreProvider[R]
    extends Provider[PeriodicallyRefreshedSingleValueStore[R]] with ProviderLike[R] {

    /**
     * Defaults to a new `InMemoryStore`; override it to write elsewhere. It is read only when
     * `get` first builds the store.
     */
    protected def store: WritableSingleValueStore[R, Any] = new InMemoryStore[R]

    /**
     * Being a `lazy val`, `get` builds one store, and so one actor, per provider, and every later
     * call returns that same store. Being `final`, subclasses can only shape it through the
     * members it reads.
     */
    final override lazy val get: PeriodicallyRefreshedSingleValueStore[R] = {
      logger.warn(s"${endPoint.name} is using deprecated 'util.periodically_refreshed_store.single_value.Providers.PeriodicallyRefreshedSingleValueStoreProvider'")
      new PeriodicallyRefreshedSingleValueStore[R](config, endPoint, store, actorSystem, executionContext)
    }
  }

  /**
   * Shared inputs of both providers; only `executionContext` has a default.
   */
  trait ProviderLike[R] {
    def config: CacheConfig
    protected def endPoint: SingleValueEndPoint[R]
    protected def actorSystem: ActorSystem
    /**
     * Uses Scala's global pool unless a provider overrides it.
     */
    protected def executionContext: ExecutionContext = ExecutionContext.Implicits.global
  }

  /**
   * Same as above, but the store must also be readable, and it yields the readable store type.
   */
  trait PeriodicallyRefreshedReadableSingleValueStoreProvider[R]
    extends Provider[PeriodicallyRefreshedReadableSingleValueStore[R]] with ProviderLike[R] {

    protected def store: ReadableSingleValueStore[R] with WritableSingleValueStore[R, Any] = new InMemoryStore[R]

    /**
     * Built once on first call, like the writable variant's `get`, with its own warning.
     */
    final override lazy val get: PeriodicallyRefreshedReadableSingleValueStore[R] = {
      logger.warn(s"${endPoint.name} is using deprecated 'util.periodically_refreshed_store.single_value.Providers.PeriodicallyRefreshedReadableSingleValueStoreProvider'")
      new PeriodicallyRefreshedReadableSingleValueStore[R](config, endPoint, store, actorSystem, executionContext)
    }
  }
}
