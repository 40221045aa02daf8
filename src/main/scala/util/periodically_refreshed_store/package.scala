/*
 * Shares one named SLF4J logger across the refreshed-store packages.
 */
package util

import org.slf4j.{Logger, LoggerFactory}

package object periodically_refreshed_store {
  private[periodically_refreshed_store] val logger: Logger =
    LoggerFactory.getLogger("periodically-refreshed-store")
}
