package app.welrerex.recorder;

public final class R{
  private R() {}
}
