/*
 * Holds two mutable comparable values, ordered first by first and then by second, with equality
 * defined by that order.
 */
package com.epson.flipview;

/**
 * @brief 比較可能なペアのクラス
 */
public class FvComparablePair<F extends Comparable<? super F>, S extends Comparable<? super S>> implements Comparable<FvComparablePair<F, S>> {

    public F first;
    public S second;

    public FvComparablePair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int compareTo(FvComparablePair<F, S> o) {
        // Lexicographic order: (1, "b") against (1, "a") ties on first, so second decides and the
        // result is positive. Both elements must be non-null.
        int f = first.compareTo(o.first);
        if(f == 0) {
            return second.compareTo(o.second);
        } else {
            return f;
        }
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof  FvComparablePair<?, ?>)) {
            return false;
        }

        //noinspection unchecked
        FvComparablePair<F, S> p = (FvComparablePair<F, S>)o;

        // Two pairs are equal exactly when compareTo reports zero.
        return this.compareTo(p) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * java.util.Objects.hashCode(first) + java.util.Objects.hashCode(second);
    }

    @Override
    public String toString() {
        return "(" + first.toString() + ", " + second.toString() + ")";
    }
}
