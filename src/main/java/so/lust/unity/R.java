package so.lust.unity;

public final class R {
  private R() {}
}
