package com.ixrerio.nativebilling;

public final class R {
    private R(){

    }
}
