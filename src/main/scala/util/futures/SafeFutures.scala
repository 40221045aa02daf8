package util.futures

import scala.concurrent.{ExecutionContext, Future}
import scala.util.control.NonFatal
import scala.util.{Success, Try}

object SafeFutures {

  /**
   * Safely(expr).safely gives the Future that expr makes, or a failed Future when expr throws.
   */
  final class Safely[T](future: => Future[T]) {
    def safely: Future[T] =
      try future
      catch { case NonFatal(t) => Future.failed(t) }
  }

  object Safely {
    def apply[T](future: => Future[T]): Safely[T] = new Safely(future)
  }

  final case class TrySafely[T](tried: Try[Future[T]]) {
    /**
     * Always succeeds: Right with the Future's value, or Left with the Try's or the Future's failure.
     */
    def flattenedEither(implicit ec: ExecutionContext): Future[Either[Throwable, T]] =
      Future.fromTry(tried).flatten.transform(result => Success(result.toEither))
  }
}
