package com.mivorio.dev710560.app838249;

// What the screens hold of the cache service while it is connected.
public interface AudioCacheApi {
}
