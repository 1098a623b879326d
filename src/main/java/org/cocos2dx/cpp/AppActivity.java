package org.cocos2dx.cpp;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity as the ad bridges know it. MonsterStrike is that activity and extends this
 * class, so the bridges' AppActivity fields hold the running MonsterStrike.
 */
public class AppActivity extends Cocos2dxActivity {
}
