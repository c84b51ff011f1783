package io.github.syvavik.libmihomo;

public final class R {
    private R() {
    }
}
