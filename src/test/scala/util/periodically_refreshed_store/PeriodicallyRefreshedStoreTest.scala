/*
 * Builds stores through anonymous v2 providers on the test's own ActorSystem, then checks the
 * values served, how often the slow counting endpoints ran, and what reached a caller's own store.
 * Waits use eventually instead of fixed sleeps, except where a pause shows nothing was refetched
 * or spaces accesses apart for LRU order.
 */
package util.periodically_refreshed_store

import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}

import akka.actor.ActorSystem
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import util.periodically_refreshed_store.Common.RefreshAtTimeStep.{HourInterval, MinuteInterval}
import util.periodically_refreshed_store.Common._
import util.periodically_refreshed_store.multi_value.v2.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider
import util.periodically_refreshed_store.single_value.v2.Providers.{PeriodicallyRefreshedReadableSingleValueStoreProvider, PeriodicallyRefreshedSingleValueStoreProvider}
import util.store.EvictionReason
import util.store.EvictionReasons.Pruning
import util.store.StoreDefinitions.{ReadableMultiValueStore, WritableMultiValueStore}

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future, Promise}

/** One test a job of the library, through the v2 providers. */
class PeriodicallyRefreshedStoreTest extends StoreTestSupport {

  /**
   * Each call builds a fresh store, so no test shares cached values with another.
   */
  private def readable(cacheConfig: SingleValueCacheConfig, endPointOfTest: SingleValueEndPoint[Int]) =
    new PeriodicallyRefreshedReadableSingleValueStoreProvider[Int] {
      override val config = cacheConfig
      override protected val endPoint = endPointOfTest
      override protected val actorSystem: ActorSystem = system
    }.get

  /** A caller's own store that keeps what was evicted and why. */
  private class RecordingStore extends ReadableMultiValueStore[String, String] with WritableMultiValueStore[String, String, Any] {
    /**
     * What getOpt reads and set writes; a pruned id is removed from here.
     */
    val values = new ConcurrentHashMap[String, String]
    val evictions = new ConcurrentLinkedQueue[(EvictionReason, String)]
    override def getOpt(id: String)(implicit ec: ExecutionContext): Future[Option[String]] = Future(Option(values.get(id)))
    override def set(id: String, value: String)(implicit ec: ExecutionContext): Future[Any] = Future(values.put(id, value))
    override def evict(reason: EvictionReason, id: String)(implicit ec: ExecutionContext): Future[Any] =
      // The eviction is queued before the value is removed, so once a test sees the id gone from
      // values, the matching eviction is already in evictions.
      Future(evictions.add(reason -> id)).map(_ => values.remove(id))
  }

  private def readableMulti(cacheConfig: MultiValueCacheConfig, endPointOfTest: MultiValueEndPoint[String, String],
                            storeOfTest: RecordingStore = new RecordingStore) =
    new PeriodicallyRefreshedReadableMultiValueStoreProvider[String, String] {
      override val config = cacheConfig
      override protected val endPoint = endPointOfTest
      override protected val actorSystem: ActorSystem = system
      // Overriding store makes the library read and write through this RecordingStore, so tests
      // can preload it and see its evictions.
      override protected def store = storeOfTest
    }.get

  @Test def refreshesAtInterval(): Unit = {
    val endPoint = new CountingEndPoint("interval", identity)
    val store = readable(SingleValueCacheConfig(2.seconds), endPoint)

    assertEquals(1, await(store.get()))
    assertEquals(1, await(store.get()))
    // The endpoint's 100 ms fetch lets the refresh scheduled at once join the first get's fetch,
    // so both gets cost one call.
    assertEquals(1, endPoint.calls.get, "a second get is served from the store")
    // After the two-second interval, call 2 yields 2.
    eventually("the refreshed value is served")(await(store.get()) == 2)
  }

  @Test def fetchesOnceWithInfiniteInterval(): Unit = {
    val endPoint = new CountingEndPoint("once", _ * 10)
    // An infinite interval schedules no refresh; 300 ms later the value is still 10, from one
    // call.
    val store = readable(SingleValueCacheConfig(Duration.Inf), endPoint)

    assertEquals(10, await(store.get()))
    Thread.sleep(300)
    assertEquals(10, await(store.get()))
    assertEquals(1, endPoint.calls.get)
  }

  @Test def refreshesOnTimeSteps(): Unit = {
    val sevenSeconds = RefreshAtTimeStep(7).ofEvery(MinuteInterval)
    // Steps restart each minute: from 12:00:30.500 the next 7-second step is :35, so 4.5 s; from
    // :56 the next is the minute itself, so 4 s rather than :63.
    assertEquals(4500.millis, sevenSeconds.nextDelay(new DateTime(2026, 1, 1, 12, 0, 30, 500)))
    assertEquals(4.seconds, sevenSeconds.nextDelay(new DateTime(2026, 1, 1, 12, 0, 56, 0)))
    // From 12:05:03.250 the next quarter hour is 12:15:00, which is 9 min 56.75 s away.
    assertEquals(9.minutes + 56750.millis,
      RefreshAtTimeStep(15).ofEvery(HourInterval).nextDelay(new DateTime(2026, 1, 1, 12, 5, 3, 250)))
    assertThrows(classOf[InvalidRefreshSchedulerStrategy], () => RefreshAtTimeStep(60).ofEvery(MinuteInterval))

    val endPoint = new CountingEndPoint("time-step", identity)
    val store = readable(SingleValueCacheConfig(RefreshAtTimeStep(1).ofEvery(MinuteInterval)), endPoint)
    // At least 1, because a step boundary may already have triggered a second fetch.
    assertTrue(await(store.get()) >= 1)
    eventually("a value of a later step is served")(await(store.get()) >= 2)
  }

