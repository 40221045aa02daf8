package util.store

import scala.concurrent.{ExecutionContext, Future}

/**
 * The store and endpoint types that the periodically refreshed stores read from and write to.
 */
object StoreDefinitions {

  trait ReadableSingleValueStore[V] {
    def getOpt(implicit ec: ExecutionContext): Future[Option[V]]
  }

  trait WritableSingleValueStore[V, W] {
    def set(value: V)(implicit ec: ExecutionContext): Future[W]
    def evict(reason: EvictionReason)(implicit ec: ExecutionContext): Future[W]
  }

  /**
   * Always yields a value, such as an endpoint does.
   */
  trait DeterministicReadableSingleValueStore[R] {
    def get()(implicit ec: ExecutionContext): Future[R]
  }

  trait ReadableMultiValueStore[K, V] {
    def getOpt(key: K)(implicit ec: ExecutionContext): Future[Option[V]]
  }

  trait WritableMultiValueStore[K, V, W] {
    def set(key: K, value: V)(implicit ec: ExecutionContext): Future[W]
    def evict(reason: EvictionReason, key: K)(implicit ec: ExecutionContext): Future[W]
  }

  /**
   * Always yields a value for the given id, such as an endpoint does.
   */
  trait DeterministicReadableMultiValueStore[I, R] {
    def get(id: I)(implicit ec: ExecutionContext): Future[R]
  }
}
