/*
 * Keeps keyed values in a ConcurrentHashMap and exposes reads, writes and removals as
 * already-completed futures; each operation runs on the calling thread before its future is
 * returned.
 */
package util.periodically_refreshed_store.multi_value

import java.util.concurrent.ConcurrentHashMap

import util.store.EvictionReason
import util.store.StoreDefinitions._

import scala.concurrent.{ExecutionContext, Future}

private[multi_value] class InMemoryMultiValueStore[K, V]
  extends ReadableMultiValueStore[K, V] with WritableMultiValueStore[K, V, Any] {

  private val map = new ConcurrentHashMap[K, V]()

  override def getOpt(key: K)(implicit ec: ExecutionContext): Future[Option[V]] =
    // ConcurrentHashMap returns null for an absent key, which Option turns into None.
    wrapped(Option(map.get(key)))

  override def set(key: K, value: V)(implicit ec: ExecutionContext): Future[Any] =
    wrapped(map.put(key, value))

  override def evict(reason: EvictionReason, key: K)(implicit ec: ExecutionContext): Future[Any] =
    wrapped(map.remove(key))

  private def wrapped[R](f: => R): Future[R] =
    Future.successful { f }
}
