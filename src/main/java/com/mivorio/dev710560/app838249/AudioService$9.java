package com.mivorio.dev710560.app838249;

final class AudioService$9
{
  static final int[] $SwitchMap$com$mivorio$dev710560$app838249$AudioStatus = new int[PlaylistStatus.values().length];
  
  static
  {
    try
    {
      $SwitchMap$com$mivorio$dev710560$app838249$AudioStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$mivorio$dev710560$app838249$AudioStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$mivorio$dev710560$app838249$AudioStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
  }
}
