/*
 * A pair usable as a HashMap key: equality and hash both come from the two members through
 * Objects.equals and Objects.hash, so null members are allowed.
 */
package com.epson.flipview;

import java.util.Objects;

/**
 * @brief HashMap のキーに使えるペアのクラス
 */
public class FvHashablePair<F, S> {

    /**
     * Changing a member of a pair already stored as a key changes its hash, and lookups for it
     * then fail.
     */
    public F first;
    public S second;

    public FvHashablePair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof FvHashablePair<?, ?>)) {
            return false;
        }
        FvHashablePair<?, ?> p = (FvHashablePair<?, ?>)o;
        return Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
