// Stand-in for ExoMedia's VideoControlsButtonListener: told of clicks on the controls' buttons; true
// means the click was handled and the controls do nothing more.
package com.devbrackets.android.exomedia.listener;

public interface VideoControlsButtonListener {

    boolean onPlayPauseClicked();

    boolean onPreviousClicked();

    boolean onNextClicked();

    boolean onRewindClicked();

    boolean onFastForwardClicked();
}
