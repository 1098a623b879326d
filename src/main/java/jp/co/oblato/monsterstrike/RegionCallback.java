/*
 * Supplies region-specific settings through a single shared instance, here one package name.
 */
package jp.co.oblato.monsterstrike;

public class RegionCallback extends RegionCallbackBase {
    //////////////////////
    // 環境ごとの設定値
    //////////////////////
    public static final RegionCallback instance = new RegionCallback();
    public static final String[] packageNames = {
    		"jp.co.oblato.monsterstrikeTW",
    };

    public static RegionCallback getInstance() {
        return instance;
    }
}
