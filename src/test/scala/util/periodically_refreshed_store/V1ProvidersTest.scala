package util.periodically_refreshed_store

import akka.actor.ActorSystem
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import util.periodically_refreshed_store.Common._
import util.periodically_refreshed_store.multi_value.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider
import util.periodically_refreshed_store.single_value.Providers.{PeriodicallyRefreshedReadableSingleValueStoreProvider, PeriodicallyRefreshedSingleValueStoreProvider}

import scala.concurrent.duration._

/** The deprecated providers build their store while they are constructed, so they are given defs. */
class V1ProvidersTest extends StoreTestSupport {

  @Test def deprecatedProvidersBuildWorkingStores(): Unit = {
    val readable = new PeriodicallyRefreshedReadableSingleValueStoreProvider[Int] {
      override def config = SingleValueCacheConfig(1.hour)
      override protected def endPoint = new CountingEndPoint("v1-readable", _ * 10)
      override protected def actorSystem: ActorSystem = system
    }.get
    assertEquals(10, await(readable.get()))

    val receiving = new ReceivingStore
    new PeriodicallyRefreshedSingleValueStoreProvider[Int] {
      override def config = SingleValueCacheConfig(1.hour)
      override protected def endPoint = new CountingEndPoint("v1-write-only", _ * 20)
      override protected def actorSystem: ActorSystem = system
      override protected def store = receiving
    }.get
    eventually("the write-only store receives the value")(receiving.received.contains(20))

    val multi = new PeriodicallyRefreshedReadableMultiValueStoreProvider[String, String] {
      override def config = MultiValueCacheConfig(1.hour)
      override protected def endPoint = new CountingMultiEndPoint("v1-multi")
      override protected def actorSystem: ActorSystem = system
    }.get
    assertEquals("x-1", await(multi.get("x")))
  }
}
