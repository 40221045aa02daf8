/*
 * Keeps one value fetched from an endpoint and written into a store, refreshing it on a schedule
 * or on request. Each refresh runs the fetch as a future whose result returns to the actor as a
 * message. The value is then written to the store, and every waiting sender gets the wrapped
 * result or FetchDataFailed. The pendingReturnees list also marks a refresh in progress, so
 * requests that arrive during a fetch share it. Closure stops the actor and evicts the store only
 * once no sender is waiting.
 */
package util.periodically_refreshed_store.single_value

import akka.actor.{Actor, ActorRef}
import org.joda.time.DateTime
import util.futures.SafeFutures._
import util.periodically_refreshed_store.Common.{CacheConfig, RefreshAtInterval, RefreshAtTimeStep}
import util.periodically_refreshed_store.{Common, logger}
import util.store.{EvictionReason, StoreDefinitions}

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration._
import scala.util.Try

private[periodically_refreshed_store] abstract class PeriodicallyRefreshedStoreActor[R, W](config: CacheConfig,
                                                                                           endPoint: StoreDefinitions.DeterministicReadableSingleValueStore[R],
                                                                                           store: StoreDefinitions.WritableSingleValueStore[R, Any])
                                                                                          (implicit ec: ExecutionContext) extends Actor {

  import PeriodicallyRefreshedStoreActor._

  /**
   * Builds the success reply sent to waiters from a freshly fetched value.
   */
  def wrappedResult(result: R): W

  override def preStart(): Unit = {
    config.refreshSchedulerStrategy match {
      // Schedule refreshes
      case RefreshAtInterval(d) =>
        d match {
          case delay: FiniteDuration =>
            // The first Refresh fires at once and then repeats every delay, while an infinite
            // interval gives a single refresh.
            context.system.scheduler.schedule(0 seconds, delay, self, Refresh) // Initial refresh immediately
          case _: Duration.Infinite =>
            self ! Refresh // Run once
        }
      case timeStep: Common.RefreshAtTimeStep =>
        self ! RefreshAndScheduleNextTimeStep(timeStep)
    }
  }

  /**
   * A non-empty list means a fetch is in flight, and its senders are answered together when it
   * completes.
   */
  var pendingReturnees: List[ActorRef] = Nil
  var markedForClosure: Option[EvictionReason] = None

  /**
   * killAfter runs first, so a mark or a completed refresh updates state before the check; a
   * MarkForClosure arriving mid-fetch is deferred until CompleteRefresh empties the list.
   */
  private def killIfNeeded(killAfter: => Any): Any = {
    killAfter

    markedForClosure match {
      case Some(reason) if pendingReturnees.isEmpty =>
        context.stop(self)
        store.evict(reason)
      case _ =>
    }
  }

  override def receive: Receive = {
    case MarkForClosure(evictionReason) => killIfNeeded {
      markedForClosure = Some(evictionReason)
    }

    // Forwarding keeps the requester as sender, so the reply reaches it rather than this actor.
    case FetchData => self forward Refresh

    case Refresh =>
      if (pendingReturnees.isEmpty) {
        // Don't try to refresh store if a refresh is already in progress (aka there are pending returnees)
        // Refresh store
        TrySafely(Try(Safely(endPoint.get()).safely)).flattenedEither.foreach { result =>
          // The result comes back as a message so that actor state is only changed inside receive.
          self ! SetStoreAndCompleteRefresh(result)
        }
      }

      pendingReturnees ::= sender

    case SetStoreAndCompleteRefresh(fetchResult) =>
      val storeUpdated = fetchResult match {
        // A failed store write is only logged, and waiters still receive the fetched value.
        case Right(value) => TrySafely(Try(Safely(store.set(value)).safely)).flattenedEither.map(_.left.foreach { t =>
          logger.error(s"[${self.path.name}] Updating store with value $value failed", t)
        })
        // A failed fetch leaves the store unchanged.
        case Left(_) => Future.successful(Right(Unit))
      }

      storeUpdated.foreach  { _ =>
        self ! CompleteRefresh(fetchResult)
      }

    case CompleteRefresh(res) => killIfNeeded {
      val sendBack = res match {
        case Right(value) =>
          logger.debug(s"[${self.path.name}] Retrieved result from endpoint")
          wrappedResult(value)
        case Left(t) =>
          logger.warn(s"[${self.path.name}] Fetching from endpoint failed", t)
          FetchDataFailed(t)
      }

      // Send current result to all actors requesting it
      pendingReturnees.foreach(_ ! sendBack)
      pendingReturnees = Nil
    }

    case stepUpdate@RefreshAndScheduleNextTimeStep(timeStep) =>
      self ! Refresh
      val now = DateTime.now
      val nextDelay = timeStep.nextDelay(now)
      logger.debug(s"[${self.path.name}] Next refresh delay, at $now, is $nextDelay")
      // The delay is recomputed from the current time each round, and the same message is
      // rescheduled.
      context.system.scheduler.scheduleOnce(nextDelay, self, stepUpdate)
  }

  private case class SetStoreAndCompleteRefresh(fetchResult: Either[Throwable, R])
  private case class CompleteRefresh(res: Either[Throwable, R])
}

private[periodically_refreshed_store] object PeriodicallyRefreshedStoreActor {

  case object FetchData

  case class FetchDataFailed(reason: Throwable)

  case class MarkForClosure(reason: EvictionReason)

  // Actor messages

  private case object Refresh
  private case class RefreshAndScheduleNextTimeStep(timeStep: RefreshAtTimeStep)

}
