/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxEditText: the hidden edit box that receives IME text
 * and hands it to the game view.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.widget.EditText;

public class Cocos2dxEditText extends EditText {
    private Cocos2dxViewInterface mView;

    public Cocos2dxEditText(Context context) {
        super(context);
    }

    public void setCocos2dxGLSurfaceView(Cocos2dxViewInterface view) {
        mView = view;
    }
}
