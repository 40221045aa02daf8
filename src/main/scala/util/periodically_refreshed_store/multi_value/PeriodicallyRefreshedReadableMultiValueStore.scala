/*
 * Reads one value per ID, serving it from the backing store when present and otherwise asking the
 * cache-sync actor to fetch it. A store hit is reported to that actor without waiting for a reply;
 * a miss waits up to one minute for the actor's answer and turns a failure reply into a failed
 * future.
 */
package util.periodically_refreshed_store.multi_value

import akka.actor.ActorSystem

import scala.concurrent.{ExecutionContext, Future}
import akka.pattern.ask
import util.periodically_refreshed_store.Common.{MultiValueCacheConfig, MultiValueEndPoint, MultiValueFetchFailed}
import util.periodically_refreshed_store.logger
import util.periodically_refreshed_store.single_value.PeriodicallyRefreshedStoreActor.FetchDataFailed
import util.store.StoreDefinitions._

import scala.concurrent.duration._

class PeriodicallyRefreshedReadableMultiValueStore[I, R] private[multi_value](
    config: MultiValueCacheConfig,
    endPoint: MultiValueEndPoint[I, R],
    store: ReadableMultiValueStore[I, R] with WritableMultiValueStore[I, R, Any],
    actorSystem: ActorSystem,
    executionContext: ExecutionContext)
  extends PeriodicallyRefreshedMultiValueStore(config, endPoint, store, actorSystem, executionContext)
    with DeterministicReadableMultiValueStore[I, R] {

  override def get(id: I)(implicit ec: ExecutionContext): Future[R] = {
    store.getOpt(id)
      .flatMap {
        case Some(value) =>
          cacheSyncActor ! FoundInStore(id)
          Future.successful(value)

        case None =>
          logger.info(s"[${endPoint.name}] ID $id not found in cache; attempting to retrieve")
          // When this expires, the returned future fails with Akka's AskTimeoutException; any
          // reply other than the two matched types fails it with a MatchError.
          implicit val timeout = akka.util.Timeout(1.minute)

          (cacheSyncActor ? FetchDataById(id))
            .map {
              case r: FetchResult => r.result
              case f: FetchDataFailed => throw MultiValueFetchFailed(endPoint.name, endPoint.idAsString(id), f.reason)
            }
      }
  }
}
