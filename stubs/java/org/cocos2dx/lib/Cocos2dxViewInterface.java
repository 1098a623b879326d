/*
 * Stand-in for the Cocos2d-x engine's view interface: what the engine asks of its game view.
 */
package org.cocos2dx.lib;

public interface Cocos2dxViewInterface {
    void insertText(String text);

    void deleteBackward();

    Cocos2dxEditText getCocos2dxEditText();
}
