package com.BelviVel.Misato;

public final class R {
  private R() {}
}
