// Stand-in for ExoMedia's OnPreparedListener: told when the player's source is ready.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {

    void onPrepared();
}
