package com.quametec.phoneposition;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}
}
