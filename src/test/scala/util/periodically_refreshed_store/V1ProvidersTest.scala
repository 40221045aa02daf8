/*
 * Builds one store with each of the three deprecated providers, given plain vals and a one-hour
 * interval, and checks that each yields the endpoint's first value. The readable single-value
 * store answers get, the write-only one pushes into a ReceivingStore with no read, and the
 * multi-value store answers per id.
 */
package util.periodically_refreshed_store

import akka.actor.ActorSystem
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import util.periodically_refreshed_store.Common._
import util.periodically_refreshed_store.multi_value.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider
import util.periodically_refreshed_store.single_value.Providers.{PeriodicallyRefreshedReadableSingleValueStoreProvider, PeriodicallyRefreshedSingleValueStoreProvider}

import scala.concurrent.duration._

/** The deprecated providers, given plain vals as a subclass would write them. */
class V1ProvidersTest extends StoreTestSupport {

  @Test def deprecatedProvidersBuildWorkingStores(): Unit = {
    val readable = new PeriodicallyRefreshedReadableSingleValueStoreProvider[Int] {
      override val config = SingleValueCacheConfig(1.hour)
      // The first call gives 1 * 10, so get returns 10.
      override protected val endPoint = new CountingEndPoint("v1-readable", _ * 10)
      override protected val actorSystem: ActorSystem = system
    }.get
    assertEquals(10, await(readable.get()))

    val receiving = new ReceivingStore
    new PeriodicallyRefreshedSingleValueStoreProvider[Int] {
      override val config = SingleValueCacheConfig(1.hour)
      override protected val endPoint = new CountingEndPoint("v1-write-only", _ * 20)
      override protected val actorSystem: ActorSystem = system
      override protected def store = receiving
    }.get
    // The value arrives by push alone; 20 is the first call times 20.
    eventually("the write-only store receives the value")(receiving.received.contains(20))

    val multi = new PeriodicallyRefreshedReadableMultiValueStoreProvider[String, String] {
      override val config = MultiValueCacheConfig(1.hour)
      override protected val endPoint = new CountingMultiEndPoint("v1-multi")
      override protected val actorSystem: ActorSystem = system
    }.get
    // x-1 is the first call for id x.
    assertEquals("x-1", await(multi.get("x")))
  }
}
