package com.github.dalraro.masks;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
