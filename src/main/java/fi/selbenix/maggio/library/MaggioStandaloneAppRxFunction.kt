package fi.selbenix.maggio.library

import fi.selbenix.rxjava.functions.Function

// Adapts a Kotlin function to an RxJava function; every variant just forwards to the wrapped function.
internal class MaggioStandaloneAppRxFunction<T, R>(
  private val function: Function1<T, R>,
) : Function<T, R> {
  /**
   * apply returns exactly what the wrapped function returns and lets its exceptions propagate.
   */
  public override fun apply(input: T): R = function(input)
}
