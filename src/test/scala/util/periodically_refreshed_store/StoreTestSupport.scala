package util.periodically_refreshed_store

import java.util.concurrent.{ConcurrentHashMap, ConcurrentLinkedQueue}
import java.util.concurrent.atomic.AtomicInteger

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.fail
import util.periodically_refreshed_store.Common.{MultiValueEndPoint, SingleValueEndPoint}
import util.store.EvictionReason
import util.store.StoreDefinitions.WritableSingleValueStore

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future, blocking}

/**
 * One ActorSystem a test, terminated after it, and waits with a deadline.
 */
abstract class StoreTestSupport {
  protected implicit val ec: ExecutionContext = ExecutionContext.global
  protected val system: ActorSystem = ActorSystem("test", ConfigFactory.parseString("akka.log-dead-letters = off"))

  @AfterEach def terminate(): Unit = await(system.terminate())

  protected def await[T](future: Future[T]): T = Await.result(future, 30.seconds)

  protected def failureOf(future: Future[_]): Throwable = Await.ready(future, 30.seconds).value.get.failed.get

  protected def eventually(what: String)(condition: => Boolean): Unit = {
    val deadline = 30.seconds.fromNow
    while (!condition) {
      if (deadline.isOverdue()) fail(s"Timed out waiting until $what")
      Thread.sleep(20)
    }
  }

  /**
   * A fetch that takes a while, so that the refresh a new store schedules at once joins the first
   * get's fetch instead of following it.
   */
  protected def slowly[T](value: => T): Future[T] = Future { blocking(Thread.sleep(100)); value }

  /** Answers with what `value` gives for the number of its call. */
  protected class CountingEndPoint(val name: String, value: Int => Int) extends SingleValueEndPoint[Int] {
    val calls = new AtomicInteger
    override def get()(implicit ec: ExecutionContext): Future[Int] = {
      val call = calls.incrementAndGet()
      slowly(value(call))
    }
  }

  /** Answers `id-N` for the Nth call for that id. */
  protected class CountingMultiEndPoint(val name: String) extends MultiValueEndPoint[String, String] {
    val calls = new ConcurrentHashMap[String, AtomicInteger]
    def callsFor(id: String): Int = Option(calls.get(id)).fold(0)(_.get)
    override def idAsString(id: String): String = s"id-$id"
    override def get(id: String)(implicit ec: ExecutionContext): Future[String] = {
      val call = calls.computeIfAbsent(id, _ => new AtomicInteger).incrementAndGet()
      slowly(s"$id-$call")
    }
  }

  /** A caller's own write-only store that keeps each value it receives, in order. */
  protected class ReceivingStore extends WritableSingleValueStore[Int, Any] {
    val received = new ConcurrentLinkedQueue[Int]
    override def set(value: Int)(implicit ec: ExecutionContext): Future[Any] = Future(received.add(value))
    override def evict(reason: EvictionReason)(implicit ec: ExecutionContext): Future[Any] = Future.unit
  }
}
