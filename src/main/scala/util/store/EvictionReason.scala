package util.store

/**
 * Why a value leaves a store; every evict takes one.
 */
trait EvictionReason

object EvictionReasons {

  /**
   * The value's id was the least recently used one when the store went past its LRU limit.
   */
  case object Pruning extends EvictionReason
}
