/*
 * Stand-in for the Cocos2d-x engine's text watcher: typed characters beyond the origin text go to
 * the view's insertText, removed ones to deleteBackward; the done action closes the keyboard.
 */
package org.cocos2dx.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

public class Cocos2dxTextInputWraper implements TextWatcher, TextView.OnEditorActionListener {
    private final Cocos2dxViewInterface mView;
    private String mText = "";

    public Cocos2dxTextInputWraper(Cocos2dxViewInterface view) {
        mView = view;
    }

    public void setOriginText(String text) {
        mText = text;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String now = s.toString();
        if (now.length() > mText.length()) {
            mView.insertText(now.substring(mText.length()));
        } else {
            for (int i = now.length(); i < mText.length(); i++) {
                mView.deleteBackward();
            }
        }
        mText = now;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Cocos2dxBgfxView.closeIMEKeyboard();
        return false;
    }
}
