package com.quametec.headtracking;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    private R() {}
}
