/*
 * A Runnable that asks the given AudioService to send the now-playing text for the URL it was
 * built with.
 */
package com.mivorio.dev710560.app838249;

final class NowPlayingTextRunnable
  implements Runnable
{
  final AudioService service;
  final String url;
  
  NowPlayingTextRunnable(AudioService service, String url)
  {
    this.service = service;
    this.url = url;
  }
  
  public final void run()
  {
    service.sendNowPlayingTextIfCurrent(url);
  }
}
