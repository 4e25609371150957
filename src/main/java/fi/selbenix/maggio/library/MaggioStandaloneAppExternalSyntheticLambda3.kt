package fi.selbenix.maggio.library

import fi.selbenix.rxjava.functions.Function

// Adapts a Kotlin function to an RxJava function; every variant just forwards to the wrapped function.
internal class MaggioStandaloneAppExternalSyntheticLambda3<T, R>(
  val classId: Int,
  private val function: Function1<T, R>,
) : Function<T, R> {
  /**
   * apply returns exactly what the wrapped function returns and lets its exceptions propagate.
   */
  public override fun apply(input: T): R = function(input)
}
