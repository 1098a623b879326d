/*
 * Exposes debug controls for the video reward ad SDK as static methods in this package. Every
 * method passes its arguments unchanged to the same-named static method of
 * jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtility. None adds state, checks or threading
 * of its own, so behaviour, including on null arguments, is whatever that class does.
 */
package jp.tjkapp.adfurikun;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 動画広告のデバイス設定のクラスです。
 */
public class AdfurikunDebugUtility {

	/**
	 * ネットワーク広告の詳細情報設定
	 *
	 * @param network_name ネットワーク広告の名前
	 * @param information_map ネットワーク広告の各種情報のMap
	 */
	public static void setAdNetworkInformation(String network_name, HashMap<String, Integer> information_map) {
		jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtility.setAdNetworkInformation(network_name, information_map);
	}
	/**
	 * ネットワーク広告の詳細情報の削除
	 *
	 * @param network_name ネットワーク広告の名前
	 */
	public static void clearAdNetworkInformation(String network_name) {
		jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtility.clearAdNetworkInformation(network_name);
	}

	/**
	 * 全アプリのキャッシュをクリア
	 */
	public static void removeAllCaches() {
		jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtility.removeAllCaches();
	}

	/**
	 * デバッグコードの設定
	 *
	 * @param value デバッグコードの文字列
	 */
	public static void setDebugCode(String value) {
		jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtility.setDebugCode(value);
	}

	/**
	 * インプレッションの送信
	 */
	public static void forceSendEvent() {
		jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtility.forceSendEvent();
	}

	/**
	 * utilAdImpression頻度制限リセット
	 *
	 * @throws JSONException
	 */
	public static void resetFrequency() throws JSONException {
		// The JSONException from the SDK call reaches the caller unchanged, because this wrapper
		// does not catch it.
		jp.tjkapp.adfurikunsdk.moviereward.AdfurikunDebugUtility.resetFrequency();
	}
}
