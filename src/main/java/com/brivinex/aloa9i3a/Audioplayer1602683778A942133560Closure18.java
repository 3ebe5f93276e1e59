package com.brivinex.aloa9i3a;

final class Audioplayer1602683778A942133560Closure18
  implements Runnable
{
  final Audioplayer_1602683778_a942133560 outer;
  final AudioItem item;

  Audioplayer1602683778A942133560Closure18(Audioplayer_1602683778_a942133560 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1602683778_a942133560.access$4500(this.outer);
    Audioplayer_1602683778_a942133560.access$4700(this.outer);
    this.outer.title = this.item.title;
    this.outer.artist = "";
    this.outer.album = "";
    this.outer.genre = "";
    this.outer.extra = "";
    this.outer.url = this.item.url;
    Audioplayer_1602683778_a942133560.access$4300(this.outer);
    this.outer.trackInfoLoaded = true;
    this.outer.showDialog(2);
  }
}
