/*
 * Returns the single cached value from the backing store, or on a miss asks the cache-sync actor
 * to fetch it, waiting at most one minute. Unlike in the multi-value reader, a store hit sends
 * nothing to the actor.
 */
package util.periodically_refreshed_store.single_value

import akka.actor.ActorSystem
import util.periodically_refreshed_store.Common.{CacheConfig, SingleValueEndPoint, SingleValueFetchFailed}
import util.periodically_refreshed_store.logger
import util.store.StoreDefinitions._

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import akka.pattern.ask

class PeriodicallyRefreshedReadableSingleValueStore[R] private[single_value](
    config: CacheConfig,
    endPoint: SingleValueEndPoint[R],
    store: ReadableSingleValueStore[R] with WritableSingleValueStore[R, Any],
    actorSystem: ActorSystem,
    executionContext: ExecutionContext)
  extends PeriodicallyRefreshedSingleValueStore(config, endPoint, store, actorSystem, executionContext)
    with DeterministicReadableSingleValueStore[R] {

  override def get()(implicit ec: ExecutionContext): Future[R] = {
    store.getOpt
      .flatMap {
        case Some(value) =>
          Future.successful(value)

        case None =>
          logger.info(s"[${endPoint.name}] Value not found in cache; attempting to retrieve")
          // On expiry the future fails with Akka's AskTimeoutException.
          implicit val timeout = akka.util.Timeout(1.minute)

          (cacheSyncActor ? PeriodicallyRefreshedStoreActor.FetchData)
            .map {
              case r: FetchResult => r.value
              // Throwing inside map fails the returned future with SingleValueFetchFailed holding
              // the endpoint name and reason; other replies fail it with a MatchError.
              case f: PeriodicallyRefreshedStoreActor.FetchDataFailed => throw SingleValueFetchFailed(endPoint.name, f.reason)
            }
      }
  }
}
