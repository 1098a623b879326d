package jp.co.oblato.monsterstrike.ad;

/**
 * Build settings for the attribution SDK. An empty GCM project ID leaves uninstall tracking off.
 */
public class EnvProvider {
	public static class AppsFlyer {
		public static boolean isEnable() {
			return true;
		}

		public static String getDevKey() {
			return "monsterstrike-dev-key";
		}

		public static String getGCMProjectID() {
			return "";
		}

		/** OneLink template of invite links. */
		public static String getInvitePrifix() {
			return "invite";
		}

		/** OneLink template of id-share links. */
		public static String getIdSharePrefix() {
			return "idshare";
		}
	}
}
