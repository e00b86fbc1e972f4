/*
 * Declares two argument-free callbacks, onStart and onEnd, for an implementer to supply.
 */
package com.getcapacitor.community.tts;

public interface TtsCallback {
  void onStart();
  void onEnd();
}