  @Test def fetchFailures(): Unit = {
    val thrown = new IllegalStateException("thrown")
    val failed = new IllegalStateException("failed")
    val throwing = new SingleValueEndPoint[Int] {
      override val name = "throwing"
      override def get()(implicit ec: ExecutionContext): Future[Int] = throw thrown
    }
    val failing = new SingleValueEndPoint[Int] {
      override val name = "failing"
      override def get()(implicit ec: ExecutionContext): Future[Int] = Future.failed(failed)
    }
    // Whether get throws or returns a failed Future, the store's failure carries the endpoint's
    // name and the same cause.
    for ((endPoint, cause) <- Seq(throwing -> thrown, failing -> failed))
      assertEquals(SingleValueFetchFailed(endPoint.name, cause),
        failureOf(readable(SingleValueCacheConfig(Duration.Inf), endPoint).get()))

    // Only the first call succeeds; every later refresh throws.
    val failsAfterFirst = new CountingEndPoint("fails-after-first", call => if (call == 1) 1 else throw failed)
    val store = readable(SingleValueCacheConfig(100.millis), failsAfterFirst)
    assertEquals(1, await(store.get()))
    // Three calls mean at least two refreshes failed, yet the store keeps serving the first value.
    eventually("later fetches have failed")(failsAfterFirst.calls.get >= 3)
    assertEquals(1, await(store.get()))

    val failingPerId = new MultiValueEndPoint[String, String] {
      override val name = "failing-per-id"
      override def idAsString(id: String): String = s"id-$id"
      override def get(id: String)(implicit ec: ExecutionContext): Future[String] = Future.failed(failed)
    }
    // The failure names the id as idAsString gives it, id-7, not the raw 7.
    assertEquals(MultiValueFetchFailed("failing-per-id", "id-7", failed),
      failureOf(readableMulti(MultiValueCacheConfig(1.hour), failingPerId).get("7")))
  }

  @Test def pushesValuesIntoCallersStore(): Unit = {
    val callersStore = new ReceivingStore
    new PeriodicallyRefreshedSingleValueStoreProvider[Int] {
      override val config = SingleValueCacheConfig(100.millis)
      override protected val endPoint = new CountingEndPoint("pushed", identity)
      override protected val actorSystem: ActorSystem = system
      override protected def store = callersStore
    }.get

    // With a 100 ms interval and nobody reading, each refresh pushes the next call's value, in
    // order.
    eventually("three refreshed values are received")(callersStore.received.size >= 3)
    assertEquals(Seq(1, 2, 3), callersStore.received.asScala.take(3).toSeq)
  }

  @Test def fetchesEachIdOnceThenServesFromStore(): Unit = {
    val endPoint = new CountingMultiEndPoint("per-id")
    val store = readableMulti(MultiValueCacheConfig(1.hour), endPoint)

    assertEquals("a-1", await(store.get("a")))
    assertEquals("b-1", await(store.get("b")))
    assertEquals("a-1", await(store.get("a")))
    // Every id is fetched once; the repeat get for a is served from the store.
    assertEquals((1, 1), (endPoint.callsFor("a"), endPoint.callsFor("b")))
  }

  @Test def prunesLeastRecentlyUsedId(): Unit = {
    val endPoint = new CountingMultiEndPoint("lru")
    val recording = new RecordingStore
    // With an LRU limit of 2, the accesses 1, 2, 1, 3 leave 2 as least recently used once 3
    // arrives.
    val store = readableMulti(MultiValueCacheConfig(1.hour, LRUEviction(2)), endPoint, recording)

    for (id <- Seq("1", "2", "1", "3")) {
      await(store.get(id))
      Thread.sleep(5) // access times are kept to the millisecond
    }

    eventually("id 2 leaves the store")(!recording.values.containsKey("2"))
    // Only id 2 was evicted, and with reason Pruning.
    assertEquals(Seq(Pruning -> "2"), recording.evictions.asScala.toSeq)
    assertEquals(Set("1", "3"), recording.values.keySet.asScala.toSet)
    // A pruned id is fetched anew, so this is the endpoint's second call for 2.
    assertEquals("2-2", await(store.get("2")))

    // x, found in a store that holds it from before, is pruned while its refresh waits, and then
    // found again before its delegate closes; pruning must still go on past it.
    val release = Promise[Unit]()
    // Holds x's fetch until release completes; other ids answer as usual.
    val waitsForX = new CountingMultiEndPoint("lru-closing") {
      override def get(id: String)(implicit ec: ExecutionContext): Future[String] =
        super.get(id).flatMap(value => if (id == "x") release.future.map(_ => value) else Future.successful(value))
    }
    val closing = new RecordingStore
    // Preloaded, so the first get for x is served from the store while its refresh fetch waits.
    closing.values.put("x", "x-0")
    val closingStore = readableMulti(MultiValueCacheConfig(1.hour, LRUEviction(1)), waitsForX, closing)
    assertEquals("x-0", await(closingStore.get("x")))
    eventually("x's delegate is fetching")(waitsForX.callsFor("x") == 1)
    // With a limit of 1, y pushes x out, and x is then read again while its fetch still waits.
    for (id <- Seq("y", "x")) { Thread.sleep(5); await(closingStore.get(id)) }
    release.success(())
    eventually("x is pruned")(closing.evictions.contains(Pruning -> "x"))
    // Three more ids past the limit must prune z, showing pruning goes on after x.
    for (id <- Seq("z", "w", "v")) { Thread.sleep(5); await(closingStore.get(id)) }
    eventually("z is pruned")(closing.evictions.contains(Pruning -> "z"))
  }
}
