/*
 * Keeps a file's line count and chosen lines in two refreshed stores that Guice hands out, each
 * bound to its provider under a generic key. main binds both, fetches the stores, prints the count
 * and each requested line, then terminates the actor system. A failed or slow value prints a line
 * rather than ending the run.
 */
package example

import java.nio.file.{Files, Path, Paths}

import akka.actor.ActorSystem
import com.google.inject.{AbstractModule, Guice, Key, TypeLiteral}
import com.typesafe.config.ConfigFactory
import util.periodically_refreshed_store.Common._
import util.periodically_refreshed_store.multi_value.PeriodicallyRefreshedReadableMultiValueStore
import util.periodically_refreshed_store.multi_value.v2.Providers.PeriodicallyRefreshedReadableMultiValueStoreProvider
import util.periodically_refreshed_store.single_value.PeriodicallyRefreshedReadableSingleValueStore
import util.periodically_refreshed_store.single_value.v2.Providers.PeriodicallyRefreshedReadableSingleValueStoreProvider

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * Keeps a text file's line count and some of its lines in stores refreshed every few seconds.
 * Usage: LinesExample FILE [LINE_NUMBER ...]
 */
object LinesExample {

  class LineCountProvider(file: Path, system: ActorSystem)
    extends PeriodicallyRefreshedReadableSingleValueStoreProvider[Int] {
    /**
     * The refresh interval: the count is fetched anew from the endpoint every five seconds.
     */
    override val config = SingleValueCacheConfig(5.seconds)
    override protected val actorSystem = system
    override protected val endPoint = new SingleValueEndPoint[Int] {
      override val name = "line-count"
      // Reads the whole file on each fetch, on the execution context that the store passes in.
      override def get()(implicit ec: ExecutionContext): Future[Int] = Future(Files.readAllLines(file).size)
    }
  }

  class LineProvider(file: Path, system: ActorSystem)
    extends PeriodicallyRefreshedReadableMultiValueStoreProvider[Int, String] {
    /**
     * Past 100 line numbers, the least recently used one is pruned from the store.
     */
    override val config = MultiValueCacheConfig(5.seconds, LRUEviction(100))
    override protected val actorSystem = system
    override protected val endPoint = new MultiValueEndPoint[Int, String] {
      override val name = "lines"
      override def idAsString(number: Int): String = s"line-$number"
      override def get(number: Int)(implicit ec: ExecutionContext): Future[String] =
        // Line numbers are 1-based: number 1 reads index 0. A number of 0 or past the end throws
        // inside the Future, so the fetch fails and show prints that failure with its cause.
        Future(Files.readAllLines(file).get(number - 1))
    }
  }

  /**
   * The anonymous TypeLiteral subclass keeps the type arguments, so the same key binds and looks
   * up the parameterized store type.
   */
  private val lineCountKey = Key.get(new TypeLiteral[PeriodicallyRefreshedReadableSingleValueStore[Int]]() {})
  private val linesKey = Key.get(new TypeLiteral[PeriodicallyRefreshedReadableMultiValueStore[Int, String]]() {})

  def main(args: Array[String]): Unit = {
    // With no arguments, args.head throws before any store is built.
    val file = Paths.get(args.head)
    val system = ActorSystem("lines-example", ConfigFactory.parseString("akka.log-dead-letters = off"))
    implicit val ec: ExecutionContext = system.dispatcher

    val injector = Guice.createInjector(new AbstractModule {
      override def configure(): Unit = {
        bind(lineCountKey).toProvider(new LineCountProvider(file, system))
        bind(linesKey).toProvider(new LineProvider(file, system))
      }
    })
    val lineCount = injector.getInstance(lineCountKey)
    val lines = injector.getInstance(linesKey)

    show(s"$file has lines", lineCount.get())
    // Each further argument is a line number; a non-numeric one throws NumberFormatException out
    // of main.
    args.tail.map(_.toInt).foreach(number => show(s"line $number", lines.get(number)))

    Await.result(system.terminate(), 1.minute)
  }

  /**
   * Try also catches the Await timeout, so a value not ready within a minute is printed as a
   * failure.
   */
  private def show(what: String, value: Future[Any]): Unit = Try(Await.result(value, 1.minute)) match {
    case Success(v) => println(s"$what: $v")
    case Failure(failure) => println(s"$what: $failure, caused by ${failure.getCause}")
  }
}
