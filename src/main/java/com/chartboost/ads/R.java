package com.chartboost.ads;

public final class R {
    private R() {
    }
}
