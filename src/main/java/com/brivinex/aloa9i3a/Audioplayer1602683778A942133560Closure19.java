package com.brivinex.aloa9i3a;

import android.widget.Toast;

final class Audioplayer1602683778A942133560Closure19
  implements Runnable
{
  final Audioplayer_1602683778_a942133560 outer;

  Audioplayer1602683778A942133560Closure19(Audioplayer_1602683778_a942133560 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
