/*
 * Caches many values by id, with one SingleValueDelegate child actor per id under a single
 * CacheSyncActor. Each delegate fetches through endPoint.get(id) and writes or evicts only that id
 * in the shared store. FetchDataById requests are forwarded to the id's child, and the child is
 * created on first use. Under LRUEviction, creating a child can prune the least recently accessed
 * one with MarkForClosure. Requests for a child that is closing wait in a termination queue until
 * Terminated arrives. Then a fresh child is created and the queued senders are forwarded in the
 * order they arrived.
 */
package util.periodically_refreshed_store.multi_value

import akka.actor._
import org.joda.time.DateTime
import util.periodically_refreshed_store._
import util.periodically_refreshed_store.Common._
import util.periodically_refreshed_store.single_value.PeriodicallyRefreshedStoreActor
import util.periodically_refreshed_store.single_value.PeriodicallyRefreshedStoreActor.{FetchData, MarkForClosure}
import util.store.EvictionReasons.Pruning
import util.store._
import util.store.StoreDefinitions._

import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}

private[periodically_refreshed_store] class PeriodicallyRefreshedMultiValueStore[I, R] private[multi_value] (
    config:        MultiValueCacheConfig,
    endPoint:      MultiValueEndPoint[I, R],
    store:         WritableMultiValueStore[I, R, Any],
    actorSystem:   ActorSystem,
    executionContext: ExecutionContext) {

  protected implicit val ec = executionContext

  /**
   * Akka actor names must be unique among siblings, so two stores with the same endPoint.name in
   * one ActorSystem cannot both be created.
   */
  protected val cacheSyncActor = actorSystem.actorOf(
    props = Props(new CacheSyncActor), name = s"periodically-refreshed-${endPoint.name}"
  )

  /**
    * Uses #get to generate a new value for the given id, caching and returning
    * it when ready
    *
    * @param id the id of the data to fetch
    */
  protected case class FetchDataById(id: I)

  /**
    * Caches and returns the Result when ready
    *
    * @param result The result from #get
    */
  protected case class FetchResult(result: R)

  /**
    * Indicate that a result has been found in the store for the id, so if it
    * has fallen out of cache it can be added
    *
    * @param id the id that has been accessed
    */
  protected case class FoundInStore(id: I)

  /**
   * Binds the single-value actor to one id: get, set and evict all pass that id to the multi-value
   * endpoint and store, and each result is wrapped in FetchResult.
   */
  private class SingleValueDelegate(id: I) extends PeriodicallyRefreshedStoreActor[R, FetchResult](
    config,
    endPoint  = new DeterministicReadableSingleValueStore[R] {
      override def get()(implicit ec: ExecutionContext): Future[R] =
        PeriodicallyRefreshedMultiValueStore.this.endPoint.get(id)
    },
    store     = new WritableSingleValueStore[R, Any] {
      override def set(value: R)(implicit ec: ExecutionContext): Future[Any] =
        PeriodicallyRefreshedMultiValueStore.this.store.set(id, value)

      override def evict(reason: EvictionReason)(implicit ec: ExecutionContext): Future[Any] =
        PeriodicallyRefreshedMultiValueStore.this.store.evict(reason, id)
    }
  ) {
    override def wrappedResult(result: R): FetchResult = FetchResult(result)
  }

  private class CacheSyncActor extends Actor {

    object TerminationQueue {
      /**
       * Keyed by child name, each entry holds the id and the senders waiting for that child's
       * termination, newest first.
       */
      private val terminationQueue: mutable.Map[String, (I, List[ActorRef])] = new mutable.HashMap[String, (I, List[ActorRef])]

      def contains(name: String): Boolean = terminationQueue contains name

      def put(name: String, id: I, returnee: ActorRef): Unit = put(name, id, Some(returnee))

      /**
       * Example: putting r1 and then r2 for "a" stores List(r2, r1). Calling with no returnee, as
       * pruning does, marks the name as closing and keeps any senders already queued.
       */
      def put(name: String, id: I, returneeOpt: Option[ActorRef] = None): Unit = {
        val toQueue = (terminationQueue.get(name).map(_._2), returneeOpt) match {
          case (Some(queued), Some(returnee)) => returnee :: queued
          case (Some(queued), None)           => /* No returnee to add */ queued
          case (None, Some(returnee))         => List(returnee)
          case (None, None)                   => /* Not sure how this happened to be honest */ List()
        }
        terminationQueue.put(name, (id, toQueue))
      }

      /**
       * Does nothing if the name is not queued; otherwise it runs action with the senders in
       * arrival order and then drops the entry.
       */
      def clear(name: String, action: (String, I, List[ActorRef]) => Any): Unit = {
        terminationQueue.get(name) foreach { case (id, queued) =>
          if (queued.nonEmpty)
            logger.debug(
              s"[${ self.path.name }] Termination queue for $name has ${ queued.length } pending returnees"
            )
          action(name, id, queued.reverse)
          terminationQueue remove name
        }
      }
    }

    object DelegateManager {

      /**
       * The only input to the LRU choice. Entries are added on each forward and on FoundInStore,
       * and removed only when pruned.
       */
      private val accessMap: mutable.Map[String, (I, DateTime)] = new mutable.HashMap[String, (I, DateTime)]

      def childName(id: I): String = endPoint.idAsString(id)

      def updateAccessMap(id: I): Unit = updateAccessMap(childName(id), id)

      def forwardToSingleValueCache(singleValueCache: ActorRef, id: I, returnee: ActorRef): Unit = {
        // The returnee is passed as sender, so the child replies to the original requester and not
        // to this actor.
        singleValueCache.tell(FetchData, returnee)
        updateAccessMap(singleValueCache.path.name /* childName */, id)
      }

      def createChildIfNeeded(force: Boolean = false)(name: String, id: I, returnees: List[ActorRef]): Unit = {
        // With no returnees and force false nothing is created, so a pruned child that had no
        // waiting requests stays gone after Terminated.
        if (returnees.nonEmpty || force) {
          val child = context.actorOf(
            props = Props(new SingleValueDelegate(id)), name = name
          )
          logger.debug(s"[${ self.path.name }] Creating new SingleValueDelegate child ${ child.path.name }")
          context.watch(child)

          returnees.foreach(forwardToSingleValueCache(child, id, _))

          // Runs after forwarding, so the new child's access entry already counts toward the
          // limit.
          evictIfNeeded()
        }
      }

      private def updateAccessMap(name: String, id: I): Unit =
        accessMap.put(name, (id, DateTime.now))

      private def evictIfNeeded(): Unit = config.evictionStrategy match {
        case LRUEviction(cacheLimit) =>
          val accessMapSize = accessMap.size

          // At most one entry is pruned per creation. Example: with cacheLimit 2 and entries a, b,
          // c, the map size is 3, so the entry with the earliest timestamp is removed.
          if (accessMapSize > cacheLimit && accessMapSize > 0) {

            // least recently accessed entry
            val (toPruneName, (toPruneId, _)) =
              accessMap.minBy { case (key, (id, lastFetch)) => lastFetch }(Ordering.fromLessThan[DateTime](_ isBefore _))

            accessMap remove toPruneName
            context.child(toPruneName).foreach { toPrune =>
              logger.info(s"[${ self.path.name }] Pruning $toPruneName")
              toPrune ! MarkForClosure(Pruning)
              // Queuing the name makes later requests for it wait instead of reaching a child that
              // is shutting down.
              TerminationQueue.put(name = toPruneName, id = toPruneId)
            }

          }

        case NoEviction =>
      }

    }

    override def receive: Receive = {
      case FetchDataById(id) =>
        val name = DelegateManager.childName(id)

        def putInTerminationQueue(): Unit =
          TerminationQueue.put(name, id, sender)

        (TerminationQueue.contains(name), context.child(name)) match {
          // While a name is queued, requests are held even if the child is still alive, because it
          // has already been told to close.
          case (true, childOpt)     =>

            childOpt.fold {
              logger.debug(
                s"[${ self.path.name }] Have not yet received termination notice for child $name, " +
                "but the child no longer exists. Waiting for Terminated to trigger Termination Queue clear."
              )
            } { _ =>
              logger.debug(s"[${ self.path.name }] Adding request for $id to Termination Queue")
            }

            putInTerminationQueue()

          case (false, Some(child)) => DelegateManager.forwardToSingleValueCache(child, id, sender)
          // The first request for an id creates its child, and this sender is its first returnee.
          case (false, None)        => DelegateManager.createChildIfNeeded()(name, id, List(sender))
        }

      case Terminated(child) =>
        logger.debug(
          s"[${ self.path.name }] Received termination notice for ${ child.path.name }. " +
          "Clearing TerminationQueue."
        )

        // Recreates the child for the queued senders; if the queue is empty, no child is created.
        TerminationQueue
          .clear(child.path.name, DelegateManager.createChildIfNeeded()(_, _, _))

        context unwatch child

      case FoundInStore(id) =>
        // Refreshes the access time even when the child exists, keeping it from being pruned.
        DelegateManager.updateAccessMap(id)

        val name = DelegateManager.childName(id)
        if (context.child(name).isEmpty && !TerminationQueue.contains(name)) {
          logger.info(s"[${ self.path.name }] Cache accessed for $id for which child $name not found; creating child")
          // Forced creation with no returnees starts a delegate for an id found in the store, and
          // this may prune another child.
          DelegateManager.createChildIfNeeded(force = true)(name, id, Nil)
        }

    }

    @throws[Exception](classOf[Exception])
    override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
      // Akka's default preRestart stops all children. The new actor instance then starts with an
      // empty TerminationQueue and accessMap.
      super.preRestart(reason, message)
      logger.warn(s"[${ self.path.name }] Unexpected error on message $message; restarting", reason)
    }

  }

}
