// Replacement of the outside library fi.selbenix.common: zipping Singles into a tuple.
package fi.selbenix.common.rx

import fi.selbenix.rxjava.Single

data class Tuple6<A, B, C, D, E, F>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E, val sixth: F)

object Singles {
    fun <A : Any, B : Any, C : Any, D : Any, E : Any, F : Any> zipToTuple(
        a: Single<A>,
        b: Single<B>,
        c: Single<C>,
        d: Single<D>,
        e: Single<E>,
        f: Single<F>,
    ): Single<Tuple6<A, B, C, D, E, F>> = Single.zip(a, b, c, d, e, f) { va, vb, vc, vd, ve, vf -> Tuple6(va, vb, vc, vd, ve, vf) }
}
