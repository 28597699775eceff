package com.mivorio.dev710560.app838249;

final class AudioService$1
  implements Runnable
{
  final AudioService service;
  final String name;
  
  AudioService$1(AudioService paramAudioService, String paramString)
  {
    service = paramAudioService;
    name = paramString;
  }
  
  public final void run()
  {
    service.process(name);
  }
}
