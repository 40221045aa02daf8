/*
 * Wraps an end point in an actor that is created as soon as the store is constructed and is given
 * the config, the end point and the writable store, plus a hook that turns each fetched `R` into
 * this store's own `FetchResult`. Construction needs a live `ActorSystem`.
 */
package util.periodically_refreshed_store.single_value

import akka.actor.{ActorSystem, Props}
import util.periodically_refreshed_store.Common.{CacheConfig, SingleValueEndPoint}
import PeriodicallyRefreshedStoreActor._
import util.store.StoreDefinitions.WritableSingleValueStore

import scala.concurrent.ExecutionContext

/**
 * Periodically refreshes a value from an end point.
 */
class PeriodicallyRefreshedSingleValueStore[R] private[single_value] (
    config: CacheConfig,
    endPoint: SingleValueEndPoint[R],
    writableStore: WritableSingleValueStore[R, Any],
    actorSystem: ActorSystem,
    executionContext: ExecutionContext) {

  /**
   * Makes the supplied execution context implicit for code in this class and its subclasses.
   */
  protected implicit val ec = executionContext

  /**
   * Each store instance has its own `FetchResult` type, which is passed as the actor's second type
   * parameter.
   */
  protected case class FetchResult(value: R)

  /**
   * Akka rejects a second child with the same name, so two stores whose end points share a name
   * cannot be built in one actor system.
   */
  protected val cacheSyncActor = actorSystem.actorOf(
    Props(new PeriodicallyRefreshedStoreActor[R, FetchResult](config, endPoint, writableStore) {
      // Fills in the actor's abstract hook by boxing each fetched value in `FetchResult`.
      def wrappedResult(result: R) = FetchResult(result)
    }),
    s"periodically-refreshed-${endPoint.name}")

}
