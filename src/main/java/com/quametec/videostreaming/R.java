package com.quametec.videostreaming;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}
}
