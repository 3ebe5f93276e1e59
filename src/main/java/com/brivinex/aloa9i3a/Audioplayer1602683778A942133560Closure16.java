package com.brivinex.aloa9i3a;

final class Audioplayer1602683778A942133560Closure16
  implements TrackLoader.TrackLoadListener
{
  final Audioplayer_1602683778_a942133560 outer;
  final AudioItem item;

  Audioplayer1602683778A942133560Closure16(Audioplayer_1602683778_a942133560 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(LoadedTrack track)
  {
    Audioplayer_1602683778_a942133560.access$2900(this.outer, this.item, track);
  }

  @Override
  public final void onTrackError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this.outer.errorMessage = message;
  }
}
