/*
 * Defines the settings for caches that reload values from named endpoints: how often to refresh,
 * how to evict entries, and which exceptions wrap failed fetches. A refresh strategy is either a
 * fixed interval or an alignment to time steps within a minute or an hour. The time-step form
 * checks its step when it is built, and from the current time it computes the delay to the next
 * step boundary. Config objects can also be built from a plain Duration, which becomes an interval
 * strategy. Fetch failures carry the endpoint name, the id for multi-value endpoints, and the
 * cause.
 */
package util
package periodically_refreshed_store

import scala.concurrent.duration._
import org.joda.time.DateTime
import util.store.StoreDefinitions
import util.periodically_refreshed_store.Common.RefreshAtTimeStep.{HourInterval, MinuteInterval, TimeInterval}

object Common {


  trait NamedEndpoint {
    def name: String
  }

  /**
   * An endpoint that yields a single value.
   */
  trait SingleValueEndPoint[R] extends StoreDefinitions.DeterministicReadableSingleValueStore[R] with NamedEndpoint

  /**
   * An endpoint whose value depends on the given id.
   */
  trait MultiValueEndPoint[I, R] extends StoreDefinitions.DeterministicReadableMultiValueStore[I, R] with NamedEndpoint {
    def idAsString(id: I): String
  }

  sealed trait RefreshSchedulerStrategy

  case class InvalidRefreshSchedulerStrategy(reason: String) extends Exception(reason)

  case class RefreshAtInterval(interval: Duration) extends RefreshSchedulerStrategy

  case class RefreshAtTimeStep(step: Int, interval: TimeInterval) extends RefreshSchedulerStrategy {

    //Validations
    private val maxStepsDuration = interval.maxStepsDuration
    private val stepDuration = interval.stepToDuration(step)

    // Rejects a step as long as the whole interval: for MinuteInterval, step 60 gives 60 s >= 60 s
    // and throws, while step 59 passes. The check runs both when the builder is used and when the
    // class is constructed directly.
    if (stepDuration >= maxStepsDuration)
      throw InvalidRefreshSchedulerStrategy(s"[RefreshAtTimeStep] $stepDuration steps is more than the max steps for $interval, $maxStepsDuration")

    // Delay until the next time-step, based on the time already elapsed within the current interval
    private[periodically_refreshed_store] def nextDelay(now: DateTime): FiniteDuration = interval match {
      case MinuteInterval => after(elapsed = now.getSecondOfMinuteMillis)
      case HourInterval => after(elapsed = now.getMinuteOfHourMillis)
    }

    // Schedules all the next time-steps within the interval and finally the remaining time of the interval,
    // so every 7 seconds starting at the 30th second should schedule at
    // 35, 42, 49, 56 and 60 seconds after the minute starts.
    private def after(elapsed: FiniteDuration): FiniteDuration = {
      val remainingWithinInterval = maxStepsDuration - elapsed
      // Worked example for HourInterval with step 15 at 12:20:00: elapsed is 20 min, 20 mod 15 is
      // 5, so next is 10 min, which fires at :30. Exactly on a boundary the remainder is zero, so
      // the delay is a full step, never zero.
      val next = stepDuration - (elapsed.toMillis % stepDuration.toMillis).millis
      // Caps the delay at the end of the interval, so each new minute or hour starts its step grid
      // again from zero.
      if (next < remainingWithinInterval) next else remainingWithinInterval
    }

  }

  object RefreshAtTimeStep {

    /**
     * Partial constructor that allows writing RefreshAtTimeStep(7) ofEvery MinuteInterval; it
     * overloads the case class's two-argument apply.
     */
    def apply(step: Int): RefreshAtTimeStepBuilder = RefreshAtTimeStepBuilder(step)

    sealed trait TimeInterval {
      protected[RefreshAtTimeStep] def stepToDuration(step: Int): FiniteDuration
      protected[this] def maxSteps: Int
      /**
       * Both intervals use 60 steps of their unit, so this is 60 seconds or 60 minutes.
       */
      protected[RefreshAtTimeStep] final def maxStepsDuration: FiniteDuration = stepToDuration(maxSteps)
    }

    case object MinuteInterval extends TimeInterval {
      override protected[RefreshAtTimeStep] def stepToDuration(step: Int): FiniteDuration = step.seconds
      override protected[this] def maxSteps: Int = 60
    }

    case object HourInterval extends TimeInterval {
      override protected[RefreshAtTimeStep] def stepToDuration(step: Int): FiniteDuration = step.minutes
      override protected[this] def maxSteps: Int = 60
    }

    case class RefreshAtTimeStepBuilder private(step: Int) {
      def ofEvery(interval: TimeInterval): RefreshAtTimeStep = new RefreshAtTimeStep(step, interval)
    }
  }

  private implicit final class DateTimeMillis(val now: DateTime) extends AnyVal {
    def getSecondOfMinuteMillis: FiniteDuration = now.getSecondOfMinute.seconds + now.getMillisOfSecond.millis
    /**
     * Gives the whole offset into the hour at millisecond precision: 12:15:30.250 yields 15 min
     * plus 30.25 s. The field values come from the DateTime's own time zone.
     */
    def getMinuteOfHourMillis: FiniteDuration = now.getMinuteOfHour.minutes + getSecondOfMinuteMillis
  }

  sealed trait CacheConfig {
    def refreshSchedulerStrategy: RefreshSchedulerStrategy
  }

  case class SingleValueCacheConfig(refreshSchedulerStrategy: RefreshSchedulerStrategy) extends CacheConfig {
    /**
     * Shorthand that wraps a plain duration as a RefreshAtInterval strategy.
     */
    def this(refreshDuration: Duration) = this(refreshSchedulerStrategy = RefreshAtInterval(refreshDuration))
  }
  object SingleValueCacheConfig {
    def apply(refreshDuration: Duration): SingleValueCacheConfig = new SingleValueCacheConfig(refreshDuration)
  }

  case class MultiValueCacheConfig(refreshSchedulerStrategy: RefreshSchedulerStrategy, evictionStrategy: EvictionStrategy) extends CacheConfig {
    def this(refreshDuration: Duration, evictionStrategy: EvictionStrategy) =
      this(refreshSchedulerStrategy = RefreshAtInterval(refreshDuration), evictionStrategy = evictionStrategy)
  }
  object MultiValueCacheConfig {
    /**
     * Eviction defaults to NoEviction when it is not given.
     */
    def apply(refreshDuration: Duration, evictionStrategy: EvictionStrategy = NoEviction): MultiValueCacheConfig =
      new MultiValueCacheConfig(refreshDuration, evictionStrategy)
  }

  sealed trait EvictionStrategy

  case class LRUEviction(cacheLimit: Int) extends EvictionStrategy

  case object NoEviction extends EvictionStrategy



  sealed trait FetchFailedException {
    // The self-type only lets this trait be mixed into Exception subclasses, so callers can match
    // both fetch failures by one type and still throw them.
    self: Exception =>
  }

  case class MultiValueFetchFailed(name: String, id: String, reason: Throwable)
    extends Exception(s"Fetch failed for end-point $name and ID $id", reason) with FetchFailedException

  case class SingleValueFetchFailed(name: String, reason: Throwable)
    extends Exception(s"Fetch failed for end-point $name", reason) with FetchFailedException

}
