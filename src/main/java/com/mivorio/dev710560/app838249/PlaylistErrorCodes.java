package com.mivorio.dev710560.app838249;

// A number for each error status of a playlist manager, indexed by PlaylistStatus ordinal: ERROR_SAVING 1,
// ERROR_LOADING 2, ERROR_EXPANDING 3; every other status has 0.
final class PlaylistErrorCodes
{
  static final int[] BY_STATUS = new int[PlaylistStatus.values().length];
  
  /**
   * Each lookup sits in its own NoSuchFieldError catch, so a constant missing from PlaylistStatus
   * leaves its slot 0 instead of failing class initialisation.
   */
  static
  {
    try
    {
      BY_STATUS[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      BY_STATUS[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      BY_STATUS[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
  }
}
