/*
 * Holds at most one value in a volatile field, so writes become visible to other threads, and
 * exposes get, set and evict as already-completed futures computed on the calling thread.
 */
package util.periodically_refreshed_store.single_value

import util.store.EvictionReason
import util.store.StoreDefinitions._

import scala.concurrent.{ExecutionContext, Future}

private[single_value] class InMemoryStore[V] extends ReadableSingleValueStore[V] with WritableSingleValueStore[V, Any] {
  @volatile private var valueOpt: Option[V] = None

  override def getOpt(implicit ec: ExecutionContext): Future[Option[V]] = wrapped {
    valueOpt
  }

  override def set(value: V)(implicit ec: ExecutionContext): Future[Any] = wrapped {
    valueOpt = Some(value)
  }

  override def evict(reason: EvictionReason)(implicit ec: ExecutionContext): Future[Any] = wrapped {
    valueOpt = None
  }

  private def wrapped[R](f: => R): Future[R] = {
    Future.successful(f)
  }
}
