/*
 * Mutable holder of two values of independent types; either may be null, and the no-argument
 * constructor leaves both null until set.
 */
package com.flashline.util;

/**
 * A mutable pair of values.
 */
public class Pair<A, B> {

    private A a;
    private B b;

    public Pair() {
    }

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    public A getA() {
        return a;
    }

    public void setA(A a) {
        this.a = a;
    }

    public B getB() {
        return b;
    }

    public void setB(B b) {
        this.b = b;
    }
}
