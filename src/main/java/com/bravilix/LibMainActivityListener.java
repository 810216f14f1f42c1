/*
 * Callbacks that LibMainActivity forwards to the single listener set through its SetListener.
 */
package com.bravilix;

public interface LibMainActivityListener
{
    public void onActivityResult( int requestCode, int resultCode );
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults );
    public void onSystemUiVisibilityChange( int visibility );
    public void onWindowFocusChanged( boolean hasFocus );
}
